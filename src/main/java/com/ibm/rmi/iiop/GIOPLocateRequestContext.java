package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * LocateRequest message context: like a request's, it names the target (initial, target and
 * current IOR and their object keys) and keeps them in step with the LocateRequestMessage. A
 * LocateRequest always expects its LocateReply.
 */
public final class GIOPLocateRequestContext extends GIOPMessageContextBase implements GIOPMessageContext {
  private static final String CLASS = GIOPLocateRequestContext.class.getName();
  private LocateRequestMessage locMsg;

  /** A LocateRequest being sent, to the message's IOR. */
  public GIOPLocateRequestContext(LocateRequestMessage locMsg, ByteBuffer byteBuffer) throws Exception {
    super(locMsg, byteBuffer);
    this.locMsg = locMsg;
    this.initialIOR = locMsg.getInitialIOR();
    this.targetIOR = locMsg.getIOR();
    this.currentIOR = this.targetIOR;
    this.initialObjectKey = this.initialIOR != null ? this.initialIOR.getProfile().getObjectKeyObject()
                                                    : locMsg.getObjectKeyObject();
    this.targetObjectKey = locMsg.getObjectKeyObject();
  }

  /** A LocateRequest received: the target is known only by the object key it carries. */
  public GIOPLocateRequestContext(LocateRequestMessage locMsg, WsByteBuffer[] byteBuffer, int type) {
    super(locMsg, byteBuffer, type);
    this.locMsg = locMsg;
    this.initialIOR = locMsg.getInitialIOR();
    this.targetIOR = this.initialIOR;
    this.currentIOR = this.targetIOR;
    this.initialObjectKey = locMsg.getObjectKeyObject();
    this.targetObjectKey = this.initialObjectKey;
  }

  public GIOPLocateRequestContext() {
  }

  public boolean isResponseExpected() {
    return true;
  }

  public com.ibm.CORBA.iiop.Message getMessage() {
    if (Trc.enabled()) {
      Trc.info(Trc.FINEST, "msg = " + locMsg, CLASS, "getMessage");
    }
    return locMsg;
  }

  public ObjectKey getInitialObjectKeyObject() {
    return initialObjectKey;
  }

  public ObjectKey getObjectKeyObject() {
    return targetObjectKey;
  }

  public void setObjectKeyObject(ObjectKey objectKey) {
    if (Trc.enabled()) {
      Trc.warn("ObjectKey changed from " + targetObjectKey + " to  " + objectKey, CLASS, "setObjectKeyObject");
    }
    locMsg.setObjectKeyObject(objectKey);
    targetObjectKey = objectKey;
  }

  public IOR getInitialIOR() {
    return initialIOR;
  }

  public IOR getTargetIOR() {
    return targetIOR;
  }

  public IOR getCurrentIOR() {
    return currentIOR;
  }

  /** Only a LocateRequest addressed by IOR can be pointed at another one. */
  public void setCurrentIOR(IOR ior) throws UnsupportedOperationException {
    if (targetIOR != null) {
      if (Trc.enabled()) {
        Trc.warn("currentIOR changed from " + currentIOR + " to " + ior, CLASS, "setCurrentIOR");
      }
      currentIOR = ior;
      locMsg.setIOR(ior);
    } else {
      throw new UnsupportedOperationException("IOR cannot be set for Target Discrimination" + locMsg.getAddressingDisposition());
    }
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
    locMsg = (LocateRequestMessage) super.getMessage();
  }
}
