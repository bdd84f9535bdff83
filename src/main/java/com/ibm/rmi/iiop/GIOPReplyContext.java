package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.ByteBufferUtils;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * Reply-side message context. It gives the channels the reply's service contexts, the bytes of
 * the partner's codebase (SendingContextRunTime, service context 6) and, for a location
 * forward, the IOR the reply carries.
 */
public final class GIOPReplyContext extends GIOPMessageContextBase implements GIOPMessageContext {
  private static final String CLASS = GIOPReplyContext.class.getName();
  private ReplyMessage replyMsg;
  private WsByteBuffer[] sendingContextBytes = null;

  /** A reply being sent: its marshalled body is taken from byteBuffer. */
  public GIOPReplyContext(ReplyMessage replyMsg, ByteBuffer byteBuffer) throws Exception {
    super(replyMsg, byteBuffer);
    this.replyMsg = replyMsg;
    initSendingContextBytes();
  }

  /** A reply received: its body is in the buffers. */
  public GIOPReplyContext(ReplyMessage replyMsg, WsByteBuffer[] byteBuffer, int type) {
    super(replyMsg, byteBuffer, type);
    this.replyMsg = replyMsg;
    initSendingContextBytes();
  }

  public GIOPReplyContext() {
  }

  /** sendingContextBytes stays null when the reply has no service context 6. */
  private void initSendingContextBytes() {
    ServiceContext serviceContext = replyMsg.getServiceContext(6);
    if (serviceContext != null) {
      if (serviceContext instanceof com.ibm.rmi.ServiceContext) {
        sendingContextBytes = ((com.ibm.rmi.ServiceContext) serviceContext).getContextBuffer();
      } else {
        byte[] contextData = serviceContext.getContextData();
        sendingContextBytes = new WsByteBuffer[] { ByteBufferUtils.fastWrap(contextData, 0, contextData.length, true) };
      }
    }
  }

  public com.ibm.CORBA.iiop.Message getMessage() {
    if (Trc.enabled()) {
      Trc.info(Trc.FINEST, "msg = " + replyMsg, CLASS, "getMessage");
    }
    return replyMsg;
  }

  /** The IOR a LOCATION_FORWARD reply forwards to (null for other replies). */
  public IOR getCurrentIOR() {
    return replyMsg.getIOR();
  }

  public ServiceContextList getServiceContexts() {
    return replyMsg.getServiceContexts();
  }

  public void setServiceContexts(ServiceContextList list) {
    replyMsg.setServiceContexts((com.ibm.rmi.iiop.ServiceContextList) list);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
    replyMsg = (ReplyMessage) super.getMessage();
  }

  public WsByteBuffer[] getSendingContextBytes() {
    return sendingContextBytes;
  }

  public void setSendingContextBytes(WsByteBuffer[] buffer) {
    sendingContextBytes = buffer;
  }
}
