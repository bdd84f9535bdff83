package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * An operation every object answers itself, whatever its type: _is_a (IsA), _non_existent
 * (NonExistent) and _interface (GetInterface). The server delegates send such a request here
 * rather than to the servant's skeleton.
 */
public abstract class SpecialMethod
{
    public static final SpecialMethod ISA = new IsA();
    public static final SpecialMethod NONEXISTENT = new NonExistent();
    public static final SpecialMethod GETINTERFACE = new GetInterface();

    private static final SpecialMethod[] METHODS = { ISA, NONEXISTENT, GETINTERFACE };

    /** The operation name the method answers. */
    public abstract String getName();

    /** Answers the request for the servant (null when there is none). */
    public abstract ServerResponse invoke(Object servant, ServerRequest request);

    public static final boolean isSpecialMethod(String name) {
        return getSpecialMethod(name) != null;
    }

    /** The special method of the operation name, or null. */
    public static final SpecialMethod getSpecialMethod(String name) {
        for (int i = 0; i < METHODS.length; i++) {
            if (METHODS[i].getName().equals(name))
                return METHODS[i];
        }
        return null;
    }
}
