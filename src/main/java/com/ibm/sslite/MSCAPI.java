/*
 * Decides once, in a static initializer, whether the native MS CAPI bindings can be used, and
 * records the result in nativeUnavailable. The natives cover certificate queries, signing,
 * key-pair import, generation and deletion, store edits, provider queries and random generation.
 * The initializer tries to load one class by name, then a second name, and calls
 * System.loadLibrary only if neither class loads. Callers can read nativeUnavailable before
 * calling any native method.
 */
package com.ibm.sslite;

/**
 * This class provides native access to the MS CAPI.
 */

public class MSCAPI {
 
	/**
	 * Assigned once, at the end of the static initializer; it is true only when the outer try
	 * block threw.
	 */
	public static final boolean nativeUnavailable;

	private static final String EMPTY = "";
	
    static {
        // The result is kept in a local so that the final field is assigned exactly once, after
        // the try/catch.
        boolean unavailable = false;

        try {

            Class nativeutilityclass = null;


            String nativeutilityclassname;



            nativeutilityclassname = decode("");


            // Failing to find the first class is caught here so that the second name is still
            // tried.
            try {


                nativeutilityclass = Class.forName(nativeutilityclassname);


            } catch (Throwable e) {


                // otherwise try the second class name

                nativeutilityclassname = decode("");


                try {
                    // Errors here are swallowed and leave nativeutilityclass null, which triggers
                    // the direct library load below.
                    nativeutilityclass = Class.forName(nativeutilityclassname);
                } catch (Throwable e2) {
                    // do nothing;
                }
            }

            // load the native library only when neither class was found
            if (nativeutilityclass == null) {
                        System.loadLibrary(decode(""));
            }
        }
        catch (Throwable e) {
            // Catching Throwable also covers an UnsatisfiedLinkError or SecurityException from
            // loadLibrary, so class initialization itself does not fail and callers see only the
            // flag.
            unavailable = true;
        }
        nativeUnavailable = unavailable;
    }

    // --------------------------- Native Methods for MS CAPI ----------------------------------
    public static native byte[] queryCerts(int storeLocation) throws Exception;
    /**
     * These natives return raw byte arrays or nothing, and each declares throws Exception, so
     * every caller must handle a checked failure.
     */
    public static native byte[] queryKeyPairs() throws Exception;
    public static native byte[] sign(String msCspName, String containerName, int keyType, byte[] tbsDigest, int digestAlgId, int signFormat) throws Exception;
    public static native byte[] verifyAndSign(String msCspName, String containerName, int keyType, byte[] id, int tbsCertOffset, int tbsCertLen, byte[] sigalg) throws Exception;
    public static native byte[] getPrivateKey(String msCspName, String containerName, int keyType, byte[] id) throws Exception;
    public static native byte[] addCertToStore(byte[] id, String msCspName, String containerName, int keyType, String storeName, int storeLoc) throws Exception;
    public static native void importKeyPair(String msCspName, String containerName, int keyType, byte[] encKey, int alg, int padSize, byte[] keyBlob, byte[] exponent, byte[] modulus, byte[] primeP, byte[] primeQ, byte[] primeG) throws Exception;
    public static native void importKeyPairPwd(String msCspName, String containerName, int keyType, byte[] encKey, int alg, int padSize, byte[] keyBlob, byte[] exponent, byte[] modulus, byte[] primeP, byte[] primeQ, byte[] primeG, byte[] pwd) throws Exception;
    public static native void deleteCertFromStore(byte[] id, byte[] storeName, int storeLocation) throws Exception;
    public static native void deleteKeyPair(String msCspName, String containerName) throws Exception;
    public static native byte[] generateKeyPair(String msCspName, String containerName, int keyType, int keySize) throws Exception;
    public static native void setFriendlyName(String msCspName, byte[] certId, byte[] friendlyName, int storeLocation) throws Exception;
    public static native void setFlags(byte[] certId, byte[] msCspName, byte[] containerName, int sharedAccessString) throws Exception;
    public static native byte[] queryProviders() throws Exception;
    public static native byte[] generateRandom(String msCspName, int numOfBytes) throws Exception;    
    public static native int getDLLVersion() throws Exception;

  // decoder - decode the string
private static String decode( String xyz )
{
        char[] decodeChar = xyz.toCharArray();
        int decodeLen = decodeChar.length;
        // Each char is XORed with a key that repeats every five positions (40, 13, 85, 115, 13).
        // For example, position 6 gives 6 % 5 = 1, so key 13. 'A' (65) at position 0 becomes 65 ^
        // 40 = 105, 'i'. Applying the method twice restores the input.
        for (int decodePos = 0; decodePos < (decodeLen > 1? decodeLen: 1) &&
                decodePos < decodeLen;decodePos ++)
                decodeChar[decodePos] = (char)
                    (decodeChar[decodePos] ^ (decodePos % 5 == 0 ? 40
                        : decodePos % 5 == 1 ? 13
                        : decodePos % 5 == 2 ? 85
                        : decodePos % 5 == 3 ? 115 : 13));
        return new String(decodeChar);
    }

}
