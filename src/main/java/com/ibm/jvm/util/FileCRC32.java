package com.ibm.jvm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * The CRC-32 of a file, or of its first limit bytes. A file that cannot be read gives the CRC
 * of the bytes read before the error.
 */
public class FileCRC32 {
    private CRC32 crc = new CRC32();

    public FileCRC32(File file) {
        this(file, Long.MAX_VALUE);
    }

    public FileCRC32(File file, long limit) {
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while (limit > 0
                    && (read = in.read(buffer, 0, (int) Math.min(buffer.length, limit))) != -1) {
                crc.update(buffer, 0, read);
                limit -= read;
            }
        } catch (IOException e) {
            System.err.println("FileCRC32: " + file + ": " + e);
        }
    }

    public long getValue() {
        return crc.getValue();
    }
}
