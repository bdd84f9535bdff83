package com.ibm.jvm.dump.sdff;

/**
 * The word length of a dump, in bytes.
 */
public class WordLength {
    public int size;

    public WordLength(int size) {
        this.size = size;
    }
}
