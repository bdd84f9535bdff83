package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The main sdff file with a fixup vector -- expects to work only with a
 * physical fixed length file
 */
public class Sdff extends RandomAccessFile {

	public Vector fixup;
	private static byte [] pad = {0, 0, 0, 0, 0, 0, 0, 0 };

	public static final int FORMAT_CLASSIC = 0;
	public static final int FORMAT_ARCHIVE_V1 = 1;
	public static final int FORMAT_ARCHIVE_V2 = 2;
	
	public static long HOW_MUCH_TO_CHECKSUM = 4096;
	
	/**
	 * Indexed by the FORMAT_ constants, so the order must match FORMAT_FIRST through FORMAT_LAST.
	 */
	public static String[] FORMAT_DESCRIPTION = {
		"Original format - single flat file",
		"Jar file containing SDFF header data, original dump and (possibly) libraries",
		"Jar file containing SDFF header data, original dump and (possibly) libraries - second version"
	};

	public static final int FORMAT_FIRST = FORMAT_CLASSIC;
	public static final int FORMAT_LAST = FORMAT_ARCHIVE_V2;	

    /**
     * Shadow constructor so we can put fixup vector hook
     * @param fileName
     * @throws FileNotFoundException
     * @throws IOException
     */
    public Sdff(String fileName) throws FileNotFoundException, IOException {
        // Mode "rw" and setLength(0) truncate any existing file, so writing always starts from an
        // empty file.
        super(fileName, "rw");
        setLength(0);
        fixup = new Vector(20);
    }
    
    /**
     * Shadow constructor so we can put fixup vector hook
     * @param file
     * @param mode
     * @throws FileNotFoundException
     * @throws IOException
     */
    public Sdff(File file, String mode) throws FileNotFoundException, IOException {
        super(file, mode);
        setLength(0);
        fixup = new Vector(20);
    }

    /**
     * This is used for writing "length" fields back into the file when
     * the length of a section isn't known until after it has been written
     *  Has the effect of closing off the sections with a length field.
     * 
     * @param beforeWriting - offset when we started writing this section
     * @throws IOException
     */
    public void printLength(long beforeWriting) throws IOException {    	
    	// Overwrites the 8 bytes at beforeWriting with the bytes written since, then restores the
    	// file pointer. For example, start 100 and current 164 writes 64 at offset 100.
    	long offset = super.getFilePointer();
    	super.seek(beforeWriting);
    	super.writeLong(offset - beforeWriting);
    	super.seek(offset);
    }
    
    /**
     * Used to align sections of the output file onto convenient
     * boundaries -- F.ex 8 byte aligned.
     * 
     * @param blockSize - the boundary the file offset should be a multiple of
     * @throws IOException
     */
    public void align(int blockSize) throws IOException {
    	
    	// work out how much space we will need
    	long currentOffset = super.getFilePointer();
    	// Rounds up to the next multiple of blockSize. For example, offset 13 with blockSize 8
    	// gives 16 - 13 = 3 pad bytes. Already-aligned offsets need 0.
    	int bytesNeeded = (int) (( ((currentOffset + blockSize - 1) / blockSize) * blockSize) - currentOffset);

    	// write out the space needed (pad is a static array of zeroes)
    	while (bytesNeeded > 0) {
    		int chunk = Math.min(bytesNeeded, pad.length);
    		write(pad, 0, chunk);
    		bytesNeeded -= chunk;
    	}
    }
    
    /**
     * writes the fix value at the fix offset back into the SDFF file
     * clears the fix vector at the end
     * @throws IOException
     */
    public void fixupMap() throws IOException {
    	// Each fixup value is relative to the current position, so the position is added before
    	// writing. For example, value 0x10 at position 0x2000 writes 0x2010.
    	long startOfSection = super.getFilePointer();

    	for (Enumeration e = fixup.elements(); e.hasMoreElements();) {
    		Fixup thisFix = (Fixup) e.nextElement();

    		super.seek(thisFix.offset);
            super.writeLong(thisFix.value + startOfSection);

            DvUtils.writetoTrace(
                "Fixup offset " + Long.toHexString(thisFix.offset) +
                " from " + Long.toHexString(thisFix.value) +
                " to " + Long.toHexString(thisFix.value + startOfSection));
    	}

		// Restores the position so writing continues where the section starts. Clearing the vector
		// stops the same fixups being applied twice.
		super.seek(startOfSection);
    	fixup.removeAllElements();
    }

}
