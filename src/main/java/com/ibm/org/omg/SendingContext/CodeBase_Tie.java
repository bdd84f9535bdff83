package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * A CodeBase servant that hands each operation to an implementation object, as the ORB does with
 * its own code base (FVDCodeBaseImpl).
 */
public class CodeBase_Tie extends _CodeBaseImplBase {

    private CodeBaseOperations _impl;

    public CodeBase_Tie(CodeBaseOperations impl) {
        _impl = impl;
    }

    public org.omg.CORBA.Repository get_ir() {
        return _impl.get_ir();
    }

    public String implementation(String x) {
        return _impl.implementation(x);
    }

    public String[] implementations(String[] x) {
        return _impl.implementations(x);
    }

    public FullValueDescription meta(String x) {
        return _impl.meta(x);
    }

    public FullValueDescription[] metas(String[] x) {
        return _impl.metas(x);
    }

    public String[] bases(String x) {
        return _impl.bases(x);
    }
}
