package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Response stream for a keep-alive connection: when closed, the rest of the body is skipped if
 * possible and the connection is handed back through releaseConnection so it can be cached. It
 * relies on the length, count, closed, in and info fields of ResponseInputStream. bufferRemaining
 * can pull the rest of the body into memory and sets completed, after which close no longer calls
 * releaseConnection. Mark and reset are not supported.
 */
public class KeepAliveStream extends ResponseInputStream implements
KeepAliveCapable {
	FallbackHttpConnection connection;
	boolean completed;

	public KeepAliveStream(InputStream in, ContentTypeInfo info,
			FallbackHttpConnection connection) {
		super(in, info);
		this.connection = connection;
	}

	/**
	 * Close the stream. If unread data remains and all of it is already
	 * available, skip it so the connection can be reused; otherwise close the
	 * connection's socket.
	 */
	public void close() throws IOException {
		try {
			if (length > count) {
				long remaining = length - count;
				if (remaining <= available()) {
					long skipped;
					// Subtracts each partial skip; e.g. 100 remaining with a first skip of 60
					// leaves 40, and a skip of 40 ends the loop.
					for (skipped = 0L; skipped < remaining; skipped = skip(remaining))
						remaining = remaining - skipped;
				} else
					connection.closeSocket();
			}
			if (!closed && !completed)
				connection.releaseConnection();
		} finally {
			// info is released and references dropped even if close throws.
			ConnectionPool.DEFAULT.release(info);
			in = null;
			connection = null;
			closed = true;
		}
	}

	public boolean markSupported() {
		return false;
	}

	public void mark(int marklimit) {
	}

	public void reset() throws IOException {
		throw new IOException(decodeString(""));
	}

	/**
	 * Works only when every remaining byte is already available: reads them all and swaps in an
	 * in-memory stream. Returns false if closed, finished, short of bytes or on IOException.
	 */
	public synchronized boolean bufferRemaining() {
		try {
			boolean temp;
			if (closed || count >= length)
				temp = false;
			else {
				if (in.available() < length - count)
					return false;
				byte[] buf = new byte[length - count];
				(new DataInputStream(in)).readFully(buf);
				in = new ByteArrayInputStream(buf);
				completed = true;
				temp = true;
			}
			return temp;
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Same XOR scheme with this class's five keys.
	 */
	private static String decodeString(String original) {
		char[] chars = original.toCharArray();
		int len = chars.length;
		boolean temp = 1 < len;
		// the first character is always decoded, even for short input
		for (int i = 0; temp ? i < len : i == 0; i++) {
			chars[i] = (char) ((long) chars[i] ^ ((long) i % 5L == 0L ? 44
					: (long) i % 5L == 1L ? 109 : (long) i % 5L == 2L ? 10
							: (long) i % 5L == 3L ? 56 : 101));
		}
		return new String(chars);
	}
}
