package com.ibm.sslite;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A connection that the engine could not set up or keep: reason 1 a failed
 * handshake, 2 a peer or own certificate refused, 3 an I/O failure, 4 a
 * protocol error; alert is the TLS alert description involved, 0 if none.
 */
public class SslException extends IOException {
    private static final long serialVersionUID = 1L;

    public static final int HANDSHAKE = 1;
    public static final int CERTIFICATE = 2;
    public static final int IO = 3;
    public static final int PROTOCOL = 4;

    private static final Map<String, Integer> ALERTS = new HashMap<String, Integer>();

    static {
        StringTokenizer st = new StringTokenizer("close_notify 0 unexpected_message 10 bad_record_mac 20"
                + " decryption_failed 21 record_overflow 22 decompression_failure 30 handshake_failure 40"
                + " no_certificate 41 bad_certificate 42 unsupported_certificate 43 certificate_revoked 44"
                + " certificate_expired 45 certificate_unknown 46 illegal_parameter 47 unknown_ca 48"
                + " access_denied 49 decode_error 50 decrypt_error 51 export_restriction 60 protocol_version 70"
                + " insufficient_security 71 internal_error 80 user_canceled 90");
        while (st.hasMoreTokens()) {
            ALERTS.put(st.nextToken(), Integer.valueOf(st.nextToken()));
        }
    }

    public int reason;
    public int alert;

    public SslException(int reason, int alert, Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.reason = reason;
        this.alert = alert;
    }

    /** The alert named in a TLS failure message ("...alert: name"), 0 if none. */
    static int alertOf(Throwable t) {
        String message = t.getMessage();
        int at = message == null ? -1 : message.lastIndexOf("alert: ");
        Integer code = at < 0 ? null : ALERTS.get(message.substring(at + 7).trim());
        return code == null ? 0 : code.intValue();
    }
}
