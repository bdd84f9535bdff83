/*
 * Writes a GIOP message into a buffer and sends it on a connection, splitting long bodies into
 * fragments. When sendFragment is called, it flags the header as fragment-to-follow and hands the
 * stream to the connection. It then rewrites the same buffer as a type 7 fragment that starts with
 * the request id. The flags and firstMsgType track how far a fragmented send has got, so the two
 * cancel methods act only between the first and the last fragment.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;

/**
 * The output stream for IIOP.
 * Sends the stream in fragments.
 */
public class IIOPOutputStream extends CDROutputStream
                             implements com.ibm.CORBA.iiop.IIOPOutputStream {

    protected Connection conn;
    protected com.ibm.CORBA.iiop.Message msg;
    private IIOPOutputStream fIIOPOutputStream;

    boolean firstFragSent;
    boolean lastFragSent;
    boolean requestCancelled;
    /**
     * Type of the first fragment, saved because sendFragment later overwrites the header type with
     * 7; it stays -1 until a fragment has been sent.
     */
    int firstMsgType = -1;
    OutCallDesc call;

    public IIOPOutputStream(ORB orb, Connection conn) {
        super(orb);
        this.conn = conn;
    }

    public IIOPOutputStream(ORB orb, Connection conn,
                            byte major, byte minor) {
        super(orb);
        setGIOPVersion(major, minor, false);
        this.conn = conn;
    }

    public IIOPOutputStream(IIOPInputStream in) {
        super(in.orb);
        setGIOPVersion(in.getGIOPMajor(),
                       in.getGIOPMinor(),
                       false );
       conn = in.getConnection();
    }

    public final Connection getConnection() {
        return conn;
    }
    public final void setConnection(Connection conn) {
        this.conn = conn;
    }
    public final com.ibm.CORBA.iiop.Message getMessage() {
        return msg;
    }
    public final void setMessage(com.ibm.CORBA.iiop.Message msg) {
        this.msg = msg;
    }

    public void lastFragSent(){
        lastFragSent = true;
    }
    public boolean isFirstFragSent(){
        return firstFragSent;
    }
    public void setCall(OutCallDesc call){
        this.call = call;
    }
    public OutCallDesc getCall(){
        return call;
    }


    protected void sendFragment() {

        // The net change is size minus 16: a 1024-byte fragment adds 1008, matching the 12-byte
        // header and 4-byte request id that open the next fragment.
        offset += size; // add previous fragment size
        offset -= 16; // header of the next fragment
        // The size is set to fragSize right before the send; writeTo, for one, stores size in the
        // header and writes exactly that many bytes.
        size = fragSize;
        // The flag is set in buf for the send and cleared right after, so a fragment is sent as
        // the last one unless another sendFragment follows.
        msg.setFragmentToFollow(buf,true);

        try {
            getConnection().sendFragment(this,msg.getRequestId(),msg.getType(),firstFragSent);
            if(!firstFragSent) {
                firstMsgType = msg.getType();
                firstFragSent = true;
            }
        } catch(Exception e) {
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,"sendFragment:146",e);
            throw new MARSHAL("Error sending fragment",1229125820,CompletionStatus.COMPLETED_NO);
        }

        msg.setFragmentToFollow(buf,false);
        // Rewinds to just past the 12-byte header so the buffer is refilled for the next fragment,
        // starting with the request id.
        size = 12;

        // following fragments are of type 7 (Fragment)
        msg.setType(7,buf);
        write_long(msg.getRequestId(),false);
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,"sendFragment:168","reqId "+msg.getRequestId()+" next fragment offset_hex "+
                                      Integer.toHexString(get_offset()));
    }

    protected void cancelRequest(){
        // Nothing is sent unless a fragment has gone out, the last one has not, and no cancel was
        // sent yet.
        if(!firstFragSent || lastFragSent || requestCancelled)
            return;
        // only requests and locate requests can be cancelled
        if(firstMsgType == 0 ||
           firstMsgType == 3) {
            // The buffer is reused for a header of type 2 plus the request id, with no fragment
            // flag; for any other first type the method returns without sending.
            msg.setType(2,buf);
            size = 12;
            write_long(msg.getRequestId());
            msg.setFragmentToFollow(buf,false);
            try {
                getConnection().sendFragment(this,msg.getRequestId(),msg.getType(),firstFragSent);
                // The flag is set only after a successful send; on failure MARSHAL is thrown and
                // the flag stays false.
                requestCancelled = true;
            } catch(Exception e) {
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,"cancelRequest:200",e);
                throw new MARSHAL("Error sending cancel request",1229125821,CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Sends a closing type 7 fragment holding only the request id. Send errors are only logged;
     * past the guard, requestCancelled is always set and CancelRequestException always thrown, so
     * marshalling stops.
     */
    protected void cancelReply(){
        if(!firstFragSent || lastFragSent || requestCancelled)
            return;
        msg.setType(7,buf);
        size = 12;
        write_long(msg.getRequestId());
        msg.setFragmentToFollow(buf,false);
        try {
            getConnection().sendFragment(this,msg.getRequestId(),msg.getType(),firstFragSent);
        } catch(Exception e) {
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,"cancelReply:231",e);
        }
        requestCancelled = true;
        throw new CancelRequestException();
    }

    public void writeTo(OutputStream os)
        throws IOException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,"writeTo:254");
        msg.setSize(getBuffer(),size);

        if(((ORB)orb).CommTraceIsEnabled()) {
            boolean dumpMsgHeader = true;
            int type = msg.getType();
            if(!firstFragSent &&
               !(((Message)msg).headerWritten()) &&
               (type == 0 ||
                type == 3 ||
                type == 1 ||
                type == 4))
                dumpMsgHeader = false;
            Trace.dump(Utility.getMessage("Trace.outGoing"),
                       dumpMsgHeader,
                       true,
                       getBuffer(),
                       size,
                       0,
                       (com.ibm.CORBA.iiop.ORB)orb,
                       ((GIOPConnection)conn).getSocket());
        }
        os.write(getBuffer(),0,size);
        conn.updateTimeStamp();

        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                      this,"writeTo:294");
    }

    /**
     * Reads back the first size bytes of this stream's buffer with the same byte order and message
     * object.
     */
    public InputStream create_input_stream(){
        return new IIOPInputStream((ORB)orb,
                                   getBuffer(),
                                   size,
                                   littleEndian,
                                   msg);
    }

}
