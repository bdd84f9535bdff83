/*
 * A PrivilegedAction that loads com.ibm.rmi.io.IIOPInputStream by name and returns a new instance
 * from its no-argument constructor.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.PrivilegedAction;

class CreateIIOPInputStream
    implements PrivilegedAction {

    /**
     * Shared across instances once loaded.
     */
    private static Class kIIOPInputStreamClass = null;

    private final static String thisClassName =
        "com.ibm.rmi.util.CreateIIOPInputStream";

    public CreateIIOPInputStream() {
    }

    public Object run() {

        try {
            if ( kIIOPInputStreamClass == null )
                kIIOPInputStreamClass =
                Class.forName( "com.ibm.rmi.io.IIOPInputStream" );

            return kIIOPInputStreamClass.newInstance();
        }
        catch ( ThreadDeath td ) { throw td; }
        catch ( Throwable t ) {
            // ThreadDeath is rethrown above; every other failure is logged and the caller gets
            // null.
            ORBRas.orbTrcLogger.trace( 4104L,
                                       thisClassName, "run:345",
                                       t.toString(), t );
            return null;
        }
    }

}
