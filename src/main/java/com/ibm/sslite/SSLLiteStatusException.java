package com.ibm.sslite;

/**
 * The SSLLiteStatusException is an exception thrown by the SSL runtime
 * that carries a status reason code.
 */

public class SSLLiteStatusException extends SSLLiteException {

    public static final int REASON_1 = 0x1;
    public static final int REASON_2 = 0x2;
    public static final int REASON_3 = 0x3;
    public static final int REASON_10 = 0xa;
    public static final int REASON_11 = 0xb;
    public static final int REASON_12 = 0xc;
    public static final int REASON_13 = 0xd;
    public static final int REASON_14 = 0xe;
    public static final int REASON_15 = 0xf;
    public static final int REASON_20 = 0x14;
    public static final int REASON_21 = 0x15;
    public static final int REASON_22 = 0x16;
    public static final int REASON_23 = 0x17;
    public static final int REASON_24 = 0x18;
    public static final int REASON_25 = 0x19;
    public static final int REASON_26 = 0x1a;
    
    /**
     * Default constructor
     */
    public SSLLiteStatusException() {
        // do nothing
    }
    
    /**
     * Constructor with a status 
     * @param status reason code
     */
    public SSLLiteStatusException(int status) {
        this.reason = status;
    }
    
   /**
    * Gets the detailed message
    * @return String
    */
    public String getMessage() {
        return decode2("") + reason;
    }
    
 // decoder - decode the string
private static String decode2( String xyz )
    {
        char[] decodeChar = xyz.toCharArray();
        int decodeLen = decodeChar.length;
        for (int decodePos = 0; decodePos < (decodeLen > 1? decodeLen: 1) &&
                decodePos < decodeLen;decodePos ++)
                decodeChar[decodePos] = (char)
                    (decodeChar[decodePos] ^ (decodePos % 5 == 0 ? 21
                        : decodePos % 5 == 1 ? 119
                        : decodePos % 5 == 2 ? 81
                        : decodePos % 5 == 3 ? 9 : 104));
        return new String(decodeChar);
    }

}
