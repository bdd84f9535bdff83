package com.ibm.rmi.corba;

/**
 * An ORB that tells the highest GIOP 1.x minor version it speaks; profiles it makes advertise it.
 */
public interface GIOPVersionProvider {
    public byte getMaxGIOPMinor();
}
