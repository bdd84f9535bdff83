/*
 * A listening server socket whose accepted connections are wrapped as SSLSocketImpl objects that
 * all share one JsseSslEngine configuration. Calls for cipher suites, protocols and client
 * authentication go straight to that shared configuration, so they apply to every socket built on
 * it, including ones already accepted. Client mode and session creation are kept per server socket
 * and copied into each new socket when accept runs.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

public final class SSLServerSocketImpl extends SSLServerSocket
{
    /**
     * Passed by reference to every accepted socket, so its settings are shared rather than copied.
     */
    private JsseSslEngine config;
    /**
     * Defaults to false, so accepted sockets act as the server side unless setUseClientMode
     * changes it.
     */
    private boolean useClientMode;
    private boolean enableSessionCreation;
    
    /**
     * Binding and listening happen in the superclass constructor; session creation starts enabled,
     * and the second constructor also binds to a given local address.
     */
    SSLServerSocketImpl(final int port, final int backlog, final JsseSslEngine config) throws IOException {
        super(port, backlog);
        this.enableSessionCreation = true;
        this.config = config;
    }
    
    SSLServerSocketImpl(final int port, final int backlog, final InetAddress bindAddress, final JsseSslEngine config) throws IOException {
        super(port, backlog, bindAddress);
        this.enableSessionCreation = true;
        this.config = config;
    }
    
    @Override
    public Socket accept() throws IOException {
        // Wraps the plain accepted socket and copies in the current mode flags, so later changes
        // affect only sockets accepted afterwards. No handshake starts here.
        return new SSLSocketImpl(super.accept(), this.config, this.useClientMode, this.enableSessionCreation);
    }
    
    @Override
    public String[] getEnabledCipherSuites() {
        return this.config.getEnabledCipherSuites();
    }
    
    @Override
    public void setEnabledCipherSuites(final String[] suites) throws IllegalArgumentException {
        // A null array is rejected here, before it reaches the shared configuration;
        // setEnabledProtocols below applies the same check.
        if (suites == null) {
            throw new IllegalArgumentException(decrypt(""));
        }
        // The enabled suites are stored through the configuration's setCipherSuites, so every
        // socket using this configuration sees them.
        this.config.setCipherSuites(suites);
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        return this.config.getCipherSuites();
    }
    
    @Override
    public String[] getSupportedProtocols() {
        return this.config.getEnabledProtocols();
    }
    
    @Override
    public String[] getEnabledProtocols() {
        return this.config.getEnabledProtocols();
    }
    
    @Override
    public void setEnabledProtocols(final String[] protocols) throws IllegalArgumentException {
        if (protocols == null) {
            throw new IllegalArgumentException(decrypt(""));
        }
        this.config.setEnabledProtocols(protocols);
    }
    
    @Override
    public void setNeedClientAuth(final boolean needClientAuth) {
        // This changes the shared configuration, so sockets already accepted from this server
        // socket read the new value too.
        this.config.setNeedClientAuth(needClientAuth);
    }
    
    @Override
    public boolean getNeedClientAuth() {
        return this.config.getNeedClientAuth();
    }
    
    @Override
    public void setWantClientAuth(final boolean wantClientAuth) {
        this.config.setWantClientAuth(wantClientAuth);
    }
    
    @Override
    public boolean getWantClientAuth() {
        return this.config.getWantClientAuth();
    }
    
    @Override
    public void setUseClientMode(final boolean useClientMode) {
        // Stored only on this object and read by accept for the sockets it creates next.
        this.useClientMode = useClientMode;
    }
    
    @Override
    public boolean getUseClientMode() {
        return this.useClientMode;
    }
    
    @Override
    public void setEnableSessionCreation(final boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }
    
    @Override
    public boolean getEnableSessionCreation() {
        return this.enableSessionCreation;
    }
    
    // Decodes an obfuscated literal by XOR with a repeating five-value key.
    private static String decrypt(String s) {
        // Uses the same position-keyed XOR as the other classes, with this class's own five keys:
        // position 6 uses key 92 (6 % 5 = 1).
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int n = 0;
        boolean advance = length > 1;
        while (true) {
            if (advance) {
                if (n >= length) {
                    return new String(charArray);
                }
                advance = false;
                continue;
            }
            char[] array = charArray;
            int index = n;
            while (true) {
                final char c = array[index];
                int n4;
                switch (n % 5) {
                    case 0: {
                        n4 = 69;
                        break;
                    }
                    case 1: {
                        n4 = 92;
                        break;
                    }
                    case 2: {
                        n4 = 13;
                        break;
                    }
                    case 3: {
                        n4 = 18;
                        break;
                    }
                    default: {
                        n4 = 112;
                        break;
                    }
                }
                array[index] = (char)(c ^ n4);
                ++n;
                if (length != 0) {
                    advance = true;
                    break;
                }
                array = charArray;
                index = length;
            }
        }
    }
}
