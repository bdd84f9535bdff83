/*
 * Opens HTTPS connections on top of FallbackHttpConnection: getConnection either reuses a
 * connection from connectionCache, keyed by URL and socket factory, or builds one whose
 * constructor resolves the host and calls connectWithFallback. createSocket opens a proxied socket
 * through ProxySocketAction or a direct one from the factory. ensureConnected then layers SSL over
 * that socket, applies protocol and cipher lists from system properties, runs the handshake and
 * checks the server certificate against the URL host. sslSession is shared state that
 * ensureConnected and the handshake listener write and the certificate accessors read.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.FallbackHttpConnection;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpsConnectionImpl extends FallbackHttpConnection implements
        HandshakeCompletedListener {
    public boolean isProxied() {
        // Recomputed on each call: a set proxyHost counts only when the URL host is not exempt,
        // which may cost a DNS lookup.
        return proxyHost == null || isNonProxyHost() ? false : true;
    }

    public String getProxyHost() {
        // Null for exempt hosts even when proxyHost is set; getProxyHostField returns the raw
        // field.
        return isProxied() ? proxyHost : null;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Reads the proxy host system property; an empty value counts as unset.
     */
    private String readProxyHostProperty() {
        // Read inside doPrivileged so the lookup is checked against this code's permissions rather
        // than its callers'.
        String proxyHost = (String) AccessController.doPrivileged(new ProxyHostPropertyAction(this));
        if (proxyHost != null && proxyHost.length() == 0)
            proxyHost = null;
        return proxyHost;
    }

    private int readProxyPortProperty() {
        // A one-element array acts as an out parameter: ProxyPortPropertyAction returns null and
        // writes here only when its property exists, so otherwise 0 comes back and createSocket
        // treats the port as still unset.
        int[] port = new int[1];
        AccessController.doPrivileged(new ProxyPortPropertyAction(this, port));
        // A negative configured port falls back to the superclass's defaultPort, not this class's
        // 443 override.
        if (port[0] < 0) {
            port[0] = super.defaultPort();
        }
        return port[0];
    }

    private String[] getEnabledCipherSuites() {
        String ciphers = (String) AccessController.doPrivileged(new CipherSuitesPropertyAction(this));
        // Null for an unset or empty property, so ensureConnected leaves the socket's default
        // suites; otherwise each token becomes one suite name, in order.
        if (ciphers != null && !"".equals(ciphers)) {
            Vector v = new Vector();
            StringTokenizer st = new StringTokenizer(ciphers, (String) "");
            while (st.hasMoreElements())
                v.addElement(st.nextElement());
            String[] s = new String[v.size()];
            for (int i = 0; i < s.length; i++)
                s[i] = (String) v.elementAt(i);
            return s;
        }
        return null;
    }

    private String[] getEnabledProtocols() {
        String protocols = (String) AccessController.doPrivileged(new ProtocolsPropertyAction(this));
        // Same rule as for cipher suites: null keeps the socket's default protocols.
        if (protocols != null && !"".equals(protocols)) {
            Vector v = new Vector();
            StringTokenizer st = new StringTokenizer(protocols, (String) "");
            while (st.hasMoreElements())
                v.addElement(st.nextElement());
            String[] s = new String[v.size()];
            for (int i = 0; i < s.length; i++)
                s[i] = (String) v.elementAt(i);
            return s;
        }
        return null;
    }

    private HostTable getNonProxyHosts() {
        // Built anew on every call, so a changed property counts at the next isNonProxyHost check;
        // names are stored lower-cased to match the lower-cased URL host.
        HostTable h = new HostTable();
        String nonProxyHosts = (String) AccessController.doPrivileged(new NonProxyHostsPropertyAction(this));
        if (nonProxyHosts != null) {
            StringTokenizer st = new StringTokenizer(nonProxyHosts, "", false);
            try {
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    h.put(s.toLowerCase(), new Boolean(true));
                }
            } catch (Exception e) {
                // A failure while filling is printed, and the entries added so far are still
                // returned.
                e.printStackTrace();
            }
        }
        return h;
    }

    private String readProxyFallback() {
        String fallback = (String) AccessController.doPrivileged(new ProxyFallbackPropertyAction(this));
        // An unset or empty property is replaced by a built-in value from unscramble.
        if (fallback == null || fallback.length() == 0)
            fallback = unscramble("");
        return fallback;
    }

    private HttpsConnectionImpl(SSLSocketFactory factory, URL url) throws IOException {
        this(factory, url, null, -1);
    }

    HttpsConnectionImpl(SSLSocketFactory factory, URL url, String host, int port) throws IOException {
        // Factory, proxy, host address and port are all set before connectWithFallback, since
        // createSocket and ensureConnected read them.
        setSocketFactory(factory);
        if (host != null)
            setProxy(host, port);
        directConnection = true;
        try {
            // Keeps the numeric address text for ensureConnected's socket calls; if resolution
            // fails the raw host name is stored instead, so construction goes on.
            InetAddress addr = InetAddress.getByName(url.getHost());
            this.hostAddress = addr.getHostAddress();
        } catch (UnknownHostException uhe) {
            this.hostAddress = url.getHost();
        }
        this.url = url;
        this.port = url.getPort();
        // A URL without an explicit port reports -1, which becomes 443 through defaultPort.
        if (this.port == -1) {
            this.port = defaultPort();
        }
        connectWithFallback();
    }

    static FallbackHttpConnection getConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier) throws IOException {
        return getConnection(factory, url, verifier, true);
    }

    static FallbackHttpConnection getConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier, boolean reuse) throws IOException {
        return getConnection(factory, url, verifier, null, -1, reuse);
    }

    static FallbackHttpConnection getConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier, String host, int port) throws IOException {
        return getConnection(factory, url, verifier, host, port, true);
    }

    static FallbackHttpConnection getConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier, String host, int port, boolean reuse) throws IOException {
        HttpsConnectionImpl conn = null;
        // The cache lookup is given both URL and factory; a hit is flagged fromCache so
        // ensureConnected skips the handshake and only rereads the session.
        if (reuse) {
            conn = (HttpsConnectionImpl) (connectionCache.get(url, factory));
            if (conn != null)
                conn.fromCache = true;
        }
        if (conn == null) {
            conn = new HttpsConnectionImpl(factory, url, host, port);
        } else {
            // A cached connection skips the constructor, so the connect permission is checked
            // here; url is then swapped so later requests and hostname checks use the caller's
            // URL.
            SecurityManager security = System.getSecurityManager();
            if (security != null)
                security.checkConnect(url.getHost(), url.getPort());
            conn.url = url;
        }
        // Set on both paths, so a reused connection uses this caller's verifier rather than the
        // one it was built with.
        conn.setHostnameVerifier(verifier);
        return conn;
    }

    protected int defaultPort() {
        return DEFAULT_HTTPS_PORT;
    }

    void setHostnameVerifier(HostnameVerifier verifier) {
        hostnameVerifier = verifier;
    }

    void setSocketFactory(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    void setProxy(String host, int port) {
        proxyHost = host;
        // A negative port, e.g. -1, becomes 443.
        proxyPort = (port < 0) ? defaultPort() : port;
    }

    SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    private boolean isNonProxyHost() {
        // Checks the lower-cased host name, then its resolved address text; a host that cannot be
        // resolved counts as not exempt. Example: URL host Example.COM matches a listed
        // example.com.
        HostTable h = getNonProxyHosts();
        if (h.get(url.getHost().toLowerCase()) != null)
            return true;
        try {
            InetAddress address = InetAddress.getByName(url.getHost());
            String addressStr = address.getHostAddress();
            if (h.get(addressStr) != null)
                return true;
        } catch (UnknownHostException e) {
        }
        return false;
    }

    protected Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket sock = null;
        // Null proxyHost and zero proxyPort mean not yet set, so properties are read only then and
        // values from setProxy are kept.
        if (proxyHost == null) {
            proxyHost = readProxyHostProperty();
        }
        if (proxyPort == 0) {
            proxyPort = readProxyPortProperty();
        }
        SSLSocketFactory factory = socketFactory;
        if (proxyHost != null && !isNonProxyHost()) {
            try {
                try {
                    // Opened in a privileged block; its checked IOException arrives wrapped and is
                    // unwrapped here.
                    sock = (Socket) AccessController.doPrivileged(new ProxySocketAction(this));
                } catch (PrivilegedActionException pae) {
                    throw (IOException) (pae.getException());
                }
            } catch (IOException httpsIOE) {
                try {
                    // If the proxy path fails a direct socket is tried; if that fails too, the
                    // proxy error is rethrown so callers see why the proxy failed.
                    sock = (SSLSocket) factory.createSocket(host, port);
                } catch (IOException httpIOE) {
                    throw httpsIOE;
                }
            }
        } else {
            sock = factory.createSocket(host, port);
        }
        return sock;
    }

    public void ensureConnected() throws IOException, UnknownHostException {
        // Fresh connections get SSL set up and verified; a cached one already holds an SSLSocket,
        // so only sslSession is refreshed.
        if (!isFromCache()) {
            SSLSocket sock = null;
            SSLSocketFactory factory = socketFactory;
            try {
                // A plain socket, such as a proxy tunnel, is wrapped with autoClose true so
                // closing the SSL socket closes it too.
                if (!(socket instanceof SSLSocket))
                    sock = (SSLSocket) factory.createSocket(socket, hostAddress, port, true);
                else
                    sock = (SSLSocket) socket;
            } catch (IOException e) {
                try {
                    // If layering fails a new direct SSL socket to hostAddress is tried; should
                    // that fail as well, the first error is rethrown.
                    sock = (SSLSocket) factory.createSocket(hostAddress, port);
                } catch (IOException e2) {
                    throw e;
                }
            }
            String[] protocols = getEnabledProtocols();
            String[] cipherSuites = getEnabledCipherSuites();
            // Both lists must be set before startHandshake, as they only shape the handshake that
            // follows.
            if (protocols != null)
                sock.setEnabledProtocols(protocols);
            if (cipherSuites != null)
                sock.setEnabledCipherSuites(cipherSuites);
            // Added before the handshake so handshakeCompleted also records sessions from later
            // renegotiations.
            sock.addHandshakeCompletedListener(this);
            sock.startHandshake();
            sslSession = sock.getSession();
            socket = sock;
            try {
                // The property is compared as text, not as a number: "1.10" sorts before "1.4"
                // because '1' < '4'. At or above the threshold the stream writes with ENCODING,
                // otherwise with the platform default.
                if (System.getProperty(unscramble("")).compareTo(unscramble("")) >= 0) {
                    output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, ENCODING);
                } else {
                    output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);
                }
            } catch (UnsupportedEncodingException e) {
                throw new InternalError(ENCODING + unscramble(""));
            }
            // Runs last, once the stream exists; on rejection it closes the socket and throws.
            verifyHostname(hostnameVerifier);
        } else {
            sslSession = ((SSLSocket) (socket)).getSession();
        }
    }

    private void verifyHostname(HostnameVerifier verifier) throws IOException {
        boolean hostMismatch = false;
        String hostname = url.getHost();
        // When the host starts and ends with the given literals, its first and last characters are
        // dropped before comparing.
        if (hostname != null && hostname.startsWith("") && hostname.endsWith(""))
            hostname = hostname.substring(1, hostname.length() - 1);
        try {
            // Only the leaf certificate is checked; a non-X.509 leaf goes, like an unverified
            // peer, straight to the cipher-suite and verifier checks below.
            Certificate[] serverChain = sslSession.getPeerCertificates();
            if (!(serverChain[0] instanceof X509Certificate))
                throw new SSLPeerUnverifiedException("");
            X509Certificate peerCertificate = (X509Certificate) serverChain[0];
            Collection altNames = null;
            String javaVersion = System.getProperty(unscramble(""));
            // Alternative names are read only when the property compares at or above the
            // threshold; otherwise altNames stays null and only the common name is tried.
            if (javaVersion.compareTo(unscramble("")) >= 0) {
                altNames = peerCertificate.getSubjectAlternativeNames();
            }
            if (altNames != null) {
                for (Iterator iter = altNames.iterator(); iter.hasNext(); ) {
                    List altName = (List) iter.next();
                    // Each entry is a list of an Integer type and a value: type 7 is an IP address
                    // compared exactly, type 2 a DNS name matched by matchHostname. Any match
                    // returns; a non-matching entry of either type sets hostMismatch and rules out
                    // the common-name fallback, so a certificate naming only a.example rejects
                    // host b.example even if its CN matches.
                    if (((Integer) altName.get(0)).intValue() == 7) {
                        if (hostname.equalsIgnoreCase((String) altName.get(1))) {
                            return;
                        } else {
                            hostMismatch = true;
                        }
                    } else if (((Integer) altName.get(0)).intValue() == 2) {
                        String name = ((String) altName.get(1)).toLowerCase();
                        if (matchHostname(hostname, name)) {
                            return;
                        } else {
                            hostMismatch = true;
                        }
                    }
                }
            }
            // The common name is tried only when no IP or DNS alternative name was present.
            if (hostMismatch == false) {
                Principal subjectDNPrincipal = peerCertificate.getSubjectDN();
                X500Name peerName = new X500Name(subjectDNPrincipal.getName());
                String commonName = peerName.getCommonName();
                if (matchHostname(hostname, commonName))
                    return;
            }
        } catch (SSLPeerUnverifiedException sslIOE) {
        } catch (CertificateParsingException cpe) {
        }
        String cipherSuite = sslSession.getCipherSuite();
        // A session whose cipher suite contains the given substring is accepted without a name
        // match.
        if (cipherSuite != null && cipherSuite.indexOf(unscramble("")) != -1)
            return;
        // Last chance: a caller-supplied verifier may accept the host; a null verifier accepts
        // nothing.
        if (verifier != null && verifier.verify(hostname, sslSession))
            return;
        // On rejection the socket is closed and the session invalidated so it is not offered for
        // resumption, then the error is thrown.
        socket.close();
        sslSession.invalidate();
        throw new IOException(unscramble("") + url.getHost() + "");
    }

    /**
     * Lower-cases both and splits them into labels that must match in count. In a pattern label,
     * text before the first marker must be a prefix of the host label, later chunks must occur in
     * order in what remains, and the final remainder must end the host label. Any exception, e.g.
     * a null pattern, yields false.
     */
    private boolean matchHostname(String hostname, String pattern) {
        String lhostname;
        String lpattern;
        StringTokenizer hostnameList;
        StringTokenizer patternList;
        boolean matchResult = true;
        try {
            lhostname = hostname.toLowerCase();
            lpattern = pattern.toLowerCase();
            hostnameList = new StringTokenizer(lhostname, "");
            patternList = new StringTokenizer(lpattern, "");
            if (hostnameList.countTokens() != patternList.countTokens()) {
                return false;
            }
            while (hostnameList.hasMoreTokens() && matchResult) {
                String hostnameToken = hostnameList.nextToken();
                String patternToken = patternList.nextToken();
                int starIndex = -1;
                String hostnameTokenLeftover = hostnameToken;
                String patternTokenLeftover = patternToken;
                starIndex = patternTokenLeftover.indexOf("");
                if (starIndex > 0 && !hostnameToken.startsWith(patternToken.substring(0, starIndex)))
                    return false;
                while (starIndex != -1) {
                    String patternChunk = patternTokenLeftover.substring(0, starIndex);
                    patternTokenLeftover = patternTokenLeftover.substring(starIndex + 1);
                    // Each chunk is searched only after the previous match, so chunks must appear
                    // in order.
                    int patternChunkIndex = hostnameTokenLeftover.indexOf(patternChunk);
                    if (patternChunkIndex != -1) {
                        hostnameTokenLeftover = hostnameTokenLeftover.substring(patternChunkIndex + patternChunk.length());
                    } else {
                        return false;
                    }
                    starIndex = patternTokenLeftover.indexOf("");
                }
                // After markers, the pattern's remaining tail must end the host label's unconsumed
                // rest.
                if (starIndex < 0) {
                    // a label with no wildcard must equal the host's label
                    if (patternTokenLeftover.length() == patternToken.length() ? !hostnameToken.equals(patternToken)
                            : !hostnameTokenLeftover.endsWith(patternTokenLeftover))
                        return false;
                }
            }
        } catch (Exception e) {
            matchResult = false;
        }
        return matchResult;
    }

    protected void cacheConnection() {
        // Stored under the same URL and factory pair that getConnection looks up.
        connectionCache.put(url, socketFactory, this);
    }

    String getCipherSuite() {
        // These accessors need sslSession from a completed ensureConnected; before that it is
        // null.
        return sslSession.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
        return sslSession.getLocalCertificates();
    }

    Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        return sslSession.getPeerCertificates();
    }

    // built from the peer's certificates: the platform's sessions no longer give this old form
    javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        // Each certificate is re-parsed from its encoded form into the legacy type; any failure
        // becomes SSLPeerUnverifiedException carrying the cause's message.
        Certificate[] chain = sslSession.getPeerCertificates();
        javax.security.cert.X509Certificate[] certs = new javax.security.cert.X509Certificate[chain.length];
        try {
            for (int i = 0; i < chain.length; i++) {
                certs[i] = javax.security.cert.X509Certificate.getInstance(chain[i].getEncoded());
            }
        } catch (Exception e) {
            throw new SSLPeerUnverifiedException(e.getMessage());
        }
        return certs;
    }

    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // Keeps sslSession current after any completed handshake, including renegotiation.
        sslSession = event.getSession();
    }

    static String getProxyHostField(HttpsConnectionImpl c) {
        // Raw field accessors for other classes in the package; unlike getProxyHost they do not
        // hide the host for exempt URLs.
        return c.proxyHost;
    }

    static int getProxyPortField(HttpsConnectionImpl c) {
        return c.proxyPort;
    }

    private static final int DEFAULT_HTTPS_PORT = 443;

    private HostnameVerifier hostnameVerifier;

    private SSLSocketFactory socketFactory;

    /**
     * Null until setProxy or createSocket reads the property; an empty property is also stored as
     * null.
     */
    private String proxyHost;

    /**
     * 0 means not yet set, which makes createSocket read the property.
     */
    private int proxyPort;

    private SSLSession sslSession;

    /**
     * Decodes an obfuscated string literal.
     */
    private static String unscramble(String s) {
        // Each character is XORed with one of five keys chosen by its index mod 5, so index 6 uses
        // the case-1 key; the same routine encodes and decodes.
        char[] cs = s.toCharArray();
        int k = cs.length;
        // The flag skips the bound check before the first character and is set again after each
        // one, so every later pass checks the length.
        boolean bool = !(k <= 1) ? true : false;
        for (int j = 0; ; j++) {
            if (bool) {
                if (j >= k)
                    return new String(cs);
                bool = false;
            }
            char c = cs[j];
            switch(j % 5) {
                case 0:
                    c = (char) (c ^ 0x29);
                    break;
                case 1:
                    c = (char) (c ^ 0x6);
                    break;
                case 2:
                    c = (char) (c ^ 0x11);
                    break;
                case 3:
                    c = (char) (c ^ 0x3d);
                    break;
                default:
                    c = (char) (c ^ 0x2);
            }
            cs[j] = c;
            if (k != 0)
                bool = true;
        }
    }
}
