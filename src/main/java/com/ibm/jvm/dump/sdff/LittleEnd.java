package com.ibm.jvm.dump.sdff;

/**
 * Little-endian byte order.
 */
public class LittleEnd extends WordType {
}
