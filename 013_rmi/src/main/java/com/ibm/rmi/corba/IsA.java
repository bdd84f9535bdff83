/*
 * Answers the standard "_is_a" query: invoke reads a repository id from an incoming request,
 * execute checks it against the ids the target reports, and the result goes back as a boolean
 * reply. The target is either a servant, asked for its interfaces through its POA and object id,
 * or a local stub, asked for its own id list.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.Servant;

// The "_is_a" pseudo-method.
//
// It is passed either a Servant or a local stub (ObjectImpl) on which
// the call was made.
//
public class IsA extends SpecialMethod
{
    public String getName()
    {
        return "_is_a";
    }

    // Returns true if the target supports the given repository id.
    public boolean execute(Object target, String repid)
    {
        // A null target is reported as OBJECT_NOT_EXIST; when reached through invoke it becomes a
        // system exception reply.
        if (target == null)
            throw new OBJECT_NOT_EXIST("BAD_SKELETON (1)",
                                       1229126665,
                                       CompletionStatus.COMPLETED_NO);

        String[] ids = null;

        if (target instanceof Servant)
        {
            Servant servant = (Servant) target;
            ids = servant._all_interfaces(servant._poa(),
                                          servant._object_id());
        }
        else
        {
            ObjectImpl stub = (ObjectImpl) target;
            ids = stub._ids();

        }

        boolean isa = false;

        // The match is exact and case-sensitive, and an empty id list yields false.
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i].equals(repid))
            {
                isa = true;
                break;
            }
        }

        return isa;
    }

    public ServerResponse invoke(Object target, ServerRequest request)
    {
        try
        {
            String repid = request.read_string();

            boolean isa = execute(target, repid);

            ServerResponse response = request.createResponse(null);
            response.write_boolean(isa);
            return response;
        }
        catch (SystemException ex)
        {
            // Any SystemException, including the one thrown for a null target, is logged and
            // returned as a system exception reply instead of propagating to the caller.
            ORBRas.orbTrcLogger.exception(4104L, this, "invoke:96", ex);
            return request.createSystemExceptionResponse(ex, null);
        }
    }
}
