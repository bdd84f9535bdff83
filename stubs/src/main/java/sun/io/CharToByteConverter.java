package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Stands in for the old JDK converter class sun.io.CharToByteConverter, which JDK 8 removed; the
 * OS/2 AWT files (ReencodingInputStream, WDefaultFontCharset) and the ORB's CharToTcsConverter
 * still use it. Works over java.nio.charset with only the members those files call. The encoder
 * keeps its state between calls, so a byte order mark is written once and a high surrogate waits
 * for its low half. Characters the encoding cannot hold become its replacement bytes unless
 * substitution mode is off; then they are refused with a CharConversionException.
 */
public class CharToByteConverter {

    private final CharsetEncoder encoder;
    private char[] pending = new char[0];
    private int nextByte;

    protected CharToByteConverter(Charset charset) {
        encoder = charset.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    public static CharToByteConverter getConverter(String encoding)
        throws UnsupportedEncodingException {
        try {
            return new CharToByteConverter(Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /**
     * Room for one call: the char given plus a high surrogate held from the call before.
     */
    public int getMaxBytesPerChar() {
        return (int) Math.ceil(2 * encoder.maxBytesPerChar());
    }

    /**
     * Converts input[inStart..inEnd) into output from outStart and returns the number of bytes
     * written.
     */
    public int convert(char[] input, int inStart, int inEnd,
                       byte[] output, int outStart, int outEnd) throws CharConversionException {
        CharBuffer in = CharBuffer.allocate(pending.length + inEnd - inStart);
        in.put(pending).put(input, inStart, inEnd - inStart).flip();
        ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
        CoderResult r = encoder.encode(in, out, false);
        check(r);
        pending = new char[in.remaining()];
        in.get(pending);
        nextByte = out.position();
        return nextByte - outStart;
    }

    /**
     * Writes what the encoder still holds (a high surrogate with no low half is malformed input)
     * into output from outStart, resets the converter and returns the number of bytes written.
     */
    public int flush(byte[] output, int outStart, int outEnd) throws CharConversionException {
        ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
        CoderResult r = encoder.encode(CharBuffer.wrap(pending), out, true);
        check(r.isUnderflow() ? encoder.flush(out) : r);
        reset();
        return out.position() - outStart;
    }

    private static void check(CoderResult r) throws CharConversionException {
        if (r.isOverflow()) {
            throw new CharConversionException("output buffer full");
        }
        if (r.isError()) {
            throw new CharConversionException(r.toString());
        }
    }

    public void reset() {
        encoder.reset();
        pending = new char[0];
        nextByte = 0;
    }

    /** The index in the output just past the last byte the last convert wrote. */
    public int nextByteIndex() {
        return nextByte;
    }

    /** Off: unmappable or malformed input is refused rather than replaced. */
    public void setSubstitutionMode(boolean doSub) {
        CodingErrorAction a = doSub ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
        encoder.onMalformedInput(a).onUnmappableCharacter(a);
    }
}
