package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries a ForwardRequest raised by a server interceptor through code that only passes
 * unchecked exceptions; the dispatcher turns it into a LOCATION_FORWARD reply to forward.forward.
 */
public class ForwardRequestWrapper extends RuntimeException {
    private static final long serialVersionUID = 0L;

    public final ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward) {
        super(forward);
        this.forward = forward;
    }
}
