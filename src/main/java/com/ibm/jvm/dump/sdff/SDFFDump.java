package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdffArchive.SdffArchiveInputStream;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Reads an SDFF dump, either a flat file or a jar holding the SDFF header and the original dump.
 * Section locations and header fields are static, so opening a second dump replaces those of the
 * first.
 */
public class SDFFDump extends DvDump {
	
	// static members
    public static long prthOffset = -1;
    public static long prthLength = -1;
    public static long mmapOffset = -1;
    public static long mmapLength = -1;
    public static long memOffset = -1;
    public static long memLength = -1;
    public static long rasOffset = -1;
    public static long rasLength = -1;
    public static long sizeOfFile = -1;
    public static String nameOfFile = null;
    public static RandomAccessFile sdffRaf;
    public static RandomAccessFile dumpRaf;
    
    
	public Vector as_offsets = new Vector();
	public SDFFAddressSpace[] theASArray;
	
	// There will only be one Ras in the SDFF file -- so
	// don't expect to find offsets here
	public SDFFRas ras;
	public static int system = -1;
	public static int architecture = -1;
	public static int subsystem = -1;
	public static int processor = -1;
	public static int processorSubtype = -1;
	public static int numProcessors = -1;
	public static int currentProcessor = -1;
	private static long provider = -1;
	private static String suffix = null;
	
	
	/**
	 * Loads the Ras section on first use and caches it. Returns null when no Ras section was found
	 * in the file.
	 */
	public DvRas getRas() {
		
		if (ras != null) {
			//  really already have a Ras object to return
		} else if (rasOffset != -1) {
			ras = SDFFRas.loadFromFile(rasOffset, rasLength, sdffRaf);
		} else {
			return null;
		}
		
		return ras;
	}

	/**
	 * Returns the typedef data, which is expected to begin with "PK". Reads go through address
	 * space 0 only. Returns null if there is no Ras, no address space, or the data cannot be
	 * found.
	 */
	public byte[] getCTypedefs() {
		// get the typedefs from the RAS object
		
		// first make sure that we have a ras object
		if (ras == null) getRas();
		if (ras == null)
			return null;

		if (theASArray == null || 0 == theASArray.length)
			return null;

		byte[] returnValue = null;

		returnValue = theASArray[0].readBytes(new DvAddress(ras.typedefs), ras.typedefsLen);
		if (returnValue == null) {
			System.err.println("Unable to read typedef data from the dump "
				+ "for address 0x" + Long.toHexString(ras.typedefs));
		} else if (! (returnValue[0] == 'P' && returnValue[1] == 'K')) {
			// The data does not start with "PK", so the 512 bytes just before ras.typedefs are
			// searched instead.
			System.err.println("*** WARNING: Location for jvmdcf appears suspect -- searching backwards");
			// Define size (in bytes) to search (must be multiple of 8)
			int n = 512;
			// define the start address for the search (must be n address less than typedefs)
			long startAddress = ras.typedefs - n;
			int location = 0;
			int rc = -1;
			byte[] data = theASArray[0].readBytes(new DvAddress(startAddress), n);
			
			// read data from this address and look for "jvmdcf.X", then for the "PK" that starts the zip data
			if (null != data) {
				// need to search backwards -- and the first occurance of "jvmdcf.X" is the one required
				byte[] chunk = new byte[8];  // need an 8 byte array to hold the resulting 'string'
				// Scans backwards from index 503 (n-1-8) down to 256, so only the upper half of
				// the block is searched. The match nearest the end wins, and rc holds its index.
				for (int ix=n-1-8 ; ix >= 256; ix-=1) {
					if (-1 == rc) {
						// search for first occurance of "jvmdcf.X"
						chunk[0] = data[ix+0];
						chunk[1] = data[ix+1];
						chunk[2] = data[ix+2];
						chunk[3] = data[ix+3];
						chunk[4] = data[ix+4];
						chunk[5] = data[ix+5];
						chunk[6] = data[ix+6];
						chunk[7] = data[ix+7];
						if ( (new String(chunk)).equals("jvmdcf.X") ) {
							location = ix;
							rc = ix;
						}
					} else {
						// found it -- stop searching
						ix = 0;
					}
				}
				if (-1 != rc) {
					// now need to check for "PK"
					for (int ix=location; ix >= 0; ix-=1) {
						if (data[ix] == 'P' && data[ix+1] == 'K') {
							rc = ix;
							System.err.println("*** WARNING: Location for jvmdcf found using backward search");
							ix = 0;
						}
					}
				}
			}
			if (-1 == rc) {
				return null;
			}
			// Now try reading the data again from the modified address.....
			returnValue = theASArray[0].readBytes(new DvAddress(ras.typedefs-512+rc), ras.typedefsLen);
		}
		
		return returnValue;
	}
	
	public DvAddressSpace[] getAddressSpaces() {
		
		if( null == theASArray ) {

			// if we have a prth offset, then let's assume we have 
			// address spaces to return.
			if (prthOffset == -1) return null;
			
			// How many address spaces do we have
			int numAddrSpaces = SDFFAddressSpace.countThem(prthOffset, sdffRaf);
			if( 0 == numAddrSpaces ) return null;
			
			// Create the array
			theASArray = new SDFFAddressSpace[numAddrSpaces];

			// load the address spaces
			for (int i = 0; i < numAddrSpaces; i++) {
				theASArray = 
					SDFFAddressSpace.loadFromFile(prthOffset, prthLength, mmapOffset, mmapLength, sdffRaf, dumpRaf);
			}
		}
		
		return theASArray;
	}
	
	public int getArchitecture() {
		return architecture;
	}
	
	/**
	 * Packs word length and byte order into one value. For example, 8-byte little endian gives 2 +
	 * 8 = 10, and 4-byte big endian gives 1 + 4 = 5. Other word sizes add nothing, and anything
	 * that is not LittleEnd counts as 4.
	 */
	public void setArchitecture(WordLength wordLenOfDump, WordType endianOfDump) {
		architecture = 0;

		// wordlength field
		if (wordLenOfDump.size == 4) {
			architecture += 1;
		} else if (wordLenOfDump.size == 8) {
			architecture += 2;
		}

		// endian field
		if (endianOfDump instanceof LittleEnd) {
			architecture += 8;
		} else {
			architecture += 4;
		}
	}

	public int getSystemType() {
		return system;
	}

	public int getSubSystemType() {
		return subsystem;
	}
	
	public int getProcessor() {
		return processor;
	}
	
	public long getProvider() {
		return provider;
	}
	
	/**
	 * Determines if a dump passed into the tool is a supported type
	 * recognised by this "getDump" function.  Every new dump type must
	 * have a function in here to realise is can open it or not.
	 * 
	 * @param dumpFile
	 * @return TRUE - able to open the dump
	 */
	public static Boolean isSupportedSource(String dumpFile) {
		
		Boolean isAllOK = false;
		
		DvUtils.writetoTrace
			("Entry to SDFFDump:isSupportedSource("+dumpFile+")");
		
		// Figure out if we are dealing with a new or old format dump or
		// flat file version.  The new format is a jar file containing a single
		// SDFF header and a dump file (core or system).
		// The old format is a flat SDFF file ready to query PRTH.
		boolean newStyleFormat = SDFFDump.looksLikeAJarFile(dumpFile);
		
		if (newStyleFormat) {
			DvUtils.writetoTrace
				("SDFFDump:isSupportedSource opening NewSDFFInputStream("+dumpFile+")");
			// open the jar file and extract in the SDFF header if it is one
			SdffArchiveInputStream sais = null;
			try {
				sais = new SdffArchiveInputStream(dumpFile);
			} catch (IOException ioe) {
				DvUtils.writetoTrace
					("SDFFDump:isSupportedSource Exception "+ioe+" opening NewSDFFInputStream("+dumpFile+")");
				return false;
			}
			
	    	String sdffDir = null;
	    	String dumpDir = null;

	    	// if we have values for dump & SDFF dir -- pass them to the archive
			String workDir = DvUtils.getProperty("WorkDir");
			sdffDir = DvUtils.getValue("SdffDir");
			dumpDir = DvUtils.getValue("DumpDir");
			if (sdffDir == null) sdffDir = workDir;
			if (dumpDir == null) dumpDir = workDir;
			
			// The archive names may be prefixed with the user-set SdffDir and DumpDir, else
			// WorkDir, where the archive extracts them. The header is then validated from the
			// prefixed path.
			String sdffName = sais.getExtractSdffHeaderName();
			String dumpName = sais.getExtractOriginalDumpName();
			
			// switch on user set directories
			if (sdffDir != null) {
				sdffName = sdffDir + File.separator + sdffName;
			}

			if (dumpDir != null) {
				dumpName = dumpDir + File.separator + dumpName;
			}
			
			try {
				sais.extractHeader(true);
			} catch (IOException ioe) {
				DvUtils.writetoTrace
					("SDFFDump:isSupportedSource Exception "+ioe+" extracting from NewSDFFInputStream("+dumpFile+")");
				return false;
			}
			
			// check out the header
			if (isValidSdffHeader(sdffName, false)) {
				isAllOK = true;
				
				// open the dump file for random access
				try {
					dumpRaf = new RandomAccessFile(dumpName,"r");
				} catch (FileNotFoundException fnfe) {
					DvUtils.writetoTrace
						("SDFFDump:isSupportedSource Exception "+fnfe+" opening NewSDFFInputStream("+dumpFile+") original dump ("+dumpName+")");
					return false;
				}
			}
			
			DvUtils.writetoTrace
				("Exit from SDFFDump:isSupportedSource(" + isAllOK + " - jar)");
		} else {
	    	// hand him over to the SDFFDump
	    	isAllOK = isValidSdffHeader(dumpFile, true);	    	
	    	if (isAllOK) {
	    		// need to reference this as dumpRaf as well as sdffRaf
	    		dumpRaf = sdffRaf;
				DvUtils.writetoTrace
					("Exit from SDFFDump:isSupportedSource(" + isAllOK + " - flat file)");
	    		return true;
	    	}
	    	isAllOK = false;
	    	// let others check it out
			DvUtils.writetoTrace
				("Exit from SDFFDump:isSupportedSource(" + isAllOK + " - flat file)");
		}
		
		return isAllOK;
	}

	/**
	 * A jar is a zip file and starts with "PK". A file shorter than two bytes throws EOFException
	 * and is treated as not a jar.
	 */
	private static boolean looksLikeAJarFile(String dumpFile) {
		boolean rc = false;
		
		try {
			DvUtils.writetoTrace
				("SDFFDump:looksLikeAJarFile - opening DataInputStream for ("+dumpFile+")");
			DataInputStream dis = 
				new DataInputStream(new FileInputStream(dumpFile));
			byte byte1;
			byte byte2;
			try {
				DvUtils.writetoTrace
					("SDFFDump:looksLikeAJarFile reading 2 bytes from ("+dumpFile+")");
				byte1 = dis.readByte();
				byte2 = dis.readByte();
			} finally {
				dis.close();
			}
			if (byte1 == 'P' && byte2 == 'K') {
				rc = true;
			} else {
				rc = false;
			}
		} catch (IOException ioe) {
			DvUtils.writetoTrace
				("SDFFDump:looksLikeAJarFile IOException "+ioe+" accessing ("+dumpFile+")");
			rc = false;
		}
		return rc;
	}

	/**
	 * Opens sdffRaf on the file and checks the 32-byte standard header. It fills the header
	 * fields, then walks the sections that follow. Missing sections are reported but do not make
	 * it return false.
	 */
	private static boolean isValidSdffHeader(String dumpFile, boolean isFlatFile) {

		DvUtils.writetoTrace
			("Entry to SDFFDump:isValidSdffHeader("+dumpFile+")");
		
		SdffStd sdffStd = null;
		byte[] b = null;
		File file;
		RandomAccessFile opened = null;
		
		try {
			file = new File(dumpFile);  
			sdffRaf = opened =
				new RandomAccessFile(file,"r");
			b = new byte[32];
			sdffRaf.read(b, 0, 32);

			sdffStd = new SdffStd(b);

			
			// test eyecatcher
			String eyecatcher = new String(sdffStd.sectionEye);
			if (!eyecatcher.equals(SdffConstants.SEGMENT_Eye_SdffHead)) {
				DvUtils.writetoTrace("  SDFFHEAD eyecatcher not detected");
				sdffRaf.close();
				DvUtils.writetoTrace("Exit from SDFFDump:isValidSdffHeader(false)");
				return false;
			}

			DvUtils.writetoTrace("  SDFFHEAD eyecatcher detected - its an SDFF dump");
			
			// I conclude that it is an SDFF file ...
			sdffRaf.seek(32);
			system = sdffRaf.readInt();
			architecture = sdffRaf.readInt();
			subsystem = sdffRaf.readInt();
			processor = sdffRaf.readInt();
			processorSubtype = sdffRaf.readInt();
			numProcessors = sdffRaf.readInt();
			currentProcessor = sdffRaf.readInt();
			sdffRaf.readInt();	// padding
			
			// Headers shorter than 60 bytes carry no provider. A provider of 0 maps to the "sov"
			// suffix.
			if (sdffStd.sectionLen < 60) {
				// There is no provider field
				provider = 0;
			} else {
				provider = sdffRaf.readLong();
			}
			

			// Check remainder of header
			if (!sdffStd.checkMatch() ) {
				DvUtils.output("Looks like SDFF format Error");
				sdffRaf.close();
				DvUtils.writetoTrace("Exit from SDFFDump:isValidSdffHeader(false)");
				return false;
			}


			// Now skim through the file to get the important stuff
			// Redriving on the section headers
		} catch (IOException ioe) {
			if (opened != null) {
				try {
					opened.close();
				} catch (IOException ignored) {
				}
			}
			DvUtils.writetoTrace("Exit from SDFFDump:isValidSdffHeader(false)");
			return false;
		}
		
		DvUtils.output("Dump recognised as "
				+ (isFlatFile ? "an old " : "a new ") + "format " + "SDFF dump");
		
		// Must run before the section walk. A locator left over from an earlier dump would
		// otherwise look like a duplicate section. The header fields read above are not cleared.
		reset();	// get our static fields ready for use
		
		sizeOfFile = file.length();
		nameOfFile = dumpFile;
		// Each section begins with a standard header whose sectionLen gives the distance to the
		// next one. The walk ends on a header that fails checkMatch, on a duplicate section type,
		// or on an IOException.
		long offset = sdffStd.sectionLen;		// goto end of first head.
		boolean tooManyOfSameType =	false;
		
		while (tooManyOfSameType == false) {
			try {
				sdffRaf.seek(offset);
				// read the header 
				b = new byte[32];
				sdffRaf.read(b, 0, 32);

				sdffStd = new SdffStd(b);

				// test eyecatcher
				if(!sdffStd.checkMatch()) {
					break;
				}

				// Is this section useful?
				if (sdffStd.sectionType == SdffConstants.SEGMENT_SdffHead) {
					DvUtils.output("Two Sdffheads - not nice");
					tooManyOfSameType = true;
				} else if (sdffStd.sectionType == SdffConstants.SEGMENT_SdffRas) {
					if (rasOffset == -1) {
						rasOffset = offset;
						rasLength = sdffStd.sectionLen;
					} else {
						DvUtils.output("Two SdffRas sections - not nice");
						tooManyOfSameType = true;
					}
				} else if (sdffStd.sectionType == SdffConstants.SEGMENT_Sdffprth) {
					if (prthOffset == -1) {
						prthOffset = offset;
						prthLength = sdffStd.sectionLen;
					} else {
						DvUtils.output("Two Sdffprths - not nice");
						tooManyOfSameType = true;
					}
				} else if (sdffStd.sectionType == SdffConstants.SEGMENT_Sdffmmap) {
					if (mmapOffset == -1) {
						mmapOffset = offset;
						mmapLength = sdffStd.sectionLen;
					} else {
						DvUtils.output("Two Sdffmmaps - not nice");
						tooManyOfSameType = true;
					}
				} else if (sdffStd.sectionType == SdffConstants.SEGMENT_Sdffmem) {
					if (memOffset == -1) {
						memOffset = offset;
						memLength = sdffStd.sectionLen;
					} else {
						DvUtils.output("Two Sdffmems - not nice");
						tooManyOfSameType = true;
					}
				}
				// Advance offset to next section
				offset = offset + sdffStd.sectionLen;
			} catch (IOException ioe) {
				// This will act as EOF
				tooManyOfSameType = true;
			}  
		}

		// Appended to every missing-section message below.
		String extra = new String("\n ... Possibe cause: lack of space during SDFF file creation.");
		
		if (-1 == prthOffset) {
			DvUtils.trace("\n*** Error in dump format\nPrth offset/length is "+prthOffset+":"+prthLength + extra, 2, true);
		}
		if (-1 == mmapOffset) {
			DvUtils.trace("\n*** Error in dump format\nMmap offset/length is "+mmapOffset+":"+mmapLength + extra, 2, true);
		}
		// only the flat file format is checked for a mem section
		if (isFlatFile && -1 == memOffset) {
			DvUtils.trace("\n*** Error in dump format\nMem  offset/length is "+memOffset+":"+memLength + extra, 2, true);
		}
		if (-1 == rasOffset) {
			DvUtils.trace("\n*** Error in dump format\nRas  offset/length is "+rasOffset+":"+rasLength + extra, 2, true);
		}
		
		DvUtils.writetoTrace("Exit from SDFFDump:isValidSdffHeader(true)");
		return true;
		
	}
	
	
	public int getProcessorSubType() {
		return processorSubtype;
	}

	public int getCurrentProcessor() {
		return currentProcessor;
	}

	public int getProcessorCount() {
		return numProcessors;
	}
	/**
	 * Return the current address space object
	 */
	public DvAddressSpace getCurrentAddressSpace() {
		int i = DvConsole.getCurrentAsIndex();
		return theASArray[i];
	}
	
	/**
	 * Based on the value of the provider in the SDFF header, this function 
	 * returns the provider specific suffix string.
	 * 
	 * @return	the suffix string
	 */
	public String getSuffix() {

		// Maps provider values to a suffix: -1 (never read), 0 (short header) and the other listed
		// values give "sov", and 1 gives "j9". Any other provider returns null.
		String rc = null;
		
		if (-1 == provider) { rc = new String("sov"); }
		
		if (9187201950435737471L == provider) { rc = new String("sov"); }
		if (0 == provider) { rc = new String("sov"); }
		if (0xFFFFFFFF00000000L == provider) { rc = new String("sov"); }
		// J9 provider
		if (1 == provider) { rc = new String("j9"); }

		return rc;
	}
	
	
	/**
	 * Reset the static section locators so that when opening a new but similar
	 * style dump, we don't inappropriately pick up the slack from the last dump
	 * used.
	 *
	 */
	public static void reset() {
		
		prthOffset = -1;
		prthLength = -1;
		mmapOffset = -1;
		mmapLength = -1;
		memOffset = -1;
		memLength = -1;
		rasOffset = -1;
		rasLength = -1;
		sizeOfFile = -1;
	}
	
	/**
	 * Writes an SDFF header section at the current position. Provider is written as -1, which
	 * getSuffix maps to "sov". printLength then backfills the section length at start.
	 */
	public void printSdff(Sdff sdff) throws IOException {
		
		long start = sdff.getFilePointer();
		
		SdffStd std = new SdffStd(SdffConstants.SEGMENT_SdffHead, SdffConstants.VERSION1_0_0);
		std.printSdff(sdff);

		sdff.writeInt(system);
		sdff.writeInt(architecture);
		sdff.writeInt(subsystem);
		sdff.writeInt(processor);
		sdff.writeInt(processorSubtype);
		sdff.writeInt(numProcessors);
		sdff.writeInt(currentProcessor);
		sdff.writeLong(-1); 	// Provider

		sdff.printLength(start);
	}

}
