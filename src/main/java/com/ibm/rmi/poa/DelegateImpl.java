/*
 * Servant-side delegate that answers a POA servant's questions about its ORB, reference, POA,
 * object id, default POA, type and existence. When it is built with a POA, that POA is used
 * throughout. Otherwise methods fall back to the servant's default POA or to the POACurrent of the
 * request being served, so poa and object_id then need a request context. Checked POA exceptions
 * are logged and turned into OBJ_ADAPTER, except in non_existent, which treats them as a failed
 * check and moves to the next one.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.portable.Delegate;

/**
 * Generic Delegate implementation for POA servants.
 */

public class DelegateImpl implements Delegate {
    /**
     * Null when the one-argument constructor is used; each method then picks its own fallback.
     */
    private POA _poa;
    private ORB _orb;

    public DelegateImpl(ORB orb, POA poa){
        _orb = orb;
        _poa = poa;
    }

    public DelegateImpl(ORB orb){
        _orb = orb;
    }

    public ORB orb(Servant servant){
        return _orb;
    }

    public org.omg.CORBA.Object this_object(Servant servant){
        POA poa = _poa;
        // Falls back to the servant's _default_POA, not to POACurrent as poa does.
        if (poa == null){
            poa = servant._default_POA();
        }
        try{
            return poa.servant_to_reference(servant);
        } catch (ServantNotActive e) {
            ORBRas.orbTrcLogger.trace(0x1008, this, "this_object:90", "servant_to_reference threw ServantNotActive", e);
            throw new OBJ_ADAPTER(e.toString());
        } catch (WrongPolicy e) {
            ORBRas.orbTrcLogger.trace(0x1008, this, "this_object:99", "servant_to_reference threw WrongPolicy", e);
            throw new OBJ_ADAPTER(e.toString());
        }
    }

    public POA poa(Servant servant){
        if (_poa != null){
            return _poa;
        }
        try {
            // POACurrent reflects the request being served on this thread; outside a request
            // NoContext is raised and reported as OBJ_ADAPTER.
            Current current = (Current)_orb.resolve_initial_references("POACurrent");
            return current.get_POA();
        } catch (NoContext e) {
            ORBRas.orbTrcLogger.trace(0x1008, this, "poa:121", "POACurrent threw NoContext", e);
            throw new OBJ_ADAPTER(e.toString());
        } catch (InvalidName e){
            ORBRas.orbTrcLogger.trace(0x1008, this, "poa:130", "resolve_initial_references(\"POACurrent\") threw InvalidName", e);
            throw new OBJ_ADAPTER(e.toString());
        }
    }

    public byte[] object_id(Servant servant){
        try {
            // First asks the POA to map the servant to an id; if the servant is not active there
            // or the POA's policies forbid the mapping, it falls back to the object id of the
            // current request.
            return poa(servant).servant_to_id(servant);
        } catch (ServantNotActive e){
            ORBRas.orbTrcLogger.trace(0x1008, this, "object_id:150", "servant_to_id threw ServantNotActive", e);
        } catch (WrongPolicy e){
            ORBRas.orbTrcLogger.trace(0x1008, this, "object_id:158", "servant_to_id threw WrongPolicy", e);
        }
        try {
            // The resolved object must be this package's POACurrent type.
            POACurrent current = (POACurrent)_orb.resolve_initial_references("POACurrent");
            return current.get_object_id();
        } catch (NoContext e) {
            ORBRas.orbTrcLogger.trace(0x1008, this, "object_id:169", "POACurrent threw NoContext", e);
            throw new OBJ_ADAPTER(e.toString());
        } catch (InvalidName e){
            ORBRas.orbTrcLogger.trace(0x1008, this, "object_id:178", "resolve_initial_references(\"POACurrent\") threw InvalidName", e);
            throw new OBJ_ADAPTER(e.toString());
        }
    }

    public POA default_POA(Servant servant){
        try {
            // Always the RootPOA, whatever the servant; InvalidName becomes OBJ_ADAPTER.
            return (POA)_orb.resolve_initial_references("RootPOA");
        } catch (InvalidName e){
            ORBRas.orbTrcLogger.trace(0x1008, this, "default_POA:194", "resolve_initial_references(\"RootPOA\") threw InvalidName", e);
            throw new OBJ_ADAPTER(e.toString());
        }
    }
        
    public boolean is_a(Servant servant, String repository_id){
        // Uses poa(servant) and object_id(servant), so without a fixed POA it needs a request
        // context; matching is exact string equality against each id the servant reports.
        String ids[] = servant._all_interfaces(poa(servant), object_id(servant));
        for(int i = 0; i < ids.length; ++i){
            if (repository_id.equals(ids[i])){
                return true;
            }
        }
        return false;
    }
        
    public boolean non_existent(Servant servant){
        // Uses the fixed or default POA rather than poa(servant), so no request context is needed.
        POA poa = _poa;
        if (poa == null){
            poa = servant._default_POA();
        }
        try{
            // A successful id mapping means the servant is active, so the object exists.
            poa.servant_to_id(servant);
            return false;
        } catch (ServantNotActive e) {
            ORBRas.orbTrcLogger.trace(0x1008, this, "non_existent:220", "servant_to_id threw ServantNotActive", e);
        } catch (WrongPolicy e) {
            ORBRas.orbTrcLogger.trace(0x1008, this, "non_existent:228", "servant_to_id threw WrongPolicy", e);
        }
        try{
            // Otherwise the object counts as existing only if this servant is the POA's default
            // servant, compared by identity. Example: an inactive servant on a POA with no default
            // servant gets NoServant and ends with true.
            if (servant == poa.get_servant()){
                return false;
            } else {
                return true;
            }
        } catch (NoServant e){
            ORBRas.orbTrcLogger.trace(0x1008, this, "non_existent:239", "get_servant threw NoServant", e);
        } catch (WrongPolicy e){
            ORBRas.orbTrcLogger.trace(0x1008, this, "non_existent:247", "get_servant threw WrongPolicy", e);
        }
        return true;
    }

    public org.omg.CORBA.Object get_interface_def(Servant servant){
        throw new NO_IMPLEMENT();
    }
}
