/*
 * Decodes CDR data held in a byte array: primitives with alignment and byte order, narrow and wide
 * strings through code-set converters, object references turned into stubs, and RMI or IDL value
 * types with chunks, end tags and indirections. Every primitive read passes through alignAndCheck,
 * which pads the index relative to start, opens the next chunk when the current one ends, and
 * calls getNextBuffer or grow when the buffer runs dry. Value reading shares per-stream state:
 * valueCache, repositoryIdCache and codebaseCache resolve -1 indirections by stream offset, while
 * blockLength, isChunked and end_flag track the open chunk and nesting depth. setGIOPVersion
 * should be called before reading, since it selects the pre-1.2 wchar and wstring layouts and
 * whether more fragments may follow. Static caches, shared by all streams, remember stub classes
 * per expected interface and repository ids whose stubs failed to load.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.PrincipalImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.CacheTable;
import com.ibm.rmi.util.JDKClassLoader;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.rmi.CORBA.ValueHandler;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Reader over one buffer of CDR data; the offset, start and index fields together define both the
 * alignment origin and the stream position reported by get_offset.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream implements DataInputStream, PartnerVersion, TransientAllocation {

	/**
	 * Used as the logging source name where no instance is available, as in
	 * latestUserDefinedLoader.
	 */
	static final String thisClassName = "com.ibm.rmi.iiop.CDRInputStream";

	/**
	 * Name of the static method that readBoxedIDLEntity looks up on a generated Helper class.
	 */
	private static final String kReadMethod = "read";

	/**
	 * Equals 0x7fffff00. It marks blockLength as having no open chunk, and skipToEndOfValue treats
	 * any long at or above it as the start tag of a nested value rather than a chunk length.
	 */
	private static final int maxBlockLength = Integer.MAX_VALUE - 255;

	/**
	 * Set by a constructor or by consumeEndian; read_short, read_long, read_wchar and read_wstring
	 * all consult it for every multi-byte value.
	 */
	protected boolean littleEndian;
	/**
	 * Absolute index into buf of the next byte to read; mark and reset save and restore exactly
	 * this value.
	 */
	protected int index;
	protected int size;
	/**
	 * Added to index - start in get_offset, so a stream that starts partway through a buffer, or
	 * that has been rewound, still reports positions in the enclosing stream's numbering.
	 */
	protected int offset;
	protected byte[] buf;
	protected org.omg.CORBA.ORB orb;
	/**
	 * -1 means the code set is not yet resolved; getTcsC and getTcsW fill these lazily from the
	 * connection, and setCodeSets may overwrite them.
	 */
	protected int tcsChar = -1;
	protected int tcsWChar = -1;
	/**
	 * Built on first use from the code sets and cleared by setCodeSets, so a change of code set
	 * takes effect on the next char read.
	 */
	protected TcsToCharConverter tcsCConverter = null;
	protected TcsToCharConverter tcsWConverter = null;
	/**
	 * Maps the stream offset of each decoded value's tag to the value, so a later -1 indirection
	 * that points at that offset returns the same instance.
	 */
	private Hashtable valueCache = null;
	/**
	 * Keyed by expected interface Class; each entry heads a chain of StubInfo nodes linked through
	 * next, one per distinct codebase, repository id and class-loader pair.
	 */
	private static Hashtable interfaceToStubCache = new Hashtable();
	/**
	 * Repository ids whose stub class failed to load; loadStub skips them afterwards, for every
	 * stream in the process.
	 */
	private static Set missStubCache = Collections.synchronizedSet(new HashSet());
	/**
	 * TypeCodes by position for TypeCode indirection; the encapsulation constructor shares this
	 * same table with its parent.
	 */
	private Hashtable typeMap = null;
	private CacheTable repositoryIdCache = null;
	private CacheTable codebaseCache = null;
	/**
	 * Absolute index in buf where the open chunk ends, or maxBlockLength when no chunk is open.
	 */
	protected long blockLength = maxBlockLength; // Max chunk/block size
	private Class expectedType = null;
	/**
	 * The end tag expected for the value now being read: it drops by one per nested level, so the
	 * first chunked value expects -1 and a value nested in it expects -2.
	 */
	private int end_flag = 0;
	/**
	 * Tag offset of the value being built by a factory or helper; read_value(Serializable) caches
	 * the new instance under it before its fields are read.
	 */
	private int valueIndirection = 0;
	/**
	 * Stream offset of the length field of the last string read by readStringOrIndirection with
	 * mustAlloc, which lets read_repositoryId and read_codebase_URL record where each string
	 * began.
	 */
	private int stringIndirection = 0;
	private boolean isChunked = false;
	private ValueHandler valueHandler = null;
	private Connection conn = null;
	/**
	 * Defaults to GIOP 1.2 encoding until setGIOPVersion says otherwise.
	 */
	private byte GIOPMajor = (byte)1;
	private byte GIOPMinor = (byte)2;
	private boolean preGIOP12_CDR = false;
	/**
	 * Looked up once, with privileges; it may be null, which latestUserDefinedLoader checks before
	 * invoking it.
	 */
	private static Method latestLoaderMethod = (Method) AccessController.doPrivileged(new PrivilegedAction() {
		public Object run() {
			return JDKClassLoader.getMethodLatestUserDefinedLoader();
		}
	});

	/**
	 * True when running out of data means a further fragment should be fetched through
	 * getNextBuffer; false makes alignAndCheck call grow instead.
	 */
	protected boolean fragmentable = true;
	/**
	 * Set by peek_string, which makes the next readStringOrIndirection return peekedString without
	 * consuming anything.
	 */
	private boolean peeked = false;
	private String peekedString;
	protected int start = 0;

	/**
	 * Zero means unknown; the getters below ask the connection while the value stays zero.
	 */
	private short partnerMajor;
	private short partnerMinor;
	private short partnerExtended;

	private static String _id = "IDL:omg.org/CORBA/DataInputStream:1.0";
	private static String[] _ids = { _id };

	/**
	 * Memo for useOldNestingDepths, which decides whether end_flag moves for every value or only
	 * for chunked ones.
	 */
	protected boolean haveCheckedOldNestingDepths;
	protected boolean useOldNestingDepths;

	// lazily resolved classes
	static Class objectImplClass;
	static Class remoteClass;
	static Class delegateClass;
	static Class idlEntityClass;
	static Class inputStreamClass;
	static Class streamableValueClass;
	static Class customValueClass;
	static Class valueBaseClass;

	public CDRInputStream() {
	}

	/**
	 * Assumes big-endian data until consumeEndian or another constructor says otherwise.
	 */
	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size) {
		this(orb, buf, size, false);
	}

	/**
	 * Storing the connection lets getConnection return it without the stream having to be an
	 * IIOPInputStream.
	 */
	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, Connection s) {
		this(orb, buf, size, false);
		this.conn = s;
	}

	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, boolean littleEndian) {
		this.orb = orb;
		this.littleEndian = littleEndian;
		this.size = size;
		this.buf = buf;
		offset = 0;
	}

	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, int tcsChar, int tcsWChar) {
		this(orb, buf, size, false, tcsChar, tcsWChar);
	}

	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, boolean littleEndian, int tcsChar, int tcsWChar) {
		this(orb, buf, size, littleEndian);
		setCodeSets(tcsChar, tcsWChar);
	}

	/**
	 * Shares the same byte array and position but starts with empty value, repository id, codebase
	 * and type caches and no open chunk; the code sets are copied while the converters are rebuilt
	 * lazily.
	 */
	public CDRInputStream(CDRInputStream original) {
		littleEndian = original.littleEndian;
		index = original.index;
		size = original.size;
		buf = original.buf;
		orb = original.orb;
		conn = original.conn;
		offset = original.offset;
		start = original.start;

		setGIOPVersion(original.GIOPMajor, original.GIOPMinor);
		setCodeSets(original.tcsChar, original.tcsWChar);
	}

	/**
	 * Opens an encapsulation of encapsLen bytes. If those bytes lie wholly in the parent's buffer,
	 * the new stream shares that buffer with start set at the encapsulation's first byte and the
	 * parent skips past it; for example parent index 100 and encapsLen 20 give a new size of 120,
	 * start and index of 100, and a parent index of 120. Otherwise the bytes are copied, possibly
	 * across fragments, into a private buffer. In both cases offset is chosen so that get_offset
	 * at the first byte equals the parent's stream offset of that byte.
	 */
	public CDRInputStream(CDRInputStream original, int encapsLen) {
		this(original.getORB(), original.buf, original.mark() + encapsLen);

		if (original.index + encapsLen <= original.size) {
			start = original.index;
			index = start;
			offset = original.get_offset();
			// setOffset moves the parent's absolute index, here past the encapsulation.
			original.setOffset(original.mark() + encapsLen);
		} else {
			littleEndian = original.littleEndian;
			buf = new byte[encapsLen];
			original.read_octet_array(buf, 0, encapsLen);

			start = 0;
			index = start;
			size = encapsLen;
			// The parent's offset is now past the copied bytes, so subtracting encapsLen gives the
			// stream offset of the first copied byte, which is what get_offset reports at index 0.
			offset = original.get_offset() - encapsLen;
		}
		typeMap = original.getTypeMap();
		setGIOPVersion(original.GIOPMajor, original.GIOPMinor);
	}

	/**
	 * GIOP 1.0 and 1.1 use the older encodings: a wchar is a fixed two bytes aligned on 2, a
	 * wstring length counts characters including a terminating null, and fragments are not
	 * expected, so reading past the end goes to grow. Any other version uses the octet-prefixed
	 * wchar and the byte-counted wstring.
	 */
	public void setGIOPVersion(byte major, byte minor) {
		GIOPMajor = major;
		GIOPMinor = minor;

		if ((GIOPMajor == (byte)1) && (GIOPMinor <= (byte)1)) {
			this.preGIOP12_CDR = true;
			fragmentable = false;
		} else {
			this.preGIOP12_CDR = false;
			fragmentable = true;
		}
	}

	/**
	 * Ignored for pre-1.2 streams, which must stay non-fragmentable.
	 */
	protected void setFragmented(boolean f) {
		if (!preGIOP12_CDR)
			fragmentable = f;
	}

	public byte getGIOPMajor() {
		return GIOPMajor;
	}

	public byte getGIOPMinor() {
		return GIOPMinor;
	}

	///////////////////////////////////////////
	//
	// com.ibm.rmi.util.PartnerVersion interface
	//
	///////////////////////////////////////////

	public void setPartnerVersion(short major, short minor) {
		partnerMajor = major;
		partnerMinor = minor;
	}

	/**
	 * A result of zero is not cached, so the connection is asked again on each call until it
	 * reports a non-zero value; without a PartnerVersion connection the result remains 0.
	 */
	public short getPartnerMajor() {
		if (partnerMajor == 0) {
			Connection sock = getConnection();
			if ((sock != null) && sock instanceof PartnerVersion)
				partnerMajor = ((PartnerVersion) sock).getPartnerMajor();
		}

		return partnerMajor;
	}

	public short getPartnerMinor() {
		if (partnerMinor == 0) {
			Connection sock = getConnection();
			if ((sock != null) && sock instanceof PartnerVersion)
				partnerMinor = ((PartnerVersion) sock).getPartnerMinor();
		}

		return partnerMinor;
	}

	public void setPartnerExtended(short extendedValue) {
		partnerExtended = extendedValue;
	}

	public short getPartnerExtended() {
		if (partnerExtended == 0) {
			Connection sock = getConnection();
			if ((sock != null) && sock instanceof PartnerVersion)
				partnerExtended = ((PartnerVersion) sock).getPartnerExtended();
		}

		return partnerExtended;
	}

	///////////////////////////////////////////

	public void setCodeSets(int tcsChar, int tcsWChar) {
		this.tcsChar = tcsChar;
		this.tcsWChar = tcsWChar;

		tcsCConverter = null;
		tcsWConverter = null;
	}

	public int getCharCodeSet() {
		return tcsChar;
	}

	public int getWCharCodeSet() {
		return tcsWChar;
	}

	public org.omg.CORBA.ORB getORB() {
		return orb;
	}

	/**
	 * A fresh, empty IOR is made for each object reference; read_Object fills it from the stream.
	 */
	protected IOR getIOR() {
		return new IOR((com.ibm.rmi.ORB) orb);
	}

	/**
	 * Keys are positions, so a second type stored at the same position replaces the first.
	 */
	public void addTypeAtPosition(TypeCodeImpl type, int pos) {
		if (typeMap == null)
			typeMap = new Hashtable(16);

		typeMap.put(new Integer(pos), type);
	}

	public TypeCodeImpl getTypeAtPosition(int pos) {
		if (typeMap == null)
			return null;
		else
			return (TypeCodeImpl) typeMap.get(new Integer(pos));
	}

	private Hashtable getTypeMap() {
		if (typeMap == null) {
			typeMap = new Hashtable(16);
		}

		return typeMap;
	}

	/**
	 * Compares array identity, so it is true only when the output stream's buffer is this very
	 * array; a non-null os that is not this package's CDROutputStream makes the cast throw
	 * ClassCastException.
	 */
	public boolean wasCreatedFrom(com.ibm.CORBA.iiop.CDROutputStream os) {
		if (os != null && ((CDROutputStream) os).getBuffer() == buf)
			return true;
		else
			return false;
	}

	/**
	 * Uses the copy constructor, so the duplicate reads the same bytes from the same position but
	 * with independent caches.
	 */
	public com.ibm.CORBA.iiop.CDRInputStream dup() {
		return new CDRInputStream(this);
	}

	final int alignAndCheck(int align, int n) {
		return alignAndCheck(align, n, align);
	}

	/**
	 * Returns how many whole elements of eltSize can be read now, after aligning. First, if the
	 * open chunk ended exactly here, the next chunk is started. The index is padded relative to
	 * start, which needs align to be a power of two: start 0, index 13 and align 8 give partial 5
	 * and a new index of 16. If not even one element fits, a new fragment or a larger buffer is
	 * obtained. The count is then cut to what the buffer holds: n 10, eltSize 2 and 7 bytes left
	 * return 3, and callers loop for the rest.
	 */
	final int alignAndCheck(int align, int n, int eltSize) {
		int toRead = n;

		if (blockLength == index) {
			blockLength = maxBlockLength; // Max chunk/block size
			start_block();
		}

		if (align > 1) {
			int partial = (index - start) & (align - 1); // bytes past the last alignment boundary
			if (partial != 0)
				this.index += (align - partial); // align index, so could be beyond size
		}

		// A zero count only aligns, with no check against size.
		if (n == 0)
			return 0;

		/* Assume we're already aligned and index beyond the size before we start */
		if ((index + eltSize) > size) {
			if (fragmentable) {
				// foo remembers the old index so that an open chunk's end can be moved into the
				// new buffer's numbering.
				int foo = index;
				getNextBuffer();
				/* Read the length */
				read_long();
				// Keeps the remaining chunk length the same: an end of 120 with foo at 110 leaves
				// 10 bytes, so a new index of 12 gives an end of 22.
				if (blockLength != maxBlockLength)
					blockLength = blockLength - foo + index;
			} else
				/* We want to grow the buffer (and optionally change its ref) */
				grow(align, n);
		}

		/* check if there is insufficient bytes for required eltSize */
		if ((index + n) > size)
			toRead = size - index;

		return (toRead - toRead % eltSize) / eltSize;
	}

	/**
	 * Reaching this means a fragment was needed but none can be supplied; it always throws
	 * MARSHAL.
	 */
	public void getNextBuffer() {
		throw new MARSHAL("InputStream fragmentation error", 1229125819, CompletionStatus.COMPLETED_NO);
	}

	/**
	 * Reaching this means the data ran out on a non-fragmentable stream; it always throws MARSHAL.
	 */
	protected void grow(int align, int n) {
		throw new MARSHAL("Read beyond end of input stream", 1229125858, CompletionStatus.COMPLETED_NO);
	}

	/**
	 * Despite the name this sets the absolute buffer index, not the get_offset value; the
	 * encapsulation constructor passes mark() + encapsLen.
	 */
	public void setOffset(int i) {
		index = i;
	}

	/**
	 * Reads the byte-order octet; any non-zero value selects little-endian for all later
	 * multi-byte reads.
	 */
	public final void consumeEndian() {
		littleEndian = read_boolean();
	}

	public final double read_longdouble() {
		throw new NO_IMPLEMENT("long double not implemented (2) - no such type in java", 1229124491, CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Any non-zero octet is true, not only 1.
	 */
	public final boolean read_boolean() {
		byte b = read_octet();
		if (b == 0)
			return false;
		else
			return true;
	}

	/**
	 * Consumes exactly one octet, so only the first char the converter produces is returned.
	 */
	public final char read_char() {
		alignAndCheck(1, 1);
		byte[] octet = new byte[1];
		octet[0] = buf[index++];
		char [] c = getTcsCConverter().convertFromByte(octet);
		return c[0];
	}

	/**
	 * The converter is fetched first, so a missing wchar code set fails before any bytes are
	 * consumed.
	 */
	public final char read_wchar() {
		TcsToCharConverter cv = getTcsWConverter();

		byte wcSize;
		if (preGIOP12_CDR) {
			wcSize = 2;
			alignAndCheck(2, 2);
		} else
			wcSize = read_octet();

		// A size larger than the code set allows is rejected before any character bytes are read.
		if (wcSize > cv.getMaxBytesPerChar()) {
			throw new MARSHAL("wchar length exceeds expected max octets per char", 1229125824, CompletionStatus.COMPLETED_NO);
		} else {
			// Each char takes two bytes, assembled in the stream's byte order; big-endian bytes 00
			// 41 give 0x0041.
			char[] wc = new char[wcSize / 2];

			for (int i = 0; i < wc.length; i++) {
				int byte1 = read_octet() & 0xFF;
				int byte2 = read_octet() & 0xFF;
				if (this.littleEndian)
					wc[i] = (char) ((byte2 << 8) | byte1);
				else
					wc[i] = (char) ((byte1 << 8) | byte2);
			}

			return cv.convertFromChar(wc, this.littleEndian)[0];
		}
	}

	public final byte read_octet() {
		alignAndCheck(1, 1);
		// The octet is taken after alignAndCheck guarantees one byte is present.
		byte b = buf[index++];
		// Adjust the block index, if at the last byte of block
		if (blockLength == index) {
			blockLength = maxBlockLength; // Max chunk/block size
			start_block();
		}
		return b;
	}

	/**
	 * Masks keep each byte unsigned before combining; the cast to short restores the sign.
	 * Little-endian bytes 34 12 give 0x1234.
	 */
	public final short read_short() {
		alignAndCheck(2, 2);
		int i1, i2;
		if (littleEndian) {
			i1 = ((buf[index++] << 0) & 0x00FF);
			i2 = ((buf[index++] << 8) & 0xFF00);
		} else {
			i2 = ((buf[index++] << 8) & 0xFF00);
			i1 = ((buf[index++] << 0) & 0x00FF);
		}
		short s = (short) (i1 | i2);
		return s;
	}

	/**
	 * Returns the same bits as read_short; callers must treat the result as unsigned themselves.
	 */
	public final short read_ushort() {
		return read_short();
	}

	/**
	 * Big-endian bytes 00 00 01 02 give 258; the same bytes little-endian give 0x02010000.
	 */
	public final int read_long() {
		alignAndCheck(4, 4);
		int i1, i2, i3, i4;
		if (littleEndian) {
			i1 = ((int) buf[index++] & 0xFF);
			i2 = ((int) buf[index++] & 0xFF);
			i3 = ((int) buf[index++] & 0xFF);
			i4 = ((int) buf[index++] & 0xFF);
		} else {
			i4 = ((int) buf[index++] & 0xFF);
			i3 = ((int) buf[index++] & 0xFF);
			i2 = ((int) buf[index++] & 0xFF);
			i1 = ((int) buf[index++] & 0xFF);
		}
		int i = (i4 << 24) | (i3 << 16) | (i2 << 8) | (i1 << 0);
		return i;
	}

	public final int read_ulong() {
		return read_long();
	}

	/**
	 * Aligns to 8 first, so the two read_long calls are already aligned; the low word is masked to
	 * stop sign extension from corrupting the high word.
	 */
	public final long read_longlong() {
		alignAndCheck(8, 8);
		long l1, l2;
		if (littleEndian) {
			l1 = read_long() & 0X00000000FFFFFFFFL;
			l2 = ((long) read_long()) << 32;
		} else {
			l2 = ((long) read_long()) << 32;
			l1 = read_long() & 0X00000000FFFFFFFFL;
		}
		return l2 | l1;
	}

	public final long read_ulonglong() {
		return read_longlong();
	}

	/**
	 * Reinterprets the 32 bits as an IEEE 754 single, so NaN and infinity patterns pass through
	 * unchanged.
	 */
	public final float read_float() {
		return Float.intBitsToFloat(read_long());
	}

	public final double read_double() {
		return Double.longBitsToDouble(read_longlong());
	}

	/**
	 * Returns the peeked string first if there is one. With mustAlloc a length of -1 returns null,
	 * meaning an indirection offset follows for the caller to read, and the offset of the length
	 * field is saved in stringIndirection. The length counts the terminating NUL: bytes 00 00 00
	 * 04 61 62 63 00 give "abc". A zero length is accepted as an empty string. Content is copied
	 * in pieces because alignAndCheck may return fewer bytes than asked when a buffer ends.
	 */
	protected final String readStringOrIndirection(boolean mustAlloc) {
		if (peeked) {
			peeked = false;
			return peekedString;
		}

		int len = read_long();

		if (mustAlloc) {
			if (len == -1)
				return null;

			stringIndirection = get_offset() - 4;
		}

		if (len == 0)
			return "";

		// Without mustAlloc a -1 length reaches here, becomes -2 and is rejected.
		len--;
		if (len < 0)
			throw new MARSHAL("Invalid string length " + (len + 1), 0, CompletionStatus.COMPLETED_NO);
		byte[] octet = new byte[len];
		int pos = 0;
		while (pos < len) {
			int n = len - pos;
			n = alignAndCheck(1, n);
			System.arraycopy(buf, this.index, octet, pos, n);
			this.index += n;
			pos += n;
		}

		// Reading the terminator through read_octet also lets a chunk that ends on it roll over to
		// the next chunk.
		read_octet(); // discard the NULL at end of string
		TcsToCharConverter cv = getTcsCConverter();
		return new String(cv.convertFromByte(octet));
	}

	public final String read_string() {
		return readStringOrIndirection(false);
	}

	/**
	 * Consumes the string now but hands the same object to the next string read, which then
	 * consumes nothing.
	 */
	public final String peek_string() {
		peekedString = readStringOrIndirection(false);
		peeked = true;
		return peekedString;
	}

	/**
	 * For pre-1.2 streams the length counts characters plus a terminating null, which is read
	 * separately after the loop: length 4 means 3 chars and then a two-byte null. Otherwise the
	 * length is in bytes with no terminator, so length 6 means 3 chars. Each pass asks
	 * alignAndCheck for the remaining bytes with element size 2 and gets back the number of whole
	 * chars present, so a string can span buffers.
	 */
	public final String read_wstring() {
		int len;
		if (preGIOP12_CDR) {
			len = read_long();
			if (len == 0)
				return "";
			len--;
			int byteLen = len * 2;
		} else {
			len = read_long();
			if (len == 0)
				return "";
			len = len / 2;
		}

		if (len < 0)
			throw new MARSHAL("Invalid wstring length " + len, 0, CompletionStatus.COMPLETED_NO);

		char[] chars = new char[len];
		int pos = 0;
		while (pos < len) {
			int n = (len - pos) * 2;
			n = alignAndCheck(2, n);
			if (littleEndian) {
				for (int i = 0; i < n; i++) {
					int byte1 = buf[index++] & 0xFF;
					int byte2 = buf[index++] & 0xFF;
					chars[pos++] = (char) ((byte1 << 0) + (byte2 << 8));
				}
			} else {
				for (int i = 0; i < n; i++) {
					int byte1 = buf[index++] & 0xFF;
					int byte2 = buf[index++] & 0xFF;
					chars[pos++] = (char) ((byte1 << 8) + (byte2 << 0));
				}
			}
		}

		if (preGIOP12_CDR) {
			read_short(); // skip the terminating null wchar
		}

		TcsToCharConverter cv = getTcsWConverter();
		// The chars are already assembled in the stream's byte order; the converter is also given
		// littleEndian.
		return new String(cv.convertFromChar(chars, this.littleEndian));
	}

	/**
	 * Fills b from position offset, which shadows the field of the same name, looping because each
	 * alignAndCheck may return fewer bytes than asked at a buffer end. A zero len reads and aligns
	 * nothing.
	 */
	public final void read_octet_array(byte[] b, int offset, int len) {
		if (b == null)
			throw new BAD_PARAM("NULL_PARAM (17) - Null encountered reading octet array", 1229124113, CompletionStatus.COMPLETED_NO);

		int pos = offset;
		while (pos < (len + offset)) {
			int n = len + offset - pos;
			n = alignAndCheck(1, n);

			System.arraycopy(buf, this.index, b, pos, n);

			this.index += n;
			pos += n;
		}
	}

	/**
	 * A Principal is a length-prefixed octet sequence; a negative length is rejected before
	 * allocation.
	 */
	public Principal read_Principal() {
		int len = read_long();
		if (len < 0)
			throw new MARSHAL("Invalid Principal length " + len, 0, CompletionStatus.COMPLETED_NO);
		byte[] pid = new byte[len];
		read_octet_array(pid, 0, len);

		Principal p = new PrincipalImpl();
		p.name(pid);
		return p;
	}

	public TypeCode read_TypeCode() {
		return TypeCodeImpl.readTypeCode(this, null);
	}

	/**
	 * The TypeCode is read first, and the any then reads its value with that TypeCode from this
	 * same stream.
	 */
	public Any read_any() {
		Any any = orb.create_any();
		TypeCode streamedTC = TypeCodeImpl.readTypeCode(this, null);

		any.read_value(this, streamedTC);

		return any;
	}

	/**
	 * Returns the Java object itself instead of an Any; only the value, value box, object
	 * reference and abstract interface kinds are accepted.
	 */
	public Object readAnyOpt() {
		TypeCode streamedTC = TypeCodeImpl.readTypeCode(this, null);
		int kind = streamedTC.kind().value();

		if (kind == TCKind._tk_value)
			return read_value();
		else if (kind == TCKind._tk_value_box)
			return read_value(); // no read_value_box in RMI
		else if (kind == TCKind._tk_objref)
			return read_Object();
		else if (kind == TCKind._tk_abstract_interface)
			return read_abstract_interface();
		else
			throw new MARSHAL("Unexpected type in any", 1229125804, CompletionStatus.COMPLETED_NO);
	}

	public org.omg.CORBA.Object read_Object() {
		return read_Object(null);
	}

	/**
	 * With no expected type, or an ObjectImpl subtype, the expected type is used as the stub class
	 * directly. Otherwise the StubInfo chain for the expected interface is searched for a node
	 * with the same codebase, repository id and class loaders; a hit reuses its stub class, while
	 * a miss loads a stub and appends a node for it. The result is narrowed to the expected type.
	 */
	public org.omg.CORBA.Object read_Object(Class expectedType) {

		IOR ior = getIOR();
		ior.read(this);

		if (expectedType == null || (objectImplClass == null ? (objectImplClass = classForName("org.omg.CORBA.portable.ObjectImpl")) : objectImplClass).isAssignableFrom(expectedType))
			return newObjRef(ior, expectedType, null);
		else {
			Object newObj = null;
			StubInfo info;
			// type becomes 0 when a chain exists; after a failed search info then points at its
			// last node, where a new node is attached.
			int type = 1;
			boolean match = false;

			String codebase = ior.getCodebase();
			String repID = ior.getTypeId();

			info = (StubInfo) interfaceToStubCache.get(expectedType);
			if (info != null) {
				type = 0;

				while (!(match = info.matches(codebase, repID)))
					if (info.next == null)
						break;
					else
						info = info.next;
			}

			if (match)
				newObj = newObjRef(ior, info.actualStubClass, expectedType);
			else {
				newObj = newObjRef(ior, null, expectedType);
				// A nil reference yields null and nothing is cached.
				if (newObj != null) {
					StubInfo newInfo = new StubInfo(newObj.getClass(), codebase, repID);
					if (type == 0)
						info.next = newInfo; // append to the end of the chain
					else
						interfaceToStubCache.put(expectedType, newInfo);
				}
			}

			return (org.omg.CORBA.Object) PortableRemoteObject.narrow((org.omg.CORBA.Object) newObj, expectedType);
		}
	}

	/**
	 * A nil IOR gives null. Otherwise the ORB is first asked for a local object with this object
	 * key; failing that, the client subcontract registered for the key unmarshals the IOR,
	 * receives the ORB and becomes the stub's delegate.
	 */
	protected org.omg.CORBA.Object newObjRef(IOR ior, Class stubClass, Class primaryClass) {
		if (ior.is_nil())
			return null;
		else {
			byte[] key = ((Profile) ior.getProfile()).getObjectKey();
			org.omg.CORBA.Object localOb = ((com.ibm.CORBA.iiop.ORB) orb).lookupLocalObject(stubClass, primaryClass, ior, key);
			if (localOb != null) // use the local object reference if possible
				return localOb;
			else {
				ClientSubcontract sub = (ClientSubcontract) ((ORB) orb).getSubcontractRegistry().getClientSubcontract(key);
				sub.unmarshal(ior);
				sub.setOrb((com.ibm.CORBA.iiop.ORB) orb);

				return loadStub(ior, stubClass, (Delegate) sub, primaryClass);
			}
		}
	}

	/**
	 * Tries three sources in turn: the given stub class, whose failure is fatal; a class loaded
	 * from the repository id and codebase, whose failure is logged and recorded in missStubCache;
	 * and finally a generic _ObjectStub. ThreadDeath is always rethrown rather than handled.
	 */
	protected static ObjectImpl loadStub(IOR ior, Class stubClass, Delegate del, Class primaryClass) {
		if (stubClass != null) {
			try {
				ObjectImpl stub = newStub(stubClass, del);
				return stub;
			} catch (Throwable th) {
				if (th instanceof ThreadDeath)
					throw (ThreadDeath) th;
				if (th instanceof ClassNotFoundException) {
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L,"com.ibm.rmi.iiop.CDRInputStream",
									"loadStub:1020",th.toString());
				} else if (th instanceof Exception)
					ORBRas.orbTrcLogger.exception(4104L,"com.ibm.rmi.iiop.CDRInputStream",
								"loadStub:1028",(Exception)th);
				else
					ORBRas.orbTrcLogger.trace(4104L,"com.ibm.rmi.iiop.CDRInputStream",
								"loadStub:1033",th.toString() ,th);
				throw new MARSHAL("READ_OBJECT_EXCEPTION (1)", 1229125825, CompletionStatus.COMPLETED_NO);
			}
		}

		String repID = ior.getTypeId();
		// An empty repository id, or one that has failed before, goes straight to the generic
		// stub.
		if (!missStubCache.contains(repID) && (repID.length() > 0)) {
			try {
				Class clz = Utility.loadStubClass(repID, ior.getCodebase(), primaryClass);
				ObjectImpl stub = newStub(clz, del);
				return stub;
			} catch (Throwable th) {
				if (th instanceof ThreadDeath)
					throw (ThreadDeath) th;

				if (th instanceof ClassNotFoundException) {
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace(8208L,"com.ibm.rmi.iiop.CDRInputStream",
									"loadStub:1062",th.toString());
				} else if (th instanceof Exception)
					ORBRas.orbTrcLogger.exception(4104L,"com.ibm.rmi.iiop.CDRInputStream",
								"loadStub:1071",(Exception)th);
				else
					ORBRas.orbTrcLogger.trace(4104L,"com.ibm.rmi.iiop.CDRInputStream",
								"loadStub:1076",th.toString(),th);
				missStubCache.add(repID);
			}
		}

		// fall back to a generic stub
		ObjectImpl stub = new _ObjectStub();
		stub._set_delegate(del);
		return stub;
	}

	/**
	 * Stubs for java.rmi.Remote types are built with the no-argument constructor, and any failure
	 * propagates. Other stub classes try that too, then fall back to a constructor that takes the
	 * Delegate.
	 */
	protected static ObjectImpl newStub(Class  stubClass, Delegate del) throws InstantiationException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		if ((remoteClass == null ? (remoteClass = classForName("java.rmi.Remote")) : remoteClass).isAssignableFrom(stubClass)) {
			ObjectImpl stub = (ObjectImpl) stubClass.newInstance();
			stub._set_delegate(del);
			return stub;
		}

		try {
			ObjectImpl stub = (ObjectImpl) stubClass.newInstance();
			stub._set_delegate(del);
			return stub;
		} catch (Throwable th) {
			if (th instanceof ThreadDeath)
				throw (ThreadDeath) th;

			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(8208L,"com.ibm.rmi.iiop.CDRInputStream",
							"newStub:1134",th.toString());
			// fall back to a constructor taking the delegate
			Class[] argTypes = new Class[1];
			argTypes[0] = delegateClass == null ? (delegateClass = classForName("org.omg.CORBA.portable.Delegate")) : delegateClass;
			Object[] argList = new Object[1];
			argList[0] = del;

			Constructor cons = stubClass.getConstructor(argTypes);
			return (ObjectImpl) cons.newInstance(argList);
		}

	}

	// IIOP Abstract support

	public Object read_abstract_interface() {
		return read_abstract_interface(null);
	}

	/**
	 * A leading true boolean means an object reference follows; false means a value.
	 */
	public Object read_abstract_interface(Class clz) {
		if (read_boolean())
			return read_Object(clz);
		else
			return read_value();
	}

	// RMI Value support

	public Serializable read_value() {
		int tag = readValueTag();
		int indirection_offset = get_offset();

		if (tag == 0) {
			return null;
		} else if (tag == -1) // indirection to a value read earlier
		{
			int jumpIndex = indirection_offset + read_long();

			Integer offsetKey = new Integer(jumpIndex);

			if (valueCache != null && valueCache.containsKey(offsetKey))
				return (Serializable) valueCache.get(offsetKey);
			else {
				throw new FastIndirectionException(jumpIndex);
			}
		} else {
			// The tag was the four bytes just read, so its offset is 4 less than the current one.
			int obj_offset = indirection_offset - 4;
			// Saved so that the enclosing value's chunking is restored after this one, which may
			// be encoded differently.
			boolean previousChunkingState = isChunked;

			isChunked = RepositoryId.isChunkedEncoding(tag);

			String codebase = null;
			if (RepositoryId.isCodeBasePresent(tag)) {
				codebase = read_codebase_URL();
			}

			String repid = null;
			int type_info = RepositoryId.getTypeInfo(tag);
			switch (type_info) {

			case 2: // single repository id
				repid = read_repositoryId();
				break;
			case 6: // list of repository ids
				repid = read_repositoryIds();
				break;
			case 0: // no type information
				// With no type information the repository id comes from the type set by
				// setExpectedType.
				repid = RepositoryId.createForAnyType(expectedType);
				break;
			default:
				throw new MARSHAL("Undefined type information value in value_tag", 1229125781, CompletionStatus.COMPLETED_NO);

			}

			start_block();

			// Every value deepens the expected end tag when talking to an old partner; otherwise
			// only chunked values do. readEndTag undoes the change under the same rule.
			if (useOldNestingDepths()) {
				end_flag--;
			} else {
				if (isChunked)
					end_flag--;
			}

			Object rValue = null;
			if (repid.equals("IDL:omg.org/CORBA/WStringValue:1.0"))
				rValue = read_wstring();
			else if (repid.equals(RepositoryId.kClassDescValueRepID))
				rValue = readClass();
			else {
				// Read the value once the repository id is determined

				RepositoryId rid = RepositoryId.cache.getId(repid);

				Class valueClass = null;
				try {
					valueClass = rid.getClassFromType(codebase);
				} catch (ClassNotFoundException e) {
					ORBRas.orbTrcLogger.exception(4104L,this,"read_value:1252",e);
					throw new NO_IMPLEMENT("Unable to locate value class 1" + rid.getClassName(), 1330446337, CompletionStatus.COMPLETED_NO);
				}
				if (rid.isIDLType())
					rValue = readIDLValue(obj_offset, repid, valueClass, codebase);
				else if (valueClass != null && (idlEntityClass == null ? (idlEntityClass = classForName("org.omg.CORBA.portable.IDLEntity")) : idlEntityClass).isAssignableFrom(valueClass))
					rValue = readIDLValue(obj_offset, repid, valueClass, codebase);
				else {
					try {
						if (valueHandler == null) {
							// The value handler is made once per stream and reused for later
							// values.
							valueHandler = new ValueHandlerImpl(true);
						}
						rValue = valueHandler.readValue(this, obj_offset, valueClass, repid, getFVDCodeBase());
						// Skip any remaining chunks of the value
						if (isChunked)
							skipToEndOfValue();
					} catch (CancelRequestException e) {
						throw e;
					} catch (Exception e) {
						ORBRas.orbTrcLogger.exception(4104L,this,"read_value:1289",e);
						throw new MARSHAL(new StringBuffer("Unable to read value from underlying bridge : ").append(e.getMessage()).toString(),
								1229125782, CompletionStatus.COMPLETED_NO);
					} catch (Error e) {
						ORBRas.orbTrcLogger.trace(4104L,this,"read_value:1299",e.toString() ,e);
						if (e instanceof java.lang.OutOfMemoryError)
							throw new NO_MEMORY(new StringBuffer("Unable to read value from underlying bridge : ").append(e.getMessage()).toString(),
									1229126017, CompletionStatus.COMPLETED_NO);
						throw new MARSHAL(new StringBuffer("Unable to read value from underlying bridge : ").append(e.getMessage()).toString(),
								1229125783, CompletionStatus.COMPLETED_NO);
					}
				}

			}

			// Closes the last chunk and checks the value ended exactly at its boundary.
			end_block();
			readEndTag();

			if (valueCache == null)
				valueCache = new Hashtable();

			// Cached only after the value is complete, under the offset of its tag.
			valueCache.put(new Integer(obj_offset), rValue);

			isChunked = previousChunkingState;

			// Restores the enclosing value's chunking and, if chunked, reads its next chunk
			// length, or steps back if a tag follows.
			start_block();
			return (Serializable) rValue;
		}
	}

	/**
	 * Skips every unread byte of the current chunked value, including nested values, and stops
	 * with the index on this value's own end tag or an enclosing one. With end_flag -1, a long of
	 * -1 stops, -2 is a nested end tag and is skipped, a long at or above maxBlockLength starts a
	 * nested value whose header is skipped, and any other value is a chunk length.
	 */
	private void skipToEndOfValue() {
		if (blockLength == maxBlockLength)
			return;

		skipToEndOfChunk();

		// variables for momentary work values
		int nextTag, blockStart;

		for (;;) {
			blockStart = mark();

			// Read next tag
			nextTag = read_long();

			if (nextTag < 0 && nextTag >= end_flag) { // end tag of this or an enclosing value
				// The end tag is pushed back for readEndTag to consume.
				reset(blockStart);
				break;//No more data
			} else if (nextTag < end_flag) { // end tag of a more deeply nested value
				continue;
			} else if (nextTag >= maxBlockLength) { // start tag of a nested value
				if (RepositoryId.isCodeBasePresent(nextTag)) {
					read_codebase_URL();
				}

				switch (RepositoryId.getTypeInfo(nextTag)) {
				case 2:
					read_repositoryId();
					break;
				case 0:
					break;
				case 6:
					read_repositoryIds();
					break;
				default:
					throw new MARSHAL("Undefined type information value in value_tag");
				}

				// Start new block
				start_block();
				skipToEndOfChunk();
				continue;
			} else { // length of the next chunk
				// Rewinding lets start_block read this long as the chunk length and set
				// blockLength.
				reset(blockStart);
				start_block();
				skipToEndOfChunk();
			}
		}  // for(;;)
	} // skipToEndOfValue

	/**
	 * Moves the index to the end of the open chunk. If the chunk ends inside the buffered data it
	 * jumps there: end 300, index 260 and size 400 give 300. Otherwise it advances through
	 * alignAndCheck, which fetches further buffers, until bytesLeft bytes have been passed.
	 */
	private void skipToEndOfChunk() {
		int bytesLeft = (int)(blockLength - index);
		if (bytesLeft <= 0) return;	//nothing left in the chunk
		if (bytesLeft >= size - index)
		{
			// chunk extends beyond the buffered data; advance through further buffers
			int j = 0;	//number of bytes skipped so far
			int numToCopy = 0, copiedThisTime = 0;
			while (j < bytesLeft) {
				numToCopy = bytesLeft - j;
				
				
					if (size - index >  numToCopy) // enough bytes in buffer for the rest
					{
						copiedThisTime = numToCopy;
					} else
						copiedThisTime = this.alignAndCheck(1, numToCopy); // pick up more data from stream.
                    
					this.index += copiedThisTime;
				j += copiedThisTime;
			}
		} 
		else
    		index = index + bytesLeft;
	}

	/**
	 * Works like read_value() except that the expected type guides decoding. A tag without type
	 * information uses the expected type's repository id and fails without one. When the stream's
	 * repository id matches the expected type's, no class lookup is done. Without an expected
	 * type, an IDL repository id goes straight to a value factory.
	 */
	public Serializable read_value(Class expectedType) {
		String repid_from_class = null;

		if (expectedType != null)
			repid_from_class = RepositoryId.createForAnyType(expectedType);

		int tag = readValueTag();
		int indirection_offset = get_offset();

		if (tag == 0) {
			return null;
		} else if (tag == -1) // indirection to a value read earlier
		{
			int jumpIndex = indirection_offset + read_long();

			Integer offsetKey = new Integer(jumpIndex);

			if (valueCache != null && valueCache.containsKey(offsetKey))
				return (Serializable) valueCache.get(offsetKey);
			else
				throw new FastIndirectionException(jumpIndex);
		} else {
			// in case of indirection
			int obj_offset = indirection_offset - 4;
			boolean previousChunkingState = isChunked;

			isChunked = RepositoryId.isChunkedEncoding(tag);

			String codebase = null;
			if (RepositoryId.isCodeBasePresent(tag)) {
				codebase = read_codebase_URL();
			}

			String repid = null;
			int type_info = RepositoryId.getTypeInfo(tag);
			switch (type_info)
			{
			case 0: // no type information
				// use the repository id of the expected type
				if (expectedType != null)
					repid = repid_from_class;
				else
					throw new MARSHAL("Missing repId in RMI valuetype encoding", 1229125784, CompletionStatus.COMPLETED_NO);
				break;
			case 2: // single repository id
				repid = read_repositoryId();
				break;
			case 6: // list of repository ids
				repid = read_repositoryIds();
				break;
			default:
				throw new MARSHAL("Undefined type information value in value_tag", 1229125785, CompletionStatus.COMPLETED_NO);
			}

			start_block();

			if (useOldNestingDepths()) {
				end_flag--;
			} else {
				if (isChunked)
					end_flag--;
			}

			Object rValue = null;
			if (repid.equals("IDL:omg.org/CORBA/WStringValue:1.0"))
				rValue = read_wstring();
			else if (repid.equals(RepositoryId.kClassDescValueRepID))
				rValue = readClass();
			else {
				// Read the value once the repository id is determined

				RepositoryId rid = RepositoryId.cache.getId(repid);

				Class valueClass = expectedType;
				if (valueClass == null && rid.isIDLType())
					rValue = readFactoryValue(obj_offset, repid, valueClass, codebase);
				else {
					// determine the class unless the expected type already matches
					if (valueClass == null || !repid_from_class.equals(repid)) {
						try {
							valueClass = rid.getClassFromType(valueClass, codebase);
						} catch (ClassNotFoundException e) {
							ORBRas.orbTrcLogger.exception(4104L,this,"read_value (Class):1531",e);
							// without an expected type, go on with a null class
							if (valueClass != null)
								throw new NO_IMPLEMENT("Unable to locate value class 2" + rid.getClassName(), 1330446337,
										CompletionStatus.COMPLETED_NO);
						}
					}

					if (valueClass != null && (idlEntityClass == null ? (idlEntityClass = classForName("org.omg.CORBA.portable.IDLEntity")) : idlEntityClass).isAssignableFrom(valueClass))
						rValue = readIDLValue(obj_offset, repid, valueClass, codebase);
					else {
						try {
							if (valueHandler == null) {
								valueHandler = new ValueHandlerImpl(true);
							}
							rValue = valueHandler.readValue(this, obj_offset, valueClass, repid, getFVDCodeBase());
							// Skip any remaining chunks of the value
							if (isChunked)
								skipToEndOfValue();
						} catch (CancelRequestException e) {
							throw e;
						} catch (Exception e) {
							ORBRas.orbTrcLogger.exception(4104L,this,"read_value (Class):1566",e);
							throw new MARSHAL(new StringBuffer("Unable to read value from underlying bridge : ").append(e.getMessage()).toString(),
									1229125786, CompletionStatus.COMPLETED_NO);
						} catch (Error e) {
							ORBRas.orbTrcLogger.trace(4104L,this,"read_value (Class):1576",e.toString() ,e);
							if (e instanceof java.lang.OutOfMemoryError)
								throw new NO_MEMORY(new StringBuffer("Unable to read value from underlying bridge : ").append(e.getMessage()).toString(),
										1229126018, CompletionStatus.COMPLETED_NO);
							throw new MARSHAL(new StringBuffer("Unable to read value from underlying bridge : ").append(e.getMessage()).toString(),
									1229125787, CompletionStatus.COMPLETED_NO);
						}
					}

				}

			}

			end_block();
			readEndTag();

			if (valueCache == null)
				valueCache = new Hashtable();

			valueCache.put(new Integer(obj_offset), rValue);

			isChunked = previousChunkingState;

			start_block();
			return (Serializable) rValue;
		}
	}

	/**
	 * Keeps the given helper unless the stream carries a different repository id, in which case
	 * the helper for that id and codebase is used. valueIndirection is set before the helper
	 * reads, so a read_value(Serializable) call made by it caches the new object under this
	 * value's tag offset.
	 */
	public Serializable read_value(BoxedValueHelper factory) {
		int tag = readValueTag();
		int indirection_offset = get_offset();

		if (tag == 0) {
			return null;
		} 

		if (tag == -1) { // indirection to a value read earlier
			int jumpIndex = indirection_offset + read_long();
			Integer offsetKey = new Integer(jumpIndex);

			if (valueCache != null && valueCache.containsKey(offsetKey))
				return (Serializable) valueCache.get(offsetKey);
			else {
				throw new FastIndirectionException(jumpIndex);
			}
		}
		int obj_offset = indirection_offset - 4;
		boolean previousChunkingState = isChunked;
		isChunked = RepositoryId.isChunkedEncoding(tag);

		String codebase = null;
		if (RepositoryId.isCodeBasePresent(tag)) {
			codebase = read_codebase_URL();
		}

		int type_info = RepositoryId.getTypeInfo(tag);
		if (type_info != 0) {
			String repid = null;

			// Read repositoryID
			switch (type_info) {
			case 2: // single repository id
				repid = read_repositoryId();
				break;
			case 6: // list of repository ids
				repid = read_repositoryIds();
				break;
			default:
				throw new MARSHAL("Undefined type information value in value_tag", 1229125788, CompletionStatus.COMPLETED_NO);
			}
			if (!repid.equals(factory.get_id()))
				factory = Utility.getHelper(null, codebase, repid);
		} // if

		start_block();

		if (useOldNestingDepths()) {
			end_flag--;
		} else {
			if (isChunked)
				end_flag--;
		}

		valueIndirection = obj_offset;
		Serializable retObject = factory.read_value(this);
		end_block();

		readEndTag();

		if (valueCache == null)
			valueCache = new Hashtable();

		valueCache.put(new Integer(obj_offset), retObject);

		isChunked = previousChunkingState;

		start_block();
		return (Serializable) retObject;
	}

	/**
	 * Caches the value under valueIndirection before reading its state, so an indirection inside
	 * its own fields back to it returns this same object. A value that is neither StreamableValue
	 * nor CustomValue is returned unread.
	 */
	public Serializable read_value(Serializable value) {
		if (valueCache == null)
			valueCache = new Hashtable();

		valueCache.put(new Integer(valueIndirection), value);

		if (value instanceof StreamableValue)
			((StreamableValue) value)._read(this);
		else if (value instanceof CustomValue)
			((CustomValue) value).unmarshal(this);

		return value;
	}

	/**
	 * The repository id argument is used only when the tag carries no type information; decoding
	 * always goes through a value factory with no class.
	 */
	public Serializable read_value(String repid) {
		int tag = readValueTag();
		int indirection_offset = get_offset();

		if (tag == 0) {
			return null;
		} else if (tag == -1) // indirection to a value read earlier
		{
			int jumpIndex = indirection_offset + read_long();

			Integer offsetKey = new Integer(jumpIndex);

			if (valueCache != null && valueCache.containsKey(offsetKey))
				return (Serializable) valueCache.get(offsetKey);
			else {
				throw new FastIndirectionException(jumpIndex);
			}
		} else {
			int obj_offset = indirection_offset - 4;
			boolean previousChunkingState = isChunked;

			isChunked = RepositoryId.isChunkedEncoding(tag);

			String codebase = null;
			if (RepositoryId.isCodeBasePresent(tag)) {
				codebase = read_codebase_URL();
			}

			String repStrID = null;
			int type_info = RepositoryId.getTypeInfo(tag);
			switch (type_info) {
			case 6: // list of repository ids
				repStrID = read_repositoryIds();
				break;
			case 2: // single repository id
				repStrID = read_repositoryId();
				break;
			case 0: // no type information
				// we got it from a parameter
				repStrID = repid;
				break;
			default:
				throw new MARSHAL("Undefined type information value in value_tag", 1229125789, CompletionStatus.COMPLETED_NO);
			}

			start_block();

			if (useOldNestingDepths()) {
				end_flag--;
			} else {
				if (isChunked)
					end_flag--;
			}

			Object rValue = readFactoryValue(obj_offset, repStrID, null, codebase);
			end_block();

			readEndTag();

			if (valueCache == null)
				valueCache = new Hashtable();

			valueCache.put(new Integer(obj_offset), rValue);

			isChunked = previousChunkingState;

			start_block();
			return (Serializable) rValue;
		}
	}

	private Class readClass() {
		return Utility.readClassValue(this);
	}

	/**
	 * Sets valueIndirection before delegating so the factory's read_value(Serializable) call
	 * caches the value under its tag offset.
	 */
	private Object readFactoryValue(int indirection_offset, String repid, Class valueClass, String codebase) {
		ValueFactory factory = Utility.getFactory(valueClass, codebase, orb, repid);

		valueIndirection = indirection_offset;

		return factory.read_value(this);
	}

	/**
	 * Loads the class named after boxedClass plus Helper, through boxedClass's loader and the
	 * codebase, then calls its static read(InputStream) method reflectively on this stream. Each
	 * failure, including one thrown by read, becomes MARSHAL, except ThreadDeath, which is
	 * rethrown.
	 */
	private Object readBoxedIDLEntity(final Class boxedClass, String codebase) {
		try {
			final Class helperClass;
			final ClassLoader classLoader = (boxedClass == null) ? null : boxedClass.getClassLoader();
			helperClass = Utility.loadClassForClass(boxedClass.getName() + "Helper", codebase, classLoader, boxedClass, classLoader);

			final Class[] readMethodArgs = new Class[]{inputStreamClass == null ? (inputStreamClass = classForName("org.omg.CORBA.portable.InputStream")) : inputStreamClass};
			Method readMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws NoSuchMethodException {
					return helperClass.getMethod(kReadMethod, readMethodArgs);
				}
			});

			return readMethod.invoke(null, new Object[]{this});
		} catch (ClassNotFoundException ce) {
			ORBRas.orbTrcLogger.exception(4104L,this,"readBoxedIDLEntity:1861",ce);
			throw new MARSHAL(ce.getMessage(), 1229125790, CompletionStatus.COMPLETED_NO);
		} catch (PrivilegedActionException pae) {
			Exception ce = pae.getException();
			ORBRas.orbTrcLogger.exception(4104L,this,"readBoxedIDLEntity:1870",ce);
			throw new MARSHAL(ce.getMessage(), 1229125791, CompletionStatus.COMPLETED_NO);
		} catch (IllegalAccessException ie) {
			ORBRas.orbTrcLogger.exception(4104L,this,"readBoxedIDLEntity:1880",ie);
			throw new MARSHAL(ie.getMessage(), 1229125792, CompletionStatus.COMPLETED_NO);
		} catch (InvocationTargetException ite) {
			Throwable t = ite.getTargetException();
			if (t instanceof ThreadDeath)
				throw (ThreadDeath) t;
			if (t instanceof Exception)
				ORBRas.orbTrcLogger.exception(4104L,this,"readBoxedIDLEntity:1892",(Exception)t);
			else
				ORBRas.orbTrcLogger.trace(4104L,this,"readBoxedIDLEntity:1896",t.getMessage(),t);
			throw new MARSHAL("InvocationTargetException:" + t.getMessage(), 1229125793, CompletionStatus.COMPLETED_NO);
		}
	}

	/**
	 * StreamableValue and CustomValue classes are built by a value factory, other ValueBase
	 * classes by a boxed value helper, and anything left is a boxed IDL entity read through its
	 * Helper.
	 */
	private Object readIDLValue(int indirection_offset, String repid, Class valueClass, String codebase) {
		if ((streamableValueClass == null ? (streamableValueClass = classForName("org.omg.CORBA.portable.StreamableValue")) : streamableValueClass).isAssignableFrom(valueClass)
				|| (customValueClass == null ? (customValueClass = classForName("org.omg.CORBA.portable.CustomValue")) : customValueClass).isAssignableFrom(valueClass)) {
			return readFactoryValue(indirection_offset, repid, valueClass, codebase);
		}

		else if ((valueBaseClass == null ? (valueBaseClass = classForName("org.omg.CORBA.portable.ValueBase")) : valueBaseClass).isAssignableFrom(valueClass)) {
			BoxedValueHelper factory = Utility.getHelper(valueClass, codebase, repid);
			return factory.read_value(this);
		} else {//only value-boxed IDL entities left
			return readBoxedIDLEntity(valueClass, codebase);
		}
	}

	/**
	 * For chunked values the next long is consumed only if it equals end_flag; otherwise it is
	 * pushed back, since one end tag can close several nested values. With an outer value at -1
	 * and an inner one at -2, a lone -1 is left by the inner call and then read by the outer one.
	 */
	private void readEndTag() {
		if (isChunked) {
			int bookmark = mark();
			int pos = read_long();

			if (pos != end_flag) {
				reset(bookmark);
			}
			if (!useOldNestingDepths()) {
				end_flag++;
			}
		}
		if (useOldNestingDepths()) {
			end_flag++;
		}
	}

	/**
	 * Example: start 100, index 108 and offset 40 give 48.
	 */
	public int get_offset() {
		return index - start + offset;
	}

	/**
	 * Does nothing for unchunked values. A long in 1 to maxBlockLength - 1 is a chunk length,
	 * turned into the absolute end index; anything else is a tag or end tag, and the index steps
	 * back four bytes so it can be read again.
	 */
	private void start_block() {
		if (!isChunked) // If not chunked return
			return;

		// Read blocklength
		blockLength = maxBlockLength; // Used to signal block or value done
		blockLength = read_long();		
		if (blockLength > 0 && blockLength < maxBlockLength) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L,this,"start_block:1985",
						"start block index_hex " + Integer.toHexString(get_offset()) + " blocklength_hex " + Long.toHexString(blockLength)) ;

			blockLength = blockLength + index;			
		} else {
			// not a chunk length: step back before it
			blockLength = maxBlockLength;
			index -= 4;
		}
	}

	/**
	 * Does nothing when no chunk is open. Otherwise the index must sit exactly at the chunk end,
	 * and the message gives both as absolute buffer indices.
	 */
	private void end_block() {
		if (blockLength == maxBlockLength)
			return;

		// Check correctness of end of chunk
		if (blockLength != index) {
			throw new MARSHAL("Incorrect chunk length " + blockLength + " at offset " + index, 1229125854, CompletionStatus.COMPLETED_NO);
		} else {
			blockLength = maxBlockLength;
		}
	}

	private int readValueTag() {
		int tag = read_long();
		if (tag != -1 && ORBRas.isTrcLogging )
			ORBRas.orbTrcLogger.trace(4112L,this,"readValueTag:2020",
						"read value tag " + Integer.toHexString(tag) + " index_hex " + Integer.toHexString(get_offset() - 4) ) ;		
		
		return tag;
	}

	public org.omg.CORBA.ORB orb() {
		return orb;
	}

	/**
	 * Uses the stored connection, or asks the stream itself when it is an IIOPInputStream, caching
	 * the answer; otherwise it returns null.
	 */
	private com.ibm.rmi.iiop.Connection getConnection() {
		if (conn != null)
			return conn;

		if (this instanceof IIOPInputStream) {
			conn = (com.ibm.rmi.iiop.Connection) ((IIOPInputStream) this).getConnection();
		}

		return conn;
	}

	/**
	 * Takes the code base from the connection, or from the value handler when there is no
	 * connection, so valueHandler must already exist, as read_value ensures. A connection of the
	 * wrong type yields null after logging.
	 */
	private CodeBase getFVDCodeBase() {
		CodeBase fcb = null;
		com.ibm.rmi.iiop.Connection conn = getConnection();
		try {
			if (conn != null)
				fcb = (CodeBase) ((CDRConnection) conn).getFVDCodeBase();
			else
				fcb = (CodeBase) valueHandler.getRunTimeCodeBase();
		} catch (ClassCastException cce) {
			fcb = null;
			// Must be a bridge thats not strongly typed
			ORBRas.orbTrcLogger.exception(4104L,this,"getFVDCodeBase:2059",cce) ;
		}
		return fcb;
	}

	/**
	 * Once resolved the code set is cached in tcsChar; a connection that reports 0 stores 0, which
	 * getTcsCConverter replaces with the same default used without a connection.
	 */
	private int getTcsC() {
		if (tcsChar != -1)
			return tcsChar;

		com.ibm.rmi.iiop.Connection conn = getConnection();
		if (conn != null)
			tcsChar = conn.getCharCodeSet();
		else
			tcsChar = 65537;

		return tcsChar;
	}

	/**
	 * A zero wchar code set from the connection falls back to the ORB default when that is
	 * non-zero. If still zero, a partner reporting major 11 with minor below 2 gets the same
	 * default used without a connection.
	 */
	private int getTcsW() {
		if (tcsWChar != -1)
			return tcsWChar;

		com.ibm.rmi.iiop.Connection conn = getConnection();
		if (conn != null) {
			tcsWChar = conn.getWCharCodeSet();
			if ((tcsWChar == 0) && (((ORB) orb).getWCharDefault() != 0) ) {
				tcsWChar = ((ORB) orb).getWCharDefault() ;
			}
		} else
			tcsWChar = 65792;

		if ( tcsWChar == 0 && getPartnerMajor() == 11 && getPartnerMinor() < 2) {
			tcsWChar = 65792;
		}

		return tcsWChar;
	}

	/**
	 * The narrow converter must be byte-oriented, otherwise INTERNAL is thrown; a zero code set is
	 * replaced by the default.
	 */
	private TcsToCharConverter getTcsCConverter() {
		if (tcsCConverter == null) {
			int i = getTcsC();
			if (i == 0)
				i = 65537;
			tcsCConverter = TcsToCharConverter.getConverter(i);
			// Check that this get actually returns a byte oriented char conversion
			if (!tcsCConverter.isByteOriented()) {
				throw new INTERNAL("non-byte-oriented char code set specified", 1229125043, CompletionStatus.COMPLETED_NO);
			}

		}
		return tcsCConverter;
	}

	/**
	 * A zero wchar code set cannot be defaulted here and fails with BAD_PARAM; the converter must
	 * not be byte-oriented.
	 */
	private TcsToCharConverter getTcsWConverter() {
		if (tcsWConverter == null) {
			int i = getTcsW();
			if (i == 0)
				throw new BAD_PARAM("wchar transmission code not set in service context - Tcs wchar", 1330446359,
						CompletionStatus.COMPLETED_NO);
			tcsWConverter = TcsToCharConverter.getConverter(i);
			// Check that this get actually returns a non-byte oriented char conversion
			if (tcsWConverter.isByteOriented())
				throw new INTERNAL("byte-oriented wchar code set specified", 1229125045, CompletionStatus.COMPLETED_NO);
		}
		return tcsWConverter;
	}

	/**
	 * Reads one element per call, so the alignment, chunk and fragment handling of the
	 * single-value reader applies to each element; b must hold offset + len entries.
	 */
	public final void read_boolean_array(boolean[] b, int offset, int len) {
		for (int i = 0; i < len; i++)
			b[i + offset] = read_boolean();
	}

	public final void read_char_array(char[] b, int offset, int len) {
		for (int i = 0; i < len; i++)
			b[i + offset] = read_char();
	}

	public final void read_wchar_array(char[] b, int offset, int len) {
		for (int i = 0; i < len; i++)
			b[i + offset] = read_wchar();
	}

	public final void read_short_array(short[] b, int offset, int len) {
		for (int i = 0; i < len; i++)
			b[i + offset] = read_short();
	}

	public final void read_ushort_array(short[] b, int offset, int len) {
		read_short_array(b, offset, len);
	}

	public final void read_long_array(int[] b, int offset, int len) {
		for (int i = 0; i < len; i++)
			b[i + offset] = read_long();
	}

	public final void read_ulong_array(int[] b, int offset, int len) {
		read_long_array(b, offset, len);
	}

	public final void read_longlong_array(long[] b, int offset, int len) {
		for (int i = 0; i < len; i++)
			b[i + offset] = read_longlong();
	}

	public final void read_ulonglong_array(long[] b, int offset, int len) {
		read_longlong_array(b, offset, len);
	}

	public final void read_float_array(float[] b, int offset, int len) {
		for (int i = 0; i < len; i++)
			b[i + offset] = read_float();
	}

	public final void read_double_array(double[] b, int offset, int len) {
		for (int i = 0; i < len; i++)
			b[i + offset] = read_double();
	}

	public final void read_any_array(Any[] b, int offset, int len) {
		for (int i = 0; i < len; i++)
			b[i + offset] = read_any();
	}

	/**
	 * Restarts reading at start while get_offset keeps counting forward: with start 0, index 50
	 * and offset 0, the index becomes 0 and offset 50, so get_offset still reports 50.
	 */
	public final void rewind() {
		offset += index;
		index = start;
	}

	/**
	 * Compares against the current buffer only, so further fragments may still follow.
	 */
	public final boolean isAtEnd() {
		if (index == size)
			return true;
		else
			return false;
	}

	/**
	 * Counts bytes in the current buffer only.
	 */
	public int available() throws IOException {
		return size - index;
	}

	/**
	 * An absolute buffer index, not a get_offset value; reset restores only this, not the chunk or
	 * peek state.
	 */
	public int mark() {
		return index;
	}

	public void reset(int i) {
		index = i;
	}

	/**
	 * Consulted by read_value() when a value tag carries no type information.
	 */
	public void setExpectedType(Class type) {
		expectedType = type;
	}

	/**
	 * A list is a count followed by ids; only the first id is returned, and the rest are read so
	 * the stream moves past them. The offset of the count field is cached with the first id, so a
	 * later -1 indirection to this list resolves to that id.
	 */
	private String read_repositoryIds() {
		// read in the outer
		int len = read_long();

		// Handle indirection
		if (len == -1) {
			int jumpIndex = get_offset() + read_long();

			if (repositoryIdCache != null && repositoryIdCache.containsOrderedVal(jumpIndex)) {
				return (String) repositoryIdCache.getKey(jumpIndex);
			} else {
				throw new MARSHAL("Unable to locate array of repository IDs from indirection " + jumpIndex, 1229125794,
						CompletionStatus.COMPLETED_NO);
			}
		} else {
			int indirection_offset = get_offset() - 4;

			String rValue = read_repositoryId(); // could be indirection here

			if (repositoryIdCache == null) {
				repositoryIdCache = new CacheTable(false);
			}

			repositoryIdCache.put(rValue, indirection_offset);

			// read the remaining ids of the list
			for (int i = 1; i < len; i++)
				read_repositoryId(); // could be indirection here

			return rValue;
		}
	}

	/**
	 * A null from readStringOrIndirection means the length was -1 and an indirection offset
	 * follows, resolved against the offsets of ids read earlier on this stream. Fresh ids are
	 * cached under stringIndirection, the offset of their length field.
	 */
	private final String read_repositoryId() {
		String rValue;

		if ((rValue = readStringOrIndirection(true)) == null) {
			int jumpIndex = get_offset() + read_long();

			if (repositoryIdCache != null && repositoryIdCache.containsOrderedVal(jumpIndex)) {
				return (String) repositoryIdCache.getKey(jumpIndex);
			} else {
				throw new MARSHAL("Repid indirection @ " + (index - start), 1229125795, CompletionStatus.COMPLETED_MAYBE);
			}
		} else {
			if (repositoryIdCache == null) {
				repositoryIdCache = new CacheTable(false);
			}

			repositoryIdCache.put(rValue, stringIndirection);

			return rValue;
		}
	}

	/**
	 * Same scheme as read_repositoryId but with its own cache, so codebase and repository id
	 * indirections never resolve to each other.
	 */
	private final String read_codebase_URL() {
		String rValue;

		if ((rValue = readStringOrIndirection(true)) == null) {
			int jumpIndex = get_offset() + read_long();

			if (codebaseCache != null && codebaseCache.containsVal(jumpIndex)) {
				return (String) codebaseCache.getKey(jumpIndex);
			} else {
				throw new MARSHAL("Codebase indirection @ " + (index - start), 1229125796, CompletionStatus.COMPLETED_MAYBE);
			}
		} else {
			if (codebaseCache == null) {
				codebaseCache = new CacheTable(false);
			}

			codebaseCache.put(rValue, stringIndirection);

			return rValue;
		}
	}

	////////////////////
	// Deprecated IDL 2.3 IIOP methods
	////////////////////

	public Object read_Abstract() {
		return read_abstract_interface();
	}

	public Serializable read_Value() {
		return read_value();
	}

	/////////////////////
	// DataInputStream sequence holder methods
	/////////////////////

	public void read_any_array(AnySeqHolder seq, int offset, int length) {
		read_any_array(seq.value, offset, length);
	}

	public void read_boolean_array(BooleanSeqHolder seq, int offset, int length) {
		read_boolean_array(seq.value, offset, length);
	}

	public void read_char_array(CharSeqHolder seq, int offset, int length) {
		read_char_array(seq.value, offset, length);
	}

	public void read_wchar_array(WCharSeqHolder seq, int offset, int length) {
		read_wchar_array(seq.value, offset, length);
	}

	public void read_octet_array(OctetSeqHolder seq, int offset, int length) {
		read_octet_array(seq.value, offset, length);
	}

	public void read_short_array(ShortSeqHolder seq, int offset, int length) {
		read_short_array(seq.value, offset, length);
	}

	public void read_ushort_array(UShortSeqHolder seq, int offset, int length) {
		read_ushort_array(seq.value, offset, length);
	}

	public void read_long_array(LongSeqHolder seq, int offset, int length) {
		read_long_array(seq.value, offset, length);
	}

	public void read_ulong_array(ULongSeqHolder seq, int offset, int length) {
		read_ulong_array(seq.value, offset, length);
	}

	public void read_ulonglong_array(ULongLongSeqHolder seq, int offset, int length) {
		read_ulonglong_array(seq.value, offset, length);
	}

	public void read_longlong_array(LongLongSeqHolder seq, int offset, int length) {
		read_longlong_array(seq.value, offset, length);
	}

	public void read_float_array(FloatSeqHolder seq, int offset, int length) {
		read_float_array(seq.value, offset, length);
	}

	public void read_double_array(DoubleSeqHolder seq, int offset, int length) {
		read_double_array(seq.value, offset, length);
	}

	public String[] _truncatable_ids() {
		return _ids;
	}

	/**
	 * Returns the ClassLoader that is the closest class-loading parent of the method that called this method, or <code>null</code> if only core Java classes exist below the calling
	 * method in the stack.
	 */
	private static ClassLoader latestUserDefinedLoader() {
		ClassLoader cl = null;
		if (latestLoaderMethod != null) {
			try {
				cl = (ClassLoader) latestLoaderMethod.invoke(null, null);
			} catch (Exception ex) {
				ORBRas.orbTrcLogger.exception(4104L,thisClassName,
						"latestUserDefinedLoader:2405",ex);
			}
		}
		return cl;
	}

	/**
	 * Prints out the contents of the internal buffer, used for debugging only
	 */
	public void printBuffer() {
		for (int i = 0; i < size; i += 16) {
			for (int j = 0; j < 16 && i + j < size; j++) {
				int b = buf[i + j];
				if (b < 0)
					b = 256 + b;
				String s = Integer.toHexString(b);
				if (s.length() == 1)
					s = "0" + s;
				System.out.print(s + " ");
			}
			System.out.println(new String(buf, i, Math.min(16, size - i)));
		}
	}

	/**
	 * The answer is fixed after the first call: if the partner major version is still unknown, 0,
	 * at that time, the newer nesting rule stays in force for this stream.
	 */
	protected boolean useOldNestingDepths() {
		if (!haveCheckedOldNestingDepths) {
			short pMajor = getPartnerMajor();

			// zero can't really be treated as old; we don't yet know what the other side is.
			if (pMajor != 0) {
				if (pMajor < 0x1310) {
					useOldNestingDepths = true;
				}
			}
			haveCheckedOldNestingDepths = true;
		}
		return useOldNestingDepths;
	}

	/**
	 * Same as available(): bytes remaining in the current buffer.
	 */
	public int getSize() {
		return size - index;
	}
	/**
	 * Turns a missing class into NoClassDefFoundError so the lazy static fields can be filled in
	 * expressions.
	 */
	static Class classForName(String name){
		try{
			return Class.forName(name);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Node in a per-interface chain of stub classes already found. matches requires an equal
	 * codebase, with both null counting as equal, the same repository id, and the same context and
	 * latest user-defined class loaders as when the node was made, so a stub class is not reused
	 * under a different loader.
	 */
	private static class StubInfo {
		Class actualStubClass;
		String codebase;
		String repID;
		ClassLoader classLoader;
		ClassLoader latestUserDefinedLoader;
		StubInfo next = null;

		StubInfo(Class s, String codebase, String repID) {
			actualStubClass = s;
			this.codebase = codebase;
			this.repID = repID;
			// Both loaders are captured on the thread that creates the node and compared by
			// identity in matches.
			classLoader = Thread.currentThread().getContextClassLoader();
			latestUserDefinedLoader = latestUserDefinedLoader();
		}

		protected boolean matches(String codebase, String repID) {
			if (((this.codebase != null) && !this.codebase.equals(codebase)) || ((this.codebase == null) && (codebase != null)))
				return false;
			if (this.repID.equals(repID) && (classLoader == Thread.currentThread().getContextClassLoader()) && (latestUserDefinedLoader == latestUserDefinedLoader()))
				return true;
			else
				return false;
		}
	}

}
