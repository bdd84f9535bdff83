/*
 * Parses a corbaname URL, which is a corbaloc address list and key followed by an optional '#' and
 * a string name, and resolves that name relative to the object the corbaloc part locates. The
 * constructor splits at the first '#', lets the inherited parseCorbaloc handle the part before it
 * and stores the decoded name. The inherited resolve then passes each object it finds to the
 * overridden lookupName.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.INSUtil;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * Implementation of the Corbaname part of Interoperable Naming.
 */

public class Corbaname extends Corbaloc implements ObjectURL {
    private static final String CLASS = Corbaname.class.getName();

    /**
     * Decoded string name; empty when there is no '#' or nothing follows it.
     */
    private String stringName = "";

    public Corbaname(String urlString) {
        if (Trc.enabled())
            Trc.info(Trc.FINEST, urlString, CLASS, "<init>:68");
        if (urlString == null || urlString.length() == 0)
            throw new BAD_PARAM("string is null or empty"
                , 1330446343, CompletionStatus.COMPLETED_NO);

        if (!urlString.toLowerCase().startsWith("corbaname:"))
            throw new BAD_PARAM(
                "string does not start with corbaname:",
                1330446343, CompletionStatus.COMPLETED_NO); 

        int keyidx;
        String name = urlString.substring("corbaname:".length());
        // The '#' split happens before parseCorbaloc splits on '/', e.g. corbaname::host/NS#a/b
        // gives key NS and name a/b, while corbaname::host#a/b keeps key NameService.
        keyidx = name.indexOf('#');
        if (keyidx == -1) {
            parseCorbaloc(name);
        } else {
            parseCorbaloc(name.substring(0, keyidx));
            if (keyidx + 1 < name.length())
                stringName = INSUtil.decode2936(name.substring(keyidx + 1));
        }
   }

    public String toString() {
        return "corbaname:" + corbalocToString() + '#' + getStringName();
    }

    public static final void main(String argv[])
    {
        Corbaname cn;
        for (int i = 0; i < argv.length; i++) {
            try {
                cn = new Corbaname(argv[i]);
                System.out.println(argv[i] + " -> " + cn);
            } catch (Exception e) {
                System.out.println(argv[i] + " -> " + e.toString());
            }
        }
    }

    /**
     * Final, so every object located by resolve is resolved by the stored name; a failure here
     * makes resolve try the next address.
     */
    protected final org.omg.CORBA.Object lookupName(org.omg.CORBA.Object obj) {
        return INSUtil.resolveStr(stringName, obj);
    }

    //************************ ObjectURL interface ***********************

    public boolean isCorbaloc() {
        return false;
    }

    public boolean isCorbaname() {
        return true;
    }

    /**
     * Returns the name re-encoded with INSUtil.encode2936 rather than the decoded stored form.
     */
    public String getStringName() {
        return INSUtil.encode2936(stringName);
    }
}
