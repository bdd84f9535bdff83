package com.ibm.CORBA.iiop;

/**
 * The code sets of an ORB or of an object reference (IOP TAG_CODE_SETS): a native code set and
 * conversion code sets for char data and for wchar data (com.ibm.rmi.CodeSetComponentInfo).
 */
public abstract class CodeSetComponentInfo {

    /** The code sets for one kind of data: the native code set and the conversion code sets. */
    public static abstract class CodeSetComponent {
        public abstract void read(CDRInputStream in);

        public abstract void write(CDROutputStream out);
    }

    /** The code sets chosen for a connection (IOP service context CodeSets). */
    public static abstract class CodeSetContext {
        public abstract int getCharCodeSet();

        public abstract int getWCharCodeSet();

        public abstract void read(CDRInputStream in);

        public abstract void write(CDROutputStream out);
    }

    public abstract void read(CDRInputStream in);

    public abstract void write(CDROutputStream out);

    /**
     * The code sets a client with these code sets uses to talk to a server with the given ones,
     * or null when the server has none.
     */
    public abstract CodeSetContext negotiate(CodeSetComponentInfo server);

    /** Whether a server with these code sets can take the code sets a client chose. */
    public abstract boolean validate(CodeSetContext context);
}
