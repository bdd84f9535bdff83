package com.ibm.CORBA.iiop;

/**
 * The ORB's manager of portable interceptors (com.ibm.rmi.pi.InterceptorManager), as the ORB
 * classes outside the interceptor package see it.
 */
public interface InterceptorManager
{
}
