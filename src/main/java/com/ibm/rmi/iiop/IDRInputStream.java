package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.HexFormatter;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.Interop;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/*
 * Input stream reading IDR-encoded data from a byte array.
 */
public class IDRInputStream extends IDRReader
{
  private static final long serialVersionUID = 0;

  public final Interop interop;

  private Connection connection = null;

  private static final String CLASS = IDRInputStream.class.getName();

  // package private - accessed directly by other classes in this package
  int index;
  int size;
  int offset;
  byte buf[];
  int start = 0;

  public IDRInputStream(EncoderInputStream stream) {
    super(stream);
    interop = Interop.NO_IBM_ORB;
  }

  public IDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size,
                        EncoderInputStream stream) {
    this(orb, buf, size, false, stream);
  }

  public IDRInputStream(org.omg.CORBA.ORB orb, byte buf[], int size,
                        Connection c,
                        EncoderInputStream stream) {
      this(orb, buf, size, false, stream);
      connection = c;
  }

  public IDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size,
                        boolean littleEndian, EncoderInputStream stream) {
    super(stream);
    this.orb = orb;
    this.littleEndian = littleEndian;
    this.size = size;
    this.buf = buf;
    offset = 0;
    // Only an IBM ORB supplies interop settings and registers this stream as the current
    // thread-local stream.
    if (orb instanceof com.ibm.rmi.ORB) {
      interop = ((com.ibm.rmi.ORB)orb).getInterop(this);
      ValueHandlerImpl.THREAD_LOCAL_PV.set(this);
    } else {
      interop = Interop.NO_IBM_ORB;
    }
  }

  public IDRInputStream(EncoderOutputStream out, byte buf[], int size,
                        EncoderInputStream stream) {
    this(out.orb(), buf, size, out.littleEndian(), out.getCharCodeSet(),
         out.getWCharCodeSet(), stream);
    setGIOPVersions(out.getGIOPMajor(), out.getGIOPMinor(),
                                out.getPartnerMajor(), out.getPartnerMinor(),
                                out.getPartnerExtended());
    setStreamFormatVersion(out.getStreamFormatVersion());
  }

  public IDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size,
                        int charCodeSet, int wCharCodeSet,
                        EncoderInputStream stream) {
    this(orb, buf, size, false, charCodeSet, wCharCodeSet, stream);
  }

  public IDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size,
                        boolean littleEndian, int charCodeSet,
                        int wCharCodeSet, EncoderInputStream stream) {
    this(orb, buf, size, littleEndian, stream);
    setCodeSets(charCodeSet, wCharCodeSet);
  }

  public IDRInputStream(IDRInputStream is,
                        EncoderInputStream stream) {
    // Shares the source's buffer array and position rather than copying them. The code-set
    // converters are copied after setCodeSets so that this stream uses the source's converters.
    super(stream);
    littleEndian = is.littleEndian;

    index = is.index;
    size = is.size; 
    buf = is.buf;

    orb = is.orb;
    connection = is.connection;
    offset = is.offset;
    start = is.start;

    setGIOPVersion(is.GIOPMajor, is.GIOPMinor, is.fragmentable);
    setCodeSets(is.tcsChar, is.tcsWChar);
    if (orb instanceof com.ibm.rmi.ORB) {
      interop = ((com.ibm.rmi.ORB)orb).getInterop(this);
      ValueHandlerImpl.THREAD_LOCAL_PV.set(this);
    } else {
      interop = Interop.NO_IBM_ORB;
    }

    tcsChar = is.tcsChar;
    tcsWChar = is.tcsWChar;
    tcsCConverter = is.tcsCConverter;
    tcsWConverter = is.tcsWConverter;
  }

  /**
   * Creates a new input stream that represents a sub-set of the
   * current contents of is.
   */
  public IDRInputStream(IDRInputStream is, int size,
                        EncoderInputStream stream) {
    // Passes mark() + size as the size, because in the shared case that is the end index within
    // the parent's buffer.
    this(is.getORB(), is.buf, is.mark() + size, stream);

    // If the sub-range lies wholly in the parent's buffer, the buffer is shared and the parent's
    // index is moved past the range. Note that setOffset sets the index.
    if (is.index + size <= is.size) {
      start = is.index;
      index = start;

      offset = is.get_offset();
      is.setOffset(is.mark() + size);
    } else {
      //
      // Data spans buffers - resort to copying
      //

      littleEndian = is.littleEndian;
      // The range runs past this buffer, so copy it out. read_octet_array may pull in further data
      // while copying.
      buf = new byte[size];

      is.read_octet_array(buf, 0, size);

      start = 0;
      index = 0;

      this.size = size;
      
      // Offset is set back by size, so that at index 0 get_offset equals the parent's position
      // before the copy.
      offset = is.get_offset() - size;
    }
    typeStore = is.getTypeStore();

    setGIOPVersion(is.GIOPMajor, is.GIOPMinor, is.fragmentable);
  }

  public IDRInputStream(CDRInputStream is,
                        EncoderInputStream stream) {
    super(stream);
    littleEndian = is.littleEndian;
    index = is.index;
    size = is.size;
    buf = is.buf;

    orb = is.orb;
    connection = is.connection;
    offset = is.offset;
    start = is.start;

    setGIOPVersion(is.GIOPMajor, is.GIOPMinor, is.fragmentable);
    setCodeSets(is.tcsChar, is.tcsWChar);
    if (orb instanceof com.ibm.rmi.ORB) {
      interop = ((com.ibm.rmi.ORB)orb).getInterop(this);
      ValueHandlerImpl.THREAD_LOCAL_PV.set(this);
    } else {
      interop = Interop.NO_IBM_ORB;
    }
    connectionType = is.connectionType;
  }

  /**
   * Alignment is measured from start, not from 0, and boundary must be a power of two. For
   * example, index - start = 5 with boundary 4 gives curr = 1, so index advances by 3 to offset 8.
   */
  public void toAlign(Aligner in, int boundary) {
    if (boundary > 1) {
      int curr = (index - start) & (boundary - 1);
      if (curr != 0) {
        index += boundary - curr;
      }
    }
  }

  /**
   * Sets the current position in the buffer to a given point.
   *
   */
  public void setOffset(int pos) {
    index = pos;
  }

  /**
   * Reads one octet from the buffer returning it.
   *
   */
  public final byte read_octet() {
    checkCustomDataAvailability(1); // No alignment needed
    if (index >= size) {
      availableData(1, 1, 1);
    }
    return buf[index++];
  }

  /**
   * Each byte holds 7 bits, low-order group first, and a set high bit means another byte follows.
   * Zigzag maps even values to non-negative and odd values to negative numbers. For example, byte
   * 0x03 gives 3, which decodes to -2, while bytes 0x96 0x01 give 150, which decodes to 75.
   */
  protected final int read_longInVarint() {
    int result = 0; int bytesRead = 0;

    while (true) {
      checkCustomDataAvailability(1); // No alignment needed
      if (index >= size) {
        availableData(1, 1, 1);
      }
      result += (buf[index++] & 0x7F) << 7 * bytesRead;
      if ((buf[index - 1] & 0x80) == 0) { // Reached last byte
        break;
      } else {
        bytesRead++;
        continue;
      }
    }
    // zigzag decoding
    return (result >>> 1) ^ (-(result & 1));
  }

  /**
   * Always advances past three reserved octets. When fewer than three remain, the reads are split
   * so that alignAndCheck can fetch the next buffer. An IOException from available() is ignored.
   */
  public final void ignoreReserved() {
    try {
      switch (available()) {
      case 0:
        // Need to align by 2, read 2, align by 1 and read 1
        alignAndCheck(null, 2, 2);
        index += 2;

        alignAndCheck(null, 1, 1);
        index++;
        return;
      case 1:
        // Read 1, align by 2, and read 2
        index++;

        alignAndCheck(null, 2, 2);
        index += 2;
        return;
      case 2:
        // Read 2, align by 1, and read 1
        index += 2;
        alignAndCheck(null, 1, 1);
        index++;
        return;
      default:
        // Need to read a total of 3
        index += 3;
      }
    } catch (java.io.IOException ex) { }
  }

  /**
   * Reads a short from the buffer
   *
   */
  public final short read_short() {
    short s;

    checkCustomDataAvailability(2);

    // Alignment happens only when readMode is 1. Each byte is bounds-checked separately, so a
    // value may straddle two buffers.
    if (readMode == 1) {
      alignAndCheck(null, 2, 2);
    }

    if (littleEndian) {
      s = 0;
      for (int i = 0; i < 2; i++) {
	if (index >= size) {
	  availableData(1, 1, 1);
	}
	s |= ((buf[index++] & 0xFF) << (8 * i));
      }
    } else {
      s = 0;
      for (int i = 2; i > 0; i--) {
	if (index >= size) {
	  availableData(1, 1, 1);
	}
	s |= ((buf[index++] & 0xFF) << (8 * (i-1)));
      }
    }
    return s;
  }

  /**
   * Reads an int from the buffer
   *
   */
  public final int read_long() {
    checkCustomDataAvailability(4);
    int i;

    if (readMode == 1) {
      alignAndCheck(null, 4, 4);
    }

    if (littleEndian) {
      i = 0;
      for (int j = 0; j < 4; j++) {
	if (index >= size) {
	  availableData(1, 1, 1);
	}
	i |= ((buf[index++] & 0xFF) << (8 * j));
      }
    } else {
      i = 0;
      for (int j = 4; j > 0; j--) {
	if (index >= size) {
	  availableData(1, 1, 1);
	}
	i |= ((buf[index++] & 0xFF) << (8 * (j-1)));
      }
    }
    return i;
  }

  /**
   * Reads a long from the buffer
   *
   */
  public final long read_longlong() {
    checkCustomDataAvailability(8);
    long v1, v2;
    // The low word is masked to prevent sign extension. A low word of 0xFFFFFFFF, read as int -1,
    // would otherwise set all upper 32 bits.
    if (littleEndian) {
      v1 = read_long() & 0xFFFFFFFFL;
      v2 = ((long)read_long()) << 32;
    } else {
      v2 = ((long)read_long()) << 32;
      v1 = read_long() & 0xFFFFFFFFL;
    }
    return v2 | v1;
  }

  protected final long read_longlongInVarint() {
    long result = 0; int bytesRead = 0;

    while (true) {
      checkCustomDataAvailability(1); // No alignment needed
      if (index >= size) {
        availableData(1, 1, 1);
      }
      result += ((long)(buf[index++] & 0x7F)) << 7 * bytesRead;
      if ((buf[index - 1] & 0x80) == 0) { // Reached last byte
        break;
      } else {
          bytesRead++;
          continue;
      }
    }
    // zigzag decoding
    return (result >>> 1) ^ (-(result & 1));
}

 /**
   * Reads one byte without checking the buffer bounds.
   *
   */
  public final byte fast_read_byte() {
    // No bounds check is made here. The caller must ensure the byte is present, or
    // ArrayIndexOutOfBoundsException follows.
    checkCustomDataAvailability(1);
    return buf[index++];
  }

  /**
   * Reads an array of octets from the buffer filling up the array passed in
   * with the octets read.
   *
   */
  public final void read_octet_array(byte[] array, int offset, int length) {
    int bytesRead = 0;

    if(array == null) 
    {
      throw new BAD_PARAM("NULL_PARAM (17) - Null encountered reading octet array",
                                        1229124113,
                                        CompletionStatus.COMPLETED_NO);
    }

    while (bytesRead < length) {
      // alignAndCheck returns how many of the remaining bytes are contiguous in buf, so the copy
      // proceeds chunk by chunk across buffers. A length of 0 copies nothing.
      int toRead = alignAndCheck(null, 1, length - bytesRead);
      System.arraycopy(buf, index, array, bytesRead + offset, toRead);
      index += toRead;
      bytesRead += toRead;
    }
  }

  /**
   * Returns the offset in the stream for the current index.
   */
  public int get_offset() {
    // Converts the buffer index to a stream position. For example, start 12, index 20 and offset
    // 100 give 108.
    return index - start + offset;
  }

  /**
   * Returns the connection of this stream, taking it from the
   * underlying IIOPInputStream if not yet known.
   */
  public Connection getConnection() {
      if (connection != null) return connection;

      if (encoderStream instanceof IIOPInputStream) {
          connection = ((IIOPInputStream)encoderStream).getConnection();
      }

      return connection;
  }

  public boolean wasCreatedFrom(EncoderOutputStream s) {
    return false;
  }

  public final void rewind() {
    offset += index;
    index = start;
  }

  /** 
   * Check to see if we are at the end of the stream.
   * 
   */
  public final boolean isAtEnd() {
    // Compares only against the end of the current buffer.
    return index == size;
  }

  /**
   * Returns the number of bytes remaining in the buffer.
   *
   */
  public int available() throws IOException {
    // Counts only bytes already in buf, not data that availableData could still fetch.
    return size - index;
  }

  /**
   * Marks the current position in the input stream.
   *
   */
  public int mark() {
    return index;
  }

  /**
   * Resets the stream to the position passed in as newIndex.  That
   * value must be obtained through a call to mark.
   *
   */
  public void reset(int newIndex) {
    // newIndex is a raw buffer index, not a value from get_offset.
    index = newIndex;
  }

  /* for debugging - unqualified public */
  public void printBuffer() {
    for (int i=0; i <size; i +=16) {
      int limit = 0;
      for (int j=0; j<16; j++) {	// == one line ==
        int num = 0;
	if ((i+j)>=size) {	// later lines might be short
	  num = 0;
	} else {
	  num = buf[i+j];
          limit++;
        }
	// Converts a signed byte to 0..255 so that it prints as two hex digits.
	if ( num < 0 )
          num = 256+num;
        String s = Integer.toHexString(num);
	if (s.length() == 1)
	  s = "0" + s;
	System.out.print(s + " ");
      }
      System.out.println(new String(buf, i, limit));
    }
  }

  /**
   * Returns the total number of bytes in the buffer,
   * whether they have been consumed or not.
   */
  public int getSize() {
    return size;
  }

  /**
   *
   * Disallow marshalling IDRInputStream
   */
  private void writeObject(ObjectOutputStream out) 
      throws IOException 
  {
    // Serialization always fails, after an FFDC record is written.
    NotSerializableException ex =
      new NotSerializableException(this.getClass().getName());
    Trc.ffdc(ex, CLASS, "writeObject:581");
    throw ex;
  }

  public Interop getInterop() {
      return interop;
  }

  public void closeBuffer () {
    buf = null ;
  }

  public int getBufferIndex () { 
    return index; 
  }

  public int getBufferStart () { 
    return start; 
  }

  public void skip (int skipAmount) { 
    index += skipAmount;
  }
 
  /**
   * Byte order is fixed at construction and cannot be changed afterwards.
   */
  public void setEndian(boolean littleEndian) { 
    // ignored
  }

  public void setStreamFormatVersion(byte streamFormatVersion) {
      this.streamFormatVersion = streamFormatVersion;
  }

    protected void traceData(String msg, String sourceClass, String sourceMethod) {
        String input = HexFormatter.format(this.buf, this.start, this.index, this.size, this.offset);
        if (Trc.enabled()) Trc.info(Trc.FINEST, msg + "\n" + input, sourceClass, sourceMethod);
    }

    protected int getCurrentRemaining() {
        return -1;
    }

    protected int checkSize (int _size) {
        throw new NO_IMPLEMENT();
    }

    int getStreamOffset() {
        return offset;
    }

    void setStreamOffset(int offset) {
        this.offset = offset;
    }

    void setByteBuffer(byte[] buf) {
        this.buf = buf;
    }

    byte[] getByteBuffer() {
        return this.buf;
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
