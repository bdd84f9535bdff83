/*
 * Dispatches an incoming CodeBase request by its operation name. _invoke creates the reply stream,
 * reads the arguments from the request, calls the matching operation, and marshals the result into
 * the reply. The operations themselves are left abstract for a subclass such as CodeBase_Tie to
 * supply. The reported ids cover CodeBase and the RunTime interface it extends.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Server skeleton of CodeBase: reads a request's arguments, calls the operation and writes its
 * reply.
 */
public abstract class _CodeBaseImplBase extends ObjectImpl implements CodeBase, InvokeHandler {

    /**
     * The most derived id comes first, followed by the base RunTime interface.
     */
    private static final String[] __ids = { CodeBaseHelper.id(), "IDL:omg.org/SendingContext/RunTime:1.0" };

    public String[] _ids() {
        // Returns a clone so that callers cannot alter the shared static array.
        return __ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        OutputStream out = rh.createReply();
        if (method.equals("get_ir")) {
            org.omg.CORBA.RepositoryHelper.write(out, get_ir());
        } else if (method.equals("implementation")) {
            out.write_string(implementation(in.read_string()));
        } else if (method.equals("implementations")) {
            StringSeqHelper.write(out, implementations(StringSeqHelper.read(in)));
        } else if (method.equals("meta")) {
            FullValueDescriptionHelper.write(out, meta(in.read_string()));
        } else if (method.equals("metas")) {
            // A sequence of descriptions goes out as a ulong count followed by each element;
            // _CodeBaseStub.metas reads it back in the same order.
            FullValueDescription[] result = metas(StringSeqHelper.read(in));
            out.write_ulong(result.length);
            for (int i = 0; i < result.length; i++)
                FullValueDescriptionHelper.write(out, result[i]);
        } else if (method.equals("bases")) {
            StringSeqHelper.write(out, bases(in.read_string()));
        } else {
            // An unknown operation name is reported as COMPLETED_NO, since no operation was
            // called.
            throw new BAD_OPERATION(method, 0, CompletionStatus.COMPLETED_NO);
        }
        return out;
    }
}
