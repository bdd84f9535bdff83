/*
 * Parses a corbaloc URL into a list of protocol addresses (or the single rir: marker) plus an
 * object key, and later resolves that URL to a CORBA object through an ORB. The constructor checks
 * the scheme and passes the rest to parseCorbaloc, which splits at the first '/', fills protList
 * or isRir through parseObjAddrList and parseObjAddr, and turns the decoded key into an ObjectKey.
 * resolve then tries each address in URL order, first by an INS locate request and, for SINO
 * clients, by a bootstrap lookup. Any object it finds goes through the lookupName hook that
 * subclasses override. Failures are collected in FirstException so the caller sees one chosen
 * error.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.INSUtil;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.IOR;
import com.ibm.rmi.SubcontractRegistry;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 * Implementation of the corbaloc object URL format.
 */

public class Corbaloc implements ObjectURL {
    private static final String CLASS = Corbaloc.class.getName();

    /**
     * Decoded object key; stays NameService when the URL has no '/' or nothing after it, e.g.
     * corbaloc::host:2809/ keeps NameService.
     */
    private String keyString = "NameService";
    /**
     * Byte form of keyString used to build bootstrap IORs; set at the end of every parseCorbaloc
     * call.
     */
    private ObjectKey objectKey;
    /**
     * Set when an obj_addr is rir:; parseObjAddrList rejects mixing it with other addresses, so
     * protList stays null whenever this is true.
     */
    private boolean isRir = false;
    /**
     * Addresses in URL order, created on the first non-rir address, so it is null for rir: URLs.
     */
    private ArrayList protList = null;

    /**
     * Maps each key character to one byte for the ObjectKey.
     */
    private static final String encoding = "ISO-8859-1";

    /**
     * Leaves the fields at their defaults so subclasses such as Corbaname can check their own
     * scheme before calling parseCorbaloc.
     */
    protected Corbaloc() {}

    public Corbaloc(String urlString) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, urlString, CLASS, "<init>:102");
        if (urlString == null || urlString.length() == 0)
            throw new BAD_PARAM("string is null or empty",
                 1330446343, CompletionStatus.COMPLETED_NO);

        // The scheme check is case-insensitive, so CORBALOC: is accepted; the prefix is then
        // removed by length rather than by matching text.
        if (!urlString.toLowerCase().startsWith("corbaloc:"))
            throw new BAD_PARAM("string does not start with corbaloc:",
                 1330446343, CompletionStatus.COMPLETED_NO);

        parseCorbaloc(urlString.substring("corbaloc:".length()));
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, this.toString(), CLASS, "<init>:120");
    }

    /**
     * Parse the corbaloc string, given everything after corbaloc:.
     */
    protected void parseCorbaloc(String name) {
        // Only the first '/' separates addresses from key, so any later slashes belong to the key.
        int keyidx = name.indexOf('/');
        byte[] keyBytes;

        if (keyidx == -1) {
            parseObjAddrList(name);
        } else {
            parseObjAddrList(name.substring(0, keyidx));
            // The key is stored in decoded form; getKeyString applies INSUtil.encode2936 when
            // printing.
            if (keyidx + 1 < name.length())
                keyString = INSUtil.decode2936(name.substring(keyidx + 1));
        }
        try {
            keyBytes = keyString.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            Trc.ffdc(e, CLASS, "parseCorbaloc:151");
            // Falls back to the platform default charset after recording the failure.
            keyBytes = keyString.getBytes();
        }
        objectKey = new ObjectKey(keyBytes);
    }

    private void parseObjAddrList(String name) {
        int addridx;

        // An empty address part, as in corbaloc:/key, is rejected before the loop.
        if (name == null || name.length() == 0)
            throw new BAD_PARAM("string has no address scheme",
                 1330446344, CompletionStatus.COMPLETED_NO);
        while (name != null) {
            addridx = name.indexOf(',');
            if (addridx == -1) {
                parseObjAddr(name);
                name = null;
            } else {
                parseObjAddr(name.substring(0, addridx));
                // A trailing comma leaves name empty, so the next pass throws empty obj_addr; e.g.
                // a,b, fails on its third element.
                if (addridx + 1 <= name.length())
                    name = name.substring(addridx + 1);
                else
                    name = null;
            }
        }
        // Checked after the whole list, so rir: fails next to any other address in any position,
        // e.g. rir:,:host.
        if (isRir && protList != null)
            throw new BAD_PARAM("rir: cannot be used with any other protocol",
                 1330446344, CompletionStatus.COMPLETED_NO);
    }

    private void parseObjAddr(String name) {
        int protidx;

        if (name == null || name.length() == 0)
            throw new BAD_PARAM("empty obj_addr",
                 1330446344, CompletionStatus.COMPLETED_NO);

        // The protocol token is the text before the first colon; an address with no colon has no
        // protocol and is rejected.
        protidx = name.indexOf(':');
        if (protidx == -1)
            throw new BAD_PARAM("missing prot_addr " + name,
                 1330446344, CompletionStatus.COMPLETED_NO);

        // Case-sensitive test; rir: must be the whole obj_addr, so rir:x is rejected because
        // characters follow the colon.
        if (name.startsWith("rir:")) { // rir:, no prot data
            if (protidx + 1 < name.length())
                throw new BAD_PARAM("invalid obj_addr " + name,
                     1330446345, CompletionStatus.COMPLETED_NO);
            isRir = true;
        } else if (protidx == 0 || name.startsWith("iiop:")) {
            addToProtList(new IIOPAddrImpl(name.substring(protidx + 1)));
        } else
            addToProtList(new ProtAddrImpl(name.substring(0, protidx), 
                                           name.substring(protidx + 1)));
    }

    private void addToProtList(ProtAddr pa) {
        if (pa == null)
            return;
        if (protList == null)
            protList = new ArrayList();
        protList.add(pa);
    }

    public String toString() {
        return "corbaloc:" + corbalocToString();
    }

    /**
     * Builds the part after the scheme: rir:/key for rir URLs, otherwise the addresses joined by
     * commas then /key. Each address prints in full form, e.g. corbaloc::myhost gives
     * iiop:1.0@myhost:2809/NameService.
     */
    protected String corbalocToString() {
        String s = "";

        if (isRir) {
            s += "rir:";
        } else {
            for (int i = 0; i < protList.size(); i++) {
                if (i > 0)
                    s += (',');
                s += protList.get(i).toString();
            }
        }
        s += '/' + getKeyString();
        return s;
    }

    /**
     * Parses each argument and prints its normalized form, or the exception if parsing fails.
     */
    public static void main(String argv[]) {
        Corbaloc cl;
        for (int i = 0; i < argv.length; i++) {
            try {
                cl = new Corbaloc(argv[i]);
                System.out.println(argv[i] + " -> " + cl);
            } catch (Exception e) {
                System.out.println(argv[i] + " -> " + e.toString());
            }
        }
    }

    /**
     * Builds a bootstrap IOR from the address's host and port and objectKey, sets its profile's
     * GIOP minor version from the address, and sends a locate request through the client GIOP
     * using the subcontract chosen for that IOR. The IOR returned by the locate is turned into an
     * object reference by the ORB.
     */
    private org.omg.CORBA.Object locateUsingINS(ORB orb, 
                                                IIOPAddr addr)
    {
        com.ibm.CORBA.iiop.ORB ibmOrb = (com.ibm.CORBA.iiop.ORB)orb;
        IOR tmpstub = 
            (IOR)com.ibm.CORBA.iiop.ORB.createBootstrapIOR(ibmOrb, addr.getHost(),
                                       addr.getPort(),
                                       objectKey);
        tmpstub.getProfile().setMinor(addr.getMinor());
        ClientSubcontract subcontract = ((SubcontractRegistry)orb.getSubcontractRegistry()).getClientSubcontract(tmpstub);
        new _ObjectStub()._set_delegate(subcontract);
        IOR ior = (IOR)((com.ibm.rmi.iiop.ORB)orb).getClientGIOP().locate(tmpstub, (ClientDelegate)subcontract);

        return orb.IORToObject(ior);
    }

    /**
     * Resolves keyString, the decoded text rather than objectKey, as an initial reference name at
     * the given host and port.
     */
    private org.omg.CORBA.Object locateUsingBootstrap(ORB orb, 
                                                IIOPAddr addr)
        throws InvalidName
    {
        return orb.initialReferenceClient.resolve_initial_references(
                                                       keyString,
                                                       addr.getHost(), 
                                                       addr.getPort());
    }

    /**
     * Resolves the key as a local initial reference; an unknown name becomes BAD_PARAM carrying
     * the original message.
     */
    private org.omg.CORBA.Object locateUsingRir(ORB orb) 
    {
        try {
            return orb.resolve_initial_references(keyString);
        } catch (InvalidName e) {
            if (Trc.enabled())
                Trc.info(Trc.FINEST, e.toString(), CLASS, "locateUsingRir:319");
            throw new BAD_PARAM("could not locate rir object " + keyString
                                + ": " + e.toString(),
              1330446346, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Hook applied to every object resolve finds; here the object is returned unchanged, and
     * Corbaname overrides it to resolve a name relative to that object.
     */
    protected org.omg.CORBA.Object lookupName(org.omg.CORBA.Object obj) {
        return obj;
    }

    /**
     * Returns the first success in URL order; for rir: only the local initial reference is tried.
     */
    public org.omg.CORBA.Object resolve(ORB orb) {
        FirstException firstException = new FirstException();
        if (isRir) {
            try {
                return lookupName(locateUsingRir(orb));
            } catch(Exception e) {
                firstException.set(e, null);
            }
        } else {
            // Marks addresses not worth a bootstrap retry: non-IIOP ones and those whose INS
            // attempt failed with COMM_FAILURE or TRANSIENT.
            boolean[] unuseBootstrap = new boolean[protList.size()];
            for (int i = 0; i < protList.size(); i++) {
                ProtAddr pa = (ProtAddr)protList.get(i);
                if (pa instanceof IIOPAddr) {
                    unuseBootstrap[i] = false;
                    try {
                        // The catch also covers failures thrown by lookupName, so a located object
                        // whose name lookup fails moves on to the next address.
                        return lookupName(locateUsingINS(orb, (IIOPAddr)pa));
                    } catch(Exception e) {
                        firstException.set(e, pa);
                        if (e instanceof COMM_FAILURE || 
                            e instanceof TRANSIENT) {
                            unuseBootstrap[i] = true;
                        }
                    }
                } else {
                    unuseBootstrap[i] = true;
                    firstException.set(
                     new BAD_PARAM("invalid protocol " + pa.getProtToken(),
                       1330446344, CompletionStatus.COMPLETED_NO), pa);
                }
            }
            // The bootstrap round runs only for SINO clients; its failures are only traced and
            // never change the exception reported.
            if (orb.isSINOClient()) {
                for (int i = 0; i < protList.size(); i++) {
                    if (!unuseBootstrap[i]) {
                        // The cast holds because only IIOP addresses can be left unmarked.
                        IIOPAddr addr = (IIOPAddr)protList.get(i);
                        try {
                            return lookupName(locateUsingBootstrap(orb, addr));
                        } catch(Exception e) {
                            if (Trc.enabled())
                                Trc.warn(e.toString(), CLASS, "resolve:405");
                        }
                    }
                }
            }
            
        }
        // Reached only after every attempt failed.
        throw firstException.get();  
    }

    /**
     * Chooses the one exception resolve reports: the first recorded, except that a SystemException
     * is replaced by the first later non-SystemException, e.g. COMM_FAILURE then
     * NullPointerException keeps the NullPointerException.
     */
    private static class FirstException {
        private Exception e = null;
        private ProtAddr protAddr = null;
        public void set(Exception ne, ProtAddr pa) {
            if (e == null || (e instanceof SystemException &&
                              !(ne instanceof SystemException))) {
                e = ne;
                protAddr = pa;
            }
            if (Trc.enabled())
                Trc.info(Trc.FINEST, ne.toString(), Corbaloc.CLASS, "set:439");
        }
        /**
         * Non-system exceptions are wrapped in BAD_PARAM with the failing address appended, e.g. "
         * with iiop:1.0@host:2809"; if nothing was recorded a generic BAD_PARAM is returned.
         */
        public SystemException get() {
            if (e == null) {
                return new BAD_PARAM("could not locate object",
                  1330446346, CompletionStatus.COMPLETED_NO);
            } else if (e instanceof SystemException) {
                return (SystemException)e;
            } else {
                return new BAD_PARAM(e.toString() +
                    (protAddr == null ? "" : " with " + protAddr.toString()),
                    1330446346, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    //************************ ObjectURL interface ***********************

    public boolean isCorbaloc() {
        return true;
    }

    public boolean isCorbaname() {
        return false;
    }

    public boolean isIOR() {
        return false;
    }

    public boolean isRir() {
        return isRir;
    }

    /**
     * Returns the same iterator as getIIOPList, which also includes non-IIOP addresses; null for
     * rir: URLs.
     */
    public Iterator getProtList() {
        return getIIOPList();
    }

    public Iterator getIIOPList() {
        if (protList != null)
            return protList.iterator();
        else
            return null;
    }

    public com.ibm.CORBA.iiop.ObjectKey getObjectKey() {
        return objectKey; 
    }

    /**
     * Re-encodes the stored decoded key for printing.
     */
    public String getKeyString() {
        return INSUtil.encode2936(keyString);
    }

    /**
     * Corbaloc URLs carry no string name; Corbaname overrides this.
     */
    public String getStringName() {
        return null;
    }

}
