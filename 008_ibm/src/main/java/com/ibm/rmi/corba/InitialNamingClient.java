package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

public class InitialNamingClient {
    /**
     * When set, names are resolved only from the properties at this URL; cachedInitialReferences
     * then makes no remote lookup for a missing name.
     */
    private URL servicesURL = null;
    /**
     * Port used for bootstrap requests to the ORB's initial host when no modifier gives one.
     */
    private int initialServicesPort = 2809;
    private String[] listOfInitialServices;
    /**
     * Service name mapped to a stringified object reference; null until the first load.
     */
    private Properties resolvedInitialReferences = null;
    protected ORB orb;

    InitialNamingClient(ORB orb) {
        this.orb = orb;
    }

    void setServicesURL(URL servicesURL) {
        this.servicesURL = servicesURL;
    }

    void setInitialServicesPort(int initialServicesPort) {
        this.initialServicesPort = initialServicesPort;
    }

    String[] list_initial_services() {
        return this.cachedServices();
    }

    /**
     * Synchronized so that concurrent first calls load the properties only once. With no URL the
     * cache starts empty. On an IOException the field stays null, so the next call tries the URL
     * again, and the caller gets COMM_FAILURE.
     */
    private synchronized Properties getInitialReferenceCache() {
        if (this.resolvedInitialReferences == null) {
            Properties properties = new Properties();
            if (this.servicesURL != null) {
                try {
                    InputStream inputStream = this.servicesURL.openConnection().getInputStream();
                    try {
                        properties.load(inputStream);
                    } finally {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "getInitialReferenceCache:132", e);
                    throw new COMM_FAILURE(e.toString(), 1229124376, CompletionStatus.COMPLETED_NO);
                }
            }

            this.resolvedInitialReferences = properties;
        }

        return this.resolvedInitialReferences;
    }

    /**
     * With a URL the list is the cache's keys; otherwise it is fetched from the initial host by a
     * remote "list". The result is stored even when empty, so later calls return it without any
     * new lookup.
     */
    private String[] cachedServices() {
        Object initialHost = null;
        if (this.listOfInitialServices == null) {
            if (this.listOfInitialServices == null) {
                String[] services;
                if (this.servicesURL != null) {
                    Hashtable cache = this.getInitialReferenceCache();
                    // Locking the cache, which as a Hashtable synchronizes on itself, stops a
                    // concurrent put from cachedInitialReferences changing its size between sizing
                    // the array and enumerating the keys.
                    synchronized(cache) {
                        services = new String[cache.size()];
                        Enumeration keys = cache.keys();
                        int index = 0;

                        while(keys.hasMoreElements()) {
                            services[index] = (String)keys.nextElement();
                            ++index;
                        }
                    }
                } else {
                    initialHost = this.orb.getORBInitialHost();
                    services = this.getInitialServices((String)initialHost, this.initialServicesPort);
                }

                this.listOfInitialServices = services;
            }
        }

        return this.listOfInitialServices;
    }

    /**
     * Sends "list" with no arguments. The reply is a long count followed by that many strings, for
     * example 2, "NameService", "RootPOA". A negative count is rejected with MARSHAL, and a system
     * exception in the reply is rethrown. On RemarshalException the whole call is repeated with a
     * freshly built delegate.
     */
    private String[] getInitialServices(String host, int port) {
        ClientDelegate delegate = this.getInitialRep(host, port);
        ObjectImpl target = new CORBAObjectImpl();
        target._set_delegate(delegate);
        ClientRequest request = delegate.createRequest(target, "list", false);

        try {
            ClientResponse response = delegate.invoke(request);
            if (response.isSystemException()) {
                throw response.getSystemException();
            } else {
                int count = response.read_long();
                if (count < 0) {
                    throw new MARSHAL("Invalid number of initial services: " + count, 0, CompletionStatus.COMPLETED_NO);
                }

                ArrayList serviceList = new ArrayList();

                for(int i = 0; i < count; ++i) {
                    serviceList.add(response.read_string());
                }

                String[] services = (String[])serviceList.toArray(new String[serviceList.size()]);
                return services;
            }
        } catch (RemarshalException e) {
            return this.getInitialServices(host, port);
        }
    }

    /**
     * Builds a bootstrap IOR for host and port whose object key is the four bytes spelling INIT,
     * and wraps it in a new delegate for each request.
     */
    private ClientDelegate getInitialRep(String host, int port) {
        byte[] objectKey = new byte[]{(byte)'I', (byte)'N', (byte)'I', (byte)'T'};
        IOR ior = (com.ibm.rmi.IOR)com.ibm.CORBA.iiop.ORB.createBootstrapIOR((com.ibm.CORBA.iiop.ORB)this.orb, host, port, objectKey);
        ior.getProfile().setMinor((byte)0);
        ClientDelegate delegate = new ClientDelegate((com.ibm.CORBA.iiop.ORB)this.orb, ior, 16);
        return delegate;
    }

    org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        return this.cachedInitialReferences(name);
    }

    /**
     * Sends "get" with the service name and returns the reference read from the reply, which may
     * be null. A RemarshalException repeats the request the same way getInitialServices does.
     */
    private org.omg.CORBA.Object resolve(String name, String host, int port) {
        ClientDelegate delegate = this.getInitialRep(host, port);
        ObjectImpl target = new CORBAObjectImpl();
        target._set_delegate(delegate);
        ClientRequest request = delegate.createRequest(target, "get", false);
        request.write_string(name);

        try {
            ClientResponse response = delegate.invoke(request);
            if (response.isSystemException()) {
                throw response.getSystemException();
            } else {
                org.omg.CORBA.Object object = response.read_Object();
                return object;
            }
        } catch (RemarshalException e) {
            return this.resolve(name, host, port);
        }
    }

    /**
     * The modifier must be "host:port" with a non-empty host. For example "myhost:2809" yields
     * host myhost and port 2809, while "myhost" or ":2809" fails with BAD_MODIFIER (1). A
     * non-numeric port, and any exception from the lookup itself (InvalidName included), surfaces
     * as DATA_CONVERSION BAD_MODIFIER (2).
     */
    org.omg.CORBA.Object resolve_initial_references(String name, String modifier) throws InvalidName {
        int colon = modifier.indexOf(":");
        if (colon <= 0) {
            throw new DATA_CONVERSION("BAD_MODIFIER (1) ':' missing from modifier", 1229124485, CompletionStatus.COMPLETED_NO);
        } else {
            try {
                return this.resolve_initial_references(name, modifier.substring(0, colon), Integer.parseInt(modifier.substring(colon + 1, modifier.length())));
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "resolve_initial_references:294", e);
                throw new DATA_CONVERSION("BAD_MODIFIER (2)", 1229124486, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Turns a null reply from the remote "get" into InvalidName.
     */
    org.omg.CORBA.Object resolve_initial_references(String name, String host, int port) throws InvalidName {
        org.omg.CORBA.Object object = this.resolve(name, host, port);
        if (object == null) {
            throw new InvalidName("Unable to resolve initial references (1)");
        } else {
            return object;
        }
    }

    /**
     * Looks in the cache first. A missing name is fetched from the default initial host and port
     * only when no URL is configured, and its string form is cached for later calls. A missing or
     * empty entry raises InvalidName. A freshly resolved object is returned directly, while a
     * cached string is converted with string_to_object on each call.
     */
    private org.omg.CORBA.Object cachedInitialReferences(String name) throws InvalidName {
        Object object = null;
        Object unused = null;
        Properties cache = this.getInitialReferenceCache();
        String reference = cache.getProperty(name);
        if (reference == null && this.servicesURL == null) {
            object = this.resolve(name, this.orb.getORBInitialHost(), this.initialServicesPort);
            if (object != null) {
                reference = this.orb.object_to_string((org.omg.CORBA.Object)object);
                cache.put(name, reference);
            }
        }

        if (reference == null || reference.length() == 0) {
            throw new InvalidName("Unable to resolve initial reference");
        } else {
            if (object == null) {
                object = this.orb.string_to_object(reference);
            }

            return (org.omg.CORBA.Object)object;
        }
    }

    org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] modifierList) throws InvalidName {
        Object unused = null;
        org.omg.CORBA.Object object = null;
        Exception lastException = null;

        for(int i = 0; i < modifierList.length; ++i) {
            Object unusedEntry = null;
            int port = 0;

            try {
                if (!modifierList[i].substring(0, 7).toLowerCase().equals("iiop://")) {
                    lastException = new BAD_PARAM("resolve_initial_references_remote() - Syntax of modifierList - Only iiop is currently supported", 1229124128, CompletionStatus.COMPLETED_NO);
                } else {
                    String address = modifierList[i].substring(7);
                    int colon = address.indexOf(":");
                    String host;
                    if (colon < 0) {
                        host = address;
                        port = this.orb.getBootstrapPort();
                    } else if (colon == 0) {
                        host = this.orb.getBootstrapHost();
                        port = Integer.parseInt(address.substring(1));
                    } else {
                        host = address.substring(0, colon);
                        port = Integer.parseInt(address.substring(colon + 1));
                    }

                    object = this.resolve_initial_references(name, host, port);
                    if (object != null) {
                        break;
                    }
                }
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "resolve_initial_references_remote:431", e);
                lastException = e;
            }
        }

        // A success wins over any earlier failures. Otherwise only the last failure counts:
        // InvalidName and system exceptions such as BAD_PARAM are rethrown, while other
        // exceptions, such as a bad port number, produce null.
        if (object != null) {
            return object;
        } else if (lastException == null) {
            return null;
        } else if (lastException instanceof InvalidName) {
            throw (InvalidName)lastException;
        } else if (lastException instanceof SystemException) {
            throw (SystemException)lastException;
        } else {
            return null;
        }
    }

    /**
     * Parses modifiers exactly as resolve_initial_references_remote does, but sends "list" instead
     * of "get". The first reachable address returns its list; if none answers, a final system
     * exception is rethrown and any other final failure gives null.
     */
    String[] list_initial_services_remote(String[] modifierList) {
        Object unused = null;
        String[] services = null;
        Exception lastException = null;

        for(int i = 0; i < modifierList.length; ++i) {
            Object unusedEntry = null;
            int port = 0;

            try {
                if (!modifierList[i].substring(0, 7).toLowerCase().equals("iiop://")) {
                    lastException = new BAD_PARAM("list_initial_services_remote() - Syntax of modifierList - Only iiop is currently supported", 1229126547, CompletionStatus.COMPLETED_NO);
                } else {
                    String address = modifierList[i].substring(7);
                    int colon = address.indexOf(":");
                    String host;
                    if (colon < 0) {
                        host = address;
                        port = this.orb.getBootstrapPort();
                    } else if (colon == 0) {
                        host = this.orb.getBootstrapHost();
                        port = Integer.parseInt(address.substring(1));
                    } else {
                        host = address.substring(0, colon);
                        port = Integer.parseInt(address.substring(colon + 1));
                    }

                    services = this.getInitialServices(host, port);
                    if (services != null) {
                        break;
                    }
                }
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "list_initial_services_remote:526", e);
                lastException = e;
            }
        }

        if (services != null) {
            return services;
        } else if (lastException instanceof SystemException) {
            throw (SystemException)lastException;
        } else {
            return null;
        }
    }
}
