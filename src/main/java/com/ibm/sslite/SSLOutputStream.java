package com.ibm.sslite;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Output stream over the file descriptor of the connection's output stream
 * that writes application data through SSLConnection.
 */
 
final class SSLOutputStream extends FileOutputStream {

    private byte singleByte[] = new byte[1];
    private SSLConnection cnx;

    /**
     * Constructor for SSLOutputStream
     * @param cnx SSLConnection
     * @throws IOException IO Exception
     */
    SSLOutputStream(SSLConnection cnx) throws IOException {
        super(((FileOutputStream) cnx.outputStream).getFD());
        this.cnx = cnx;
        singleByte = new byte[1];
    }
    
    /**
     * Closes the connection instead of the file descriptor
     * @throws IOException IO Exception
     */
    public void close() throws IOException {
        SSLConnection cnxCopy = cnx;
        if (cnxCopy != null) {
            cnx = null;
            cnxCopy.closeConnection();
        }
    }
    
    /**
     * Flushes the connection's output stream.
     * @throws IOException IO Exception
     */
    public void flush() throws IOException {
        SSLConnection cnxCopy = cnx;
        if (cnxCopy == null) {
            throw new IOException(decode(""));
        }
        cnxCopy.outputStream.flush();
    }
    
    
    /**
     * Writes a single byte
     * @param val value
     * @throws IOException IO Exception
     */
    public synchronized void write(int val) throws IOException {
        singleByte[0] = (byte) val;
        write(singleByte, 0, 1);
    }
    
    /**
     * Writes the whole buffer
     * @param ba the buffer
     * @throws IOException IO Exception
     */
    public void write(byte[] ba) throws IOException {
        write(ba, 0, ba.length);
    }
    
     /**
     * Writes a section of application data to the peer
     * @param ba the buffer
     * @param startOffset the start index in the buffer
     * @param length the number of bytes to write
     * @throws IOException IO Exception
     */
    public void write(byte[] ba, int startOffset, int length)
    throws IOException {
        SSLConnection cnxCopy = cnx;
        if (cnxCopy == null) {
            throw new IOException(decode(""));
        }
        
        if (cnxCopy.passThrough) {
            cnxCopy.outputStream.write(ba, startOffset, length);
            return;
        }                
        // send data to peer
        cnxCopy.writeRecord(23, ba, startOffset, length, 1);
    }        
    
    protected void finalize() { }
    // decoder - decode the string
private static String decode( String xyz )
{
        char[] decodeChar = xyz.toCharArray();
        int decodeLen = decodeChar.length;
        for (int decodePos = 0; decodePos < (decodeLen > 1? decodeLen: 1) &&
                decodePos < decodeLen;decodePos ++)
                decodeChar[decodePos] = (char)
                    (decodeChar[decodePos] ^ (decodePos % 5 == 0 ? 91
                        : decodePos % 5 == 1 ? 61
                        : decodePos % 5 == 2 ? 96
                        : decodePos % 5 == 3 ? 60 : 107));
        return new String(decodeChar);
    }

}
