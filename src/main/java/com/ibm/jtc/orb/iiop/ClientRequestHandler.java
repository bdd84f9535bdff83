/*
 * Marshals a connectionless request through EncoderOutputHandler without letting write failures
 * escape. Each write override first checks whether a failure is already recorded. If not, it
 * delegates to the superclass and stores any Throwable instead of throwing it. The caller marshals
 * through the write methods, then calls throwCachedException to surface the recorded failure. The
 * ClientRequest methods that need a connection or request id throw INTERNAL; the rest only hold
 * per-request state such as retry data, the marshal start time, the request encapsulation and
 * service contexts.
 */
package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.nio.Sink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.EncoderOutputHandler;
import com.ibm.rmi.iiop.ServiceContextList;
import com.ibm.rmi.util.GIOPVersion;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;

/**
 * For the connectionless protocol, this class is used to cache the marshalled data. 
 */
public class ClientRequestHandler extends EncoderOutputHandler implements ClientRequest{

	/**
	 * Used as the class label in every trace call.
	 */
	private final static String CLASS = ClientRequestHandler.class.getName();
	/**
	 * Together with NO_OP_MINOR and NO_OP_STATUS, this forms the INTERNAL exception thrown by the
	 * unsupported ClientRequest methods; COMPLETED_NO tells the caller the request was not carried
	 * out.
	 */
	private static final String NO_OP_MSG = "This method is not implemented." +
			" This is a connectionless request.";
	
	private static final int NO_OP_MINOR = 1229125051;
	private static final CompletionStatus NO_OP_STATUS = CompletionStatus.COMPLETED_NO;

	/**
	 * Starts at 0 and changes only through incRetryCount and setRetryCount.
	 */
	private int _retryCount = 0;
	private IOR _retryIOR = null;
	private long marshalStartTime;
	private Object requestEncap = null;
	private boolean isOneway;
	/**
	 * Null means marshalling has not failed yet; once set, noExceptionsYet returns false and every
	 * guarded write does nothing.
	 */
	private Throwable cachedException = null;
	private final String operationName;
	/**
	 * Created once in the constructor and final, so the service-context methods never see a null
	 * list.
	 */
	private final ServiceContextList serviceContextList;

	
	/**
	 * Byte order and sink go to the superclass; only the operation name and the oneway flag are
	 * kept here.
	 */
	public ClientRequestHandler(ORB orb, Sink sink, String opName, boolean isOneway, boolean useBigEndian) {
		super(orb, sink, useBigEndian);
		String mn = "<init>";
		// Trace labels are the method name plus a fixed suffix, so the begin and complete entries
		// can be told apart.
		Trc.begin1(opName, CLASS, mn + ":88");
		this.isOneway = isOneway;
		this.operationName = opName;
		serviceContextList = new ServiceContextList();
		Trc.complete(CLASS, mn + ":92");
	}
	
	
	///////////////////////////////////////////////////////////////
	// Implementation of org.omg.CORBA.portable.OutputStream
	//   methods; once an exception has been cached, further
	//   writes are skipped.
	//////////////////////////////////////////////////////////////

	public void write_boolean(boolean value) {
		String mn = "write_boolean";
		
		// Skipping writes after the first recorded failure means the stream stops growing once
		// marshalling has gone wrong.
		if (noExceptionsYet()) {
			try {
				super.write_boolean(value);
			}
			catch (Throwable exc) {
				// Any Throwable, Errors included, is recorded rather than propagated; the caller
				// learns of it only through throwCachedException.
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_char(char value) {
		String mn = "write_char";
		if (noExceptionsYet()) {
			try {
				super.write_char(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_wchar(char value) {
		String mn = "write_wchar";
		if (noExceptionsYet()) {

			// The GIOP version is built from this stream's major and minor numbers and asked
			// whether this ORB may send wide characters. This MARSHAL is thrown outside the try,
			// so it reaches the caller directly and is not cached; later writes still run.
			if (!GIOPVersion.getGIOPVersion(getGIOPMajor(),getGIOPMinor()).allowSendingWideCharacters(orb())) {
				throw new MARSHAL("cannot send wchar in GIOP 1.0",
						1330446341,
						CompletionStatus.COMPLETED_NO);
			}
			try {
				// Only failures raised inside the superclass write are cached, unlike the version
				// check above.
				super.write_wchar(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_octet(byte value) {
		String mn = "write_octet";

		if (noExceptionsYet()) {
			try {
				super.write_octet(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_short(short value) {
		String mn = "write_short";

		if (noExceptionsYet()) {
			try {
				super.write_short(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_ushort(short value) {
		String mn = "write_ushort";
		if (noExceptionsYet()) {
			try {
				super.write_ushort(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_long(int value) {
		String mn = "write_long";
		if (noExceptionsYet()) {
			try {
				super.write_long(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_ulong(int value) {
		String mn = "write_ulong";
		if (noExceptionsYet()) {
			try {
				super.write_ulong(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_longlong(long value) {
		String mn = "write_longlong";
		if (noExceptionsYet()) {
			try {
				super.write_longlong(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_ulonglong(long value) {
		String mn = "write_ulonglong";
		if (noExceptionsYet()) {
			try {
				super.write_ulonglong(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_float(float value) {
		String mn = "write_float";
		if (noExceptionsYet()) {
			try {
				super.write_float(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_double(double value) {
		String mn = "write_double";
		if (noExceptionsYet()) {
			try {
				super.write_double(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_string(String value) {
		String mn = "write_string";
		if (noExceptionsYet()) {
			try {
				super.write_string(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_wstring(String value) {
		String mn = "write_wstring";
		if (noExceptionsYet()) {
			// The same version gate as write_wchar; a refused wstring is thrown to the caller
			// immediately, not recorded.
			if (!GIOPVersion.getGIOPVersion(getGIOPMajor(),getGIOPMinor()).allowSendingWideCharacters(orb()))
				throw new MARSHAL("cannot send wstring in GIOP 1.0",
						1330446341,
						CompletionStatus.COMPLETED_NO);
			try {
				super.write_wstring(value);
			}
			catch (Throwable exc) {
				 cacheException( exc, mn );
			}
		}
	}
	///////////////////////////////////////////////////////////////////
	//  Multiple value write methods
	///////////////////////////////////////////////////////////////////
	
	public void write_boolean_array(boolean[] values, int offset, int length) {
		String mn = "write_boolean_array";
		if (noExceptionsYet()) {
			try {
				// Array writes follow the same guard; an exception the superclass raises for a bad
				// offset or length is cached like any other failure.
				super.write_boolean_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_char_array(char[] values, int offset, int length) {
		String mn = "write_char_array";
		
		if (noExceptionsYet()) {
			try {
				super.write_char_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}

	public void write_wchar_array(char[] values, int offset, int length) {
		String mn = "write_wchar_array";
		if (noExceptionsYet()) {
			// The version gate also covers wchar arrays, so an array and a single wchar are
			// refused under the same conditions.
			if (!GIOPVersion.getGIOPVersion(getGIOPMajor(),getGIOPMinor()).allowSendingWideCharacters(orb()))
					throw new MARSHAL("cannot send wchar in GIOP 1.0",
						1330446341,
						CompletionStatus.COMPLETED_NO);
			try {
				super.write_wchar_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_octet_array(byte[] values, int offset, int length) {
		String mn = "write_octet_array";
		if (noExceptionsYet()) {
			try {
				super.write_octet_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_short_array(short[] values, int offset, int length) {
		String mn = "write_short_array";
		if (noExceptionsYet()) {
			try {
				super.write_short_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_ushort_array(short[] values, int offset, int length) {
		String mn = "write_ushort_array";
		if (noExceptionsYet()) {
			try {
				super.write_ushort_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_long_array(int[] values, int offset, int length) {
		String mn = "write_long_array";
		if (noExceptionsYet()) {
			try {
				super.write_long_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_ulong_array(int[] values, int offset, int length) {
		String mn = "write_ulong_array";
		if (noExceptionsYet()) {
			try {
				super.write_ulong_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_longlong_array(long[] values, int offset, int length) {
		String mn = "write_longlong_array";
		if (noExceptionsYet()) {
			try {
				super.write_longlong_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_ulonglong_array(long[] values, int offset, int length) {
		String mn = "write_ulonglong_array";
		if (noExceptionsYet()) {
			try {
				super.write_ulonglong_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_float_array(float[] values, int offset, int length) {
		String mn = "write_float_array";
		if (noExceptionsYet()) {
			try {
				super.write_float_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}

	public void write_double_array(double[] values, int offset, int length) {
		String mn = "write_double_array";
		if (noExceptionsYet()) {
			try {
				super.write_double_array(values, offset, length);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	/**
	 * Object references, TypeCodes, anys and principals go through the same cache-instead-of-throw
	 * pattern.
	 */
	public void write_Object(org.omg.CORBA.Object value) {
		String mn = "write_Object";
		if (noExceptionsYet()) {
			try {
				super.write_Object(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_TypeCode(TypeCode value) {
		String mn = "write_TypeCode"; 
		if (noExceptionsYet()) {
			try {
				super.write_TypeCode(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_any(Any value) {
		String mn = "write_any";
		if (noExceptionsYet()) {
			try {
				super.write_any(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	/**
	 * This optimized any write is guarded the same way; a failure in it stops all later writes.
	 */
	public void writeAnyOpt(Object value) {
		String mn = "writeAnyOpt";
		if (noExceptionsYet()) { 
			try {
				super.writeAnyOpt( value );
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_Principal(Principal value) {
		String mn = "write_Principal";
		if (noExceptionsYet()) {
			try {
				super.write_Principal(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	/**
	 * The three write_value overloads share the same trace label, so trace output does not show
	 * which overload failed.
	 */
	public void write_value(Serializable value) {
		String mn = "write_value";
		if (noExceptionsYet()) {
			try {
				super.write_value(value);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	public void write_value(Serializable value, Class clz) {
		String mn = "write_value";
		if (noExceptionsYet()) {
			try {
				super.write_value(value, clz);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}

	public void write_value(Serializable value, BoxedValueHelper helper) {
		String mn = "write_value";
		if (noExceptionsYet()) {
			try {
				super.write_value(value, helper);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}
	
	/**
	 * The last guarded write; failures here are cached like those of every other write method.
	 */
	public void write_abstract_interface(Object obj) {
		String mn = "write_abstract_interface";
		if (noExceptionsYet()) {
			try {
				super.write_abstract_interface(obj);
			}
			catch (Throwable exc) {
				cacheException( exc, mn );
			}
		}
	}

	

	//////////////////////////////////////////////////////////////////
	//  Methods defined in IIOP.ClientRequest
	//////////////////////////////////////////////////////////////////

	public Object getRequestEncap(){
		// Returns whatever setRequestEncap last stored, or null if it was never called.
		return requestEncap;
	}
	
	public void setRequestEncap(Object obj) {
		requestEncap = obj ;
	}
	
	/**
	 * There is no request id on the connectionless path, so asking for one raises INTERNAL rather
	 * than returning a dummy value.
	 */
	public int getRequestId() {
		throw new INTERNAL(NO_OP_MSG, NO_OP_MINOR, NO_OP_STATUS);
	};

	public boolean isOneWay() {
		// Fixed at construction; nothing here changes it afterwards.
		return isOneway;
	}

	public boolean isConnectionless() {
		// Always true, whatever the constructor arguments were.
		return true;
	}

	public String getOperationName() {
		return operationName;
	}
	/**
	 * The object key, its object form and the adapter id are all unavailable here and raise the
	 * same INTERNAL.
	 */
	public byte[] getObjectKey() {
		throw new INTERNAL(NO_OP_MSG, NO_OP_MINOR, NO_OP_STATUS);
	}

	public ObjectKey getObjectKeyObject(){
		throw new INTERNAL(NO_OP_MSG, NO_OP_MINOR, NO_OP_STATUS);
	}
	
	public byte[] getAdapterId() {
		throw new INTERNAL(NO_OP_MSG, NO_OP_MINOR, NO_OP_STATUS);
	};

	/**
	 * Both invoke and reInvoke raise INTERNAL, so this object cannot dispatch itself; it only
	 * holds the marshalled request.
	 */
	public ClientResponse invoke() {
		throw new INTERNAL(NO_OP_MSG, NO_OP_MINOR, NO_OP_STATUS);
	};
	
	
	public void reInvoke(IOR ior) {
		throw new INTERNAL(NO_OP_MSG, NO_OP_MINOR, NO_OP_STATUS);

	}


	/* (non-Javadoc)
	 * @see com.ibm.CORBA.iiop.ClientRequest#getRetryCount()
	 */
	public int getRetryCount() {
		// Reports the count without changing it.
		return _retryCount;
	}
	
	//Return the retry count before it increases
	public int incRetryCount() {
		// Post-increment: with a count of 2, this returns 2 and leaves the count at 3.
		return _retryCount++;
	}
	
	// return the retry count after it is set
	public int setRetryCount(int newCount) {
		// Accepts any int, negative values included, and returns the value just stored.
		_retryCount = newCount;
		return _retryCount;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.CORBA.iiop.ClientRequest#setRetryIOR(com.ibm.CORBA.iiop.IOR)
	 */
	public void setRetryIOR(com.ibm.CORBA.iiop.IOR ior) {
		// Stored as given, null included; getRetryIOR returns it unchanged.
		_retryIOR = ior;
	}

	/* (non-Javadoc)
	 * @see com.ibm.CORBA.iiop.ClientRequest#getRetryIOR()
	 */
	public IOR getRetryIOR() {
		return _retryIOR;
	}

	public void setMarshalStartTime(long time) {
		// Kept as a plain long with no unit applied here; the getter returns exactly what was set,
		// or 0 if nothing was set.
		marshalStartTime = time;
	}

	public long getMarshalStartTime() {
		return marshalStartTime;
	}
	
	/**
	 * Overridden as a no-op, so no body position is recorded for this request.
	 */
	protected void recordBodyPosition() {
		//Do nothing now.
	}

	
	
	
	/*
	 * Remembers an exception raised while marshalling; a cached system
	 * exception is never replaced.
	 */
	private void cacheException(Throwable exc, String mn ) {
		
		// The null test is redundant, since instanceof is false for null. Example: if a MARSHAL is
		// cached, a later exception is only traced; if a non-system Throwable is cached, a later
		// one replaces it.
		if ( cachedException != null && 
			 cachedException instanceof SystemException) {
			Trc.info("not caching exception: ", exc, CLASS, mn + ":609"); 
		}
		else {
			Trc.info("caching exception: ", exc, CLASS, mn + ":612"); 
			cachedException = exc;
		}
	}
	
	
	/**
	 * Every write method checks this before delegating to the superclass.
	 */
	private boolean noExceptionsYet() {
		return cachedException == null;
	}

	/**
	 * Not to be called by the user. Throws the cached exception, if one was
	 * cached.
	 */
	public void throwCachedException() throws Throwable {
		// Rethrows the stored Throwable unchanged, so callers must handle Throwable. The field is
		// never cleared, so a second call throws the same object again. If nothing was cached, the
		// method returns normally.
		if (cachedException != null) {
			throw cachedException;
		}
	}


	
	public ServiceContext[] getServiceContextList() {
		// Delegates entirely to ServiceContextList; the contents are whatever setServiceContext
		// has added.
		return serviceContextList.get();
	}

	public ServiceContext getServiceContext(int scId) {
		// The lookup by id is done by the list; this class adds no handling of a missing id.
		return serviceContextList.getServiceContext(scId);
	}

	public boolean setServiceContext(ServiceContext newServiceContext, boolean replace) {
		// The replace flag and the boolean result both pass straight through to
		// ServiceContextList.add.
		return serviceContextList.add(newServiceContext, replace);
	}



}
