/*
 * Provides the single X509KeyManager that a KeyManagerFactory hands out. Both engineInit overloads
 * funnel into initKeyManager, which stores its result in the shared keyManager field, and
 * engineGetKeyManagers later wraps that field in a one-element array. If a KeyStore is supplied,
 * it is wrapped directly. If it is null, a keystore is loaded from a location, type and password
 * taken from system properties, with fallbacks to default files under a directory named by another
 * property. A static initializer reads a property once, through a privileged action, to decide
 * whether diagnostics go to System.out.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

import com.ibm.net.ssl.KeyManagerFactoryParametersSpec;

/**
 * This KeyStoreKeyManagerFactory object is the implementation of KeyManagerFactorySpi.
 *
 */
public final class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi {


    /**
     * Set only by the static initializer, so the debug choice is fixed for the life of the class.
     */
    private static boolean DEBUG;

    static {
        String propValue;

        // Running the read inside doPrivileged uses this class's own permissions, so restricted
        // callers do not block it.
        propValue = ((String)AccessController.doPrivileged (new PropertyGetterTwo()));

        // If the property is absent, DEBUG keeps its default of false; the comparison ignores
        // case.
        if(propValue != null)
            DEBUG = propValue.equalsIgnoreCase(decrypt(""));
    }



    /**
     * Replaced on every init call, so the last successful init wins.
     */
    private X509KeyManager keyManager;

    /**
     * Engine init when a KeyStore is passed in as an input parameter.
     *
     * @param ks KeyStore
     * @param password char array
     * @exception KeyStoreException
     * @exception NoSuchAlgorithmException
     * @exception UnrecoverableKeyException
     * @see java.security.KeyStore
     */
    protected void engineInit(KeyStore ks, char[] password)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // When ks is null, the password argument here is not used; initKeyManager takes the
        // password from a system property instead.
        initKeyManager(ks, password, null);
    }

    /**
     * Engine init when a KeyManagerFactoryParametersSpec is passed in as an input parameter.
     *
     * @param spec KeyManagerFactoryParametersSpec
     * @exception InvalidAlgorithmParameterException
     */
    protected void engineInit(ManagerFactoryParameters spec)
    throws InvalidAlgorithmParameterException {

        String JCEProviderStr = null;
        KeyStore ks = null;
        char[] pw = null;


        if (spec == null)
            throw new InvalidAlgorithmParameterException(decrypt(""));
        //
        // Otherwise, it has to be KeyManagerFactoryParametersSpec
        //
        if (spec instanceof KeyManagerFactoryParametersSpec) {
             // The spec's keystore may be null, which sends initKeyManager down the property-based
             // loading path.
             JCEProviderStr = ((KeyManagerFactoryParametersSpec)spec).getKeyManagerJCEProvider();
             ks = ((KeyManagerFactoryParametersSpec)spec).getKeyManagerKS();
             pw = ((KeyManagerFactoryParametersSpec)spec).getKeyManagerPWD();

            try {
                initKeyManager(ks, pw, JCEProviderStr);
            } catch (Exception e) {
                // Every failure, including the RuntimeException thrown by the property-based load,
                // is rethrown with only its message; the original exception is not attached as the
                // cause.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
            if (DEBUG) System.out.println(decrypt("") + JCEProviderStr);
        } else {
            // Any ManagerFactoryParameters other than KeyManagerFactoryParametersSpec is rejected,
            // with no message.
            throw new InvalidAlgorithmParameterException();
        }
   }

    protected KeyManager[] engineGetKeyManagers() {
        // Before any init has run, the single element is null.
        KeyManager[] keyManagerArray = new KeyManager[1];
        keyManagerArray[0] = keyManager;
        return keyManagerArray;
    }

    /**
     * Sets keyManager either from the given store or from one loaded by file. The jceProvider
     * argument picks which KeyStoreKeyManager constructor is used.
     */
    private void initKeyManager(KeyStore ks, char[] password, String jceProvider) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        String fileSeparator = File.separator;

        String ksInitFile    = "";
        String ksType        = "";
        String ksInitPW      = decrypt("");
        InputStream ksfile = null;
        KeyStore tempKS = null;
        char[] tempPW = null;

        if (ks == null) {
            try {
                // First check system properties for keyfile
                ksInitFile = System.getProperty(decrypt(""),"");
                // Now check the default locations under the JVM
                if (ksInitFile.length() == 0) {
                    ksInitFile = "";
                    // The first candidate path is a system property followed by three fixed
                    // segments joined with the platform separator.
                    File jvmHome = new File(System.getProperty(decrypt("")) + fileSeparator + decrypt("") + fileSeparator + decrypt("") + fileSeparator + decrypt(""));
                    if (jvmHome.exists())
                        ksInitFile = jvmHome.getPath();
                    else {
                        // The second candidate is tried only when the first does not exist; if
                        // neither exists, ksInitFile stays empty.
                        jvmHome = new File(System.getProperty(decrypt("")) + fileSeparator + decrypt("") + fileSeparator + decrypt("") + fileSeparator + decrypt(""));
                        if (jvmHome.exists())
                            ksInitFile = jvmHome.getPath();
                    }
                }

                // Falls back to KeyStore.getDefaultType() only when the property is unset, so an
                // empty type here means the property was set to an empty value.
                ksType   = System.getProperty(decrypt(""), KeyStore.getDefaultType());
                ksInitPW = System.getProperty(decrypt(""), ksInitPW);

                if (DEBUG){
                    System.out.println(decrypt("") + ksInitFile);
                    System.out.println(decrypt("") + ksType);
                }
                try{
                    URL ksURL;
                    try {
                        // Values written as URLs are opened as given. A plain path throws
                        // MalformedURLException and is turned into a URL below.
                        ksURL = new URL(ksInitFile);
                    } catch (MalformedURLException ex) {
                        // If file string could not be parsed and we found an existing zero-length file, then report an error.
                        File file = new File(ksInitFile);
                        // An existing file of zero bytes is rejected here rather than handed to
                        // KeyStore.load.
                        if (file.exists() && (file.length() == 0))
                            throw new Exception(decrypt("") + ksInitFile);
                        // The canonical path makes relative paths absolute before a fixed prefix
                        // turns them into a URL string.
                        ksURL = new URL(decrypt("") + file.getCanonicalPath());
                    }
                    ksfile = ksURL.openStream();
                }catch(FileNotFoundException e) {
                    throw new Exception(decrypt("")+ksInitFile);
                }

                if (ksType.length()!=0) {
                    if (DEBUG) System.out.println(decrypt(""));
                    tempKS = KeyStore.getInstance(ksType);
                }
                else {
                    if (DEBUG) System.out.println(decrypt(""));
                    // Reached only when the type property was explicitly set to an empty string.
                    tempKS = KeyStore.getInstance(decrypt(""));
                }

                // An empty password leaves tempPW null, so load and the key manager both receive
                // null.
                if (ksInitPW.length() != 0) {
                    tempPW = ksInitPW.toCharArray();
                }

                //Initialize the KeyStore
                tempKS.load(ksfile, tempPW);
                if (DEBUG) System.out.println(decrypt(""));

                if (jceProvider == null)
                    keyManager = new KeyStoreKeyManager(tempKS, tempPW);
                else
                    keyManager = new KeyStoreKeyManager(tempKS, tempPW, jceProvider);

                if (ksfile !=null)
                   (ksfile).close();
            }
            catch(Exception e) {
                if (DEBUG) System.out.println(e.getMessage());
                // Every checked failure becomes unchecked here, so the engineInit(KeyStore,
                // char[]) path can throw a RuntimeException instead of its declared exceptions.
                throw new RuntimeException(decrypt("") + e.getMessage());
            }
        }
        else {
            // A caller-supplied store and password are used as they are; no file is read.
            if (jceProvider == null)
                keyManager = new KeyStoreKeyManager(ks, password);
            else
                keyManager = new KeyStoreKeyManager(ks, password, jceProvider);
        }

    }

    /**
     * This method is used to protect the strings in this class file.
     */
    private static String decrypt(String eStr)
    {
        char[] cA;
        int bb, len;

        cA = eStr.toCharArray();
        len = cA.length;
        bb = 0;

        do{

            while (true) {

                // XORs each char with one of five key chars chosen by its index mod 5. For
                // example, index 7 uses the case 2 key and index 9 uses the default case. Applying
                // the same function twice gives back the input.
                switch (bb % 5) {
                    case 0:
                        cA[bb] = (char) (cA[bb] ^ 'D');
                        break;
                    case 1:
                        cA[bb] = (char) (cA[bb] ^ '0');
                        break;
                    case 2:
                        cA[bb] = (char) (cA[bb] ^ 'F');
                        break;
                    case 3:
                        cA[bb] = (char) (cA[bb] ^ 'Y');
                        break;
                    default:
                        cA[bb] = (char) (cA[bb] ^ '0');
                }
                bb++;
                // This break ends the inner loop after one char, so the outer do-while is what
                // advances through the array.
                break;
            }
        }while (bb < len);

        return new String(cA);
    }

}
