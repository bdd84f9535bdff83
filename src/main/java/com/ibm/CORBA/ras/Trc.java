package com.ibm.CORBA.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

/**
 * RAS component exposed to all ORB classes to allow them to log 
 * trace messages.
 * <p> 
 * This class allows all the ORB classes to issue trace messages at certain locations.
 * (e.g. method begin, method succeed, method failed, method info trace,
 * exception FFDCs, warn trace, etc.) The messages will then be passed onto the
 * ORBTrcLogger logger for processing.
 */
public class Trc {
    // External level references.
    private static final long BEGIN = 0x1004;
    private static final long COMPLETE = 0x1004; // same as BEGIN

    private static final long FAIL = 0x2004;
    private static final long INFO = 0x1010;

    /**
     * This has the same value as FINEST, 0x2010.
     */
    private static final long WARN = 0x2010;
    private static final long FFDC = 0xA010;

    // used by the exception-logging methods
    private static final long INFO_EXC = 0x1008;
    private static final long WARN_EXC = 0x2008;
    private static final long FFDC_EXC = 0xA008;

    // Uncomputed argument marker.
    private static final String UNCOMPUTED = "<not calculated>";
    private static final String UNAVAILABLE = "<not available>";

    private static long svEvent = 1128L;
    private static long svEE = 903L;
    private static long svDebug = 16L;

    // The key values used for setting and testing.
    public static final long FINE = 0x800L | svEvent;
    public static final long FINER = 0x1000L | svEE;
    public static final long FINEST = 0x2000L | svDebug;

    /**
     * 2048 is 0x800, the bit that FINE sets.
     */
    public static final long DEFAULT = 2048L;

    /**
     * Prevent construction of an object from this class.
     */
    private Trc() {
        // Throwing here also blocks construction through reflection.
        throw new Error("Illegal construction of Trc object.");
    }

    //
    // Whether tracing is active or not.
    //
    static public final boolean enabled() {
        // Every formatting helper below checks this first and returns UNCOMPUTED when it is false.
        // The begin, complete, fail, info, vals, warn and ffdc methods do not check it.
        return ORBRas.isTrcLogging;
    }

    //
    // Accessors for the trace and message loggers.
    //
    static public final OrbTrcLogger logger() {
        return ORBRas.orbTrcLogger;
    }

    static public final OrbMsgLogger msgLogger() {
        return ORBRas.orbMsgLogger;
    }

    public static final void logger(OrbTrcLogger value) {
        ORBRas.orbTrcLogger = value;
    }

    public static final void msgLogger(OrbMsgLogger value) {
        ORBRas.orbMsgLogger = value;
    }

    //
    // Records whether the ORB is being run in an applet.
    //
    public static final void inApplet(boolean value) {
        ORBRas.isRunningInApplet = value;
    }

    // 
    // Methods that concatenate 2 or 10 strings, only when tracing is enabled.
    //
    public static String concat(String a1, String a2) {
        // When tracing is off, no string is built, so trace arguments cost little to prepare. A
        // null argument concatenates as "null".
        if (!enabled())
            return UNCOMPUTED;
        return a1 + a2;
    }

    public static String concat(String a1, String a2, String a3, String a4, String a5, String a6, String a7, String a8, String a9, String a10) {
        if (!enabled())
            return UNCOMPUTED;
        return a1 + a2 + a3 + a4 + a5 + a6 + a7 + a8 + a9 + a10;
    }

    //
    // Returns the hex format with leading zeros and 0x prefix.
    //
    public static String hex(long n) {
        if (!enabled())
            return UNCOMPUTED;
        return paddedHex(n, 16);
    }

    public static String hex(int n) {
        if (!enabled())
            return UNCOMPUTED;
        return paddedHex(n, 8);
    }

    public static String hex(short n) {
        if (!enabled())
            return UNCOMPUTED;
        return paddedHex(n, 4);
    }

    public static String hex(byte n) {
        if (!enabled())
            return UNCOMPUTED;
        return paddedHex(n, 2);
    }

    // Hex string of a byte array.
    public static String hex(byte[] bytes) {
        if (!enabled())
            return UNCOMPUTED;
        return Utility.bytesToHexString(bytes);
    }

    // 
    // Dumps the buffers as one continuous stream, 16 bytes per line,
    // each line prefixed with its offset.
    //
    public static String hex(WsByteBuffer[] buf) {
        if (!enabled())
            return UNCOMPUTED;
        if (buf == null)
            return "null";

        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        int count = 0;
        for (int i = 0; i < buf.length; i++) {
            WsByteBuffer elem = buf[i];
            int length = elem.limit();
            // Bytes are read by index from 0 to limit, and count keeps running across buffers, so
            // offsets are positions in the joined stream. The output opens with a line break, and
            // a space separates each group of 4 bytes.
            for (int j = 0; j < length; j++) {
                if (0 == (count % 16)) {
                    p.println();
                    p.print("\t");
                    String h = Integer.toHexString(count);
                    // Integer.toHexString never returns an empty string and gives at most 8
                    // digits, so the index runs from 1 to 8 and every offset prints as 8 digits.
                    // Offset 32 prints "00000020: ".
                    p.print(ZEROES[h.length()]);
                    p.print(h);
                    p.print(": ");
                } else if (0 == (count % 4)) {
                    p.print(" ");
                }
                byte b = elem.get(j);
                p.print(hi(b));
                p.print(lo(b));
                count++;
            }
        }
        return sw.toString();
    }

    public static String hex(ByteBuffer buf) {
        if (!enabled())
            return UNCOMPUTED;
        if (buf == null)
            return "null";

        byte[] b;
        if (buf.hasArray()) {
            // The whole backing array is dumped, regardless of position, limit or array offset.
            b = buf.array();
        } else {
            // copy out the data.
            b = new byte[buf.limit()];
            // Indices 0 up to the limit are copied through a duplicate, so the position and mark
            // are left as they were.
            ByteBuffer d = buf.duplicate();
            d.rewind();
            d.get(b);
        }
        return Utility.bytesToHexString(b);
    }

    // Support method for the numeric "hex" methods above.
    private static String paddedHex(long val, int digits) {
        StringBuffer b = new StringBuffer("0x");
        // Long.toHexString gives lowercase digits. Narrower types are widened to long with sign
        // extension, so a negative value is never padded and prints all 16 digits: hex((byte) -1)
        // gives "0xffffffffffffffff". Padding only ever adds zeros, so hex(255) gives
        // "0x000000ff".
        String s = Long.toHexString(val);
        for (int i = s.length(); i < digits; i++) {
            b.append("0");
        }
        b.append(s);
        return b.toString();
    }

    // Converts a long into a string
    public static String str(long value) {
        return (enabled()) ? Long.toString(value) : UNCOMPUTED;
    }

    // Converts a double into a string
    public static String str(double value) {
        return (enabled()) ? Double.toString(value) : UNCOMPUTED;
    }

    // Converts a boolean into a string
    public static String str(boolean value) {
        return (enabled()) ? Boolean.toString(value) : UNCOMPUTED;
    }

    // Converts an object into a string
    public static String str(Object value) {
        return (enabled()) ? ((null == value) ? "null" : value.toString()) : UNCOMPUTED;
    }

    // Adds L to the end of each long in the array
    public static String str(long[] value) {
        if (!enabled())
            return UNCOMPUTED;
        if (null == value)
            return "null";
        if (0 == value.length)
            return "{}";
        StringBuffer s = new StringBuffer("{");
        int end = value.length - 1;
        for (int i = 0; i < value.length; i++) {
            s.append(value[i]);
            // For example, {1, 2} becomes "{1L, 2L}".
            s.append("L");
            if (i != end)
                s.append(", ");
        }
        s.append("}");
        return s.toString();
    }

    public static String str(int[] value) {
        if (!enabled())
            return UNCOMPUTED;
        if (null == value)
            return "null";
        if (0 == value.length)
            return "{}";
        StringBuffer s = new StringBuffer("{");
        int end = value.length - 1;
        for (int i = 0; i < value.length; i++) {
            s.append(value[i]);
            if (i != end)
                s.append(", ");
        }
        s.append("}");
        return s.toString();
    }

    public static String str(byte[] value) {
        if (!enabled())
            return UNCOMPUTED;
        if (null == value)
            return "null";
        if (0 == value.length)
            return "{}";
        StringBuffer s = new StringBuffer("{");
        int end = value.length - 1;
        for (int i = 0; i < value.length; i++) {
            s.append("0x");
            // Integer.toHexString sign-extends negative bytes and adds no padding. A value of 5
            // shows as "0x5", and (byte) 0xF0 shows as "0xfffffff0".
            s.append(Integer.toHexString(value[i])); // bytes shown in hex
            if (i != end)
                s.append(", ");
        }
        s.append("}");
        return s.toString();
    }

    public static String str(Object[] value) {
        if (!enabled())
            return UNCOMPUTED;
        if (null == value)
            return "null";
        if (0 == value.length)
            return "{}";
        StringBuffer s = new StringBuffer("{");
        int end = value.length - 1;
        for (int i = 0; i < value.length; i++) {
            // A null element is written as "null"; any other element is written using its
            // toString.
            s.append(value[i]);
            if (i != end)
                s.append(", ");
        }
        s.append("}");
        return s.toString();

    }

    // 
    // Method to convert an exception stack trace into a string.
    //
    public static String stackTrace(Throwable t) {
        if (!enabled())
            return UNCOMPUTED;
        // Only t's own frames are listed; its causes and suppressed throwables are not.
        StringBuffer sb = new StringBuffer(t.toString()).append("\n");
        StackTraceElement[] ste = t.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            sb.append("\tat ").append(ste[i].toString()).append("\n");
        }
        return sb.toString();
    }

    // Converts the stack of active methods into a string.
    public static String stack() {
        if (!enabled())
            return UNCOMPUTED;
        return stack(1);// leave out the "stack" methods themselves
    }

    //
    // Converts the stack into a string, leaving out the innermost frames
    // up to the given depth.
    //
    public static String stack(int cut) {
        if (!enabled())
            return UNCOMPUTED;
        // Frame 0 is this method, where the Throwable is made, and cut + 1 marks the innermost
        // frame kept. With cut 0 the trace ends at the direct caller; stack() passes 1 so that its
        // own frame is dropped too.
        return stackImpl(new Throwable(), cut + 1, null); // also skip this method's own frame
    }

    //
    // Converts the stack into a string, stopping at the first frame
    // (from the outermost) that starts with the given prefix.
    //
    public static String stack(java.lang.String packagePrefix) {
        if (!enabled())
            return UNCOMPUTED;
        // n is 0 here, so when no frame matches the prefix, this method's own frame is the last
        // one shown. The prefix is tested against each frame's full toString, starting from the
        // outermost, and the matching frame is included.
        return stackImpl(new Throwable(), 0, packagePrefix);
    }

    // Joins the frames from the outermost down, stopping at frame n or at
    // a frame that starts with the prefix.
    private static String stackImpl(Throwable rTe, int n, java.lang.String packagePrefix) {
        if (!enabled())
            return UNCOMPUTED;
        StackTraceElement[] theSource = rTe.getStackTrace();

        if (theSource == null || theSource.length == 0) {
            // getStackTrace can return an empty array when the VM omits frames.
            return UNAVAILABLE;
        }

        boolean stop = false;
        String temp;
        StringBuffer result = new StringBuffer();
        // Frames are joined from the outermost in, so the innermost kept frame comes last, as in
        // "main -> run -> work".
        for (int i = (theSource.length - 1); i >= 0 && !stop; i--) {
            temp = theSource[i].toString();
            result.append(temp);
            // Frame n itself is kept and everything below it is dropped. If n is negative or past
            // the innermost frame, every frame is kept and the result ends with " -> ".
            if (i == n) {
                stop = true;
            } else if (packagePrefix != null && temp.startsWith(packagePrefix)) {
                stop = true;
            } else {
                result.append(" -> ");
            }
        }
        return result.toString();
    }

    // 
    // Returns the class name of an object.
    //
    public static String clz(Object o) {
        if (!enabled())
            return UNCOMPUTED;
        if (o == null) {
            return "null";
        } else {
            // getName gives the binary name, for example "[B" for a byte array.
            return o.getClass().getName();
        }
    }

    // Lists each buffer's identity hash, position and limit.
    public static String array(WsByteBuffer[] array) {
        if (!enabled())
            return UNCOMPUTED;
        if (array == null)
            return "null";
        if (array.length == 0)
            return "{}";

        StringBuffer result = new StringBuffer("{");
        for (int i = 0; i < array.length; i++) {
            WsByteBuffer b = array[i];
            if (b == null) {
                result.append("null, ");
            } else {
                // Hash, position and limit are written with no separators, as in "12345p=0l=16, ".
                result.append(System.identityHashCode(b)).append("p=").append(b.position()).append("l=").append(b.limit()).append(", ");
            }
        }
        // The loop leaves a trailing ", ", so the comma becomes '}' and the next line drops the
        // space: "{12p=0l=8, " ends as "{12p=0l=8}". The empty-array return above is required,
        // because "{" alone would make this index -1.
        result.setCharAt((result.length() - 2), '}');
        result.setLength(result.length() - 1);
        return result.toString();
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final char hi(byte x) {
        // The & 0xF clears the sign bits that >> copies in from a negative byte. For example,
        // (byte) 0xA5 is -91, -91 >> 4 is -6, and -6 & 0xF is 0xA.
        return HEX[(x >> 4) & 0xF];
    }

    private static final char lo(byte x) {
        return HEX[x & 0xF];
    }

    // Zero padding that brings an offset up to 8 hex digits, indexed by its length.
    private static final String[] ZEROES = { null, "0000000", "000000", "00000", "0000", "000", "00", "0", "" };

    //
    // Method to record the start of a method.
    static public void begin(long key, String classname, String methodName) {
        logger().entry(key, classname, methodName);
    }

    // Method to record the start of a method including the argument value.
    static public void begin1(long key, Object arg, String classname, String methodName) {
        logger().entry(key, classname, methodName, arg);
    }

    // Method to record the start of a method including the argument name and value.
    static public void begin1(long key, String argName, Object arg, String classname, String methodName) {
        // Name and value are joined with no separator. The string is built on every call, even
        // when tracing is off.
        logger().entry(key, classname, methodName, argName + arg);
    }

    // Method to record the start of a method including the argument values.
    static public void begin2(long key, Object arg, Object arg2, String classname, String methodName) {
        logger().entry(key, classname, methodName, arg, arg2);
    }

    // Method to record the start of a method including the argument names and values.
    static public void begin2(long key, String argName, Object arg, String argName2, Object arg2, String classname, String methodName) {
        logger().entry(key, classname, methodName, argName + arg, argName2 + arg2);
    }
    
    /**
     * <p>
     * Specially formatted begin method that will support the output of a single array
     * of Object arguments on the Trace.
     * </p>
     * 
     * @param key the tracepoint key
     * @param values the object array that is to be traced
     * @param classname the name of the class to which this method belongs
     * @param methodName the name of the method for which the begin has been generated
     */
    static public void beginN(long key, Object[] values, String classname, String methodName) {
        logger().entry(key, classname, methodName, values);
    }

    // Records the start of a method with one argument, then traces the
    // labelled array.
    static public void beginN(long key, Object arg, String label, Object[] values, String classname, String methodName) {
        // The entry is logged first, and the labelled array follows as a separate trace record.
        logger().entry(key, classname, methodName, arg);
        logger().trace(key, classname, methodName, label, values);
    }

    // same as above but without the single argument
    static public void beginN(long key, String label, Object[] values, String classname, String methodName) {
        logger().entry(key, classname, methodName);
        logger().trace(key, classname, methodName, label, values);
    }

    //
    //  --------------------------------------------------------------------------
    //

    //
    // Method to record the end of a method.
    //
    static public void complete(long key, String classname, String methodName) {
        logger().exit(key, classname, methodName);
    }

    // Method to record the end of a method including the return value.
    static public void complete(long key, Object arg, String classname, String methodName) {
        logger().exit(key, classname, methodName, arg);
    }

    static public void complete(long key, Object arg, Object arg1, String classname, String methodName) {
        // The leading "" makes + a string concatenation of the Objects. Arguments are joined with
        // no separator and null becomes "null", so complete(k, "n=", 5, c, m) records "n=5".
        logger().exit(key, classname, methodName, "" + arg + arg1);
    }

    static public void complete(long key, Object arg, Object arg1, Object arg2, String classname, String methodName) {
        logger().exit(key, classname, methodName, "" + arg + arg1 + arg2);
    }

    static public void complete(long key, Object arg, Object arg1, Object arg2, Object arg3, String classname, String methodName) {
        logger().exit(key, classname, methodName, "" + arg + arg1 + arg2 + arg3);
    }

    static public void complete(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, String classname, String methodName) {
        logger().exit(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4);
    }

    static public void complete(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, String classname, String methodName) {
        logger().exit(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5);
    }

    static public void complete(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, String classname, String methodName) {
        logger().exit(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6);
    }

    //
    //  --------------------------------------------------------------------------
    //

    //
    // Method to record the failed end of a method.
    //
    static public void fail(String classname, String methodName) {
        logger().exit(FAIL, classname, methodName);
    }

    static public void fail(Object arg, String classname, String methodName) {
        // Unlike complete(key, arg, ...), the single argument is turned into a string before it is
        // logged.
        logger().exit(FAIL, classname, methodName, "" + arg);
    }

    static public void fail(Object arg, Object arg1, String classname, String methodName) {
        logger().exit(FAIL, classname, methodName, "" + arg + arg1);
    }

    static public void fail(Object arg, Object arg1, Object arg2, String classname, String methodName) {
        logger().exit(FAIL, classname, methodName, "" + arg + arg1 + arg2);
    }

    static public void fail(Object arg, Object arg1, Object arg2, Object arg3, String classname, String methodName) {
        logger().exit(FAIL, classname, methodName, "" + arg + arg1 + arg2 + arg3);
    }

    static public void fail(Object arg, Object arg1, Object arg2, Object arg3, Object arg4, String classname, String methodName) {
        logger().exit(FAIL, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4);
    }

    static public void fail(Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, String classname, String methodName) {
        logger().exit(FAIL, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5);
    }

    static public void fail(Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, String classname, String methodName) {
        logger().exit(FAIL, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6);
    }

    //
    //  --------------------------------------------------------------------------
    //

    //
    //  Method to record debug messages for tracing.
    //
    public static void info(long key, String classname, String methodName) {
        logger().trace(key, classname, methodName, "");
    }

    public static void info(long key, Object arg, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg);
    }

    static public void info(long key, Object arg, Object arg1, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, String classname,
            String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6 + arg7);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
            String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6 + arg7 + arg8);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
            Object arg9, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6 + arg7 + arg8 + arg9);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
            Object arg9, Object arg10, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6 + arg7 + arg8 + arg9 + arg10);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
            Object arg9, Object arg10, Object arg11, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6 + arg7 + arg8 + arg9 + arg10 + arg11);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
            Object arg9, Object arg10, Object arg11, Object arg12, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6 + arg7 + arg8 + arg9 + arg10 + arg11
                + arg12);
    }

    static public void info(long key, Object arg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
            Object arg9, Object arg10, Object arg11, Object arg12, Object arg13, String classname, String methodName) {
        logger().trace(key, classname, methodName, "" + arg + arg1 + arg2 + arg3 + arg4 + arg5 + arg6 + arg7 + arg8 + arg9 + arg10 + arg11
                + arg12 + arg13);
    }

    /**
     * Overload resolution sends any Throwable argument here instead of to info(long, Object, ...),
     * so it is logged as an exception rather than as text. A wrapped non-Exception is kept as the
     * wrapper's cause.
     */
    static public void info(long key, Throwable arg, String classname, String methodName) {
        // Don't insist on exceptions, but wrap other throwables
        Exception e = arg instanceof Exception ? (Exception) arg : new Exception(arg);
        logger().exception(key, classname, methodName, e);
    }

    // Traces name=value pairs.
    static public void vals(long key, String name1, Object value1, String classname, String methodName) {
        // Pairs are written as "name=value" and separated by ", ". For example, vals(k, "id", 7,
        // "ok", true, c, m) records "id=7, ok=true".
        logger().trace(key, classname, methodName, name1 + "=" + value1);
    }

    static public void vals(long key, String name1, Object value1, String name2, Object value2, String classname, String methodName) {
        logger().trace(key, classname, methodName, name1 + "=" + value1 + ", " + name2 + "=" + value2);
    }

    static public void vals(long key, String name1, Object value1, String name2, Object value2, String name3, Object value3, String classname, String methodName) {
        logger().trace(key, classname, methodName, name1 + "=" + value1 + ", " + name2 + "=" + value2 + ", " + name3 + "=" + value3);
    }

    static public void vals(long key, String name1, Object value1, String name2, Object value2, String name3, Object value3, String name4, Object value4, String classname,
            String methodName) {
        logger().trace(key, classname, methodName, name1 + "=" + value1 + ", " + name2 + "=" + value2 + ", " + name3 + "=" + value3 + ", " + name4 + "=" + value4);
    }

    //
    //  --------------------------------------------------------------------------
    //

    //
    // Public method to log Warnings with up to 8 arguments.
    //
    public static void warn(Object arg1, String classname, String methodName) {
        logger().trace(WARN, classname, methodName, "" + arg1);
    }

    public static void warn(Object arg1, Object arg2, String classname, String methodName) {
        // Arguments are joined with no separator.
        logger().trace(WARN, classname, methodName, "" + arg1 + arg2);
    }

    public static void warn(Object arg1, Object arg2, Object arg3, String classname, String methodName) {
        logger().trace(WARN, classname, methodName, "" + arg1 + arg2 + arg3);
    }

    public static void warn(Object arg1, Object arg2, Object arg3, Object arg4, String classname, String methodName) {
        logger().trace(WARN, classname, methodName, "" + arg1 + arg2 + arg3 + arg4);
    }

    public static void warn(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, String classname, String methodName) {
        logger().trace(WARN, classname, methodName, "" + arg1 + arg2 + arg3 + arg4 + arg5);
    }

    public static void warn(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, String classname, String methodName) {
        logger().trace(WARN, classname, methodName, "" + arg1 + arg2 + arg3 + arg4 + arg5 + arg6);
    }

    public static void warn(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, String classname, String methodName) {
        logger().trace(WARN, classname, methodName, "" + arg1 + arg2 + arg3 + arg4 + arg5 + arg6 + arg7);
    }

    public static void warn(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, String classname,
            String methodName) {
        logger().trace(WARN, classname, methodName, "" + arg1 + arg2 + arg3 + arg4 + arg5 + arg6 + arg7 + arg8);
    }

    /**
     * Public method to log a warning for an exception.
     **/
    public static void warn(Exception e, String classname, String methodName) {
        // Only an Exception selects this overload. An Error passed to warn goes to warn(Object,
        // ...) and is logged as its toString text.
        logger().exception(WARN_EXC, classname, methodName, e);
    }

    //
    //  --------------------------------------------------------------------------
    //

    //
    //   Records first failure data: a message, or a throwable.
    //
    public static void ffdc(String message, String classname, String methodName) {
        // The message is the first parameter but is passed last.
        logger().trace(FFDC, classname, methodName, message);
    }

    public static void ffdc(Throwable arg, String classname, String methodName) {
        logger().exception(FFDC_EXC, classname, methodName, arg);
    }

    //
    //  --------------------------------------------------------------------------
    //

    //
    // Keyless forms, used by trace points written against the older API: they trace at the
    // default levels (BEGIN, COMPLETE and INFO).
    //

    // Whether tracing is active; the level of the older API is not told apart.
    static public final boolean enabled(int level) {
        return enabled();
    }

    // Whether a trace point with the given key would be logged.
    static public final boolean isLoggable(long key) {
        return enabled();
    }

    static public void begin(String classname, String methodName) {
        logger().entry(BEGIN, classname, methodName);
    }

    static public void begin1(Object arg, String classname, String methodName) {
        logger().entry(BEGIN, classname, methodName, arg);
    }

    static public void begin2(Object arg, Object arg1, String classname, String methodName) {
        logger().entry(BEGIN, classname, methodName, arg, arg1);
    }

    static public void complete(String classname, String methodName) {
        logger().exit(COMPLETE, classname, methodName);
    }

    static public void complete(Object arg, String classname, String methodName) {
        logger().exit(COMPLETE, classname, methodName, arg);
    }

    public static void info(String classname, String methodName) {
        logger().trace(INFO, classname, methodName, "");
    }

    public static void info(Object arg, String classname, String methodName) {
        logger().trace(INFO, classname, methodName, "" + arg);
    }

    public static void info(Object arg, Object arg1, String classname, String methodName) {
        logger().trace(INFO, classname, methodName, "" + arg + arg1);
    }

    public static void info(Object arg, Object arg1, Object arg2, String classname, String methodName) {
        logger().trace(INFO, classname, methodName, "" + arg + arg1 + arg2);
    }

    public static void info(Object arg, Object arg1, Object arg2, Object arg3, String classname, String methodName) {
        logger().trace(INFO, classname, methodName, "" + arg + arg1 + arg2 + arg3);
    }

} // end Trc class
