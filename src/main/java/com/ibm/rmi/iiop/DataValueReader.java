package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.DataValueListEntry;
import com.ibm.jtc.orb.map.Value;
import com.ibm.jtc.orb.map.WeakDataValueListEntry;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.BufferHandler;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.Profile;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.ClassInfo;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.JVMVersionCheck;
import com.ibm.rmi.util.LoaderRetriever;
import com.ibm.rmi.util.LoaderRetrieverFactory;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Store;
import com.ibm.rmi.util.TreeStore;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.stub.java.rmi._Remote_Stub;

public abstract class DataValueReader
    implements DataInputStream, ValueInputStream, PartnerVersion
{
    private static final String CLASS = DataValueReader.class.getName();

    final static class PendingReadMarker implements Serializable {
        // For Serialize purpose
         private static final long serialVersionUID = 1L;

        boolean popLudcl = false;
    }

    /**
     * This class maps a remote interface to a stub class.  Used when reading objects from the
     * stream, we cache the class of the local stub so that we don't have to
     * reload it for each instance of a particular remote interface.
     */
    final static class InterfaceClassToStubClassInfoCache
    {
        private static final Map map = new WeakHashMap();
        private static final ReferenceQueue queue = new ReferenceQueue();

        /**
         * Remove any entries from the map based on gc'd caller keys.
         */
        private static void processQueue()
        {
            // poll never blocks and returns null once the queue is empty, which ends the loop.
            final Value value = (Value)queue.poll();

            for (Value v = value; v != null; v = (Value)queue.poll())
            {
                // The referent may already be null here, since it was cleared before the entry was
                // enqueued.
                v.remove(map, ((Reference)v.getKey()).get());
            }
        }

        /**
         *
         * @param interfaceClass Class The interface class, used as the key for this map, so
         * that when it is no longer strongly reachable, the entry will be removed from the map.
         * @param ior com.ibm.rmi.IOR
         * @param codebase String
         * @param typeId String
         * @param reader DataValueReader to get object from ior
         * @return org.omg.CORBA.Object
         */
        static synchronized org.omg.CORBA.Object createNewObjRef(Class interfaceClass, com.ibm.rmi.IOR ior, String codebase, String typeId, DataValueReader reader) {

            ClassLoader streamClassLoader = reader.streamClassLoader;
            // Each interface class maps to a linked list of ClassInfo entries, one per codebase,
            // type id and stream loader combination. The method is static synchronized because the
            // map is shared by every reader.
            DataValueListEntry first = (DataValueListEntry)map.get(interfaceClass);
            DataValueListEntry curr = first;
            ClassInfo info = null;

            while (curr != null) {
                ClassInfo i = (ClassInfo)curr.getData();

                // The first match wins. A null class argument means only codebase, type id and
                // loader take part in the match.
                if (i.matches(null, codebase, typeId, streamClassLoader)) {
                    info = i;
                    break;
                }

                curr = curr.getNext();
            }

            org.omg.CORBA.Object object = null;

            if (info != null) {
                Class stubClass = info.getActualClass();

                // A cached entry can yield no class, for example once it has been collected. Then
                // the code falls through and loads the stub afresh below.
                if (null != stubClass) {
                    object = reader.newObjRef(ior,stubClass,interfaceClass);
                }
            }

            // Stale entries are purged before a new one is chained on, so the head read back just
            // below reflects the purge.
            processQueue();

            if (object == null) {
                // Only a non-null result is cached. A nil IOR gives null and leaves the map
                // unchanged.
                object = reader.newObjRef(ior,null,interfaceClass);
                if (object != null) {
                    Class actualStubClass = object.getClass();

                    info =
                        new ClassInfo(actualStubClass,null,codebase,typeId,streamClassLoader);

                    // All entries for one interface share the head's WeakReference. A new
                    // reference is made only when the list was empty.
                    Reference key = null == first ? new WeakReference(interfaceClass) :
                                                    (Reference)first.getKey();

                    // the queue may have changed the list, so chain onto the current head
                    map.put(interfaceClass,new WeakDataValueListEntry(key,info,(DataValueListEntry)map.get(interfaceClass),actualStubClass,queue));
                }
            }

            return object;
        }
    }

    public static class COLLOCATED_REF_VALUE
        implements java.io.Serializable
    {
        int crossRefPointer;

        public int getCrossRefPointer() {
            return crossRefPointer;
        }
    }

    /**
     * EncoderInputStream which is used to encode the stream.
     */
    protected EncoderInputStream encoderStream;

    /**
     * ORB associated with this DataValueReader.
     */
    protected org.omg.CORBA.ORB orb;

    /**
     * -1 = unknown; This is the char transmission code set used by this stream.
     */
    int tcsChar = -1;

    /**
     * -1 = unknown; This is the wchar transmission code set used by this stream.
     */
    int tcsWChar = -1;

    /**
     * The transmission char code set converter for char.
     */
    TcsToCharConverter tcsCConverter = null;

    /**
     * The transmission char code set converter for wchar.
     */
    TcsToCharConverter tcsWConverter = null;

    /**
     * The singleton empty byte[].
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * <code>true</code> if the input stream is little-endian.
     */
    boolean littleEndian;

    static final String kReadMethod = "read";

    /**
     * Upper limit for the block length.
     */
    static final int maxBlockLength = 0x7fffff00;

    /**
     * This is used to create the pool buffers, so that they are of reasonable size.
     */
    long blockLength = maxBlockLength;

    /**
     * Marker for a value whose read is still pending.
     */
    public static final Serializable PENDING_READ = new PendingReadMarker();

    /**
     * Type ids for which no stub class could be loaded.
     */
    static Set missStubCache = Collections.synchronizedSet(new HashSet());

    // The current store of TCs
    Store typeStore = new TreeStore();

    boolean collocated = false;

    // Map containing cross references
    IdentityHashMap deepCopyMap = new IdentityHashMap();

    // Map class descriptors to their serialized fields info
    HashMap serializedFieldsInfo = new HashMap();

    /**
     * CodeBase reference from the
     * reduced message service context.
     */
    IOR codeBaseServerIOR = null;

    /**
     * CodeBase reference from the
     * reduced message service context (as ByteBuffers).
     */
    WsByteBuffer[] codeBaseServerIORBytes = null;

    /**
     * CodeBase delegate for
     * getting the Java RunTime CodeBase.
     */
    FVDCodeBaseDelegate cbDelegate = null;

    /**
     * End of chunk
     */
    int end_flag = 0;

    /**
     * Current value indirection level.
     */
    int valueIndirection = 0;

    /**
     * <code>true</code> if stream is doing chunking.
     */
    boolean isChunked = false;

   /**
     * <code>true</code> if previous stream was doing chunking.
     */
    boolean prevIsChunked = false;

    /**
     * Indicates that we've just consumed an end-tag of a custom
     * marshal stream.
     */
    boolean customStreamEnd = false;

    /**
     * Level of nesting depth for CustomMarshaling streams.
     */
    int customStreamLevel = 0;

    /**
     * Saved nesting depth levels for resize reads.
     */
    Stack customStreamStack = null;

    /**
     * Cached result of getOldSUID: -1 unknown, 1 old serialVUID
     * computation, 0 current one.
     */
    int oldSUID = -1;

    ValueHandlerImpl valueHandler = null;

    /**
     * Used by read_value to determine if old nesting depth stack
     * is needed
     */
    protected boolean haveCheckedOldNestingDepths;

    protected boolean useOldNestingDepths;

    public static final byte CON_TYPE_UNSPECIFIED = 0x00;
    public static final byte CON_TYPE_CLIENT      = 0x01;
    public static final byte CON_TYPE_SERVER      = 0x02;
    byte connectionType = CON_TYPE_UNSPECIFIED;

    /**
     * GIOP version that client stubs and server ties can
     * use and pass to their delegates
     */
    byte GIOPMajor = 1;
    byte GIOPMinor = 2;

    /**
     * GIOP versions < 1.2 use pre-12 CDR for
     * marshalling scheme.
     */
    boolean preGIOP12_CDR = false;

    /**
     * We want to save possible extra work in finding the
     * partner's GIOP versions.  Once we've cached this info,
     * we shouldn't have to look it up through the connection.
     */
    short partnerMajor = -1;
    short partnerMinor = -1;
    short partnerExtended = -1;

    /**
     * The property-determined format version to marshal RMI general objects
     * and values with.
     */
    byte streamFormatVersion = 0;

    /**
     * Whether the stream may be fragmented.
     */
    boolean fragmentable = false;

    /**
     * Cached value (cracked from CodeBase IOR)
     */
    CodeBase runTimeCodeBase = null;

    /**
     * Used in reading custom values. when just
     * the RepositoryID is read.
     */
    String repositoryIDString = null;

    /**
     * Class of the value being read.
     */
    Class valueClass = null;

    ClassLoader streamClassLoader = null;

    ClassNotFoundException classNotFound = null;

    /* isCollocated is used for finding if this Reader/Writer pair (read from ObjectInput/OutputStream - ObjectStreamClass->Utility->Exceptions is a separate case) is in a collocated call, in which case, our ValueHandler can actually just call back and forth with ObjectStreams rather than cutting the stream.
     */
    boolean isCollocated;

    DataValueReader( EncoderInputStream encoderStream ) {
        this.encoderStream = encoderStream ;
    }

    //////////////////////////////////////////////////////////////////////////
    // Methods from DataStream that must be implemented by subclasses.
    //////////////////////////////////////////////////////////////////////////

    public abstract int get_offset();

    public abstract int getSize();

    public abstract boolean isAtEnd();

    public abstract Interop getInterop();

    public abstract int getValueIndirection();

    public abstract void setValueIndirection(int valueIndirection);

    public abstract void skip(int count);

    public abstract void closeBuffer();

    protected abstract int checkSize(int size);

    boolean isJ9VM = JVMVersionCheck.isIBMJ9VM;

    public int getCharCodeSet() { return tcsChar; }

    public int getWCharCodeSet() { return tcsWChar; }

    /**
     * Dropping the cached converters makes the next getTcsCConverter or getTcsWConverter build one
     * for the new code sets. Passing -1 makes the next getTcsC or getTcsW resolve again from the
     * connection.
     */
    public void setCodeSets( int tcsChar, int tcsWChar ) {
        this.tcsChar = tcsChar ;
        this.tcsWChar = tcsWChar ;
        this.tcsCConverter = null ;
        this.tcsWConverter = null ;
    }

    public int getTcsC() {
        // -1 means not yet resolved. The first call fixes the value for the life of the stream
        // unless setCodeSets resets it.
        if (tcsChar!=-1) {
            return tcsChar;
        }

        Connection connection = getConnection();

        if (connection!=null) {
            tcsChar=connection.getCharCodeSet();
        }
        else {
            tcsChar=65537;
        }

        return tcsChar;
    }

    public int getTcsW() {

         if (tcsWChar!=-1) {
            return tcsWChar;
        }

        Connection connection = getConnection();

        if (connection!=null) {
            tcsWChar=connection.getWCharCodeSet();
            // A zero from the connection is replaced by the ORB's wchar default, but only when
            // that default is non-zero.
            if (tcsWChar==0 && ((ORB)orb).getWCharDefault()!=0) {
                tcsWChar=((ORB)orb).getWCharDefault();
            }
        }
        else {
            tcsWChar=65792;
        }

        // Fall back when the partner sends no wchar code set
        if (tcsWChar == 0
                && PartnerVersionUtil.noWCharCodeset
                    (getPartnerMajor(), getPartnerMinor())) {
            tcsWChar = 65792;
        }

        return tcsWChar;
    }

    public TcsToCharConverter getTcsCConverter() {
        if( tcsCConverter == null ) {
           int tcsC = getTcsC();
           // A zero char code set falls back to the same value used when there is no connection. A
           // zero wchar code set instead fails in getTcsWConverter.
           if (tcsC==0)
             tcsC = 65537;

            tcsCConverter = TcsToCharConverter.getConverter( tcsC );

            // Char data must use a byte-oriented code set, and wchar data must not (see
            // getTcsWConverter).
            if( ! tcsCConverter.isByteOriented() )
                throw new INTERNAL( "non-byte-oriented char code set " + tcsC
                    + " specified", 1229125043,
                        CompletionStatus.COMPLETED_NO);
        }

        return tcsCConverter;
    }

    public TcsToCharConverter getTcsWConverter() {
        if( tcsWConverter == null ) {
           int tcsW = getTcsW();

           if (tcsW==0)
              throw new BAD_PARAM("wchar transmission code not set in service context - Tcs wchar",
                                  1330446359,
                                  CompletionStatus.COMPLETED_NO);

            tcsWConverter = TcsToCharConverter.getConverter( tcsW );

            if( tcsWConverter.isByteOriented() )
                throw new INTERNAL( "byte-oriented wchar code set " + tcsW
                    + " specified", 1229125045,
                        CompletionStatus.COMPLETED_NO);
        }

        return tcsWConverter;
    }

    public org.omg.CORBA.ORB getORB() { return orb; }

    public ORB getOrb() { return (ORB)orb; }

	public org.omg.CORBA.ORB orb() { return orb; }

    //////////////////////////////////////////////////////////////////////////
    // Methods for interfaces DataInputStream, ValueInputStream
    //////////////////////////////////////////////////////////////////////////

    protected int read_longInVarint() {
        return read_long();
    }

    protected long read_longlongInVarint() {
        return read_longlong();
    }

    public boolean getOldSUID()
    {
        // Only set the value if it hasn't been set yet. This way,
        // the set and get methods use the same criteria for
        // deciding if it's an old suid.
        if (oldSUID == -1)
        {
            // The answer is cached, so later calls ignore any change in partner version.
            if(PartnerVersionUtil.useOldSUID(getPartnerMajor(), getPartnerMinor())){
                oldSUID = 1;
            } else {
                    oldSUID = 0;
            }
        }
        return (oldSUID == 1);
    }

    public boolean getPrevIsChunked(){
        return prevIsChunked;
    }


    public String getRepositoryIDString(){
        return repositoryIDString;
    }

    public Class getValueClass(){
        return valueClass;
    }


    //////////////////////////////////////////////////////////////////////////
    // End of interface DataInputStream, ValueInputStream
    //////////////////////////////////////////////////////////////////////////

    // Using the Java TypeCode + new to_DataStream API
	abstract Principal             read_Principal();
	abstract String                peekUserExceptionId();

    /** The following methods should really be merged into DataInputStream
      * eventually.
      */

    /** Implements DataStream.alignAndCheck()
      */
    public abstract int alignAndCheck( Aligner aligner, int size, int num );

    /** Implements DataStream.to_align()
      */
    public abstract void toAlign( Aligner aligner, int size );

    /** Implements DataStream.availableData().
      */
    abstract int availableData( int count, int unused1, int unused2 );

	    abstract long read_longlong_from_long();
    abstract Object fast_readAnyOpt();
    abstract Object readAnyOpt();

    /** Reads an object reference of the expected type.
     */
	abstract org.omg.CORBA.Object read_Object(Class expectedType);
	abstract Object read_abstract_interface(Class expectedType);
    abstract Serializable read_value() ;
    abstract Serializable fast_read_value();
    abstract void addToValueCache( Object obj );
    abstract void addToValueCache( int offset, Object obj );

	abstract void post_fast_read_value(boolean publicFrameUsed);
    abstract void post_fast_read_value2(boolean publicFrameUsed);

	/**
	 * The following methods take the expected type, so that the stream
	 * knows the type belonging to the codebase in the fragments.
	 * Regular read methods may not know the expectedtype.
	 */
	abstract Object fast_read_abstract_interface(Class expectedType);
	abstract Serializable fast_read_value(Class expectedType);
	abstract Serializable read_value(Class expectedType);
	abstract Serializable read_value(BoxedValueHelper factory);
    abstract Serializable read_value(Serializable value);
    abstract Serializable read_value(String repositoryID);
	/**
 	 * @return CodeBase - if there is a RunTime CodeBase in the stream
 	 * otherwise it will return null.
 	 **/
	abstract CodeBase getFVDCodeBase();
    /** Gets the current number of bytes remaining in the current
     * chunk.  This method was added because of special marshaling cases in
     * ClassDesc and the indirection logic in the generated stubs and skels.
     * This method is a utility function and should not be used outside of
     * the ORB except in cases like the two mentioned above.
     */
    protected abstract int getCurrentRemaining();

    /**
     * @return int -- The index of the next read.
     */
    public abstract int getBufferIndex();
    /**
     * @return int -- The start of the buffer.
     */
    public abstract int getBufferStart();
    abstract void read_boolean_array( boolean[] value, int offset, int length );
    abstract void read_char_array( char[] value, int offset, int length );
    abstract void read_wchar_array( char[] value, int offset, int length );
    protected abstract void read_octet_array( byte[] value, int offset, int length );
    abstract void read_short_array( short[] value, int offset, int length );
    abstract void read_long_array( int[] value, int offset, int length );
    abstract void read_longlong_array( long[] value, int offset, int length );
    abstract void read_float_array( float[] value, int offset, int length );
    abstract void read_double_array( double[] value, int offset, int length );
    abstract void read_any_array( org.omg.CORBA.Any[] value, int offset,
                              int length );

    //////////////////////////////////////////////////////////////////////////
    // Methods for interface DataStream
    //////////////////////////////////////////////////////////////////////////


        /**
         * If the buffer came from the bufferpool then release this buffer.
         */
        public abstract void close() throws IOException;

    /** Returns the connection of this stream, or null.
     */
    public abstract Connection getConnection();

    /** Implements DataStream.fast_read_octet()
      */
    public abstract byte fast_read_byte();

    /** Implements DataStream.setEndian().
      */
    public abstract void setEndian( boolean littleEndian );

    /** Implements DataStream.markAndReset()
      */
    protected abstract void reset(int markKey) ;

    protected abstract int mark();

    /**
     * Reset the pointer in the buffer to the beginning.
     */
    protected abstract void rewind();


    protected abstract int available() throws java.io.IOException ;

    protected abstract void printBuffer();

    //////////////////////////////////////////////////////////////////////////
    // DataValueReader specific methods
    //////////////////////////////////////////////////////////////////////////
    public final void consumeEndian() {
        // The flag is read in the current byte order, and only then is the stream switched. True
        // means little-endian.
        littleEndian = read_boolean();

        setEndian( littleEndian );
    }

    /**
     * The partner versions are set before the GIOP version. A value of -1 makes the matching
     * getter look it up lazily from the connection.
     */
    public void setGIOPVersions( byte major, byte minor,
                             short partnerMajor, short partnerMinor, short partnerExtended ) {

        this.partnerMajor = partnerMajor;
        this.partnerMinor = partnerMinor;
        this.partnerExtended = partnerExtended;

        setGIOPVersion(major, minor, false) ;
    }

    public void setGIOPVersion(byte major, byte minor)
    { setGIOPVersion(major, minor, false) ; }

    /**
     * Use this allow fragmentation or not
     */
    public void setGIOPVersion(byte major, byte minor, boolean fragmentable)
    {
        GIOPMajor = major;
        GIOPMinor = minor;

        // GIOP 1.0 and 1.1 use the older CDR rules, and the fragmentable argument is ignored for
        // them.
        if (major==1 && minor<=1) {
            preGIOP12_CDR = true;
            // GIOP 1.1 and earlier never fragment.
            this.fragmentable = false;
        }
        else {
            preGIOP12_CDR = false;
            this.fragmentable = fragmentable;
        }
    }

    /**
     * Set the connection type
     */
    public void setConnectionType( byte connectionType ) {
        this.connectionType = connectionType;
    }

    /**
     * Raise a MARSHAL exception appropriately for the connection type.
     */
    protected void raiseWCharMarshal(String s) {
        // This throws only for the three known connection types. For any other value it only
        // traces and returns normally.
        switch( connectionType ) {
            case CON_TYPE_CLIENT:
                throw new MARSHAL(s, 1330446342,
                                  CompletionStatus.COMPLETED_NO) ;
            case CON_TYPE_SERVER:
                throw new MARSHAL(s, 1330446341,
                                  CompletionStatus.COMPLETED_NO) ;
            case CON_TYPE_UNSPECIFIED:
                throw new MARSHAL(s, 1229125870,
                                  CompletionStatus.COMPLETED_NO) ;
            default:
                ORBRas.orbTrcLogger.trace(4104L,
                                this, "raiseWCharMarshal:713",
                                "Invalid connectionType encountered: " + Integer.toString(connectionType));
                break;
        }
    }

    /**
     * Returns the GIOP major version for this input stream.
     */
    public byte getGIOPMajor()
    { return GIOPMajor; }

    /**
     * Returns the GIOP minor version for this input stream.
     */
    public byte getGIOPMinor()
    { return GIOPMinor; }

    /**
     * Returns the partner's major version, cached from the connection.
     */
    @Override
    public short getPartnerMajor()
    {
        // -1 means not yet looked up. Without a connection, 0 is cached, and the connection is not
        // asked again even if one appears later.
        if (partnerMajor==-1) {
            Connection connection = getConnection();

            if (connection!=null) {
                partnerMajor=connection.getPartnerMajor();
            }
            else {
                // No connection, so default to zero.
                partnerMajor=0;
            }
        }

        return partnerMajor;
    }

    @Override
    public short getPartnerMinor()
    {
        if (partnerMinor==-1) {
            Connection connection = getConnection();

            if (connection!=null) {
                partnerMinor=connection.getPartnerMinor();
            }
            else {
                // No connection, so default to zero.
                partnerMinor=0;
            }
        }

        return partnerMinor;
    }

    @Override
    public short getPartnerExtended()
    {
        if (partnerExtended==-1) {
            Connection connection = getConnection();

            if (connection!=null) {
                partnerExtended=connection.getPartnerExtended();
            }
            else {
                // No connection, so default to zero.
                partnerExtended=0;
            }
        }
        return partnerExtended;
    }

    public byte getStreamFormatVersion()
    {
        // Zero doubles as "unresolved", so with no connection, or a connection reporting 0, the
        // connection is consulted again on every call.
        if (streamFormatVersion==0)
        {
            Connection connection = getConnection();

            if (connection!=null) {
                streamFormatVersion=connection.getStreamFormatVersion();
            }
        }

        return streamFormatVersion;
    }

    public void setCodeBaseRef( IOR codeBaseServerIOR ) {

        this.codeBaseServerIOR = codeBaseServerIOR;
    }

    /**
     * With a connection, the bytes are stored on the connection and this stream's own field stays
     * null, so getCodeBaseRef on this stream will not decode them.
     */
    public void setCodeBaseRefBytes( WsByteBuffer[] codeBaseServerIORBytes ) {
        Connection connection = getConnection();

        if (connection!=null) {
            connection.setCodeBaseRefBytes( codeBaseServerIORBytes, false) ;
        }
        else {
            this.codeBaseServerIORBytes = codeBaseServerIORBytes;
        }
    }


    IOR getCodeBaseRef() {
        // The IOR bytes are decoded at most once. setCodeBaseRef caches the result, so later calls
        // return it directly.
        if (codeBaseServerIOR == null &&
            codeBaseServerIORBytes != null) {

            // Must extract marshaled CodeBase IOR out of service context
            // before returning.
            final byte[] codeBaseServerIORByteArray =
                WsByteBufferUtils.asByteArray( codeBaseServerIORBytes ) ;

            EncoderInputStream codeBaseIS =
                (EncoderInputStream)
                    AccessController.doPrivileged( new PrivilegedAction() {
                        @Override
                        public Object run() {
                            return new EncoderInputStream(orb,
                                codeBaseServerIORByteArray,
                                codeBaseServerIORByteArray.length );
                        }
                    }
                ) ;

            // The encapsulation starts with its byte-order flag, which must be consumed before the
            // IOR can be read.
            codeBaseIS.consumeEndian();

            com.ibm.rmi.IOR cbIOR = new com.ibm.rmi.IOR((ORB)orb);
            cbIOR.read(codeBaseIS);
            Trc.info(cbIOR.stringify(), CLASS, "getCodeBaseRef:843");
            setCodeBaseRef(cbIOR);
        }
        return codeBaseServerIOR;
    }

    /**
     * The class descriptor a field read next is declared with (Serializer.readObject); only the
     * IDR reader uses it.
     */
    void setOSC(com.ibm.rmi.io.ObjectStreamClass osc) {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName());
    }

    public void setClassLoader(ClassLoader streamClassLoader) {
        this.streamClassLoader = streamClassLoader;
    }

    public ClassLoader getClassLoader() {
        return streamClassLoader;
    }

    protected com.ibm.rmi.IOR getIOR() {
        return new com.ibm.rmi.IOR((com.ibm.rmi.ORB)orb);
    }

    /**
     * A nil IOR reads as a null reference. Collocated lookup is tried only when the ORB is this
     * package's ORB type. Otherwise, or when nothing local is found, a remote stub is built over
     * the client subcontract's delegate.
     */
    public org.omg.CORBA.Object newObjRef(com.ibm.rmi.IOR ior, Class stubClass, Class interfaceClass) {
        if (ior.is_nil()) {
            return null;
        }
        else {
            Profile iiop = (Profile)ior.getProfile();
            ObjectKey objectKey = iiop.getObjectKeyObject();

            if (orb instanceof ORB) {
                // create collocated stub, if it exists
                org.omg.CORBA.Object collocatedStub = ((ORB)orb).lookupLocalObject(stubClass,interfaceClass,ior,objectKey);
                if (collocatedStub != null) {
                    return loadLocalStub(collocatedStub, stubClass, interfaceClass, ior);
                }
            }

            Delegate delegate =  (((SubcontractRegistry)((com.ibm.rmi.ORB)orb).getSubcontractRegistry())).getClientSubcontract(ior);
            return loadStub(ior, stubClass, delegate, interfaceClass);
        }
    }

    /**
     * Invoke handlers, dynamic implementations and POA servants skip the compatibility check and
     * go straight to stub loading. Any other local object is returned as is if it already fits. If
     * not, it is unwrapped to the servant behind its delegate.
     */
    protected org.omg.CORBA.Object loadLocalStub(org.omg.CORBA.Object collocatedServant, Class stubClass, Class interfaceClass, IOR ior)
    {
        // First, is collocatedServant an invoke handler or the servant itself?
        if (collocatedServant instanceof org.omg.CORBA.portable.InvokeHandler ||
            collocatedServant instanceof org.omg.CORBA.DynamicImplementation ||
            collocatedServant instanceof org.omg.PortableServer.Servant) {
            ; // fall through
        }
        else {
            // Return the object itself if it already matches the stub
            // class or is compatible with the interface class.
            if (collocatedServant.getClass() == stubClass ||
                ClassInfo.isCompatible(collocatedServant.getClass(), interfaceClass, streamClassLoader)) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L,
                        this, "loadLocalStub:938",
                        "returning compatible stub:"+collocatedServant.getClass().getName() +
                        ", CL:"+collocatedServant.getClass().getClassLoader());
                }
                return collocatedServant;
            }

            // This assumes the object's delegate is the ORB's own Delegate type. Any other
            // delegate fails the cast with ClassCastException.
            collocatedServant = (org.omg.CORBA.Object)(((com.ibm.CORBA.iiop.Delegate)((ObjectImpl)collocatedServant)._get_delegate()).getCorbaServant());
        }

        org.omg.CORBA.Object stub = Utility.loadStub(collocatedServant,stubClass,interfaceClass, ior.getCodebase(), false);
        if (null != stub) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                    this, "loadLocalStub:964",
                    "returning stub:"+stub.getClass().getName() +
                    ", CL:"+stub.getClass().getClassLoader());
            }
            return stub;
        }

        // A Tie cannot be handed out in place of a stub, so this fails with MARSHAL. Other
        // servants are returned unwrapped.
        if (collocatedServant instanceof Tie) { // no stub for a Tie, so fail
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                    this, "loadLocalStub:973",
                    "failed to load stub, throwing MARSHAL");
            }
            RuntimeException ex =
                new MARSHAL("Read Object Exception (2)",
                            1229125828,
                            CompletionStatus.COMPLETED_NO);
            throw ex;
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                this, "loadLocalStub:989",
                "failed to load stub, returning IDL servant:"+collocatedServant.getClass());
        }
        return collocatedServant;
    }

    protected ObjectImpl loadStub(com.ibm.rmi.IOR ior, Class stubClass, Delegate delegate, Class interfaceClass)
    {
        ObjectImpl stub = null;
        String id = null;

        if (stubClass != null) {
            try {
                stub = newStub(stubClass,delegate);
            }
            catch (Throwable exception) {
                // ThreadDeath is rethrown so a stopped thread is never turned into a MARSHAL.
                if (exception instanceof ThreadDeath) {
                    throw(ThreadDeath)exception;
                }
                if (exception instanceof ClassNotFoundException) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                            CLASS, "loadStub:1456", exception.toString());
                    }
                }
                else if (exception instanceof Exception) {
                    ORBRas.orbTrcLogger.exception(4104L,
                        CLASS, "loadStub:1461", (Exception) exception);
                }
                else {
                    ORBRas.orbTrcLogger.trace(4104L,
                        CLASS, "loadStub:1465", exception.toString(), exception);
                }
                // When a stub class was supplied, any failure to build it is fatal. Nothing is
                // added to the miss cache on this path.
                MARSHAL ex =
                    new MARSHAL("READ_OBJECT_EXCEPTION (1) for stub class "+stubClass,
                                1229125827,
                                CompletionStatus.COMPLETED_NO);
                throw ex;
            }
        }
        else {
            id = ior.getTypeId();

            // This is checked before any class loading. A type id that failed once, or an empty
            // one, goes straight to the generic stub below, as does every id when DynamicStubs
            // is "always" (narrow then gives the dynamic proxy stub).
            if (!missStubCache.contains(id) && id.length() > 0
                && !(orb instanceof ORB && ((ORB) orb).forceProxyStubs())) {
                try {
                    stubClass = Utility.loadStubClass( id, ior.getCodebase(), interfaceClass, streamClassLoader);
                    stub = newStub(stubClass,delegate);
                }
                catch (Throwable exception) {
                    if (exception instanceof ThreadDeath) {
                        throw(ThreadDeath)exception;
                    }
                    if (exception instanceof ClassNotFoundException) {
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger.trace(8208L,
                                CLASS, "loadStub:1046", exception.toString());
                        }
                    }
                    else if (exception instanceof Exception) {
                        ORBRas.orbTrcLogger.exception(4104L,
                            CLASS, "loadStub:1050", (Exception) exception);
                    }
                    else {
                        ORBRas.orbTrcLogger.trace(4104L,
                            CLASS, "loadStub:1054", exception.toString(), exception);
                    }
                    // The miss cache is static, so one failure suppresses further load attempts
                    // for this type id in every reader. Only a ClassNotFoundException is traced
                    // quietly; other failures are logged as errors but cached the same way.
                    missStubCache.add(id);
                }
            }
        }

        if (stub == null) {
            // fall back to a generic stub
            if (id != null && id.startsWith("RMI:"))
                stub = new _Remote_Stub();
            else
                stub = new _ObjectStub();
            stub._set_delegate(delegate);
        }

        return stub;
    }

    /**
     * The parameter list for that Delegate constructor.
     */
    private static java.lang.Class[] delegateParamTypes = { Delegate.class };
    /**
     * Remote stubs must have a public no-arg constructor, and any failure propagates to the
     * caller.
     */
    protected static ObjectImpl newStub(Class stubClass, Delegate delegate) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException    {
        // _Remote_Stub
        if (java.rmi.Remote.class.isAssignableFrom(stubClass)) {
            ObjectImpl stub = (ObjectImpl)stubClass.newInstance();
            stub._set_delegate(delegate);
            return stub;
        }
        else {
            try {
                ObjectImpl stub = (ObjectImpl)stubClass.newInstance();
                stub._set_delegate(delegate);
                return stub;
            }catch (Throwable ex) {
                if (ex instanceof java.lang.ThreadDeath) {
                    throw(java.lang.ThreadDeath) ex;
                }
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                        CLASS, "newStub:1118", ex.toString());
                }
                // This is the fallback for stubs that only offer a constructor taking a Delegate.
                // If this also fails, the reflection exception propagates to loadStub, which turns
                // it into MARSHAL.
                return (ObjectImpl)stubClass.getConstructor(delegateParamTypes).newInstance((Object [])new Delegate[] { delegate });
            }
        }
    }

    public void setSerializedFieldsInfo(HashMap serializedFieldsInfo) {
        this.serializedFieldsInfo = serializedFieldsInfo;
    }

    /**
     * The given map itself is stored, not a copy, so the caller and this stream share
     * cross-reference entries by object identity.
     */
    public void setDeepCopyMap(IdentityHashMap deepCopyMap) {
        this.deepCopyMap = deepCopyMap;
    }

    private static String _id = "IDL:omg.org/CORBA/DataInputStream:1.0";

    private static String[] _ids = { _id };

    /**
     * The same static array is returned on every call, so callers must not modify it.
     */
    @Override
    public String[] _truncatable_ids() {
        return _ids;
    }

    protected boolean useOldNestingDepths()
    {
        // This is computed once per stream from the partner version, like getOldSUID.
        if (!haveCheckedOldNestingDepths)
        {
            useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(getPartnerMajor(), getPartnerMinor());

            haveCheckedOldNestingDepths = true;
        }

        return useOldNestingDepths;
    }

    /**
     * The blocklength is used to set the size of the buffers in the buffer pool
     */
    public long getBlockLength() {
        return blockLength;
    }

    /**
     * set the block length for this ORB, this is used to modify the size of the buffers being
     * pulled from the buffer pool.
     */
    public void setBlockLength(long blockLength) {
        this.blockLength = blockLength;
    }

    /**
     * This method sets whether or not the stream is collocated.
     * This must be set to true for collocated streams.
     */
    public void setIsCollocated(boolean isCollocated) {
        this.isCollocated = isCollocated;

    }

    public boolean getIsCollocated() {
        return this.isCollocated;
    }
    /**
     * Per-thread stack, so nested reads on different threads never see each other's loaders.
     */
    protected static ThreadLocal<Stack<LUDCLWrapper>> threadLocalStack = new ThreadLocal<Stack<LUDCLWrapper>>(){
        @Override
        protected Stack<LUDCLWrapper> initialValue() {
            return new Stack<LUDCLWrapper>();
        }
    };

    // Need to keep depth of stack calls, so that we know when to increment the stack and decrement the stack
    // As readValue can be called recursively, by just checking the stack, we cannot, as for example, if its at the same level of depth
    // that the stack was pushed on, which case, do not pop it
    private static ThreadLocal<Integer> recurseCounter =
        new ThreadLocal<Integer>(){
            @Override
            protected Integer initialValue() {
                // Each thread starts at depth 0.
                return new Integer(0);
            }
     };

    public static ClassLoader peekLUDCL() {
        // This counts as entering one more level. It must be balanced by popLUDCL, which
        // decrements.
        incrementRecursiveCallCounter();
        return peekLUDCLNoIncrement();
    }

    public static ClassLoader peekLUDCLNoIncrement() {
        Stack<LUDCLWrapper> stack = threadLocalStack.get();
        // Returns null when nothing has been pushed on this thread.
        return stack.empty() ? null : stack.peek().getLudcl();
    }

    public static int incrementRecursiveCallCounter() {
        int counter = recurseCounter.get().intValue();
        recurseCounter.set(Integer.valueOf(++counter));
        return counter;
    }

    public static int decrementRecursiveCallCounter() {
        int counter = recurseCounter.get().intValue();
        recurseCounter.set(Integer.valueOf(--counter));
        return counter;
    }

    /**
     * Pop the last LUDCL if we are at the same level of recursive depth
     */
    public static ClassLoader popLUDCL() {
        ClassLoader loader = null;
        Stack<LUDCLWrapper> stack = threadLocalStack.get();
        // Because we're looking to pop an element from the stack only if we were the depth call from that push, we need to know the recursive depth
        if (!stack.empty() && stack.peek().getRecursiveCount() == recurseCounter.get().intValue()) {
            loader = stack.pop().getLudcl();
        }
        // The counter drops even when nothing was popped, so every peekLUDCL and every counting
        // push must be matched by exactly one popLUDCL. Otherwise the depth drifts for the rest of
        // the thread's life.
        decrementRecursiveCallCounter();
        return loader;
    }

    /**
     * Despite the name, this also decrements the counter, but only when the stack is non-empty. On
     * an empty stack both the stack and the counter are left as they are.
     */
    public static ClassLoader popLUDCLNoDecrement() {
        ClassLoader loader = null;
        Stack<LUDCLWrapper> stack = threadLocalStack.get();
        // Because we're looking to pop an element from the stack only if we were the depth call from that push, we need to know the recursive depth
        if (!stack.empty()) {
            if(stack.peek().getRecursiveCount() == recurseCounter.get().intValue() ){
               loader = stack.pop().getLudcl();
            }
            decrementRecursiveCallCounter();
        }
        return loader;
    }

    /**
     * Push the current LUDCL onto the stack
     * @param nestedCallHack
     */
    public static void pushLUDCL(ClassLoader ludcl, boolean nestedCallHack) {
        Stack<LUDCLWrapper> stack = threadLocalStack.get();
        // A hack because ReadValue can be called recursively, for static objects like enums
        // The idea is to only insert the call immediately after the first call, and not
        // for the child calls. For example, in this case, just pop after 1-> A
        //               1 -> Call readValue on enum -> call readObjectDelegate -> readValue can 2 -> A
        if (nestedCallHack) incrementRecursiveCallCounter();
        // The entry records the depth at push time. That depth is what popLUDCL compares against,
        // so it must be taken after any increment above.
        stack.push(new LUDCLWrapper(ludcl, recurseCounter.get().intValue()));

    }

    /**
     * This wrapper class deals with a LUDCL and its recursive count.
     * This is a pair entry into the stack.
     */
    private static class LUDCLWrapper {
        private ClassLoader ludcl;
        private int recursiveCount;

        public LUDCLWrapper(ClassLoader ludcl, int recursiveCount) {
            this.ludcl = ludcl;
            this.recursiveCount = recursiveCount;
        }

        public ClassLoader getLudcl() {
            return this.ludcl;
        }

        public int getRecursiveCount() {
            return this.recursiveCount;
        }
    }

    /**
     * Find the latest user-defined class loader in java stack on
     * how ObjectInputStream class in java.io does it
     */
     private static final LoaderRetriever latestLoaderRetriever =
                AccessController.doPrivileged(LoaderRetrieverFactory.ACCESS_ACTION).getLatest();

     public static ClassLoader latestUserDefinedLoader() {
                return latestLoaderRetriever.getUserDefinedLoader();
     }

    /**
     * In this base class these operations always throw NO_IMPLEMENT. Only subclasses that override
     * them support them.
     */
    public boolean wasCreatedFrom(EncoderOutputStream source) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }
    com.ibm.rmi.io.IIOPInputStream getIOInputStream() { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }
    Object readValueTagOrIndirection() { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }
    public void setOffset(int offset) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }
    /**
     * The defaults here do nothing, and getMode always reports 1. Subclasses may override them.
     */
    void setMode(byte mode) { };
    byte getMode() { return 1; };
    void end_block() { }

    private static final long serialVersionUID = 0L;
    int getStreamOffset() { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }
    void setStreamOffset(int offset) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }
    void setByteBuffer(byte [] byteBuffer) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }
    byte [] getByteBuffer() { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    void setStart(int start) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }
    void setSize(int size) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }
    protected void setLittleEndian(boolean littleEndian) { this.littleEndian = littleEndian; }

    protected void setOrb(org.omg.CORBA.ORB orb) {
        this.orb=orb;
    }

    public void addTypeAtPosition(TypeCodeImpl tc, int offset) {
        typeStore.add(offset, tc);
    }

    /**
     * Returns null when no type code was recorded at this offset. The miss is only reported
     * through ffdc.
     */
    public TypeCodeImpl getTypeAtPosition(int offset) {
        TypeCodeImpl tc = null;

        try {
            tc = (TypeCodeImpl)typeStore.get(offset);
        }
        catch (Store.NoSuchElementException nsee) {
    		Trc.ffdc(nsee, CLASS, "getTypeAtPosition:1452");
        }

        return tc;
    }

    Store getTypeStore() {
        return typeStore;
    }

    int getStart() { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    void setBufferIndex(int bufferIndex) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    void ignoreReserved() { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    public BufferHandler getBufferHandler() { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    public BufferHandler setDataHandler(BufferHandler dataHandler) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    public void addNextBuffer(WsByteBuffer[] next) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    public Object getData() { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    public void setConnection(final Connection connection) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    public int alignAndCheck(int size, int numBytes) { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    public void unsetDataHandler() { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

    /**
     * Serialising a reader always fails with NotSerializableException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        NotSerializableException nse = new NotSerializableException(this.getClass().getName());
    	Trc.ffdc(nse, CLASS, "writeObject:1392");
        throw nse;
    }

    public ClassNotFoundException getClassNotFound() { return classNotFound; }

    public void setClassNotFound(ClassNotFoundException cnfe) {  classNotFound = cnfe; }

    Object skipFieldsUsingTypeCode(MARSHAL nse, TypeCode tc) throws ClassNotFoundException { throw new NO_IMPLEMENT("Not implemented for " + this.getClass().getName()); }

}
