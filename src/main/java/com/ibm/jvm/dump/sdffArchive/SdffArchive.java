/*
 * Declares the manifest keys as java.util.jar Attributes.Name constants, which compare
 * case-insensitively.
 */
package com.ibm.jvm.dump.sdffArchive;

import java.util.jar.Attributes;

/**
 * The manifest attributes of an SDFF archive.
 */
public class SdffArchive {
    public static final Attributes.Name FORMAT_VERSION = new Attributes.Name("Sdff-Format-Version");
    public static final Attributes.Name SDFF_HEADER_NAME = new Attributes.Name("Sdff-Header-Name");
    /**
     * The SDFF header and the original dump each have a name key and a CRC32 key.
     */
    public static final Attributes.Name SDFF_HEADER_CRC32 = new Attributes.Name("Sdff-Header-CRC32");
    public static final Attributes.Name ORIGINAL_DUMP_NAME = new Attributes.Name("Original-Dump-Name");
    public static final Attributes.Name ORIGINAL_DUMP_CRC32 = new Attributes.Name("Original-Dump-CRC32");
}
