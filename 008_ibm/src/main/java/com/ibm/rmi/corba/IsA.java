/*
 * Answers the standard _is_a request: invoke reads the repository id from the request, execute
 * checks it against the servant's _ids list, and the boolean is written to a new response. A
 * system exception raised on that path, such as the one for a null servant, is logged and returned
 * as a system exception reply.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * This class is for the standard special method _is_a.
 */
public class IsA extends SpecialMethod {

  public String getName() 
  {
    return "_is_a";
  }

  public boolean execute (Object servant, String id) 
  {
    ObjectImpl objimpl;
    if (servant == null) {
      // With no servant there is nothing to check, so the call reports OBJECT_NOT_EXIST rather
      // than answering false.
      throw new OBJECT_NOT_EXIST ("BAD_SKELETON (1)",
				  1229126665,
				  CompletionStatus.COMPLETED_NO);
    }
    objimpl = ((ObjectImpl)servant);
    String[] ids = objimpl._ids();
    boolean flag = false;
    // The match is exact and case-sensitive and stops at the first equal id; an empty id list
    // gives false.
    for (int i = 0; i < ids.length; i++) {
      if (ids[i].equals (id)) {
        flag = true;
        break;
      }
    }
    return flag;
  }

  public ServerResponse invoke (Object servant, ServerRequest request) 
  {
    try {
      boolean ready;
      String id = request.read_string();
      ready = execute (servant, id);
      ServerResponse response = request.createResponse (null);
      response.write_boolean (ready);      
      return response;
    } catch (SystemException ex) {
      ORBRas.orbTrcLogger.exception(4104L,
                                    this,
                                    "invoke:86",
                                    ex);
      return request.createSystemExceptionResponse (ex, null);
    }
  }
}
