package javax.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

final class SSLSecurity
{
  private SSLSecurity()
  {
    // no instances please
  }

  private static String findProperty(String key, Provider provider)
  {
    String prop = provider.getProperty(key);
    if (prop != null)
      return prop;
    Enumeration e = provider.keys();
    while (e.hasMoreElements())
    {
      prop = (String)e.nextElement();
      if (key.equalsIgnoreCase(prop))
        return provider.getProperty(prop);
    }
    return null;
  }

  private static String findAlgorithmProperty(String alg, String kind,
                                              Provider provider)
  {
    String key = decodeString("")
                 + kind
                 + ""
                 + alg;
    return findProperty(key, provider);
  }

  private static Class getImplClass(String algorithm, String kind, Provider provider)
    throws NoSuchAlgorithmException
  {
    String key = kind + ""
                 + algorithm;
    String className = findProperty(key, provider);
    if (className == null)
    {
      String alias = findAlgorithmProperty(algorithm, kind, provider);
      if (alias != null)
        key = kind + "" + alias;
      if (alias == null || (className = findProperty(key, provider)) == null)
        throw new NoSuchAlgorithmException(decodeString("")
                                           + algorithm);
    }
    try
    {
      ClassLoader loader = provider.getClass().getClassLoader();
      if (loader == null)
        return Class.forName(className);
      else
        return loader.loadClass(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoSuchAlgorithmException(decodeString("")
                                         + className
                                         + decodeString("")
                                         + kind
                                         + decodeString("")
                                         + cnfe.getMessage());
    }
    catch (SecurityException se)
    {
      throw new NoSuchAlgorithmException(decodeString("") + className
                                         + decodeString("") + kind
                                         + decodeString("") + se.getMessage());
    }
  }

  private static Object[] getImpl1(Class cls, String kind, Provider p)
    throws NoSuchAlgorithmException
  {
    Class spi = null;
    ClassNotFoundException clsNotFoundEx1 = null;
    try
    {
      spi = Class.forName(decodeString("")
                          + kind
                          + decodeString(""));
    }
    catch (ClassNotFoundException cnfe)
    {
      clsNotFoundEx1 = cnfe;
    }
    Class ssl_spi = null;
    ClassNotFoundException clsNotFoundEx2 = null;
    try
    {
      ssl_spi = Class.forName(decodeString("")
                              + kind
                              + decodeString(""));
    }
    catch (ClassNotFoundException cnfe)
    {
      clsNotFoundEx2 = cnfe;
    }
    if (ssl_spi == null && spi == null)
      throw new NoSuchAlgorithmException(
           (clsNotFoundEx1.getMessage()
            + decodeString("") + clsNotFoundEx2.getMessage()));
    if (!isSubclassOf(cls, spi) && !isSubclassOf(cls, ssl_spi))
      throw new NoSuchAlgorithmException(
           (decodeString("")
            + cls.getName() + decodeString("") + kind
            + decodeString("") + kind));
    try
    {
      return new Object[] {
        cls.newInstance(),
        p
      };
    }
    catch (InstantiationException ie)
    {
      throw new NoSuchAlgorithmException((decodeString("")
                                          + cls.getName() + decodeString("")
                                          + kind
                                          + decodeString("")
                                          + ie.getMessage()));
    }
    catch (IllegalAccessException iae)
    {
      throw new NoSuchAlgorithmException((decodeString("")
                                          + cls.getName() + decodeString("")
                                          + kind
                                          + decodeString("")
                                          + iae.getMessage()));
    }
  }

  /**
   * Returns an Object[2] with at index 0 the instance for the kind
   * algorithm as requested and at index 1 the Provider from which it falls
   *
   * @param algorithm The algorithm for which to retrieve the Class.
   * @param kind      The kind (super class) for which the algorithm has to be
   *                  found.
   * @param provider  The name of the Provider (if null, all installed providers
   *                  will be searched.
   * @return the instance and its provider.
   * @throws NoSuchAlgorithmException if the algorithm cannot be found.
   * @throws NoSuchProviderException  if the provider is not registered in the
   *                                  security provider list.
   */
  static Object[] getImplInstance(String algorithm, String kind, String provider)
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    Class output = null;
    Provider prov = null;
    if (provider != null)
    {
      prov = Security.getProvider(provider);
      if (prov == null)
        throw new NoSuchProviderException(decodeString("")
                                          + provider);
      output = getImplClass(algorithm, kind, prov);
    }
    else
    {
      int i = 0;
      boolean ok = false;
      Provider[] provs = Security.getProviders();
      while (i < provs.length && !ok)
      {
        try
        {
          output = getImplClass(algorithm, kind, provs[i]);
          ok = true;
          prov = provs[i];
        }
        catch (NoSuchAlgorithmException nsae)
        {
          // ignore this, we try all providers.
        }
        i++;
      }
      if (!ok)
        throw new NoSuchAlgorithmException(decodeString("")
                                           + algorithm
                                           + decodeString(""));
    }
    return getImpl1(output, kind, prov);
  }

  /**
   * Returns an Object[2] with at index 0 the instance for the kind
   * algorithm as requested and at index 1 the Provider from which it falls
   *
   * @param algorithm The algorithm for which to retrieve the Class.
   * @param kind      The kind (super class) for which the algorithm has to be
   *                  found.
   * @param provider The provider where to search the instance. If null, all
   *                 security providers will be searched until one is found.
   * @return the instance and its provider.
   * @throws NoSuchAlgorithmException if the algorithm cannot be found.
   */
  static Object[] getImplInstanceFromProvider(String algorithm,
                                              String kind,
                                              Provider provider)
    throws NoSuchAlgorithmException
  {
    Class output = null;
    if (provider != null)
      output = getImplClass(algorithm, kind, provider);
    else
    {
      int i = 0;
      boolean ok = false;
      Provider[] provs = Security.getProviders();
      while (i < provs.length && !ok)
      {
        try
        {
          output = getImplClass(algorithm, kind, provs[i]);
          ok = true;
          provider = provs[i];
        }
        catch (NoSuchAlgorithmException nsae)
        {
          // ignore this, we try all providers.
        }
        i++;
      }
      if (!ok)
        throw new NoSuchAlgorithmException(decodeString("")
                                           + algorithm
                                           + decodeString(""));
    }
    return getImpl1(output, kind, provider);
  }

  private static boolean isSubclassOf(Class cls, Class superCls)
  {
    do
    {
      if (cls.equals(superCls))
        return true;
      cls = cls.getSuperclass();
    }
    while (cls != null);
    return false;
  }

// Each char is XORed with a key that cycles every five positions.
private static String decodeString(String str)
{
	char[] chars = str.toCharArray();
	final boolean NEWLINE = chars.length > 1;
	for (int i = 0; NEWLINE ? i < chars.length : i == 0; i++)
	{
		chars[i] ^=
		    i % 5 == 0 ? 37 :
			i % 5 == 1 ? 61 :
			i % 5 == 2 ? 74 :
			i % 5 == 3 ? 101 : 32;
	}
	return new String(chars);
}

}
