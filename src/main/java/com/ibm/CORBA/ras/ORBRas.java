package com.ibm.CORBA.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.rmi.ras.BufferedTrcLogger;

/**
 * Tracing globals shared by all ORB classes. Until an ORB sets up its RAS manager, trace goes to
 * a buffer that the ORB replays into the real logger.
 */
public class ORBRas {
    /** Trace level keys used by older trace points. */
    public static final long L4100 = 0x1004L;
    public static final long L4132 = 0x1024L;

    public static boolean isTrcLogging = false;
    public static boolean isMsgLogging = false;
    public static boolean isRunningInApplet = false;

    public static OrbTrcLogger orbTrcLogger = new BufferedTrcLogger();
    /** Until an ORB sets up its RAS manager, messages are only switched on or off. */
    public static OrbMsgLogger orbMsgLogger = new OrbMsgLogger() {
        public void setLogging(boolean logging) {
            isMsgLogging = logging;
        }

        public boolean isLogging() {
            return isMsgLogging;
        }

        public void setLoggingOutput(String output) {
        }
    };

    private ORBRas() {
    }
}
