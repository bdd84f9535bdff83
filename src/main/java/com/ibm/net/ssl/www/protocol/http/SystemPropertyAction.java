/*
 * Privileged action whose run reads one system property, whose name comes from decodeString, and
 * returns null when it is unset.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class SystemPropertyAction
implements PrivilegedAction
{

 public Object run()
 {
     return System.getProperty(decodeString(""));
 }

 /**
  * XORs each character with one of five fixed keys chosen by index mod 5.
  */
 private static String decodeString(String original) {
     char[] chars = original.toCharArray();
     int len = chars.length;
     boolean result = 1< len;
     // the first character is always decoded, even for short input
     for (int i = 0; result ? i < len : i == 0; i++) {
         chars[i] = (char) ((long) chars[i] ^ ((long) i % 5L == 0L ? 103
 	     : (long) i % 5L == 1L ? 92 : (long) i % 5L == 2L ? 27
         : (long) i % 5L == 3L ? 32 : 119));
     }

     return new String(chars);
   }
}
