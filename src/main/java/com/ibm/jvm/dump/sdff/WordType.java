package com.ibm.jvm.dump.sdff;

/**
 * The byte order of a dump; big endian unless a LittleEnd.
 */
public class WordType {
}
