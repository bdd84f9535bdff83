/*
 * Abstract base for server socket factories, with one shared default instance built on demand.
 * getDefault loads a Class by name on its first call and caches it in factoryClass. It then
 * synchronizes on that Class, creates a DefaultServerSocketFactory the first time through and
 * returns that same instance to every later caller. Subclasses must implement the three sized
 * overloads. The no-argument create throws SocketException unless a subclass overrides it.
 */
package javax.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

public abstract class ServerSocketFactory
{

    protected ServerSocketFactory()
    {
    }

    public static ServerSocketFactory getDefault()
    {
        // The ternary fills factoryClass on first use. Class.forName returns the same Class object
        // for the same name and loader, so racing first callers still lock on one monitor.
        synchronized(factoryClass != null? ((Object) (factoryClass)) : ((Object) (factoryClass = loadClass(decodeString("")))))
        {
            // The null check sits inside the lock, so only one DefaultServerSocketFactory is ever
            // stored.
            if(defaultFactory == null)
                defaultFactory = new DefaultServerSocketFactory();
        }
        return defaultFactory;
    }

    public abstract ServerSocket createServerSocket(int i)
        throws IOException;

    public abstract ServerSocket createServerSocket(int i, int j)
        throws IOException;

    public abstract ServerSocket createServerSocket(int i, int j, InetAddress inetaddress)
        throws IOException;

    public ServerSocket createServerSocket()
        throws IOException
    {
        throw new SocketException(decodeString(""));
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message,
     * so callers can use this inside expressions without a try block.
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
     * XOR with keys cycling by index mod 5. For example, index 4 falls to the default key 1, so a
     * char of value 65 becomes 64.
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
                key = 32;
                break;
            case 1:
                key = 103;
                break;
            case 2:
                key = 94;
                break;
            case 3:
                key = 75;
                break;
            default:
                key = 1;
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
            j++;
        } while(j < length);
        return new String(chars);
    }

    /**
     * Stays null until the first getDefault call, and is only assigned while the factoryClass
     * monitor is held.
     */
    private static ServerSocketFactory defaultFactory = null;
    /**
     * Holds the lock object for getDefault; it is loaded lazily and reused after that.
     */
    static Class factoryClass;

}
