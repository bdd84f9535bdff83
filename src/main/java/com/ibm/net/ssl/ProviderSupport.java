/*
 * Locates and builds a provider-backed implementation for a named algorithm and service from the
 * registered java.security providers. getImpl and getImplFromProvider pick one provider: a named
 * one, a given one, or the first in preference order that maps the algorithm. getImplClass turns
 * that provider's property entries into a loaded Class. createImplementation checks that class
 * against two base types resolved by name, then either instantiates it or builds a package wrapper
 * from the algorithm and provider. Each successful path returns a two-element array of the
 * implementation and the provider that supplied it, and lookup failures surface as
 * NoSuchAlgorithmException.
 */
package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

final class ProviderSupport {

    /**
     * Private constructor, since all members are static and no instance is needed.
     */
    private ProviderSupport() {
    }

    /**
     * Returns the provider's value for key, trying the exact key before a case-insensitive scan of
     * all keys. The first key matching ignoring case wins, and null comes back when none matches.
     */
    private static String getProviderProperty(String key, Provider prov) {
        String property = prov.getProperty(key);
        if (property != null)
            return property;

        // fall back to a case-insensitive match on the provider's keys
        Enumeration iter;
        for (iter = prov.keys(); iter.hasMoreElements();) {
            String s = (String) iter.nextElement();
            if (!key.equalsIgnoreCase(s))
                continue;
            property = prov.getProperty(s);
            break;
        }

        return property;
    }

    /**
     * Builds the alias lookup key from a fixed prefix, the service name and the algorithm name. It
     * returns the algorithm name the provider stores under that key, or null.
     */
    private static String getAlgorithmProperty(String algName, String serviceName, Provider prov) {
        String key;
        key = new StringBuffer().append(xorDecode("")).append(serviceName).append("").append(algName).toString();
        return getProviderProperty(key, prov);
    }

    /**
     * Resolution runs in two steps: first the direct entry for serviceName plus algName, and if
     * that is absent, the alias entry names another algorithm whose entry is read instead. If the
     * direct entry is missing but the alias maps algName to X, the class name comes from the entry
     * for serviceName plus X, and only when both are missing does it throw.
     */
    private static Class getImplClass(String algName, String serviceName, Provider prov) throws NoSuchAlgorithmException {
        String propertyName = new StringBuffer().append(serviceName).append("").append(algName).toString();
        String propertyValue = getProviderProperty(propertyName, prov);
        if (propertyValue == null) {
            String alias = getAlgorithmProperty(algName, serviceName, prov);
            if (alias != null)
                propertyName = new StringBuffer().append(serviceName).append("").append(alias).toString();
            if (alias != null)
                propertyValue = getProviderProperty(propertyName, prov);
            if (propertyValue == null) {
                String message = new StringBuffer().append(xorDecode("")).append(algName).toString();
                throw new NoSuchAlgorithmException(message);
            }
        }
        try {
            ClassLoader classloader = prov.getClass().getClassLoader();
            // A null class loader means the provider class came from the bootstrap loader, so
            // Class.forName is used. Otherwise the provider's own loader is used, so classes
            // packaged beside the provider resolve.
            return classloader != null ? classloader.loadClass(propertyValue) : Class.forName(propertyValue);
        } catch (ClassNotFoundException e) {
            // Load and security failures both become NoSuchAlgorithmException, so a caller
            // scanning providers treats them like a missing entry and moves on.
            String message = new StringBuffer().append(xorDecode("")).append(propertyValue).append(xorDecode("")).append(serviceName).append(xorDecode("")).append(e.getMessage()).toString();
            throw new NoSuchAlgorithmException(message);
        } catch (SecurityException e) {
            String message = new StringBuffer().append(xorDecode("")).append(propertyValue).append(xorDecode("")).append(serviceName).append(xorDecode("")).append(e.getMessage()).toString();
            throw new NoSuchAlgorithmException(message);
        }
    }

    private static Object[] createImplementation(String algName, String serviceName, Provider prov, Class clazz) throws NoSuchAlgorithmException {
        Class sslFactoryClass = null;
        Class jsseFactoryClass = null;
        ClassNotFoundException e1 = null;
        ClassNotFoundException e2 = null;
        try {
            // Two candidate base types are loaded by names built around serviceName. Either may be
            // absent, and each failure is kept so that both causes can be reported.
            sslFactoryClass = Class.forName(new StringBuffer().append(xorDecode("")).append(serviceName).append(xorDecode("")).toString());
        } catch (ClassNotFoundException e) {
            e1 = e;
        }
        try {
            jsseFactoryClass = Class.forName(new StringBuffer().append(xorDecode("")).append(serviceName).append(xorDecode("")).toString());
        } catch (ClassNotFoundException e) {
            e2 = e;
        }
        // Failure only when neither type loads, in which case e1 and e2 are both set and their
        // messages are joined.
        if (jsseFactoryClass == null && sslFactoryClass == null) {
            String message = new StringBuffer().append(e1.getMessage()).append(xorDecode("")).append(e2.getMessage()).toString();
            throw new NoSuchAlgorithmException(message);
        }
        // isSubclassOf follows superclasses only, so implementing an interface does not count, and
        // a base type that failed to load yields false.
        boolean isSubclass = isSubclassOf(clazz, jsseFactoryClass);
        if (!(isSubclassOf(clazz, sslFactoryClass) || isSubclass)) {
            String message = new StringBuffer().append(xorDecode("")).append(clazz.getName()).append(xorDecode("")).append(serviceName).append(xorDecode("")).append(serviceName).toString();
            throw new NoSuchAlgorithmException(message);
        }
        try {
            Object implementation = null;
            // A class extending the second base type is built through its no-arg constructor. A
            // class extending only the first is not instantiated here; serviceName instead selects
            // a wrapper built from algName and the provider.
            if (isSubclass) {
                implementation = clazz.newInstance();
            } else if (serviceName.equals(xorDecode(""))) {
                implementation = new SslProviderContext(algName, prov);
            } else if (serviceName.equals(xorDecode(""))) {
                implementation = new SslProviderEngine(algName, prov);
            } else if (serviceName.equals(xorDecode(""))) {
                implementation = new SslProviderFallback(algName, prov);
            } else {
                // A class that passed the base-type check but whose serviceName matches no wrapper
                // ends in IllegalStateException. That exception is not caught here.
                String message = new StringBuffer().append(xorDecode("")).append(clazz.getName()).append(xorDecode("")).append(serviceName).toString();
                throw new IllegalStateException(message);
            }
            return new Object[] {
                implementation, prov
            };
        } catch (InstantiationException e) {
            String message = new StringBuffer().append(xorDecode("")).append(clazz.getName()).append(xorDecode("")).append(serviceName).append(xorDecode("")).append(e.getMessage()).toString();
            throw new NoSuchAlgorithmException(message);
        } catch (IllegalAccessException e) {
            String message = new StringBuffer().append(xorDecode("")).append(clazz.getName()).append(xorDecode("")).append(serviceName).append(xorDecode("")).append(e.getMessage()).toString();
            throw new NoSuchAlgorithmException(message);
        }
    }

    /**
     * With provName, only that provider is consulted, and an unknown name throws
     * NoSuchProviderException. With null, the registered providers are tried in
     * Security.getProviders preference order, and the first whose entries yield a loadable class
     * is used.
     */
    static Object[] getImpl(String algName, String serviceName, String provName) throws NoSuchAlgorithmException, NoSuchProviderException {
        Class classToInstantiate = null;
        Provider prov = null;
        boolean found = false;
        if (provName != null) {
            prov = Security.getProvider(provName);
            if (prov == null)
                throw new NoSuchProviderException(new StringBuffer().append(xorDecode("")).append(provName).toString());
            classToInstantiate = getImplClass(algName, serviceName, prov);
        } else {
            Provider provs[] = Security.getProviders();
            // Each provider's NoSuchAlgorithmException is swallowed so the scan continues, and
            // found stops it at the first success. With providers A, B and C where only B maps the
            // algorithm, A fails quietly, B is chosen and C is never consulted.
            for (int i = 0; i < provs.length && !found; i++)
                try {
                    classToInstantiate = getImplClass(algName, serviceName, provs[i]);
                    found = true;
                    prov = provs[i];
                } catch (NoSuchAlgorithmException e) {
                }
            if (!found) {
                String message = new StringBuffer().append(xorDecode("")).append(algName).append(xorDecode("")).toString();
                throw new NoSuchAlgorithmException(message);
            }
        }
        // Instantiation runs once, for the chosen provider, and a failure here is not retried on
        // later providers.
        return createImplementation(algName, serviceName, prov, classToInstantiate);
    }

    /**
     * Behaves like getImpl but takes a Provider object. A null provider triggers the same
     * preference-order scan, so no NoSuchProviderException can arise.
     */
    static Object[] getImplFromProvider(String algName, String serviceName, Provider prov) throws NoSuchAlgorithmException {
        Class classToInstantiate = null;
        boolean found = false;
        if (prov != null)
            classToInstantiate = getImplClass(algName, serviceName, prov);
        else {
            Provider provs[] = Security.getProviders();
            for (int i = 0; i < provs.length && !found; i++)
                try {
                    classToInstantiate = getImplClass(algName, serviceName, provs[i]);
                    found = true;
                    prov = provs[i];
                } catch (NoSuchAlgorithmException e) {
                }
            if (!found) {
                String message = new StringBuffer().append(xorDecode("")).append(algName).append(xorDecode("")).toString();
                throw new NoSuchAlgorithmException(message);
            }
        }
        return createImplementation(algName, serviceName, prov, classToInstantiate);
    }

    /**
     * Walks from child up through getSuperclass, returning true on an exact match. Passing Object,
     * whose superclass is null, ends the walk with false.
     */
    private static boolean isSubclassOf(Class child, Class parent) {
        if (child == null || parent == null)
            return false;
        do {
            if (child.equals(parent))
                return true;
            child = child.getSuperclass();
        } while (child != null);
        return false;
    }

    /**
     * Copies target.length elements, so source must be at least as long as target. A 2-element
     * target takes only source[0] and source[1], and target itself is returned.
     */
    static Object[] copyArray(Object source[], Object target[]) {
        for (int i = 0; i < target.length; i++)
            target[i] = source[i];

        return target;
    }

    // XORs each character with a key chosen by its position modulo 5
    private static String xorDecode(final String cstring) {
        // Index 8, for example, uses 8 % 5 = 3 and is XORed with 30, and index 5 restarts the
        // cycle at 25.
        char string[] = cstring.toCharArray();
        int length = string.length;
        int i = 0;
        do {
            int k;
            switch (i % 5) {
            case 0:
                k = 25;
                break;

            case 1:
                k = 20;
                break;

            case 2:
                k = 25;
                break;

            case 3:
                k = 30;
                break;

            default:
                k = 22;
                break;
            }
            string[i] = (char) (string[i] ^ k);
            i++;
        } while (i < length);
        return new String(string);
    }
}
