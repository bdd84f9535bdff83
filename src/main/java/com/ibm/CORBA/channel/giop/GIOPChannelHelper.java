package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.ORB;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Tells the channels which ORB a connection belongs to. Each ORB is registered under the names of
 * the virtual connection factories it opens connections with; while only one ORB is registered,
 * it is the ORB of the whole JVM.
 */
public final class GIOPChannelHelper {
    private static final Map orbs = new HashMap();

    private GIOPChannelHelper() {
    }

    public static synchronized void setOrb(String vcfName, ORB orb) {
        orbs.put(vcfName, orb);
    }

    /** The ORB registered under the factory name, or null. */
    public static synchronized ORB getOrb(String vcfName) {
        return (ORB) orbs.get(vcfName);
    }

    /** The one ORB registered in this JVM, or null when there is none or more than one. */
    public static synchronized ORB getOrb() {
        Set distinct = new HashSet(orbs.values());
        return distinct.size() == 1 ? (ORB) distinct.iterator().next() : null;
    }

    /** Forgets the ORB under all its names (the ORB is shutting down). */
    public static synchronized void cleanUp(ORB orb) {
        for (Iterator i = orbs.values().iterator(); i.hasNext();) {
            if (i.next() == orb)
                i.remove();
        }
    }
}
