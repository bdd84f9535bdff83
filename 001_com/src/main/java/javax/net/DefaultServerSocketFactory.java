/*
 * Hands out plain, unencrypted java.net.ServerSocket objects as the concrete default behind
 * ServerSocketFactory. Each overload with arguments passes the port, backlog and bind address
 * straight to the matching ServerSocket constructor. The no-argument form first compares a system
 * property with a fixed string, and throws a SocketException when the property sorts lower;
 * otherwise it returns an unbound ServerSocket. Each string literal goes through decodeString
 * before use.
 */
package javax.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

// Referenced classes of package javax.net:
//            ServerSocketFactory

class DefaultServerSocketFactory extends ServerSocketFactory
{

    DefaultServerSocketFactory()
    {
    }

    public ServerSocket createServerSocket()
        throws IOException
    {
        // String.compareTo is lexicographic, so one differing character decides the order,
        // whatever the lengths after it.
        if(System.getProperty(decodeString("")).compareTo(decodeString("")) < 0)
            throw new SocketException(decodeString(""));
        else
            return new ServerSocket();
    }

    public ServerSocket createServerSocket(int i)
        throws IOException
    {
        // Port 0 asks the system for any free port.
        return new ServerSocket(i);
    }

    public ServerSocket createServerSocket(int i, int j)
        throws IOException
    {
        // Here j is the backlog; ServerSocket uses its own default when it is zero or negative.
        return new ServerSocket(i, j);
    }

    public ServerSocket createServerSocket(int i, int j, InetAddress inetaddress)
        throws IOException
    {
        return new ServerSocket(i, j, inetaddress);
    }

    /**
     * Each character is XORed with a key picked by its index mod 5. For example, index 7 gives 7 %
     * 5 = 2, so key 50, and a char of value 65 becomes 65 ^ 50 = 115. XOR is its own inverse, so
     * the same keys both encode and decode.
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
                key = 88;
                break;

            case 1:
                key = 63;
                break;

            case 2:
                key = 50;
                break;

            case 3:
                key = 115;
                break;

            default:
                key = 3;
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
            j++;
        } while(j < length);
        return new String(chars);
    }
}
