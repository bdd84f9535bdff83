package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionKey;

/** The keys to try, in order, for reaching an object; null when none are left. */
public interface ConnectionKeyGenerator {
    GIOPConnectionKey getNextKey();
}
