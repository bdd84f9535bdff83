package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Info;
import com.ibm.pkcs11.PKCS11Slot;

/**
 * Simple wrapper of the PKCS#11 native methods.
 */
 

public class NativePKCS11 extends PKCS11 {

protected long functionList;

protected NativePKCS11( long functionList )
{
    loadJPKCS11();
    this.functionList = functionList;
}


/**
 * Creates the wrapper of the named PKCS#11 library.
 * @param libname the name of the PKCS#11 library to load
 */

public NativePKCS11( String libname )
{
    loadJPKCS11();
    functionList = loadPKCS11Library( libname );
}


/**
 * Native PKCS method to get library information.
 */
 
public native PKCS11Info getInfo() throws PKCS11Exception;


/**
 * Native PKCS method to get slot information.
 */
 
public native PKCS11Slot [] getSlotList( boolean tokenPresent ) throws PKCS11Exception;


/**
 * Native PKCS method to wait for a slot event.
 */
 
public native PKCS11Slot waitForSlotEvent( boolean blocking ) throws PKCS11Exception;

/**
 * Native PKCS method to initialize the library.
 */
 
public native void libInitialize() throws PKCS11Exception;

/**
 * Initializes the library with the given initialization arguments object.
 */

public void libInitialize( Object initArgs ) throws PKCS11Exception
{
    libInitializeArgs( initArgs );
}

protected native void libInitializeArgs( Object initArgs ) throws PKCS11Exception;

/**
 * Native PKCS method to finalize the library.
 */
 
public native void libFinalize() throws PKCS11Exception;


/**
 * Loads the named PKCS#11 library and returns its function list.
 */
 
protected static native long loadPKCS11Library( String name )
	throws PKCS11Exception;




/**
 * Native version of the wrapper library.
 */

private static native int dllversion();

public static int getDLLVersion() {
    loadJPKCS11();
    // The VM can throw an UnsatisfiedLinkError
    try {
        return dllversion(); 
    }
    catch (UnsatisfiedLinkError e) {
        return 0;
    }
}



private static void loadJPKCS11() {
    try {
        loadPKCS11Library(decode(""));
    }
    // a PKCS11Exception is ignored
    catch (PKCS11Exception e) {
    }
    // fall back to loading the library directly
    catch (UnsatisfiedLinkError e) {
        System.loadLibrary(decode(""));
    }
}

  // decoder - decode the string
private static String decode(String xyz)
{
        char[] decodeChar = xyz.toCharArray();
        int decodeLen = decodeChar.length;
        for (int decodePos = 0; decodePos < (decodeLen > 1? decodeLen: 1) &&
                decodePos < decodeLen;decodePos ++)
                decodeChar[decodePos] = (char)
                    (decodeChar[decodePos] ^ (decodePos % 5 == 0 ? 24
                        : decodePos % 5 == 1 ? 42
                        : decodePos % 5 == 2 ? 27
                        : decodePos % 5 == 3 ? 17 : 70));
        return new String(decodeChar);
    }

}
