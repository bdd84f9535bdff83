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
 * OS/2 AWT files (ReencodingInputStream, WDefaultFontCharset) still use it. Works over
 * java.nio.charset with only the members those files call. The encoder keeps its state between
 * calls, so a byte order mark is written once and a high surrogate waits for its low half.
 * Characters the encoding cannot hold become its replacement bytes.
 */
public class CharToByteConverter {

    private final CharsetEncoder encoder;
    private char[] pending = new char[0];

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
        if (r.isOverflow()) {
            throw new CharConversionException("output buffer full");
        }
        pending = new char[in.remaining()];
        in.get(pending);
        return out.position() - outStart;
    }
}
