package com.ibm.CORBA.iiop;

/**
 * A plug-in of the container that hosts the ORB: it may refuse, with NO_PERMISSION, the ORB
 * operations the container owns.
 */
public interface J2EEContainerPlugin extends Plugin {
    public void checkShutdown();

    public void checkDestroy();

    public void checkRegister_value_factory(String repositoryId);

    public void checkUnregister_value_factory(String repositoryId);
}
