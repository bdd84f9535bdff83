package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;

/**
 * A User to user entity that encapsulates all the elements of an OMG-standard GIOP/IIOP/GIOP1.2
 * Reply Message.
 * 
 * A ReplyMessage may be of the following type:
 * <ul>
 * <li>NO_EXCEPTION (Normal Reply)
 * <li>SYSTEM_EXCEPTION
 * <li>USER_EXCEPTION
 * <li>LOCATION_FORWARD
 * <li>NEEDS_ADDRESSING_MODE
 * </ul>
 */
public final class ReplyMessage extends Message {
    private static final String CLASS = ReplyMessage.class.getName();

    // List of service contexts for a reply message.
    private ServiceContextList serviceContexts = new ServiceContextList();
    protected int status;
    protected String exceptionId;
    protected String exClassName;
    protected int minorCode;
    protected CompletionStatus completionStatus;

    // Addressing disposition requested by a NEEDS_ADDRESSING_MODE reply, -1 if none
    protected short addressingDisposition = (short) -1;

    // CORBA object (may exist only if status is Location Forward)
    protected IOR ior;
    protected boolean needsReAddressing;
    private SystemException sysEx = null;
    private Exception usrEx = null;

    public final static int NO_EXCEPTION = 0;
    public final static int USER_EXCEPTION = 1;
    public final static int SYSTEM_EXCEPTION = 2;
    public final static int LOCATION_FORWARD = 3;
    public final static int LOCATION_FORWARD_PERM = 4;
    public final static int NEEDS_ADDRESSING_MODE = 5;

    /**
     * Constructor for a <code>ReplyMessage</code> object. Use for client side.
     * 
     * @param gv
     *            the GIOP version of this <code>ReplyMessage</code> object.
     * @param bo
     *            the GIOP FLAGS of this <code>ReplyMessage</code> object.
     */

    public ReplyMessage(byte gv, byte bo) {
        super(gv, bo);
    }

    /**
     * Second, one step constructor for a <code>ReplyMessage</code> object
     * 
     * @param msg
     *            the service context entries.
     *            <p>
     * @param requestId
     *            the Request ID to which this Reply is associated.
     *            <p>
     * @param status
     *            the reply status.
     *            <p>
     * @param gv
     *            the GIOP version of this <code>ReplyMessage</code> object.
     *            <p>
     * @param bo
     *            the GIOP FLAGS of this <code>ReplyMessage</code> object.
     */

    public ReplyMessage(ServiceContext[] msg, int requestId, int status, byte gv, byte bo) {
        super(gv, bo);
        setType(1);
        this.requestId = requestId;
        this.status = status;
        setServiceContextList(msg);
    }

    /**
     * Complete constructor for a <code>ReplyMessage</code> object.
     * 
     * @param msg
     *            the service context entries.
     *            <p>
     * @param requestId
     *            the Request ID to which this Reply is associated.
     *            <p>
     * @param status
     *            the reply status.
     *            <p>
     * @param exception
     *            the SystemException to be encapsulated in the reply.
     *            <p>
     * @param gv
     *            the GIOP version of this <code>ReplyMessage</code> object.
     *            <p>
     * @param bo
     *            the GIOP FLAGS of this <code>ReplyMessage</code> object.
     */

    public ReplyMessage(ServiceContext[] msg, int requestId, int status, SystemException exception, byte gv, byte bo) {
        this(msg, requestId, status, gv, bo);
        // Only the class name, minor code and completion status are kept. The exception object
        // itself is not stored; getSystemException rebuilds it.
        exClassName = exception.getClass().getName();
        minorCode = exception.minor;
        completionStatus = exception.completed;
    }

    /**
     * default constructor
     */
    public ReplyMessage() {
    }

    /**
     * @return the ServiceContext list
     */
    public ServiceContext[] getServiceContextList() {
        return serviceContexts.get();
    }

    /**
     * the set of the Service Context list for this <code>ReplyMessage</code> object
     * 
     * @param serviceContexts
     *            the service context entries
     */
    public void setServiceContextList(ServiceContext[] serviceContexts) {
        this.serviceContexts.set(serviceContexts);
    }

    /**
     * @return the ServiceContextList
     */
    public ServiceContextList getServiceContexts() {
        return serviceContexts;
    }

    /**
     * @param serviceContexts
     *            the new ServiceContextList
     */
    public void setServiceContexts(ServiceContextList serviceContexts) {
        this.serviceContexts = serviceContexts;
    }

    /**
     * @return a certain service context or null
     * @param id
     *            identifier of the service context
     */
    public ServiceContext getServiceContext(int id) {
        return serviceContexts.getServiceContext(id);
    }

    /**
     * @return <code>true</code> if successfully added a Service Context to the Service Context
     *         list, or <code>false</code> if Service Context already exists in the list and
     *         canReplace is <code>false</code>.
     * @param serviceContext
     *            a ServiceContext
     * @param canReplace
     *            flag indicating whether <code>ServiceContext</code> message should replace any
     *            existing message(s) with the same service context Id in the list
     */
    public boolean setServiceContext(ServiceContext serviceContext, boolean canReplace) {
        return serviceContexts.add(serviceContext, canReplace);
    }

    /**
     * @return the reply status. Valid ReplyMessages are:
     *         <ul>
     *         <li>NO_EXCEPTION (Normal Reply)
     *         <li>SYSTEM_EXCEPTION
     *         <li>USER_EXCEPTION
     *         <li>LOCATION_FORWARD
     *         <li>NEEDS_ADDRESSING_MODE
     *         </ul>
     */
    public int getReplyStatus() {
        return status;
    } // getReplyStatus

    /**
     * @return the string representing the user exception. Valid only in case exception is a user
     *         exception.
     */
    public String getExceptionId() {
        return exceptionId;
    }

    /**
     * @return the minor code of a system exception
     */
    public int getMinorCode() {
        return minorCode;
    }

    /**
     * @return the IOR from the Location Forward message
     */
    public IOR getIOR() {
        return ior;
    }

    public boolean needsReAddressing() {
        return needsReAddressing;
    }

    /**
     * @return the addressing disposition (valid only if needsReAddressing)
     */
    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    /**
     * Return the System exception from the Reply message
     */
    public SystemException getSystemException() {
        // The exception is built once and cached, so later calls return the same instance. If
        // building throws, nothing is cached and the next call tries again.
        if (sysEx == null)
            sysEx = _getSystemException();
        return sysEx;
    }

    /**
     * @return the User Exception from the Reply message
     */
    public Exception getUserException() {
        // The same lazy caching as getSystemException.
        if (usrEx == null)
            usrEx = _getUserException();
        return usrEx;
    }

    /** parameter types of an exception constructor taking a message string **/
    private static final Class[] stringParam = { String.class };

    /** private version of getUserException **/
    private Exception _getUserException() {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, exClassName, CLASS, "_getUserException236"); //$NON-NLS-1$

        Exception result = null;
        try {
            Class exceptionClass = null;
            try {
                // A user exception whose id resolved to no class becomes the unknown-exception
                // substitute instead of failing.
                if (exClassName == null) {
                    return Utility.getUnknownForUserException();
                }
                exceptionClass = Util.loadClass(exClassName, null, null);
            } catch (ClassNotFoundException cnfe) {
                if (Trc.enabled())
                    Trc.warn(cnfe.toString(), CLASS, "_getUserException251"); //$NON-NLS-1$
                return Utility.getUnknownForUserException();
            }

            // First, try the constructor taking a message string
            try {
                // The message-string constructor is tried first with an empty string. Any failure
                // falls back to the no-arg constructor, and ThreadDeath is rethrown so a thread
                // stop is not swallowed.
                Object[] args = { "" }; //$NON-NLS-1$
                result = (Exception) exceptionClass.getConstructor(stringParam).newInstance(args);

            } catch (Throwable t) {
                if (Trc.enabled())
                    Trc.warn(t.toString(), t, CLASS, "_getUserException268"); //$NON-NLS-1$
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath) t;
            }
            if (result == null) {
                // Default constructor w/ no args
                result = (Exception) exceptionClass.newInstance();
            }
        } catch (Throwable t) {
            // If both constructors fail, the failure is reported as INTERNAL, COMPLETED_MAYBE.
            // ThreadDeath is again passed through unchanged.
            if (Trc.enabled())
                Trc.warn(t.toString(), t, CLASS, "_getUserException283"); //$NON-NLS-1$
            if (t instanceof ThreadDeath)
                throw (ThreadDeath) t;

            throw new INTERNAL("BAD SystemException: " + exClassName, 1229125014,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS, "_getUserException294"); //$NON-NLS-1$
        return result;
    }

    /** private version of getSystemException **/
    private SystemException _getSystemException() {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, exClassName, CLASS, "_getSystemException304"); //$NON-NLS-1$

        SystemException result = null;
        try {
            Class exceptionClass = null;
            try {
                exceptionClass = Util.loadClass(exClassName, null, null);
            } catch (ClassNotFoundException cnfe) {
                if (Trc.enabled())
                    Trc.warn(cnfe.toString(), CLASS, "_getSystemException316"); //$NON-NLS-1$
                // An unloadable exception class still yields an exception, as UNKNOWN, carrying
                // the minor code and completion status from the reply.
                exceptionClass = UNKNOWN.class;
            }
            exceptionClass = exceptionClass.asSubclass(SystemException.class);

            // First, try to read a string from the exception

            ServiceContext sc;
            // If the service context with id 14 is present, its data is decoded as an
            // encapsulation: the endian flag comes first, then a wide string used as the exception
            // message. Any failure falls back to the no-arg constructor below.
            sc = getServiceContext(14);
            if (sc != null) {
                try {
                    final byte[] contextData = sc.getContextData();
                    // we are recreating the encapsulation here
                    EncoderInputStream in = (EncoderInputStream) AccessController.doPrivileged(new PrivilegedAction() {
                        public Object run() {
                            return new EncoderInputStream((org.omg.CORBA.ORB) null, contextData, contextData.length);
                        };
                    });
                    in.consumeEndian();
                    String msg = in.read_wstring();
                    Object[] args = { msg };
                    result = (SystemException) exceptionClass.getConstructor(stringParam).newInstance(args);
                } catch (Throwable t) {
                    if (Trc.enabled())
                        Trc.warn(t.toString(), t, CLASS, "_getSystemException349"); //$NON-NLS-1$
                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath) t;
                }
            }
            if (result == null) {
                // Default constructor w/ no args
                result = (SystemException) exceptionClass.newInstance();
            }
        } catch (Throwable t) {
            if (Trc.enabled())
                Trc.warn(t.toString(), t, CLASS, "_getSystemException363"); //$NON-NLS-1$
            if (t instanceof ThreadDeath)
                throw (ThreadDeath) t;

            throw new INTERNAL("BAD SystemException: " + exClassName, 1229125014,
                    CompletionStatus.COMPLETED_MAYBE);
        }

        // The minor code and completion status from the reply always overwrite whatever the
        // constructor set.
        result.minor = minorCode;
        result.completed = completionStatus;

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, result.toString(), CLASS, "_getSystemException376"); //$NON-NLS-1$
        return result;
    }

    //
    // ----------------------------------------------------------------------------------------------------
    // Methods that are part of Message overriding
    // ----------------------------------------------------------------------------------------------------
    //
    /**
     * Creates a <code>GIOPMessageContext</code> object that is specific to a <code>ReplyMessage</code>
     * object.
     * 
     * @param in
     *            the input stream from which the GIOP continues parsing.
     *            <p>
     * @return the new <code>GIOPMessageContext</code> object.
     * @see GIOPReplyContext
     */
    public GIOPMessageContext flushToMessageContext(ByteBuffer in) throws Exception {
        msgContext = new GIOPReplyContext(this, in);
        return msgContext;
    }

    /**
     * Creates a <code>GIOPMessageContext</code> object that is specific to a <code>ReplyMessage</code>
     * object.
     * 
     * @param in
     *            the input stream from which the GIOP continues parsing.
     *            <p>
     * @return the new <code>GIOPMessageContext</code> object.
     * @see GIOPReplyContext
     */
    public GIOPMessageContext createMessageContext(WsByteBuffer[] in) throws Exception {
        msgContext = new GIOPReplyContext(this, in, getBodyOffset());
        return msgContext;
    }

    /**
     * Returns true when alignToWordBoundary(offset) is not a multiple of 8. For example, a result
     * of 12 needs an alignment context and a result of 16 does not.
     */
    private boolean needAlignmentContext(int offset) {

        if (alignToWordBoundary(offset) % 8 == 0) {
            return false;
        } else
            return true;
    }

    /**
     * Write the <code>ReplyMessage</code> object to output stream as per GIOP1.2 format.
     * 
     * @param out
     *            the output stream to which the <code>ReplyMessage</code> is written.
     */
    public void write(EncoderOutputStream out) throws SystemException {
        Object placeHolder = null;

        super.write(out);
        // The stream mode is switched to 1 for the header and restored at the end, so callers get
        // their own mode back after a normal return.
        byte saveMode = out.getMode();

        // GIOP1.2 stuff
        out.setMode((byte) 1);

        // The field order depends on the version. GIOP 1.0 and 1.1 use contexts, request id,
        // status. GIOP 1.2 uses request id, status, contexts. read must follow the same order.
        if (preGIOP12()) {

            ServiceContext[] serviceContexts = getServiceContextList();

            if (serviceContexts != null) {
                // The count is written through a placeholder so that, if an alignment context is
                // appended afterwards, the count can be rewritten as length + 1.
                placeHolder = out.writePlaceHolderLong(serviceContexts.length);
                for (int i = 0; i < serviceContexts.length; i++) {
                    ((com.ibm.rmi.ServiceContext) serviceContexts[i]).write(out);
                }

                if (needAlignmentContext(out.get_offset()))
                    addAlignmentContext(out, serviceContexts.length + 1, placeHolder);
            } else {
                out.write_long(0);
            }
            out.write_long(requestId);
            out.write_long(status);
        }

        else {
            out.write_long(requestId);

            out.write_long(status);

            ServiceContext[] serviceContexts = getServiceContextList();

            if (serviceContexts != null) {

                out.write_long(serviceContexts.length);

                for (int i = 0; i < serviceContexts.length; i++) {
                    ((com.ibm.rmi.ServiceContext) serviceContexts[i]).write(out);
                }
            } else {

                out.write_long(0);
            }
            // Unlike the pre-1.2 path, no alignment context is added. Padding before the body is
            // left pending on the stream.
            out.setPaddingPending();
        }

        setHeaderWritten(true);

        if (Trc.enabled())
            Trc.info(Trc.FINEST, "offset = " + getWriteOffset(), CLASS, "write486"); //$NON-NLS-1$ //$NON-NLS-2$

        // Done GIOP 1.2 stuff
        out.setMode(saveMode);
    } // write

    /**
     * Read the <code>ReplyMessage</code> object from input stream as per GIOP1.2 format.
     * 
     * @param io
     *            the input stream from which the <code>ReplyMessage</code> is read
     */
    public void read(InputStream io) throws SystemException {

        com.ibm.rmi.ServiceContext[] sct = null;
        int contextCount = 0;

        EncoderInputStream in = (EncoderInputStream) io;

        // GOP1.2 stuff

        byte saveMode = in.getMode();
        // The same save-and-restore of the stream mode as in write.
        in.setMode((byte) 1);

        if (preGIOP12()) {
            contextCount = io.read_long();
            // In GIOP 1.0 and 1.1 the count is rejected if negative or larger than the whole
            // stream, so a corrupt length cannot drive a huge array allocation. The reply fails
            // with MARSHAL, COMPLETED_NO.
            if (contextCount < 0 || contextCount > ((EncoderInputStream) io).getSize()) {
                throw new MARSHAL(
                                  "Encountered malformed request while reading reply message (1)",
                                  1229126026,
                                  CompletionStatus.COMPLETED_NO);
            }
            com.ibm.rmi.ServiceContext[] serviceContexts = new com.ibm.rmi.ServiceContext[contextCount];
            for (int i = 0; i < serviceContexts.length; i++) {
                serviceContexts[i] = new com.ibm.rmi.ServiceContext();
                serviceContexts[i].read(io);
            }

            setServiceContextList(serviceContexts);

            requestId = io.read_long();
            status = io.read_long();
        } else {
            // In GIOP 1.2 the request id comes before the status, but it is read here only from an
            // EncoderInputHandler. Otherwise requestId keeps its current value and the first long
            // is taken as the status.
            if (io instanceof EncoderInputHandler) {
                requestId = io.read_long();
            }

            status = io.read_long();
            // LOCATION_FORWARD_PERM is folded into LOCATION_FORWARD so the IOR branch below
            // handles both. The permanent flag is not kept, so writeExternal never sees status 4.
            if (status == LOCATION_FORWARD_PERM)
                status = LOCATION_FORWARD;

            try {
                int count = io.read_long(); // length
                // This is the same bound for GIOP 1.2. A count of zero is accepted and yields an
                // empty service context list.
                if (count < 0 || count > in.getSize()) {
                    throw new MARSHAL(
                                      "Encountered malformed request while reading reply message (2)",
                                      1229126027,
                                      CompletionStatus.COMPLETED_NO);
                }
                sct = new com.ibm.rmi.ServiceContext[count];

            }

            catch (OutOfMemoryError e) {
                // An allocation that still fails within the size bound is reported as the same
                // malformed-message MARSHAL instead of escaping as an Error.
                throw new MARSHAL(
                                  "Encountered malformed request while reading reply message (2)",
                                  1229126027,
                                  CompletionStatus.COMPLETED_NO);
            }

            for (int i = 0; i < sct.length; i++) {
                sct[i] = new com.ibm.rmi.ServiceContext();
                sct[i].read(io);
            }
            setServiceContextList(sct);

            // In GIOP 1.2 the body starts on an 8-byte boundary after the service contexts. When
            // nothing follows the header, the alignment is skipped.
            if (!(in.isAtEnd()))
                in.alignAndCheck(Aligner.EIGHT, 8, 0);
        }
        if (status == SYSTEM_EXCEPTION) {
            exClassName = Utility.classNameOf(io.read_string());

            minorCode = io.read_long();
            // Despite its name, minor holds the completion status. The minor code was read on the
            // line above. The values 0, 1 and 2 map to YES, NO and MAYBE, and any other value is
            // rejected with INTERNAL.
            int minor = io.read_long();
            switch (minor) {
                case 0:
                    completionStatus = CompletionStatus.COMPLETED_YES;
                    break;
                case 1:
                    completionStatus = CompletionStatus.COMPLETED_NO;
                    break;
                case 2:
                    completionStatus = CompletionStatus.COMPLETED_MAYBE;
                    break;
                default:
                    throw new INTERNAL("BAD completion status: " + minor, 1229125015,
                            CompletionStatus.COMPLETED_MAYBE);
            }

        } else if (status == USER_EXCEPTION) {
            // If the id names no loadable class, exClassName stays null on a freshly read reply.
            // _getUserException then returns the unknown-exception substitute.
            exceptionId = in.peekUserExceptionId();
            try {
                exClassName = RepositoryId.get(exceptionId).getClassFromType().getName();
            } catch (ClassNotFoundException e) {
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, e, CLASS, "read:578");
            }
        } else if (status == LOCATION_FORWARD) {
            // when status == LOCATION_FORWARD,
            // extract the IOR embedded in the message
            ior = (IOR) com.ibm.CORBA.iiop.ORB.createIOR((com.ibm.CORBA.iiop.ORB) in.getOrb());
            ior.read(io);
        } else if (status == NEEDS_ADDRESSING_MODE) {
            // A NEEDS_ADDRESSING_MODE reply carries only a short disposition. The flag is set so
            // callers can test needsReAddressing() instead of comparing status.
            addressingDisposition = ((EncoderInputStream) io).read_short();
            needsReAddressing = true;
        }
        // This records where the body begins, after any exception, IOR or disposition data read
        // above. createMessageContext starts parsing from this offset.
        setBodyOffset(in.get_offset());

        if (Trc.enabled())
            Trc.info(Trc.FINEST, this + " bodyOffset =" + bodyOffset, CLASS, "read598"); //$NON-NLS-1$ //$NON-NLS-2$

        // Done GOP1.2 stuff
        in.setMode(saveMode);
    } // read

    /**
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws java.io.IOException {
        // Only the fields relevant to the status are written after the contexts and status.
        // readExternal must read them back in exactly this order.
        super.writeExternal(out);
        // This is not part of the real GIOP message, but it is useful to
        // save in client.
        out.writeObject(serviceContexts);
        out.writeInt(status);
        if (status == SYSTEM_EXCEPTION) {
            out.writeObject(exClassName);
            out.writeInt(minorCode);
            out.writeObject(completionStatus);
        } else if (status == USER_EXCEPTION) {
            out.writeObject(exceptionId);
        }
        // when status == LOCATION_FORWARD,
        // save the IOR embedded in the message
        else if (status == LOCATION_FORWARD) {
            writeIOR(out, ior);
        } else if (status == NEEDS_ADDRESSING_MODE) {
            out.writeShort(addressingDisposition);
        }
    }

    /**
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // This is not part of the real GIOP message, but it is useful to
        // save in client.
        serviceContexts = (ServiceContextList) in.readObject();
        status = in.readInt();

        if (status == SYSTEM_EXCEPTION) {
            exClassName = (String) in.readObject();
            minorCode = in.readInt();
            completionStatus = (CompletionStatus) in.readObject();
        } else if (status == USER_EXCEPTION) {
            exceptionId = (String) in.readObject();
        } else if (status == LOCATION_FORWARD) {
            ior = (IOR) readIOR(in);
        } else if (status == NEEDS_ADDRESSING_MODE) {
            addressingDisposition = in.readShort();
            // needsReAddressing is not serialized. It is restored from the status, as in read.
            needsReAddressing = true;
        }
    }

}
