/*
 * Holds the state of one download: the source file name, a category code from TYPE_A to TYPE_E,
 * byte progress counters and a one-shot claim flag. The constructor starts at TYPE_E and calls
 * detectType, which tries content-type rules first and falls back to file-name suffix rules only
 * while the type is still TYPE_E. setProgress then tracks bytes read, and tryClaim lets exactly
 * one caller take the object across threads.
 */
package com.ibm.net.ssl.www.protocol.http;

public class ContentTypeInfo {
	public static final int TYPE_A = 0;
	public static final int TYPE_B = 1;
	public static final int TYPE_C = 2;
	public static final int TYPE_D = 3;
	public static final int TYPE_E = 4;

	public String file;
	public int type;
	public int flags;
	public int totalBytes;
	public int bytesRead;
	public int expectedLength;
	public boolean claimed;

	public ContentTypeInfo(String file, String contentType) {
		bytesRead = 0;
		claimed = false;
		this.file = file;
		type = TYPE_E;
		totalBytes = 0;
		detectType(file, contentType);
	}

	/**
	 * Content-type tests run first and the first matching test wins, so their order decides the
	 * result; a null ct skips straight to the suffix tests. The type is not reset here, so on a
	 * repeat call where no content-type rule matches and the type is already set, the earlier
	 * result stays.
	 */
	public void detectType(String f, String ct) {
		if (ct != null) {
			if (ct.startsWith(decodeString("")))
				type = TYPE_B;
			else if (ct.startsWith(decodeString("")))
				type = TYPE_D;
			else if (ct.equals(decodeString("")))
				type = TYPE_C;
			else if (ct.startsWith(decodeString("")))
				type = TYPE_A;
		}
		// Suffix rules apply only when no content-type rule matched, and f must be non-null here.
		if (type == TYPE_E)
			if (f.endsWith(decodeString("")) || f.endsWith("") || f.endsWith(decodeString("")))
				type = TYPE_A;
			else if (f.endsWith(decodeString("")))
				type = TYPE_C;
			else if (f.endsWith(decodeString("")) || f.endsWith(decodeString("")) || f.endsWith(decodeString("")) || f.endsWith(decodeString("")) || f.endsWith(decodeString("")))
				type = TYPE_B;
            else if (f.endsWith(decodeString("")))
				type = TYPE_D;
	}

	/**
	 * The total is stored only while it is still 0; e.g. setProgress(0, 500) then setProgress(100,
	 * 900) leaves totalBytes 500 and bytesRead 100.
	 */
	public void setProgress(int done, int total) {
		if (totalBytes == 0)
			totalBytes = total;
		bytesRead = done;
	}

	/**
	 * The first caller gets false and becomes the owner, and every later caller gets true;
	 * synchronized so two threads cannot both see false. Nothing here clears the flag.
	 */
	public synchronized boolean tryClaim() {
		if (!claimed) {
			claimed = true;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * XORs each character with a key chosen by index mod 5 from five fixed values.
	 */
	private static String decodeString(String original) {
		char[] chars = original.toCharArray();
		int len = chars.length;
		boolean result = 1< len;
		// the first character is always decoded, even for short input
		for (int i = 0; result ? i < len : i == 0; i++) {
			chars[i] = (char) ((long) chars[i] ^ ((long) i % 5L == 0L ? 10
					: (long) i % 5L == 1L ? 115 : (long) i % 5L == 2L ? 50
							: (long) i % 5L == 3L ? 30 : 4));
		}
		return new String(chars);
	}

}
