/*
 * Presents an https: connection through the HttpsURLConnection API, while a separate HttpsDelegate
 * does the HTTP work. The URLConnection methods overridden here forward to the delegate, so
 * requests, headers and flags set through this object are held there. Only the cipher suite and
 * the server certificate chain come from the delegate's secure transport. The delegate is built
 * with this object as its owner, and it asks the owner for a socket factory when it connects.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.X509Certificate;

import com.ibm.net.ssl.HttpsURLConnection;

/**
 * The connection of an https: URL. The HTTP work is its delegate's, which
 * this connection's socket factory makes secure; this connection adds the
 * session's cipher suite and the server's certificates.
 */
public class HttpsURLConnectionImpl extends HttpsURLConnection {
    /**
     * Final and made in the constructor, so it exists before any forwarding method can run.
     */
    private final HttpsDelegate delegate;

    /**
     * super(url) runs first. Then the delegate is built for the same URL with this object as
     * owner, and it keeps the owner for later getSSLSocketFactory calls when it connects.
     */
    HttpsURLConnectionImpl(URL url) throws IOException {
        super(url);
        delegate = new HttpsDelegate(url, this);
    }

    /**
     * Reads the suite from the delegate's last secure transport. Before one exists,
     * secureTransport throws IllegalStateException.
     */
    public String getCipherSuite() {
        return delegate.secureTransport().getCipherSuite();
    }

    /**
     * An unverified peer gives null rather than an exception, but the IllegalStateException from a
     * missing transport still propagates.
     */
    public X509Certificate[] getServerCertificateChain() {
        try {
            return delegate.secureTransport().getPeerCertificateChain();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    /**
     * Connection state lives only in the delegate, so connect and disconnect just forward.
     */
    public void connect() throws IOException {
        delegate.connect();
    }

    public void disconnect() {
        delegate.disconnect();
    }

    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    public URL getURL() {
        return delegate.getURL();
    }

    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    public int getResponseCode() throws IOException {
        return delegate.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return delegate.getResponseMessage();
    }

    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    public String getHeaderField(int n) {
        return delegate.getHeaderField(n);
    }

    public String getHeaderFieldKey(int n) {
        return delegate.getHeaderFieldKey(n);
    }

    /**
     * The map comes from the delegate's response headers, not from state on this object.
     */
    public Map<String, List<String>> getHeaderFields() {
        return delegate.getResponseHeaderMap();
    }

    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    /**
     * Forwards to the delegate's appendRequestProperty, while setRequestProperty above forwards to
     * its set.
     */
    public void addRequestProperty(String key, String value) {
        delegate.appendRequestProperty(key, value);
    }

    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    /**
     * Returns the delegate's filtered view of the request properties rather than a map kept here.
     */
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getFilteredRequestProperties();
    }

    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    public void setIfModifiedSince(long ifModifiedSince) {
        delegate.setIfModifiedSince(ifModifiedSince);
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    /**
     * Uses the same delegate URL that getURL returns.
     */
    public String toString() {
        return getClass().getName() + ":" + delegate.getURL();
    }
}
