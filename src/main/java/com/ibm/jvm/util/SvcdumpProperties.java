package com.ibm.jvm.util;

/**
 * The settings of the dump tools, read from the system properties.
 */
public class SvcdumpProperties {

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    public static int getIntProperty(String key, int defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
