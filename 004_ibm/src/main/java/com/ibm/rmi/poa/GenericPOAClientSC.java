/*
 * Client-side delegate that decides whether an object reference points into this ORB process and,
 * when it does, lets calls reach the servant directly. is_local caches a check that compares the
 * inherited ior's profile with the inherited orb's server host and transient server id.
 * getLocalServant borrows a servant from the POA named in the object key and records the borrowing
 * in a POAServantObject, and returnLocalServant later reads that record to give the servant back,
 * so the two must be called as a pair. The POA and the object id are each parsed from the object
 * key once and kept in fields.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

public class GenericPOAClientSC extends ClientDelegate {

    /**
     * Becomes true after the first is_local call, so the locality check runs at most once per
     * delegate; isLocal holds the cached answer.
     */
    private boolean checkedIsLocal;
    private boolean isLocal;
    /**
     * Cached POA for this reference; it is cleared when the POA turns out to be destroyed, so
     * getPOA resolves it again by name.
     */
    private POAImpl poaimpl;
    /**
     * Cached user part of the object key, filled on first use by getObjectId.
     */
    private byte[] objId;

    /**
     * Determines if the ior is local to current ORB process.
     */
    public boolean is_local(org.omg.CORBA.Object obj) {
        if (!checkedIsLocal) {
            isLocal = isLocal(obj);
            checkedIsLocal = true;
        }
        return isLocal;
    }

    private boolean isLocal(org.omg.CORBA.Object obj) {

        Profile profile = ior.getProfile();
        // Local only when the profile host matches the ORB's server host and the key's server id
        // equals the ORB's transient server id; a matching host with a different server id still
        // yields false.
        if (profile.getHost().equals(orb.getORBServerHost())) {
            ObjectKey key = profile.getObjectKeyObject();
            return key.getServerId() == orb.getTransientServerId();
        }
        return false;
    }

    public ObjectKey getObjectKeyObject() {
        Profile profile = ior.getProfile();
        return profile.getObjectKeyObject();
    }

    /**
     * Creates the ServantObject used for local dispatch.
     */
    protected ServantObject getServantObject() {
        return new POAServantObject(orb);
    }

    /**
     * Returns a locally borrowed Servant, or its target if the servant is a Tie.
     */
    protected Object getLocalServant(ServantObject servantObj, String opName) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(0x1004,
                    this,
                    "getLocalServant:112",
                    opName,
                    (servantObj == null) ? null : servantObj.getClass());
        }
        // The object must be the POAServantObject made by getServantObject; each field set here is
        // read back by returnLocalServant to return the same servant with the same id, cookie and
        // operation.
        POAServantObject poaservObj = (POAServantObject) servantObj;
        poaservObj.method = opName;
        poaservObj.objectId = getObjectId();
        poaservObj.cookieHolder = new CookieHolder();
        POAImpl poa = null;
        Object servant = null;
        try {
            poa = getPOA();
            // The POA is recorded before getServant is called, so returnLocalServant knows where
            // to give the servant back; if getPOA itself throws, this field is not set.
            poaservObj.poaimpl = poa;
            servant = poa.getServant(poaservObj.objectId, poaservObj.cookieHolder, poaservObj.method);
            poaservObj.tie = servant;
        } catch (POADestroyed ee) {
            // The POA was destroyed after the reference was obtained;
            // acquire a new POA and retry.
            ORBRas.orbTrcLogger.exception(0x1008, this, "getLocalServant:130", ee);
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(0x1004, this, "getLocalServant:134");
            }
            poaimpl = null; //Force getLocalServant to acquire a new POA
            // The re-entry fills every field of the servant object again, including a fresh cookie
            // holder.
            return getLocalServant(servantObj, opName); //Re-enter
        } catch (ThreadDeath death) {
            // ThreadDeath is rethrown unchanged so thread termination is not turned into a CORBA
            // error.
            throw death;
        } catch (Throwable exx) {
            ORBRas.orbTrcLogger.exception(0x1008, this, "getLocalServant:143",
                    (exx instanceof Exception) ? (Exception) exx : new Exception(exx));
            SystemException e = null;
            // Any other failure reaches the caller as a SystemException: CORBA system exceptions
            // pass through as they are, and anything else is wrapped in OBJ_ADAPTER with
            // COMPLETED_NO.
            if (exx instanceof SystemException) {
                e = (SystemException) exx;
            } else {
                e = new org.omg.CORBA.OBJ_ADAPTER(exx.getMessage(),
                        1229126555,
                        org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(0x1004, this, "getLocalServant:158", e.getMessage());
            }
            throw e;
        }
        Object impl = null;

        // If the Servant we just borrowed is a tie, then return its Target,
        // otherwise, return the servant
        if (servant instanceof javax.rmi.CORBA.Tie) {
            impl = ((javax.rmi.CORBA.Tie) servant).getTarget();
        } else {
            impl = servant;
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(0x1004,
                    this,
                    "getLocalServant:172",
                    (impl == null) ? null : impl.getClass());
        }
        return impl;
    }

    /**
     * Returns the servant previously borrowed in getLocalServant.
     */
    protected void returnLocalServant(ServantObject servantObj) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(0x1004,
                    this,
                    "returnLocalServant:188",
                    (servantObj == null) ? null : servantObj.getClass());
        }
        POAServantObject poaservObj = (POAServantObject) servantObj;
        // The servant is handed back only when getLocalServant recorded a POA; tie may still be
        // null if getServant failed after the POA was found.
        if (poaservObj.poaimpl != null) {
            poaservObj.poaimpl.returnServant((Servant) poaservObj.tie,
                    poaservObj.objectId,
                    poaservObj.cookieHolder,
                    poaservObj.method);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(0x1004, this, "returnLocalServant:200");
        }
    }

    /**
     * Retrieves the POAImpl from the GenericPOAServerSC.
     */
    private POAImpl getPOA() {

        // The full object key selects the server subcontract from the ORB registry, which must be
        // a GenericPOAServerSC, and that subcontract resolves the POA name taken from the same
        // key.
        if (poaimpl == null) {
            byte key[] = ior.getProfile().getObjectKey();
            ObjectKey okey = new ObjectKey(key);
            byte objectId[] = okey.getUserKey();
            byte poaName[] = okey.getPOAName();

            GenericPOAServerSC sc =
                    (GenericPOAServerSC) orb.getSubcontractRegistry().getServerSubcontract(key);

            poaimpl = (POAImpl) sc.getPOA(poaName);
        }
        return poaimpl;

    }

    /**
     * Retrieves the ObjectId from the key.
     */
    private byte[] getObjectId() {

        if (objId == null) {
            // Same key parsing as getPOA, but only the user key is kept.
            byte key[] = ior.getProfile().getObjectKey();

            ObjectKey okey = new ObjectKey(key);
            objId = okey.getUserKey();

        }
        return objId;
    }

    public Object getCorbaServant() {
        throw new OBJ_ADAPTER("GenericPOAClientSC.getCorbaServant not implemented",
                1229126571,
                CompletionStatus.COMPLETED_MAYBE);
    }

    public final Object getTarget() {
        throw new OBJ_ADAPTER("GenericPOAClientSC.getTarget not implemented",
                1229126571,
                CompletionStatus.COMPLETED_MAYBE);
    }
}
