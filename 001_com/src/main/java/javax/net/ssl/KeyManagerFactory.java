/*
 * Engine class that wraps a KeyManagerFactorySpi, picked by algorithm name and, optionally, by
 * provider. Each getInstance overload asks SSLSecurity for the implementation and gets back an
 * array: the SPI at index 0 and its Provider at index 1. It wraps both together with the requested
 * name. Callers then pass key material through one of the init methods before calling
 * getKeyManagers. Both init methods and getKeyManagers forward to the SPI, so this class itself
 * enforces no call order and does no checks of its own.
 */
package javax.net.ssl;

import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

// Referenced classes of package javax.net.ssl:
//            ManagerFactoryParameters

public class KeyManagerFactory
{

    /**
     * The three fields are set only here and never reassigned, so a factory stays tied to one SPI,
     * provider and name.
     */
    protected KeyManagerFactory(KeyManagerFactorySpi keymanagerfactoryspi, Provider provider, String s)
    {
        spi = keymanagerfactoryspi;
        this.provider = provider;
        algorithm = s;
    }

    public final String getAlgorithm()
    {
        return algorithm;
    }

    public static final String getDefaultAlgorithm()
    {
        // The property read runs as a privileged action. A null result means the property is
        // unset, and a fixed fallback name is used instead.
        String s = (String)AccessController.doPrivileged(new KeyManagerFactory$1());
        if(s == null)
            s = decodeString("");
        return s;
    }

    public static final KeyManagerFactory getInstance(String s)
        throws NoSuchAlgorithmException
    {
        try
        {
            // Passing a null provider name is what sets this overload apart from the provider-name
            // overload below.
            Object aobj[] = SSLSecurity.a(s, decodeString(""), (String)null);
            return new KeyManagerFactory((KeyManagerFactorySpi)aobj[0], (Provider)aobj[1], s);
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            // A NoSuchProviderException from the lookup is rethrown as NoSuchAlgorithmException,
            // with a message that starts with the algorithm name, so this overload declares only
            // the latter.
            throw new NoSuchAlgorithmException((new StringBuffer()).append(s).append(decodeString("")).toString());
        }
    }

    public static final KeyManagerFactory getInstance(String s, String s1)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // An empty or null provider name fails fast with IllegalArgumentException before any
        // lookup; for example, "" has length 0 and is rejected.
        if(s1 == null || s1.length() == 0)
            throw new IllegalArgumentException(decodeString(""));
        Object aobj[] = SSLSecurity.a(s, decodeString(""), s1);
        return new KeyManagerFactory((KeyManagerFactorySpi)aobj[0], (Provider)aobj[1], s);
    }

    public static final KeyManagerFactory getInstance(String s, Provider provider1)
        throws NoSuchAlgorithmException
    {
        if(provider1 == null)
            throw new IllegalArgumentException(decodeString(""));
        // Uses SSLSecurity.b, the form that takes a Provider object instead of a provider name; a
        // null provider is already rejected above.
        Object aobj[] = SSLSecurity.b(s, decodeString(""), provider1);
        return new KeyManagerFactory((KeyManagerFactorySpi)aobj[0], (Provider)aobj[1], s);
    }

    public final Provider getProvider()
    {
        return provider;
    }

    public final void init(KeyStore keystore, char ac[])
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // The keystore and password array are passed on unchanged; any checked failure comes from
        // the SPI.
        spi.engineInit(keystore, ac);
    }

    public final void init(ManagerFactoryParameters managerfactoryparameters)
        throws InvalidAlgorithmParameterException
    {
        spi.engineInit(managerfactoryparameters);
    }

    public final KeyManager[] getKeyManagers()
    {
        // Returns whatever array the SPI produces; this class keeps no copy.
        return spi.engineGetKeyManagers();
    }

    /**
     * XOR by position mod 5. For example, index 1 uses key 33, so a char of value 65 becomes 65 ^
     * 33 = 96.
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
                key = 33;
                break;
            case 2:
                key = 11;
                break;
            case 3:
                key = 4;
                break;
            default:
                key = 80;
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
            j++;
        } while(j < length);
        return new String(chars);
    }

    private KeyManagerFactorySpi spi;
    private Provider provider;
    private String algorithm;
}
