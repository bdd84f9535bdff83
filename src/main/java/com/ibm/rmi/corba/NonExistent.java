/*
 * Answers the CORBA "_non_existent" built-in operation. invoke writes execute's boolean into a new
 * reply, and it logs any SystemException and turns it into an exception reply.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.SystemException;

public class NonExistent extends SpecialMethod
{
    public String getName()
    {
        return "_non_existent";
    }

    public boolean execute(Object servant)
    {
        // The servant's state is not checked, so any non-null object counts as existing.
        return servant == null;
    }

    public ServerResponse invoke(Object servant,
                                 ServerRequest request)
    {
        try
        {
            boolean value = execute(servant);
            ServerResponse response = request.createResponse(null);
            response.write_boolean(value);

            return response;
        }
        catch (SystemException ex)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "invoke:71", ex);
            return request.createSystemExceptionResponse(ex);
        }
    }
}
