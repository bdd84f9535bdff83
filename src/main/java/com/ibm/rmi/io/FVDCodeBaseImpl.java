/*
 * Answers a partner's code base queries for the local classes behind repository ids. Each id is
 * resolved to a loaded class, or MARSHAL is thrown if none is found. meta builds full value
 * descriptions shaped for the partner's major and minor version and caches them per id.
 * setPartnerVersion clears that cache when the version changes, and meta stores nothing it built
 * under a version that has since been replaced.
 */
package com.ibm.rmi.io;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext._CodeBaseImplBase;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;

/**
 * This ORB's code base (SendingContext RunTime): it describes the local classes behind repository
 * ids to partners that read values of a different version of a class. Descriptions follow the
 * partner version set on it, and are kept once made.
 */
public class FVDCodeBaseImpl extends _CodeBaseImplBase {

    /**
     * These start at this ORB's own version and are read without a lock by meta and bases.
     */
    private volatile short partnerMajor = PartnerVersionUtil.getORB_MAJOR();
    private volatile short partnerMinor = PartnerVersionUtil.getORB_MINOR();
    private volatile short partnerExtended = -1;

    private final Map fvds = new ConcurrentHashMap();

    public FVDCodeBaseImpl() {
    }

    /**
     * Only a change in major or minor clears the cache, because those two values shape each
     * description. A change in the extended value alone keeps the cached entries.
     */
    public synchronized void setPartnerVersion(short major, short minor, short extended) {
        boolean changed = major != partnerMajor || minor != partnerMinor;
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
        if (changed)
            fvds.clear();
    }

    /** No interface repository is kept. */
    public org.omg.CORBA.Repository get_ir() {
        return null;
    }

    private Class classOf(String repositoryId) {
        Class c = ValueUtility.classOf(repositoryId, null);
        if (c == null)
            throw new MARSHAL("Unknown class for " + repositoryId, 1229125786, CompletionStatus.COMPLETED_MAYBE);
        return c;
    }

    public String implementation(String repositoryId) {
        return ValueUtility.codebaseOf(classOf(repositoryId));
    }

    public String[] implementations(String[] repositoryIds) {
        String[] result = new String[repositoryIds.length];
        for (int i = 0; i < result.length; i++)
            result[i] = implementation(repositoryIds[i]);
        return result;
    }

    public FullValueDescription meta(String repositoryId) {
        FullValueDescription fvd = (FullValueDescription) fvds.get(repositoryId);
        if (fvd == null) {
            // The no-argument ORB.init returns the singleton ORB.
            ORB orb = ORB.init();
            // The version is copied before the translation, which runs outside the lock and may be
            // slow.
            short major = partnerMajor;
            short minor = partnerMinor;
            fvd = ValueUtility.translate(orb, classOf(repositoryId), major, minor);
            // The description is stored only if the version is still the one it was built for.
            // Otherwise a setPartnerVersion call during the translation could leave a stale entry
            // after clearing the cache. Two threads that miss on the same id may both translate
            // it, and the later store wins. The built description is returned whether or not it
            // was stored.
            synchronized (this) {
                if (major == partnerMajor && minor == partnerMinor)
                    fvds.put(repositoryId, fvd);
            }
        }
        return fvd;
    }

    public FullValueDescription[] metas(String[] repositoryIds) {
        FullValueDescription[] result = new FullValueDescription[repositoryIds.length];
        for (int i = 0; i < result.length; i++)
            result[i] = meta(repositoryIds[i]);
        return result;
    }

    /** The ids of the serializable superclasses, nearest first. */
    public String[] bases(String repositoryId) {
        List result = new ArrayList();
        // The walk stops at the first superclass that is not Serializable. For C extends B extends
        // A, where only A implements Serializable, the result is B's id then A's id, and Object
        // ends the walk.
        for (Class c = classOf(repositoryId).getSuperclass();
             c != null && Serializable.class.isAssignableFrom(c); c = c.getSuperclass())
            result.add(RepositoryId.createForAnyType(c, false, partnerMajor, partnerMinor));
        return (String[]) result.toArray(new String[result.size()]);
    }
}
