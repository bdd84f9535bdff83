package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper of CodeBase: its repository id and TypeCode, marshalling, and narrow.
 */
public abstract class CodeBaseHelper {

    private static final String _id = "IDL:omg.org/SendingContext/CodeBase:1.0";

    public static String id() {
        return _id;
    }

    public static synchronized TypeCode type() {
        return ORB.init().create_interface_tc(_id, "CodeBase");
    }

    public static CodeBase read(InputStream in) {
        return narrow(in.read_Object());
    }

    public static void write(OutputStream out, CodeBase value) {
        out.write_Object(value);
    }

    /**
     * The object itself when it is a CodeBase, else a stub on its delegate once the object says
     * it is one.
     */
    public static CodeBase narrow(org.omg.CORBA.Object obj) {
        if (obj == null)
            return null;
        if (obj instanceof CodeBase)
            return (CodeBase) obj;
        if (!obj._is_a(_id))
            throw new BAD_PARAM("Not a " + _id);
        Delegate delegate = ((ObjectImpl) obj)._get_delegate();
        _CodeBaseStub stub = new _CodeBaseStub();
        stub._set_delegate(delegate);
        return stub;
    }
}
