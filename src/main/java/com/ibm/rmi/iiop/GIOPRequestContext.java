/*
 * Wraps a GIOP request message as a message context, exposing the initial, target and current
 * IORs, object keys and service contexts. Its setters write changes through to the underlying
 * RequestMessage, so the context and the message stay in step. One constructor takes both object
 * keys from IOR profiles, and the other takes the key from the message itself. Both constructors
 * also capture the bytes of service context 6 once, when the object is built. After
 * deserialization, readExternal restores the request message reference from the superclass.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.ByteBufferUtils;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;

import java.io.IOException;
import java.io.ObjectInput;

public final class GIOPRequestContext extends GIOPMessageContextBase implements GIOPMessageContext, TCPWriteCompletedCallback {
  private static final String CLASS = GIOPRequestContext.class.getName();
  private RequestMessage reqMsg;
  private WsByteBuffer[] sendingContextBytes = null;

  /**
   * Object keys are read from the profiles of the initial IOR and the request IOR, so both IORs
   * must be non-null with a profile. initSendingContextBytes runs last because it reads from
   * reqMsg.
   */
  public GIOPRequestContext(RequestMessage reqMsg, ByteBuffer byteBuffer) throws Exception {
    super(reqMsg, byteBuffer);

    this.reqMsg = reqMsg;
    this.initialIOR = reqMsg.getInitialIOR();
    this.targetIOR = reqMsg.getIOR();
    this.currentIOR = this.targetIOR;
    this.initialObjectKey = this.initialIOR.getProfile().getObjectKeyObject();
    this.targetObjectKey = this.targetIOR.getProfile().getObjectKeyObject();
    this.initSendingContextBytes();
  }

  /**
   * In this form the target is the initial IOR, and the object key comes from the message rather
   * than from an IOR profile; the current IOR starts out as the target IOR.
   */
  public GIOPRequestContext(RequestMessage reqMsg, WsByteBuffer[] byteBuffer, int type) {
    super(reqMsg, byteBuffer, type);

    this.reqMsg = reqMsg;
    this.initialIOR = reqMsg.getInitialIOR();
    this.targetIOR = this.initialIOR;
    this.currentIOR = this.targetIOR;
    this.initialObjectKey = reqMsg.getObjectKeyObject();
    this.targetObjectKey = this.initialObjectKey;
    this.initSendingContextBytes();
  }

  /**
   * Leaves every field unset; readExternal later fills reqMsg from the deserialized superclass
   * state.
   */
  public GIOPRequestContext() {
  }

  /**
   * If the message has no service context 6, sendingContextBytes is left as it is. A
   * com.ibm.rmi.ServiceContext hands over its own buffer array. Any other kind has its raw data
   * wrapped as a single-element buffer array.
   */
  private void initSendingContextBytes() {
    ServiceContext serviceContext = this.reqMsg.getServiceContext(6);
    if (serviceContext != null) {
      if (serviceContext instanceof com.ibm.rmi.ServiceContext) {
        this.sendingContextBytes = ((com.ibm.rmi.ServiceContext)serviceContext).getContextBuffer();
      } else {
        byte[] contextData = serviceContext.getContextData();
        this.sendingContextBytes = new WsByteBuffer[]{ByteBufferUtils.fastWrap(contextData, 0, contextData.length, true)};
      }
    }

  }

  public boolean isRequest() {
    return true;
  }

  public boolean isResponseExpected() {
    return this.reqMsg.isResponseExpected();
  }

  public com.ibm.CORBA.iiop.Message getMessage() {
    if (Trc.enabled()) {
      Trc.info(Trc.FINEST, "msg = " + this.reqMsg, CLASS, "getMessage145");
    }

    return this.reqMsg;
  }

  public ObjectKey getInitialObjectKeyObject() {
    return this.initialObjectKey;
  }

  public ObjectKey getObjectKeyObject() {
    return this.targetObjectKey;
  }

  /**
   * Updates both the message and the cached target key, so getObjectKeyObject matches what the
   * message carries. The initial key is never changed.
   */
  public void setObjectKeyObject(ObjectKey objectKey) throws UnsupportedOperationException {
    if (Trc.enabled()) {
      Trc.warn("ObjectKey changed from " + this.targetObjectKey + " to  " + objectKey, CLASS, "setObjectKeyObject175");
    }

    this.reqMsg.setObjectKey(objectKey);
    this.targetObjectKey = objectKey;
  }

  public IOR getInitialIOR() {
    return this.initialIOR;
  }

  public IOR getTargetIOR() {
    return this.targetIOR;
  }

  public IOR getCurrentIOR() {
    return this.currentIOR;
  }

  /**
   * Allowed only when a target IOR exists; otherwise it throws and reports the message's
   * addressing disposition. The argument must be a com.ibm.rmi.IOR, because it is cast before
   * being handed to the message.
   */
  public void setCurrentIOR(IOR ior) throws UnsupportedOperationException {
    if (this.targetIOR != null) {
      if (Trc.enabled()) {
        Trc.warn("currentIOR changed from " + this.currentIOR + " to " + ior, CLASS, "setCurrentIOR217");
      }

      this.currentIOR = ior;
      this.reqMsg.setIOR((com.ibm.rmi.IOR)ior);
    } else {
      throw new UnsupportedOperationException("IOR cannot be set for Target Discrimination" + this.reqMsg.getAddressingDisposition());
    }
  }

  public ServiceContextList getServiceContexts() throws UnsupportedOperationException {
    return this.reqMsg.getServiceContexts();
  }

  public void setServiceContexts(ServiceContextList list) throws UnsupportedOperationException {
    this.reqMsg.setServiceContexts((com.ibm.rmi.iiop.ServiceContextList)list);
  }

  /**
   * Must run after super.readExternal, which is what makes super.getMessage return the
   * deserialized request.
   */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
    this.reqMsg = (RequestMessage)super.getMessage();
  }

  public WsByteBuffer[] getSendingContextBytes() throws UnsupportedOperationException {
    return this.sendingContextBytes;
  }

  /**
   * Replaces only the cached buffers; the service context held in the message is left unchanged.
   */
  public void setSendingContextBytes(WsByteBuffer[] buffer) {
    this.sendingContextBytes = buffer;
  }
}
