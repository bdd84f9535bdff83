package javax.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

// Looks up a security property.
class SSLSocketFactory$1 implements PrivilegedAction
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
		    i % 5 == 0 ? 34 :
			i % 5 == 1 ? 109 :
			i % 5 == 2 ? 47 :
			i % 5 == 3 ? 91 : 9;
	}
	return new String(chars);
}

}
