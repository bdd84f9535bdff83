/*
 * The client side of a remote CodeBase. Each operation sends its request through call, which
 * writes the single argument and resends while the ORB raises RemarshalException. The operation
 * then reads its typed result from the reply and releases the reply in a finally block. The reply
 * formats mirror _CodeBaseImplBase._invoke.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Client stub of a remote CodeBase.
 */
public class _CodeBaseStub extends ObjectImpl implements CodeBase {

    private static final String[] __ids = { CodeBaseHelper.id(), "IDL:omg.org/SendingContext/RunTime:1.0" };

    public String[] _ids() {
        return __ids.clone();
    }

    /** Sends op with its one argument (a String or a String[], or none) and returns the reply. */
    private InputStream call(String op, Object arg) {
        // Each pass builds a fresh request stream. The loop ends only by returning a reply or by
        // throwing.
        while (true) {
            try {
                OutputStream out = _request(op, true);
                // A null argument, as get_ir passes, writes nothing. A String is written as a CDR
                // string and a String[] as a string sequence.
                if (arg instanceof String)
                    out.write_string((String) arg);
                else if (arg instanceof String[])
                    StringSeqHelper.write(out, (String[]) arg);
                return _invoke(out);
            } catch (ApplicationException e) {
                // CodeBase operations declare no user exceptions, so an ApplicationException is
                // turned into MARSHAL.
                throw new MARSHAL("Unexpected user exception " + e.getId());
            } catch (RemarshalException e) {
                // sent again
            }
        }
    }

    public org.omg.CORBA.Repository get_ir() {
        InputStream in = call("get_ir", null);
        try {
            return org.omg.CORBA.RepositoryHelper.read(in);
        } finally {
            // Releasing the reply in finally hands it back even when unmarshalling the result
            // throws.
            _releaseReply(in);
        }
    }

    public String implementation(String x) {
        InputStream in = call("implementation", x);
        try {
            return in.read_string();
        } finally {
            _releaseReply(in);
        }
    }

    public String[] implementations(String[] x) {
        InputStream in = call("implementations", x);
        try {
            return StringSeqHelper.read(in);
        } finally {
            _releaseReply(in);
        }
    }

    public FullValueDescription meta(String x) {
        InputStream in = call("meta", x);
        try {
            return FullValueDescriptionHelper.read(in);
        } finally {
            _releaseReply(in);
        }
    }

    public FullValueDescription[] metas(String[] x) {
        InputStream in = call("metas", x);
        try {
            // The count is read first and sizes the array. For example, a count of 2 is followed
            // by two descriptions read in order, and a count of 0 gives an empty array.
            FullValueDescription[] result = new FullValueDescription[in.read_ulong()];
            for (int i = 0; i < result.length; i++)
                result[i] = FullValueDescriptionHelper.read(in);
            return result;
        } finally {
            _releaseReply(in);
        }
    }

    public String[] bases(String x) {
        InputStream in = call("bases", x);
        try {
            return StringSeqHelper.read(in);
        } finally {
            _releaseReply(in);
        }
    }
}
