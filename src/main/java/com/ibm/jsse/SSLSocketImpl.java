/*
 * An SSL socket that wraps a plain Socket and, on first need, builds an SslSocket delegate that
 * carries the protocol over it. Until the delegate exists, options, addresses and close act on the
 * plain socket; after that they go to the delegate. initConnection builds the delegate and maps
 * its failures to SSL exceptions, and startHandshake and getSession both call it.
 * completeHandshake records the session, taken from one of two session holders in the shared
 * JsseSslEngine chosen by client mode, and notifies the registered listeners. Each stream is
 * created once and cached.
 */
package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.ibm.sslite.SslException;
import com.ibm.sslite.SslSession;
import com.ibm.sslite.SslSocket;

final class SSLSocketImpl extends SSLSocket
{
    /**
     * The shared configuration: suites, protocols, client authentication and the two session
     * holders are read from it and written to it.
     */
    private JsseSslEngine config;
    /**
     * True unless a constructor or setUseClientMode says otherwise; it is frozen once the delegate
     * exists.
     */
    boolean useClientMode;
    boolean enableSessionCreation;
    /**
     * When false, the plain socket is layered under this one rather than owned by it. The flag is
     * passed inverted to SslSocket, and before any handshake close leaves the plain socket open.
     */
    boolean directSocket;
    /**
     * Set by completeHandshake and returned by getSession; it stays null until a handshake
     * completes.
     */
    HandshakeSession session;
    /**
     * Created once by initConnection; once it exists, every socket call goes to it instead of the
     * plain socket.
     */
    SslSocket delegate;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Created on the first registration and reset to null when the last listener is removed.
     */
    private Vector handshakeListeners;
    Socket socket;
    private byte state;
    static final byte STATE_IDLE = 0;
    static final byte STATE_CONNECTED = 1;
    static final byte STATE_CLOSED = 2;
    // Indexed by alert code minus one.
    static final String[] ALERT_MESSAGES;
    
    /**
     * Server-side path: SSLServerSocketImpl.accept passes the accepted socket and its own mode
     * flags, which override the defaults set just above.
     */
    SSLSocketImpl(final Socket socket, final JsseSslEngine config, final boolean useClientMode, final boolean enableSessionCreation) throws IOException {
        this.useClientMode = true;
        this.enableSessionCreation = true;
        this.directSocket = true;
        this.socket = socket;
        this.config = config;
        this.useClientMode = useClientMode;
        this.enableSessionCreation = enableSessionCreation;
    }
    
    /**
     * Layers over a socket that already exists; directSocket decides whether this object owns it.
     */
    SSLSocketImpl(final Socket socket, final String host, final int port, final JsseSslEngine config, final boolean directSocket) throws IOException {
        this.useClientMode = true;
        this.enableSessionCreation = true;
        this.directSocket = true;
        this.socket = socket;
        this.config = config;
        this.directSocket = directSocket;
    }
    
    /**
     * Socket(host, port) connects at once, so this object is connected when the constructor
     * returns; the three constructors below do the same with other address forms.
     */
    SSLSocketImpl(final String host, final int port, final JsseSslEngine config) throws IOException, UnknownHostException {
        this.useClientMode = true;
        this.enableSessionCreation = true;
        this.directSocket = true;
        this.socket = new Socket(host, port);
        this.config = config;
    }
    
    SSLSocketImpl(final InetAddress address, final int port, final JsseSslEngine config) throws IOException, UnknownHostException {
        this.useClientMode = true;
        this.enableSessionCreation = true;
        this.directSocket = true;
        this.socket = new Socket(address, port);
        this.config = config;
    }
    
    SSLSocketImpl(final String host, final int port, final InetAddress localAddress, final int localPort, final JsseSslEngine config) throws IOException, UnknownHostException {
        this.useClientMode = true;
        this.enableSessionCreation = true;
        this.directSocket = true;
        this.socket = new Socket(host, port, localAddress, localPort);
        this.config = config;
    }
    
    SSLSocketImpl(final InetAddress address, final int port, final InetAddress localAddress, final int localPort, final JsseSslEngine config) throws IOException, UnknownHostException {
        this.useClientMode = true;
        this.enableSessionCreation = true;
        this.directSocket = true;
        this.socket = new Socket(address, port, localAddress, localPort);
        this.config = config;
    }
    
    /**
     * Leaves the socket null until connect creates it.
     */
    SSLSocketImpl(final JsseSslEngine config) {
        this.useClientMode = true;
        this.enableSessionCreation = true;
        this.directSocket = true;
        this.config = config;
    }
    
    // the unconnected socket made by the factory's createSocket() connects here
    @Override
    public synchronized void connect(final SocketAddress endpoint, final int timeout) throws IOException {
        if (this.socket == null) {
            this.socket = new Socket();
        }
        // An existing plain socket is reused, and the timeout applies only to setting up the TCP
        // connection.
        this.socket.connect(endpoint, timeout);
    }
    
    /**
     * Once the delegate exists, later calls do nothing, and being synchronized means concurrent
     * callers cannot build two delegates. The fourth argument is true for server mode, the inverse
     * of useClientMode, and the delegate receives this object as its last argument.
     */
    synchronized void initConnection() throws IOException {
        if (this.delegate == null) {
            try {
                this.delegate = new SslSocket(this.socket, !this.directSocket, this.config, !this.useClientMode, this);
            }
            catch (SslException ex) {
                // Reasons 1 and 2 become a handshake failure whose text comes from ALERT_MESSAGES
                // when the alert code is in 1..90, so alert 10 reads entry 9. A code whose entry
                // is null, such as 1, gives an exception with a null message, and a code outside
                // the range gives a fixed text.
                if (ex.reason == 1 || ex.reason == 2) {
                    throw new SSLHandshakeException((ex.alert >= 1 && ex.alert <= SSLSocketImpl.ALERT_MESSAGES.length) ? SSLSocketImpl.ALERT_MESSAGES[ex.alert - 1] : decrypt(""));
                }
                // Reason 4, and every other reason, become protocol exceptions with two different
                // fixed texts.
                if (ex.reason == 4) {
                    throw new SSLProtocolException(decrypt(""));
                }
                throw new SSLProtocolException(decrypt(""));
            }
        }
    }
    
    @Override
    public synchronized void close() throws IOException {
        // After the delegate exists, close goes through it; before that, the plain socket is
        // closed only if this object owns it.
        if (this.delegate != null) {
            this.delegate.close();
        }
        else if (this.directSocket) {
            this.socket.close();
        }
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        // Supported suites come from the configuration's full list and enabled suites from its
        // enabled list.
        return this.config.getCipherSuites();
    }
    
    @Override
    public String[] getEnabledCipherSuites() {
        return this.config.getEnabledCipherSuites();
    }
    
    @Override
    public void setEnabledCipherSuites(final String[] suites) {
        // This writes the shared configuration, so other sockets built on the same configuration
        // see the change.
        this.config.setCipherSuites(suites);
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
    public void setEnabledProtocols(final String[] protocols) {
        this.config.setEnabledProtocols(protocols);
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
    public synchronized SSLSession getSession() {
        try {
            // Asking for the session starts the handshake if it has not run yet.
            this.initConnection();
        }
        catch (IOException ex) {
            // a failed handshake gives an invalid session (SSL_NULL_WITH_NULL_NULL), as the platform's sockets do
            try {
                return SSLContext.getDefault().createSSLEngine().getSession();
            }
            catch (NoSuchAlgorithmException e) {}
        }
        // Holds whatever completeHandshake stored; it is null if no handshake completed, including
        // when the default context cannot be obtained in the fallback above.
        return this.session;
    }
    
    @Override
    public void addHandshakeCompletedListener(final HandshakeCompletedListener handshakeCompletedListener) {
        if (this.handshakeListeners == null) {
            // Initial capacity 1, growing by 2 each time it fills.
            this.handshakeListeners = new Vector(1, 2);
        }
        this.handshakeListeners.addElement(handshakeCompletedListener);
    }
    
    @Override
    public void removeHandshakeCompletedListener(final HandshakeCompletedListener handshakeCompletedListener) {
        if (this.handshakeListeners == null) {
            // Removing from an empty registry, or removing a listener that was never registered,
            // throws IllegalArgumentException.
            throw new IllegalArgumentException(decrypt(""));
        }
        if (!this.handshakeListeners.removeElement(handshakeCompletedListener)) {
            throw new IllegalArgumentException(decrypt(""));
        }
        // Dropping the empty Vector lets completeHandshake skip notification with a single null
        // check.
        if (this.handshakeListeners.isEmpty()) {
            this.handshakeListeners = null;
        }
    }
    
    @Override
    public synchronized void startHandshake() throws IOException {
        // The first call builds the delegate; later calls hand the current shared configuration to
        // the existing delegate through setConfig.
        if (this.delegate == null) {
            this.initConnection();
        }
        else {
            this.delegate.setConfig(this.config);
        }
    }
    
    @Override
    public synchronized void setUseClientMode(final boolean useClientMode) {
        // Once the delegate exists the call is ignored without error, so the role is fixed from
        // the first handshake on.
        if (this.delegate == null) {
            this.useClientMode = useClientMode;
        }
    }
    
    @Override
    public synchronized boolean getUseClientMode() {
        return this.useClientMode;
    }
    
    @Override
    public synchronized void setNeedClientAuth(final boolean needClientAuth) {
        this.config.setNeedClientAuth(needClientAuth);
    }
    
    @Override
    public synchronized boolean getNeedClientAuth() {
        return this.config.getNeedClientAuth();
    }
    
    @Override
    public synchronized void setEnableSessionCreation(final boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }
    
    @Override
    public synchronized boolean getEnableSessionCreation() {
        return this.enableSessionCreation;
    }
    
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (this.inputStream == null) {
            // The type of the plain socket's stream picks the reader: a FileInputStream allows
            // FastFileInputStream, and if building it throws anything, SocketInputStream is used
            // instead. Both are given this object, and the plain socket must already exist because
            // its stream is queried here.
            if (this.socket.getInputStream() instanceof FileInputStream) {
                try {
                    return this.inputStream = new FastFileInputStream(this);
                }
                catch (Throwable t) {}
            }
            this.inputStream = new SocketInputStream(this);
        }
        return this.inputStream;
    }
    
    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (this.outputStream == null) {
            // Makes the same choice as getInputStream, on the writing side.
            if (this.socket.getOutputStream() instanceof FileOutputStream) {
                try {
                    return this.outputStream = new FastFileOutputStream(this);
                }
                catch (Throwable t) {}
            }
            this.outputStream = new SocketOutputStream(this);
        }
        return this.outputStream;
    }
    
    @Override
    public synchronized void setSoTimeout(final int soTimeout) throws SocketException {
        // Before the delegate exists, options go to the plain socket and, after that, to the
        // delegate. Every option and address method below follows the same routing.
        if (this.delegate != null) {
            this.delegate.setSoTimeout(soTimeout);
        }
        else {
            this.socket.setSoTimeout(soTimeout);
        }
    }
    
    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return (this.delegate != null) ? this.delegate.getSoTimeout() : this.socket.getSoTimeout();
    }
    
    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return (this.delegate != null) ? this.delegate.getTcpNoDelay() : this.socket.getTcpNoDelay();
    }
    
    @Override
    public void setTcpNoDelay(final boolean tcpNoDelay) throws SocketException {
        if (this.delegate != null) {
            this.delegate.setTcpNoDelay(tcpNoDelay);
        }
        else {
            this.socket.setTcpNoDelay(tcpNoDelay);
        }
    }
    
    @Override
    public void setSoLinger(final boolean on, final int soLinger) throws SocketException {
        if (this.delegate != null) {
            this.delegate.setSoLinger(on, soLinger);
        }
        else {
            this.socket.setSoLinger(on, soLinger);
        }
    }
    
    @Override
    public int getSoLinger() throws SocketException {
        return (this.delegate != null) ? this.delegate.getSoLinger() : this.socket.getSoLinger();
    }
    
    @Override
    public InetAddress getInetAddress() {
        return (this.delegate != null) ? this.delegate.getInetAddress() : this.socket.getInetAddress();
    }
    
    @Override
    public InetAddress getLocalAddress() {
        return (this.delegate != null) ? this.delegate.getLocalAddress() : this.socket.getLocalAddress();
    }
    
    @Override
    public int getPort() {
        return (this.delegate != null) ? this.delegate.getPort() : this.socket.getPort();
    }
    
    @Override
    public int getLocalPort() {
        return (this.delegate != null) ? this.delegate.getLocalPort() : this.socket.getLocalPort();
    }
    
    @Override
    public boolean getKeepAlive() throws SocketException {
        return (this.delegate != null) ? this.delegate.getKeepAlive() : this.socket.getKeepAlive();
    }
    
    @Override
    public int getReceiveBufferSize() throws SocketException {
        return (this.delegate != null) ? this.delegate.getReceiveBufferSize() : this.socket.getReceiveBufferSize();
    }
    
    @Override
    public int getSendBufferSize() throws SocketException {
        return (this.delegate != null) ? this.delegate.getSendBufferSize() : this.socket.getSendBufferSize();
    }
    
    @Override
    public void setKeepAlive(final boolean keepAlive) throws SocketException {
        if (this.delegate != null) {
            this.delegate.setKeepAlive(keepAlive);
        }
        else {
            this.socket.setKeepAlive(keepAlive);
        }
    }
    
    @Override
    public void setReceiveBufferSize(final int receiveBufferSize) throws SocketException {
        if (this.delegate != null) {
            this.delegate.setReceiveBufferSize(receiveBufferSize);
        }
        else {
            this.socket.setReceiveBufferSize(receiveBufferSize);
        }
    }
    
    @Override
    public void setSendBufferSize(final int sendBufferSize) throws SocketException {
        if (this.delegate != null) {
            this.delegate.setSendBufferSize(sendBufferSize);
        }
        else {
            this.socket.setSendBufferSize(sendBufferSize);
        }
    }
    
    @Override
    public void shutdownInput() throws IOException {
        if (this.delegate != null) {
            this.delegate.shutdownInput();
        }
        else {
            this.socket.shutdownInput();
        }
    }
    
    @Override
    public void shutdownOutput() throws IOException {
        if (this.delegate != null) {
            this.delegate.shutdownOutput();
        }
        else {
            this.socket.shutdownOutput();
        }
    }
    
    @Override
    public String toString() {
        return (this.delegate != null) ? this.delegate.toString() : this.socket.toString();
    }
    
    boolean completeHandshake(final SslSession sslSession) {
        // A first handshake, or an SslSession different from the last one, gets its wrapper from
        // the configuration's holder for this role: primarySession in client mode,
        // secondarySession in server mode. The same SslSession as last time keeps the existing
        // wrapper.
        if (this.session == null || this.session.sslSession != sslSession) {
            this.session = ((this.useClientMode ? this.config.primarySession : this.config.secondarySession).getOrCreateSession(sslSession, this.config));
        }
        if (this.handshakeListeners != null) {
            // The size is read once, so listeners are called in registration order up to that
            // count, and all of them share one event object.
            final int size = this.handshakeListeners.size();
            if (size > 0) {
                final HandshakeCompletedEvent handshakeCompletedEvent = new HandshakeCompletedEvent(this, this.session);
                int n = 0;
                do {
                    ((HandshakeCompletedListener)this.handshakeListeners.elementAt(n)).handshakeCompleted(handshakeCompletedEvent);
                } while (++n < size);
            }
        }
        // Returns true on every path; an exception thrown by a listener propagates to the caller
        // and stops the remaining notifications.
        return true;
    }
    
    // Decodes an obfuscated literal by XOR with a repeating five-value key.
    private static String decrypt(String s) {
        // Uses the same position-keyed XOR as the other classes, with this class's five keys:
        // position 3 uses key 115 (3 % 5 = 3). The inner loop converts one character per pass, and
        // the outer loop returns once the counter reaches the length.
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
                        n4 = 45;
                        break;
                    }
                    case 1: {
                        n4 = 100;
                        break;
                    }
                    case 2: {
                        n4 = 50;
                        break;
                    }
                    case 3: {
                        n4 = 115;
                        break;
                    }
                    default: {
                        n4 = 106;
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
    
    static {
        // Ninety entries, with text only at codes 10, 20 to 22, 30, 40 to 51, 60, 70, 71, 80 and
        // 90, each stored at the code minus one. Every other code in range leaves the handshake
        // exception's message null.
        ALERT_MESSAGES = new String[] {
            null, null, null, null, null, null, null, null, null, decrypt(""),
            null, null, null, null, null, null, null, null, null, decrypt(""), decrypt(""), decrypt(""),
            null, null, null, null, null, null, null, decrypt(""),
            null, null, null, null, null, null, null, null, null, decrypt(""),
            decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            null, null, null, null, null, null, null, null, decrypt(""),
            null, null, null, null, null, null, null, null, null, decrypt(""), decrypt(""),
            null, null, null, null, null, null, null, null, decrypt(""),
            null, null, null, null, null, null, null, null, null, decrypt("") };
    }
}
