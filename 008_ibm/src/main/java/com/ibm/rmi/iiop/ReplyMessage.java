package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Holds one GIOP Reply header. The status decides which body fields read() fills: the exception
 * fields, the forward IOR, or the addressing disposition.
 */
public class ReplyMessage extends Message {
 
  protected com.ibm.CORBA.iiop.ServiceContext[] serviceCtx;
  protected int status;
  protected String exceptionId;
  protected String exClassName;
  protected int  minorCode;
  protected CompletionStatus completionStatus;
  /**
   * Stays -1 until a NEEDS_ADDRESSING_MODE reply is read.
   */
  protected short addressingDisposition = -1;
  protected IOR ior;
  protected boolean needsReAddressing ;
  private SystemException sysEx = null; 
  private boolean extractedDetailMessage = false;
  
  public static final int NO_EXCEPTION         = 0;
  public static final int USER_EXCEPTION       = 1;
  public static final int SYSTEM_EXCEPTION     = 2;
  public static final int LOCATION_FORWARD     = 3;
  public static final int LOCATION_FORWARD_PERM= 4;
  public static final int NEEDS_ADDRESSING_MODE= 5;

  public ReplyMessage(byte major, byte minor) {
    super(major, minor);
    // The list starts null, so getServiceContext and setServiceContext need a list set before they
    // are called.
    setServiceContextList(null);
  }
  
  public ReplyMessage(com.ibm.CORBA.iiop.ServiceContext[] serviceCtx, int requestId, int status, byte major, byte minor) {
    super(major, minor);
    // Type 1 is the GIOP Reply message type.
    setType(1);
    this.requestId = requestId;
    this.status = status;
    setServiceContextList(serviceCtx);
  }
  
  public ReplyMessage(com.ibm.CORBA.iiop.ServiceContext[] serviceCtx, int requestId, int status, 
                                                   SystemException exception, byte major, byte minor) {
    this(serviceCtx, requestId, status, major, minor);                                                       
    // The exception must be non-null. Only its class name, minor code and completion status are
    // kept, for getSystemException to rebuild it.
    this.exClassName = exception.getClass().getName();
    this.minorCode = exception.minor;
    this.completionStatus = exception.completed;
  }
  
/* Returns the serviceContexts that came in the reply messsage */
  public com.ibm.CORBA.iiop.ServiceContext[] getServiceContextList() {
    return serviceCtx;
  }
  
/* Sets the list of service contexts */  
  public void setServiceContextList(com.ibm.CORBA.iiop.ServiceContext[] serviceCtx) {
    this.serviceCtx = serviceCtx;
  }
  
/* Returns the service context with matching id, or null if no match */
  public com.ibm.CORBA.iiop.ServiceContext getServiceContext(int id) {
    int len = serviceCtx.length;
    for (int i = 0; i < len; i++) {
      com.ibm.CORBA.iiop.ServiceContext ctx = serviceCtx[i];
      if (id == ctx.getId()) return ctx;
    }
    return null;
  }
  
/* Sets the given service context.  If replace, then it will overwrite
 * if there is already one with the same id... otherwise, it does nothing
 * if replace is false.
 */  
  public boolean setServiceContext(com.ibm.CORBA.iiop.ServiceContext ctx, boolean replace) {
    int id = ctx.getId();
    int old = serviceCtx.length;
    for (int i = 0; i < old; i++) {
      if (id == serviceCtx[i].getId()) {
        if (replace) serviceCtx[i] = ctx;
        // Returns true only when an entry was replaced. A duplicate id with replace false leaves
        // the list unchanged and returns false.
        return replace; //normally do nothing
      }
    }
    //else, no existing service context with given id, add new one to the list
    com.ibm.CORBA.iiop.ServiceContext[] temp = new com.ibm.CORBA.iiop.ServiceContext[old + 1];
    for (int i = 0; i < old; i++) temp[i] = serviceCtx[i];
    temp[old] = ctx;
    serviceCtx = temp;
    return true;  
  }
  
  /* Returns the reply status */
  public int getReplyStatus() {
    return status;
  }
  
  /* Returns the exceptionId, which will be null if not a user exception */
  public String getExceptionId() {
    return exceptionId;
  }
  
  /* Returns the minorCode code if it is a system exception. */
  public int getMinorCode() {
    return minorCode;
  }

/* Accessor that returns this replies IOR if its status was 
 * LOCATION_FORWARD
 */
  public IOR getIOR() {
    return ior;
  }
  
/* Accessor that indicates if this connection needs to be readdressed
 * because the reply status was NEEDS_ADDRESSING_MODE 
 */
  public boolean needsReAddressing() {
    return needsReAddressing;
  }
  
/* Returns the system exception described by this reply.  It is created
 * on the first call and reused afterwards.
 */

  public SystemException getSystemException() {
    // Built once and cached, so minor and completed are applied only on the first call.
    if (sysEx == null) {
        try {
            Class exClass = Class.forName(exClassName);
            // service context 14 carries the exception's detail message
            ServiceContext detMsgSC = getServiceContext(14) ;
            if (detMsgSC != null) {
                try {
                    CDRInputStream stream = new CDRInputStream(null,
                                                               detMsgSC.getContextData(),
                                                               detMsgSC.getContextData().length);
                    //
                    // peel off endian
                    //
                    stream.consumeEndian();
                    String detailMessage = stream.read_wstring();
                    // try to create the exception with the detail message
                    Class[] argClasses = {Class.forName("java.lang.String")};
                    Object[] msgArgs = {detailMessage};
                    // Needs a public constructor taking one String. Any failure here falls through
                    // to the no-argument constructor below.
                    sysEx = (SystemException) exClass.getConstructor(argClasses).newInstance(msgArgs);
                } catch (Throwable t) {
                    ORBRas.orbTrcLogger.trace(4104L, this,
                    "getSystemException:199", t.toString(),t);
                    // ThreadDeath is rethrown so a stopped thread is not swallowed by the catch.
                    if (t instanceof ThreadDeath) throw (ThreadDeath)t;
                }
            }
            if (sysEx == null) {
                // either not specified on the wire, or could not
                // reconstruct using the detail message.  Fall back to old
                // code
                sysEx = (SystemException) exClass.newInstance();
            }
        } catch (Throwable t) {
            ORBRas.orbTrcLogger.trace(4104L, this,
            "getSystemException:214", t.toString(),t);
            if (t instanceof ThreadDeath) throw (ThreadDeath)t;
            // Any failure to load or build the class ends here, including a null exClassName when
            // no system exception was read.
            throw new INTERNAL("BAD SystemException: " + exClassName, 1229125014, CompletionStatus.COMPLETED_MAYBE);
        }

      // The minor code and completion status from the wire overwrite whatever the constructor set.
      sysEx.minor = minorCode;
      sysEx.completed = completionStatus;
    }
    return sysEx;
  }
  
  /* This writes the Reply Message on the wire.  It honors the 
   * protocol version and byte order of the stream it is written to.
   * For GIOP 1.2 the stream must be a CDR stream.
   */
  public void write(OutputStream strm) throws SystemException {
    CDROutputStream cdrStream = null;
    
    super.write(strm);
    
    // GIOP 1.0/1.1 writes contexts, then request id, then status. GIOP 1.2 writes request id and
    // status first, then contexts.
    if (preGIOP12()){
        com.ibm.CORBA.iiop.ServiceContext[] serviceCtx = getServiceContextList();
        if (serviceCtx != null) {
          strm.write_long(serviceCtx.length);
          for (int i = 0; i < serviceCtx.length; i++){
              ((com.ibm.rmi.ServiceContext)serviceCtx[i]).write(strm);
          }
        } else strm.write_long(0);
      
        strm.write_long(requestId);
        strm.write_long(status);
    } else {
        strm.write_long(requestId);
        strm.write_long(status);

        com.ibm.CORBA.iiop.ServiceContext[] serviceCtx = getServiceContextList();
        if (serviceCtx != null) {
          strm.write_long(serviceCtx.length);
          for (int i = 0; i < serviceCtx.length; i++){
              ((com.ibm.rmi.ServiceContext)serviceCtx[i]).write(strm);
            }
        } else strm.write_long(0);
        
        // GIOP 1.2 needs a CDROutputStream; any other stream type fails this cast.
        cdrStream = (CDROutputStream) strm;        
        // align the start of the body on an 8 byte boundary
        cdrStream.alignAndReserve(8,0);
    }   
    setHeaderWritten(true);
  }
  
  /* This reads the Reply Message from the wire.  It honors the 
   * protocol version and byte order of the stream it is read from.
   */
  public void read(InputStream strm) throws SystemException {
    CDRInputStream cdrStream = null;
    if (preGIOP12()){
      com.ibm.rmi.ServiceContext[] serviceCtx = null;
      int numCtx = strm.read_long();
      // reject counts larger than the stream to prevent excessive memory allocation
      if (numCtx < 0 || numCtx > ((CDRInputStream)strm).getSize()) {
        throw new MARSHAL(
            "Encountered malformed request while reading reply message (1)", 
            1229126026, CompletionStatus.COMPLETED_NO);
      }
      serviceCtx = new com.ibm.rmi.ServiceContext[numCtx];
      for (int i = 0; i < serviceCtx.length; i++) {
          serviceCtx[i] = new com.ibm.rmi.ServiceContext();
          serviceCtx[i].read(strm);
        }  
        setServiceContextList(serviceCtx);
    
        requestId = strm.read_long();
        status = strm.read_long();
    } else {
      status = strm.read_long();
      // Only the 1.2 path folds LOCATION_FORWARD_PERM into LOCATION_FORWARD, so both are handled
      // by the forward branch below.
      if (status == LOCATION_FORWARD_PERM) {
          status = LOCATION_FORWARD;
      }
      com.ibm.rmi.ServiceContext[] serviceCtx;
      int numCtx = strm.read_long();
      if (numCtx < 0 || numCtx > ((CDRInputStream)strm).getSize()) {
          throw new MARSHAL(
              "Encountered malformed request while reading reply message (2)",
              1229126027, CompletionStatus.COMPLETED_NO);
      }
      // An allocation that still fails is reported as MARSHAL instead of an Error.
      try {
          serviceCtx = new com.ibm.rmi.ServiceContext[numCtx];
      } catch (java.lang.OutOfMemoryError e) {
          throw new MARSHAL(
              "Encountered malformed request while reading reply message (2)",
              1229126027, CompletionStatus.COMPLETED_NO);
      }
      for (int i = 0; i < serviceCtx.length; i++) {
          serviceCtx[i] = new com.ibm.rmi.ServiceContext();
          serviceCtx[i].read(strm);
      }
      setServiceContextList(serviceCtx);
      cdrStream = (CDRInputStream) strm;
      // Skips to the same 8-byte boundary that write() reserves before the body.
      cdrStream.alignAndCheck(8, 0);
    } //End 1.2
    
   
    if (status == SYSTEM_EXCEPTION) {
      // The wire carries a repository id, which is converted to a class name for
      // getSystemException.
      exClassName = Utility.classNameOf(strm.read_string());
      minorCode = strm.read_long();
      
      int cs = strm.read_long();
      // Wire values 0, 1 and 2 map to YES, NO and MAYBE. Any other value throws INTERNAL.
      switch (cs) {
        case 0 : completionStatus = CompletionStatus.COMPLETED_YES; break;
        case 1 : completionStatus = CompletionStatus.COMPLETED_NO; break;
        case 2 : completionStatus = CompletionStatus.COMPLETED_MAYBE; break;
        default: throw new INTERNAL("BAD completion status: " + cs, 1229125015, CompletionStatus.COMPLETED_MAYBE);
      } // switch   

    } else if (status == USER_EXCEPTION) {
        // Peeked, not consumed, so the id is still on the stream when the user exception body is
        // read later.
        exceptionId = ((IIOPInputStream)strm).peek_string();
    } else if (status == LOCATION_FORWARD) {
        ior = (IOR) com.ibm.CORBA.iiop.ORB.createIOR((com.ibm.CORBA.iiop.ORB)((CDRInputStream)strm).orb);    
        ior.read(strm);
    }else if (status == NEEDS_ADDRESSING_MODE) {
        addressingDisposition = strm.read_short();
        needsReAddressing = true;
    }
  }
}
