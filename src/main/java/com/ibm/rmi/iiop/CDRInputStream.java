/*
 * Reads CDR-encoded primitives and octet arrays from a byte array, moving a read index that is
 * bounded by size. Alignment is measured from start, and get_offset reports the logical stream
 * position as index - start + offset, so sub-streams and rewinds keep consistent positions.
 * Constructors either wrap a new buffer, clone another stream's position and share its buffer, or
 * take a sub-stream of a given length from another stream. Most typed reads call the inherited
 * alignAndCheck before touching buf, and the package-private accessors let other classes swap the
 * buffer and its bounds.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.HexFormatter;
import com.ibm.jtc.orb.nio.Aligner;

/**
 * CDR input stream reading from a byte buffer.
 * 
 * @see com.ibm.rmi.iiop.CDRReader 
 */
public class CDRInputStream extends com.ibm.rmi.iiop.CDRReader
{
  private static final long serialVersionUID=0L;

  /**
   * Class name passed to the first-failure trace in writeObject.
   */
  private static final String CLASS = CDRInputStream.class.getName();

  /**
   * Final, so every constructor assigns it: taken from the ORB or the source stream, or NO_IBM_ORB
   * otherwise.
   */
  public final com.ibm.rmi.util.Interop interop;
  
  Connection connection=null;
  
  /**
   * index is the next byte to read in buf, size is the exclusive end of readable data, and offset
   * is the logical stream position that corresponds to start.
   */
  int index,size,offset;

  byte[] buf;

  /**
   * Buffer position treated as origin both for alignment in toAlign and for get_offset.
   */
  int start=0;

  public CDRInputStream(EncoderInputStream owner)
  {
    super(owner);
    interop = com.ibm.rmi.util.Interop.NO_IBM_ORB;
  }

  public CDRInputStream(org.omg.CORBA.ORB orb,byte[] buffer,
			int lastAlign,EncoderInputStream owner)
  {
    this(orb,buffer,lastAlign,false,owner);
  }
  
  public CDRInputStream(org.omg.CORBA.ORB orb,byte[] buffer,
			int lastAlign,Connection conn,EncoderInputStream owner)
  {
    this(orb,buffer,lastAlign,false,owner);
    // The delegated constructor always reads big-endian; only the connection is added here.
    connection=conn;
  }

  public CDRInputStream(org.omg.CORBA.ORB orb,byte[] buffer,
			int lastAlign,boolean littleEndian,EncoderInputStream owner)
  {
    super(owner);
    this.orb = orb;
    
    this.littleEndian = littleEndian;

    // lastAlign is the end of readable data; index stays 0, so reading starts at the front of
    // buffer.
    size = lastAlign;
    buf = buffer;

    offset = 0;

    if (orb instanceof com.ibm.rmi.ORB) {
    	// With an IBM ORB the stream is also published in a thread-local for the value handler.
    	interop = ((com.ibm.rmi.ORB)orb).getInterop(this);
        com.ibm.rmi.io.ValueHandlerImpl.THREAD_LOCAL_PV.set(this);
    } else { 
       interop = com.ibm.rmi.util.Interop.NO_IBM_ORB;
    }
  }

  public CDRInputStream(EncoderOutputStream eos,byte[] buffer,int lastAlign,EncoderInputStream owner)
  {
     this(eos.orb(), buffer, lastAlign, eos.littleEndian(),
          eos.getCharCodeSet(), eos.getWCharCodeSet(), owner);

     setGIOPVersions(eos.getGIOPMajor(), eos.getGIOPMinor(),
                     eos.getPartnerMajor(), eos.getPartnerMinor(),
                     eos.getPartnerExtended());
     
      setStreamFormatVersion(eos.getStreamFormatVersion());

  }
  
  public CDRInputStream(org.omg.CORBA.ORB orb,byte[] buffer, int lastAlign,
                        int charcodeset, int wcharcodeset, EncoderInputStream owner) {

    this(orb,buffer,lastAlign,false, charcodeset, wcharcodeset, owner);
  }
  
  public CDRInputStream(org.omg.CORBA.ORB orb,byte[] buffer, int lastAlign, 
                        boolean littleEndian, int charcodeset, int wcharcodeset,
                        EncoderInputStream owner)
  { 
    this(orb, buffer, lastAlign,littleEndian,owner);
    setCodeSets(charcodeset, wcharcodeset);
  }  
  
  /**
   * Cloning constructor
   */

  public CDRInputStream(CDRInputStream source,EncoderInputStream owner)
  {
    super(owner);

     /* Take the endian from the source stream */
     littleEndian = source.littleEndian;
     
     // The clone shares buf and copies every position, so both streams read the same bytes
     // independently from here on.
     index = source.index;
     size  = source.size;
     buf   = source.buf;
     orb   = source.orb;
     connection = source.connection;
     offset = source.offset;
     start = source.start;

     setGIOPVersion(source.GIOPMajor, source.GIOPMinor, source.fragmentable);
     setCodeSets(source.tcsChar, source.tcsWChar);     
        
     interop = source.interop;
  }
  
  /*
   * Creates a stream over the next streamLength bytes of s.
   * If the data is complete in the buffer of s, the buffer is shared
   * and s is moved past the data. Otherwise the data is copied into
   * a new buffer.
   */
  public CDRInputStream(CDRInputStream s, int streamLength, EncoderInputStream owner) 
  {
    // The new size is the source's current index plus streamLength, which suits the shared-buffer
    // branch.
    this(s.getORB(), s.buf, s.mark()+streamLength, owner);
    // Example: s.index 10, s.size 20, streamLength 8 gives 18 <= 20, so buf is shared with start
    // 10 and size 18, and s jumps to index 18.
    if ((s.index + streamLength) <= s.size) {
      littleEndian = s.littleEndian;
      start = s.index;
      index = start;
      offset = s.get_offset();
      s.setOffset(s.mark()+streamLength);
    } else {
	/*
	 * Handle it with a copy that will read the data from the src
	 * stream so that the new stream will have all the data. We lose
	 * the buf sharing here.
	 */
	littleEndian = s.littleEndian;
	buf = new byte[streamLength];
	s.read_octet_array(buf, 0, streamLength);
	start = 0;
	index = 0;
	size = streamLength;
	// The copy has already advanced s by streamLength, so subtracting it gives the logical offset
	// where the data began.
	offset = s.get_offset()-streamLength;

    }

    typeStore = s.getTypeStore();
    setGIOPVersion(s.GIOPMajor, s.GIOPMinor, s.fragmentable);
  }

  /**
   * Alignment must be a power of two and is relative to start. Example: index-start 5 with
   * alignment 4 gives misalignment 1, so index moves 3 to position 8.
   */
  public void toAlign(Aligner aligner,int alignment) {
    if (alignment > 1) {
      int relativePosition = index-start;
      int misalignment = (relativePosition) & (alignment - 1);
      if (misalignment != 0)
        index+=(alignment-misalignment);
    }
  }
  
  /**
   * Sets the raw buffer index, not the offset field; the sub-stream constructor passes a
   * mark()-based value.
   */
  public void setOffset(int value) {
    index=value;
  }

  public final byte read_octet() {
    alignAndCheck(null, 1, 1);
    byte result = buf[index++];
    check_start_block(index);
    return result;
  }

  public final void ignoreReserved() {
    try {
    	// Skips three reserved bytes. The case depends on bytes still available, and alignAndCheck
    	// is called before any part that lies past them; with 3 or more available, index is simply
    	// advanced.
    	switch ( available ( ) ) {
    	case 0:
    		alignAndCheck(null, 2, 2);
    		index+=2;
    		alignAndCheck(null, 1, 1);
    		index+=1;
    		break;
    	case 1:
    		index+=1;
    		alignAndCheck(null, 2, 2);
    		index+=2;
    		break;
    	case 2:
    		index+=2;
    		alignAndCheck(null, 1, 1);
    		index+=1;
    		break;
    	default:
    		index+=3;
    		break;
    	}
    } catch ( java.io.IOException ex ) {
    	// never happens
    }
  }

  public final short read_short() {
    alignAndCheck(null, 2, 2);
    int lowByte, highByte;
    if (littleEndian) {
      // Masking drops the sign extension of the byte. Example: big-endian 0x12, 0x34 gives 0x1234.
      lowByte = buf[index++] << 0 & 0xff;
      highByte = buf[index++] << 8 & 0xff00;
    } else {
      highByte = buf[index++] << 8 & 0xff00;
      lowByte = buf[index++] << 0 & 0xff;
    }
    // Little-endian reads the low byte first.
    return (short)(lowByte | highByte);
  }

  public final int read_long() {
    alignAndCheck(null, 4, 4);
    int lowByte, midLowByte, midHighByte, highByte;
    if (littleEndian) {
      // Example: little-endian bytes 01 00 00 00 give 1; big-endian gives 0x01000000.
      lowByte = (int)buf[index++] & 0xff;
      midLowByte = (int)buf[index++] & 0xff;
      midHighByte = (int)buf[index++] & 0xff;
      highByte = (int)buf[index++] & 0xff;
    } else {
      highByte = (int)buf[index++] & 0xff;
      midHighByte = (int)buf[index++] & 0xff;
      midLowByte = (int)buf[index++] & 0xff;
      lowByte = (int)buf[index++] & 0xff;
    }
    return highByte<<24 | midHighByte<<16 | midLowByte<<8 | lowByte<<0;
  }

  public final long read_longlong() {
    alignAndCheck(null, 8, 8);
    // The 8-byte alignment is done here; assembling the value is left to the inherited helper.
    return read_longlong_from_long();
  }

  public final byte fast_read_byte() {
    // No alignment or bounds handling, unlike read_octet.
    return buf[index++];
  }
  
  public final void read_octet_array(byte[]b,int offset,int length) {
    if (b==null) {
      throw new org.omg.CORBA.BAD_PARAM("NULL_PARAM (17) - Null encountered reading octet array",
                                        1229124113,
                                        org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    // alignAndCheck may return fewer bytes than requested, so the copy repeats in chunks until
    // length bytes are copied. The parameter offset hides the field of the same name.
    for (int i=offset;i<length+offset;) {
      int n =alignAndCheck(null, 1, length+offset-i);
      System.arraycopy(buf,index,b,i,n);
      index+=n;
      i+=n;
    }
  }

  public int get_offset() {
    // Example: start 10, index 14, offset 100 gives logical position 104.
    return index-start+offset;
  }

  public Connection getConnection() {
      // Looked up lazily from an IIOPInputStream owner and cached; it stays null for other owners.
      if (this.connection != null) return this.connection;
      if (encoderStream instanceof IIOPInputStream) {
        this.connection=((IIOPInputStream)encoderStream).getConnection();
      }
      return this.connection;
  }

  public boolean wasCreatedFrom(EncoderOutputStream os) {
    return false;
  }

  public final void rewind() {
    // Consumed bytes are folded into offset, so get_offset is unchanged after the rewind. Example:
    // start 0, index 10, offset 0 becomes offset 10, index 0, and get_offset stays 10.
    offset += index-start;
    index=start;
  }
  
  public final boolean isAtEnd() {
    return (index == size);
  }
  
  public int available() throws java.io.IOException {
    return size - index;
  }

  public int mark() {
    // Returns the raw buffer index, not the logical offset; reset takes the same kind of value.
    return index;
  }

  public void reset(int m) {
    index = m;
  }

  public void printBuffer() {
    // Prints 16 bytes per row as two-digit hex, padding past size with 00, then the real bytes of
    // the row as text.
    for (int i=0;i<size;i+=16) {
      int  l  = 0;
      for (int j=0;j<16;j++) {
        int b;
        if ((i+j) >= size) {
          b = 0;
        } else {
          b = buf[i+j];
          l++;
        }
        // Maps a negative signed byte to 0..255 before hex formatting.
        if (b<0) b = 256+b;
        String value = Integer.toHexString(b);
        if (value.length()==1) {
          value="0"+value;
        }
        System.out.print(value+" ");
      }
      System.out.println(new String(buf,i,l));
    }
  }

  public int getSize() {
    return size;
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    // Serialization is refused: the exception is logged as a first-failure event, then thrown.
    java.io.NotSerializableException ex = new java.io.NotSerializableException(getClass().getName());
    com.ibm.CORBA.ras.Trc.ffdc(ex, CLASS, "writeObject:552");
    throw ex;
  }

  public com.ibm.rmi.util.Interop getInterop() {
    return interop;
  }

  public void closeBuffer (){
    buf = null;
  }

  public int getBufferIndex (){
    return index;
  }

  public int getBufferStart (){
    return start;
  }

  public void skip(int s) {
    // Moves the index with no alignment or limit handling.
    index += s;
  }
  
  // Reading never needs to set the endian
  public void setEndian(boolean value) {
    //NOOP
  }
  
  // Sets the stream format version
  public void setStreamFormatVersion( byte version ) {
    streamFormatVersion = version;
  }

  protected void traceData (String msg, String className, String methodName ){
    // Passes all four positions so the hex dump can show where reading stands within the buffer.
    String dumpS = HexFormatter.format(buf, start, index, size, offset);
    com.ibm.CORBA.ras.Trc.info (msg + "\n" + dumpS, className, methodName);
  }

  /**
   * DO NOT USE
   * 
   * @return -1 always
   */
  protected int getCurrentRemaining() {
    return -1;
  }

  /**
   * DO NOT USE
   * 
   * @throws org.omg.CORBA.NO_IMPLEMENT
   */
  protected int checkSize(int amt) {
    throw new org.omg.CORBA.NO_IMPLEMENT();
  }

  int getStreamOffset() {
    return offset;
  }

  /**
   * Changing this shifts every value get_offset reports without moving the read index.
   */
  void setStreamOffset(int offset) {
    this.offset = offset;
  }

  void setByteBuffer(byte[] buf) {
    this.buf = buf;
  }

  byte[] getByteBuffer() {
    return buf;
  }

  void setSize(int size) {
    this.size = size;
  }

  int getStart() {
    return start;
  }

  void setStart(int start) {
    this.start = start;
  }

  void setBufferIndex(int index) {
    this.index = index;
  }

}
