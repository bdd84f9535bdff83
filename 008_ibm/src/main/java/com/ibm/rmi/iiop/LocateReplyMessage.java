/*
 * Holds a GIOP LocateReply, either built with a request id and status for sending, or filled in by
 * read from an incoming stream. For version 1.2 and later, a status of 4 also carries the class
 * name, minor code and completion status from which getSystemException rebuilds the exception.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Represents a GIOP LocateReply Message.
 */
public final class LocateReplyMessage extends Message {

    /**
     * Constructor used before read; the type is not set here.
     */
    public LocateReplyMessage(byte major, byte minor) { super(major,minor); }

    public LocateReplyMessage(int requestID,
                              int status,
                              byte major, byte minor) {
        super(major,minor);
        setType(4);
        this.requestId = requestID;
        this.status = status;
    }

    int status;
    protected String exClassName;
    protected int minorCode;
    protected CompletionStatus completionStatus;

    public int getRequestStatus() {
        return status;
    }

    /**
     * Loads the class named by exClassName and calls its no-argument constructor, then copies in
     * the minor code and completion status that read parsed. Any failure, including a null name
     * when status was never 4, becomes INTERNAL; ThreadDeath is rethrown.
     */
    public SystemException getSystemException() {

        SystemException e;
        try {
            e = (SystemException) Class.forName(exClassName).newInstance();
        } catch(Throwable ex) {
            if(ex instanceof ThreadDeath)
                throw (ThreadDeath)ex;
            else if(ex instanceof java.lang.Exception)
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,"getSystemException:76",
                                              (Exception) ex);
            else
                ORBRas.orbTrcLogger.trace(4104L,
                                          this,"getSystemException:81",
                                          ex.toString(), ex);
            throw new INTERNAL("BAD SystemException: (2) "+exClassName,
            1229125019,CompletionStatus.COMPLETED_MAYBE);
        }

        e.minor = minorCode;
        e.completed = completionStatus;
        return e;
    }


    public void write(OutputStream os) throws SystemException {
        super.write(os);
        os.write_long(requestId);
        os.write_long(status);
        ((Message)this).setHeaderWritten(true);
    }

    public void read(InputStream input) throws SystemException
    {
        // Before GIOP 1.2 the request id follows the header here; from 1.2 on, IIOPInputStream
        // reads it before calling read.
        if(preGIOP12()) {
            requestId = input.read_long();
            status = input.read_long();
        } else {
            status = input.read_long();
            // status 3 is reported as 2
            if(status == 3)
                status = 2;
            // status 4 carries a system exception
            if(status == 4) {
                // The string is passed through Utility.classNameOf to get the name that
                // getSystemException loads.
                exClassName = Utility.classNameOf(input.read_string());
                minorCode = input.read_long();
                // CompletionStatus.from_int throws BAD_PARAM for a value outside its range.
                completionStatus = CompletionStatus.from_int((int)input.read_long());
            }
        }
    }
}
