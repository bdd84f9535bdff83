package javax.net.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.SocketFactory;

/**
 * A factory for creating secure socket.
 */
public abstract class SSLSocketFactory extends SocketFactory
{

  /**
   * The default instance as set at first call to getDefault.
   */
  private static SSLSocketFactory instance;
  
  private static SSLContext context; 

  /**
   * Cached class against which the configured factory class is compared.
   */
  static Class cachedClass;

  /**
   * Returns the default SSL socket factory.
   *
   * @return the SSL socket factory.
   */
  public static synchronized SocketFactory getDefault()
  {
    if (instance == null)
    {
      String name;
      try
      {
        Class cls = null;
        name = getDefaultClassName();
        try
        {
          cls = Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
          ClassLoader cl = ClassLoader.getSystemClassLoader();
          if (cl != null)
            cls = cl.loadClass(name);
        }
        if (cls == (cachedClass == null ? (cachedClass = loadClassOrFail(decodeString5(""))) : cachedClass))
        {
          if (context == null)
          {
            context = SSLContext.getInstance(decodeString5(""));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(null, null);
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), (SecureRandom) null);
          }
          instance = context.getSocketFactory();
        }
        else
          instance = (SSLSocketFactory) cls.newInstance();
      }
      catch (Exception e)
      {
        instance = new DefaultSSLSocketFactory(e.getMessage());
      }
    }
    return instance;
  }

  private static String getDefaultClassName()
  {
    String result = (String) AccessController.doPrivileged(new SSLSocketFactory$1());
    if (result == null)
      result = decodeString5("");
    return result;
  }

  /**
   * Returns the list of cipher suites which by default are enabled.
   *
   * @return the default enabled cipher suites.
   */
  public abstract String[] getDefaultCipherSuites();

  /**
   * Returns the list of cipher suites which are supported by the
   * implementation.
   *
   * @return the supported cipher suites.
   */
  public abstract String[] getSupportedCipherSuites();

  /**
   * Creates a socket which is layered on top of an existing socket.
   *
   * @param s        the socket to be layered on top of.
   * @param host     the hostname of the peer.
   * @param port     the port of the peer.
   * @param autoClose if true, closing this socket closes the connection
   *                  of the underlying socket.
   * @return the secure socket.
   * @throws java.io.IOException if an I/O error occurs.
   */
  public abstract Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException;

  static Class loadClassOrFail(String clsName)
  {
    try
    {
      return Class.forName(clsName);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

// Each char is XORed with a key that cycles every five positions.
private static String decodeString5(String str)
{
	char[] chars = str.toCharArray();
	final boolean NEWLINE = chars.length > 1;
	for (int i = 0; NEWLINE ? i < chars.length : i == 0; i++)
	{
		chars[i] ^=
		    i % 5 == 0 ? 35 :
			i % 5 == 1 ? 84 :
			i % 5 == 2 ? 31 :
			i % 5 == 3 ? 67 : 104;
	}
	return new String(chars);
}

}
