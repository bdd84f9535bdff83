/*
 * Engine class that pairs an SSLContextSpi with its Provider and protocol name. Its getInstance
 * overloads look up the implementation through SSLSecurity, like the other engine classes here.
 * When the SPI found is an SSLContextImpl, the wrapper is built by reflection through a
 * constructor that the static initializer captures once and makes accessible. Any other SPI goes
 * through the plain protected constructor. init passes key managers, trust managers and randomness
 * to the SPI, and the socket factory and session context getters forward to the SPI too.
 */
package javax.net.ssl;

import com.ibm.jsse.SSLContextImpl;

import java.lang.reflect.Constructor;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

// Referenced classes of package javax.net.ssl:
//            SSLContextSpi, KeyManager, TrustManager, SSLSocketFactory, 
//            SSLServerSocketFactory, SSLSessionContext

public class SSLContext
{
    /**
     * Fields are fixed at construction; the reflective path calls this same constructor signature.
     */
    protected SSLContext(SSLContextSpi contextspi, Provider provider1, String s)
    {
        spi = contextspi;
        provider = provider1;
        protocol = s;
    }

    public static SSLContext getInstance(String s)
        throws NoSuchAlgorithmException
    {
        try
        {
            // Index 0 of the result is the SPI and index 1 its Provider; a null provider name
            // leaves the choice to the lookup.
            Object aobj[] = SSLSecurity.a(s, decodeString(""), (String)null);
            // The SPI's runtime type decides which construction path is used; an SSLContextImpl
            // goes through newInstance.
            if(aobj[0] instanceof SSLContextImpl)
                return newInstance((SSLContextSpi)aobj[0], (Provider)aobj[1], s);
            return new SSLContext((SSLContextSpi)aobj[0], (Provider)aobj[1], s);
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            // The provider exception is folded into NoSuchAlgorithmException, whose message begins
            // with the protocol name s.
            throw new NoSuchAlgorithmException((new StringBuffer()).append(s).append(decodeString("")).toString());
        }
    }

    public static SSLContext getInstance(String s, String s1)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // Rejects a null or zero-length provider name with IllegalArgumentException before the
        // lookup.
        if(s1 == null || s1.length() == 0)
            throw new IllegalArgumentException(decodeString(""));
        Object aobj[] = SSLSecurity.a(s, decodeString(""), s1);
        if(aobj[0] instanceof SSLContextImpl)
            return newInstance((SSLContextSpi)aobj[0], (Provider)aobj[1], s);
        else
            return new SSLContext((SSLContextSpi)aobj[0], (Provider)aobj[1], s);
    }

    public static SSLContext getInstance(String s, Provider provider1)
        throws NoSuchAlgorithmException
    {
        if(provider1 == null)
            throw new IllegalArgumentException(decodeString(""));
        // Looks up by Provider object through SSLSecurity.b; the null check above runs first.
        Object aobj[] = SSLSecurity.b(s, decodeString(""), provider1);
        if(aobj[0] instanceof SSLContextImpl)
            return newInstance((SSLContextSpi)aobj[0], (Provider)aobj[1], s);
        else
            return new SSLContext((SSLContextSpi)aobj[0], (Provider)aobj[1], s);
    }

    public final String getProtocol()
    {
        return protocol;
    }

    public final Provider getProvider()
    {
        return provider;
    }

    public final void init(KeyManager akeymanager[], TrustManager atrustmanager[], SecureRandom securerandom)
        throws KeyManagementException
    {
        // All three arguments go to the SPI unchanged; this class adds no checks.
        spi.engineInit(akeymanager, atrustmanager, securerandom);
    }

    public final SSLSocketFactory getSocketFactory()
    {
        // Each getter asks the SPI again on every call; SSLContext caches nothing itself.
        return spi.engineGetSocketFactory();
    }

    public final SSLServerSocketFactory getServerSocketFactory()
    {
        return spi.engineGetServerSocketFactory();
    }

    public final SSLSessionContext getServerSessionContext()
    {
        return spi.engineGetServerSessionContext();
    }

    public final SSLSessionContext getClientSessionContext()
    {
        return spi.engineGetClientSessionContext();
    }

    /**
     * Calls the captured constructor with arguments in the order spi, provider, protocol, matching
     * the parameter types looked up in the static block. Any exception is printed and swallowed,
     * so the result is then null. That includes the NullPointerException raised when
     * instanceConstructor itself is null.
     */
    private static final SSLContext newInstance(SSLContextSpi contextspi, Provider provider1, String s)
    {
        SSLContext sslcontext = null;
        try
        {
            sslcontext = (SSLContext)instanceConstructor.newInstance(new Object[] {
                contextspi, provider1, s
            });
        }
        catch(Exception e) {
                e.printStackTrace();
        }
        return sslcontext;
    }

    /**
     * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, so it
     * can sit inside field-caching ternaries.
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
     * XOR keyed by index mod 5. For example, index 8 gives 8 % 5 = 3, so key 60, and a char of
     * value 65 becomes 65 ^ 60 = 125.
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
                key = 121;
                break;
            case 1:
                key = 102;
                break;
            case 2:
                key = 117;
                break;
            case 3:
                key = 60;
                break;
            default:
                key = 17;
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
            j++;
        } while(j < length);
        return new String(chars);
    }


    private SSLContextSpi spi;
    private Provider provider;
    private String protocol;
    /**
     * Set once by the static block. It is null if any step there threw, which makes every
     * newInstance call return null.
     */
    private static final Constructor instanceConstructor;
    /**
     * Cached Class objects for the reflective lookup, each filled on first use by the ternaries
     * below.
     */
    static Class sslContextClass;
    static Class spiClass;
    static Class providerClass;
    static Class stringClass;

    /**
     * Runs once at class load. It resolves the four parameter and owner classes by name, finds the
     * matching declared constructor and makes it accessible. Any exception is swallowed, leaving
     * the constructor null.
     */
    static 
    {
        Constructor constructor = null;
        try
        {
        	// These locals shadow the static fields of the same names, so the SSLContext.
        	// qualifier is what reads and fills the statics.
        	Class sslContextClass = SSLContext.sslContextClass != null ? SSLContext.sslContextClass : (SSLContext.sslContextClass = loadClass(decodeString("")));
        	Class spiClass = SSLContext.spiClass != null ? SSLContext.spiClass : (SSLContext.spiClass = loadClass(decodeString("")));
        	Class providerClass = SSLContext.providerClass != null ? SSLContext.providerClass : (SSLContext.providerClass = loadClass(decodeString("")));
        	Class stringClass = SSLContext.stringClass != null ? SSLContext.stringClass : (SSLContext.stringClass = loadClass(decodeString("")));
            constructor = sslContextClass.getDeclaredConstructor(new Class[] {
            spiClass, providerClass, stringClass
            });
            // setAccessible lets reflection call the constructor whatever its access modifier.
            constructor.setAccessible(true);
        }
        catch(Exception e) { }
        // A static final field must be definitely assigned exactly once, so the result is stored
        // here after the try rather than inside it.
        instanceConstructor = constructor;
    }
}
