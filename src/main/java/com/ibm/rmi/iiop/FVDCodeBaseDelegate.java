package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext._CodeBaseStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The partner's SendingContext RunTime (its CodeBase), as a stream reading the partner's values
 * sees it: the calls go to the partner's codebase object named by the IOR of the
 * SendingContextRunTime service context, and the answers are kept, since a value type's
 * description, bases and codebase don't change while the connection lasts.
 */
public class FVDCodeBaseDelegate extends _CodeBaseStub {

    private static final String CLASS = FVDCodeBaseDelegate.class.getName();

    private final Map metaCache = new ConcurrentHashMap();
    private final Map basesCache = new ConcurrentHashMap();
    private final Map implementationCache = new ConcurrentHashMap();

    /**
     * A CodeBase calling the codebase object of codeBaseRef through the ORB; null for no IOR.
     */
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(org.omg.CORBA.ORB orb, IOR codeBaseRef) {
        if (codeBaseRef == null)
            return null;
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "codebase IOR ", codeBaseRef, CLASS, "createFVDCodeBaseDelegate");
        org.omg.CORBA.Object obj = ((com.ibm.rmi.corba.ORB) orb).IORToObject(codeBaseRef);
        FVDCodeBaseDelegate codeBase = new FVDCodeBaseDelegate();
        codeBase._set_delegate(((ObjectImpl) obj)._get_delegate());
        return codeBase;
    }

    public FullValueDescription meta(String repId) {
        FullValueDescription fvd = (FullValueDescription) metaCache.get(repId);
        if (fvd == null) {
            fvd = super.meta(repId);
            if (fvd != null)
                metaCache.put(repId, fvd);
        }
        return fvd;
    }

    /** Asks the partner only for the descriptions not known yet, in one call. */
    public FullValueDescription[] metas(String[] repIds) {
        List missing = new ArrayList();
        for (int i = 0; i < repIds.length; i++) {
            if (!metaCache.containsKey(repIds[i]) && !missing.contains(repIds[i]))
                missing.add(repIds[i]);
        }
        if (!missing.isEmpty()) {
            String[] ids = (String[]) missing.toArray(new String[missing.size()]);
            FullValueDescription[] fetched = super.metas(ids);
            for (int i = 0; i < fetched.length && i < ids.length; i++) {
                if (fetched[i] != null)
                    metaCache.put(ids[i], fetched[i]);
            }
        }
        FullValueDescription[] result = new FullValueDescription[repIds.length];
        for (int i = 0; i < repIds.length; i++)
            result[i] = (FullValueDescription) metaCache.get(repIds[i]);
        return result;
    }

    public String[] bases(String repId) {
        String[] bases = (String[]) basesCache.get(repId);
        if (bases == null) {
            bases = super.bases(repId);
            if (bases != null)
                basesCache.put(repId, bases);
        }
        return bases;
    }

    public String implementation(String repId) {
        String codebase = (String) implementationCache.get(repId);
        if (codebase == null) {
            codebase = super.implementation(repId);
            if (codebase != null)
                implementationCache.put(repId, codebase);
        }
        return codebase;
    }

    public String[] implementations(String[] repIds) {
        String[] result = new String[repIds.length];
        for (int i = 0; i < repIds.length; i++)
            result[i] = implementation(repIds[i]);
        return result;
    }
}
