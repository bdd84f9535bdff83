/*
 * Abstract base for client socket factories that hands out one lazily made default. On its first
 * call, getDefault resolves a Class by name and stores it in factoryClass, then uses that Class as
 * a monitor. Under the lock it creates a DefaultSocketFactory only if none exists yet, so all
 * callers share a single instance. Concrete factories must provide the four connecting overloads.
 * The unconnected createSocket throws SocketException unless a subclass overrides it.
 */
package javax.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class SocketFactory
{

    protected SocketFactory()
    {
    }

    public static SocketFactory getDefault()
    {
        // The lock target is worked out inline: the cached Class if present, otherwise the freshly
        // loaded one, which is also stored for later calls.
        synchronized(factoryClass != null? ((Object) (factoryClass)) : ((Object) (factoryClass = loadClass(decodeString("")))))
        {
            if(defaultFactory == null)
                defaultFactory = new DefaultSocketFactory();
        }
        // The field is returned after the lock is released; by then it has been set, either by
        // this call or by an earlier one.
        return defaultFactory;
    }

    public abstract Socket createSocket(String s, int i)
        throws IOException, UnknownHostException;

    public abstract Socket createSocket(InetAddress inetaddress, int i)
        throws IOException;

    public abstract Socket createSocket(String s, int i, InetAddress inetaddress, int j)
        throws IOException, UnknownHostException;

    public abstract Socket createSocket(InetAddress inetaddress, int i, InetAddress inetaddress1, int j)
        throws IOException;

    public Socket createSocket()
        throws IOException
    {
        // The base class offers no unconnected socket, so callers must use a subclass that
        // overrides this, such as the default factory.
        throw new SocketException(decodeString(""));
    }

    /**
     * Wraps Class.forName and rethrows a missing class as NoClassDefFoundError, an unchecked
     * error, keeping the original message.
     */
    static Class loadClass(String s)
    {
        Class class1;
        try
        {
            class1 = Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
        return class1;
    }

    /**
     * Reverses or applies a five-key XOR by character position. For example, index 5 gives 5 % 5 =
     * 0, so key 7, and a char of value 65 becomes 65 ^ 7 = 70.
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
                key = 7;
                break;
            case 1:
                key = 84;
                break;
            case 2:
                key = 121;
                break;
            case 3:
                key = 54;
                break;
            default:
                key = 48;
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
            j++;
        } while(j < length);
        return new String(chars);
    }

    /**
     * The shared default, null until getDefault first runs.
     */
    private static SocketFactory defaultFactory = null;
    static Class factoryClass;

}
