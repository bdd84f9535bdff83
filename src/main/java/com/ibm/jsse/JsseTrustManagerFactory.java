/*
 * Supplies a single X509 trust manager, built from a key store the caller passes in or, when none
 * is given, from a store that engineInit finds and loads using system properties. The store path
 * comes from a property, or else from the first of two candidate files that exists under a
 * directory named by another property. The store type and password also come from properties. The
 * path is opened as a URL, or as a file turned into a URL when it does not parse as one. The
 * static initializer sets the debug flag that gates console tracing.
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

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public final class JsseTrustManagerFactory extends TrustManagerFactorySpi
{
    /**
     * Set once by the static initializer; when true, engineInit prints the chosen store path and
     * type, and any failure, to standard output.
     */
    private static boolean debug;
    /**
     * Created by engineInit and returned by engineGetTrustManagers; it stays null until
     * engineInit(KeyStore) completes.
     */
    private X509TrustManager trustManager;

    @Override
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        // A store supplied by the caller skips all of the discovery below and goes straight to the
        // trust manager.
        if (keyStore == null) {
            InputStream inputStream = null;
            final String fileSeparator = File.separator;
            File file = null;
            String storePath;
            String storeType;
            try {
                // A path set explicitly wins; an empty result means no path was given, so the
                // candidate files are tried.
                storePath = System.getProperty(decrypt(""), "");
                if (storePath.length() == 0) {
                    storePath = "";
                    // First candidate: a directory from a system property joined with three fixed
                    // components. The second candidate below is tried only if this file does not
                    // exist, and if neither exists the path stays empty.
                    file = new File(System.getProperty(decrypt("")) + fileSeparator + decrypt("") + fileSeparator + decrypt("") + fileSeparator + decrypt(""));
                    if (file.exists()) {
                        storePath = file.getPath();
                    }
                    else {
                        file = new File(System.getProperty(decrypt("")) + fileSeparator + decrypt("") + fileSeparator + decrypt("") + fileSeparator + decrypt(""));
                        if (file.exists()) {
                            storePath = file.getPath();
                        }
                    }
                }
                // When the type property is absent, the platform's default key store type is used.
                storeType = System.getProperty(decrypt(""), KeyStore.getDefaultType());
                final String storePassword = System.getProperty(decrypt(""), "");
                if (JsseTrustManagerFactory.debug) {
                    System.out.println(decrypt("") + storePath);
                    System.out.println(decrypt("") + storeType);
                }
                try {
                    URL url;
                    try {
                        // A path that already parses as a URL is opened as it is; anything else is
                        // treated as a local file.
                        url = new URL(storePath);
                    }
                    catch (MalformedURLException ex) {
                        final File storeFile = new File(storePath);
                        // A store file that exists but has zero bytes is rejected before it is
                        // opened, instead of being handed to KeyStore.load.
                        if (storeFile.exists() && storeFile.length() == 0L) {
                            throw new Exception(decrypt("") + storePath);
                        }
                        // The canonical path makes the file URL absolute and free of relative
                        // segments.
                        url = new URL(decrypt("") + storeFile.getCanonicalPath());
                    }
                    inputStream = url.openStream();
                }
                catch (FileNotFoundException ex) {
                    // A missing file is rethrown with its path in the message, and the outer catch
                    // then turns it into a RuntimeException.
                    throw new Exception(decrypt("") + storePath);
                }
                if (storeType.length() != 0) {
                    if (JsseTrustManagerFactory.debug) {
                        System.out.println(decrypt(""));
                    }
                    keyStore = KeyStore.getInstance(storeType);
                    char[] password = null;
                    // An empty password property loads the store with a null password, which
                    // KeyStore.load accepts by skipping the integrity check.
                    if (storePassword.length() != 0) {
                        password = storePassword.toCharArray();
                    }
                    keyStore.load(inputStream, password);
                }
                else {
                    // An empty type is possible only if the type property is set to an empty
                    // value; a fixed type is then used and loaded without a password.
                    keyStore = KeyStore.getInstance(decrypt(""));
                    keyStore.load(inputStream, null);
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex) {
                if (JsseTrustManagerFactory.debug) {
                    System.out.println(decrypt("") + ex.getMessage());
                }
                // Every failure, checked or unchecked, surfaces as a RuntimeException that carries
                // only the original message, so the cause and its stack are not kept.
                throw new RuntimeException(ex.getMessage());
            }
        }
        this.trustManager = new JsseTrustManager(keyStore);
    }
    
    @Override
    protected void engineInit(final ManagerFactoryParameters managerFactoryParameters) throws InvalidAlgorithmParameterException {
        // Initialization from parameters is refused, so callers must use the KeyStore form.
        throw new InvalidAlgorithmParameterException(decrypt(""));
    }
    
    @Override
    protected TrustManager[] engineGetTrustManagers() {
        // Always returns a one-element array; the element is null if engineInit has not run.
        return new TrustManager[] { this.trustManager };
    }
    
    static {
        JsseTrustManagerFactory.debug = false;
        // The setting is read inside doPrivileged so that it can be obtained under a security
        // manager; a null result leaves debug false.
        final String debugSetting = (String)AccessController.doPrivileged(new PropertyGetterFour());
        if (debugSetting != null) {
            JsseTrustManagerFactory.debug = debugSetting.equalsIgnoreCase(decrypt(""));
        }
    }
    
    // Decodes an obfuscated literal by XOR with a repeating five-value key.
    private static String decrypt(String s) {
        // Each character is XORed with a key chosen by its position modulo 5, so position 7 uses
        // key 125 (7 % 5 = 2). Applying the same XOR again restores the input.
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int n = 0;
        // The outer loop returns once the counter has passed every position; each pass of the
        // inner loop converts one character, then sets advance to go back to that check.
        boolean advance = length > 1;
        while (true) {
            if (advance) {
                if (n >= length) {
                    return new String(charArray);
                }
                advance = false;
                continue;
            }
            char[] array = charArray;
            int index = n;
            while (true) {
                final char c = array[index];
                int n4;
                switch (n % 5) {
                    case 0: {
                        n4 = 51;
                        break;
                    }
                    case 1: {
                        n4 = 114;
                        break;
                    }
                    case 2: {
                        n4 = 125;
                        break;
                    }
                    case 3: {
                        n4 = 109;
                        break;
                    }
                    default: {
                        n4 = 76;
                        break;
                    }
                }
                array[index] = (char)(c ^ n4);
                ++n;
                if (length != 0) {
                    advance = true;
                    break;
                }
                array = charArray;
                index = length;
            }
        }
    }
}
