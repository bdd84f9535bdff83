package com.ibm.CORBA.iiop;

/**
 * The user part of an object key: the bytes the application or object adapter chose for the
 * object, without the ORB's own header (see ObjectKey).
 */
public interface UserKey {
    public byte[] getBytes();

    public int length();

    public String toString();
}
