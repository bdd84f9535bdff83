package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.ORBRas;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The RAS manager the ORB uses when com.ibm.CORBA.RasManager names none. Its loggers write one line
 * a record to stderr, stdout or a file (see setLoggingOutput); without an output they write to
 * Utility's default file, orbtrc.&lt;time&gt;.txt or orbmsg.&lt;time&gt;.txt, opened on the first record.
 * The ORB switches logging on before it sets the output, so records written while it reads its
 * debug properties are held until the output is set or that reading is over.
 */
public class DefaultORBRasManager implements ORBRasManager {

    public DefaultORBRasManager() {
    }

    public OrbTrcLogger createOrbTrcLogger(String org, String prod, String comp, String name) {
        return new TrcLogger(org + "." + prod + "." + comp + "." + name);
    }

    public OrbMsgLogger createOrbMsgLogger(String org, String prod, String comp, String name) {
        return new MsgLogger(org + "." + prod + "." + comp + "." + name);
    }

    /** Opens and holds the writer of one logger. */
    abstract static class Output {
        final String name;
        private final String prefix;
        private String output;
        private PrintWriter writer;
        /** The records held before the first writer is opened; null once it is. */
        private List held = new ArrayList();
        private final SimpleDateFormat time = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

        Output(String name, String prefix) {
            this.name = name;
            this.prefix = prefix;
        }

        public synchronized void setLoggingOutput(String output) {
            if (writer != null && output != null && output.equals(this.output))
                return;
            if (writer != null)
                writer.flush();
            this.output = output;
            // Opened on the next record, or now for the records held, so that setting the output
            // alone creates no file.
            writer = null;
            if (held != null && !held.isEmpty())
                open();
        }

        /** Opens the writer on the output and writes the records held till now to it. */
        private void open() {
            writer = Utility.newPrintWriter(output, prefix);
            for (int i = 0; held != null && i < held.size(); i++)
                writer.println(held.get(i));
            held = null;
        }

        /** Whether the ORB is reading its debug properties, where it may set the output yet. */
        private static boolean inDebugSetup() {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                if ("parseDebugProperties".equals(stack[i].getMethodName())
                        && "com.ibm.rmi.corba.ORB".equals(stack[i].getClassName()))
                    return true;
            }
            return false;
        }

        synchronized void write(String kind, long level, Object obj, String method, String text) {
            StringBuffer b = new StringBuffer();
            b.append(time.format(new Date())).append(' ');
            b.append(Thread.currentThread().getName()).append(' ');
            b.append(kind).append(" L=0x").append(Long.toHexString(level)).append(' ');
            b.append(obj instanceof String ? (String) obj : objName(obj)).append(' ').append(method);
            if (text != null)
                b.append(' ').append(text);
            if (writer == null && held != null && output == null && inDebugSetup()) {
                held.add(b.toString());
                return;
            }
            if (writer == null)
                open();
            writer.println(b.toString());
            writer.flush();
        }

        private static String objName(Object obj) {
            if (obj == null)
                return "null";
            return obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
        }
    }

    /** Trace records: entry, exit, trace and exception, written while ORBRas.isTrcLogging is on. */
    static final class TrcLogger extends Output implements OrbTrcLogger {
        TrcLogger(String name) {
            super(name, Utility.TRC_FILE);
        }

        private static String join(Object[] parms) {
            if (parms == null)
                return null;
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < parms.length; i++) {
                if (i > 0)
                    b.append(", ");
                b.append(toText(parms[i]));
            }
            return b.toString();
        }

        private static String toText(Object o) {
            if (o instanceof Object[])
                return "[" + join((Object[]) o) + "]";
            return String.valueOf(o);
        }

        public void entry(long level, Object obj, String method) {
            if (ORBRas.isTrcLogging)
                write("Entry", level, obj, method, null);
        }

        public void entry(long level, Object obj, String method, Object parm1) {
            if (ORBRas.isTrcLogging)
                write("Entry", level, obj, method, toText(parm1));
        }

        public void entry(long level, Object obj, String method, Object parm1, Object parm2) {
            if (ORBRas.isTrcLogging)
                write("Entry", level, obj, method, toText(parm1) + ", " + toText(parm2));
        }

        public void entry(long level, Object obj, String method, Object[] parms) {
            if (ORBRas.isTrcLogging)
                write("Entry", level, obj, method, join(parms));
        }

        public void exit(long level, Object obj, String method) {
            if (ORBRas.isTrcLogging)
                write("Exit", level, obj, method, null);
        }

        public void exit(long level, Object obj, String method, Object retValue) {
            if (ORBRas.isTrcLogging)
                write("Exit", level, obj, method, toText(retValue));
        }

        public void trace(long level, Object obj, String method, String text) {
            if (ORBRas.isTrcLogging)
                write("Debug", level, obj, method, text);
        }

        public void trace(long level, Object obj, String method, String text, Object parm1) {
            if (ORBRas.isTrcLogging)
                write("Debug", level, obj, method, text + " " + toText(parm1));
        }

        public void trace(long level, Object obj, String method, String text, Object parm1, Object parm2) {
            if (ORBRas.isTrcLogging)
                write("Debug", level, obj, method, text + " " + toText(parm1) + ", " + toText(parm2));
        }

        public void trace(long level, Object obj, String method, String text, Object[] parms) {
            if (ORBRas.isTrcLogging)
                write("Debug", level, obj, method, text + " " + join(parms));
        }

        public void exception(long level, Object obj, String method, Throwable throwable) {
            if (ORBRas.isTrcLogging)
                write("Exception", level, obj, method, com.ibm.CORBA.ras.Trc.stackTrace(throwable));
        }

        public void setLogging(boolean logging) {
            ORBRas.isTrcLogging = logging;
        }

        public boolean isLogging() {
            return ORBRas.isTrcLogging;
        }
    }

    /** The message logger; the ORB switches it with com.ibm.CORBA.Debug=true or message. */
    static final class MsgLogger extends Output implements OrbMsgLogger {
        MsgLogger(String name) {
            super(name, Utility.MSG_FILE);
        }

        public void setLogging(boolean logging) {
            ORBRas.isMsgLogging = logging;
        }

        public boolean isLogging() {
            return ORBRas.isMsgLogging;
        }
    }
}
