package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;

import org.omg.CORBA.CODESET_INCOMPATIBLE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * The code sets of an ORB or of an object reference, as the TAG_CODE_SETS component carries them
 * (CORBA code set conversion): for char and for wchar data a native code set and the code sets
 * it converts to. negotiate is the client's choice for a server, validate the server's check of
 * what a client chose.
 */
public class CodeSetComponentInfo extends com.ibm.CORBA.iiop.CodeSetComponentInfo {
    /** OSF registry ids of the code sets the ORB converts to: ISO 8859-1, UTF-8, UCS-2, UTF-16. */
    public static final int ISO_8859_1 = 0x00010001;
    public static final int UTF_8 = 0x05010001;
    public static final int UCS_2 = 0x00010100;
    public static final int UTF_16 = 0x00010109;

    /** The fallback code sets, which every ORB takes when none is shared. */
    public static final int FALLBACK_CHAR = UTF_8;
    public static final int FALLBACK_WCHAR = UTF_16;

    public static class CodeSetComponent extends com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetComponent {
        private int nativeCodeSet;
        private int[] conversionCodeSets;

        public CodeSetComponent() {
            this(0, new int[0]);
        }

        public CodeSetComponent(int nativeCodeSet, int[] conversionCodeSets) {
            this.nativeCodeSet = nativeCodeSet;
            this.conversionCodeSets = conversionCodeSets == null ? new int[0] : conversionCodeSets;
        }

        /** Whether the code set is the native one or a conversion one. */
        boolean supports(int codeSet) {
            if (codeSet == nativeCodeSet)
                return true;
            for (int i = 0; i < conversionCodeSets.length; i++)
                if (conversionCodeSets[i] == codeSet)
                    return true;
            return false;
        }

        public void read(CDRInputStream in) {
            nativeCodeSet = in.read_ulong();
            int length = in.read_long();
            if (length < 0) {
                throw new MARSHAL("Invalid conversion code set count " + length, 1229126038, CompletionStatus.COMPLETED_NO);
            }
            try {
                conversionCodeSets = new int[length];
            } catch (OutOfMemoryError e) {
                throw new MARSHAL("Conversion code set count 0x" + Integer.toHexString(length), 1229126038, CompletionStatus.COMPLETED_NO);
            }
            in.read_ulong_array(conversionCodeSets, 0, length);
        }

        public void write(CDROutputStream out) {
            out.write_ulong(nativeCodeSet);
            out.write_long(conversionCodeSets.length);
            out.write_ulong_array(conversionCodeSets, 0, conversionCodeSets.length);
        }

        public String toString() {
            StringBuffer b = new StringBuffer("native=0x").append(Integer.toHexString(nativeCodeSet)).append(" conversion=[");
            for (int i = 0; i < conversionCodeSets.length; i++)
                b.append(i == 0 ? "0x" : " 0x").append(Integer.toHexString(conversionCodeSets[i]));
            return b.append(']').toString();
        }
    }

    public static class CodeSetContext extends com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext {
        private int charData;
        private int wcharData;

        public CodeSetContext() {
        }

        public CodeSetContext(int charData, int wcharData) {
            this.charData = charData;
            this.wcharData = wcharData;
        }

        public int getCharCodeSet() {
            return charData;
        }

        public int getWCharCodeSet() {
            return wcharData;
        }

        public void read(CDRInputStream in) {
            charData = in.read_ulong();
            wcharData = in.read_ulong();
        }

        public void write(CDROutputStream out) {
            out.write_ulong(charData);
            out.write_ulong(wcharData);
        }

        public String toString() {
            return "char=0x" + Integer.toHexString(charData) + " wchar=0x" + Integer.toHexString(wcharData);
        }
    }

    private CodeSetComponent forCharData;
    private CodeSetComponent forWCharData;

    /** Empty code sets, to be read from a component. */
    public CodeSetComponentInfo() {
        forCharData = new CodeSetComponent();
        forWCharData = new CodeSetComponent();
    }

    /**
     * The code sets of an ORB whose native code sets are the given ones; it also converts to
     * the fallback code sets and, for char data, to ISO 8859-1.
     */
    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
        forCharData = new CodeSetComponent(charCodeSet, others(charCodeSet, new int[] {UTF_8, ISO_8859_1}));
        forWCharData = new CodeSetComponent(wcharCodeSet, others(wcharCodeSet, new int[] {UTF_16, UCS_2}));
    }

    private static int[] others(int nativeCodeSet, int[] all) {
        int n = 0;
        for (int i = 0; i < all.length; i++)
            if (all[i] != nativeCodeSet)
                n++;
        int[] result = new int[n];
        n = 0;
        for (int i = 0; i < all.length; i++)
            if (all[i] != nativeCodeSet)
                result[n++] = all[i];
        return result;
    }

    public void read(CDRInputStream in) {
        forCharData = new CodeSetComponent();
        forCharData.read(in);
        forWCharData = new CodeSetComponent();
        forWCharData.read(in);
    }

    public void write(CDROutputStream out) {
        forCharData.write(out);
        forWCharData.write(out);
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext negotiate(com.ibm.CORBA.iiop.CodeSetComponentInfo server) {
        if (server == null)
            return null;
        CodeSetComponentInfo s = (CodeSetComponentInfo) server;
        return new CodeSetContext(choose(forCharData, s.forCharData, FALLBACK_CHAR),
                                  choose(forWCharData, s.forWCharData, FALLBACK_WCHAR));
    }

    /**
     * The client's native code set if the server takes it, else the server's native one if the
     * client converts to it, else the first conversion code set both have, else the fallback if
     * the client takes it, since every server takes it. A server that lists no code set for the
     * data (native 0) takes the client's.
     */
    private static int choose(CodeSetComponent client, CodeSetComponent server, int fallback) {
        if (server.nativeCodeSet == 0 && server.conversionCodeSets.length == 0)
            return client.nativeCodeSet;
        if (server.supports(client.nativeCodeSet))
            return client.nativeCodeSet;
        if (client.supports(server.nativeCodeSet))
            return server.nativeCodeSet;
        for (int i = 0; i < client.conversionCodeSets.length; i++)
            if (server.supports(client.conversionCodeSets[i]))
                return client.conversionCodeSets[i];
        if (client.supports(fallback))
            return fallback;
        throw new CODESET_INCOMPATIBLE("client " + client + ", server " + server, 0, CompletionStatus.COMPLETED_NO);
    }

    public boolean validate(com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext context) {
        int c = context.getCharCodeSet();
        int w = context.getWCharCodeSet();
        // A wchar code set of 0 means the client sends no wchar data.
        return (forCharData.supports(c) || c == FALLBACK_CHAR)
            && (w == 0 || forWCharData.supports(w) || w == FALLBACK_WCHAR);
    }

    public String toString() {
        return "CodeSetComponentInfo(char: " + forCharData + ", wchar: " + forWCharData + ")";
    }
}
