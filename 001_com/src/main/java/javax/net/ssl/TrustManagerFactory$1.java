package javax.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

// Looks up a security property.
class TrustManagerFactory$1 implements PrivilegedAction
{

    public Object run ()
    {
return Security.getProperty(decodeString(""));
    }
    
// Each char is XORed with a key that cycles every five positions.
private static String decodeString(String str)
{
	char[] chars = str.toCharArray();
	final boolean NEWLINE = chars.length > 1;
	for (int i = 0; NEWLINE ? i < chars.length : i == 0; i++)
	{
		chars[i] ^=
		    i % 5 == 0 ? 100 :
			i % 5 == 1 ? 17 :
			i % 5 == 2 ? 34 :
			i % 5 == 3 ? 117 : 41;
	}
	return new String(chars);
}

}
