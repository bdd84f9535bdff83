/*
 * Converts Java char arrays into bytes of a negotiated transmission code set, chosen by an integer
 * id. The static factory picks a subclass for some ids and falls back to this generic class for
 * the rest. The generic class lazily builds one sun.io converter for the Java encoding that
 * CodeSetMapping gives for the id. convertToByte and getMaxBytesPerChar both trigger that lookup
 * on first use, and conversion failures surface as DATA_CONVERSION.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

public class CharToTcsConverter
{
    /**
     * Code set id; turned into a Java encoding name only when the converter is first needed.
     */
    protected int osfId;
    protected boolean byteOriented;
    /**
     * Null until getSunConverter runs, then reused by every later call, so calls share its state.
     */
    protected sun.io.CharToByteConverter sunConverter;
    
    public CharToTcsConverter(int osfId)
    {
        this.osfId = osfId;
        byteOriented = true;
        sunConverter = null;
    }
    
    public boolean isByteOriented()
    {
        return byteOriented;
    }
    
    public byte[] convertToByte(char[] chars)
    {
        if (sunConverter == null)
            getSunConverter();

        // It's impossible to know beforehand how much space the end result will take since
        // possible character mappings are endless.  So make an initial guess and be ready
        // to resize the array...
        // Throws CharConversionException if a char maps to an "unknown" byte
        try {
            // Worst-case sizing: 3 chars at 2 bytes per char at most gives a 6-byte buffer.
            int maxNeeded = chars.length * sunConverter.getMaxBytesPerChar();
            byte[] b = new byte[maxNeeded];
            int offset = 0;
            // The converter is shared between calls, so leftover state from an earlier pass is
            // cleared first.
            sunConverter.reset();    // make sure this is a clean pass at someone else's converter
            offset += sunConverter.convert(chars, 0, chars.length, b, offset, maxNeeded);
            // flush writes bytes the converter still holds back, starting where convert stopped.
            offset += sunConverter.flush(b, sunConverter.nextByteIndex(), maxNeeded);

            // Example: 6 bytes allocated but 4 written returns a 4-byte copy; an exact fit returns
            // the buffer itself.
            if (offset < maxNeeded)
            {
                byte[] ret = new byte[offset];
                System.arraycopy(b, 0, ret, 0, offset);
                return ret;
            }
    
            return b;
        } catch (java.io.CharConversionException ex) {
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
    

    /**
     * The null recheck under the lock stops a thread that waited for the lock from replacing a
     * converter another thread already built.
     */
    private synchronized void getSunConverter()
    {
        if (sunConverter != null)
            return;

        final String enc = CodeSetMapping.mapToJavaEncoding(osfId);
        final PrivilegedAction a = new PrivilegedAction()
            {
                public Object run()
                {
                    try
                    {
                        return sun.io.CharToByteConverter.getConverter(enc);
                    }
                    catch (java.io.UnsupportedEncodingException ex)
                    {
                        ORBRas.orbTrcLogger.exception(4104L, this,
                                            "getSunConverter:140", ex);
                        throw new DATA_CONVERSION("no character converter",
                                           1229125848,
                                           CompletionStatus.COMPLETED_NO);
                    }
                }
            };

        // The lookup runs as a privileged action; an unsupported encoding is logged and rethrown
        // as DATA_CONVERSION.
        sunConverter = (sun.io.CharToByteConverter) AccessController.doPrivileged(a);
        // With substitution off, unmappable characters throw CharConversionException in
        // convertToByte instead of becoming a replacement byte.
        sunConverter.setSubstitutionMode(false);
    }
    

    public static CharToTcsConverter getConverter(int forCodeSet)
    {
        CharToTcsConverter ret;
        
        // Only the listed ids get specialized subclasses; any other id uses this generic
        // converter.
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
    
    
    /**
     * Runs the same lazy lookup as convertToByte, so it works before any conversion.
     */
    protected int getMaxBytesPerChar()
    {
        if (sunConverter == null)
            getSunConverter();
        
        return sunConverter.getMaxBytesPerChar();
    }

    /**
     * Passes the caller's flag through except for one id, which is never swapped.
     */
    public boolean needToSwap(boolean needToSwap)
    {
        // As on the reading side: UTF-16 (0x00010109) carries its own byte order.
        return needToSwap && (osfId != 0x00010109);
    }
}
