package javax.net.ssl;

import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * Obtains TrustManagers through an implementation following the SPI model.
 *
 */
public class TrustManagerFactory
{
  private Provider provider;
  private TrustManagerFactorySpi spi;
  private String algorithm;

  /**
   * Returns the default algorithm for the trust managers, read from a
   * security property.
   *
   * @return the default algorithm.
   */
  public static final String getDefaultAlgorithm()
  {
    String algorithm = (String) AccessController.doPrivileged(new TrustManagerFactory$1());
    if (algorithm == null)
      algorithm = decodeString("");
    return algorithm;
  }

  /**
   * Creates a TrustManagerFactory instance.
   *
   * @param factorySpi the delegate SPI object.
   * @param prov       the provider.
   * @param algorithm  the algorithm.
   */
  protected TrustManagerFactory(TrustManagerFactorySpi factorySpi,
                                Provider prov, String algorithm)
  {
    spi = factorySpi;
    provider = prov;
    this.algorithm = algorithm;
  }

  /**
   * Returns the algorithm name of this object.
   *
   * @return the algorithm name.
   */
  public final String getAlgorithm()
  {
      return algorithm;
  }

  /**
   * Returns a TrustManagerFactory that implements the named algorithm.
   * the providers are searched for an implementation. If the algorithm
   * cannot be found in any of the providers an exception is thrown.
   *
   * @param algorithm the algorithm name.
   * @return the manager factory.
   * @throws NoSuchAlgorithmException if no provider implements the
   *  algorithm.
   */
  public static final TrustManagerFactory getInstance(String algorithm)
    throws NoSuchAlgorithmException
  {
    try
    {
      Object[] o = SSLSecurity.getImplInstance(algorithm,
                                      decodeString(""),
                                      (String) null);
      return new TrustManagerFactory((TrustManagerFactorySpi) o[0],
                                     (Provider) o[1], algorithm);
    }
    catch (NoSuchProviderException x) //should never happen
    {
      throw new NoSuchAlgorithmException(
           algorithm + decodeString(""));
    }
  }

  /**
   * Returns a TrustManagerFactory that implements the named algorithm.
   * The specified package provider is searched for an implementation. If
   * none found an exception is thrown.
   *
   * @param algorithm the algorithm name.
   * @param provider  the provider name.
   * @return the manager factory.
   * @throws NoSuchAlgorithmException if no provider implements the
   * algorithm.
   * @throws NoSuchProviderException if the specified provider is not
   * registered.
   * @throws IllegalArgumentException if the provider name is null or empty.
   */
  public static final TrustManagerFactory getInstance(String algorithm, String provider)
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    if (provider == null || provider.length() == 0)
      throw new IllegalArgumentException(decodeString(""));
    Object[] o = SSLSecurity.getImplInstance(algorithm,
                                    decodeString(""),
                                    provider);
    return new TrustManagerFactory((TrustManagerFactorySpi) o[0],
                                   (Provider) o[1], algorithm);
  }

  /**
   * Returns a TrustManagerFactory that implements the named algorithm.
   * The specified provider object is searched for an implementation. If
   * none is found an exception is thrown.
   *
   * @param algorithm the algorithm name.
   * @param provider  the package provider.
   * @return the manager factory for the specified provider.
   * @throws NoSuchAlgorithmException if no provider implements the
   * algorithm.
   * @throws IllegalArgumentException if the specified provider is null.
   */
  public static final TrustManagerFactory getInstance(String algorithm, Provider provider)
    throws NoSuchAlgorithmException
  {
    if (provider == null)
      throw new IllegalArgumentException(decodeString(""));
    Object[] o = SSLSecurity.getImplInstanceFromProvider(algorithm,
                                    decodeString(""),
                                    provider);
    return new TrustManagerFactory((TrustManagerFactorySpi) o[0],
                                   (Provider) o[1], algorithm);
  }

  /**
   * Return the {@link java.security.Provider} of this object.
   *
   * @return the provider.
   */
  public final Provider getProvider()
  {
      return provider;
  }

  /**
   * Initialize the trust manager factory with a key store.
   *
   * @param ks the key store or null.
   * @throws KeyStoreException if the initialization failed.
   */
  public final void init(KeyStore ks)
    throws KeyStoreException
  {
    spi.engineInit(ks);
  }

  /**
   * Initialize the trust manager factory with implementation dependent parameters.
   *
   * @param parameters the parameters.
   * @throws InvalidAlgorithmParameterException if the initialization failed.
   */
  public final void init(ManagerFactoryParameters parameters)
    throws InvalidAlgorithmParameterException
  {
    spi.engineInit(parameters);
  }

  /**
   * Returns an array of trust managers from the underlying implementation.
   *
   * @return the array of trust managers.
   */
  public final TrustManager[] getTrustManagers()
  {
    return spi.engineGetTrustManagers();
  }
// Each char is XORed with a key that cycles every five positions.
private static String decodeString(String str)
{
	char[] chars = str.toCharArray();
	final boolean NEWLINE = chars.length > 1;
	for (int i = 0; NEWLINE ? i < chars.length : i == 0; i++)
	{
		chars[i] ^=
		    i % 5 == 0 ? 101 :
			i % 5 == 1 ? 5 :
			i % 5 == 2 ? 50 :
			i % 5 == 3 ? 76 : 81;
	}
	return new String(chars);
}

}
