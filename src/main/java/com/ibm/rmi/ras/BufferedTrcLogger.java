/*
 * Collects trace calls as Record objects in an in-memory list, in the order they arrive, until MAX
 * are held. traceTo later replays them through the target logger's matching methods, and clear
 * empties the list. add, traceTo and clear all synchronize on the logger, so several threads can
 * trace while a replay runs without the list changing mid-walk. The on/off state is not kept here
 * but in the static ORBRas.isTrcLogging flag.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.CORBA.ras.ORBRas;

import java.util.ArrayList;
import java.util.List;

/**
 * The first trace logger of the JVM: it keeps the trace points that come before an ORB has set
 * up its RAS manager, so that the ORB can replay them into the real logger (traceTo) and drop
 * them (clear). It keeps at most MAX records.
 */
public class BufferedTrcLogger implements OrbTrcLogger {
    private static final int MAX = 10000;

    /**
     * traceTo switches on these kinds, and any kind other than the first three is replayed as an
     * exception.
     */
    private static final int ENTRY = 0, EXIT = 1, TRACE = 2, EXCEPTION = 3;

    private static final class Record {
        final int type;
        final long level;
        final Object obj;
        final String method;
        final String text;
        /**
         * Null when the call carried no parameters; traceTo uses that null to pick the overload
         * without parameters.
         */
        final Object[] parms;
        final Throwable throwable;

        Record(int type, long level, Object obj, String method, String text, Object[] parms, Throwable throwable) {
            this.type = type;
            this.level = level;
            this.obj = obj;
            this.method = method;
            this.text = text;
            this.parms = parms;
            this.throwable = throwable;
        }
    }

    private final List records = new ArrayList();

    private synchronized void add(Record r) {
        // Once MAX records are held, later calls are dropped without notice, so the buffer keeps
        // the earliest trace points, not the latest.
        if (records.size() < MAX)
            records.add(r);
    }

    public void entry(long level, Object obj, String method) {
        add(new Record(ENTRY, level, obj, method, null, null, null));
    }

    public void entry(long level, Object obj, String method, Object parm1) {
        add(new Record(ENTRY, level, obj, method, null, new Object[] {parm1}, null));
    }

    public void entry(long level, Object obj, String method, Object parm1, Object parm2) {
        // One or two parameters are wrapped in an array and replayed through the Object[]
        // overload, so entry(l, o, "m", a, b) comes back as entry(l, o, "m", new Object[] {a, b}).
        add(new Record(ENTRY, level, obj, method, null, new Object[] {parm1, parm2}, null));
    }

    public void entry(long level, Object obj, String method, Object[] parms) {
        // The array is stored as given; a null array is recorded like a call without parameters
        // and is replayed as the three-argument entry.
        add(new Record(ENTRY, level, obj, method, null, parms, null));
    }

    public void exit(long level, Object obj, String method) {
        add(new Record(EXIT, level, obj, method, null, null, null));
    }

    public void exit(long level, Object obj, String method, Object retValue) {
        // Even a null return value is stored as a one-element array, so replay still calls the
        // exit overload that takes retValue, passing parms[0].
        add(new Record(EXIT, level, obj, method, null, new Object[] {retValue}, null));
    }

    public void trace(long level, Object obj, String method, String text) {
        add(new Record(TRACE, level, obj, method, text, null, null));
    }

    public void trace(long level, Object obj, String method, String text, Object parm1) {
        add(new Record(TRACE, level, obj, method, text, new Object[] {parm1}, null));
    }

    public void trace(long level, Object obj, String method, String text, Object parm1, Object parm2) {
        add(new Record(TRACE, level, obj, method, text, new Object[] {parm1, parm2}, null));
    }

    public void trace(long level, Object obj, String method, String text, Object[] parms) {
        add(new Record(TRACE, level, obj, method, text, parms, null));
    }

    public void exception(long level, Object obj, String method, Throwable throwable) {
        add(new Record(EXCEPTION, level, obj, method, null, null, throwable));
    }

    /** Switching the buffer on or off switches ORB tracing as a whole. */
    public void setLogging(boolean logging) {
        ORBRas.isTrcLogging = logging;
    }

    public boolean isLogging() {
        return ORBRas.isTrcLogging;
    }

    public void setLoggingOutput(String output) {
        // A buffer has no output of its own: the records go wherever traceTo sends them.
    }

    /** Replays the buffered records, in order, into the given logger. */
    public synchronized void traceTo(OrbTrcLogger target) {
        // The lock is held for the whole replay, so add calls from other threads wait and the list
        // cannot change while it is walked.
        for (int i = 0; i < records.size(); i++) {
            Record r = (Record) records.get(i);
            switch (r.type) {
                case ENTRY:
                    if (r.parms == null)
                        target.entry(r.level, r.obj, r.method);
                    else
                        target.entry(r.level, r.obj, r.method, r.parms);
                    break;
                case EXIT:
                    if (r.parms == null)
                        target.exit(r.level, r.obj, r.method);
                    else
                        target.exit(r.level, r.obj, r.method, r.parms[0]);
                    break;
                case TRACE:
                    if (r.parms == null)
                        target.trace(r.level, r.obj, r.method, r.text);
                    else
                        target.trace(r.level, r.obj, r.method, r.text, r.parms);
                    break;
                default:
                    target.exception(r.level, r.obj, r.method, r.throwable);
            }
        }
    }

    /**
     * Only the records go; the logging flag is untouched, and the buffer can again take up to MAX
     * new records.
     */
    public synchronized void clear() {
        records.clear();
    }
}
