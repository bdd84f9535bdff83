/*
 * Answers the "_interface" special request on a server: invoke runs execute on the target and
 * turns its result, or any CORBA SystemException raised, into the reply. In the shown execute
 * every path throws.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;

public class GetInterface extends SpecialMethod {
    public String getName() {
        return "_interface";
    }

    /**
     * A null target raises OBJECT_NOT_EXIST and any other target raises NO_IMPLEMENT, both marked
     * COMPLETED_NO.
     */
    public org.omg.CORBA.Object execute(Object target) {
        if (target == null) {
            throw new OBJECT_NOT_EXIST("BAD_SKELETON (2) execute() object does not exist", 1229126666, CompletionStatus.COMPLETED_NO);
        } else {
            throw new NO_IMPLEMENT("execute() not implemented", 1229125890, CompletionStatus.COMPLETED_NO);
        }
    }

    public ServerResponse invoke(Object target, ServerRequest request) {
        ServerResponse response = null;

        try {
            org.omg.CORBA.Object result = this.execute(target);
            response = request.createResponse(null);
            response.write_Object(result);
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "invoke:81", e);
            response = request.createSystemExceptionResponse(e);
        }

        return response;
    }
}
