package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/**
 * Converts chars to bytes in the code set identified by osfId. The platform converter is created
 * lazily on first use.
 */
public class CharToTcsConverter
{
    protected int osfId;
    protected boolean byteOriented;
    protected CharsetEncoder encoder;
    
    public CharToTcsConverter(int osfId)
    {
        this.osfId = osfId;
        byteOriented = true;
        encoder = null;
    }
    
    public boolean isByteOriented()
    {
        return byteOriented;
    }
    
    public byte[] convertToByte(char[] chars)
    {
        if (encoder == null)
            getEncoder();
        // An unmappable or malformed char is reported, not replaced, and becomes DATA_CONVERSION.
        try {
            ByteBuffer bb;
            synchronized (encoder) {
                bb = encoder.reset().encode(CharBuffer.wrap(chars));
            }
            byte[] ret = new byte[bb.remaining()];
            bb.get(ret);
            return ret;
        } catch (CharacterCodingException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this,
                                "convertToByte:110", ex);
            throw new DATA_CONVERSION("character not mapped to negotiated transimission code set (7)",
                               1330446337,
                               CompletionStatus.COMPLETED_NO);
        }   
    }

    public char[] convertToChar(char[] cb, boolean fill)
    {
        return null;
    }
    

    private synchronized void getEncoder()
    {
        // Rechecked under the lock because callers test the field without it.
        if (encoder != null)
            return;
        final String enc = CodeSetMapping.mapToJavaEncoding(osfId);
        final PrivilegedAction a = new PrivilegedAction()
            {
                public Object run()
                {
                    try
                    {
                        return java.nio.charset.Charset.forName(enc).newEncoder();
                    }
                    catch (IllegalArgumentException ex)
                    {
                        ORBRas.orbTrcLogger.exception(4104L, this,
                                            "getEncoder:140", ex);
                        // An encoding with no Java converter surfaces as DATA_CONVERSION from
                        // whichever method first needs the converter.
                        throw new DATA_CONVERSION("no character converter",
                                           1229125848,
                                           CompletionStatus.COMPLETED_NO);
                    }
                }
            };
        encoder = (CharsetEncoder) AccessController.doPrivileged(a);
    }

    public static CharToTcsConverter getConverter(int forCodeSet)
    {
        CharToTcsConverter ret;
        
        // Each listed pair of ids gets a dedicated subclass. Any other id falls back to this class
        // and its platform converter.
        switch (forCodeSet)
        {
            case 65537:
            case 65568:
                ret = new CharToTcsLatin1(forCodeSet);
                break;
            
            case 65551:
            case 268567780:
                ret = new CharToTcsAscii(forCodeSet, (char) 0x7f);
                break;

            case 65792:
            case 65801:
                ret = new CharToTcsUnicode(forCodeSet);
                    break;

            default:
                ret = new CharToTcsConverter(forCodeSet);
                break;
        }
        
        return ret;
    }
    
    
    protected int getMaxBytesPerChar()
    {
        if (encoder == null)
            getEncoder();
        return (int) Math.ceil(encoder.maxBytesPerChar());
    }

    public boolean needToSwap(boolean needToSwap)
    {
        // As on the reading side: UTF-16 (0x00010109) carries its own byte order.
        return needToSwap && (osfId != 0x00010109);
    }
}
