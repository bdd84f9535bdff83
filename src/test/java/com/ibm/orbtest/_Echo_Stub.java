/*
 * Client-side proxy for Echo. Each public method hands call its operation name, its arguments, a
 * lambda that writes them, a lambda that reads the reply and a lambda that runs the method on a
 * local servant. call sends a request when the target is remote. When the target lives in the same
 * ORB, it invokes the servant directly, passing arguments, results and exceptions through
 * Util.copyObject(s). IDS and EX_ID are shared with _EchoImpl_Tie.
 */
package com.ibm.orbtest;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * The stub of Echo, written as rmic -iiop writes one: remote calls, or local ones with copies. A
 * Serializable goes as an abstract interface, as this ORB's dynamic stubs send it to an ORB of
 * their own kind (ObjectStreamClass.isAbstractInterface: smart-marshaling partners).
 */
public class _Echo_Stub extends Stub implements Echo {
    /**
     * This repository id is reported by both this stub and the tie.
     */
    static final String[] IDS = {"RMI:com.ibm.orbtest.Echo:0000000000000000"};
    /**
     * An exception reply for EchoException begins with this id, and call compares the received id
     * against it.
     */
    static final String EX_ID = "IDL:com/ibm/orbtest/Echo/EchoEx:1.0";

    public String[] _ids() {
        return IDS.clone();
    }

    interface Body {
        Object run(Echo target, Object[] args) throws Exception;
    }

    interface Marshal {
        void write(OutputStream out);
    }

    interface Unmarshal {
        Object read(InputStream in);
    }

    /**
     * The loop starts over when the ORB asks for a remarshal or when no local servant can be had,
     * and isLocal is checked again on each pass.
     */
    private Object call(String op, Object[] args, Marshal m, Unmarshal u, Body local)
            throws RemoteException, EchoException {
        while (true) {
            if (!Util.isLocal(this)) {
                InputStream in = null;
                try {
                    // true asks for a reply even for fail, so that its EchoException can come
                    // back.
                    OutputStream out = (OutputStream) _request(op, true);
                    m.write(out);
                    in = (InputStream) _invoke(out);
                    return u.read(in);
                } catch (ApplicationException e) {
                    in = (InputStream) e.getInputStream();
                    // The exception reply holds the id first and then the value; any id other than
                    // EX_ID becomes an UnexpectedException that carries that id.
                    String id = in.read_string();
                    if (id.equals(EX_ID))
                        throw (EchoException) in.read_value(EchoException.class);
                    throw new UnexpectedException(id);
                } catch (RemarshalException e) {
                    continue;
                } catch (SystemException e) {
                    throw Util.mapSystemException(e);
                } finally {
                    _releaseReply(in);
                }
            }
            ServantObject so = _servant_preinvoke(op, Echo.class);
            // A null servant means the local call is not possible right now, so the loop tries
            // again and may take the remote path.
            if (so == null)
                continue;
            try {
                Object[] copies = Util.copyObjects(args, _orb());
                return Util.copyObject(local.run((Echo) so.servant, copies), _orb());
            } catch (EchoException e) {
                throw (EchoException) Util.copyObject(e, _orb());
            } catch (Throwable t) {
                throw Util.wrapException((Throwable) Util.copyObject(t, _orb()));
            } finally {
                // Only reached after _servant_preinvoke has returned a servant, so each preinvoke
                // is paired with exactly one postinvoke.
                _servant_postinvoke(so);
            }
        }
    }

    public Serializable echo(Serializable v) throws RemoteException {
        try {
            return (Serializable) call("echo", new Object[] {v}, out -> Util.writeAbstractObject(out, v),
                in -> in.read_abstract_interface(), (t, a) -> t.echo((Serializable) a[0]));
        } catch (EchoException e) {
            // echo and same do not declare EchoException, so one arriving here is reported as an
            // UnexpectedException.
            throw new UnexpectedException(e.toString());
        }
    }

    public boolean same(Serializable a, Serializable b) throws RemoteException {
        try {
            return (Boolean) call("same", new Object[] {a, b}, out -> {
                Util.writeAbstractObject(out, a);
                Util.writeAbstractObject(out, b);
            }, in -> in.read_boolean(), (t, x) -> t.same((Serializable) x[0], (Serializable) x[1]));
        } catch (EchoException e) {
            throw new UnexpectedException(e.toString());
        }
    }

    public void fail(String how) throws RemoteException, EchoException {
        // fail returns nothing, so its reader reads nothing and its local body returns null.
        call("fail", new Object[] {how}, out -> out.write_value(how, String.class), in -> null, (t, a) -> {
            t.fail((String) a[0]);
            return null;
        });
    }
}
