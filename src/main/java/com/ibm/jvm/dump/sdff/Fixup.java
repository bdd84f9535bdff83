package com.ibm.jvm.dump.sdff;

/**
 * A file offset whose long is written once the section it points into is placed: value is
 * relative to the start of that section (see Sdff.fixupMap).
 */
public class Fixup {
    public long offset;
    public long value;

    public Fixup(long offset, long value) {
        this.offset = offset;
        this.value = value;
    }
}
