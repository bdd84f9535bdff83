/*
 * Bridges the platform TLS socket and the engine's configuration. One TLS context is made lazily
 * per configuration, and its key manager, trust manager and random source are shared by all
 * connections of that configuration. Each callback finds its connection through a weak map keyed
 * by the TLS socket. During a handshake, the trust callback first asks the cipher hook once and
 * then judges the peer chain, while the key callback picks a chain and caches it under a generated
 * alias. After the handshake, handshake() applies the remaining hooks and closes the socket on any
 * refusal.
 */
package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A secured connection over a connected socket. The TLS protocol itself is
 * the platform's (SunJSSE); this engine sets it up from an SslConfig and
 * answers its questions about keys, peer certificates and sessions through
 * the configuration's key store, validator, authenticators and hooks, which
 * get the owner object handed to the constructor. The handshake is done by
 * the constructor, and again by setConfig.
 */
public class SslSocket {
    // what the three protocol switches of SslConfig turn on, in their order
    private static final String[] PROTOCOLS = { "TLSv1", "TLSv1.1", "TLSv1.2" };

    /**
     * Keys are the TLS sockets that the callbacks receive. Keys and values are both weak, so a
     * connection dropped without close() still leaves the map.
     */
    private static final Map<Socket, WeakReference<SslSocket>> open = Collections
            .synchronizedMap(new WeakHashMap<Socket, WeakReference<SslSocket>>());

    private final boolean serverMode;
    private final Object owner;
    private final SSLSocket tls;
    private final SSLConnection cnx;
    /**
     * Replaced by setConfig, and the hooks of the handshake that setConfig starts already see the
     * new configuration.
     */
    private SslConfig config;
    private SslSession session;
    /**
     * Reset at each handshake so the cipher hook runs at most once per handshake; sessionAllowed
     * keeps its answer for later trust callbacks.
     */
    private boolean cipherSelected;
    private boolean sessionAllowed;
    private InputStream in;
    private OutputStream out;

    public SslSocket(Socket socket, boolean layered, SslConfig config, boolean serverMode, Object owner) throws SslException {
        this.serverMode = serverMode;
        this.owner = owner;
        try {
            InetSocketAddress peer = (InetSocketAddress) socket.getRemoteSocketAddress();
            // A socket that is not connected has no remote address and fails here with a
            // NullPointerException. autoClose is !layered, so for a non-layered socket, closing
            // the TLS socket also closes the raw one.
            tls = (SSLSocket) context(config).getSocketFactory().createSocket(socket, peer.getHostString(), peer.getPort(), !layered);
            cnx = new SSLConnection(socket.getInputStream(), socket.getOutputStream(), tls);
        } catch (GeneralSecurityException e) {
            throw new SslException(SslException.HANDSHAKE, 0, e);
        } catch (IOException e) {
            throw new SslException(SslException.IO, 0, e);
        }
        // The mode must be set before the first handshake, which setConfig starts.
        tls.setUseClientMode(!serverMode);
        // Registered before the handshake because the key and trust callbacks find this object
        // through open. If it were not registered, the trust callback would refuse every peer
        // chain and no own certificate would be chosen.
        open.put(tls, new WeakReference<SslSocket>(this));
        setConfig(config);
    }

    /** The platform TLS context of a configuration, made on its first connection. */
    static SSLContext context(SslConfig config) throws GeneralSecurityException {
        // Locking the configuration makes concurrent first connections share one context.
        // setParameter locks the same object when it updates the timeouts.
        synchronized (config) {
            if (config.tls == null) {
                SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
                context.init(new KeyManager[] { new KeySelector() }, new TrustManager[] { new TrustDecider(config) },
                        new AuthenticatorRandom(config));
                int timeout = config.getParameter(SslConfig.SESSION_TIMEOUT);
                context.getClientSessionContext().setSessionTimeout(timeout);
                context.getServerSessionContext().setSessionTimeout(timeout);
                // Applies any session cache sizes already set, and keeps the context in reach of
                // later setSessionCacheSize calls.
                SslSession.register(context);
                config.tls = context;
            }
            return config.tls;
        }
    }

    /** Applies a configuration and (re)does the handshake under it. */
    public synchronized void setConfig(SslConfig config) throws SslException {
        this.config = config;
        // For example, with the first and third switches on, TLSv1 and TLSv1.2 are enabled; with
        // all switches off, an empty protocol list is set.
        boolean[] switches = { config.firstProtocolEnabled, config.secondProtocolEnabled, config.thirdProtocolEnabled };
        List<String> protocols = new ArrayList<String>();
        for (int i = 0; i < switches.length; i++) {
            if (switches[i]) {
                protocols.add(PROTOCOLS[i]);
            }
        }
        tls.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        // Without a configured list the platform's enabled suites stay as they are; with one, only
        // the suites the platform supports are enabled.
        if (config.cipherSuitesSet()) {
            tls.setEnabledCipherSuites(config.getEnabledCipherSuites());
        }
        if (serverMode) {
            // Client authentication is wanted, not needed, so the TLS layer lets a client through
            // without certificates and handshake() decides through verifyEmptyServerChain.
            tls.setWantClientAuth(config.clientAuthRequested);
        }
        handshake();
    }

    private void handshake() throws SslException {
        cipherSelected = false;
        try {
            tls.startHandshake();
        } catch (SSLHandshakeException e) {
            // SSLHandshakeException and SSLProtocolException are IOExceptions, so they must be
            // caught before the general case to keep their own reasons. The alert number is read
            // from the exception message.
            throw fail(SslException.HANDSHAKE, SslException.alertOf(e), e);
        } catch (SSLProtocolException e) {
            throw fail(SslException.PROTOCOL, SslException.alertOf(e), e);
        } catch (IOException e) {
            throw fail(SslException.IO, SslException.alertOf(e), e);
        }
        SSLSession done = tls.getSession();
        // Checked before of() binds the session, so a session that already carried an SslSession
        // is treated as resumed.
        boolean resumed = SslSession.known(done);
        session = SslSession.of(done, config);
        // no certificates were exchanged: a resumed session, or a server not asking for any
        if (!cipherSelected && !config.onCipherSelected(owner, session) && !resumed) {
            // Alert 40 is handshake_failure in SslException's table, and it is used for every
            // refusal here.
            throw fail(SslException.HANDSHAKE, 40, null);
        }
        // A client always needs the server's chain; a server needs the client's chain only when it
        // asked for one. The hook may still accept the missing chain.
        if (session.getPeerCertificates() == null && (!serverMode || config.clientAuthRequested)
                && !config.verifyEmptyServerChain(owner)) {
            throw fail(SslException.CERTIFICATE, 40, null);
        }
        // The TLS layer exposes no shared secret, so the hook gets null.
        if (!config.onKeyExchange(owner, session, null)) {
            throw fail(SslException.HANDSHAKE, 40, null);
        }
        if (config.traceEnabled) {
            System.out.println(this + ": " + session.getProtocol() + " " + session.getCipherSuite());
        }
    }

    /**
     * Closes the connection and builds the exception for the caller to throw, so every failed
     * handshake leaves the socket closed.
     */
    private SslException fail(int reason, int alert, Throwable cause) {
        try {
            close();
        } catch (IOException e) {
            // the connection is given up either way
        }
        return new SslException(reason, alert, cause);
    }

    static SslSocket of(Socket socket) {
        // A null socket, a socket never registered, or a connection already collected all give
        // null.
        WeakReference<SslSocket> ref = socket == null ? null : open.get(socket);
        return ref == null ? null : ref.get();
    }

    /** The cipher suite is chosen: tells the configuration once per handshake, answers whether a session may be made. */
    synchronized boolean cipherSelected() {
        // Only the first trust callback of a handshake records the handshake session and asks the
        // hook; later calls reuse that answer.
        if (!cipherSelected) {
            cipherSelected = true;
            session = SslSession.of(tls.getHandshakeSession(), config);
            sessionAllowed = config.onCipherSelected(owner, session);
        }
        return sessionAllowed;
    }

    /** The own chain for a key type: from the key store, else from the authenticators. */
    synchronized CertificateEntry selectCertificate(String keyType, Principal[] issuers, boolean server) {
        // Entries flagged KEY are tried in load order, and the first whose key serves the key type
        // wins.
        if (config.keyStore != null) {
            CertificateEntry[] keys = config.keyStore.getEntries(SslKeyStore.KEY);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].serves(keyType)) {
                    return keys[i];
                }
            }
        }
        int certType = BaseAuthenticator.certType(keyType);
        // A key type with no certificate type for the authenticators ends the search.
        if (certType == 0) {
            return null;
        }
        // If the peer sent issuer names, they are encoded into one list for chooseCertificates;
        // otherwise chooseAlias is asked.
        byte[] caList = issuers == null || issuers.length == 0 ? null : BaseAuthenticator.encodeNames(issuers);
        // Held on the configuration because addAuthenticator locks it too, so the list cannot
        // change during the loop.
        synchronized (config) {
            for (BaseAuthenticator a : config.authenticators) {
                CertificateEntry entry;
                if (caList != null) {
                    CertificateEntry[] chosen = a.chooseCertificates(caList, 0, caList.length, certType, server);
                    entry = chosen == null || chosen.length == 0 ? null : chosen[0];
                } else {
                    entry = a.chooseAlias(certType, !server, server);
                }
                if (entry != null) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Judges the peer's chain: by the validator and the chain hooks, else by verifyPeerCertificates. */
    synchronized boolean verifyPeer(CertificateEntry chain) {
        if (config.certValidator != null) {
            try {
                // The verifyCertificateChain hook may still refuse an accepted chain, and
                // verifyCertificateChainFull may still accept a refused one, which it gets with no
                // reason. The same chain is passed both as the chain and as all peer certificates.
                return config.certValidator.validate(chain, !serverMode) ? config.verifyCertificateChain(owner, chain)
                        : config.verifyCertificateChainFull(owner, chain, chain, null);
            } catch (SSLLiteStatusException ex) {
                // A validator failure, such as an expired or badly signed certificate, reaches the
                // same hook together with its reason.
                return config.verifyCertificateChainFull(owner, chain, chain, ex);
            }
        }
        // Without a validator, the chain is accepted only if some authenticator accepts it.
        return config.verifyPeerCertificates(owner, chain);
    }

    public synchronized InputStream getInputStream() throws IOException {
        // Made once and then reused. A raw FileInputStream is read through SSLInputStream over the
        // connection; any other raw stream is read through the TLS socket's stream.
        if (in == null) {
            in = cnx.inputStream instanceof FileInputStream ? new SSLInputStream(cnx) : tls.getInputStream();
        }
        return in;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        // The same choice is made once for output.
        if (out == null) {
            out = cnx.outputStream instanceof FileOutputStream ? new SSLOutputStream(cnx) : tls.getOutputStream();
        }
        return out;
    }

    public void close() throws IOException {
        // Unregistered first, so callbacks racing with the close find no connection. For a
        // non-layered socket the close reaches the raw socket too.
        open.remove(tls);
        tls.close();
    }

    /**
     * The socket options and addresses below are all read and set on the TLS socket.
     */
    public void setSoTimeout(int timeout) throws SocketException {
        tls.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return tls.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        tls.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return tls.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        tls.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        return tls.getSoLinger();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        tls.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        return tls.getKeepAlive();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        tls.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException {
        return tls.getReceiveBufferSize();
    }

    public void setSendBufferSize(int size) throws SocketException {
        tls.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
        return tls.getSendBufferSize();
    }

    public InetAddress getInetAddress() {
        return tls.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return tls.getLocalAddress();
    }

    public int getPort() {
        return tls.getPort();
    }

    public int getLocalPort() {
        return tls.getLocalPort();
    }

    public void shutdownInput() throws IOException {
        tls.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        tls.shutdownOutput();
    }

    public String toString() {
        // This text starts each trace line that handshake() prints.
        return "SslSocket[" + tls + "]";
    }

    /** Hands the TLS layer the certificates that the owning connection's configuration chooses. */
    static final class KeySelector extends X509ExtendedKeyManager {
        // the last chains chosen, by the aliases handed to the TLS layer
        private final Map<String, CertificateEntry> chosen = new LinkedHashMap<String, CertificateEntry>() {
            private static final long serialVersionUID = 1L;

            protected boolean removeEldestEntry(Map.Entry<String, CertificateEntry> eldest) {
                // Keeps the 64 chains inserted last. Putting a 65th, say RSA-65, drops the oldest,
                // RSA-1, after which that alias yields no chain or key.
                return size() > 64;
            }
        };
        /**
         * Counts choices so that each alias is new, e.g. EC-7 for the seventh choice with an EC
         * key type.
         */
        private int count;

        private String choose(String keyType, Principal[] issuers, Socket socket, boolean server) {
            // Looked up through the open map, so only a registered socket leads to a connection.
            SslSocket connection = of(socket);
            CertificateEntry entry = connection == null ? null : connection.selectCertificate(keyType, issuers, server);
            if (entry == null) {
                return null;
            }
            // Locked because the map and counter are shared by all connections of the
            // configuration.
            synchronized (this) {
                String alias = keyType + "-" + ++count;
                chosen.put(alias, entry);
                return alias;
            }
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            // Key types are tried in the order the TLS layer lists them, and the first one that
            // yields a chain wins.
            for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
                String alias = choose(keyTypes[i], issuers, socket, false);
                if (alias != null) {
                    return alias;
                }
            }
            return null;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return choose(keyType, issuers, socket, true);
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return aliases(keyType);
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return aliases(keyType);
        }

        private synchronized String[] aliases(String keyType) {
            List<String> found = new ArrayList<String>();
            // Only chains already handed out are listed, so these methods give null until a choice
            // has been made.
            for (Map.Entry<String, CertificateEntry> e : chosen.entrySet()) {
                if (e.getValue().serves(keyType)) {
                    found.add(e.getKey());
                }
            }
            return found.isEmpty() ? null : found.toArray(new String[found.size()]);
        }

        public synchronized X509Certificate[] getCertificateChain(String alias) {
            CertificateEntry entry = chosen.get(alias);
            try {
                // An alias that was evicted from the map, or never issued, gives null.
                return entry == null ? null : entry.toChain();
            } catch (CertificateException e) {
                return null;
            }
        }

        public synchronized PrivateKey getPrivateKey(String alias) {
            CertificateEntry entry = chosen.get(alias);
            try {
                // A plain entry builds its key from PKCS#8 bytes here; if that fails, the result
                // is null, as for an unknown alias.
                return entry == null ? null : entry.getPrivateKey();
            } catch (GeneralSecurityException e) {
                return null;
            }
        }
    }

    /** Hands the TLS layer's trust questions to the owning connection. */
    static final class TrustDecider extends X509ExtendedTrustManager {
        /**
         * Used only for the accepted issuers; peer decisions go through the connection's current
         * configuration.
         */
        private final SslConfig config;

        TrustDecider(SslConfig config) {
            this.config = config;
        }

        private static void decide(X509Certificate[] chain, Socket socket) throws CertificateException {
            SslSocket connection = of(socket);
            // The SSLEngine overloads and the socketless overloads pass null, so they always end
            // here with a refusal.
            if (connection == null) {
                throw new CertificateException("not a connection of this engine");
            }
            // The cipher hook runs before the chain is judged, and its refusal fails the handshake
            // without the certificates being looked at.
            if (!connection.cipherSelected()) {
                throw new CertificateException("no new session allowed");
            }
            // A CertificateException thrown here makes the TLS layer abort the handshake.
            if (!connection.verifyPeer(CertificateEntry.of(chain))) {
                throw new CertificateException("peer certificates refused");
            }
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            decide(chain, socket);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            decide(chain, socket);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            decide(chain, null);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            decide(chain, null);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            decide(chain, null);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            decide(chain, null);
        }

        public X509Certificate[] getAcceptedIssuers() {
            // With no validator, an empty list of issuers is given.
            return config.certValidator == null ? new X509Certificate[0] : config.certValidator.getTrustedCertificates();
        }
    }

    /** Random bytes from the configuration's authenticators, where one supplies them. */
    static final class AuthenticatorRandom extends SecureRandom {
        private static final long serialVersionUID = 1L;
        private final transient SslConfig config;

        AuthenticatorRandom(SslConfig config) {
            this.config = config;
        }

        public void nextBytes(byte[] bytes) {
            // The first authenticator to supply at least the requested length wins. For 32 bytes,
            // a 48-byte answer gives its first 32 bytes, and a 16-byte answer is skipped.
            synchronized (config) {
                for (BaseAuthenticator a : config.authenticators) {
                    byte[] r = a.generateRandom(bytes.length);
                    if (r != null && r.length >= bytes.length) {
                        System.arraycopy(r, 0, bytes, 0, bytes.length);
                        return;
                    }
                }
            }
            // With no usable answer, the platform's own generator fills the bytes.
            super.nextBytes(bytes);
        }
    }
}
