/*
 * Decodes bytes in a negotiated transmission code set into Java chars. getConverter picks a
 * subclass for certain OSF code-set ids and otherwise uses this class. This class lazily builds a
 * java.nio CharsetDecoder from the Java encoding that CodeSetMapping gives for the id. Decoding
 * failures surface as CORBA MARSHAL or DATA_CONVERSION exceptions with COMPLETED_NO.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;

public class TcsToCharConverter {

    protected int osfId;
    protected boolean byteOriented;
    protected java.nio.charset.CharsetDecoder decoder;
    /**
     * -1 marks the value as not yet computed; getMaxBytesPerChar fills it on first call.
     */
    protected int maxBytesPerChar = -1;

    public TcsToCharConverter(int osfId)
    {
        this.osfId = osfId;
        byteOriented = true;
        decoder = null;
    }

    public boolean isByteOriented()
    {
        return byteOriented;
    }

    /**
     * The whole array is decoded in one call. When the result's backing array exactly spans the
     * decoded chars, that array is returned without a copy; otherwise only position to limit is
     * copied. For example, position 0, limit 5 and capacity 8 give a new 5-char array.
     * MalformedInputException is caught before its superclass CharacterCodingException, so
     * malformed input gives MARSHAL and other coding failures give DATA_CONVERSION.
     */
    public char[] convertFromByte(byte[] bytes)
    {
        if (decoder == null) {
            getDecoder();
        }

        try {
            ByteBuffer bytebuff = ByteBuffer.wrap(bytes, 0, bytes.length);
            CharBuffer charbuff = decoder.decode(bytebuff);

            if (charbuff.hasArray()) {
                if (charbuff.position() == 0 && charbuff.limit() == charbuff.capacity())
                    return charbuff.array();
                else {
                    char[] result = new char[charbuff.limit() - charbuff.position()];
                    System.arraycopy(charbuff.array(),
                                     charbuff.position(),
                                     result,
                                     0,
                                     result.length);
                    return result;
                }
            } else {
                char[] result = new char[charbuff.limit() - charbuff.position()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = charbuff.get();
                }
                return result;
            }
        } catch (java.nio.charset.MalformedInputException e ) {
            ORBRas.orbTrcLogger.exception(4104L,this,"convertFromByte:122",e);
            throw new MARSHAL("character malformed", 1229125849, CompletionStatus.COMPLETED_NO);

        } catch (java.nio.charset.CharacterCodingException e) {
            ORBRas.orbTrcLogger.exception(4104L,this,"convertFromByte:129",e);
            throw new DATA_CONVERSION("character not mapped to negotiated transimission code set (7)",
                               1330446337, CompletionStatus.COMPLETED_NO);
        }
    }

    public char[] convertFromChar(char[] chars, boolean needToSwap)
    {
        return null;
    }

    /**
     * The null check is repeated inside the synchronized method so concurrent first calls create
     * one decoder; the charset lookup runs in a privileged block so it uses this code's
     * permissions rather than its callers'.
     */
    synchronized private void getDecoder() {
        if (decoder == null) {
            final String encoding = CodeSetMapping.mapToJavaEncoding(osfId);
            decoder = (java.nio.charset.CharsetDecoder) AccessController.
                doPrivileged(new PrivilegedAction() {
                    public Object  run() {
                        return java.nio.charset.Charset.forName(encoding).newDecoder();
                    }
                });
        }
    }

    public static TcsToCharConverter getConverter(int osfId)
    {
        TcsToCharConverter converter;
        // Ids not listed fall back to this class, which decodes through the java.nio charset.
        switch (osfId) {
        case 0x00010001:
        case 0x00010020:
            converter = new TcsToCharLatin1(osfId);
            break;

        case 0x0001000F:
        case 0x100204E4:
            converter = new TcsToCharAscii(osfId, (char)0x7F);
            break;

        case 0x00010100:
        case 0x00010109:
            converter = new TcsToCharUnicode(osfId);
            break;

        default:
            converter = new TcsToCharConverter(osfId);
        }

        return converter;
    }

    protected int getMaxBytesPerChar() {

        // The value is taken from the CharToTcsConverter for the same id and cached, so the lookup
        // happens once per converter.
        if (maxBytesPerChar == -1)
            maxBytesPerChar = CharToTcsConverter.getConverter(osfId).getMaxBytesPerChar();

        return maxBytesPerChar;
    }

    public boolean needToSwap(boolean needToSwap)
    {
        // Swapping is needed only when the caller asks for it and the id is not 0x00010109.
        return needToSwap && (osfId != 0x00010109);
    }

}
