/*
 * Builds an outgoing GIOP request in the stream's own buffer: the constructor writes the header
 * and records where the body begins, stubs then marshal arguments through the overridden write
 * methods, and invoke() passes the whole stream to the Connection. Client interceptors run
 * send_request in the constructor and again in reInvoke. A Throwable from them, or from any write
 * method, is stored in interceptorException instead of being thrown, later writes are skipped, and
 * throwInterceptorException rethrows it. reInvoke retargets a marshalled request by rebuilding
 * only the header from a new IOR and splicing it in front of the unchanged body.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.Profile;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.Principal;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest
{
  /**
   * Read and changed only through the retry-count methods at the end of the class; it starts at 0
   * and nothing here bounds it.
   */
  private int _retryCount = 0;
  /**
   * Stored and returned exactly as given by setMarshalStartTime; nothing else in this class reads
   * or sets it.
   */
  private long marshalStartTime;
  /**
   * Header message created once in the constructor; the delegating getters, and the GIOP version
   * used for invoke's error response, all read it.
   */
  private RequestMessage request;
  /**
   * Byte offset in buf where the marshalled body starts, which equals the header length; reInvoke
   * uses it both to choose the alignment adjustment and to know which bytes to keep when swapping
   * headers.
   */
  private int bodyBegin;
  protected boolean isOneway;

  /**
   * The delegate, target and DII request are kept so reInvoke can fetch a new connection and
   * service contexts and pass the same values to a fresh interceptor info.
   */
  private ClientDelegate cd;
  private org.omg.CORBA.Object target;
  private Request diiRequest;

  /**
   * Sets up the header for one call: the GIOP version is fixed here, and a oneway call is written
   * with the response-expected flag cleared. The header is written before the constructor returns,
   * so size afterwards marks the start of the body.
   */
  protected ClientRequestImpl(byte[] objectKey, String op, boolean oneWay,
                              ServiceContext[] ctxList, int reqid, 
                              Connection conn, byte maxGIOPMajor, byte maxGIOPMinor,
                              org.omg.CORBA.Object target, ClientDelegate cd, Request diiRequest)
  {
    super(conn.getORB(), conn);

    // pass "true" in for the response flags so that 
    // 1.2 clients may set the response flags before marshalling.
    setGIOPVersion(maxGIOPMajor, maxGIOPMinor, true);

    // The log text is only built when tracing is on, so untraced requests do no string work here.
    if(ORBRas.isTrcLogging) {
      StringBuffer strBuffer;

      strBuffer = new StringBuffer();
      strBuffer.append("opName["); strBuffer.append(op); strBuffer.append("] RequestId[");
      strBuffer.append(Integer.toString(reqid)); strBuffer.append("]");
      ORBRas.orbTrcLogger.entry
        (4100L,this,"<init>:96",strBuffer.toString());
    }

    this.cd = cd;
    this.target = target;
    this.diiRequest = diiRequest;

    isOneway = oneWay;

    boolean expectResponse = ! isOneway;

    request
      = new RequestMessage(ctxList,
                           reqid,
                           expectResponse,
                           objectKey,
                           op,
                           null,
                           maxGIOPMajor,
                           maxGIOPMinor);

    InterceptorManager manager = ((com.ibm.rmi.corba.ORB)orb).getInterceptorManager();
    // With no client interceptors, interceptorInfo stays null and getClientRequestInfo returns
    // null for this request.
    if (manager.haveClientInterceptors())
    {
      /*
       * marshalComplete will be set to true by invoke() before sending
       * the request.
       */
      interceptorInfo = manager.createClientInfo(this,
				 request,
				 cd,
				 target,
				 diiRequest,
				 conn.getConnectionData(),
				 false); // aIsOneWay
      
      try
      {
        // Interceptors run before the header is written into the stream, so changes they make to
        // the RequestMessage, such as service contexts added through setServiceContext, are in
        // place before request.write below.
        manager.iterateSendRequest(interceptorInfo);
      }
      catch (Throwable e)
      {
        // Recorded, not thrown, so the constructor always completes; the guarded write methods
        // then skip marshalling and the caller sees the error through throwInterceptorException.
        interceptorException = e;
      }

	  
    }

    // The message is attached before it writes itself into this stream, and bodyBegin then
    // captures the header length from size.
    setMessage(request);
    request.write(this);

    bodyBegin = size;

    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L,this,"<init>:138");
    }
  }

  /* Rethrows any exception recorded by the interceptors or during marshalling */
  public void throwInterceptorException() throws ForwardRequest, Throwable
  {
    if (interceptorException != null)
    {
      throw interceptorException;
    }
  }

  /**
   * The getters below delegate to the RequestMessage built in the constructor, so they report
   * header values rather than anything parsed back out of buf.
   */
  public int getRequestId()
  {
    return request.getRequestId();
  }
  public boolean isOneWay()
  {
    return isOneway;
  }
  public ServiceContext[] getServiceContextList()
  {
    return request.getServiceContextList();
  }
  public ServiceContext getServiceContext(int id)
  {
    return request.getServiceContext(id);
  }
  public boolean setServiceContext(ServiceContext sc, boolean replace)
  {
    return request.setServiceContext(sc, replace);
  }
  public String getOperationName()
  {
    return request.getOperation();
  }
  public byte[] getObjectKey()
  {
    return request.getObjectKey();
  }
  public byte[] getAdapterId()
  {
    return request.getAdapterId();
  }
  public byte getGIOPMajor()
  {
    return request.getGIOPMajor();
  }
  public byte getGIOPMinor()
  {
    return request.getGIOPMinor();
  }
  /**
   * Marks marshalling as done and sends the stream. A SystemException from the connection is
   * turned into a ClientResponseImpl that carries it, so callers inspect the response instead of
   * catching. Runtime exceptions and errors are rethrown after cancelRequest(). A oneway call
   * returns null whatever send returned.
   */
  public ClientResponse invoke()
  {
    String methodName = null;
    if (ORBRas.isTrcLogging)
      methodName = "invoke(isOneway=" + isOneway + ")";

    if (ORBRas.isTrcLogging) 
    {
      ORBRas.orbTrcLogger.entry
        (4100L,this,"invoke:200",methodName);
    }
    ClientResponse response = null;
    SystemException ex = null;

    // Set before the send is attempted, so isMarshalComplete reports true from here on even when
    // the send fails.
    this.marshalComplete = true;
    try
    {
      response = (ClientResponse) conn.send(this, isOneway);
    }
    catch (SystemException e)
    {
      // cancelRequest() runs on each of the three failure paths before control leaves this method.
      cancelRequest();
      ex = e;

      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L,this,"invoke:242",methodName);
      }
      // The response takes this request's GIOP version and has no reply message, so its
      // isSystemException answer rests only on the wrapped exception.
      return new ClientResponseImpl(ex, getGIOPMajor(), getGIOPMinor());
    }
    catch (RuntimeException e) 
    {
      cancelRequest();
      throw e;
    }
    catch (Error e) 
    {
      cancelRequest();
      throw e;
    }
    
    if (isOneway) {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L,this,"invoke:216",methodName);
      }
      return null;
    }
    
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L,this,"invoke:223",methodName);
    }
    
    return response;
  }
  
  /**
   * Retargets this request at the profile of the given IOR. It obtains a new connection, replaces
   * the service contexts, reruns send_request interceptors, rebuilds the header with the profile's
   * object key in the original GIOP version, and replaces the old header bytes in buf. The body
   * already marshalled is never rewritten.
   */
  public void reInvoke(IOR ior)
  {
    Profile profile = (Profile) ior.getProfile();
    // msg is the message passed to setMessage in the constructor; the new header is produced from
    // it.
    RequestMessage request = (RequestMessage) msg;

    // conn is replaced, so a later invoke() sends on whatever connection the transport manager
    // returns for the new profile.
    conn 
      = ((ORB)orb).getTransportManager().get(profile,
					     cd,
					     getOperationName());
    cd.getServiceContexts(conn, ior);
    // Service contexts for the new connection replace the old list before interceptors run and
    // before the header is rewritten.
    request.resetServiceContextList(cd.getServiceContexts(conn, ior));

    InterceptorManager manager = ((com.ibm.rmi.corba.ORB)orb).getInterceptorManager();
    // As in the constructor, a failure here is recorded in interceptorException instead of being
    // thrown, and a new interceptorInfo replaces any earlier one.
    if (manager.haveClientInterceptors())
    {
      interceptorInfo = manager.createClientInfo(this,
                                                 this.request,
                                                 cd,
                                                 target,
                                                 diiRequest,
                                                 conn.getConnectionData(),
                                                 false); // aIsOneWay
      
      try
      {
        manager.iterateSendRequest(interceptorInfo);
      }
      catch (Throwable e)
      {
        interceptorException = e;
      }
    }


    byte[] objectKey = profile.getObjectKey();
    
    // The version is taken from the existing message, so the rebuilt header keeps the version the
    // body was marshalled in.
    byte originalVersionMajor = request.getGIOPMajor();
    byte originalVersionMinor = request.getGIOPMinor();

    /*
     * create a new CDROutputStream to marshal the header into.
     */

    CDROutputStream hdr = 
      new CDROutputStream(orb,
                          originalVersionMajor,
                          originalVersionMinor);

    /*
     * Need a second one for realignment of the body.
     */
    CDROutputStream realpos = 
      new CDROutputStream(orb,
                          originalVersionMajor,
                          originalVersionMinor);
    

    // Before GIOP 1.2 the alignment adjustment depends on where the
    // original body began.
    int alignFudge = 0;
    // Example: bodyBegin 64 gives 8 because 64 % 8 is 0, while bodyBegin 60 or 62 gives 4; from
    // GIOP 1.2 on the value stays 0.
    if (  request.preGIOP12() ) {
        alignFudge = ((((bodyBegin % 8) == 0) ? 8 : 4));
    }
 
    // The header is written into hdr; realpos only serves the realignment and is released straight
    // after.
    request.realignAndWrite(hdr, realpos, objectKey, alignFudge);
    
    // no need to keep this CDRStream around
    realpos.releaseBuffer();

    byte[] nbuf = hdr.toByteArray();

    // no need to keep this CDROutputStream around
    hdr.releaseBuffer();
    
    // When the new header is exactly as long as the old one, it is copied over the old bytes in
    // place, and size and bodyBegin stay unchanged.
    int hlen = nbuf.length;
    if (hlen == bodyBegin) {
      System.arraycopy(nbuf, 0, buf, 0, hlen);
    }
    else {
      // Otherwise the body is moved behind the new header. Example: size 200, bodyBegin 64 and
      // hlen 80 give newLength 216, with the 136 body bytes copied from offset 64 of the old
      // buffer to offset 80 of the new one.
      int newLength = size - bodyBegin + hlen;
      byte[] newBuf = (byte[]) ExtendedSystem.newArray(byte.class, newLength, this);
      
      System.arraycopy(nbuf, 0, newBuf, 0, hlen);
      System.arraycopy(buf, bodyBegin, newBuf, hlen, size - bodyBegin);
      
      // bodyBegin is updated so that a further reInvoke computes its alignment and copy range from
      // the new header length.
      buf = newBuf;
      size = newLength;
      bodyBegin = hlen;
    }
  }
  
  /**
   * Returns the info from the latest constructor or reInvoke run that found client interceptors,
   * or null if none did.
   */
  public ClientRequestInfoImpl getClientRequestInfo()
  {
    return interceptorInfo;
  }


  public boolean isMarshalComplete()
  {
    return marshalComplete;
  }

  /**
   * Holds the first Throwable from an interceptor or a write method, and once it is non-null every
   * overridden write does nothing. Only reInvoke can replace it, and nothing here clears it.
   */
  private Throwable interceptorException = null;
  private ClientRequestInfoImpl interceptorInfo;
  
  /**
   * False until invoke() runs; reInvoke leaves it as it is.
   */
  private boolean marshalComplete = false;

  // The write methods below skip marshalling once an interceptorException
  // has been recorded, and record any failure raised while marshalling.

  /************************************************************************
   * Basic data types needed to be overwritten
   ************************************************************************/

  public void write_boolean(boolean value) {
     // Throwable is caught, so Errors as well as exceptions end up recorded instead of reaching
     // the stub; every write method below follows this same pattern.
     try {
       if (interceptorException == null) {
         super.write_boolean(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_char(char value) {
     try {
       if (interceptorException == null) {
         super.write_char(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_wchar(char value) {
     try {
       if (interceptorException == null) {
         super.write_wchar(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_octet(byte value) {
     try {
       if (interceptorException == null) {
         super.write_octet(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_short(short value) {
     try {
       if (interceptorException == null) {
         super.write_short(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_ushort(short value) {
     try {
       if (interceptorException == null) {
         super.write_ushort(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_long(int value) {
     try {
       if (interceptorException == null) {
         super.write_long(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_ulong(int value) {
     try {
       if (interceptorException == null) {
         super.write_ulong(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_longlong( long value) {
     try {
       if (interceptorException == null) {
         super.write_longlong(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_ulonglong(long value) {
     try {
       if (interceptorException == null) {
         super.write_ulonglong(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_float(float value) {
     try {
       if (interceptorException == null) {
         super.write_float(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_double(double value) {
     try {
       if (interceptorException == null) {
         super.write_double(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_string(String value) {
     try {
       if (interceptorException == null) {
         super.write_string(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_wstring(String value) {
     try {
       if (interceptorException == null) {
         super.write_wstring(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }


  /************************************************************************
   * Primitive Arrays data type needed to be overwritten
   ************************************************************************/
  public void write_boolean_array(boolean[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         // Offset and length are passed on as given; any exception super raises for a bad range is
         // recorded like every other failure, not thrown to the caller.
         super.write_boolean_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_char_array(char[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_char_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_wchar_array(char[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_wchar_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_octet_array(byte[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_octet_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_short_array(short[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_short_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_ushort_array(short[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_ushort_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_long_array(int[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_long_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_ulong_array(int[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_ulong_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_longlong_array(long[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_longlong_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_ulonglong_array(long[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_ulonglong_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_float_array(float[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_float_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_double_array(double[] value, int offset, int length) {
     try {
       if (interceptorException == null) {
         super.write_double_array(value, offset, length);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }


  /************************************************************************
   * General IDL data type needed to be overwritten
   ************************************************************************/

  public void write_Object(org.omg.CORBA.Object value) {
     try {
       if (interceptorException == null) {
         super.write_Object(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_TypeCode(TypeCode value) {
     try {
       if (interceptorException == null) {
         super.write_TypeCode(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_any(Any value) {
     try {
       if (interceptorException == null) {
         super.write_any(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void writeAnyOpt(java.lang.Object value) {
     try {
       if (interceptorException == null) {
         // writeAnyOpt gets the same guard as the IDL writes, so its failures also end up in
         // interceptorException.
         super.writeAnyOpt(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_Principal(Principal value) {
     try {
       if (interceptorException == null) {
         super.write_Principal(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }


  /************************************************************************
   * Value type  needed to be overwritten
   ************************************************************************/

  public void write_value(Serializable value) {
     try {
       if (interceptorException == null) {
         // All three write_value forms and write_abstract_interface share the guard; the Class or
         // BoxedValueHelper argument is passed through unchanged.
         super.write_value(value);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_value(Serializable value, Class clz) {
     try {
       if (interceptorException == null) {
         super.write_value(value, clz);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

  public void write_value(Serializable value, BoxedValueHelper helper) {
     try {
       if (interceptorException == null) {
         super.write_value(value, helper);
       }
     }
     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }


  /************************************************************************
   * Pass By Value needed to be overwritten
   ************************************************************************/

  public void write_abstract_interface(java.lang.Object value) {
     try {
       if (interceptorException == null) {
         super.write_abstract_interface(value);
       }
     }

     catch (Throwable error) {
       cancelRequest();
       interceptorException = error;
     }
  }

// methods for getting and setting the Retry Count on a ClientRequestImpl

    public int getRetryCount() {
		// Reports the count without changing it.
		return _retryCount;
	}
	public int incRetryCount() {
		// note: returns the PRE-INCREMENT number so that the 
		// first time through, it reports 0
		return _retryCount++;
	}
    public int setRetryCount(int retries) {
		// Overwrites the count with any value, negative included, and returns the value just
		// stored.
		_retryCount = retries;
		return _retryCount;
	}
    
//  methods for tracking Marshal Time
    public void setMarshalStartTime(long mst)
    {
      // The value is stored as given; its unit is whatever the caller uses.
      this.marshalStartTime = mst;
    }


    public long getMarshalStartTime() 
    {
      return marshalStartTime;
    }

}
