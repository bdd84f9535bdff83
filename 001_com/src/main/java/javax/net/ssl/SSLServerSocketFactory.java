package javax.net.ssl;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ServerSocketFactory;

/**
 * A factory for secure server sockets.
 */
public abstract class SSLServerSocketFactory extends ServerSocketFactory
{

  /**
   * The default instance as set at first call to getDefault.
   */
  private static SSLServerSocketFactory instance;
  private static SSLContext context;

  /**
   * Cached class against which the configured factory class is compared.
   */
  static Class cachedClass;


  /**
   * Creates a new SSL Server Socket Factory.
   */
  protected SSLServerSocketFactory()
  {
  }

  /**
   * Returns the default SSL server socket factory.
   *
   * @return the SSL server socket factory.
   */
  public static synchronized ServerSocketFactory getDefault()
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
        if (cls == (cachedClass == null ? (cachedClass = loadClassOrFail(decodeString4(""))) : cachedClass))
        {
          if (context == null)
          {
            context = SSLContext.getInstance(decodeString4(""));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(null, null);
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), (SecureRandom) null);
          }
          instance = context.getServerSocketFactory();
        }
        else
          instance = (SSLServerSocketFactory) cls.newInstance();
      }
      catch (Exception e)
      {
        instance = new DefaultSSLServerSocketFactory(e.getMessage());
      }
    }
    return instance;
  }

  private static String getDefaultClassName()
  {
    String result = (String) AccessController.doPrivileged(new SSLServerSocketFactory$1());
    if (result == null)
      result = decodeString4("");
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
private static String decodeString4(String str)
{
	char[] chars = str.toCharArray();
	final boolean NEWLINE = chars.length > 1;
	for (int i = 0; NEWLINE ? i < chars.length : i == 0; i++)
	{
		chars[i] ^=
		    i % 5 == 0 ? 96 :
			i % 5 == 1 ? 13 :
			i % 5 == 2 ? 51 :
			i % 5 == 3 ? 53 : 89;
	}
	return new String(chars);
}

}
