/*
 * Answers the CORBA "_is_a" built-in operation. invoke reads a repository id from the request,
 * execute matches it against the interface ids the servant reports, and the boolean goes into a
 * new reply. A SystemException raised on the way is logged and sent back as an exception reply.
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

public class IsA extends SpecialMethod
{
    public String getName()
    {
        return "_is_a";
    }

    public boolean execute(Object servant,
                           String repositoryIdentifier)
    {
        // A missing servant raises OBJECT_NOT_EXIST rather than answering false.
        if (servant == null)
            throw new OBJECT_NOT_EXIST("BAD_SKELETON (1)", 1229126665, CompletionStatus.COMPLETED_NO);

        String[] ids = null;

        // POA servants list their ids through _all_interfaces with their own POA and object id.
        // Any other servant is read as an ObjectImpl stub.
        if (servant instanceof Servant)
        {
            Servant serv = (Servant)servant;
            ids = serv._all_interfaces(serv._poa(), serv._object_id());
        }
        else
        {
            ids = ((ObjectImpl)servant)._ids();
        }

        boolean found = false;

        for (int i = 0; i < ids.length; i++)
        {
            // Matching is exact string equality. With ids {"IDL:A:1.0","IDL:B:1.0"}, asking for
            // "IDL:B:1.0" stops at index 1 and returns true. An empty array gives false.
            if (ids[i].equals(repositoryIdentifier))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    public ServerResponse invoke(Object servant,
                                 ServerRequest request)
    {
        try
        {
            String repositoryIdentifier = request.read_string();
            boolean value = execute(servant, repositoryIdentifier);
            ServerResponse response = request.createResponse(null);
            response.write_boolean(value);

            return response;
        }
        catch (SystemException ex)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "invoke:95", ex);
            return request.createSystemExceptionResponse(ex);
        }
    }
}
