/*
 * Wraps one DataValueReader and passes nearly every read, position, code-set, version and
 * value-cache call straight to it, so callers see a single stream type whatever reader sits
 * underneath. The reader is either a CDRInputStream or an IDRInputStream, each built with a back
 * reference to this wrapper. Which one is chosen depends on the constructor: the ORB's schema
 * setting combined with the partner's extended version from a Connection, an explicit flag, the
 * writer type of an EncoderOutputStream, or the reader type of a stream being copied. After
 * construction, setGIOPVersions can swap a CDR reader for an IDR one through
 * switchIfSchemaEnabled, and useSchemaForStream records that outcome. Unsigned, float, double and
 * holder-based reads call this class's own signed or array reads, so they still reach whichever
 * reader is current.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ValueInputStream;

public class EncoderInputStream
  extends com.ibm.CORBA.iiop.CDRInputStream
  implements DataInputStream, ValueInputStream, PartnerVersion
{

  /**
   * Source name passed to the trace and FFDC calls below.
   */
  private static final String CLASS = EncoderInputStream.class.getName();

  /**
   * Target of every delegated call. Each constructor assigns it. switchIfSchemaEnabled may later
   * replace a CDR reader with an IDRInputStream built from it, so code must not keep a reference
   * to the old reader across that call.
   */
  protected DataValueReader reader = null;
  
  /**
   * Set by the connection constructor, the output-stream constructor, the copy constructors and
   * switchIfSchemaEnabled. The constructors that take an explicit endian or useIDR flag, or a
   * start and length, leave it at false.
   */
  protected boolean useSchemaForStream;

  /**
   * Declared for the serializable supertype, but writeObject below rejects every attempt to
   * serialize an instance.
   */
  private static final long serialVersionUID = 0L;

  /**
   * Creates a CDR reader that has only the back reference to this wrapper and no ORB or buffer of
   * its own.
   */
  public EncoderInputStream()
  {
    reader = (DataValueReader) AccessController.doPrivileged(new PrivilegedAction()
    {
      @Override
      public Object run() {
        return new CDRInputStream(EncoderInputStream.this);
      }
    });
  }

  
  public EncoderInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size)
  {
    this(orb, buf, size, false);
  }

  
  /**
   * Picks the reader type from the partner. The partner value is read from a_conn only when orb is
   * a com.ibm.rmi.corba.ORB, so a_conn must be non-null in that case. For example, partnerExtended
   * 0 or -1 gives CDR even when the ORB has schema enabled. Any other value gives IDR only if both
   * isSchemaEnabled and PartnerVersionUtil.isUseSchemaEnabled are true.
   */
  public EncoderInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, Connection a_conn)
  {
    // The final copies let the anonymous PrivilegedAction classes below capture these values.
    final EncoderInputStream eis = this;
    final org.omg.CORBA.ORB finalOrb = orb;
    final int finalBufSize = size;
    final byte[] finalBuffer = buf;
    final Connection finalConn = a_conn;
    final boolean useSchema;

    if (finalOrb instanceof com.ibm.rmi.corba.ORB)
    {
      boolean schemaEnabled = ((com.ibm.rmi.corba.ORB) finalOrb).isSchemaEnabled();

      if (finalConn.getPartnerExtended() == 0 || finalConn.getPartnerExtended() == -1)
      {
        useSchema = false;
      }
      else
      {
        useSchema = schemaEnabled && PartnerVersionUtil.isUseSchemaEnabled(finalConn.getPartnerExtended());
      }
    }
    else
      useSchema = false;

    // The reader is created inside doPrivileged, so its construction runs with this code's own
    // permissions rather than those of the caller's stack.
    if (useSchema)
    {
      reader = (DataValueReader) AccessController.doPrivileged(new PrivilegedAction()
      {
        @Override
        public Object run() {
          return new IDRInputStream(finalOrb, finalBuffer, finalBufSize, finalConn, eis);
        }
      });
    }
    else
    {
      reader = (DataValueReader) AccessController.doPrivileged(new PrivilegedAction()
      {
        @Override
        public Object run() {
          return new CDRInputStream(finalOrb, finalBuffer, finalBufSize, finalConn, eis);
        }
      });
    }

    // Records the same decision that chose the reader, so isSchemaEnabledForStream matches the
    // reader's type for this constructor.
    useSchemaForStream = useSchema; 
    if (ORBRas.isTrcLogging)
      ORBRas.orbTrcLogger.trace(4112L, CLASS,
        "constructor:140", "useSchemaForStream --> " + useSchemaForStream + " reader " + reader);
  }

  
  /**
   * Always uses the CDR reader; the useIDR path is reached only by calling the five-argument form
   * directly.
   */
  public EncoderInputStream(final org.omg.CORBA.ORB orb, final byte[] buf, final int size, final boolean littleEndian)
  {
    this(orb, buf, size, littleEndian, false);
  }

  /**
   * The useIDR flag alone chooses the reader, with no check of the ORB or the partner, and
   * useSchemaForStream is left false either way.
   */
  public EncoderInputStream(final org.omg.CORBA.ORB orb, final byte[] buf, final int size, final boolean littleEndian, final boolean useIDR
  )
  {
    final EncoderInputStream eis = this;

    if (useIDR)
    {
      reader = (DataValueReader) AccessController.doPrivileged(new PrivilegedAction()
      {
        @Override
        public Object run() {
          return new IDRInputStream(orb, buf, size, littleEndian, eis);
        }
      });
    }
    else
    {
      reader = (DataValueReader) AccessController.doPrivileged(new PrivilegedAction()
      {
        @Override
        public Object run() {
          return new CDRInputStream(orb, buf, size, littleEndian, eis);
        }
      });
    }
  }

  /**
   * Builds a reader over bytes produced by os. A CDROutputStream writer gives a CDR reader. Any
   * other writer gives an IDR reader and sets the schema flag, so the encoding used for reading
   * follows the encoding used for writing.
   */
  public EncoderInputStream(final EncoderOutputStream os, final byte[] buf, final int size)
  {
    final EncoderInputStream eis = this;

    if (os.getWriter() instanceof CDROutputStream)
    {
      reader = (DataValueReader) AccessController.doPrivileged(new PrivilegedAction()
      {
        @Override
        public Object run() {
          return new CDRInputStream(os, buf, size, eis);
        }
      });
    }
    else
    {
      reader = (DataValueReader) AccessController.doPrivileged(new PrivilegedAction()
      {
        @Override
        public Object run() {
          return new IDRInputStream(os, buf, size, eis);
        }
      });
      useSchemaForStream = true; 
    }
  }

  /**
   * Reads a start and length window of buf in big-endian order. Unlike the constructors above, it
   * builds the reader without doPrivileged.
   */
  public EncoderInputStream(final org.omg.CORBA.ORB orb, final byte[] buf, final int size, int start, int length)
  {
    reader = new CDRInputStream(orb, buf, size, false, start, length, this);
  }

  /**
   * Same as the previous constructor, but the byte order is supplied by the caller.
   */
  public EncoderInputStream(final org.omg.CORBA.ORB orb, final byte[] buf, final int size, final boolean littleEndian, int start, int length)
  {
    reader = new CDRInputStream(orb, buf, size, littleEndian, start, length, this);
  }

  /**
   * Copy constructor that keeps the source's reader kind and gives the new reader this wrapper as
   * its owner. The flag is copied only for an IDR reader; a CDR copy keeps false. Any non-IDR
   * reader is cast to CDRInputStream here.
   */
  public EncoderInputStream(EncoderInputStream eis)
  {
    super();

    if (eis.getReader() instanceof IDRInputStream)
    {
      reader = new IDRInputStream((IDRInputStream) eis.reader, this);
      
      useSchemaForStream = eis.isSchemaEnabledForStream(); 
    }
    else
    {
      reader = new CDRInputStream((CDRInputStream) eis.reader, this);
    }
  }

  /**
   * Same as the copy constructor, but passes position to the new reader's constructor.
   */
  public EncoderInputStream(EncoderInputStream eis, int position)
  {
    super();

    if (eis.getReader() instanceof IDRInputStream)
    {
      reader = new IDRInputStream((IDRInputStream) eis.reader, position, this);

      useSchemaForStream = eis.isSchemaEnabledForStream(); 
    }
    else
    {
      reader = new CDRInputStream((CDRInputStream) eis.reader, position, this);
    }
  }

  
  /**
   * Returns a new wrapper built by the copy constructor inside doPrivileged, so the duplicate has
   * its own reader of the same kind.
   */
  public com.ibm.CORBA.iiop.CDRInputStream dup()
  {
    return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(new PrivilegedAction()
    {
      @Override
      public Object run() {
        return new EncoderInputStream(EncoderInputStream.this);
      }
    });
  }

  
  /**
   * Switches at most once: the switch happens only while the reader is not yet IDR and the ORB is
   * a com.ibm.rmi.corba.ORB. A collocated reader returns early and leaves both the reader and the
   * flag unchanged. Otherwise the flag is overwritten even when the result is false. For example,
   * partnerExtended -1 keeps CDR and sets the flag false.
   */
  public void switchIfSchemaEnabled(short a_partnerExtended)
  {
    final String SCH_NAME = "SwitchIfSchemaEnabled";
    final short partnerExtended = a_partnerExtended;


    Trc.begin(CLASS, SCH_NAME + ":248" + partnerExtended);
    if ( (!(reader instanceof IDRInputStream)) &&  (orb() instanceof com.ibm.rmi.corba.ORB))
    {
      if (reader.isCollocated)
        return;
      boolean useSchema;
      boolean schemaEnabled;

      schemaEnabled = ((com.ibm.rmi.corba.ORB) orb()).isSchemaEnabled();
      if (partnerExtended == 0 || partnerExtended == -1)
        useSchema = false;
      else
        useSchema = schemaEnabled && PartnerVersionUtil.isUseSchemaEnabled(partnerExtended);

      if (useSchema)
      {
        // The new IDR reader is constructed from the current CDR reader and owned by this wrapper;
        // it replaces the CDR reader for all later calls.
        reader = new IDRInputStream((CDRInputStream) reader, this);
        if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.trace(4112L, this,
            SCH_NAME + ":275", "switching the reader to IDR");

      }

      useSchemaForStream = useSchema; 
    }
  }

  public DataValueReader getReader()
  {
    return reader;
  }

  
  @Override
  public int get_offset()
  {
    return reader.get_offset();
  }

  public int getSize()
  {
    return reader.getSize();
  }

  @Override
  public boolean isAtEnd()
  {
    return reader.isAtEnd();
  }

  
  public Interop getInterop()
  {
    return reader.getInterop();
  }

  public void toAlign(Aligner aligner, int align)
  {
    reader.toAlign(aligner, align);
  }

  public void skip(int bytes)
  {
    reader.skip(bytes);
  }

  public int getBufferStart()
  {
    return reader.getBufferStart();
  }

  public int getBufferIndex()
  {
    return reader.getBufferIndex();
  }

  void setBufferIndex(int index)
  {
    reader.setBufferIndex(index);
  }

  public void closeBuffer()
  {
    reader.closeBuffer();
  }

  
  public Connection getConnection()
  {
    return reader.getConnection();
  }

  
  public byte fast_read_byte()
  {
    return reader.fast_read_byte();
  }

  public void setEndian(boolean littleEndian)
  {
    reader.setEndian(littleEndian);
  }

  protected int getCurrentRemaining()
  {
    return reader.getCurrentRemaining();
  }

  protected int checkSize(int reqSize)
  {
    return reader.checkSize(reqSize);
  }

  @Override
  public int getCharCodeSet()
  {
    return reader.getCharCodeSet();
  }

  @Override
  public int getWCharCodeSet()
  {
    return reader.getWCharCodeSet();
  }

  @Override
  public void setCodeSets(int charCodeSet, int wcharCodeSet)
  {
    reader.setCodeSets(charCodeSet, wcharCodeSet);
  }

  public int getTcsC()
  {
    return reader.getTcsC();
  }

  public int getTcsW()
  {
    return reader.getTcsW();
  }

  public TcsToCharConverter getTcsCConverter()
  {
    return reader.getTcsCConverter();
  }

  public TcsToCharConverter getTcsWConverter()
  {
    return reader.getTcsWConverter();
  }

  public org.omg.CORBA.ORB getORB()
  {
    return reader.getORB();
  }

  public ORB getOrb()
  {
    return reader.getOrb();
  }

  @Override
  public org.omg.CORBA.ORB orb()
  {
    return reader.orb();
  }

  public final boolean read_boolean()
  {
    return reader.read_boolean();
  }

  public final String read_string()
  {
    return reader.read_string();
  }

  @Override
  public Principal read_Principal()
  {
    return reader.read_Principal();
  }

  public String peekUserExceptionId()
  {
    return reader.peekUserExceptionId();
  }

  public final void consumeEndian()
  {
    reader.consumeEndian();
  }

  /**
   * The possible reader swap runs first, so the version call goes to the reader that will serve
   * the rest of the stream, not to one that has just been replaced.
   */
  @Override
  public void setGIOPVersions(byte giopMajor, byte giopMinor, short partnerMajor, short partnerMinor, short partnerExtended
  )
  {
    switchIfSchemaEnabled(partnerExtended);
    reader.setGIOPVersions(giopMajor, giopMinor, partnerMajor, partnerMinor, partnerExtended);
  }
  
  /**
   * Defaults noHeader to false.
   */
  public void setGIOPVersion(byte major, byte minor)
  {
    setGIOPVersion(major, minor, false);
  }

  public void setGIOPVersion(byte major, byte minor, boolean noHeader)
  {
    reader.setGIOPVersion(major, minor, noHeader);
  }

  public void setConnectionType(byte version)
  {
    reader.setConnectionType(version);
  }

  protected void raiseWCharMarshal(String method)
  {
    reader.raiseWCharMarshal(method);
  }

  @Override
  public byte getGIOPMajor()
  {
    return reader.getGIOPMajor();
  }

  @Override
  public byte getGIOPMinor()
  {
    return reader.getGIOPMinor();
  }

  @Override
  public short getPartnerMajor()
  {
    return reader.getPartnerMajor();
  }

  @Override
  public short getPartnerMinor()
  {
    return reader.getPartnerMinor();
  }

  @Override
  public short getPartnerExtended()
  {
    return reader.getPartnerExtended();
  }

  
  public byte getStreamFormatVersion()
  {
    return reader.getStreamFormatVersion();
  }

  
  @Override
  public void setCodeBaseRef(IOR ior)
  {
    reader.setCodeBaseRef(ior);
  }

  
  @Override
  public void setCodeBaseRefBytes(WsByteBuffer[] ior)
  {
    reader.setCodeBaseRefBytes(ior);
  }

  
  public void setClassLoader(ClassLoader cl)
  {
    reader.setClassLoader(cl);
  }

  
  public ClassLoader getClassLoader()
  {
    return reader.getClassLoader();
  }

  
  public void addTypeAtPosition(TypeCodeImpl typeCodeImpl, int pos)
  {
    reader.addTypeAtPosition(typeCodeImpl, pos);
  }

  
  public TypeCodeImpl getTypeAtPosition(int pos)
  {
    return reader.getTypeAtPosition(pos);
  }

  
  /**
   * Continuing into a further buffer is not supported at this level, so asking for one always
   * fails with MARSHAL and COMPLETED_NO.
   */
  public void getNextBuffer()
  {
    throw new MARSHAL("InputStream fragmentation error", 1229125819, CompletionStatus.COMPLETED_NO);
  }

  /**
   * A null aligner is passed, so the reader's alignAndCheck decides how to handle having no
   * aligner.
   */
  public int alignAndCheck(int align, int n)
  {
    return this.alignAndCheck(null, align, n);
  }

  public int alignAndCheck(Aligner aligner, int align, int n)
  {
    return reader.alignAndCheck(aligner, align, n);
  }

  public int availableData(int offset, int align, int n)
  {
    return reader.availableData(offset, align, n);
  }

  /**
   * Growing is refused: needing more input than is present is reported as MARSHAL rather than
   * being satisfied.
   */
  protected void grow(int align, int n)
  {
    throw new MARSHAL("Read beyond end of input stream", 1229125858, CompletionStatus.COMPLETED_NO);
  }

  /**
   * Always throws NO_IMPLEMENT; Java has no primitive type to hold this value.
   */
  public final double read_longdouble()
  {
    throw new NO_IMPLEMENT("long double not implemented (2) - no such type in java", 
      1229124491, 
      CompletionStatus.COMPLETED_MAYBE);
  }

  public final char read_char()
  {
    return reader.read_char();
  }

  /**
   * Returns the raw 16 bits as a signed short, so a wire value of 0xFFFF comes back as -1. Callers
   * that need the unsigned value must mask it with 0xFFFF.
   */
  public final short read_ushort()
  {
    return read_short();
  }

  /**
   * Same bits as read_long, so unsigned values of 2^31 and above come back negative; mask with
   * 0xFFFFFFFFL to widen them.
   */
  public final int read_ulong()
  {
    return read_long();
  }

  public long read_longlong_from_long()
  {
    return reader.read_longlong_from_long();
  }

  /**
   * Same bits as read_longlong, so values of 2^63 and above come back negative.
   */
  public final long read_ulonglong()
  {
    return read_longlong();
  }

  /**
   * Reads four bytes through read_long, so alignment and byte order are handled by the reader,
   * then reinterprets the bits as an IEEE float; for example, 0x3F800000 gives 1.0f.
   */
  public float read_float()
  {
    return Float.intBitsToFloat(read_long());
  }

  /**
   * Reads eight bytes through read_longlong, then reinterprets them as an IEEE double.
   */
  public double read_double()
  {
    return Double.longBitsToDouble(read_longlong());
  }

  /**
   * Passes this wrapper rather than the reader, so the fields of the exception are read through
   * the delegating methods.
   */
  @Override
  public SystemException readSystemException()
  {
    return Utility.readSystemException(this);
  }

  @Override
  public TypeCode read_TypeCode()
  {
    return reader.read_TypeCode();
  }

  @Override
  public Any read_any()
  {
    return reader.read_any();
  }

  public Object fast_readAnyOpt()
  {
    return reader.fast_readAnyOpt();
  }

  public Object readAnyOpt()
  {
    return reader.readAnyOpt();
  }

  public org.omg.CORBA.Object read_Object()
  {
    return reader.read_Object();
  }

  public org.omg.CORBA.Object read_Object(Class clz)
  {
    return reader.read_Object(clz);
  }

  public org.omg.CORBA.Object newObjRef(com.ibm.rmi.IOR iorValue, Class formalClz, Class narrowClz)
  {
    return reader.newObjRef(iorValue, formalClz, narrowClz);
  }

  /**
   * A null class is passed on to the class-taking overload.
   */
  public Object read_abstract_interface()
  {
    return read_abstract_interface(null);
  }

  public Object read_abstract_interface(Class clz)
  {
    return reader.read_abstract_interface(clz);
  }

  @Override
  public Serializable read_value()
  {
    return reader.read_value();
  }

  
  public Serializable fast_read_value()
  {
    return reader.fast_read_value();
  }

  
  public void addToValueCache(Object value)
  {
    reader.addToValueCache(value);
  }

  
  public void addToValueCache(int posn, Object value)
  {
    reader.addToValueCache(posn, value);
  }

  
  public boolean getOldSUID()
  {
    return reader.getOldSUID();
  }

  public boolean getPrevIsChunked()
  {
    return reader.getPrevIsChunked();
  }

  public int getValueIndirection()
  {
    return reader.getValueIndirection();
  }

  public void setValueIndirection(int val)
  {
    reader.setValueIndirection(val);
  }

  public String getRepositoryIDString()
  {
    return reader.getRepositoryIDString();
  }

  
  public Class getValueClass()
  {
    return reader.getValueClass();
  }

  
  public void post_fast_read_value(boolean ignoreEndTag)
  {
    reader.post_fast_read_value(ignoreEndTag);
  }

  
  public void post_fast_read_value2(boolean ignoreEndTag)
  {
    reader.post_fast_read_value2(ignoreEndTag);
  }

  
  /**
   * A null class is passed on to the class-taking overload.
   */
  public Object fast_read_abstract_interface()
  {
    return fast_read_abstract_interface(null);
  }

  
  public Object fast_read_abstract_interface(Class clz)
  {
    return reader.fast_read_abstract_interface(clz);
  }

  
  public Serializable fast_read_value(Class clz)
  {
    return reader.fast_read_value(clz);
  }

  
  public Serializable read_value(Class clz)
  {
    return reader.read_value(clz);
  }

  
  public Serializable read_value(BoxedValueHelper factory)
  {
    return reader.read_value(factory);
  }

  
  public Serializable read_value(Serializable object)
  {
    return reader.read_value(object);
  }

  
  public Serializable read_value(String rep_id)
  {
    return reader.read_value(rep_id);
  }

  
  public void setSerializedFieldsInfo(HashMap moreFieldsInfo)
  {
    reader.setSerializedFieldsInfo(moreFieldsInfo);
  }

  
  public void setDeepCopyMap(IdentityHashMap copyMap)
  {
    reader.setDeepCopyMap(copyMap);
  }

  
  public void start_value()
  {
    reader.start_value();
  }

  
  public void end_value()
  {
    reader.end_value();
  }

  
  public CodeBase getFVDCodeBase()
  {
    return reader.getFVDCodeBase();
  }

  public final char read_wchar()
  {
    return reader.read_wchar();
  }

  public final String read_wstring()
  {
    return reader.read_wstring();
  }

  public final void read_boolean_array(boolean[] value, int offset, int length)
  {
    reader.read_boolean_array(value, offset, length);
  }

  public final void read_char_array(char[] value, int offset, int length)
  {
    reader.read_char_array(value, offset, length);
  }

  public final void read_wchar_array(char[] value, int offset, int length)
  {
    reader.read_wchar_array(value, offset, length);
  }

  public final void read_short_array(short[] value, int offset, int length)
  {
    reader.read_short_array(value, offset, length);
  }

  /**
   * Unsigned shorts share the signed array path; the elements keep their raw bits.
   */
  public final void read_ushort_array(short[] value, int offset, int length)
  {
    read_short_array(value, offset, length);
  }

  public final void read_long_array(int[] value, int offset, int length)
  {
    reader.read_long_array(value, offset, length);
  }

  /**
   * Unsigned longs share the signed array path; the elements keep their raw bits.
   */
  public final void read_ulong_array(int[] value, int offset, int length)
  {
    read_long_array(value, offset, length);
  }

  public final void read_longlong_array(long[] value, int offset, int length)
  {
    reader.read_longlong_array(value, offset, length);
  }

  /**
   * Unsigned long longs share the signed array path; the elements keep their raw bits.
   */
  public final void read_ulonglong_array(long[] value, int offset, int length)
  {
    read_longlong_array(value, offset, length);
  }

  public final void read_float_array(float[] value, int offset, int length)
  {
    reader.read_float_array(value, offset, length);
  }

  public final void read_double_array(double[] value, int offset, int length)
  {
    reader.read_double_array(value, offset, length);
  }

  public final void read_any_array(Any[] value, int offset, int length)
  {
    reader.read_any_array(value, offset, length);
  }

  
  /**
   * Alias that reads the value the same way as read_abstract_interface with no class.
   */
  public Object read_Abstract()
  {
    return read_abstract_interface();
  }

  
  /**
   * Alias for read_value.
   */
  public Serializable read_Value()
  {
    return read_value();
  }

  
  /**
   * The holder's existing array is filled in place; nothing is allocated here, so the caller must
   * set seq.value first.
   */
  public void read_any_array(AnySeqHolder seq, int offset, int length)
  {
    read_any_array(seq.value, offset, length);
  }

  
  public void read_boolean_array(BooleanSeqHolder seq, int offset, int length)
  {
    read_boolean_array(seq.value, offset, length);
  }

  
  public void read_char_array(CharSeqHolder seq, int offset, int length)
  {
    read_char_array(seq.value, offset, length);
  }

  
  public void read_wchar_array(WCharSeqHolder seq, int offset, int length)
  {
    read_wchar_array(seq.value, offset, length);
  }

  
  /**
   * Calls the byte[] overload of read_octet_array, which passes the array to the reader.
   */
  public void read_octet_array(OctetSeqHolder seq, int offset, int length)
  {
    read_octet_array(seq.value, offset, length);
  }

  
  public void read_short_array(ShortSeqHolder seq, int offset, int length)
  {
    read_short_array(seq.value, offset, length);
  }

  
  public void read_ushort_array(UShortSeqHolder seq, int offset, int length)
  {
    read_ushort_array(seq.value, offset, length);
  }

  
  public void read_long_array(LongSeqHolder seq, int offset, int length)
  {
    read_long_array(seq.value, offset, length);
  }

  
  public void read_ulong_array(ULongSeqHolder seq, int offset, int length)
  {
    read_ulong_array(seq.value, offset, length);
  }

  
  public void read_ulonglong_array(ULongLongSeqHolder seq, int offset, int length)
  {
    read_ulonglong_array(seq.value, offset, length);
  }

  
  public void read_longlong_array(LongLongSeqHolder seq, int offset, int length)
  {
    read_longlong_array(seq.value, offset, length);
  }

  
  public void read_float_array(FloatSeqHolder seq, int offset, int length)
  {
    read_float_array(seq.value, offset, length);
  }

  
  public void read_double_array(DoubleSeqHolder seq, int offset, int length)
  {
    read_double_array(seq.value, offset, length);
  }

  
  public void close()
    throws IOException
  {
    reader.close();
  }

  
  public long getBlockLength()
  {
    return reader.getBlockLength();
  }

  
  public void setBlockLength(long blockLength)
  {
    reader.setBlockLength(blockLength);
  }

  
  public void setIsCollocated(boolean value)
  {
    reader.setIsCollocated(value);
  }

  
  public boolean getIsCollocated()
  {
    return reader.getIsCollocated();
  }
  
  /**
   * Final, so subclasses cannot change how callers learn which encoding the stream is using.
   */
  public final boolean isSchemaEnabledForStream()
  {
     return useSchemaForStream;
  }

  
  /**
   * Always refuses Java serialization: it records a NotSerializableException that names the
   * runtime class through FFDC, then throws that exception.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    String thisName = this.getClass().getName();
    NotSerializableException throwable = new NotSerializableException(thisName);
    Trc.ffdc(throwable, CLASS, "writeObject:1188");
    throw throwable;
  }

  public String[] _truncatable_ids()
  {
    return reader._truncatable_ids();
  }

  
  public int available()
    throws IOException
  {
    return reader.available();
  }

  public int mark()
  {
    return reader.mark();
  }

  public void printBuffer()
  {
    reader.printBuffer();
  }

  
  /**
   * Most typed reads in this class end here or in read_longlong, for example read_ulong and
   * read_float.
   */
  public int read_long()
  {
    return reader.read_long();
  }

  
  public long read_longlong()
  {
    return reader.read_longlong();
  }

  public byte read_octet()
  {
    return reader.read_octet();
  }

  
  public void read_octet_array(byte[] value, int offset, int length)
  {
    reader.read_octet_array(value, offset, length);
  }

  
  public short read_short()
  {
    return reader.read_short();
  }

  
  /**
   * The mark argument is the value returned by mark(), and it is interpreted by the reader.
   */
  public void reset(int mark)
  {
    reader.reset(mark);
  }

  
  public void rewind()
  {
    reader.rewind();
  }

  
  int getStreamOffset()
  {
    return reader.getStreamOffset();
  }

  
  void setByteBuffer(byte byteBuffer[])
  {
    reader.setByteBuffer(byteBuffer);
  }

  
  byte[] getByteBuffer()
  {
    return reader.getByteBuffer();
  }

  
  void setStart(int start)
  {
    reader.setStart(start);
  }

  
  int getStart()
  {
    return reader.getStart();
  }

  
  void setSize(int size)
  {
    reader.setSize(size);
  }

  
  void setLittleEndian(boolean littleEndian)
  {
    reader.setLittleEndian(littleEndian);
  }

  
  protected void setOrb(org.omg.CORBA.ORB orb_)
  {
    reader.setOrb(orb_);
  }

  
  void setStreamOffset(int streamOffset)
  {
    reader.setStreamOffset(streamOffset);
  }

  
  public void ignoreReserved()
  {
    reader.ignoreReserved();
  }

  /**
   * Lets callers check whether this stream's reader was created from the given output stream, as
   * the EncoderOutputStream constructor does.
   */
  public boolean wasCreatedFrom(EncoderOutputStream output)
  {
    return reader.wasCreatedFrom(output);
  }

  @Override
  public void setOffset(int byteOffset)
  {
    reader.setOffset(byteOffset);
  }

  public final Object readValueTagOrIndirection()
  {
    return reader.readValueTagOrIndirection();
  }

  public final com.ibm.rmi.io.IIOPInputStream getIOInputStream()
  {
    return reader.getIOInputStream();
  }

  /** The declared class of the value read next (see IDRReader.setOSC). */
  public void setOSC(com.ibm.rmi.io.ObjectStreamClass osc)
  {
    reader.setOSC(osc);
  }

  public final void setMode(byte mode)
  {
    reader.setMode(mode);
  }

  public final byte getMode()
  {
    return reader.getMode();
  }

  public final void end_block()
  {
    reader.end_block();
  }

  public final int read_longInVarint()
  {
    return reader.read_longInVarint();
  }

  public final long read_longlongInVarint()
  {
    return reader.read_longlongInVarint();
  }

  /**
   * The MARSHAL exception and the type code are both passed to the reader; whatever the reader
   * returns is returned to the caller.
   */
  public final Object skipFieldsUsingTypeCode(MARSHAL e, TypeCode tc)
    throws ClassNotFoundException
  {
    return reader.skipFieldsUsingTypeCode(e, tc);
  }

}
