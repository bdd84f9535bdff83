/*
 * Base type for per-type serializers that move values across encoder streams: subclasses implement
 * write and read, and the protected helpers here marshal common library types by pairing a
 * stream-level tag step with a type-specific serializer. Each write helper first calls
 * writeValueTagAndUpdateIndirectionForSchema with a fixed tag byte and stops if that returns true;
 * otherwise it hands the body to a serializer and finishes with postFastWriteVal. Each read helper
 * mirrors this: readValueTagOrIndirection returns either a finished object or the PENDING_READ
 * sentinel, and only the sentinel triggers the body read followed by post_fast_read_value2.
 * writeObject and readObject cover the remaining fields by dispatching on what kind of class the
 * ObjectStreamClass describes. One Unsafe instance is fetched in the static initializer and shared
 * by everything through a public static field.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;

import sun.misc.Unsafe;

public abstract class Serializer {
	/**
	 * Fully qualified name of this class, used as the source label in the trace and
	 * first-failure-data-capture calls below.
	 */
	private static final String CLASS = Serializer.class.getName();

	/**
	 * ORB version numbers read once from PartnerVersionUtil at class load; major is final, while
	 * minor is a non-final static, so code with access to it can reassign it after loading.
	 */
	protected static final short major = PartnerVersionUtil.getORB_MAJOR();
	protected static short minor = PartnerVersionUtil.getORB_MINOR();

	/**
	 * Assigned exactly once, by the static block below, and shared by every subclass and caller.
	 */
	public static final Unsafe unsafe;

	// Initialize the unsafe object
	static {
		try {
			// doPrivileged runs InitAction with this class's own privileges, so less-privileged
			// callers further up the stack do not cause the reflective access to be refused.
			unsafe = (Unsafe) AccessController.doPrivileged(new InitAction());
		} catch (PrivilegedActionException pae) {
			// A PrivilegedActionException from the action is wrapped as a CORBA INTERNAL that
			// keeps the original as its cause, recorded through Trc.ffdc, and rethrown; INTERNAL
			// is unchecked, so throwing it here makes class initialization fail and no subclass
			// can be used without the Unsafe instance.
			final INTERNAL internal = new INTERNAL(
					"Unable to find Unsafe object");
			internal.initCause(pae);
			Trc.ffdc(internal, CLASS, "<clinit>:83");
			throw internal;
		}
	}

	/**
	 * Class description this serializer targets; null unless something sets it, and while it is
	 * null getSerializerClass returns null.
	 */
	protected ObjectStreamClass targetStreamClass = null;
	/**
	 * Tag byte reported by getValueTag; stays 0 unless set, and being package-private it can only
	 * be changed from code in this package.
	 */
	byte vTag = 0;

	/**
	 * Privileged action whose only job is to return the Unsafe instance; it is used only by the
	 * static initializer.
	 */
	private static final class InitAction implements PrivilegedExceptionAction {

		public Object run() throws Exception {
			// Unsafe.getUnsafe() refuses classes outside the boot class path, so the instance is
			// read from its holder field.
			java.lang.reflect.Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			// The field is static, so it is read with a null receiver; the caller casts the
			// returned object to Unsafe.
			return f.get(null);
		}
	}

	public ObjectStreamClass getTargetStreamClass() {
		return targetStreamClass;
	}

	/**
	 * Subclass hook that writes the body of obj to the stream; the helpers below call
	 * type-specific serializers through it after they have already done the tag step, passing null
	 * as the ObjectStreamClass.
	 */
	public abstract Object write(EncoderOutputStream ois, Object obj,
			ObjectStreamClass osc) throws IOException;

	/**
	 * Subclass hook that reads a body from the stream; the helpers below call it only after
	 * readValueTagOrIndirection has returned PENDING_READ, passing null for both the target object
	 * and the ObjectStreamClass.
	 */
	public abstract Object read(EncoderInputStream ois, Object object,
			ObjectStreamClass osc) throws IOException;

	/**
	 * Tag-then-body write: when the stream's tag call returns true, it has already dealt with this
	 * object and nothing more is written; otherwise ByteArraySerializer writes the body and
	 * postFastWriteVal closes the value using the stream's getPrevMustChunk(). Because the closing
	 * call sits only on the body path, a value that was never opened is never closed.
	 */
	protected final void writeByteArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x5B)) {
			return;
		}
		ByteArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	/**
	 * A result other than the PENDING_READ sentinel is already the finished value and is returned
	 * unchanged; the check is an identity comparison against the sentinel. Only for the sentinel
	 * does ByteArraySerializer read the body, after which post_fast_read_value2, given
	 * getPrevIsChunked(), closes the value.
	 */
	protected final Object readByteArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = ByteArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Same framing as writeByteArray with its own tag byte; like all the array helpers it is
	 * final, so subclasses cannot change how primitive and string arrays are framed.
	 */
	protected final void writeBooleanArray(EncoderOutputStream ois,
			Object object) throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x60)) {
			return;
		}
		BooleanArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	/**
	 * Read side for boolean arrays; an object returned directly by the tag step skips
	 * BooleanArraySerializer and the closing call entirely.
	 */
	protected final Object readBooleanArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = BooleanArraySerializer.getInstance()
					.read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * The tag byte passed here is what the stream records for a char array; the body itself is
	 * left entirely to CharArraySerializer.
	 */
	protected final void writeCharArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x5C)) {
			return;
		}
		CharArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readCharArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = CharArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Body goes to DoubleArraySerializer only when the tag call returns false; postFastWriteVal
	 * must come after the body, not before, because it closes the value the body was written into.
	 */
	protected final void writeDoubleArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x5D)) {
			return;
		}
		DoubleArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readDoubleArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = DoubleArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Float arrays follow the same tag, body, close sequence; the serializer receives null for the
	 * ObjectStreamClass because the element type is fixed by the serializer itself.
	 */
	protected final void writeFloatArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x5E)) {
			return;
		}
		FloatArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readFloatArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = FloatArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Int arrays use the same framing as the other primitive arrays, differing only in tag byte
	 * and serializer.
	 */
	protected final void writeIntArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x5F)) {
			return;
		}
		IntArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readIntArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = IntArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Long arrays: the same three-step write, with LongArraySerializer supplying the body.
	 */
	protected final void writeLongArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x68)) {
			return;
		}
		LongArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readLongArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = LongArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Short arrays: same three-step write, ShortArraySerializer supplies the body.
	 */
	protected final void writeShortArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x69)) {
			return;
		}
		ShortArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readShortArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = ShortArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * String arrays are framed like the primitive arrays; StringArraySerializer writes the body,
	 * not write_wstring as writeString does for a single string.
	 */
	protected final void writeStringArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x6A)) {
			return;
		}
		StringArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readStringArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = StringArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * The helpers from here to writeJLShortArray cover arrays of the boxed java.lang wrapper
	 * types, each with its own tag byte and serializer but the same framing as the primitive
	 * arrays.
	 */
	protected final void writeJLBooleanArray(EncoderOutputStream ois,
			Object object) throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x65)) {
			return;
		}
		JLBooleanArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readJLBooleanArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = JLBooleanArraySerializer.getInstance().read(ois, null,
					null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Boxed Byte arrays: body by JLByteArraySerializer after a false tag result.
	 */
	protected final void writeJLByteArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x61)) {
			return;
		}
		JLByteArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readJLByteArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = JLByteArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Boxed Character arrays: same framing, own tag byte.
	 */
	protected final void writeJLCharacterArray(EncoderOutputStream ois,
			Object object) throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x62)) {
			return;
		}
		JLCharacterArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readJLCharacterArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = JLCharacterArraySerializer.getInstance().read(ois, null,
					null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Boxed Double arrays: same framing, own tag byte.
	 */
	protected final void writeJLDoubleArray(EncoderOutputStream ois,
			Object object) throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x63)) {
			return;
		}
		JLDoubleArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readJLDoubleArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = JLDoubleArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Boxed Float arrays: same framing, own tag byte.
	 */
	protected final void writeJLFloatArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x64)) {
			return;
		}
		JLFloatArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readJLFloatArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = JLFloatArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Boxed Integer arrays: same framing, own tag byte.
	 */
	protected final void writeJLIntegerArray(EncoderOutputStream ois,
			Object object) throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x6B)) {
			return;
		}
		JLIntegerArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readJLIntegerArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = JLIntegerArraySerializer.getInstance()
					.read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Boxed Long arrays: same framing, own tag byte.
	 */
	protected final void writeJLLongArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x66)) {
			return;
		}
		JLLongArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readJLLongArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = JLLongArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Boxed Short arrays: last of the wrapper-array helpers, same framing.
	 */
	protected final void writeJLShortArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x67)) {
			return;
		}
		JLShortArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readJLShortArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = JLShortArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Unlike the array helpers, this method and the scalar and collection helpers after it are not
	 * final, so a subclass may override how a BigInteger and the following types are framed while
	 * array framing stays fixed.
	 */
	protected void writeBigInteger(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x50)) {
			return;
		}
		BigIntegerSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	/**
	 * A value the tag step already resolved is returned as is; BigIntegerSerializer runs only on
	 * PENDING_READ.
	 */
	protected Object readBigInteger(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = BigIntegerSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	protected void writeTimeZone(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x5A)) {
			return;
		}
		// A new TimeZoneSerializer is created on every call instead of being fetched through
		// getInstance as every other serializer here is.
		new TimeZoneSerializer().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readTimeZone(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			// The read side likewise builds a fresh TimeZoneSerializer for each value it has to
			// decode.
			object = new TimeZoneSerializer().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Dates use the shared framing; DateSerializer writes the body.
	 */
	protected void writeDate(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x4A)) {
			return;
		}
		DateSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readDate(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = DateSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Strings bypass the serializer layer: after the tag step the body is written directly with
	 * write_wstring, and unlike the other write helpers this one declares no IOException.
	 */
	protected void writeString(EncoderOutputStream ois, String string) {
		String javaObject = string;
		if (ois.writeValueTagAndUpdateIndirectionForSchema(javaObject, (byte) 0x70)) {
			return;
		}
		ois.write_wstring(javaObject);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	/**
	 * Read side of writeString; a result resolved at the tag step is cast straight to String, so
	 * the stream must hand back a String for a value written by writeString.
	 */
	protected String readString(EncoderInputStream ois) {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = null;
			// Because the body is read directly instead of through a serializer, this method
			// itself registers the string with addToValueCache before closing the value; the
			// Serializable cast always holds for a String.
			object = ois.read_wstring();
			ois.addToValueCache((Serializable) object);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
			return (String) object;
		}
		return (String) object;
	}

	/**
	 * Collections from here on keep the same framing; ArrayListSerializer writes the body.
	 */
	protected void writeArrayList(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x47)) {
			return;
		}
		ArrayListSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readArrayList(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = ArrayListSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * LinkedList values: same framing, own tag byte and serializer.
	 */
	protected void writeLinkedList(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x4E)) {
			return;
		}
		LinkedListSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readLinkedList(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = LinkedListSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Vector values: same framing, own tag byte and serializer.
	 */
	protected void writeVector(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x48)) {
			return;
		}
		VectorSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readVector(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = VectorSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * GregorianCalendar values: same framing, own tag byte and serializer.
	 */
	protected void writeGregorianCalendar(EncoderOutputStream ois,
			Object object) throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x4B)) {
			return;
		}
		GregorianCalendarSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readGregorianCalendar(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = GregorianCalendarSerializer.getInstance()
					.read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Enum constants are written through EnumSerializer with the same framing; the write side
	 * needs no class argument.
	 */
	protected void writeEnum(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x52)) {
			return;
		}
		EnumSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	/**
	 * Unlike the other readers, this takes the expected class and passes it to
	 * EnumSerializer.readFromClass instead of the generic three-argument read; cls is used only
	 * when the tag step returns PENDING_READ.
	 */
	protected Object readEnum(EncoderInputStream ois, Class cls)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = EnumSerializer.getInstance().readFromClass(ois, cls);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Map types from here to writeHashtable share the framing; each has its own tag byte.
	 */
	protected void writeHashMap(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x49)) {
			return;
		}
		HashMapSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readHashMap(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = HashMapSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * IdentityHashMap gets its own tag byte and serializer, separate from HashMap.
	 */
	protected void writeIdentityHashMap(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x53)) {
			return;
		}
		IdentityHashMapSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readIdentityHashMap(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = IdentityHashMapSerializer.getInstance()
					.read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Hashtable values: same framing, own tag byte and serializer.
	 */
	protected void writeHashtable(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x54)) {
			return;
		}
		HashtableSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readHashtable(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = HashtableSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Boxed scalars from here to writeByte are written as framed values with their own tags, not
	 * as raw primitives.
	 */
	protected void writeInteger(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x43)) {
			return;
		}
		IntegerSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readInteger(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = IntegerSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Boolean values: same framing, BooleanSerializer writes the body.
	 */
	protected void writeBoolean(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x59)) {
			return;
		}
		BooleanSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readBoolean(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = BooleanSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Character values: same framing, own tag byte.
	 */
	protected void writeCharacter(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x42)) {
			return;
		}
		CharacterSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readCharacter(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = CharacterSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Short values: same framing, own tag byte.
	 */
	protected void writeShort(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x41)) {
			return;
		}
		ShortSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readShort(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = ShortSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Long values: same framing, own tag byte.
	 */
	protected void writeLong(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x46)) {
			return;
		}
		LongSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readLong(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = LongSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Byte values: same framing, own tag byte.
	 */
	protected void writeByte(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x40)) {
			return;
		}
		ByteSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readByte(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = ByteSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * HashSet values: same framing; LinkedHashSet below has a separate tag byte and serializer.
	 */
	protected void writeHashSet(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x4D)) {
			return;
		}
		HashSetSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readHashSet(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = HashSetSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * LinkedHashSet values: same framing, own tag byte and serializer.
	 */
	protected void writeLinkedHashSet(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x56)) {
			return;
		}
		LinkedHashSetSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readLinkedHashSet(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = LinkedHashSetSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Double values: same framing, own tag byte.
	 */
	protected void writeDouble(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x45)) {
			return;
		}
		DoubleSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readDouble(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = DoubleSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Float values: same framing, own tag byte.
	 */
	protected void writeFloat(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x44)) {
			return;
		}
		FloatSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readFloat(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = FloatSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * BigDecimal values: same framing, own tag byte and serializer.
	 */
	protected void writeBigDecimal(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x51)) {
			return;
		}
		BigDecimalSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readBigDecimal(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = BigDecimalSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Writes a field whose type none of the typed helpers covers, choosing the encoding from the
	 * class description: a value type goes through fastWriteVal, a remote interface through
	 * Util.writeRemoteObject, an abstract interface through the IIOPOutputStream, and an any
	 * through fast_writeAnyOpt.
	 */
	protected Object writeObject(EncoderOutputStream helper, Object object,
			ObjectStreamClass ostreamclass) throws IOException {
		Object returnVal = null;
		IIOPOutputStream iioposhelper = getIIOPOutputStream(helper);

		// setOSC runs before any branch, so whichever write path is taken sees this class
		// description on the helper.
		helper.setOSC(ostreamclass);
		try {
			// Only non-null objects are offered to the cross-reference map.
			if (object != null) {
				iioposhelper.writeIntoCrossReferenceMapIfCopied(object);
			}

			// The branches are tried in order and the first match wins, so a class that passes
			// several checks is encoded by the earliest one.
			if (ostreamclass.isValueType(helper)) {
				return helper.fastWriteVal((Serializable) object);
			} else if (ostreamclass.isRemoteInterface()) {
				Util.writeRemoteObject(helper, object);
				return object;
			} else if (ostreamclass.isAbstractInterface(helper)) {
				return iioposhelper.writeAbstractInterface(object);
			} else if (ostreamclass.isAny()) {
				return helper.fast_writeAnyOpt(object);
			} else {
				// When no kind matches, MARSHAL is raised with COMPLETED_NO and the class name in
				// its message.
				throw new MARSHAL("Unknown field type "
						+ ostreamclass.forClass().getName(),
						0x4942F8B8,
						CompletionStatus.COMPLETED_NO);
			}
		} catch (ClassCastException ex) {
			// A ClassCastException for a Serializable object is not a serializability problem and
			// is rethrown unchanged. For a non-Serializable object, for example one in a
			// value-type field that fails the Serializable cast before fastWriteVal, it is traced
			// at fine level when tracing is enabled and turned into a not-serializable error
			// naming the object's class.
			if ((object instanceof Serializable)) {
				throw ex;
			}
			if (Trc.enabled(2)) {
				Trc.info(Trc.FINE, ex, CLASS, "writeObject:1064");
			}
			Utility.throwNotSerializableForCorba(object.getClass().getName());
		}
		// Reached only if throwNotSerializableForCorba returns normally, in which case the method
		// returns null.
		return returnVal;
	}

	/**
	 * Reads a field using the same branch order as writeObject, so each field is decoded the way
	 * it was encoded.
	 */
	protected Object readObject(EncoderInputStream helper,
			ObjectStreamClass ostreamclass) throws IOException {
		Object result = null;
		IIOPInputStream iioposhelper = getIIOPInputStream(helper);
		// Declared type from the description; it is the expected type for every branch and the
		// name in the error message.
		Class type = ostreamclass.getType();

		// setOSC must come before the kind checks, matching the write side.
		helper.setOSC(ostreamclass);

		if (ostreamclass.isValueType(helper)) {
			// A value-type result is passed through readValueFromCrossReferenceMap, which the
			// write side fed through writeIntoCrossReferenceMapIfCopied.
			result = helper.fast_read_value(type);
			result = iioposhelper.readValueFromCrossReferenceMap(result);
			return result;
		} else if (ostreamclass.isRemoteInterface()) {
			// Remote interfaces are read with a stub class looked up for the declared type.
			result = iioposhelper.readRemoteInterface(type,
					iioposhelper.getStubClass(type));
			return result;
		} else if (ostreamclass.isAbstractInterface(helper)) {
			return iioposhelper.readAbstractInterface(type);
		} else if (ostreamclass.isAny()) {
			// Any values also go through the cross-reference map; the remote and
			// abstract-interface branches do not.
			result = helper.fast_readAnyOpt();
			result = iioposhelper.readValueFromCrossReferenceMap(result);
			return result;
		}
		// Reached only when no kind matched; MARSHAL with COMPLETED_NO, naming the declared type.
		throw new MARSHAL("Unknown field type " + type.getName(), 0x4942F8B7,
				CompletionStatus.COMPLETED_NO);
	}

	/**
	 * Random values: same tag, body, close framing, RandomSerializer writes the body.
	 */
	protected void writeRandom(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x6C)) {
			return;
		}
		RandomSerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected Object readRandom(EncoderInputStream ois) throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = RandomSerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Random arrays are final like the other array helpers and use RandomArraySerializer.
	 */
	protected final void writeRandomArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x6D)) {
			return;
		}
		RandomArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readRandomArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = RandomArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Object arrays use the same framing; ObjectArraySerializer writes the body.
	 */
	protected final void writeObjectArray(EncoderOutputStream ois, Object object)
			throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x82)) {
			return;
		}
		ObjectArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readObjectArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = ObjectArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Two-dimensional object arrays have their own tag byte and Object2DArraySerializer, separate
	 * from one-dimensional ones.
	 */
	protected final void writeObject2DArray(EncoderOutputStream ois,
			Object object) throws IOException {
		if (ois.writeValueTagAndUpdateIndirectionForSchema(object, (byte) 0x83)) {
			return;
		}
		Object2DArraySerializer.getInstance().write(ois, object, null);
		ois.postFastWriteVal(ois.getPrevMustChunk());
	}

	protected final Object readObject2DArray(EncoderInputStream ois)
			throws IOException {
		Object object = ois.readValueTagOrIndirection();
		if (object == DataValueReader.PENDING_READ) {
			object = Object2DArraySerializer.getInstance().read(ois, null, null);
			ois.post_fast_read_value2(ois.getPrevIsChunked());
		}
		return object;
	}

	/**
	 * Hook through which writeObject reaches the stream's IIOPOutputStream; it is not final, so a
	 * subclass can supply a different one.
	 */
	protected IIOPOutputStream getIIOPOutputStream(EncoderOutputStream ois) {
		return ois.getIOOutputStream();
	}

	/**
	 * Read-side hook used by readObject for the IIOPInputStream; overridable in the same way.
	 */
	protected IIOPInputStream getIIOPInputStream(EncoderInputStream ois) {
		return ois.getIOInputStream();
	}

	/**
	 * Returns null while targetStreamClass is unset, otherwise the type taken from that
	 * description.
	 */
	public Class getSerializerClass() {
		if (targetStreamClass == null)
			return null;
		return targetStreamClass.getType();
	}

	public byte getValueTag() {
		return vTag;
	}

	/**
	 * Always true in this base class; subclasses can override it to return false.
	 */
	public boolean isludclPushrequired() {
		return true;
	}
}
