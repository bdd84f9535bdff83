/*
 * Implements an HttpURLConnection that collects request headers in a HeaderMap, hands them with
 * any buffered body to a FallbackHttpConnection transport, and parses the reply into a second
 * HeaderMap. getInputStream drives the exchange: it connects, sends, reads the response, then
 * loops to retry after proxy (407) or server (401) challenges and after followed redirects,
 * bounded by maxAuthAttempts. A body must be written through getOutputStream before the response
 * is read, because sendRequest closes the buffer and puts its size into the headers. Header and
 * status getters force the exchange through getInputStream. The auth handler and the two cache
 * flags are static and shared by every instance.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import com.ibm.net.ssl.www.protocol.https.AuthHandler;
import com.ibm.net.ssl.www.protocol.https.HeaderMap;

public class SslHttpConnection extends HttpURLConnection 
{

	/**
	 * Read once at class load inside a privileged action, so the lookup is not refused for lack of
	 * caller permissions under a security manager.
	 */
	final static String defaultAgent =
		(String) AccessController.doPrivileged(new GetDefaultAgent());
	/**
	 * Assigned exactly once in the static block below: the GetUserAgent result when it is
	 * non-null, otherwise a fixed prefix followed by defaultAgent.
	 */
	public static final String userAgent;
	  final static int defaultBufferSize = 20;
	/**
	 * Caps both the retry loop in getInputStream and the CONNECT loop in establishTunnel; each
	 * retry for a challenge or a redirect increments the attempt counter that is checked against
	 * this value.
	 */
	static final int maxAuthAttempts = ((Integer)(AccessController.doPrivileged(
			new GetMaxAuth()))).intValue();	// to prevent infinite loops
          /**
           * This flag and the next one are set in the static block and decide whether
           * handleAuthCache verifies the proxy or server scheme used for a request.
           */
          static final boolean useProxyAuthCache;
          static final boolean useServerAuthCache;
        final static String emptyValue = "";
	
	final static String emptyDefault = "";

	static {
		String tmp = (String) AccessController.doPrivileged(new GetUserAgent());
		if (tmp != null) {
			userAgent = tmp;
		} else {
			userAgent = new StringBuffer().append(decodeStrings("")).append(defaultAgent).toString();
		}

		// Boolean
		java.lang.Boolean b =
			(java.lang.Boolean) AccessController.doPrivileged(new GetProxyAuthCacheFlag());
		useProxyAuthCache = b.booleanValue();

		b =
			(java.lang.Boolean) AccessController.doPrivileged(new GetServerAuthCacheFlag());
		useServerAuthCache = b.booleanValue();

	}

	/**
	 * Replaced on every connect and retry with the transport's output stream; sendRequest checks
	 * its error flag after writing to detect a failed send.
	 */
	protected PrintStream requestWriter = null;

	/**
	 * Becomes null after disconnect and after a bodiless response is released, so methods that
	 * dereference it require a prior connect.
	 */
	protected FallbackHttpConnection transport;
	
        /**
         * Host and port used when connectInternal builds a fresh transport instead of a pooled
         * one, and as the default-port source when the runtime check fails.
         */
        protected ServerEndpoint endpoint;

	/**
	 * Static, so one handler serves all connections; createProxyAuth and createServerAuth consult
	 * it only after the cache and the password prompt yield no scheme.
	 */
	static private AuthHandler authHandler = null;

	/**
	 * The request line is kept at position 0, set by setRequestLine or insert, ahead of the header
	 * entries.
	 */
	private HeaderMap requestHeaders; // Hold headers awaiting send
	/**
	 * Names hidden from getRequestProperty and removed by getFilteredRequestProperties; both
	 * compare them case-insensitively.
	 */
	private final static String[] restrictedHeaders = { decodeStrings(""), decodeStrings("") };
	/**
	 * Replaced with a fresh map before a resend or a redirect, and reset around a proxy tunnel, so
	 * stale fields do not mix with the next reply.
	 */
	private HeaderMap responseHeaders;
	
	/**
	 * Once set, getInputStream returns it without a new exchange, and getOutputStream refuses to
	 * hand out a body stream.
	 */
	private InputStream responseStream = null;

	// authentication scheme being used (if any) per request
	AuthScheme proxyAuthenticator = null;
	/**
	 * Records which server scheme was put on the current request, so that handleAuthCache can
	 * verify it against the reply and redirects can drop it.
	 */
	AuthScheme serverAuthenticator = null;
	/**
	 * A parameter from the last server challenge, read as space-separated URIs after a successful
	 * digest exchange.
	 */
	String authChallengeText;
	/**
	 * State shared between DigestAuthScheme instances created for the same exchange, including
	 * those made for extra domains.
	 */
	AuthSessionState authSession;

	// true while cached authentication still awaits verification
	boolean authCachePending = true;
	
	// Manages buffering of the request body (POST data) so that Java code
	// can write data before all the headers have been sent.  This works
	// by deferring the transmission of headers until all the content data has
	// been buffered, and the total content size is known.
	
	private RequestBodyBuffer requestBody = null;
	/**
	 * Guards the one-time header filling in sendRequest; the write-error retry clears it so the
	 * headers are filled again for the new transport.
	 */
	private boolean requestSent = false;
	
	// set once the request has been resent after a write error
	
	private boolean authRetried = false;
	
	// used by ConnectionPool
	protected ContentTypeInfo currentRequest;

	// Tracks instance follow-redirects when the inherited setting is not used.
	
	private boolean followRedirects = true;
	
	// This will be used to save an exception that occurs during IO, so that
	// subsequent access to the InputStream (call to getInputStream) can
	// rethrow the error.
	
	private java.lang.Exception pendingError = null;

    /**
     * Only allocates empty header maps and stores the endpoint; no network activity happens until
     * connect.
     */
    protected SslHttpConnection(URL url, ServerEndpoint e) throws IOException {
    	super(url);
    	requestHeaders = new HeaderMap();
    	responseHeaders = new HeaderMap();
    	endpoint = e;
    }
	
	/**
	 * Wraps the host and port in a ServerEndpoint, which is used later when a fresh transport is
	 * built.
	 */
	public SslHttpConnection(URL url, String host, int port) throws IOException {
		this(url, new ServerEndpoint(host, port));
	}

	/**
	 * Static setter: the handler applies to every connection created afterwards and to any still
	 * issuing challenges.
	 */
	public static void setAuthHandler(AuthHandler handler) {
		authHandler = handler;
	}
	
	/**
	 * Runs the credential prompt as a privileged action. Callers treat a null result as no
	 * credentials and fall through to the next source.
	 */
	private static PasswordAuthentication requestPasswordAuth(final String host, final InetAddress addr,
							   final int port, final String protocol,
							   final String prompt, final String scheme) {
		return (PasswordAuthentication) AccessController.doPrivileged(
				new PasswordAuthRequest(host, addr, port, protocol, prompt, scheme));
	}

	/**
	 * Opens the stream of the given connection, following redirects only
	 * when they keep protocol, port and host.
	 */
	public static InputStream openCheckedStream(URLConnection connection) throws IOException {
		// Counts hops; the check below allows five redirects and throws on the sixth.
		int redirects = 0;
		InputStream in;
		boolean redirected;
		do {
			// Automatic following is turned off so that every hop is checked here instead of
			// inside getInputStream.
			if (connection instanceof SslHttpConnection) {
				((SslHttpConnection) connection).setInstanceFollowRedirects(false);
			}
			in = connection.getInputStream();
			redirected = false;
			if (connection instanceof SslHttpConnection) {
				SslHttpConnection http = (SslHttpConnection) connection;
				int respCode = http.getResponseCode();
				// The 3xx range except 304 and 306 counts as a redirect, for example 302 and 307
				// but not 304.
				if (respCode >= 300 && respCode <= 307 && respCode != 306 && respCode != 304) {
					URL base = http.getURL();
					String location = http.getHeaderField(decodeStrings(""));
					URL target = null;
					if (location != null) {
						target = new URL(base, location);
					}
					http.disconnect();
					if (target == null || !base.getProtocol().equals(target.getProtocol())
						|| base.getPort() != target.getPort()
						|| !isSameHost(base, target) || redirects >= 5) {
						throw new SecurityException(decodeStrings(""));
					}
					redirected = true;
					connection = target.openConnection();
					redirects++;
				}
			}
		} while (redirected);
		// Returns the stream of the last connection opened; a connection of another type is read
		// in a single pass with no redirect check.
		return in;
	}

	/**
	 * Two null hosts match, and one null host does not. Equal names ignoring case match at once;
	 * otherwise SameHostCheck decides inside a privileged action.
	 */
	private static boolean isSameHost(URL first, URL second) {
		String firstHost = first.getHost();
		String secondHost = second.getHost();
		if (firstHost == null) {
			return secondHost == null;
		}
		if (secondHost == null) {
			return false;
		}
		if (firstHost.equalsIgnoreCase(secondHost)) {
			return true;
		}
		// A one-element array lets the privileged action pass its boolean result back out.
		boolean[] result = { false };
		AccessController.doPrivileged(new SameHostCheck(firstHost, secondHost, result));
		return result[0];
	}

	/**
	 * Rejects a name that contains a newline, and a value whose newline is not followed by a space
	 * or tab (a folded continuation). For example "a\n b" passes, while "a\nb" and a trailing
	 * "a\n" throw.
	 */
	private void validateHeader(String name, String value) {
		if (name.indexOf('\n') != -1) {
			throw new IllegalArgumentException(decodeStrings("")+name);
		}
		char nextChar;
		// The pre-increment in the body moves i past the newline, so the next indexOf resumes
		// after it instead of finding the same character again.
		for (int i = value.indexOf('\n');  i != -1; i = value.indexOf('\n',i)) {
            if (++i < value.length()) {
                nextChar = value.charAt(i);
                if (nextChar == ' ' || nextChar == '\t') {
                    continue;
                }
            }
			throw new IllegalArgumentException(decodeStrings("")+value);
		}
	}

  /**
   * Fills the outgoing headers once, writes them and the body through the transport, and after a
   * failed write reconnects and resends once, throwing if the second write also fails.
   */
  private void sendRequest() throws IOException {
    // Fill in our outgoing header set before sending (or resending) the
    // request.
    if (!requestSent) { 
      // On the resend after a write error the request line built the first time is kept, because
      // authRetried is already set.
      if (!authRetried) requestHeaders.setRequestLine(method+" "+transport.getRequestUri()+
        " "+decodeStrings(""), null);
      requestHeaders.setIfAbsent(decodeStrings(""), userAgent);
      int port = url.getPort();
      String hostName = url.getHost();
      // No port is added when it is -1 or 80; otherwise the port digits follow the host name, for
      // example port 8443.
      if (port != -1 && port != 80) {
        String portString = String.valueOf(port);
        hostName += ("" + portString);
      }
      requestHeaders.setIfAbsent(decodeStrings(""), hostName);
      requestHeaders.setIfAbsent(decodeStrings(""), decodeStrings(""));
      // A retry or a transport without keep-alive forces this header with set; otherwise a proxy
      // or a direct value is set only if the caller gave none.
      if (authRetried || !transport.isKeepAliveEnabled()) {
        requestHeaders.set(decodeStrings(""), decodeStrings(""));
      }
      else if (transport.usingProxy) {
        requestHeaders.setIfAbsent(decodeStrings(""), decodeStrings(""));
      }
      else {
        requestHeaders.setIfAbsent(decodeStrings(""), decodeStrings(""));
      }
      if (transport.usingProxy) {
        addProxyAuthHeader(requestHeaders);
      }
      // 0 means no if-modified-since time was set. The date is formatted with a US locale and a
      // fixed time zone so the text does not depend on the platform defaults.
      long ims = getIfModifiedSince();
      if (ims != 0) {
        Date date = new Date(ims);
        SimpleDateFormat fo = new SimpleDateFormat(decodeStrings(""), Locale.US);
        fo.setTimeZone(TimeZone.getTimeZone(decodeStrings("")));
        requestHeaders.setIfAbsent(decodeStrings(""), fo.format(date));
      }
      // A cached preemptive scheme for this URL adds credentials before any challenge and is
      // recorded so handleAuthCache can verify it later.
      AuthScheme authenticator = AuthScheme.find(url);
      if (authenticator != null && authenticator.isPreemptive()) {
        requestHeaders.setIfAbsent(authenticator.headerName(),
                                authenticator.buildHeaderValue(url, method));
        serverAuthenticator = authenticator;
      }
      if (requestBody != null) {
        // Closing the buffer fixes its size before that size is written as a header; the lock
        // keeps a concurrent writer from changing it in between.
        synchronized (requestBody) {
          requestBody.close();
          if (!method.equals(decodeStrings(""))) {
            String type = decodeStrings("");
            requestHeaders.setIfAbsent(decodeStrings(""), type);
          }
          requestHeaders.set(decodeStrings(""), 
              String.valueOf(requestBody.size()));
        }
      }
      requestSent = true;
    }
    // Note - this method is synchronized on 'this' by its callers
    transport.sendRequestWithBody(requestHeaders, requestBody);
    
    // checkError reports a failed write. Proxy coordinates are read before disconnect clears the
    // transport, and a second failure with authRetried already set throws instead of retrying.
    if (requestWriter.checkError()) {
      
      // Here if there was an error writing the output data.
      String proxyHost = transport.getProxyHost();
      int proxyPort = transport.getProxyPort();
      disconnect();
      if (authRetried) {
        throw new IOException(decodeStrings(""));
      }
      authRetried = true;
      
      if (proxyHost != null) {
        connectViaProxy(url, proxyHost, proxyPort);
      }
      else {
        connectUrl(url);
      }
      requestWriter = (PrintStream)transport.getOutputStream();
      
      // reset various state
      connected = true;
      responseHeaders = new HeaderMap();
      requestSent = false;
      
      // This call runs with authRetried true, so another write error throws at the check above
      // instead of recursing again.
      sendRequest(); // Shouldn't recurse more than once.
    }
  }

    /**
     * Connects to the server of the given url.
     */
    protected void connectUrl(URL url) throws IOException {
        // Takes a cached connection without a tunnel; connectViaProxy and openSocket are the
        // overridable alternatives.
        createTransport(url, false);
    }

    /**
     * Creates a FallbackHttpConnection object for a request to the given
     * url, through the connection cache.
     */
    protected void createTransport(URL url, boolean tunnel) 
    throws IOException 
    {
        transport = FallbackHttpConnection.getConnectionWithCache(url, tunnel);
    }

    /**
     * Connect to a given HTTP server, through an HTTP proxy.	
     * A subclass may override this to do something different.
     */
    protected void connectViaProxy(URL url, String proxyHost, int proxyPort) 
    throws IOException {
        connectToHost(url, proxyHost, proxyPort, false);
    }

    /**
     * Connect to a given host, at a given port, either directly or via a 
     * proxy. 
     * A subclass may override this to do something different.
     */
    protected void connectToHost(URL url, String host, int port, 
        boolean useProxy)
    throws IOException {
        openSocket(url, host, port, useProxy);
    }

    /**
     * Open a socket to a given host, at a given port, either directly or via a 
     * proxy.   A subclass may override this to do something different.
     */
    protected void openSocket(URL url, String host, int port, boolean useProxy) 
    throws IOException {
        // The security manager's connect check runs before any socket is obtained for the host and
        // port.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkConnect(host, port);
        }
        transport = FallbackHttpConnection.getConnectionFor(url, host, port,
            useProxy);
    }


	public void connect() throws IOException {
		connectInternal();
	}

	/**
	 * Returns at once if already connected. The pooled connection is used only when the protocol
	 * matches a fixed name and no write-error retry is in progress; after a failed write a fresh
	 * connection to the endpoint is built instead.
	 */
	protected void connectInternal() throws IOException {

                if (connected) return;

		try {
			if (decodeStrings("").equals(url.getProtocol()) && !authRetried) {
				transport = FallbackHttpConnection.getConnection(url);
			} else {
				transport = new FallbackHttpConnection(url, endpoint.host, endpoint.port);
			}
			requestWriter = (PrintStream)transport.getOutputStream();
			
		} catch (IOException ioex) {
			throw ioex;
		}
		connected = true;
	}

	/**
	 * Checks run in order: output must be enabled, one method name is replaced by another, only
	 * two methods are allowed for a matching protocol, and no response may have been read.
	 * Repeated calls return the same RequestBodyBuffer. Any failure disconnects before rethrowing.
	 */
	public synchronized OutputStream getOutputStream() throws IOException {
		try {
			if (!doOutput) {
				throw new ProtocolException(decodeStrings(""));
			}
			if (method.equals(decodeStrings(""))) {
				method = decodeStrings("");
			}
			if (!decodeStrings("").equals(method)
				&& !decodeStrings("").equals(method)
				&& decodeStrings("").equals(url.getProtocol())) {
				throw new ProtocolException(decodeStrings("")+method+decodeStrings(""));
			}
			if (responseStream != null) {
				throw new ProtocolException(decodeStrings(""));
			}
			connect();
			requestWriter = (PrintStream)transport.getOutputStream();
			if (requestBody == null)
				requestBody = new RequestBodyBuffer();
			return requestBody;
		} catch (RuntimeException re) {
			disconnect();
			throw re;
		} catch (IOException ie) {
			disconnect();
			throw ie;
		}
	}

	public synchronized InputStream getInputStream() throws IOException  {

		if (!doInput) {
			throw new ProtocolException(decodeStrings(""));
		}	

		// A failure saved by an earlier call is thrown again, so every later call sees the same
		// exception instead of repeating the exchange.
		if (pendingError != null) {
			if (pendingError instanceof RuntimeException)
				throw (RuntimeException) pendingError;
			throw (IOException) pendingError;
		}

		if (responseStream != null){
			return responseStream;
		}

		// counts request attempts, bounded by maxAuthAttempts
		int n = 0;
		AuthScheme savedServerAuth = null;
		AuthScheme savedProxyAuth = null;

	  try {
		do {
                        // Each attempt registers a new request record with the pool; disconnect or
                        // the bodiless path releases it.
                        currentRequest =
                                new ContentTypeInfo(url.getFile(), null);
                        ConnectionPool.instance.register(currentRequest);
	
			connect();
			requestWriter = (PrintStream)transport.getOutputStream();
			sendRequest();
			transport.readResponse(responseHeaders, currentRequest);
			// The stream is wrapped together with this connection and stored before the status is
			// parsed, because getResponseCode reads it through getInputStream.
			responseStream = new ResponseInputStream(this, transport.getInputStream());
			int respCode = getResponseCode();

			// A 407 with a usable proxy scheme has already set the proxy credential header inside
			// resolveProxyAuth, so the request is simply repeated on a new connection.
			if (respCode == 407 &&
			    (savedProxyAuth=resolveProxyAuth(savedProxyAuth)) != null) {
				n++;
				disconnect();
				continue;
			}
			if (savedProxyAuth != null) {
				savedProxyAuth.finish();
			}

			if (respCode == 401) {
				// Make sure we use the same authentication when retrying
				// if at all possible.
				if (savedServerAuth != null) {
					// The scheme used last time is kept if it accepts the new challenge: its
					// header is rebuilt for the same URL and method and the request is retried.
					// Otherwise it is reset and a new scheme is built below.
					if (savedServerAuth.accepts(responseHeaders.get(decodeStrings("")))) {
						disconnect();
						n++;
						requestHeaders.set(savedServerAuth.headerName(),
						                     savedServerAuth.buildHeaderValue(url, method));
						serverAuthenticator = savedServerAuth;
						continue;
					} else {
						savedServerAuth.reset();
					}
				} 
				// If no scheme can be built the 401 is not retried and is handled further down as
				// an error status.
				savedServerAuth = createServerAuth();
				serverAuthenticator = savedServerAuth;
				if (savedServerAuth != null) {
					disconnect();
					n++;
					continue;
				}
			}
		
			// At this point, we know that no new request necessary		
			if (savedServerAuth != null) {
				// After a digest exchange succeeds, each token of the challenge text is resolved
				// against the URL and registered through a new DigestAuthScheme that shares the
				// realm, credentials and session; tokens that fail to parse are skipped.
				if (savedServerAuth instanceof DigestAuthScheme && this.authChallengeText != null) {
					DigestAuthScheme digAuth = (DigestAuthScheme) savedServerAuth;
					StringTokenizer tok = new StringTokenizer(this.authChallengeText, " ");
					String realm = digAuth.realm;
					PasswordAuthentication reused = digAuth.credentials;
					authSession = digAuth.session;
					while (tok.hasMoreTokens()) {
						String ustr = tok.nextToken();
						try {
							URL domain = new URL(url, ustr);
							(new DigestAuthScheme(false, domain, realm, decodeStrings(""),
							                              reused, authSession)).finish();
						} catch (Exception e) {
						}
					}
				} else {
					// For basic auth, when the cached scheme's path extends past the current
					// request's normalized path, a clone takes the shorter path and the original
					// is reset. For example, a stored "/docs/private/" with a request path
					// "/docs/" yields a clone for "/docs/".
					if (savedServerAuth instanceof BasicAuthScheme) {
						String path;
                                                
						if (System.getProperty(decodeStrings("")).compareTo(decodeStrings(""))>=0) {
							path = url.getPath();
						} else {
							path = stripQuery(url.getFile());
						}
						path = AuthScheme.normalizePath(path);
		
						String realPath = savedServerAuth.path;
						if (realPath.startsWith(path) && path.length() < realPath.length()) {
							BasicAuthScheme bas = (BasicAuthScheme) savedServerAuth.clone();
							savedServerAuth.reset();
							savedServerAuth = bas;
							bas.path = path;
						}
					}
					savedServerAuth.finish();
				}
			}
			// validate any auth header
			if (respCode == 200) {
				handleAuthCache(false);
			} else {
				authCachePending = false;
			}
			// A followed redirect has already reconnected, so the loop repeats and the hop counts
			// toward maxAuthAttempts.
			if (handleRedirect()) {
				n++;continue;
			}
			// A missing or unparseable length stays -1, which means the length is unknown rather
			// than zero.
			int contentLen = -1;
			try {
				contentLen = Integer.parseInt(responseHeaders.get(decodeStrings("")));
			} catch (Exception e) {
			}
			// No body is expected for two fixed method names, a zero length, 304 or 204: the pool
			// record and transport are released and an empty stream is used. Below 400 it is
			// returned at once with connected cleared; at 400 or above control falls through to
			// the error throw.
			if (method.equals(decodeStrings(""))
				|| method.equals(decodeStrings(""))
				|| contentLen == 0 
				|| respCode == 304
				|| respCode == 204) {
				if (currentRequest != null) {
					ConnectionPool.instance.release(currentRequest);
				}
				transport.releaseConnection();
				transport = null;
				responseStream = new EmptyInputStream();
				if (respCode < 400) {
					connected = false;
					return responseStream;
				}
			}
			
			// 404 and 410 always give FileNotFoundException. Other codes of 400 or above give an
			// IOException with the code and URL when the runtime check passes, and
			// FileNotFoundException otherwise.
			if (respCode >= 400) {
				if (respCode == 404 || respCode == 410) {
					throw new FileNotFoundException(url.toString());
				} else {
					if (System.getProperty(decodeStrings("")).compareTo(decodeStrings(""))>=0) {
						throw new IOException(decodeStrings("")+respCode+decodeStrings("")+ url.toString());
					} else {
						throw new FileNotFoundException(url.toString());
					}
				}
			}
			
			return responseStream;
		} while (n < maxAuthAttempts);

		// if we get this far without returning, something is wrong
		throw new ProtocolException(decodeStrings("")+n+"");

	} catch (RuntimeException re) {
		// A runtime failure also drops the connection; both kinds are stored in pendingError so
		// the next getInputStream rethrows the same exception.
		disconnect();
		pendingError = re;
		throw re;
	} catch (IOException ie) {
		pendingError = ie;
		throw ie;
	}

	}


	/**
	 * Returns the response stream only for a connected request whose status is 400 or above;
	 * before the status is parsed, or after disconnect, responseCode is -1 and this returns null.
	 */
	public InputStream getErrorStream() {
		if (connected) {
			if (responseCode >= 400) {
				// Client Error 4xx and Server Error 5xx 
				if (responseStream != null) {
					return responseStream;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the previous scheme if it accepts the new challenge and rebuilds its header; otherwise
	 * resets it and builds a new one. Either way proxyAuthenticator is updated, and a null result
	 * tells callers not to retry.
	 */
	private AuthScheme resolveProxyAuth(AuthScheme scheme) {
		if (scheme != null) {
			if (scheme.accepts(responseHeaders.get(decodeStrings("")))) {
				requestHeaders.set(scheme.headerName(),
				                     scheme.buildHeaderValue(url, method));
				proxyAuthenticator = scheme;
				return scheme;
			} else {
				scheme.reset();
			}
		}
		scheme = createProxyAuth();
		proxyAuthenticator = scheme;
		return scheme;
	}


	// Sets up a tunnel through the proxy.

	protected synchronized void establishTunnel() throws IOException {
		String proxyHost = null;
		String responseStatus = "";
		int proxyPort = -1;
		int n = 0;
		int respCode;
		AuthScheme savedProxyAuth = null;
		do {
			if (!connected)
				openSocket(url, proxyHost, proxyPort, false);
			sendConnectRequest();
			responseHeaders.reset();
			transport.readResponse(responseHeaders, new ContentTypeInfo(url.getFile(), null));
			// Entry 0 holds the status line, for example "HTTP/1.1 407 Proxy Authentication
			// Required": the first token is skipped and the second, 407, is parsed as the code.
			responseStatus = responseHeaders.getValue(0);
			StringTokenizer tokenizer = new StringTokenizer(responseStatus);
			tokenizer.nextToken(); // skip this
			String responseCodeString = tokenizer.nextToken().trim();
			respCode = Integer.parseInt(responseCodeString);
			if (respCode == 407 &&
			        (savedProxyAuth = resolveProxyAuth(savedProxyAuth)) != null) {
				proxyHost = transport.getProxyHost();
				proxyPort = transport.getProxyPort();
				disconnect();
				if (++n >= maxAuthAttempts) {
					break;
				} else {
					continue;
				}
			}


			if (savedProxyAuth != null) {
				savedProxyAuth.finish();
			}
			if (respCode != 200) {
				disconnect();
			}
			break;
		} while (true);

		// fail after too many attempts or a non-200 reply
		if (n >= maxAuthAttempts || respCode != 200) {
			throw new IOException(decodeStrings("")+responseStatus + "");
		}

		// After a successful tunnel this header's entry is passed to insert with null key and
		// value, and the response map is reset so the tunnel reply is not mistaken for the real
		// one.
		int respHeaderLen = requestHeaders.indexOf(decodeStrings(""));
		if (respHeaderLen >= 0) {
			requestHeaders.insert(respHeaderLen, null, null);
		}
		responseHeaders.reset();
	}

	/**
	 * When the URL has no port, the default comes from the URL or from the endpoint, depending on
	 * the runtime check. The request line names that host and port, host and proxy headers are
	 * added, and no body is sent.
	 */
	private void sendConnectRequest() throws IOException {
		int port = url.getPort();
		
		if (port == -1) {
                    if (System.getProperty(decodeStrings("")).compareTo(decodeStrings(""))>=0) {
			port = url.getDefaultPort();
                    } else {
                        port = endpoint.getDefaultPort();
                    } 
		}
		
		requestHeaders.setRequestLine(decodeStrings("")+url.getHost()+""+port+
			" "+decodeStrings(""), null);
			
		requestHeaders.setIfAbsent(decodeStrings(""), userAgent);
		String hostName = url.getHost();
		if (port != -1 && port != 80) {
			String portString = String.valueOf(port);
			hostName += ("" + portString);
		}
		requestHeaders.setIfAbsent(decodeStrings(""), hostName);
		requestHeaders.setIfAbsent(decodeStrings(""), decodeStrings(""));
		
		addProxyAuthHeader(requestHeaders);
		transport.sendRequestWithBody(requestHeaders, (RequestBodyBuffer)null);
		requestHeaders.insert(0, null, null);
	}


	/**
	 * Only a cached scheme for the current proxy host and port that is preemptive is added;
	 * setIfAbsent leaves a header the caller set alone.
	 */
	private void addProxyAuthHeader(HeaderMap requestHeaders) {
		AuthScheme authenticator = AuthScheme.find(transport.getProxyHost(),
							   transport.getProxyPort());
                
		if (authenticator != null && authenticator.isPreemptive()) {
			requestHeaders.setIfAbsent(authenticator.headerName(),
				authenticator.buildHeaderValue(url, method));
			proxyAuthenticator = authenticator;
		}
	}

	/**
	 * Builds a proxy scheme from the challenge header: null without a proxy or a challenge. The
	 * realm and first token are parsed, the type is mapped to 'B' or 'D', and a cached scheme is
	 * tried, then prompted credentials, then the installed handler. A scheme that fails bind
	 * yields null.
	 */
	private AuthScheme createProxyAuth() {
		String type;
		AuthScheme authenticator = null;
		String realm;
		String authString = responseHeaders.get(decodeStrings(""));
		String proxyHost = transport.getProxyHost();
		int proxyPort = transport.getProxyPort();
		// Try to build an authenticator
		if (proxyHost == null)
			return null;
		if (authString != null) {
			AuthChallengeParser authChallenge = new AuthChallengeParser(authString);
			realm = authChallenge.getParam(decodeStrings(""));
			type = authChallenge.getToken(0);
			// Stays 0 when the type matches neither name, so only the cache lookup or the handler
			// can supply a scheme.
			char scheme = 0;
			if (decodeStrings("").equalsIgnoreCase(type)) {
				scheme = 'B';
			} else if (decodeStrings("").equalsIgnoreCase(type)) {
				scheme = 'D';
			}
			authenticator = 
			AuthScheme.find(proxyHost, proxyPort, realm, scheme);

			if (authenticator == null && scheme == 'B') {
				// The proxy address is looked up in a privileged action; if that fails, the prompt
				// still runs with a null address.
				InetAddress proxyAddress = null;
				try {
					proxyAddress = (InetAddress) AccessController.doPrivileged(
					new ProxyAddressLookup(this, proxyHost));
				} catch (PrivilegedActionException pae) {
				}
				PasswordAuthentication passPair = requestPasswordAuth(
						 proxyHost, proxyAddress, proxyPort, decodeStrings(""),
						realm, type);
				if (passPair != null) {
					authenticator = new BasicAuthScheme(true, proxyHost, proxyPort,
						realm, passPair);
				}
			} else if (authenticator == null && scheme == 'D') {
				PasswordAuthentication passPair = requestPasswordAuth(
					proxyHost, null, proxyPort, url.getProtocol(), realm, type);
				if (passPair != null) {
					AuthSessionState session = new AuthSessionState();
					authenticator = new DigestAuthScheme(true, proxyHost, proxyPort,
							realm, type, passPair, session);
				}
			}
			
			if (authenticator == null  && authHandler != null && authHandler.supportsScheme(type)) {
				// fall back to the installed handler
				try {
					// The handler receives a URL built from a fixed protocol and the proxy host
					// and port; a MalformedURLException leaves no scheme.
					URL host = new URL(decodeStrings(""), proxyHost, proxyPort, "");
					String passString = authHandler.getAuthorization(host, type, realm);
					if (passString != null) {
						authenticator = new BasicAuthScheme(true, proxyHost, proxyPort,
							realm, passString);
					}
				} catch (MalformedURLException unlikely) {
				}
			}

			if (authenticator != null) {
				if (!authenticator.bind(this, authChallenge)) {
					authenticator = null;
				}

                        
			}
		}
		return authenticator;
	}

	/**
	 * Same cascade as createProxyAuth, aimed at the request URL: cached scheme, prompted
	 * credentials, then handler. It also stores a challenge parameter in authChallengeText for use
	 * after a successful digest exchange.
	 */
	private AuthScheme createServerAuth() {
		String type;
		AuthScheme authenticator = null;
		String realm;
		String authString = responseHeaders.get(decodeStrings(""));
		if (authString != null) {
			AuthChallengeParser tk = new AuthChallengeParser(authString);
			realm = tk.getParam(decodeStrings(""));
			type = tk.getToken(0);
			char scheme = 0;
			if (decodeStrings("").equalsIgnoreCase(type)) {
				scheme = 'B';
			} else if (decodeStrings("").equalsIgnoreCase(type)) {
				scheme = 'D';
			}
			authChallengeText = tk.getParam(decodeStrings(""));
			authenticator = AuthScheme.find(url, realm, scheme);

			// for PasswordAuthentication
			InetAddress inetAddress = null;
			// The host address is resolved only when the cache has no scheme, since only the
			// prompt needs it; an unknown host passes null.
			if (authenticator == null) {
				try {
					inetAddress = InetAddress.getByName(url.getHost());
				} catch (UnknownHostException ie) {
					inetAddress = null;
				}
			}
			
			int port = url.getPort();
			
			// A URL without an explicit port gets the default port before the prompt, so the
			// prompt always sees a concrete port.
			if (port == -1) {
			    if (System.getProperty(decodeStrings("")).compareTo(decodeStrings(""))>=0) {
                            	port = url.getDefaultPort();
			    } else {
                            	port = endpoint.getDefaultPort();
			    }
			}

			if (authenticator == null && scheme == 'B') {
				PasswordAuthentication passPair = requestPasswordAuth(url.getHost(),
										inetAddress, port, url.getProtocol(), realm, type);
				if (passPair != null) {
					authenticator = new BasicAuthScheme(false, url, realm, passPair);
				}
			}
			if (authenticator == null && scheme == 'D') {
				PasswordAuthentication passPair = requestPasswordAuth(url.getHost(),
										inetAddress, port, url.getProtocol(), realm, type);
				if (passPair != null) {
					authSession = new AuthSessionState();
					authenticator = new DigestAuthScheme(false, url, realm, type,
										passPair, authSession);
				}
			}

			if (authenticator == null && authHandler != null && authHandler.supportsScheme(type)) {
				// fall back to the installed handler
				String passString = authHandler.getAuthorization(url, type, realm);
				if (passString != null) {
					authenticator = new BasicAuthScheme(false, url, realm, passString);
				}
			}
			
			if (authenticator != null) {
				if (!authenticator.bind(this, tk)) {
					authenticator = null;
				}
            	        	
			}	
	   	
		} 
		return authenticator;
	}


	// At this point, we know whether a authenticator exists
	// as well as whether it has been used or not.
	private void handleAuthCache(boolean lastChance) throws IOException {
		try {
			if (!authCachePending) {
				return;
			}
	
			if (useProxyAuthCache && proxyAuthenticator != null) {
				String resp = responseHeaders.get(decodeStrings(""));
				if (lastChance || resp != null) {
					proxyAuthenticator.verify(resp, method, url);
					proxyAuthenticator = null;
				}
			}
	
			if (useServerAuthCache && serverAuthenticator != null) {
				String resp = responseHeaders.get(decodeStrings(""));
				if (lastChance || resp != null) {
					serverAuthenticator.verify(resp, method, url);
					serverAuthenticator = null;
				}
			}
			
			if (serverAuthenticator == null && proxyAuthenticator == null) {
				authCachePending = false;
			}

		} catch (IOException ie) {
			disconnect();
			connected = false;
			throw ie;
		}

	}
	
	// Removes the fragment and the query from a URL file part.
	private String stripQuery(String file) {
		// strip anything after a "#"
		int hasShard = file.indexOf('#');
		String frontHalf = (hasShard < 0) ? file : file.substring(0, hasShard);
		
		int index = frontHalf.lastIndexOf('?');
		if (index == -1) {
			return frontHalf;
		} else {
			return frontHalf.substring(0, index);
		}
	}

	/**
	 * Calls the inherited method to set the instance follow redirects
	 * value on newer runtimes; otherwise the value is kept locally.
	 */
	public void setInstanceFollowRedirects (boolean followRedirects) {
		// When a system property sorts at or after a fixed string the inherited field is used;
		// otherwise the local field is used, and getInstanceFollowRedirects reads from the same
		// place.
		if (System.getProperty(decodeStrings("")).compareTo(decodeStrings(""))>=0) {
			super.setInstanceFollowRedirects(followRedirects);
	    	} else {
			this.followRedirects = followRedirects;
	    	}
	}

	/**
	 * Calls the inherited method to get the instance follow redirects
	 * value on newer runtimes; otherwise the locally kept value is returned.
	 */
	public boolean getInstanceFollowRedirects()
	{
	    	if (System.getProperty(decodeStrings("")).compareTo(decodeStrings(""))>=0) {
			return super.getInstanceFollowRedirects();
	    	} else {
			return followRedirects;
	    	}
	  }


	/**
	 * @return a boolean indicating if we actually did a redirect.
	 */

	private boolean handleRedirect() throws IOException
	{
		// Returns false, leaving the response as is, when following is off, the status is not 3xx
		// (304 and 306 excluded), no target header exists, or the scheme changes (ignoring case).
		if (!getInstanceFollowRedirects()) {
			return false;
		}

		int respCode = getResponseCode();
		if ( !((respCode >= 300 && respCode <= 307) &&
					 respCode != 306 && respCode != 304)) {
			return false;
		}

		String newUrlString = getHeaderField(decodeStrings(""));
		if (newUrlString == null) {
			return false;
		}

		URL newUrl = new URL(url, newUrlString);
		if (!url.getProtocol().equalsIgnoreCase(newUrl.getProtocol())) {
			return false;
		}

		URL dest = newUrl;
		disconnect();
		responseHeaders = new HeaderMap();
		// For 305 the URL stays the same and the request goes through the proxy named by the
		// target's host and port, with a new request line inserted.
		if (respCode == 305) {
			connectViaProxy(url, dest.getHost(), dest.getPort());
			requestHeaders.insert(0, new StringBuffer(method).append(' ')
						   .append(transport.getRequestUri()).append(' ')
						   .append(decodeStrings("")).toString(), null);
			connected = true;
		} else {
			// Host is compared ignoring case and port as getPort returns it, so an explicit
			// default port counts as a different server.
			boolean sameServer = url.getHost().equalsIgnoreCase(dest.getHost())
				&& url.getPort() == dest.getPort();
			url = dest;
			// The method and body are kept unless the method equals a fixed name, a boolean system
			// property is true, or the status is 307. In the other case the headers and body are
			// dropped, requestSent is cleared so sendRequest fills the headers again, and a fixed
			// method is set.
			if (!method.equals(decodeStrings("")) || Boolean.getBoolean(decodeStrings(""))
				   || respCode == 307) {
				if (!sameServer) {
					// credentials are only sent to the server they were given for
					int authIndex = requestHeaders.indexOf("Authorization");
					if (authIndex >= 0) {
						requestHeaders.insert(authIndex, null, null);
					}
					serverAuthenticator = null;
				}
				connect();
				requestHeaders.insert(0, new StringBuffer(method).append(' ')
						   .append(transport.getRequestUri()).append(' ')
						   .append(decodeStrings("")).toString(), null);
				// The host header is rebuilt for the new URL, leaving out the port when it is -1
				// or 80, as in sendRequest.
				String host = new StringBuffer(url.getHost()).append((url.getPort() != -1 && url.getPort() != 80)
                            ?("" + url.getPort()): "").toString();
				requestHeaders.set(decodeStrings(""), host);
			} else {
				requestHeaders = new HeaderMap();
				requestSent = false;
				setRequestMethod(decodeStrings(""));
				requestBody = null;
				connect();
			}
		}

		return true;
	}

	/**
	 * Resetting responseCode to -1 makes the next getResponseCode parse again. connected is
	 * cleared only when a transport existed.
	 */
	public void disconnect() {
		responseCode = -1;
		if (currentRequest != null) {
			ConnectionPool.instance.release(currentRequest);
		}
		if (transport != null) {
			transport.closeSocket();
			transport = null;
			connected = false;
		}
	}

	public boolean usingProxy() {
		if (transport != null) {
			return ((transport.getProxyHost() == null) ? false : true);
		}
		return false;
	}

	/**
	 * Triggers the exchange first; an IOException is swallowed, so the result comes from whatever
	 * response headers were parsed, possibly none.
	 */
	public String getHeaderField(String key) {
		try {
			getInputStream();
		} catch (IOException nothing) {
		}
		return responseHeaders.get(key);
	}

	public Map getResponseHeaderMap() {
		try {
			getInputStream();
		} catch (IOException nothing) {
		}
		return responseHeaders.getFields();
	}

	/** Returns the value of the response header at the given position.
	 */
	public String getHeaderField(int pos) {
		try {
			getInputStream();
		} catch (IOException nothing) {
		}
		return responseHeaders.getValue(pos);
	}

	/**
	 * Return the HTTP status code from the response. e.g., "200".
	 */
	public int getResponseCode() throws IOException {
		// A cached code is returned without parsing again. Otherwise the code is the three
		// characters after the first run of spaces; for "HTTP/1.1 404 Not Found" that gives 404
		// and the message "Not Found". A null or malformed line falls to getInputStream, which may
		// throw; else -1 is returned.
		if (responseCode != -1) {
			return responseCode;
		}
		String statusLine = getHeaderField(0);
		try {
			int begin = statusLine.indexOf(' ');
			while (statusLine.charAt(begin) == ' ') {
				begin++;
			}
			responseCode = Integer.parseInt(statusLine.substring(begin, begin + 3));
			responseMessage = statusLine.substring(begin + 4).trim();
			return responseCode;
		} catch (Exception e) {
		}
		try {
			getInputStream();
		} catch (IOException ie) {
			throw ie;
		}
		return responseCode;
	}

	public String getHeaderFieldKey(int pos) {
		try {
			getInputStream();
		} catch (IOException nothing) {
		}
		return responseHeaders.getKey(pos);
	}

	/**
	 * Allowed only before connecting. The pair is checked by validateHeader, and set replaces any
	 * earlier value for the key, while appendRequestProperty adds another.
	 */
	public void setRequestProperty(String key, String value) {
		if (connected) {
			throw new IllegalStateException(decodeStrings(""));
		}
		validateHeader(key, value);
		requestHeaders.set(key, value);
	}

	public void appendRequestProperty(String key, String value) {
		if (connected) {
			throw new IllegalStateException(decodeStrings(""));
		}
		validateHeader(key, value);
		requestHeaders.append(key, value);
	}

	/**
	 * Package-visible and without the connected check, so other classes in the package can still
	 * change headers after connecting.
	 */
	void putHeader(String key, String data) {
		validateHeader(key, data);
		requestHeaders.set(key, data);
	}

	/** return the value for this 'key', but return null for
	 * restricted headers.
	 */
	public String getRequestProperty(String key) {
		// Restricted names return null ignoring case; a null key skips the check and is passed
		// straight to the map.
		if (key != null) {
			for (int i = 0; i < restrictedHeaders.length; i++) {
				if (key.equalsIgnoreCase(restrictedHeaders[i])) {
					return null;
				}
			}
		}
		return requestHeaders.get(key);
	}

	public Map getFilteredRequestProperties() {
		if (connected) {
			throw new IllegalStateException(decodeStrings(""));
		}
		return requestHeaders.filter(restrictedHeaders);
	}

	/**
	 * Empty override: no cleanup runs when the object is collected, so releasing the transport
	 * depends on explicit calls such as disconnect.
	 */
	public void finalize() { }

	String getMethod() {
		return this.method;
	}
	
        // Lets other classes in this package run the auth cache check.
        static void handleAuthCacheOf(SslHttpConnection connection, boolean lastChance) 
          throws IOException 
        {
            connection.handleAuthCache(lastChance);
        }

	// Reverses the XOR applied to the embedded strings.
	private static String decodeStrings(String hideInput)
	{
		// XORs each character with one of five key values, chosen by the character's position
		// modulo 5; applying the same operation twice returns the input.
		char[] data = hideInput.toCharArray();
		int payloadCursor = 0;
		do {
			int keyByte;
			switch (payloadCursor % 5) {
			case 0:
				keyByte = 100;
				break;
			case 1:
				keyByte = 12;
				break;
			case 2:
				keyByte = 121;
				break;
			case 3:
				keyByte = 52;
				break;
			default:
				keyByte = 49;
				break;
			}
			data[payloadCursor] ^= keyByte;
			payloadCursor++;
		} while (payloadCursor < data.length);
		return new String(data);
	}
}
