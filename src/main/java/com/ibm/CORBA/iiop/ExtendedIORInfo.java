package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.IORInfo;

/**
 * The IOR info the ORB hands its IOR interceptors, with the profile being built and the object
 * it is for.
 */
public interface ExtendedIORInfo extends IORInfo
{
    Profile getProfile();

    org.omg.CORBA.Object getTarget();
}
