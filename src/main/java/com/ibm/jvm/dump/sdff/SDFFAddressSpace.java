package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvMemRanges;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/*
SDFFAddressSpace represents an address space within the dump

This class also holds the memory ranges
*/

public class SDFFAddressSpace extends DvAddressSpace {

  //BEGIN INSTANCE VARIABLES
  //These give us links down into the dump
  private long mmapOffset;
  private long mmapLength;

  private static SDFFMemRanges[] theMemRanges = null;   //Class variable

  private java.io.RandomAccessFile sdffFile;
  private java.io.RandomAccessFile memoryFile;

  //Arrays from next level down
  private java.util.Vector processes = new java.util.Vector();
  //END INSTANCE VARIABLES

  private java.util.Vector process_offsets = new  java.util.Vector();

  private long id;            //Address space id
  private int arrayPosition;  //Array position
  private long processCount;  //How many processes in this address space?

  //Constructor sets some of the object's members
  public SDFFAddressSpace(long addrspcid, long processCount,
                          long mmapOffset, long mmapLength,
                          java.io.RandomAccessFile sdffF,
                          java.io.RandomAccessFile memoryF, int arrayPosition) {

    this.id             = addrspcid;
    this.processCount   = processCount;
    this.mmapOffset     = mmapOffset;
    this.mmapLength     = mmapLength;
    this.memoryFile     = memoryF;
    this.sdffFile       = sdffF;
    this.arrayPosition  = arrayPosition;
  }

  // **************** Methods overridden from DvAddressSpace ********
  public byte[] readBytes(DvAddress address, long length) {

   long count = length;
   byte[] returnArray=null;   //Null in case error

   long k = address.getAddressAsLong();
   // In this routine the address being passed in and searched for is
   // REAL HEX!!

   //If there are no memory ranges, we're outta here
   if (null==theMemRanges)
     return returnArray;

   int memoryGapMode = 0;
   if (4 == DvConsole.theDump.getSystemType()) {
	   memoryGapMode = 1;
   }

   //Determine the range that this address is in ...
   int theAppropriateRange = findAddressRangeIndex(address);

   //If we cannot match the range, we're outta here
   if (-1 == theAppropriateRange)
     return returnArray;

   //After finding the range, find out where.....
   long offsetIntoMemory = k - 
       theMemRanges[theAppropriateRange].addressStart().getAddressAsLong();

   long originalAddressOffset = offsetIntoMemory;
   // For this system type every 4096-byte page in the memory file carries
   // 64 bytes of overhead, which must be skipped when fetching data ...

   long endTheory = 0;
   int k_pagesWithOverhead = 0;
   int k_endPagesWithOverhead = 0;

   if (1 == memoryGapMode) {
     k_pagesWithOverhead = (int) (offsetIntoMemory / 4096);

     if (k_pagesWithOverhead > 0)
       offsetIntoMemory += (64 * k_pagesWithOverhead);

     endTheory = offsetIntoMemory + count;
     k_endPagesWithOverhead = (int) (endTheory - (k_pagesWithOverhead*4096));
     k_endPagesWithOverhead /= 4096;
     count += (64*k_endPagesWithOverhead);
   }


   try{
     long whereReallyToRead =
       theMemRanges[theAppropriateRange].getOffset() + offsetIntoMemory;

     int countReallyToTry = (int)count;

     long maxRead = theMemRanges[theAppropriateRange].length() - offsetIntoMemory;
     if ( 1== memoryGapMode)
       maxRead += (64L*(theMemRanges[theAppropriateRange].length() / 4096L));

     if (count > maxRead)
       countReallyToTry = (int)maxRead;

     returnArray=new byte[countReallyToTry];

     memoryFile.seek(whereReallyToRead);
     memoryFile.read(returnArray, 0, countReallyToTry);

     /* if the range ended early, read the rest from the following range */
     try {
    	 if ( countReallyToTry < count ) {
    		 DvAddress newAddress = new DvAddress(address.getAddressAsLong());
    		 newAddress.offsetBy(countReallyToTry);
    		 byte[] remainingData = readBytes(newAddress, length-countReallyToTry);
    		 if (null != remainingData && remainingData.length > 0) {
    			 byte[] totalData = new byte[countReallyToTry+remainingData.length];
    			 System.arraycopy(returnArray, 0, totalData, 0, returnArray.length);
    			 returnArray = totalData;
    			 System.arraycopy(remainingData, 0, returnArray, countReallyToTry, remainingData.length);
    		 }
    	 }
     } catch (Exception e) {
    	 
     }
   } catch (IOException ioe) {
     System.out.println("\nSDFFAddressSpace:readBytes got IOException!!!");
   }

   if ((1==memoryGapMode)&&(k_endPagesWithOverhead>0)) {
     byte[] realBytes = new byte[returnArray.length];

     int startAtEBCDIC=0;
     int startTakingDataAt=0;
     int kStopAt=0;
     int endWriting=0;

     for (int y=0; y < k_endPagesWithOverhead+1; y++) {
       //First time through, special code sets the initialization
       if (0==y) {
	 //How many any bytes in the first page to take
	 kStopAt=(int) (4096 - (originalAddressOffset % 4096));

	 //Make sure we don't fall off the end of the buffer
	 if (kStopAt > returnArray.length)
	   kStopAt = returnArray.length;

	 //And just copy them into the new array
	 System.arraycopy(returnArray, startTakingDataAt, realBytes, 0, kStopAt);

	 endWriting=kStopAt;
	 startTakingDataAt=kStopAt;
       }
       else {
	 startTakingDataAt += 64;
	 kStopAt=returnArray.length - (startTakingDataAt);

	 if (kStopAt > 4096)
	   kStopAt = 4096;

	 if (kStopAt > 0)
	   System.arraycopy(returnArray, startTakingDataAt,
			    realBytes, endWriting, kStopAt);

	 endWriting += kStopAt;
	 startTakingDataAt += kStopAt;
       }
     }
     //Make sure we return only the minimum required
     if (realBytes.length > length) {
       byte[] rtrnBytes = new byte[(int)length];
       System.arraycopy(realBytes,0, rtrnBytes, 0, (int)length);

       return rtrnBytes;
     }

     return realBytes;
   }

   return returnArray;

  }

  public DvMemRanges[] getMemRanges() {
    int count, validCount, realCount;
    Vector v = new Vector();

    count = validCount = 0;

    //Create all the memory range objects on first call to this object,
    //query when called each subsequent time

    //The outer loop that we hit only once ...
    if (null==theMemRanges) {
      //If the memory ranges haven't been initialized, then there must have
      //been no memory ranges parsed from the dump, so we're outta here
      if (this.mmapOffset == -1L) 
        return null;

      count = SDFFMemRanges.countThem(this.mmapOffset, this.mmapLength,
                                      this.sdffFile);

      validCount = 0;

      SDFFMemRanges[] allRanges = new SDFFMemRanges[count];

      int validCounter;
      int loopVariable=validCounter=0;

      //The constructor for each instance of SDFFMemRANGES places the new object
      //into the array
      while (loopVariable < count) {

	allRanges[validCounter] = new SDFFMemRanges();

	allRanges[validCounter].loadFromFile(this.mmapOffset, this.mmapLength,
					 this.sdffFile, loopVariable, validCounter,
					 allRanges);

	if (0L != allRanges[validCounter].memory_length) {
	  validCount++;
	  validCounter++;
	  
	}

	loopVariable++;

      }

      if (count != validCount) {
	// Some of the memory ranges are bogus ...
	theMemRanges = new SDFFMemRanges[validCount];

	for (realCount=0; realCount < validCount; realCount++)
	  theMemRanges[realCount] = allRanges[realCount];
      }
      else
	theMemRanges = allRanges;

    }

    //Add all the memory ranges for this address space to the vector
    //and make the array that includes them here
    for (int o=0; o < theMemRanges.length; o++) {
      if (arrayPosition == theMemRanges[o].as_id) {
	v.add(theMemRanges[o]);
      }
    }

    DvMemRanges returnArray[] = null;

    if (v.size() > 0) {
      int down = 0;
      returnArray = new DvMemRanges[v.size()];
      while (down < v.size()) {
	returnArray[down] = (DvMemRanges) v.get(down);
	down++;
      }
      return returnArray;
    }

    return returnArray;
  }


  public DvAddress createAddress(long anAddress) {
    SDFFAddress returnValue = new SDFFAddress();
    returnValue.setAddress(anAddress);
  
    return returnValue;
  }

  //Load all the address spaces in a loop
  //So long as there are elements in the array of address spaces
  public static SDFFAddressSpace[] loadFromFile(long sgmt_first, long sgmt_count,
						long mmapOffset, long mmapLength,
						java.io.RandomAccessFile rafile,
						java.io.RandomAccessFile memoryFile) {
    long x;
    long sgmt_currententry  = sgmt_first + SdffStd.getSize();
    boolean loadProcessesStatus = false;
    byte[] hold8bytes = new byte[8];          //Used to store eyecatcher
    byte[] hold8bytes2 = new byte[8];         //Used to store name, maybe
    byte[] hold256bytes = new byte[256];
    SDFFProcess process = null;
    SDFFAddressSpace[] returnValue = null;

    //A new dump: drop the memory ranges and range cache of the last one
    theMemRanges = null;
    java.util.Arrays.fill(endCache, 0L);

    try {
      rafile.seek(sgmt_currententry);

      x = rafile.readLong ();   //Number of address spaces

      DvUtils.writetoTrace("Count of address spaces is: " + x);

      //Each address space starts with at least its 8-byte length
      long remainingBytes = rafile.length() - rafile.getFilePointer();
      if (x < 0 || x > Integer.MAX_VALUE || x > remainingBytes / 8)
        throw new IOException("Invalid count of address spaces: " + x);

      //Create an array of address spaces
      returnValue = new SDFFAddressSpace[(int) x];

      long position=rafile.getFilePointer();
      for (int z = 0; z < x; z++) {
	
	if ( 0 < z) {
	  rafile.seek(position);
	}
	long len = rafile.readLong();
	position += len;
	
	DvUtils.writetoTrace("Length of address space (index " + z + ") is: " +len);
	
	DvUtils.writetoTrace("Checking ADDRSPC eyecatcher @ offset "+rafile.getFilePointer() );
	rafile.readFully(hold8bytes);
	
	//Verify that we are at a good location
	if (true == new String(hold8bytes).equals(SdffConstants.SEGMENT_Eye_SdffAs))
	  DvUtils.writetoTrace("ADDRSPC eyecatcher appears valid");
	else {
	  DvUtils.errorMsg("ADDRSPC eyecatcher invalid\nFurther failures expected",
			0);
	  loadProcessesStatus = true;
	}
	
	if (false == loadProcessesStatus) {
	  long as_id = rafile.readLong();
	  
	  DvUtils.writetoTrace("ADDRSPC id is: "+as_id);
	  
	  long newThreadCount = rafile.readLong();
	  
	  long currentLocation = rafile.getFilePointer();
	  
	  //See if there are 64 bytes before the actual start of the processes segment
	  long potentialEyecatcher = rafile.readLong();
	  
	  byte potentialEyecatcherByte = rafile.readByte();
	  if ( 80 != potentialEyecatcherByte) {
	    rafile.seek(currentLocation);
	    int current = rafile.readInt();
	    DvUtils.writetoTrace("There appear to be "+newThreadCount+" processes and current process index is "+current);
	    byte[] pad = new byte[60];
	    rafile.read(pad);
	  } else {
	    DvUtils.writetoTrace("There appear to be "+newThreadCount+" processes ");
	    rafile.seek(currentLocation);
	  }
	  
	  returnValue[z] = new SDFFAddressSpace(as_id, newThreadCount,
						mmapOffset, mmapLength,
						rafile,
						memoryFile, z);
	  
	  long base = rafile.getFilePointer();
	  loadProcessesStatus = loadProcesses(base, rafile,newThreadCount, returnValue,z);
	  if ((true == loadProcessesStatus)) {
	    DvUtils.writetoTrace("First pass at loadProcesses failed ... retry using different format ");
	    loadProcessesStatus = loadProcesses(base+64, rafile,newThreadCount, returnValue,z);
	    if (true == loadProcessesStatus)
	      DvUtils.errorMsg("PROCESSS eyecatcher invalid\nFurther failures expected",
			      0);
	  }
	  
	}
	DvUtils.writetoTrace("Finished with process (index=" + z + ")");
	
      }//End of for loop
      
    }
    catch(IOException e){
      System.out.println("\nIOException caught in SDFFAddressSpace:loadFromFile");
    }


    return returnValue;
  }

  /**
   * Looks at the segment and sees how many elements it holds
   * @param sgmt_first long The offset for start of this segment
   * @param rafile RandomAccessFile The open dump file
   * @return int The number of elements in the segment
   */
  public static int countThem(long sgmt_first, java.io.RandomAccessFile rafile) {
    int y = 0;
    long i; 

    long sgmt_currententry  = sgmt_first + SdffStd.getSize();

    byte[] hold8bytes = new byte[8];

    try{
      rafile.seek(sgmt_currententry);

      y = (int) rafile.readLong ();
      i = rafile.readLong();    //This value is ignored

      rafile.readFully(hold8bytes);

      //Verify that we are at a good location
      if (true == new String(hold8bytes).equals(SdffConstants.SEGMENT_Eye_SdffAs))
	;
      else {
	DvUtils.errorMsg("ADDRSPC eyecatcher invalid",0);
	y = 0;
      }


    }
    catch(IOException e){
      System.out.println("\nIOException caught in SDFFAddressSpace:countThem");
      y=0;
    }

    return y;
  }

  //Returns the processes of this address space, or null if there are none
  public DvProcess[] getProcesses() {

    DvProcess array[] = null;

    if (processes.size()==0)
      return array;

    array = new DvProcess[processes.size()];
    for (int x=0; x < processes.size(); x++)
      array[x] = (DvProcess)processes.elementAt(x);

    return array;
  }

  /**
   * Reads the PROCESS segments that follow the address space header and
   * adds an SDFFProcess for each valid one to the given address space.
   *
   * @param sgmt_first long the offset of the first PROCESS segment
   * @param rafile RAF file open dump file
   * @param processCount long number of processes to read
   * @param aaddressSpace array of address spaces
   * @param addressSpaceIndex index of the address space that owns the processes
   * @return boolean true if an error occurred
   */
  private static boolean loadProcesses(long sgmt_first,
				   RandomAccessFile rafile,
                                   long processCount,
                                   SDFFAddressSpace[] aaddressSpace,
                                   int addressSpaceIndex ) {
    long sgmt_currententry  = sgmt_first;
    boolean errorOccurred = false;

    byte[] eyecatcher = new byte[8];
    byte[] process_name = new byte[8];
    byte[] command_line = new byte[256];
    RandomAccessFile filetouse;

    try {
      rafile.seek(sgmt_currententry);  //go to location

      for (int z=0; z < processCount; z++) {
	DvUtils.writetoTrace("Checking PROCESS with index "+z);
        
        if (0 == z)
          aaddressSpace[addressSpaceIndex].processes.clear();

	long length = rafile.readLong();
	DvUtils.writetoTrace("Process length is "+length);

        DvUtils.writetoTrace("Checking PROCESS eyecatcher @ offset "+rafile.getFilePointer() );
	rafile.readFully(eyecatcher);

	//Verify that we are at a good location
	if (true == new String(eyecatcher).equals(SdffConstants.SEGMENT_Eye_SdffProc))
	  DvUtils.writetoTrace("PROCESS eyecatcher is valid");
	else {
	  errorOccurred = true;
	  z = (int) processCount;
	}

	if (false == errorOccurred) {
	  long process_pid= rafile.readLong();
          long StartAtTick = rafile.readLong();
          long length_of_command_line = rafile.readLong();
          long Reserved = rafile.readLong();                      //just ignore

	  rafile.readFully(process_name);
          String pname = new String(process_name, "ASCII");

	  rafile.readFully(command_line);

	  long sgmt_threadsoffset = rafile.readLong();

          SDFFProcess process= new SDFFProcess(process_pid, StartAtTick,
                                               length_of_command_line, Reserved,
                                               pname, new String(command_line, "ASCII"),
                                               sgmt_first, length, rafile,
                                               aaddressSpace[addressSpaceIndex]);
	  aaddressSpace[addressSpaceIndex].processes.add(process);

	  sgmt_first += length;
	}
      }
    }
    catch(IOException e){
      System.err.println("\nIOException caught in SDFFAddressSpace:loadProcesses");
      errorOccurred = true;
    }

    return errorOccurred;
  }

  public void printSdff(Sdff sdff, SDFFMemoryMap memorymap)
  throws IOException {
    long sgmt_first = sdff.getFilePointer();

    sdff.writeLong(0L);  // We don't know the length yet

    sdff.write(SdffConstants.SEGMENT_Eye_SdffAs.getBytes());

    sdff.writeLong(id);
    sdff.writeLong(processes.size());

    Enumeration processesEnumeration = processes.elements();
    while (processesEnumeration.hasMoreElements()) {
      SDFFProcess process = (SDFFProcess)processesEnumeration.nextElement();
      process.printSdff(sdff, memorymap);
    }

    sdff.writeLong(0xFFFFFFFFFFFFFFFFL);

    sdff.printLength(sgmt_first);
  }

    public String id()
    {
    	return Long.toString(id);
    }

    // **************************** Methods required in DvAddressSpace ***********************
    public byte readByte(DvAddress addr) throws DvAddressException
	{
    	byte[] temp = readBytes(addr, 1);
    	if (null == temp)
    		throw new DvAddressException("No range containing this address");
    	return temp[0];
	}

    public int readInt(DvAddress addr) throws DvAddressException
    {
    	int returnVal = 0;
        long startAddress = addr.getAddressAsLong();

        if (-1 == findAddressRangeIndex(addr))
            throw new DvAddressException("No range containing this address");

        byte[] bytes = readBytes(addr, 4);

        DvDump theDump = DvConsole.theDump;
	if (false == DvUtils.isBigEndian(theDump.getArchitecture())) {
    	    for (int i = 0, z=0; i < 32; i=i+8) {
       	        returnVal|=((bytes[z++]&0xFF) << i);
    	    }
	} else {
    	    for (int i = 0, z=3; i < 32; i=i+8) {
       	        returnVal|=((bytes[z--]&0xFF) << i);
    	    }
	}

        return returnVal;
    }

    public short readShort(DvAddress address) throws DvAddressException {
        short returnVal = 0;
        long startAddress = address.getAddressAsLong();

        if (-1 == findAddressRangeIndex(address))
            throw new DvAddressException("No range containing this address");

        byte[] bytes = readBytes(address, 2);
	
	DvDump theDump = DvConsole.theDump;
	if (false == DvUtils.isBigEndian(theDump.getArchitecture())) {
           for (int i = 0, z=0; i < 16; i=i+8) {
               returnVal|=((bytes[z++]&0xFF) << i);
           }
        } else {
          for (int i = 0, z=1; i < 16; i=i+8) {
              returnVal|=((bytes[z--]&0xFF) << i);
          }
        }
        return returnVal;
    }

	public DvAddress readPointer(DvAddress address) {
		long r;
		DvAddress returnAddress = null;
		DvDump theDump = DvConsole.theDump;

		try {
            if (true == DvUtils.is64BitSystem(theDump.getArchitecture()))
               r = readLong(address);
            else {
                // Need to mask off the high order bits
                int temp = readInt(address);
                r = temp & 0xFFFFFFFFL;
            }

            returnAddress = createAddress(r);
		} catch (DvAddressException e) {
			DvUtils.trace("!!! SDFFAddressSpace:readPointer(): caught DvAddressException for address 0x" + Long.toHexString(address.getAddressAsLong()), 0, true);
			e.printStackTrace();
		}
		return returnAddress;
	}

    public long readLong(DvAddress address) throws DvAddressException {
        long returnVal = 0;
        long startAddress = address.getAddressAsLong();

        if (-1 == findAddressRangeIndex(address))
            throw new DvAddressException("Address not found in an address range");

        byte[] bytes = readBytes(address, 8);

        DvDump theDump = DvConsole.theDump;
	if (false == DvUtils.isBigEndian(theDump.getArchitecture())) {
	    for (int i = 0, z=0; i < 64; i=i+8) {
  	        returnVal|=((long)(bytes[z++]&0xFF) << i);
	    }
	}  else {
	    for (int i = 0, z=7; i < 64; i=i+8) {
  	        returnVal|=((long)(bytes[z--]&0xFF) << i);
	    }
	}
        return returnVal;
    }

	public DvProcess getCurrentProcess()
	{
		int currentProcessIndex = DvConsole.getCurrentProcessIndex();
		return (DvProcess)processes.get(currentProcessIndex);
	}


    /* *********************************** Internal methods and data ********************* */

    private static long startCache[] = new long[20];
    private static long endCache[] = new long[20];
    private static int rangeCache[] = new int[20];
    private static int cacheHits[] = new int[20];
    private static final int CACHE_SIZE = 20;

    private int findAddressRangeIndex(DvAddress startAddress) {
    	long startAddrAsLong = 0L;
    	long k = 0L;
    	int returnSpot = -1;

        k = startAddress.getAddressAsLong();

        if (null == theMemRanges)
            return returnSpot;

        // Check the cache of ranges that most recently pertained
        for (int R=0; R < startCache.length; R++)
          if ((k >= startCache[R]) && (k < endCache[R])) {
            cacheHits[R]++;
            return rangeCache[R];
          }

        int count = 0;
        while (count < theMemRanges.length) {
        	if (-1 == returnSpot) {
        		startAddrAsLong = theMemRanges[count].addressStart().getAddressAsLong();
           	   if ((k >= startAddrAsLong) &&
       	           (k < (startAddrAsLong + theMemRanges[count].length()))) {
        		       returnSpot = count;

                       // Replace the cache entry with the fewest hits
                       int shiftRef = Integer.MAX_VALUE;
                       int victim = 0;
                       for (int V=0; V < startCache.length; V++) {
                         if (cacheHits[V] < shiftRef) {
                           victim = V;
                           shiftRef = cacheHits[V];
                         }
                       }
                       startCache[victim] = startAddrAsLong;
                       endCache[victim] = startAddrAsLong + theMemRanges[returnSpot].length();
                       rangeCache[victim] = returnSpot;
                       cacheHits[victim] = 1;
           	    }

            	count++;
        	} else {
        		break;
        	}
        }
        return returnSpot;
    }

    public int pointerSize() {
    	int pointerSize = 4;

    	DvDump theDump = DvConsole.theDump;
    	if ( (theDump != null) && (true == DvUtils.is64BitSystem(theDump.getArchitecture())) )
    		pointerSize = 8;

    	return pointerSize;
    }
}
