/*
 * Decodes the base stream with one encoding and re-encodes each char with a CharToByteConverter.
 * read hands out the converted bytes of one char at a time from a small buffer, with index and
 * limit marking the bytes not yet returned.
 */
package sun.awt.os2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import sun.io.CharToByteConverter;

/* Reads characters through a reader, dropping carriage returns (\r),
 * and re-encodes each character into bytes of the target encoding.
 * A character 0 ends the stream.
 */

final class ReencodingInputStream extends InputStream {

    private Reader wrapped;
    private CharToByteConverter converter;
    private boolean eos;
    private byte[] cached;
    private int index;
    private int limit;

    public ReencodingInputStream(InputStream base, String javaEnc,
                                 String winEnc) throws IOException
    {
        wrapped = new BufferedReader(new InputStreamReader(base, javaEnc));
        converter = CharToByteConverter.getConverter(winEnc);
        // Big enough for the longest byte sequence one char can produce.
        cached = new byte[converter.getMaxBytesPerChar()];
    }

    public int read() throws IOException {
        if (eos) {
            return -1;
        } else while (index >= limit) {
            int ch;
            /* Skip \r */
            do {
                ch = wrapped.read();
            } while ((char)ch == '\r');

            if (ch == -1 || ch == 0) {
                eos = true;
                return -1;
            }
            
            limit = converter.convert(new char[] { (char)ch }, 
                                      0, 1, cached, 0, cached.length);
            index = 0;
        }

        // Masking keeps a byte like 0x80 at 128 instead of -128, leaving -1 only for end of
        // stream.
        return cached[index++] & 0xFF;
    }

    public int available() throws IOException {
        // Counts only bytes already converted, not chars still buffered in the reader.
        return eos ? 0 : limit - index;
    }

    public void close() throws IOException {
        wrapped.close();
    }
}
