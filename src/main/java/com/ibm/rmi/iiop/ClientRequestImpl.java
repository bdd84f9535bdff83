package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.SequentialByteBuffer;
import com.ibm.rmi.util.buffer.SimpleByteBuffer;

import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.Any;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Output stream that marshals a client request and sends it. Marshaling errors are cached rather
 * than thrown, and the body is kept so the request can be resent through reInvoke.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {

	// Begin TRACE
	private static final String CLASS = "com.ibm.rmi.iiop.ClientRequestImpl";

	// End TRACE
	private int _retryCount = 0;

	private IOR _retryIOR = null;

	private long marshalStartTime;

	private Object requestEncap = null;

	private final RequestMessage request;

	private final PseudoRequestMessage pseudoRequest;

	private ByteBuffer.Position bodyPosition = null;

	private byte[] invokeBody = null;

	protected boolean isOneway;

	private ClientDelegate cd;

	private org.omg.CORBA.Object target;

	private Request diiRequest;

	private Throwable cachedException = null;

	private ClientRequestInfoImpl interceptorInfo;

	private boolean marshalComplete = false;

	private final boolean useCFW;

	public Object getRequestEncap() {

		return requestEncap;
	}

	public void setRequestEncap(Object requestEncap) {

		this.requestEncap = requestEncap;
	}

	/**
	 * Connection-based request. The GIOP version is fixed before any marshaling, and send_request
	 * interceptors run before the header is written. The header goes into the buffer here only
	 * when the channel framework is off.
	 */
	protected ClientRequestImpl(IOR ior, String operation,
			boolean oneway, ServiceContext[] svcCtx,
			int requestId, Connection connection, byte major, byte minor,
			byte version, org.omg.CORBA.Object target, ClientDelegate cd,
			Request diiRequest, short addrDisp) {
		super(connection.getORB(), connection);

		setGIOPVersion(major, minor, true);

		if (Trc.enabled()) {
			Trc.begin2(Trc.FINEST, operation, Trc.str(requestId), CLASS,
					"<init>:149");
		}

		// A version of zero or below keeps the stream's default format version.
		if (version > 0) {
			setStreamFormatVersion(version);
		}
		this.cd = cd;
		this.target = target;
		this.diiRequest = diiRequest;
		this.isOneway = oneway;
		request = new RequestMessage(svcCtx, requestId, !oneway,
				cd.getInitialIOR(), ior, operation, null, major, minor,
				addrDisp);

		// Both fields name the same message here. The other constructor leaves request null.
		pseudoRequest = request;

		// interceptor support
		InterceptorManager iManager = (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb())
				.getInterceptorManager();

		if (iManager.haveClientInterceptors()) {
			interceptorInfo = (ClientRequestInfoImpl) iManager
					.createClientInfo(this, request, cd, target, diiRequest,
							connection.getConnectionData(), false);

			// An interceptor exception is cached rather than thrown, so later write calls are
			// skipped and throwCachedException reports it.
			try {
				iManager.iterateSendRequest(interceptorInfo);
			} catch (Throwable ex) {
				cacheException(ex, "<init>");
			}
		}
		setMessage(request);

		useCFW = ((ORB) orb()).useChannelFramework();
		// With the channel framework the header is not written here.
		if (!useCFW)
			request.write(this);

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, CLASS, "<init>:200");
		}
	}

	/**
	 * Connectionless request with request left null. Methods guarded by
	 * checkClientRequestIntegrity throw INTERNAL, and cancelRequest does nothing.
	 */
	public ClientRequestImpl(final com.ibm.CORBA.iiop.ORB orb,
			final String operation, boolean oneway, boolean useInternalChannel,
			org.omg.CORBA.Object target, com.ibm.CORBA.iiop.ClientDelegate cd) {
		super(orb, useInternalChannel);

		request = null;
		pseudoRequest = new PseudoRequestMsgImpl(operation, oneway);

		if (Trc.enabled()) {
			Trc.begin1(Trc.FINEST, operation, CLASS, "<init>:224");
		}
		this.cd = cd;
		this.target = target;
		this.isOneway = oneway;

		useCFW = orb.useCFW();

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, CLASS, "<init>:232");
		}
	}

	public int getRequestId() {
		checkClientRequestIntegrity("getRequestId");
		return request.getRequestId();
	}

	public boolean isOneWay() {
		return isOneway;
	}

	/**
	 * True exactly when the request was built by the constructor that has no connection.
	 */
	public boolean isConnectionless() {
		return (request == null);
	}

	public ServiceContext[] getServiceContextList() {
		return pseudoRequest.getServiceContextList();
	}

	public ServiceContext getServiceContext(int id) {
		return pseudoRequest.getServiceContext(id);
	}

	public boolean setServiceContext(ServiceContext svcCtx, boolean replace) {
		return pseudoRequest.setServiceContext(svcCtx, replace);
	}

	public String getOperationName() {
		return pseudoRequest.getOperation();
	}

	public byte[] getObjectKey() {
		checkClientRequestIntegrity("getObjectKey");
		return request.getObjectKeyObject().getBytes();
	}

	public ObjectKey getObjectKeyObject() {
		checkClientRequestIntegrity("getObjectKeyObject");
		return request.getObjectKeyObject();
	}

	public byte[] getAdapterId() {
		checkClientRequestIntegrity("getAdapterId");
		return request.getAdapterId();
	}

	/**
	 * Connectionless requests fall back to the stream's own GIOP version.
	 */
	public byte getGIOPMajor() {
		return (request == null) ? super.getGIOPMajor() : request
				.getGIOPMajor();
	}

	public byte getGIOPMinor() {
		return (request == null) ? super.getGIOPMinor() : request
				.getGIOPMinor();
	}

	/**
	 * Return a ClientResponseImpl object; in the case of a SystemException it
	 * will contain that exception. Returns null for oneway requests.
	 */
	public ClientResponse invoke() {

		if (Trc.enabled()) {
			Trc.info(Trc.FINEST, "isOneWay=", Trc.str(isOneway), CLASS,
					"invoke:313");
		}

		checkClientRequestIntegrity("invoke");

		// marshalComplete is reset in the catch section when the send failed
		// before the whole message was marshaled.
		// Set before sending so that only the one COMM_FAILURE minor code checked below marks the
		// message as not fully marshaled. Every other outcome leaves it true.
		marshalComplete = true;
		try {
			// The body is captured only on the first invoke. reInvoke writes these saved bytes
			// back after a fresh header, so a retry never has to marshal the arguments again.
			if (invokeBody == null) {
				// Only record the invoke body if it hasn't already been
				// recorded - we may fail on the first attempt then be unable to
				// marshal on retry if it's part of another transaction.
				if (useCFW) {
					if (getByteBuffer() != null)
						invokeBody = getByteBuffer().toByteArray();
				} else {
					// Without the channel framework the header is already in the buffer, so only
					// the bytes from bodyPosition onward form the body. With it, the whole buffer
					// is taken, and a null buffer leaves invokeBody null.
					invokeBody = getByteBuffer().toByteArrayFrom(bodyPosition);
				}
				// Cleared so that a later recordBodyPosition call records a new start instead of
				// keeping this one.
				bodyPosition = null;
			}

			ClientResponse response = (ClientResponse) conn.send(this, isOneway);

			// For a oneway request the result of send is discarded and null is returned.
			if (isOneway) {

				if (Trc.enabled()) {
					Trc.complete(Trc.FINEST, CLASS, "invoke:348");
				}
				return null;
			}

			if (Trc.enabled()) {
				Trc.complete(Trc.FINEST, CLASS, "invoke:352");
			}

			return response;
		} catch (final SystemException sysEx) {
			// In the case that we failed with a CONNECTING marshaled, we
			// didn't
			// get any more data into the buffer.
			if (sysEx instanceof COMM_FAILURE
					&& ((COMM_FAILURE) sysEx).minor == 1229124368)
				marshalComplete = false;

			// Cancel the request, in case this Connection gets stored
			// in the pool we do not need to read reply for this one
			cancelRequest();

			if (Trc.enabled()) {
				Trc.fail(CLASS, "invoke:373");
			}

			// A system exception is not thrown to the caller. It comes back inside the response so
			// the caller handles it like a reply, and the response object is built inside
			// doPrivileged.
			return (ClientResponse) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return new ClientResponseImpl(sysEx, getGIOPMajor(), getGIOPMinor());
				}
			});

		} catch (RuntimeException runtimeException) {
			// Other runtime exceptions and errors also cancel the request so a pooled connection
			// does not wait on a reply, but they still propagate.
			cancelRequest();
			throw runtimeException;
		} catch (Error error) {
			cancelRequest();
			throw error;
		}
	}

	private ServiceContext[] getServiceContexts(Connection conn, IOR ior,
			byte major, byte minor) {
		// Under the channel framework no service contexts are taken from the connection.
		if (useCFW)
			return null;
		else
			return conn.getServiceContexts(ior, major, minor);
	}

	/**
	 * Rebuilds the message for a retry against the given IOR in this order: new connection,
	 * refreshed service contexts, a new send_request interception pass, the new object key, then a
	 * fresh header followed by the body saved by invoke. It reads invokeBody, so invoke must have
	 * run first.
	 */
	public void reInvoke(IOR ior) {
		if (Trc.enabled()) {
			Trc.begin1(Trc.FINEST, ior, CLASS, "reInvoke:411");
		}

		checkClientRequestIntegrity("reInvoke");

		// Always reset exceptions
		clearException();

		// This cast holds because checkClientRequestIntegrity above has already rejected
		// connectionless requests, and only the connection-based constructor sets a
		// RequestMessage.
		RequestMessage msg = (RequestMessage) this.msg;

		// get the right Connection for specified message Object
		conn = ((ORB) orb()).getTransport()
				.getConnection(ior, (com.ibm.CORBA.iiop.ClientDelegate) cd,
						getOperationName());

		// merge service contexts to make them up to date
		byte major = msg.getGIOPMajor();
		byte minor = msg.getGIOPMinor();

		// Service contexts come from the new connection. Under the channel framework the list is
		// reset with null.
		msg.resetServiceContextList(getServiceContexts(conn, ior, major, minor));

		// interceptor support - enables proper updating of the request information,
		// as calling createClientInfo constructor uses it to populate underlying data.
		InterceptorManager iManager = (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb())
				.getInterceptorManager();

		// Interceptor info is recreated so it carries the new connection data. An interceptor
		// failure is cached rather than thrown, so later writes are skipped instead of the retry
		// aborting here.
		if (iManager.haveClientInterceptors()) {
			interceptorInfo = (ClientRequestInfoImpl) iManager
					.createClientInfo(this, request, cd, target, diiRequest,
							conn.getConnectionData(), false);

			try {
				iManager.iterateSendRequest(interceptorInfo);
			} catch (Throwable ex) {
				cacheException(ex, "reInvoke");
			}
		}

		// updating the object key since it might have changed
		msg.setObjectKey(((Profile) ior.getProfile()).getObjectKeyObject());

		// re-init ByteBuffer and previous buffers
		ByteBuffer byteBuf = getByteBuffer();

		if (byteBuf != null) {
			if (byteBuf instanceof SimpleByteBuffer) {
				// A SimpleByteBuffer is swapped for a new SequentialByteBuffer of the same size.
				// Any other buffer is reset in place.
				byteBuf = new SequentialByteBuffer(byteBuf.getSize());
				setByteBuffer(byteBuf);
			} else {
				byteBuf.reset();
			}

			// Must clear pending padding or we
			// will not write any header onto reInvoke.
			clearPaddingPending();
			// Header positions are reset before the header is rewritten, so its fields are placed
			// from the start of the emptied buffer.
			msg.resetPositions();
			// Under the channel framework no header is written here, which matches the
			// constructor.
			if (!useCFW) {
				msg.write(this);

				// Only check padding if there's an invokeBody to actually write
				// otherwise we could force padding the buffer incorrectly.
				if (invokeBody.length > 0)
					checkPadding();
			}

			// An empty body writes nothing.
			if (invokeBody.length > 0)
				byteBuf.write(invokeBody, 0, invokeBody.length);
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINEST, CLASS, "reInvoke:487");
		}
	}

	/**
	 * Requests without a connection have nothing to cancel.
	 */
	protected void cancelRequest() {
		if (isConnectionless()) {
			// Cannot cancel request which was sent on a connectionless
			// connection. Ignore. Used by pseudo request in the calls like
			// ObjectImpl._get_interface, which contain CORBA messages
			// in them (Object.toString and Status.EXCEPTION).
			return;
		}

		super.cancelRequest();
	}

	/**
	 * Record the current position in the stream so that we can mark the start
	 * of any potential data so that, if we have to retry, we can rewind the
	 * stream.
	 */
	protected void recordBodyPosition() {
		// Only the first call records a position. Later calls keep it until invoke clears it.
		if (bodyPosition == null)
			bodyPosition = getByteBuffer().getWritePosition();
	}

	/**
	 * Check to see that the request is not cancelled. Attempt the primitive
	 * type marshaling and save any exception encountered here.
	 */
	public void write_boolean(boolean b) {
		// Every write follows this pattern. Once any exception is cached, later writes do nothing.
		// A failing write cancels the request and caches the exception instead of throwing it, so
		// the failure surfaces later through throwCachedException.
		if (noExceptionsYet()) {
			try {
				super.write_boolean(b);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_boolean");
			}
		}
	}

	public void write_char(char c) {
		if (noExceptionsYet()) {
			try {
				super.write_char(c);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_char");
			}
		}
	}

	public void write_wchar(char c) {
		if (noExceptionsYet()) {
			// This check throws directly rather than caching, and it comes before the try, so this
			// MARSHAL neither cancels the request nor blocks later writes.
			if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor())
					.allowSendingWideCharacters(orb())) {
				throw new MARSHAL("cannot send wchar in GIOP 1.0",
						1330446341,
						CompletionStatus.COMPLETED_NO);
			}

			try {
				super.write_wchar(c);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_wchar");
			}
		}
	}

	public void write_octet(byte b) {
		if (noExceptionsYet()) {
			try {
				super.write_octet(b);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_octet");
			}
		}
	}

	public void write_short(short s) {
		if (noExceptionsYet()) {
			try {
				super.write_short(s);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_short");
			}
		}
	}

	public void write_ushort(short s) {
		if (noExceptionsYet()) {
			try {
				super.write_ushort(s);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_ushort");
			}
		}
	}

	public void write_long(int i) {
		if (noExceptionsYet()) {
			try {
				super.write_long(i);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_long");
			}
		}
	}

	public void write_ulong(int i) {
		if (noExceptionsYet()) {
			try {
				super.write_ulong(i);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_ulong");
			}
		}
	}

	public void write_longlong(long l) {
		if (noExceptionsYet()) {
			try {
				super.write_longlong(l);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_longlong");
			}
		}
	}

	public void write_ulonglong(long l) {
		if (noExceptionsYet()) {
			try {
				super.write_ulonglong(l);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_ulonglong");
			}
		}
	}

	public void write_float(float v) {
		if (noExceptionsYet()) {
			try {
				super.write_float(v);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_float");
			}
		}
	}

	public void write_double(double v) {
		if (noExceptionsYet()) {
			try {
				super.write_double(v);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_double");
			}
		}
	}

	public void write_string(String s) {
		if (noExceptionsYet()) {
			try {
				super.write_string(s);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_string");
			}
		}
	}

	public void write_wstring(String s) {
		if (noExceptionsYet()) {
			if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor())
					.allowSendingWideCharacters(orb())) {
				throw new MARSHAL("cannot send wstring in GIOP 1.0",
						1330446341,
						CompletionStatus.COMPLETED_NO);
			}

			try {
				super.write_wstring(s);
			} catch (Throwable e) {
				cancelRequest();
				cacheException(e, "write_wstring");
			}
		}
	}

	public void write_boolean_array(boolean[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_boolean_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_boolean_array");
			}
		}
	}

	public void write_char_array(char[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_char_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_char_array");
			}
		}
	}

	public void write_wchar_array(char[] value, int offset, int count) {
		if (noExceptionsYet()) {
			if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor())
					.allowSendingWideCharacters(orb())) {
				throw new MARSHAL("cannot send wchar in GIOP 1.0",
						1330446341,
						CompletionStatus.COMPLETED_NO);
			}

			try {
				super.write_wchar_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_wchar_array");
			}
		}
	}

	public void write_octet_array(byte[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_octet_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_octet_array");
			}
		}
	}

	public void write_short_array(short[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_short_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_short_array");
			}
		}
	}

	public void write_ushort_array(short[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_ushort_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_ushort_array");
			}
		}
	}

	public void write_long_array(int[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_long_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_long_array");
			}
		}
	}

	public void write_ulong_array(int[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_ulong_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_ulong_array");
			}
		}
	}

	public void write_longlong_array(long[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_longlong_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_longlong_array");
			}
		}
	}

	public void write_ulonglong_array(long[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_ulonglong_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_ulonglong_array");
			}
		}
	}

	public void write_float_array(float[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_float_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_float_array");
			}
		}
	}

	public void write_double_array(double[] value, int offset, int count) {
		if (noExceptionsYet()) {
			try {
				super.write_double_array(value, offset, count);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_double_array");
			}
		}
	}

	public void write_Object(org.omg.CORBA.Object object) {
		if (noExceptionsYet()) {
			try {
				super.write_Object(object);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_Object");
			}
		}
	}

	public void write_TypeCode(TypeCode typecode) {
		if (noExceptionsYet()) {
			try {
				super.write_TypeCode(typecode);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_TypeCode");
			}
		}
	}

	public void write_any(Any any) {
		if (noExceptionsYet()) {
			try {
				super.write_any(any);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_any");
			}
		}
	}

	public void writeAnyOpt(Object any) {
		if (noExceptionsYet()) {
			try {
				super.writeAnyOpt(any);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "writeAnyOpt");
			}
		}
	}

	public void write_Principal(Principal principal) {
		if (noExceptionsYet()) {
			try {
				super.write_Principal(principal);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_Principal");
			}
		}
	}

	public void write_value(Serializable value) {
		if (noExceptionsYet()) {
			try {
				super.write_value(value);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_value");
			}
		}
	}

	public void write_value(Serializable value, Class clz) {
		if (noExceptionsYet()) {
			try {
				super.write_value(value, clz);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_value");
			}
		}
	}

	public void write_value(Serializable value, BoxedValueHelper bvh) {
		if (noExceptionsYet()) {
			try {
				super.write_value(value, bvh);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_value");
			}
		}
	}

	public void write_abstract_interface(java.lang.Object obj) {
		if (noExceptionsYet()) {
			try {
				super.write_abstract_interface(obj);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "write_abstract_interface");
			}
		}
	}

	public int getRetryCount() {
		return _retryCount;
	}

	// returns the count before the increment
	public int incRetryCount() {
		// Post-increment. With a count of 2 this returns 2 and leaves 3.
		return _retryCount++;
	}

	public int setRetryCount(int count) {
		_retryCount = count;
		return _retryCount;
	}

	public void setRetryIOR(IOR ior) {
		_retryIOR = ior;
	}

	public IOR getRetryIOR() {
		return _retryIOR;
	}

	/**
	 * False only when the last invoke failed before the whole message was sent (see invoke).
	 */
	public boolean isMarshalComplete() {
		return marshalComplete;
	}

	/**
	 * The interceptors' view of this request; null when no client interceptors are registered.
	 */
	public ClientRequestInfoImpl getClientRequestInfo() {
		return interceptorInfo;
	}

	public void setMarshalStartTime(long millis) {
		marshalStartTime = millis;
	}

	public long getMarshalStartTime() {
		return marshalStartTime;
	}

	// we have safety code in many of the methods of this class to assure that neither operations nor
	// attributes are accessed when this state is valid
	private void checkClientRequestIntegrity(String methodName) {
		// Throws INTERNAL for requests built without a connection, because request is null there.
		if (isConnectionless()) {
			INTERNAL ie = new INTERNAL(
					"ClientRequest has no connection details",
					1229125051,
					CompletionStatus.COMPLETED_NO);
			if (Trc.enabled()) {
				Trc.info(Trc.FINEST, ie, CLASS, methodName + ":1023");
			}
			throw ie;
		}
	}

	/**
	 * Send-fragment failures are cached like marshaling failures, not thrown.
	 */
	void handleSendFragmentException(RuntimeException re, String methodName) {
		cacheException(re, methodName);
	}

	// The following methods are being used to cache an exception if one
	// occurred, during the ORB/Message marshalling.

	private void clearException() {
		if (cachedException != null) {
			if (Trc.enabled()) {
				Trc.info(Trc.FINEST, "Clearing cached exception: ",
						cachedException, CLASS, "clearException:1046");
			}
			cachedException = null;
		}
	}

	/**
	 * Caches the given exception unless a SystemException is already cached.
	 */
	private void cacheException(Throwable t, String methodName) {
		// A cached SystemException is never replaced. Any other cached Throwable is overwritten by
		// a newer one.
		if (cachedException != null && cachedException instanceof SystemException) {
			if (Trc.enabled()) {
				Trc.info(Trc.FINEST, "not caching exception: ", t, CLASS,
						methodName + ":1061");
			}
			return;
		}

		if (Trc.enabled()) {
			Trc.info(Trc.FINEST, "caching exception: ", t, CLASS, methodName
					+ ":1065");
		}

		cachedException = t;
	}

	/**
	 * @return false when a previous exception happened.
	 */
	private boolean noExceptionsYet() {
		return cachedException == null;
	}

	/**
	 * Not to be called by the user. Throws the cached exception, if one was
	 * cached.
	 */
	public void throwCachedException() throws ForwardRequest, Throwable {
		if (cachedException != null) {
			throw cachedException;
		}
	}

	public final boolean writeValueTagAndUpdateIndirectionForSchema(
			java.lang.Object value, byte saveTag) {
		if (noExceptionsYet()) {
			try {
				return super
						.writeValueTagAndUpdateIndirectionForSchema(value,
								saveTag);
			} catch (Throwable t) {
				cancelRequest();
				cacheException(t, "writeValueTagAndUpdateIndirectionForSchema");
				// Returns false whenever an exception is cached, either earlier or during this
				// call.
				return false;
			}
		}
		// cachedException set, so, return false
		return false;
	}
}
