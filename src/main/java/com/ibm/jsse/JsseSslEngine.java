/*
 * Acts as the handshake configuration and callback object for SSL sockets. It picks one of two
 * cipher-suite tables at class load, and keeps protocol switches, client-authentication mode and
 * key and trust material on the inherited SslConfig state. During a handshake the
 * onCipherSelected, onKeyExchange and verify callbacks cast their socket argument to
 * SSLSocketImpl. onCipherSelected records an authentication type that the verify callbacks later
 * pass to the trust managers. initialize must run before the verify callbacks can accept anything,
 * because those callbacks only consult the trustManagers array it stores.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import com.ibm.net.ssl.KeyManagerAdapter;
import com.ibm.net.ssl.KeyManagerWrapper;
import com.ibm.net.ssl.DelegatingTrustManager;
import com.ibm.net.ssl.LenientTrustManager;
import com.ibm.sslite.SSLLiteStatusException;
import com.ibm.sslite.SslConfig;
import com.ibm.sslite.SslSession;
import com.ibm.sslite.CertificateEntry;

/**
 * Extends SslConfig, so the fields traceEnabled, clientAuthRequested, clientMode and the three
 * protocol switches used below are inherited rather than declared here; getDefault builds a shared
 * instance and the constructors build fresh ones.
 */
final class JsseSslEngine extends SslConfig {
    /**
     * Both caches are created in each constructor; this one is given size 0 by setCacheSize.
     */
    SessionCache primarySession;

    /**
     * Given size 1 by setCacheSize in both constructors.
     */
    SessionCache secondarySession;

    /**
     * Stored as passed to initialize, including null.
     */
    KeyManager[] keyManagers;

    /**
     * Never null after initialize, because a null argument is replaced by the default trust
     * managers; the verify callbacks try these in array order.
     */
    TrustManager[] trustManagers;

    SecureRandom secureRandom;

    /**
     * Built lazily by getDefault and only assigned after its initialize call succeeds, so a failed
     * build leaves it null and the next call retries.
     */
    private static JsseSslEngine defaultInstance;

    /**
     * Set once in the static initializer from a privileged property read; each constructor copies
     * it into traceEnabled, so changing it later does not affect existing engines.
     */
    private static boolean debug = false;

    /**
     * Written by onCipherSelected from the negotiated suite and read by every verify callback; it
     * lives on the engine rather than on the socket.
     */
    private String authType;

    // 0 = no client authentication, 1 = wanted, 2 = needed
    private byte clientAuthMode;

    /**
     * The switch in applyProfile compares against the literals 0, 10, 20, 30 and 31 rather than
     * these fields, so changing a value here does not change which switches a profile sets.
     */
    private final int PROFILE_DEFAULT = 0;
    private final int PROFILE_FIRST_ONLY = 20;
    private final int PROFILE_SECOND_ONLY = 30;
    private final int PROFILE_THIRD_ONLY = 31;
    private final int PROFILE_ALL = 10;

    /**
     * Read by setEnabledProtocols, which pairs its entries by index with profileNames to turn a
     * protocol name into a profile number for applyProfile.
     */
    private final int[] profileValues = {};

    /**
     * Names accepted by setEnabledProtocols; any name not found here makes it throw
     * IllegalArgumentException.
     */
    private final String[] profileNames = { decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("") };

    /**
     * One of the two candidate tables for activeCipherSuites, chosen in the static initializer.
     */
    static final String[] cipherSuitesBase = { decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""), decode(""),
            decode(""), decode(""),
            decode(""),
            decode(""),
            decode("") };

    /**
     * Chosen instead of cipherSuitesBase when the property comparison in the static initializer is
     * greater than or equal to zero.
     */
    static final String[] cipherSuitesExtended = { decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""), decode(""),
            decode(""),
            decode(""), decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("") };

    /**
     * Serves both as the list each constructor enables and as the allow-list that setCipherSuites
     * checks every requested name against.
     */
    private static String[] activeCipherSuites;

    static {
        // The property is read through a privileged action, and debug is only changed when a value
        // is present; a missing property leaves it false.
        String propertyValue = ((String) AccessController.doPrivileged(new PropertyGetterThree()));
        if (propertyValue != null)
            debug = propertyValue.equalsIgnoreCase(decode(""));

        // Uses a plain lexicographic String.compareTo on the system property value, so the choice
        // depends on character order rather than on a numeric comparison.
        if (System.getProperty(decode("")).compareTo(decode("")) >= 0)
            activeCipherSuites = cipherSuitesExtended;
        else
            activeCipherSuites = cipherSuitesBase;
    }

    /**
     * Builds an engine with no client authentication, profile 0 (first and second protocol
     * switches on, third off) and every suite of activeCipherSuites enabled.
     */
    JsseSslEngine() {
        this.clientAuthMode = (byte) 0;
        this.primarySession = new SessionCache();
        this.primarySession.setCacheSize(0);
        this.secondarySession = new SessionCache();
        this.secondarySession.setCacheSize(1);
        this.traceEnabled = debug;
        applyProfile(PROFILE_DEFAULT);
        setCipherSuites(activeCipherSuites);
    }

    /**
     * Same as the no-argument constructor except that the given profile is applied; a number that
     * applyProfile does not know leaves the inherited switches at whatever SslConfig initialised
     * them to.
     */
    JsseSslEngine(int profile) {
        this.clientAuthMode = (byte) 0;
        this.primarySession = new SessionCache();
        this.primarySession.setCacheSize(0);
        this.secondarySession = new SessionCache();
        this.secondarySession.setCacheSize(1);
        this.traceEnabled = debug;
        applyProfile(profile);
        setCipherSuites(activeCipherSuites);
    }

    /**
     * Converts a linked chain of entries into javax.security.cert certificates, returning null for
     * a null chain or if any entry fails to parse.
     */
    final static X509Certificate[] toX509Certificates(CertificateEntry sslCertificateStream) {
        if (sslCertificateStream != null) {
            CertificateEntry firstStream = sslCertificateStream;
            CertificateEntry secondStream;
            int certCount = 1;
            // Counts entries by following getNext until it returns null or an entry that points to
            // itself. For example, A→B→C→null gives 3, and A→B→B gives 2.
            while ((secondStream = firstStream.getNext()) != null && firstStream != secondStream) {
                firstStream = secondStream;
                certCount++;
            }

            // The second pass walks the same links again for exactly certCount steps, so the array
            // is filled in chain order starting with the head entry.
            X509Certificate[] certificateChain = new X509Certificate[certCount];
            try {
                for (int t = 0; t < certCount; t++) {
                    certificateChain[t] = X509Certificate.getInstance(sslCertificateStream.getEncoded());
                    sslCertificateStream = sslCertificateStream.getNext();
                }

                // Reached only if every entry parsed; a single CertificateException discards the
                // whole array and falls through to return null.
                return certificateChain;
            } catch (CertificateException e) {
                if (debug)
                    e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same walk and counting as toX509Certificates, but it parses with a java.security
     * CertificateFactory; the array it returns is typed as X509Certificate even though the
     * declared type is Certificate[].
     */
    final static Certificate[] toCertificates(CertificateEntry sslCertificateStream) {
        if (sslCertificateStream != null) {
            CertificateEntry firstStream = sslCertificateStream;
            CertificateEntry secondStream;
            int certCount = 1;
            while ((secondStream = firstStream.getNext()) != null && firstStream != secondStream) {
                firstStream = secondStream;
                certCount++;
            }

            java.security.cert.X509Certificate[] certificateChain = new java.security.cert.X509Certificate[certCount];
            try {
                for (int index = 0; index < certCount; index++) {
                    // A new factory is requested for each entry; any CertificateException ends the
                    // loop and the method returns null.
                    certificateChain[index] = (java.security.cert.X509Certificate) CertificateFactory.getInstance(decode(""))
                            .generateCertificate(new ByteArrayInputStream(sslCertificateStream.getEncoded()));
                    sslCertificateStream = sslCertificateStream.getNext();
                }

                return certificateChain;
            } catch (java.security.cert.CertificateException e) {
                if (debug)
                    e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Static and synchronized, so concurrent first calls build at most one engine; later calls
     * return the cached instance without locking out its use elsewhere.
     */
    synchronized static JsseSslEngine getDefault() {
        if (defaultInstance != null)
            return defaultInstance;

        try {
            KeyManager[] keyManagers = null;
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init((KeyStore) null, null);
            // The engine is configured with the default key and trust manager factories
            // initialised with a null KeyStore, and any exception on the way is rethrown as a
            // RuntimeException carrying the cause's message.
            JsseSslEngine temp = new JsseSslEngine();
            temp.initialize(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            defaultInstance = temp;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append(decode("")).append(e.getMessage()).toString());
        }
        return defaultInstance;
    }

    /**
     * Validates every non-null name against activeCipherSuites before applying anything, so one
     * unknown name throws IllegalArgumentException naming it and leaves the current list
     * unchanged.
     */
    final void setCipherSuites(String[] cipherSuites) {
        int i = 0;
        boolean foundSuite = false;
        StringBuffer buffer = new StringBuffer();
        for (; i < cipherSuites.length; i++) {
            foundSuite = false;
            // Null entries are skipped silently, so {"X", null, "Y"} yields the list "X Y ", while
            // duplicate names are appended once per occurrence.
            if (cipherSuites[i] != null) {
                for (int t = 0; t < activeCipherSuites.length; t++)
                    if (cipherSuites[i].compareTo(activeCipherSuites[t]) == 0) {
                        buffer.append(cipherSuites[i]);
                        buffer.append(" ");
                        foundSuite = true;
                        break;
                    }

                if (!foundSuite) {
                    throw new IllegalArgumentException(cipherSuites[i]);
                }
            }
        }

        try {
            // Hands the space-separated list to the inherited setter; a status failure there is
            // turned into an IllegalArgumentException with no message.
            setCipherSuiteList(buffer.toString());
        } catch (SSLLiteStatusException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns whatever the inherited getter reports, not the array last passed to setCipherSuites.
     */
    final String[] getCipherSuites() {
        return getCipherSuiteList();
    }

    /**
     * Rebuilds the name list from the three inherited switches on every call; it synchronizes on
     * this, which is the same lock setEnabledProtocols holds while changing the switches.
     */
    final synchronized String[] getEnabledProtocols() {
        String[] protocols = null;
        try {
            Vector temp = new Vector();
            if (firstProtocolEnabled)
                temp.add(decode(""));

            if (secondProtocolEnabled)
                temp.add(decode(""));

            // With the third switch on, two names are added, plus a further one when the first two
            // are also on. With it off, that further name is added alone when the first two are
            // on. For example, all three on gives 5 names and the default profile 0 gives 3.
            if (thirdProtocolEnabled) {
                temp.add(decode(""));
                temp.add(decode(""));
                if ((firstProtocolEnabled) && (secondProtocolEnabled))
                    temp.add(decode(""));
            } else if ((firstProtocolEnabled) && (secondProtocolEnabled)) {
                temp.add(decode(""));
            }

            if (debug)
                System.out.println(new StringBuffer().append(decode("")).append(temp.toString()).toString());

            // On any exception a message is printed and the method returns null instead of an
            // empty array.
            protocols = (String[]) temp.toArray(new String[0]);
        } catch (Exception e) {
            System.out.println(decode(""));
        }

        return protocols;
    }

    /**
     * Checks all names first and only then changes state, so an unknown name throws before any
     * switch is touched; a null list is rejected outright.
     */
    final void setEnabledProtocols(String[] protocolList)
            throws IllegalArgumentException {
        StringBuffer buffer = new StringBuffer();
        int profile = PROFILE_DEFAULT;
        boolean foundProtocol = false;
        boolean first = false, second = false, third = false;
        if (protocolList == null) {
            throw new IllegalArgumentException(decode(""));
        }

        // Each entry of protocolList is dereferenced, so a null entry inside the array is not
        // skipped the way setCipherSuites skips nulls.
        for (int i = 0; i < protocolList.length; i++) {
            foundProtocol = false;
            for (int t = 0; t < profileNames.length; t++) {
                if (protocolList[i].equals(profileNames[t])) {
                    buffer.append(protocolList[i]);
                    buffer.append(" ");
                    foundProtocol = true;
                    break;
                }
            }

            if (!foundProtocol)
                throw new IllegalArgumentException(protocolList[i]);
        }

        StringTokenizer list = new StringTokenizer(buffer.toString());
        // The switches are changed while holding this engine's lock, matching the synchronized
        // getEnabledProtocols so a reader never sees a half-applied list.
        synchronized (this) {
            while (list.hasMoreTokens()) {
                String name = list.nextToken();
                // The loop does not stop at the first match, so if a name appears twice in
                // profileNames the later index decides the profile.
                for (int t = 0; t < profileNames.length; t++) {
                    if (name.equals(profileNames[t])) {
                        profile = profileValues[t];
                    }
                }

                // applyProfile overwrites all three switches, and the OR on the next lines puts
                // back any switch an earlier token had turned on. For example, tokens mapping to
                // profiles 20 then 30 end with the first and second switches on and the third off.
                applyProfile(profile);
                // each listed protocol adds its switches to those of the ones before it
                first = this.firstProtocolEnabled |= first;
                second = this.secondProtocolEnabled |= second;
                third = this.thirdProtocolEnabled |= third;
            }
        }
    }

    /**
     * Need and want share clientAuthMode, so setNeedClientAuth(false) also clears an earlier want
     * setting, and clientAuthRequested is kept true whenever the mode is not 0.
     */
    public void setNeedClientAuth(boolean needAuth) {
        if (needAuth)
            this.clientAuthMode = (byte) 2;
        else
            this.clientAuthMode = (byte) 0;

        if (this.clientAuthMode != 0)
            this.clientAuthRequested = true;
        else
            this.clientAuthRequested = false;
    }

    /**
     * True only in mode 2; after setWantClientAuth(true) this returns false.
     */
    public boolean getNeedClientAuth() {
        return this.clientAuthMode == 2;
    }

    /**
     * Mirror of setNeedClientAuth, with mode 1. Calling it with false after
     * setNeedClientAuth(true) resets the mode to 0 and clears clientAuthRequested.
     */
    public void setWantClientAuth(boolean wantAuth) {
        if (wantAuth)
            this.clientAuthMode = (byte) 1;
        else
            this.clientAuthMode = (byte) 0;

        if (this.clientAuthMode == 0)
            this.clientAuthRequested = false;
        else
            this.clientAuthRequested = true;
    }

    /**
     * True only in mode 1; verifyEmptyServerChain accepts a missing client chain on the server
     * side only in this mode.
     */
    public boolean getWantClientAuth() {
        return this.clientAuthMode == 1;
    }

    /**
     * Stores the managers and registers each one with the inherited configuration. Entries are
     * processed in order, and an unsupported type throws KeyManagementException after earlier
     * entries have already been applied. The random source is only handed to each
     * JsseAuthenticator created here.
     */
    final void initialize(KeyManager[] km, TrustManager[] tm, SecureRandom rand)
            throws KeyManagementException {
        // A null trust array falls back to the platform default trust managers, so the verify
        // callbacks always have a list to iterate.
        if (tm == null)
            tm = defaultTrustManagers();
        this.keyManagers = km;
        this.trustManagers = tm;
        // A null key array is allowed and simply registers no key material; null entries in either
        // array are skipped.
        for (int i = 0; (km != null) && (i < km.length); i++)
            if (km[i] != null) {
                // A KeyStoreKeyManager contributes its store directly through setKeyStore instead
                // of being wrapped in an authenticator.
                if ((km[i] instanceof KeyStoreKeyManager)) {
                    setKeyStore(((KeyStoreKeyManager) km[i]).sslStore);
                } else if ((km[i] instanceof KeyManagerWrapper)) {
                    // The wrapper is unwrapped two levels looking for a KeyStoreKeyManager. If one
                    // is found its store is used; otherwise the outer wrapper itself, not the
                    // inner delegate, is cast to X509KeyManager and wrapped.
                    Object tempKm = ((KeyManagerWrapper) km[i]).getDelegate();
                    if ((tempKm instanceof KeyManagerAdapter)) {
                        Object innerKm = ((KeyManagerAdapter) tempKm).getDelegate();
                        if ((innerKm instanceof KeyStoreKeyManager))
                            setKeyStore(((KeyStoreKeyManager) innerKm).sslStore);
                        else
                            addAuthenticator(new JsseAuthenticator((X509KeyManager) km[i], null, rand));
                    } else if ((tempKm instanceof com.ibm.net.ssl.X509KeyManager)) {
                        addAuthenticator(new JsseAuthenticator((X509KeyManager) km[i], null, rand));
                    } else
                        throw new KeyManagementException();
                } else if ((km[i] instanceof X509KeyManager)) {
                    addAuthenticator(new JsseAuthenticator((X509KeyManager) km[i], null, rand));
                } else {
                    // Reached for a non-null entry that is neither a KeyStoreKeyManager, a
                    // KeyManagerWrapper nor an X509KeyManager; the exception has no message.
                    throw new KeyManagementException();
                }
            }
        // Same unwrapping scheme for trust managers: a JsseTrustManager found directly or two
        // levels down contributes its certValidator, and other accepted types become trust-only
        // authenticators.
        for (int i = 0; (tm != null) && (i < tm.length); i++)
            if (tm[i] != null) {
                // The instanceof order matters: a JsseTrustManager is matched here before the
                // X509TrustManager branch, so it is never wrapped in an authenticator.
                if ((tm[i] instanceof JsseTrustManager)) {
                    setCertValidator(((JsseTrustManager) tm[i]).certValidator);
                } else if ((tm[i] instanceof DelegatingTrustManager)) {
                    Object tempTm = ((DelegatingTrustManager) tm[i]).getDelegate();
                    if ((tempTm instanceof LenientTrustManager)) {
                        Object innerTm = ((LenientTrustManager) tempTm).getDelegate();
                        if ((innerTm instanceof JsseTrustManager))
                            setCertValidator(((JsseTrustManager) innerTm).certValidator);
                        else
                            addAuthenticator(new JsseAuthenticator(null, (X509TrustManager) tm[i], rand));
                    } else if ((tempTm instanceof com.ibm.net.ssl.X509TrustManager)) {
                        addAuthenticator(new JsseAuthenticator(null, (X509TrustManager) tm[i], rand));
                    } else
                        throw new KeyManagementException();
                } else if ((tm[i] instanceof X509TrustManager)) {
                    addAuthenticator(new JsseAuthenticator(null, (X509TrustManager) tm[i], rand));
                } else {
                    throw new KeyManagementException();
                }
            }
    }

    /**
     * Handshake callback run when a suite is chosen; the socket argument must be an SSLSocketImpl
     * or the cast throws ClassCastException.
     */
    protected boolean onCipherSelected(Object socket, SslSession session) {
        if (this.traceEnabled) {
            System.out.println(new StringBuffer().append(decode("")).append(socket).append("").toString());
        }

        // Must run before the verify callbacks, since they pass this value to checkServerTrusted
        // or checkClientTrusted.
        this.authType = selectAuthType(session.getCipherSuite());
        // This only ever sets clientMode to true; a later server-mode socket does not reset it
        // here.
        if (((SSLSocketImpl) socket).useClientMode) {
            this.clientMode = true;
        }

        // The boolean result is the socket's enableSessionCreation flag, which lets the socket
        // veto the handshake.
        return ((SSLSocketImpl) socket).enableSessionCreation;
    }

    /**
     * The shared secret is not read here; the result comes entirely from the socket's
     * completeHandshake.
     */
    protected boolean onKeyExchange(Object socket, SslSession session,
            byte[] sharedSecret) {
        if (this.traceEnabled) {
            System.out.println(new StringBuffer().append(decode("")).append(socket).append("").toString());
        }

        return ((SSLSocketImpl) socket).completeHandshake(session);
    }

    /**
     * Accepts the peer chain as soon as any trust manager accepts it, trying managers in array
     * order. In client mode the server check is used and otherwise the client check, both with the
     * authType stored by onCipherSelected.
     */
    protected boolean verifyPeerCertificates(Object socket,
            CertificateEntry peerCertificateStream) {
        if (this.traceEnabled) {
            System.out.println(new StringBuffer().append(decode("")).append(socket).append("").toString());
        }

        // This can yield null for a null stream, and the null is passed on to the trust managers
        // unchanged.
        java.security.cert.X509Certificate[] certChain = toJavaCertificates(peerCertificateStream);
        // Managers that are neither JsseTrustManager nor X509TrustManager are skipped, and a
        // CertificateException from one manager only moves on to the next.
        if (((SSLSocketImpl) socket).useClientMode) {
            for (int t = 0; (this.trustManagers != null) && (t < this.trustManagers.length); t++)
                if ((this.trustManagers[t] instanceof JsseTrustManager))
                    try {
                        ((JsseTrustManager) this.trustManagers[t]).checkServerTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                else if ((this.trustManagers[t] instanceof X509TrustManager))
                    try {
                        ((X509TrustManager) this.trustManagers[t]).checkServerTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
        } else {
            for (int t = 0; (this.trustManagers != null) && (t < this.trustManagers.length); t++) {
                if ((this.trustManagers[t] instanceof JsseTrustManager))
                    try {
                        ((JsseTrustManager) this.trustManagers[t]).checkClientTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                else if ((this.trustManagers[t] instanceof X509TrustManager))
                    try {
                        ((X509TrustManager) this.trustManagers[t]).checkClientTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
            }
        }
        // Reached when there are no trust managers or every one rejected the chain or was skipped.
        return false;
    }

    /**
     * Decides whether a handshake may go on without a peer chain.
     */
    protected boolean verifyEmptyServerChain(Object socket) {
        if (this.traceEnabled) {
            System.out.println(new StringBuffer().append(decode("")).append(socket).append("").toString());
        }

        // In client mode each X509TrustManager is asked to check a null server chain, and the
        // first that does not throw makes the result true.
        if (((SSLSocketImpl) socket).useClientMode) {
            if (this.traceEnabled) {
                System.out.println(decode(""));
            }

            for (int t = 0; (this.trustManagers != null) && (t < this.trustManagers.length); t++)
                if ((this.trustManagers[t] instanceof X509TrustManager))
                    try {
                        ((X509TrustManager) this.trustManagers[t]).checkServerTrusted(null, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
        } else if (this.clientAuthMode == 1) {
            // On the server side a missing client chain is accepted only in want mode (1); need
            // mode (2) and mode 0 both fall through to false.
            return true;
        }

        return false;
    }

    /**
     * Same decision procedure as verifyPeerCertificates: convert the chain, choose the server or
     * client check from the socket's mode, and accept on the first manager that does not throw.
     */
    protected boolean verifyCertificateChain(Object socket,
            CertificateEntry peerCertificateStream) {
        if (this.traceEnabled) {
            System.out.println(new StringBuffer().append(decode("")).append(socket).append("").toString());
        }

        java.security.cert.X509Certificate[] certChain = toJavaCertificates(peerCertificateStream);
        if (((SSLSocketImpl) socket).useClientMode) {
            for (int t = 0; (this.trustManagers != null) && (t < this.trustManagers.length); t++)
                if ((this.trustManagers[t] instanceof JsseTrustManager))
                    try {
                        ((JsseTrustManager) this.trustManagers[t]).checkServerTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                else if ((this.trustManagers[t] instanceof X509TrustManager))
                    try {
                        ((X509TrustManager) this.trustManagers[t]).checkServerTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
        } else {
            for (int t = 0; (this.trustManagers != null) && (t < this.trustManagers.length); t++)
                if ((this.trustManagers[t] instanceof JsseTrustManager))
                    try {
                        ((JsseTrustManager) this.trustManagers[t]).checkClientTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                else if ((this.trustManagers[t] instanceof X509TrustManager))
                    try {
                        ((X509TrustManager) this.trustManagers[t]).checkClientTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
        }
        return false;
    }

    /**
     * Only peerCertificateStream is converted and checked; allPeerCertificatesStream and the
     * status exception argument are not read, so the result matches verifyCertificateChain for the
     * same socket and chain.
     */
    protected boolean verifyCertificateChainFull(Object socket,
            CertificateEntry peerCertificateStream,
            CertificateEntry allPeerCertificatesStream,
            SSLLiteStatusException ex) {
        if (this.traceEnabled) {
            System.out.println(new StringBuffer().append(decode("")).append(socket).append("").toString());
        }

        java.security.cert.X509Certificate[] certChain = toJavaCertificates(peerCertificateStream);
        if (((SSLSocketImpl) socket).useClientMode) {
            for (int t = 0; (this.trustManagers != null) && (t < this.trustManagers.length); t++)
                if ((this.trustManagers[t] instanceof JsseTrustManager))
                    try {
                        ((JsseTrustManager) this.trustManagers[t]).checkServerTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                else if ((this.trustManagers[t] instanceof X509TrustManager))
                    try {
                        ((X509TrustManager) this.trustManagers[t]).checkServerTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
        } else {
            for (int t = 0; (this.trustManagers != null) && (t < this.trustManagers.length); t++)
                if ((this.trustManagers[t] instanceof JsseTrustManager))
                    try {
                        ((JsseTrustManager) this.trustManagers[t]).checkClientTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                else if ((this.trustManagers[t] instanceof X509TrustManager))
                    try {
                        ((X509TrustManager) this.trustManagers[t]).checkClientTrusted(certChain, this.authType);

                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
        }
        return false;
    }

    /**
     * Shared converter for the verify callbacks, using one CertificateFactory for the whole chain
     * and the same count-then-walk scheme as toCertificates.
     */
    private java.security.cert.X509Certificate[] toJavaCertificates(CertificateEntry sslCertificateStream) {
        java.security.cert.X509Certificate[] javaCertificateChain = null;
        if (sslCertificateStream != null) {
            CertificateEntry firstStream = sslCertificateStream;
            CertificateEntry secondStream;
            int certCount = 1;
            while ((secondStream = firstStream.getNext()) != null && firstStream != secondStream) {
                firstStream = secondStream;
                certCount++;
            }

            // The array is allocated before parsing, so if parsing fails the method still returns
            // it, with the failing entry and every later one left null.
            javaCertificateChain = new java.security.cert.X509Certificate[certCount];
            try {
                CertificateFactory factory = CertificateFactory.getInstance(decode(""));
                for (int index = 0; index < certCount; index++) {
                    javaCertificateChain[index] = (java.security.cert.X509Certificate) factory.generateCertificate(new ByteArrayInputStream(sslCertificateStream.getEncoded()));
                    sslCertificateStream = sslCertificateStream.getNext();
                }
            } catch (Exception e) {
                // Any exception, not only certificate errors, is caught here and only printed when
                // tracing is on.
                if (this.traceEnabled) {
                    e.printStackTrace();
                }
            }
        }
        return javaCertificateChain;
    }

    /**
     * Used by initialize when no trust managers are given; any failure while building the factory
     * is rethrown as KeyManagementException carrying the original message.
     */
    private static TrustManager[] defaultTrustManagers() throws KeyManagementException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception e) {
            throw new KeyManagementException(e.getMessage());
        }
    }

    /**
     * Maps a cipher suite name to the authentication type string handed to the trust managers, by
     * substring search.
     */
    private String selectAuthType(String clientCipherString) {
        String authTypeString;
        // The markers are tested in order and the first one contained in the name wins, so
        // reordering these branches can change the result for names that contain more than one
        // marker.
        if (clientCipherString.indexOf(decode("")) != -1)
            authTypeString = decode("");
        else if (clientCipherString.indexOf(decode("")) != -1)
            authTypeString = decode("");
        else if (clientCipherString.indexOf(decode("")) != -1)
            authTypeString = decode("");
        else if (clientCipherString.indexOf(decode("")) != -1)
            authTypeString = decode("");
        else {
            if (this.traceEnabled) {
                System.out.println(new StringBuffer().append(decode("")).append(clientCipherString).toString());
            }

            // Fallback when no marker matches; with tracing on, the unmatched suite name is
            // printed first.
            authTypeString = decode("");
        }

        return authTypeString;
    }

    /**
     * Sets all three inherited protocol switches from a profile number: 0 turns on the first two,
     * 10 all three, 20 only the first, 30 only the second and 31 only the third.
     */
    private void applyProfile(int profile) {
        switch (profile) {
        // An unknown number leaves all three switches as they were, which setEnabledProtocols
        // relies on when combining several profiles.
        default:
            break;
        case 0:
            this.firstProtocolEnabled = true;
            this.secondProtocolEnabled = true;
            this.thirdProtocolEnabled = false;
            break;
        case 10:
            this.firstProtocolEnabled = true;
            this.secondProtocolEnabled = true;
            this.thirdProtocolEnabled = true;
            break;
        case 20:
            this.firstProtocolEnabled = true;
            this.secondProtocolEnabled = false;
            this.thirdProtocolEnabled = false;
            break;
        case 30:
            this.firstProtocolEnabled = false;
            this.secondProtocolEnabled = true;
            this.thirdProtocolEnabled = false;
            break;
        case 31:
            this.firstProtocolEnabled = false;
            this.secondProtocolEnabled = false;
            this.thirdProtocolEnabled = true;
        }
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String arg)
    {
        // Works on a copy of the characters, so the argument string is left unchanged.
        char[] ca = arg.toCharArray();
        int len = ca.length;
        // The flag makes the end-of-string test run only before a character is processed after the
        // first pass, so for a non-empty input each character is XORed exactly once and the method
        // returns when i reaches the length.
        int z = (len > 1) ? 1 : 0;
        for (int i=0; ; i++) {
            if (z != 0) {
                if (i >= len)
                    return new String(ca);
                z = 0;
            }
            char c = ca[i];
            char n;
            // The key repeats every five positions. For example, index 0 and index 5 both use
            // 0x3f, and index 7 uses 0x5d.
            switch (i % 5) {
                case 0 : n = 0x3f;
                         break;
                case 1 : n = 0x07;
                         break;
                case 2 : n = 0x5d;
                         break;
                case 3 : n = 0x14;
                         break;
                default: n = 0x18;
            }
            // XOR is its own inverse, so running the result through this method again gives back
            // the input.
            ca[i] = (char) (c ^ n);
            if (len != 0) {
                z = 1;
                continue;
            }
        }
    }
}
