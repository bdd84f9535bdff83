package com.ibm.jvm.dump.sdff;

/**
 * The memory map of a dump being written, handed down through the printSdff methods of the
 * address spaces and processes. The mmap and mem sections are written by the extractor that
 * builds the dump.
 */
public class SDFFMemoryMap {
}
