/*
 * Opens an HTTP connection to a URL, through a proxy or directly, writes request headers and an
 * optional body, and parses the response headers to decide on keep-alive and wrap the input
 * stream. The constructor resolves the host address and port and then calls connectWithFallback,
 * which tries a cached proxy, then a proxy found by privileged property lookups, and connects
 * directly if the proxy attempt throws. Callers send with sendRequest or sendRequestWithBody
 * before readResponse, because a retry resends the stored request and body. Parsing sets
 * remainingRequests, keepAliveTimeout and keepAliveActive, and releaseConnection later either puts
 * the connection into the static connectionCache or closes the socket. The non-proxy host table,
 * the cache and the keep-alive switch are static and shared by every instance.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

public class FallbackHttpConnection extends BaseHttpConnection {
	protected boolean fromCache = false;
	private boolean secureFlag = false;
	/**
	 * Last request headers written; readResponse retries only when this is non-null.
	 */
	com.ibm.net.ssl.www.protocol.https.HeaderList request;
	/**
	 * Kept so a retry can resend the same body.
	 */
	RequestBodyBuffer requestBody = null;
	/**
	 * Limits retries to one per response; cleared again once a response is accepted on a
	 * keep-alive stream.
	 */
	boolean retried = false;

	/**
	 * Built from the last non-proxy host string seen and rebuilt only when that string changes;
	 * both fields are guarded by the class lock.
	 */
	private static com.ibm.net.ssl.www.protocol.https.HostPatternTable nonProxyHosts = null;
	private static String lastNonProxyHosts = null;

	private static final int CONTINUE_STATUS = 100;
	static final int DEFAULT_PORT = 80;
	public static String defaultProxy;
	public static int defaultProxyPort = 80;
	/**
	 * Proxy chosen at construction or after a successful proxy connect, and reused by later
	 * connectWithFallback calls for non-IP hosts.
	 */
	private String cachedProxyHost = null;
	private int cachedProxyPort = -1;
	protected boolean directConnection;
	public boolean usingProxy = false;
	protected String hostAddress;
	protected int port;
	protected static ConnectionCache connectionCache = new ConnectionCache();
	/**
	 * Set once by the static initializer and read by canKeepAlive.
	 */
	private static boolean keepAliveEnabled;

	/** Current keep-alive state **/
	boolean keepAliveActive = false;

	/** Number of further requests before disconnect **/
	int remainingRequests = -1;

	/** Keep-alive timeout **/
	int keepAliveTimeout = 0;

	/** Original request url **/
	protected URL url;

	protected int defaultPort() {
		return DEFAULT_PORT;
	}

	public static synchronized void clearCache() {
	}

	int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	static {
		// Boolean.valueOf gives true only for "true" in any case, so any other non-null value
		// turns keep-alive off; an unset property leaves it on.
		String v = (String) AccessController
				.doPrivileged(new HttpProxyPropertyAction());
		if (v != null)
			keepAliveEnabled = Boolean.valueOf(v).booleanValue();
		else
			keepAliveEnabled = true;
	}

	/**
	 * Tries the primary lookup, then the fallback; an empty result counts as no proxy.
	 */
	private String fetchProxyHost() {
		String host = (String) AccessController
				.doPrivileged(new ProxyHostAction(this));
		if (host == null)
			host = (String) AccessController
					.doPrivileged(new ProxyHostFallbackAction(this));
		if ((host != null) && (host.length() == 0))
			host = null;
		return host;
	}

	/**
	 * The action reports the port through this one-element array; it stays 0 if the action writes
	 * nothing.
	 */
	private int fetchProxyPort() {
		int[] port = {
				0
		};
		AccessController.doPrivileged(new ProxyPortAction(this, port));
		return port[0];
	}

	public boolean isKeepAliveEnabled() {
		return keepAliveEnabled;
	}

	/**
	 * Refreshes the shared table under the class lock, then matches outside it. A null property
	 * clears the table, so nothing is excluded; a bad pattern is printed and the table built up to
	 * that point is still installed.
	 */
	private boolean isNonProxyHost(String host) {
		synchronized (getClass()) {
			String v = (String) AccessController
					.doPrivileged(new NonProxyHostsAction(this));
			if (v == null)
				nonProxyHosts = null;
			else if (!v.equals(lastNonProxyHosts)) {
				com.ibm.net.ssl.www.protocol.https.HostPatternTable table = new com.ibm.net.ssl.www.protocol.https.HostPatternTable();
				StringTokenizer st = new StringTokenizer(v, "", false);
				try {
					for (; st.hasMoreTokens();)
						table.add(st.nextToken().toLowerCase(), Boolean.TRUE);
				} catch (com.ibm.net.ssl.www.protocol.https.HostPatternException ex) {
					System.err.println((new StringBuffer(decodeString(""))).append(ex).toString());
				}
				nonProxyHosts = table;
			}
			lastNonProxyHosts = v;
		}
		if (nonProxyHosts == null)
			return false;
		if (nonProxyHosts.match(host) != null)
			return true;
		else
			return false;
	}

	protected FallbackHttpConnection() {
	}

	private FallbackHttpConnection(URL url) throws IOException {
		this(url, (String) null, -1, false);
	}

	protected FallbackHttpConnection(URL url, boolean direct) throws IOException {
		this(url, null, -1, direct);
	}

	public FallbackHttpConnection(URL url, String host, int port)
			throws IOException {
		this(url, host, port, false);
	}

	/**
	 * The proxy arguments are kept only when not direct; a negative proxyPort becomes
	 * defaultPort(), e.g. (url, host, -1, false) gives cachedProxyPort 80. An unresolvable host
	 * name is kept as hostAddress unchanged.
	 */
	private FallbackHttpConnection(URL url, String proxy, int proxyPort,
			boolean direct) throws IOException {
		directConnection = direct;
		if (!direct) {
			cachedProxyHost = proxy;
			cachedProxyPort = proxyPort >= 0 ? proxyPort : defaultPort();
		}
		try {
			hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
		} catch (UnknownHostException e) {
			hostAddress = url.getHost();
		}
		this.url = url;
		port = url.getPort();
		if (port == -1)
			port = defaultPort();
		// The connection is opened before the constructor returns, so construction throws on
		// connect failure.
		connectWithFallback();
	}

	public static FallbackHttpConnection getConnection(URL url) throws IOException {
		return getConnectionWithCache(url, true);
	}

	public static FallbackHttpConnection getConnectionWithCache(URL url,
			boolean useCache) throws IOException {
		return getConnectionFor(url, (String) null, -1, useCache);
	}

	/**
	 * A cached connection is marked fromCache, checked against the new URL's host and port, and
	 * given the new url; host and port are used only when a new connection must be built.
	 */
	public static FallbackHttpConnection getConnectionFor(URL url, String host,
			int port, boolean useCache) throws IOException {
		FallbackHttpConnection c = null;
		if (useCache) {
			c = (FallbackHttpConnection) connectionCache.get(url, null);
			if (c != null) {
				synchronized (c) {
					c.fromCache = true;
				}
			}
		}
		if (c == null) {
			c = new FallbackHttpConnection(url, host, port);
		} else {
			SecurityManager security = System.getSecurityManager();
			if (security != null)
				security.checkConnect(url.getHost(), url.getPort());
			c.url = url;
		}
		return c;
	}

	/**
	 * Uses up one request from the keep-alive budget. E.g. a budget of 2 from parsing becomes 1
	 * and the connection is cached; a budget of 1 or the initial -1 drops to 0 or -2 and the
	 * socket is closed.
	 */
	public void releaseConnection() {
		remainingRequests--;
		if (remainingRequests > 0 && canKeepAlive()
				&& !output.checkError()) {
			cacheConnection();
		} else {
			closeSocket();
		}
	}

	protected synchronized void cacheConnection() {
		connectionCache.put(url, null, this);
	}

	/**
	 * Opens the socket, wraps its output in a buffered PrintStream (using ENCODING when the
	 * compared system property is high enough, otherwise the platform default), and disables
	 * Nagle's algorithm so small request writes go out without delay.
	 */
	public void connect(String h, int p) throws IOException {
		socket = openSocket(h, p);
		try {
			if (System.getProperty(decodeString("")).compareTo(decodeString("")) >= 0)
				output = new PrintStream(new BufferedOutputStream(socket
						.getOutputStream()), false, ENCODING);
			else
				output = new PrintStream(new BufferedOutputStream(socket
						.getOutputStream()), false);
		} catch (UnsupportedEncodingException e) {
			throw new InternalError((new StringBuffer()).append(ENCODING).append(decodeString("")).toString());
		}
		socket.setTcpNoDelay(true);
	}

	public boolean isProxied() {
		return false;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public void ensureConnected() throws IOException, UnknownHostException {
	}

	/**
	 * Runs the connect as a privileged action and unwraps the checked exception; the cast assumes
	 * the action throws only IOException.
	 */
	private synchronized void connectSecure(String host, int port)
	throws IOException {
		try {
			AccessController.doPrivileged(new ConnectSecureAction(this, host, port));
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

	private void connectDirect(String host, int port) throws IOException, UnknownHostException {
		super.connect(host, port);
	}

	/**
	 * Same unwrapping as connectSecure, for the proxy connect.
	 */
	private synchronized void connectProxy(String host, int port) throws IOException {
		try {
			AccessController.doPrivileged(new ConnectAction(this, host, port));
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

	private boolean isIpAddress(String url) {
		if ((url == null) || (url.length() == 0))
			return false;
		if (url.equalsIgnoreCase(decodeString("")))
			return true;
		if (!Character.isDigit(url.charAt(0)))
			return false;
		boolean seenFf = true;
		int shift = 0;
		char[] toks = url.toCharArray();
		int i = 0;
		for (; i < toks.length; i++) {
			char ch = toks[i];
			if (ch < '0' || ch > '9')
				return false;
			int num = 0;
			for (; ch != '.';) {
				if (ch < '0' || ch > '9')
					return false;
				num = num * 10 + (ch - 48);
				i++;
				if (i >= toks.length)
					break;
				ch = toks[i];
			}
			if (num > 255)
				return false;
			if (seenFf) {
				seenFf = false;
				if (num != 127)
					return false;
			}
			shift++;
		}

		if ((shift == 4) && !url.endsWith(""))
			return true;
		else
			return false;
	}

	/**
	 * Returns at once while keep-alive is active, so a reused connection keeps its socket;
	 * closeSocket clears that flag so a later call reconnects. A cached proxy is used without
	 * checking the non-proxy list, and a failed new proxy attempt is ignored and falls through to
	 * a direct connect.
	 */
	protected synchronized void connectWithFallback() throws IOException {
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkConnect(hostAddress, port);
		}
		if (keepAliveActive)
			return;
		String hostName = url.getHost().toLowerCase();
		boolean isIPAddr = isIpAddress(hostName);
		String host;
		// Protocols other than the two tested here take the proxy-or-plain path; the two tested
		// ones go on to the connectSecure path below.
		if (!url.getProtocol().equals(decodeString("")) && !url.getProtocol().equals(decodeString(""))) {
			if (cachedProxyHost != null && !isIPAddr) {
				connectProxy(cachedProxyHost, cachedProxyPort);
				usingProxy = true;
				return;
			}
			host = fetchProxyHost();
			if (host != null && !directConnection && !isIPAddr
					&& !isNonProxyHost(hostName)
					&& !isNonProxyHost(hostAddress)) {
				try {
					int port = fetchProxyPort();
					connectProxy(host, port);
					cachedProxyHost = host;
					cachedProxyPort = port;
					usingProxy = true;
					return;
				} catch (IOException ex) {
				}
			}
			// Uses the inherited connect, not the override at 285.
			super.connect(hostAddress, port);
			usingProxy = false;
			return;
		}
		if (cachedProxyHost != null && !isIPAddr) {
			connectSecure(cachedProxyHost, cachedProxyPort);
			usingProxy = true;
			return;
		}
		host = fetchProxyHost();
		if (host != null && !directConnection && !isIPAddr
				&& !isNonProxyHost(hostName) && !isNonProxyHost(hostAddress)) {
			try {
				int port = fetchProxyPort();
				connectSecure(host, port);
				cachedProxyHost = host;
				cachedProxyPort = port;
				usingProxy = true;
				return;
			} catch (IOException ex) {
			}
		}
		// Uses this class's connect, which also sets up output and TCP_NODELAY.
		connect(hostAddress, port);
		usingProxy = false;
	}

	/**
	 * Starts from the URL's file part; through a proxy it is prefixed with the protocol, host and,
	 * when set, the port, so the request line carries the full address.
	 */
	public String getRequestUri() throws IOException {
		String fullurl = url.getFile();
		if (fullurl == null || fullurl.length() == 0)
			fullurl = "";
		if (usingProxy) {
			String protocol = url.getProtocol();
			String host = (new StringBuffer(protocol)).append(decodeString("")).append(url.getHost()).toString();
			if (url.getPort() != -1)
				host = (new StringBuffer(host)).append("").append(url.getPort()).toString();
			fullurl = host + fullurl;
		}

		// Reject request URIs that contain a newline
		if (fullurl.indexOf('\n') == -1) {
			return fullurl;
		} else {
			throw new MalformedURLException(decodeString(""));
		}
	}

	/**
	 * Stores the headers so a retry can resend them; the flush is needed because output is
	 * buffered.
	 */
	public void sendRequest(com.ibm.net.ssl.www.protocol.https.HeaderList req) throws IOException {
		request = req;
		request.writeTo(output);
		output.flush();
	}

	public void sendRequestWithBody(com.ibm.net.ssl.www.protocol.https.HeaderList req, RequestBodyBuffer buf) throws IOException {
		request = req;
		request.writeTo(output);
		requestBody = buf;
		if(requestBody != null)
			requestBody.writeTo(output);
		output.flush();
	}

	/**
	 * Buffers the socket input because header parsing relies on mark and reset. On IOException the
	 * socket is closed and, once only, for a non-SSL socket with a stored request, the connection
	 * is reopened, the request resent and the read repeated.
	 */
	public boolean readResponse(com.ibm.net.ssl.www.protocol.https.HeaderList req,
			ContentTypeInfo info) throws IOException {
		try {
			input = socket.getInputStream();
			input = new BufferedInputStream(input);
			return parseResponseHeaders(req, info);
		} catch (IOException ioe) {
 			// retry once on a fresh connection
			closeSocket();
			if (!retried && request != null && !(this.socket instanceof SSLSocket)) {
				retried = true;
				connectWithFallback();
				sendRequestWithBody(request, requestBody);
				return readResponse(req, info);
			}
			throw ioe;
		}
	}

	private boolean parseResponseHeaders(com.ibm.net.ssl.www.protocol.https.HeaderList req,
			ContentTypeInfo info) throws IOException {

		// Reset for each response so values from an earlier response on a reused connection don't
		// carry over.
		remainingRequests = -1;
		keepAliveTimeout = 0;

		int count = 0;
		byte[] buf = new byte[8];
		boolean gotResponseHeader = false;
		try {
			// The mark limit covers the 8-byte look-ahead below.
			input.mark(10);
			// Reads until 8 bytes arrive or the stream ends; count below 8 means the response
			// ended early.
			while (count < buf.length) {
				int j = input.read(buf, count, buf.length - count);
				if (j < 0) {
					break;
				}
				count += j;
			}
			// The first seven bytes are compared with a fixed status-line prefix; buf[7] is
			// checked later.
			gotResponseHeader = buf[0] == 0x48 && buf[1] == 0x54 && buf[2] == 0x54
					&& buf[3] == 0x50 && buf[4] == 0x2F && buf[5] == 0x31
					&& buf[6] == 0x2E;
			// rewind to the mark so the header parser sees the status line
			input.reset();
			if (gotResponseHeader) {
				// Parses the headers from the rewound stream.
				req.parse(input);
				String keepAliveHeader = null;
				// Through a proxy the first header name is tried, falling back to the second.
				if (usingProxy)
					keepAliveHeader = req.get(decodeString(""));
				if (keepAliveHeader == null)
					keepAliveHeader = req.get(decodeString(""));
				if (keepAliveHeader != null
						&& keepAliveHeader.toLowerCase().equals(decodeString(""))) {
					// Parameters come from a further header; each one missing defaults to 5.
					AuthChallengeParser map = new AuthChallengeParser(req
							.get(decodeString("")));
					if (map != null) {
						remainingRequests = map.getInt(decodeString(""), 5);
						keepAliveTimeout = map.getInt(decodeString(""), 5);
					}
				} else {
					// With no matching keep-alive value, remainingRequests stays -1 when buf[7]
					// holds the tested byte, so the connection closes on release; otherwise it is
					// 1 if the header was present and 2 if absent.
					if (buf[7] != 0x30) {
						// HTTP/1.1+, default to keep-alive
						if (keepAliveHeader != null)
							remainingRequests = 1;
						else
							remainingRequests = 2;
					}
				}
			} else if (count != buf.length) {
				// A short response with no status prefix gets the same single retry as
				// readResponse.
				if (!retried && request != null && !(this.socket instanceof SSLSocket)) {
					retried = true;
					closeSocket();
					connectWithFallback();
					sendRequestWithBody(request, requestBody);
					return readResponse(req, info);
				}

				// response too short to be a valid response header
				throw new SocketException(decodeString(""));
			} else {
				// no status line: treat as a headerless response
				req.add(decodeString(""), decodeString(""));
			}
		} catch (IOException excp) {
			throw excp;
		}

		// Skips to the first space and past any further spaces, then reads three digits; e.g.
		// "HTTP/1.1 200 OK" gives 200. Any failure leaves -1.
		int respCode = -1;
		try {
			String fl = req.statusLine(0);
			int i = fl.indexOf(' ');
			while (fl.charAt(i) == ' ')
				i++;
			respCode = Integer.parseInt(fl.substring(i, i + 3));
		} catch (Exception ex) {
		}

		// Process the "100 Continue"
		if (respCode == CONTINUE_STATUS) {
			// Clears the headers and parses again from the same stream to reach the real response.
			req.reset();
			return parseResponseHeaders(req, info);
		}

		int totalChars = -1;
		String header = null;
		try {
			header = req.get(decodeString(""));
		} catch (Exception ex) {
		}

		// Chunked bodies need no length, so keep-alive is allowed with a budget of at least 1 and
		// retries are re-enabled.
		if (header != null && header.equalsIgnoreCase(decodeString(""))) {
			input = new ChunkedInputStream(input, this, req);
			if (remainingRequests < 0)
				remainingRequests = 1;
			keepAliveActive = true;
			retried = false;
		} else {
			try {
				// A missing or bad length leaves -1.
				totalChars = Integer.parseInt(req.get(decodeString("")));
			} catch (Exception ex) {
			}
			// Keep-alive needs more than one remaining request and either a known length or a 304
			// or 204 status; e.g. a budget of 2 with length 120 keeps it active.
			if (remainingRequests > 1
					&& (totalChars >= 0 || respCode == 304 || respCode == 204)) {
				keepAliveActive = true;
			} else if (keepAliveActive)
				keepAliveActive = false;
		}
		// Only a positive length wraps the stream for progress; chunked, empty or unknown-length
		// responses hand info back to ConnectionPool instead.
		if (totalChars > 0) {
			info.detectType(url.getFile(), req.get(decodeString("")));
			info.setProgress(0, totalChars);
			if (canKeepAlive()) {
				input = new KeepAliveStream(input, info, this);
				retried = false;
			} else
				input = new ResponseInputStream(input, info);
		} else {
			ConnectionPool.DEFAULT.release(info);

		}
		return gotResponseHeader;
	}

	public synchronized InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return output;
	}

	public String toString() {
		return (new StringBuffer()).append(getClass().getName()).append("").append(url).append("").toString();
	}

	/**
	 * Requires both the static switch and the per-response flag.
	 */
	public final boolean canKeepAlive() {
		return isKeepAliveEnabled() && keepAliveActive;
	}

	protected void finalize() throws Throwable {
	}

	/**
	 * Clears keepAliveActive before closing so the next connectWithFallback reconnects; close
	 * errors are ignored.
	 */
	public void closeSocket() {
		try {
			keepAliveActive = false;
			socket.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * The host is reported only while a proxy is in use, though getProxyPort returns the cached
	 * port either way.
	 */
	public String getProxyHost() {
		if (!usingProxy)
			return null;
		else
			return cachedProxyHost;
	}

	public int getProxyPort() {
		return cachedProxyPort;
	}

	/**
	 * Gives package code access to the private connectDirect.
	 */
	static void connectDirectTo(FallbackHttpConnection c, String host, int port)
	throws IOException, UnknownHostException {
		c.connectDirect(host, port);
	}

	/**
	 * Same XOR scheme as in ContentTypeInfo, with its own five keys.
	 */
	private static String decodeString(String original) {
		char[] chars = original.toCharArray();
		int len = chars.length;
		boolean result = 1< len;
		// the first character is always decoded, even for short input
		for (int i = 0; result ? i < len : i == 0; i++) {
			chars[i] = (char) ((long) chars[i] ^ ((long) i % 5L == 0L ? 42
					: (long) i % 5L == 1L ? 20 : (long) i % 5L == 2L ? 31
							: (long) i % 5L == 3L ? 12 : 99));
		}
		return new String(chars);
	}
}
