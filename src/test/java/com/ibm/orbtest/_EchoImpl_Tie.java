/*
 * Serves Echo calls that arrive over IIOP. The ORB hands _invoke an operation name and a request
 * stream; _invoke reads the arguments, calls the EchoImpl target and writes the result or an
 * EchoException into a reply made by the ResponseHandler. setTarget must run before the first
 * request, since _invoke calls the target without a null check. orb(ORB) connects the tie so it
 * can take requests, and deactivate undoes that. The repository ids and the exception id come from
 * _Echo_Stub, so both sides name the type and the exception alike.
 */
package com.ibm.orbtest;

import java.io.Serializable;
import java.rmi.Remote;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA_2_3.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/** The tie of EchoImpl, written as rmic -iiop writes one; Serializable as in _Echo_Stub. */
public class _EchoImpl_Tie extends ObjectImpl implements Tie {
    private EchoImpl target;

    public void setTarget(Remote t) {
        // The cast throws ClassCastException for any Remote that is not an EchoImpl; null passes
        // and leaves the target unset.
        target = (EchoImpl) t;
    }

    public Remote getTarget() {
        return target;
    }

    public org.omg.CORBA.Object thisObject() {
        return this;
    }

    public void deactivate() {
        // Disconnecting has to come before the delegate is cleared, because _orb() reaches the ORB
        // through the delegate and fails once it is null.
        _orb().disconnect(this);
        _set_delegate(null);
        target = null;
    }

    public ORB orb() {
        return _orb();
    }

    public void orb(ORB orb) {
        orb.connect(this);
    }

    public String[] _ids() {
        // A clone is returned so no caller can change the array the stub shares.
        return _Echo_Stub.IDS.clone();
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in0,
            ResponseHandler reply) {
        try {
            InputStream in = (InputStream) in0;
            OutputStream out;
            switch (op) {
                case "echo": {
                    // The single argument is read as an abstract interface, matching the stub's
                    // Util.writeAbstractObject.
                    Serializable r = target.echo((Serializable) in.read_abstract_interface());
                    out = (OutputStream) reply.createReply();
                    Util.writeAbstractObject(out, r);
                    return out;
                }
                case "same": {
                    // a is read before b because the stub writes them in that order; reading both
                    // inside one call would still work, but this makes the order plain.
                    Serializable a = (Serializable) in.read_abstract_interface();
                    boolean r = target.same(a, (Serializable) in.read_abstract_interface());
                    out = (OutputStream) reply.createReply();
                    out.write_boolean(r);
                    return out;
                }
                case "fail":
                    try {
                        // An EchoException becomes an exception reply carrying the repository id
                        // and then the value, which is the order the stub's ApplicationException
                        // handler reads them in.
                        target.fail((String) in.read_value(String.class));
                        return reply.createReply();
                    } catch (Echo.EchoException e) {
                        out = (OutputStream) reply.createExceptionReply();
                        out.write_string(_Echo_Stub.EX_ID);
                        out.write_value(e, Echo.EchoException.class);
                        return out;
                    }
                default:
                    throw new BAD_OPERATION();
            }
        } catch (SystemException e) {
            throw e;
        } catch (Throwable t) {
            throw new UnknownException(t);
        }
    }
}
