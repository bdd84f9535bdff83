/*
 * A PrivilegedAction that reads one java.security.Security property.
 * KeyManagerFactory.getDefaultAlgorithm runs it through AccessController.doPrivileged, so the read
 * is checked against this code's own permissions rather than those of every caller on the stack.
 */
package javax.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

class KeyManagerFactory$1
    implements PrivilegedAction
{

    KeyManagerFactory$1()
    {
    }

    public Object run()
    {
        // Security.getProperty returns null when the property is unset, and the caller then falls
        // back to a fixed name.
        return Security.getProperty(decodeString(""));
    }

    /**
     * Position-keyed XOR: index 0 uses key 117, so a char of value 65 becomes 65 ^ 117 = 52.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int j = 0;
        // XOR each character with a five-value repeating key
        do
        {
            int key;
            switch(j % 5)
            {
            case 0:
                key = 117;
                break;

            case 1:
                key = 43;
                break;

            case 2:
                key = 86;
                break;

            case 3:
                key = 26;
                break;

            default:
                key = 71;
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
            j++;
        } while(j < length);
        return new String(chars);
    }
}
