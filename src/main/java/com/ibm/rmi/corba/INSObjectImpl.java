package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The servant an INSAgent shows for the service it forwards to: it stands for the object of the
 * INS key, which is served elsewhere, and carries only the id every object has.
 */
final class INSObjectImpl extends ObjectImpl {
    private static final String[] IDS = { "IDL:omg.org/CORBA/Object:1.0" };

    public String[] _ids() {
        return IDS.clone();
    }
}
