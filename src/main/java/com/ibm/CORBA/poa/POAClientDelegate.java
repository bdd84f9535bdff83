package com.ibm.CORBA.poa;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.poa.POADestroyed;
import com.ibm.rmi.poa.POAImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Represents a client object adapter for an object exported through a POA.
 * This class is used by the client subcontract.
 */
public class POAClientDelegate extends ClientDelegate
{
  /**
   * Used as the class name in every trace and first-failure-data-capture record this class writes.
   */
  private static final String CLASS                    = com.ibm.CORBA.poa.POAClientDelegate.class.getName();
  /**
   * isLocal is meaningful only after this flag is true; both are set by is_local and never reset.
   */
  private              boolean checkedIsLocal          = false ;
  private              boolean isLocal                 = false ;
  /**
   * Cached POA for this reference. It is cleared when the POA reports it is destroyed, so the next
   * getPOA looks it up again by name.
   */
  private              POAImpl poaimpl = null;
  /**
   * Taken lazily from the IOR's object key and reused for every later call.
   */
  private              UserKey objId;

    /**
     * Returns the object key of this object reference.
     * @return the object key from the IOR profile
     */
    public final ObjectKey getObjectKeyObject() {
        return ior.getProfile().getObjectKeyObject();
    }

    /**
     * Throws OBJ_ADAPTER exception.
     * @exception OBJ_ADAPTER
     * @see org.omg.CORBA.Object
     */
    public final java.lang.Object getCorbaServant() {
        throw new OBJ_ADAPTER("getCorbaServant() not implemented",
                                1229126571,
                                CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * This method has no defined behavior and will throw an
     * OBJ_ADAPTER exception.
     * @exception OBJ_ADAPTER
     */
    public final java.lang.Object getTarget() {
        throw new OBJ_ADAPTER("getTarget() not implemented",
                                1229126571,
                                CompletionStatus.COMPLETED_MAYBE);
    }

    /** <p> Indicates if this CORBA Object is co-located in this JVM.
     * The result is computed once and cached. </p>
     * @return True if this CORBA Object is co-located in this JVM,
     *         otherwise false is returned.
     * @see org.omg.CORBA.Object */
    public final boolean is_local(org.omg.CORBA.Object this_object) {
      if (!checkedIsLocal) {
        isLocal        = isLocal(this_object);
        checkedIsLocal = true;
      }
      return isLocal;
    }

    protected final ServantObject getServantObject() {
      return getPOAServantObject((ORB)orb);
    }

    protected POAServantObject getPOAServantObject(ORB orb) { 
      return new POAServantObject(orb);
    }

    protected final java.lang.Object getLocalServant(ServantObject soi, String operation) {
      if (Trc.enabled()) Trc.begin2( Trc.FINEST, operation, soi == null ? null : soi.getClass(), CLASS, "getLocalServant:116");

      POAServantObject so = (POAServantObject)soi;

      // These fields are filled before the lookup so that returnLocalServant can run postInvoke
      // and returnServant with the same id, operation and cookie.
      so.method       = operation;
      so.objectId     = getObjectId();
      so.cookieHolder = new CookieHolder();

      Servant tie = null;

      try {
        POAImpl poa = getPOA();
        // The POA is stored before getServant runs, so returnLocalServant releases the servant to
        // this same POA.
        so.poa = poa;
        tie = poa.getServant(so.objectId, so.cookieHolder, so.method);
        so.tie = tie;
      } catch (POADestroyed err) {
        Trc.ffdc(err, CLASS, "getLocalServant:131");
        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "getLocalServant:133");
        // Retry with a freshly looked-up POA.
        poaimpl = null;
        return getLocalServant(soi, operation);
      } catch (ThreadDeath death) {
        // Don't ffdc ThreadDeath.
        throw death;
      } catch (Throwable t) {
        Trc.ffdc(t, CLASS, "getLocalServant:140");

        SystemException se;
        // System exceptions pass through unchanged. Any other throwable is wrapped with
        // COMPLETED_NO because no servant method has run yet.
        if (t instanceof SystemException) {
          se = (SystemException)t;
        } else {
          se = new OBJ_ADAPTER(t.getMessage(),
                                 1229126555,
                                 CompletionStatus.COMPLETED_NO);
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, se.getMessage(), CLASS, "getLocalServant:153");
        throw se;
      }

      soi.setLocalServantObject(createLocalServantObject(tie));

      Object ret = soi.getLocalServantObject().servant;

      if (Trc.enabled()) Trc.complete(Trc.FINEST, ret == null ? null : ret.getClass(), CLASS, "getLocalServant:162");
      return ret;
    }

    protected final void returnLocalServant(ServantObject soi) {
      if (Trc.enabled()) Trc.begin1(Trc.FINEST, soi == null ? null : soi.getClass(), CLASS, "returnLocalServant:175");

      POAServantObject so = (POAServantObject)soi;

      // poa is null when no POA was ever stored, and then there is nothing to release.
      if (so.poa != null) {
        try {
            so.poa.postInvoke((Servant)so.tie, so.objectId, so.cookieHolder, so.method);
        } finally {
            // This runs in finally, so the servant goes back to its POA even if postInvoke throws.
            so.poa.returnServant(so.objectId);
        }
      }

      if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "returnLocalServant:188");
    }

    private boolean isLocal(org.omg.CORBA.Object this_object) {
      // A client and server on the same host but in separate processes
      // cannot use a local servant, so the server id must match as well.
      Profile iiop = ior.getProfile();
      // A matching host alone is not enough. The server id in the object key must also equal this
      // ORB's id.
      if (iiop.getHost().equals(orb.getORBServerHost())) {
        int serverId = iiop.getObjectKeyObject().getServerId();
        return serverId == ((ORB)orb).getServerId();
      } else {
        return false;
      }
    }

    private POAImpl getPOA() {
      if (poaimpl == null) {
        byte[] poaName = ior.getProfile().getObjectKeyObject().getPOAName();
        poaimpl = (POAImpl)POAImpl.getPOA(orb, poaName);
      }
      return poaimpl;
    }

    private byte[] getObjectId() {
      if (objId == null) objId = ior.getProfile().getObjectKeyObject().getUserKeyObject();
      return objId.getBytes();
    }
}
