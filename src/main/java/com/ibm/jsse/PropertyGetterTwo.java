/*
 * Reads one system property as a PrivilegedAction, for use with AccessController.doPrivileged.
 * decode rebuilds the property name from its stored encoded form every time run is called.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class PropertyGetterTwo implements PrivilegedAction
{
	@Override
	public Object run() {
		// Gives null when the property is unset, following System.getProperty.
		return System.getProperty(decode(""));
	}

	// XOR-decodes the string with a repeating five-value key
	private static String decode(final String s) {
		final char[] charArray = s.toCharArray();
		final int length = charArray.length;
		int n = 0;
		boolean b;
		if (length <= 1) {
			b = false;
		}
		else {
			b = true;
		}
		while (true) {
			if (b) {
				if (n >= length) {
					break;
				}
				b = false;
				if (true) {
					continue;
				}
			}
			char[] array = charArray;
			int n2 = n;
			while (true) {
				final char c = array[n2];
				int n3 = 0;
				// The running position modulo 5 selects the key value, repeating every five
				// characters. XOR with the same value restores the original text.
				switch (n % 5) {
				default: {
					n3 = 79;
					break;
				}
				case 0: {
					n3 = 53;
					break;
				}
				case 1: {
					n3 = 98;
					break;
				}
				case 2: {
					n3 = 83;
					break;
				}
				case 3: {
					n3 = 98;
					break;
				}
				}
				array[n2] = (char)(c ^ n3);
				++n;
				if (length == 0) {
					array = charArray;
					n2 = length;
				}
				else {
					b = true;
					break;
				}
			}
		}
		return new String(charArray);
	}
}
