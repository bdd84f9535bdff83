package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.util.Utility;

import java.util.Arrays;

/**
 * A user key over its bytes. Two keys with the same bytes are equal.
 */
public class UserKeyImpl implements UserKey
{
    private final byte[] bytes;

    public UserKeyImpl(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int length() {
        return bytes.length;
    }

    public boolean equals(Object o) {
        return (o instanceof UserKey) && Arrays.equals(bytes, ((UserKey) o).getBytes());
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** The bytes in hex. */
    public String toString() {
        return Utility.bytesToHexString(bytes);
    }
}
