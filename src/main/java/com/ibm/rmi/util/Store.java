package com.ibm.rmi.util;

/**
 * Values kept by int location (stream offset), as used for indirections.
 */
public interface Store {

    void add(int location, Object value);

    /**
     * @throws NoSuchElementException if nothing was added at location
     */
    Object get(int location);

    /**
     * No value is stored at the location asked for.
     */
    public static class NoSuchElementException extends RuntimeException {
        public NoSuchElementException(int location) {
            super("No element at location " + location);
        }
    }
}
