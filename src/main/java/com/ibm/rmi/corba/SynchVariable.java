package com.ibm.rmi.corba;

/**
 * A flag that threads wait on: set marks the event (a deferred DII response arrived), reset
 * clears it. The caller synchronizes on the variable itself and waits or notifies on it.
 */
public class SynchVariable {
    private boolean value = false;

    public void set() {
        value = true;
    }

    public void reset() {
        value = false;
    }

    public boolean value() {
        return value;
    }
}
