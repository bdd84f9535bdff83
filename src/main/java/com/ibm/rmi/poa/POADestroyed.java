package com.ibm.rmi.poa;

/**
 * Raised by POAImpl.getServant when the POA was destroyed while a request was looking for its
 * servant. The dispatcher then looks the POA up again by name and retries.
 */
public class POADestroyed extends Exception {
    private static final long serialVersionUID = 0L;

    public POADestroyed() {
        super();
    }

    public POADestroyed(String message) {
        super(message);
    }
}
