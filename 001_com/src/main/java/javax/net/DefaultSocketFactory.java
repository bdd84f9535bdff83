/*
 * Gives out plain java.net.Socket connections as the default SocketFactory implementation. The
 * connecting overloads pass the host name or address, the remote port and any local address and
 * port straight to a Socket constructor, which connects before it returns. The no-argument form
 * first checks a system property against a fixed string with String.compareTo, and throws a
 * SocketException when the property sorts lower. Otherwise it returns a Socket that is not yet
 * connected, which the caller connects later.
 */
package javax.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

// Referenced classes of package javax.net:
//            SocketFactory

class DefaultSocketFactory extends SocketFactory
{

    DefaultSocketFactory()
    {
    }

    public Socket createSocket()
        throws IOException
    {
        if(System.getProperty(decodeString("")).compareTo(decodeString("")) < 0)
            throw new SocketException(decodeString(""));
        else
            return new Socket();
    }

    public Socket createSocket(String s, int i)
        throws IOException, UnknownHostException
    {
        // The Socket constructor resolves the host name, so a name that cannot be resolved
        // surfaces as UnknownHostException from this call.
        return new Socket(s, i);
    }

    public Socket createSocket(InetAddress inetaddress, int i)
        throws IOException
    {
        return new Socket(inetaddress, i);
    }

    public Socket createSocket(String s, int i, InetAddress inetaddress, int j)
        throws IOException, UnknownHostException
    {
        // A local port j of 0 lets the system choose the local port, while the socket stays bound
        // to the given local address.
        return new Socket(s, i, inetaddress, j);
    }

    public Socket createSocket(InetAddress inetaddress, int i, InetAddress inetaddress1, int j)
        throws IOException
    {
        return new Socket(inetaddress, i, inetaddress1, j);
    }

    /**
     * Same position-keyed XOR scheme as the other factories, with its own five keys. For example,
     * index 3 takes key 4, so a char of value 65 becomes 65 ^ 4 = 69.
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
                key = 25;
                break;

            case 1:
                key = 28;
                break;

            case 2:
                key = 85;
                break;

            case 3:
                key = 4;
                break;

            default:
                key = 36;
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
            j++;
        } while(j < length);
        return new String(chars);
    }
}
