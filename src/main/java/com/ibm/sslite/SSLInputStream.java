package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Input stream over the file descriptor of the connection's input stream
 * that reads application data through SSLConnection.
 */
 
final class SSLInputStream extends FileInputStream {
    
    private SSLConnection cnx;

    private byte singleByte[];          // Byte buffer for single byte read

    /**
     * Constructor of SSLInputStream that throws an IOException
     * @param cnx the sslconnection
     * @throws IOException IO Exception
     */
    SSLInputStream(SSLConnection cnx) throws IOException {
        super(((FileInputStream) cnx.inputStream).getFD());
        this.cnx = cnx;
        singleByte = new byte[1];
    }
    
    public void close() throws IOException {
        SSLConnection cnxCopy = cnx;
        if (cnxCopy != null) {
            cnx = null;
            cnxCopy.closeConnection();
        }
    }
    
    /**
     * Reads into the whole buffer
     * @param b the buffer
     * @return the number of bytes actually read
     * @throws IOException IO Exception
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads a single byte.
     * @return the byte read, or -1 at the end of the stream
     * @throws IOException IO Exception
     */
    public synchronized int read() throws IOException {
        if (read(singleByte, 0, 1) == -1) {
            return -1;
        }
        return singleByte[0] & 0xFF;
    }
    
    /**
     * Reads application data from the connection into a section of the buffer
     * @param ba the buffer
     * @param startOffset the start index in the buffer
     * @param length the maximum number of bytes to read
     * @return the number of bytes actually read.
     * @throws IOException if the input stream fails or is closed
     */
    public int read(byte[] ba, int startOffset, int length)
    throws IOException {
        SSLConnection cnxCopy = cnx;
        if (cnxCopy == null) {
            throw new IOException(decode(""));
        }
        return cnxCopy.readApplicationData(ba, startOffset, length);
    }
    
    /**
     * Returns an estimated number of bytes available from the connection
     * @return the estimated number of bytes that can be read.
     * @throws IOException IO Exception
     */
    public int available() throws IOException {
        SSLConnection cnxCopy = cnx;
        if (cnxCopy == null) {
            throw new IOException(decode(""));
        }
        return cnxCopy.available();
    }
    
    public synchronized long skip(long nBytes) throws IOException {
        long skipped;
        for (skipped = 0; skipped < nBytes && read() >= 0; skipped++) {
        }
        return skipped;
    }
    
    protected void finalize() { }
    private static String decode( String xyz )
{
        char[] decodeChar = xyz.toCharArray();
        int decodeLen = decodeChar.length;
        for (int decodePos = 0; decodePos < (decodeLen > 1? decodeLen: 1) &&
                decodePos < decodeLen;decodePos ++)
                decodeChar[decodePos] = (char)
                    (decodeChar[decodePos] ^ (decodePos % 5 == 0 ? 57
                        : decodePos % 5 == 1 ? 27
                        : decodePos % 5 == 2 ? 51
                        : decodePos % 5 == 3 ? 96 : 104));
        return new String(decodeChar);
    }

}
