package com.ibm.sslite;

/**
 * The SSLLiteException class is the runtime exception thrown by the SSL runtime.
 * It carries a reason code.
 */

public class SSLLiteException extends RuntimeException {

    public static final int ERROR_CODE_1 = 0x80000015;
    public static final int ERROR_CODE_2 = 0x80000001;
    public static final int ERROR_CODE_3 = 0x80000002;
    public static final int ERROR_CODE_4 = 0x80000003;
    public static final int ERROR_CODE_5 = 0x80000008;
    public static final int ERROR_CODE_6 = 0x80000005;
    public static final int ERROR_CODE_7 = 0x80000016;
    public static final int ERROR_CODE_8 = 0x80000017;
    public static final int ERROR_CODE_9 = 0x8000000C;
    public static final int ERROR_CODE_10 = 0x80000018;
    public static final int ERROR_CODE_11 = 0x80000019;
    
    public int reason;  // Reason code
    
    /**
     * Default Constructor
     */
    public SSLLiteException() {
        // do nothing
    }
    
    /**
     * Constructor with Reason Code
     * @param error_code reason code
     */
    public SSLLiteException(int error_code) {
        this.reason = error_code;
    }
    
    /**
     * Gets the detailed message
     * @return String
     */
    public String getMessage() {
        return decode("") + Long.toString(reason & 0xffffffffL, 16);
    }
    // decoder - decode the string
private static String decode( String xyz )
    {
        char[] decodeChar = xyz.toCharArray();
        int decodeLen = decodeChar.length;
        for (int decodePos = 0; decodePos < (decodeLen > 1? decodeLen: 1) &&
                decodePos < decodeLen;decodePos ++)
                decodeChar[decodePos] = (char)
                    (decodeChar[decodePos] ^ (decodePos % 5 == 0 ? 17
                        : decodePos % 5 == 1 ? 99
                        : decodePos % 5 == 2 ? 106
                        : decodePos % 5 == 3 ? 30 : 80));
        return new String(decodeChar);
    }
}
