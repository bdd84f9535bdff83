package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Info;

/**
 * Specialization of the PKCS11Info class that also carries the wrapper version.
 */

public class NativePKCS11Info extends PKCS11Info 
{

private String wrapperVersion;

public NativePKCS11Info( int cryptokiVersion, String manufacturerId, int flags, String libraryDescription, int libraryVersion, String wrapperVersion )
{
    super( cryptokiVersion, manufacturerId, flags, libraryDescription, libraryVersion );
    this.wrapperVersion = wrapperVersion;
}

/**
 * Returns the version of the wrapper library.
 */
 
public String wrapperVersion()
{
    return wrapperVersion;
}

/**
 * Combines the basics of the PKCS library info with the wrapper version.
 */

public String toString()
{
    return super.toString() + decode("") + wrapperVersion;
}


/**
 * Decode string
 * @param xyz string constant passed in.
 * @return decoded string
 */
private static String decode( String xyz )
{
    char[] decodeChar = xyz.toCharArray();
    int decodeLen = decodeChar.length;
    for (int decodePos = 0; decodePos < (decodeLen > 1? decodeLen: 1) 
             && decodePos < decodeLen; decodePos ++)
        decodeChar[decodePos] = (char)
            (decodeChar[decodePos] ^ (decodePos % 5 == 0 ? 70
                : decodePos % 5 == 1 ? 57
                : decodePos % 5 == 2 ? 21
                : decodePos % 5 == 3 ? 33 : 32));
    return new String(decodeChar);
}

}
