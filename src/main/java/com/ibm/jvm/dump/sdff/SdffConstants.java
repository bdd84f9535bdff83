package com.ibm.jvm.dump.sdff;

/**
 * Section types, eyecatchers and version of the SDFF format.
 */
public class SdffConstants {
    public static final int VERSION1_0_0 = 0x00010000;

    public static final int SEGMENT_SdffHead = 1;
    public static final int SEGMENT_SdffRas = 2;
    public static final int SEGMENT_Sdffprth = 3;
    public static final int SEGMENT_Sdffmmap = 4;
    public static final int SEGMENT_Sdffmem = 5;

    /** Eyecatchers of the section headers, indexed by section type. */
    static final String[] SEGMENT_Eyes = {
        null, "SDFFHEAD", "SDFFRAS ", "SDFFPRTH", "SDFFMMAP", "SDFFMEM "
    };

    public static final String SEGMENT_Eye_SdffHead = SEGMENT_Eyes[SEGMENT_SdffHead];
    public static final String SEGMENT_Eye_SdffAs = "ADDRSPC ";
    public static final String SEGMENT_Eye_SdffProc = "PROCESS ";
}
