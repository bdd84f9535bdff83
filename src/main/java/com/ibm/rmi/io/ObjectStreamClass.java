package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.ObjectFactory;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.reflect.PackedField;
import com.ibm.rmi.util.PackedObjectSupportCheck;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IDLEntity;

/**
 * Serialization's descriptor for classes.  It contains the name and serialVersionUID of the class. The ObjectStreamClass for a specific class
 * loaded in this Java VM can be found using the lookup method.
 */
public class ObjectStreamClass implements ClassDescription {
	public final static long kDefaultUID       = -1L;

	private static final String CLASS =
		"com.ibm.rmi.io.ObjectStreamClass";

	/**
	 * No argument list (a zero length array of Objects).
	 */
	private final static Object[] noArgsList = {};

	/**
	 * No parameter list (a zero length array of Classes).
	 */
	private final static Class[] noTypesList = {};

	/**
	 * No reflection fields (a zero length array of ObjectStreamFields).
	 */
	private static final ObjectStreamField[] noFields = new ObjectStreamField[0];

	/**
	 * Cached isAbstractInterface() results: the low bits hold the result per style,
	 * the bits shifted by CACHE_SHIFT mark which styles have been looked up.
	 */
	private volatile byte isAbstractInterface = 0;
	private static final byte ORIGINAL_IBM_ABSTRACT = 1 << 0;
	private static final byte PRE_50_IBM_ABSTRACT = 1 << 1;
	private static final byte SPEC_COMPLIANT_ABSTRACT = 1 << 2;

	private static final byte CACHE_SHIFT = 4;

	/**
	 * Is isRemoteInterface() cache valid for this class?
	 */
	private int isRemoteInterface = -1;

	/**
	 * Is isAny() cache valid for this class?
	 */
	private int isAny = -1;

	/**
	 * Set true when the class declares a static final serialVersionUID field.
	 */
	private boolean hasSerialVersionUIDField = false;

	/**
	 * Set true when the class /interface might need to compute calculate UID
	 * with old algorithm
	 */
	private boolean mayNeedOldSUID = false;

	private static final String thisClassName = "com.ibm.rmi.io.ObjectStreamClass";

	/**
	 * Guards the single execution of {@link #init()}.
	 */
	private AtomicBoolean notInitialized = new AtomicBoolean(true);

	
	private static final ObjectStreamClassCache OSC_CACHE = ObjectStreamClassCache.INSTANCE;

	/**
	 * A single-use data structure to be used by Serializer for caching
	 * information about this class.
	 *
	 * The AtomicReference is only modified with a CAS operation, after which the
	 * Object it is referencing should be considered safe for publication (Immutable).
	 */
	private AtomicReference<Object> serializableFactoryData = new AtomicReference<Object>();

	/**
	 * A single-use data structure to be used by Serializer for caching
	 * collection information about this class.
	 *
	 * The AtomicReference is only modified with a CAS operation, after which the
	 * Object it is referencing should be considered safe for publication (Immutable).
	 */
	private AtomicReference<Object> collectionSerializableFactoryData = new AtomicReference<Object>();

	private static final IBMComputeSerialVersionUIDStrategy SER_UID_FACTORY = IBMComputeSerialVersionUIDStrategy.INSTANCE;

	private final boolean omg10336Compliant;

	private CountDownLatch latch = new CountDownLatch(1);

	private long initThreadID = -1L;

	private final String name;

	private ObjectStreamClass superclass;

	private boolean serializable;

	private boolean externalizable;

	private long packedObjectHashCode = -1L;

	private boolean isPacked = false;

	private boolean isMixedPacked = false;

	private Field[] packedFields = new Field[0];

	private ObjectStreamField[] fields;

	private ObjectStreamField[] localFields;

	private final Class ofClass;

	private long suid = -1L;

	private long computedSuid = -1L;

	private long computedHashCode = -1L;

	private long oldComputedHashCode = -1L;

	private boolean hasWriteObjectMethod;

	private boolean hasReadResolveMethod;

	private boolean hasWriteReplaceMethod;

	private boolean hasSerialPersistentFields = false;

	Method writeObjectMethod;
	Method readObjectMethod;
	Method writeReplaceObjectMethod;
	Method readResolveObjectMethod;
	Method writeExternalMethod;
	Method readExternalMethod;

	private boolean hasWriteExternalMethod;

	private boolean hasReadExternalMethod;

	private Object[] reflectFields;

	private int primitiveIndexEnd = -1;

	private int referenceIndexStart = -1;

	static Comparator compareClassByName = new CompareClassByName();

	static Comparator compareMemberByName = new CompareMemberByName();

	private String repID = null;

	private byte isIDLEntity = -1;


	/**
	 * Get the common Serialization data.
	 *
	 * @return The common Serialization data.  May be null if it hasn't been set yet.
	 */
	Object getSerializableFactoryData() {
		return serializableFactoryData.get();
	}
	

	/**
	 * Get the common collection Serialization data.
	 *
	 * @return The common collection Serialization data.  May be null if it hasn't been set yet.
	 */
	Object getCollectionSerializableFactoryData() {
		//The AtomicReference is created with the descriptor.
		if(collectionSerializableFactoryData == null)
			collectionSerializableFactoryData = new AtomicReference<Object>();
		
		return collectionSerializableFactoryData.get();
	}
	

	/**
	 * Atomically set the common factory data if it hasn't been already written
	 * to.  Return what the value of the common serialization is after calling.
	 *
	 * @param ser The potential Object to set as the common Serialization data.
	 * But may or may not actually be.  Please use return value.
	 *
	 * @return The object that was actually set.  May be 'ser' or else it was set
	 * on another thread.
	 */
	Object getSerializableFactoryData(Object ser) {
		// Only the first non-null value is kept. Callers must use the returned object, not their
		// argument.
		if(serializableFactoryData.compareAndSet(null, ser)) {
			return ser;
		}
		else {
			return serializableFactoryData.get();
		}
	}
	

	/**
	 * Atomically set the common collection factory data if it hasn't been already written
	 * to.  Return what the value of the common serialization is after calling.
	 *
	 * @param ser The potential Object to set as the common Serialization data.
	 * But may or may not actually be.  Please use return value.
	 *
	 * @return The object that was actually set.  May be 'ser' or else it was set
	 * on another thread.
	 */
	 Object getCollectionSerializableFactoryData(Object ser) {
		// The reference is created with the descriptor, so it is always present here.
		if(collectionSerializableFactoryData.compareAndSet(null, ser)) {
			return ser;
		}
		else {
			return collectionSerializableFactoryData.get();
		}
	}


	/**
	 * Determine if the specified class could be an interface which the CORBA
	 * specification defines as abstract or if the class is explicitly not
	 * abstract.
	 * <p>
	 * @return true if the interface is declared, following the CORBA specification,
	 * to be abstract.
	 */
	@Override
	public final boolean isAbstractInterface(PartnerVersion targetVersion) {
		int style = SPEC_COMPLIANT_ABSTRACT;
		boolean isAny = true;

		// With no partner version the spec-compliant style is used and any types are never
		// abstract. Smart-marshaling partners skip the any check.
		if (null != targetVersion) {
			short partnerMajor = targetVersion.getPartnerMajor();
			short partnerMinor = targetVersion.getPartnerMinor();

			if (PartnerVersionUtil.useSmartMarshaling(partnerMajor, partnerMinor)) {
				isAny = false;

				if (PartnerVersionUtil.useInheritedMethods(partnerMajor, partnerMinor))
					style = SPEC_COMPLIANT_ABSTRACT;
				else
					style = PRE_50_IBM_ABSTRACT;
			} else {
				style = ORIGINAL_IBM_ABSTRACT;
			}
		}

		/*
		 * Unless the partner uses smart marshaling, types declared as any are
		 * never abstract.
		 */
		if (isAny && isAny())
			return false;

		return isAbstractInterface((byte) style);
	}

	private final boolean isAbstractInterface(byte style) {
		if (Trc.enabled(2)) {
			Trc.vals(Trc.FINE, "Style", Trc.hex(style),
					 "cacheStatus", Trc.hex(isAbstractInterface),
					 "ofClass", ofClass.getName(), "name", name, CLASS, "isAbstractInterface:475");
		}

		boolean result = false;
		// Bit layout of the cache byte. The low nibble holds results and the high nibble marks
		// which styles were computed. Example: PRE_50_IBM_ABSTRACT is 0x02, so its "looked up" bit
		// is 0x20.
		int lookUpStyle = style << CACHE_SHIFT;

		// The result bit alone cannot tell "computed false" from "never computed". The shifted bit
		// records that this style has been looked up.
		if ((lookUpStyle & isAbstractInterface) == 0) {
			result = isRMIAbstractInterface(style) || RepositoryId.isAbstractBase(ofClass);

			if (true == result)
				isAbstractInterface |= style;
			else
				isAbstractInterface = (byte) (isAbstractInterface & (~style));

			// Mark the style as computed only after its result bit is set or cleared, so a reader
			// seeing the mark also reads a written result.
			isAbstractInterface = (byte) (isAbstractInterface | lookUpStyle);
		} else {
			// this style has been looked up before, return the cached value
			result = ( (isAbstractInterface & style) != 0 );
		}

		return result;
	}

	/**
	 * Determine if the specified class is a Remote interface, i.e. an interface
	 * that derives from <code>Remote</code> or from <code>org.omg.CORBA.Object</code>.
	 * <p>
	 * @return true if ofClass is a Remote interface
	 */
	@Override
	public boolean isRemoteInterface() {
		if (isRemoteInterface == -1) {
			if (!ofClass.isInterface())
				isRemoteInterface = 0;
			else {
				if (Remote.class.isAssignableFrom(ofClass))
					isRemoteInterface = 1;
				else if (org.omg.CORBA.Object.class.isAssignableFrom(ofClass))
					isRemoteInterface = 1;
				else
					isRemoteInterface = 0;
			}
		}
		return isRemoteInterface == 1 ? true : false;
	}

	/**
	 * Determine if the class is a value type by eliminating the possibilities.
	 * @return true if the type is a valueType
	 */
	@Override
	public boolean isValueType(PartnerVersion targetVersion) {
		return !isAny() && !isRemoteInterface() && !isAbstractInterface(targetVersion);
	}

	/**
	 * Determine if the type is java.lang Object, Serializable or Externalizable
	 *
	 * @return true if the class is an any.
	 */
	@Override
	public boolean isAny() {
		if (isAny == -1) {
			if (ofClass == Object.class || ofClass == Serializable.class || ofClass == Externalizable.class)
				isAny = 1;
			else
				isAny = 0;
		}
		return isAny == 1 ? true : false;
	}

	/**
	 * Find the class descriptor for the specified class.
	 *
	 * @param clazz to look up
	 * @return an ObjectStreamClass that represents the given class.
	 */
	public static ObjectStreamClass lookup(Class clazz) {
		return lookup(clazz, false);
	}

	/**
	 * Find the ObjectStreamClass for the given class, depending on whether the class is marshaled compliant with Issue 10336.
	 * 
	 * @param clazz
	 * @param omg10336Compliant
	 */
	static ObjectStreamClass lookup(Class clazz, boolean omg10336Compliant) {
		ObjectStreamClass result = null;
		result = OSC_CACHE.get(clazz, omg10336Compliant);
		return result;
	}

	/**
	 * @see #lookup(Class)
	 * @param clazz
	 * @param vmjdkMajor
	 * @param vmjdkMinor
	 * @return the Serialization meta data for the class
	 */
	public static ObjectStreamClass lookup(Class clazz, short vmjdkMajor, short vmjdkMinor)
			{
		return lookup(clazz, PartnerVersionUtil.isCompliantWithIssue10336(vmjdkMajor, vmjdkMinor));
	}

	/**
	 * Create a new ObjectStreamClass that represents the class clazz
	 * @param clazz to be represented by the new instance
	 * @param removeEnumInterface true if the class is marshaled compliant with Issue 10336
	 * @return a com.ibm.rmi.io.ObjectStreamClass used to represent the class.
	 */
	private static ObjectStreamClass newInstance(Class clazz, boolean removeEnumInterface)
			{
		ObjectStreamClass superOSC = null;

		// Under Issue 10336 an enum is never treated as Externalizable. It is then classed only by
		// Serializable.
		boolean externalizable = (!removeEnumInterface || (!Enum.class.isAssignableFrom(clazz))) ? Externalizable.class.isAssignableFrom(clazz) : false;
		boolean serializable = externalizable ? false : Serializable.class.isAssignableFrom(clazz);

		Class superClass = clazz.getSuperclass();
		// The superclass descriptor comes from the same compliance map, so a hierarchy is
		// described consistently under one flag.
		if (superClass != null && superClass != Class.class) {
			superOSC = OSC_CACHE.get(superClass, removeEnumInterface);
		}

		return new ObjectStreamClass(clazz, superOSC, serializable, externalizable, removeEnumInterface);
	}

	/**
	 * @return the case sensitive name, including the namespace, for the class represented.
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * @return the Stream Unique Identifier used to match classes during Serialization
	 */
	private final long getSerialVersionUID(){
		if (hasSerialVersionUIDField)
			return suid;
		return computedSuid;
	}

	/**
	 * Return the stream unique identifier
	 * @param backwardsCompatible if the class may need the suid computed with old algorithm
	 * @return the stream unique identifier for the class
	 */
	public final long getSerialVersionUID(boolean backwardsCompatible) {
		// Only a non-private declared serialVersionUID switches backwards-compatible callers to
		// the computed value.
		if (backwardsCompatible && mayNeedOldSUID)
			return computedSuid;
		return getSerialVersionUID();
	}

	/**
	 * @return the computed hashcode, either with the old or the current algorithm
	 */
	public final long getRMIHashCode(boolean backwardsCompatible) {
		if (backwardsCompatible)
			return oldComputedHashCode;
		return computedHashCode;
	}

	/**
	 * @return the Class that's represented in this instance.
	 */
	public final Class forClass() {
		return this.ofClass;
	}

	/**
	 * From ClassDescription interface
	 * @return ofClass
	 */
	@Override
	public Class getType() {
		return forClass();
	}

	/**
	 * Retrieve a copy of the Serializable fields.
	 *
	 * @return the Serializable fields.
	 *
	 */
	ObjectStreamField[] getFields() {
		// Callers get a copy so the shared sorted array cannot be reordered. The empty array is
		// returned as is.
		if (fields.length > 0) {
			ObjectStreamField[] copyFields = new ObjectStreamField[this.fields.length];
			System.arraycopy(this.fields,0,copyFields,0,this.fields.length);
			return copyFields;
		} else
			return fields;
	}

	/**
	 * Retrieve the non-static non-transient fields from this ObjectStreamClass.
	 * The serialPersistentFields handling is skipped
	 * 
	 */
	ObjectStreamField[] getLocalFields() {
		if (localFields.length > 0) {
			ObjectStreamField[] copyFields = new ObjectStreamField[this.localFields.length];
			System.arraycopy(this.localFields,0,copyFields,0,this.localFields.length);
			return copyFields;
		} else
			return localFields;
	}

	/**
	 * Return the field represented by the ValueMember and null if it doesn't exist
	 * in the local class.
	 */
	ObjectStreamField getField(ValueMember vm) throws InvalidClassException {
		for (int i=0; i<fields.length; i++) {
			if (fields[i].getName().equals(vm.name)) {
				Class thisClass = fields[i].getType();
				// Two reference types match by name whatever their classes. A primitive on either
				// side must be the identical type, or the class is rejected.
				Class vmClass = ValueUtility.getType(vm);

				// If the class is supposed to be a primitive type
				// it's type shouldn't be something else.
				if (!(thisClass.isPrimitive() || vmClass.isPrimitive()))
					return fields[i];
				else if (thisClass == vmClass)
					return fields[i];
				else
					throw new InvalidClassException(getName(),
													"The type of field " +
													vm.name + " is " +
													"incompatible");
			}
		}

		return null;
	}

	/**
	 * Retrieve the Serializable fields.
	 */
	final ObjectStreamField[] getFieldsNoCopy() {
		return fields;
	}

	/**
	 * Retrieve the Serializable field
	 *
	 * @return field value or null if not found.
	 *
	 */
	final ObjectStreamField getField(String name) {
		int last = fields.length - 1;
		for (int i = last; i >= 0; --i) {
			if (name.equals(fields[i].getName())) {
				return fields[i];
			}
		}
		return null;
	}

	/**
	 * Used to check if the Object has a special replacement.
	 *
	 * @return If the class has an instance method "writeReplace", return the Object it returns.
	 * 		Otherwise, just return the Object being passed in.
	 */
	public Serializable writeReplace(Serializable o)
	{
		if(Trc.enabled(2))
			Trc.info(Trc.FINER, name, CLASS, "writeReplace:757");
		// default return value
		Serializable result = o;

		if (writeReplaceObjectMethod != null) {
			// ThreadDeath propagates unchanged. Every other failure, including the method's own
			// exception, is wrapped in a RuntimeException naming the class.
			try {
				result = (Serializable)writeReplaceObjectMethod.invoke(o, noArgsList);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
				Trc.ffdc(t, CLASS, "writeReplace:766");
				RuntimeException re = new RuntimeException(name + "." + "writeReplace");
				re.initCause(t);
				throw re;

			}
		}

		return result;
	}

	/**
	 * A Serializable class may declare an instance method "readResolve" that takes no arguments and returns an Object.
	 *
	 * If so, then method is called after an instance is deserialized. The object reference returned by readResolve is used as the result of the
	 * deserialization.
	 *
	 * @return java.lang.Object to use. either the original or the new one returned by readResolve()
	 */
	public Object readResolve(Object thisObject) {

		if( Trc.enabled(2) )
			Trc.info(Trc.FINER, name, CLASS, "readResolve:779");

		if (readResolveObjectMethod == null)
			return thisObject;

		Object ans = null;

		try {
			ans = readResolveObjectMethod.invoke(thisObject, noArgsList);
			if( Trc.enabled() )
				Trc.warn(ans==null?"null":ans.getClass().getName(), CLASS, "readResolve:789");
		} catch (ThreadDeath t) {
			throw (t);
		} catch (Throwable t) {
			Trc.ffdc(t, CLASS, "readResolve:794");
			RuntimeException re = new RuntimeException(name + "." + "readResolve");
			re.initCause(t);
			throw re;
		}

		return ans;

	}

	/**
	 * Printable stringifier.
	 */
	@Override
	public final String toString() {
		return this.name + ": static final long serialVersionUID = "
				+ this.suid + "L;";
	}

	/**
	 * Constructors
	 */
	private ObjectStreamClass(Class clz, ObjectStreamClass superOSC, boolean serializable, boolean externalizable, boolean omg10336Compliant)
			{
		this.ofClass = clz;
		this.name = clz.getName();
		this.superclass = superOSC;
		this.serializable = serializable;
		this.externalizable = externalizable;
		this.omg10336Compliant = omg10336Compliant;
	}

	/**
	 * Initialize the ObjectStreamClass from the given class.
	 * 
	 * The first caller performs the initialization; other threads wait on the latch
	 * until it is complete. A re-entrant call from the initializing thread returns at once.
	 */
	private void init() {
		// Only the first caller flips the flag and runs init0. Later callers wait on the latch
		// until countDown, so every caller sees fully populated fields.
		if(notInitialized.compareAndSet(true, false)) {

			// The superclass is initialized first. initWriteReplace and initReadResolve copy the
			// superclass's methods, and computeHashCode looks the superclass up, so they need it
			// populated.
			if (superclass != null) superclass.init();
			// Remember the initializing thread so re-entrant calls don't block
			initThreadID = Thread.currentThread().getId();
			init0();

			latch.countDown();
		} else {
			// Wait for the initializing thread unless this is that thread
			try {
				// The initializing thread can re-enter init() during init0 (for example through
				// lookups from computeHashCode). Awaiting its own latch would block it forever, so
				// it returns at once.
				if(initThreadID != Thread.currentThread().getId()) {
					latch.await();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set the write methods.
	 */
	private void initWriteMethod(boolean removeEnumInterface) {
		if (serializable) {
			if (removeEnumInterface) {
				writeObjectMethod = null;
				hasWriteObjectMethod = false;
			} else {
				try {
					Class[] types = {ObjectOutputStream.class};
					writeObjectMethod  =
						getDeclaredMethod(ofClass, "writeObject", types);
					hasWriteObjectMethod = true;
					int mods = writeObjectMethod.getModifiers();

					if (Modifier.isPrivate(mods) &&
						!Modifier.isStatic(mods)) {
						setAccessible(writeObjectMethod);
					} else {
						// This is a wrong signature setting it to null.
						writeObjectMethod = null;
						hasWriteObjectMethod = false;
					}
				} catch (NoSuchMethodException e) {}
			}
		} else if (externalizable) {

			try {
				Class[] types = {ObjectOutput.class};
				writeExternalMethod =
					getDeclaredMethod(ofClass, "writeExternal", types);
				hasWriteExternalMethod = true;

				if (Modifier.isStatic(writeExternalMethod.getModifiers())) {
					writeExternalMethod = null;
					hasWriteExternalMethod = false;
				} else
					setAccessible(writeExternalMethod);

			} catch (NoSuchMethodException e) {}
		}
	}

	/**
	 * Initialize the persistent fields.
	 */
	private void initFields(boolean removeEnumInterface) {
		localFields = getSerialFields();
		if (removeEnumInterface) {
			if (ofClass.getName().equals("java.lang.Enum")) {
				//java.lang.Enum is removed from the interface list so there are no fields.
				//However, "name" must be sent.
				try {
					Field enumName = getDeclaredField(ofClass, "name");
					if (!Modifier.isPublic(enumName.getModifiers()))
						setAccessible(enumName);
					fields = new ObjectStreamField[1];
					fields[0] = new ObjectStreamField(enumName, omg10336Compliant);
				} catch(Exception except) {
					fields = null;
				}
			} else {
				fields = noFields;
			}
		} else {
			//see if we have a serialPersistentFields field:
			//if it has the right modifiers and type, translate it to ObjectStreamField[], otherwise null.
			try {
				Field writeField = getDeclaredField(ofClass, "serialPersistentFields");
				int writeMods = writeField.getModifiers();
				// serialPersistentFields is honored only when private, static and final with an
				// ObjectStreamField[]-compatible type. Otherwise the declared non-static,
				// non-transient fields are used.
				if (Modifier.isPrivate(writeMods) &&
					Modifier.isStatic(writeMods) &&
					Modifier.isFinal(writeMods) &&
					writeField.getType().isAssignableFrom(java.io.ObjectStreamField[].class)) {
					setAccessible(writeField);
					hasSerialPersistentFields = true;
					fields = (ObjectStreamField[])InputStreamHook.translateFields((Object[])
																				  writeField.get(ofClass), omg10336Compliant);	
				} else {
					fields = null;
				}
			} catch (NoSuchFieldException e1) {
				fields = null;
			} catch (IllegalAccessException iae1) {
				if (Trc.enabled(2)) {
					Trc.info(Trc.FINER, name + ".serialPersistentFields:" + iae1.toString(), CLASS, "initFields:959");
				}
				fields = null;
			} catch (IllegalArgumentException iae2) {
				if (Trc.enabled(2)) {
					Trc.info(Trc.FINER, name + ".serialPersistentFields:" + iae2.toString(), CLASS, "initFields:964");
				}
				fields = null;
			} catch (SecurityException se) {
				if (Trc.enabled(2)) {
					Trc.info(Trc.FINER, name + ".serialPersistentFields:" + se.toString(), CLASS, "initFields:969");
				}
				fields = null;
			}

			if (fields == null) {
				fields = localFields;
			} else {
				// Bind each persistent field to the local Field of the same name and type. A type
				// mismatch leaves it unbound and is only traced.
				for (int i=fields.length-1; i>=0; --i) {
					// Check if the persistent field is actually part of the local class
					try {
						Field checkField = getDeclaredField(ofClass, fields[i].getName());
						if (fields[i].getType() == checkField.getType()) {
							fields[i].setField(checkField);
						} else {
							if (Trc.enabled(2)) {
								Trc.info(Trc.FINER, ofClass.getName() + "." + fields[i].getName() + 
										" type inconsistency", CLASS, "initFields:994");
							}
						}
					} catch (NoSuchFieldException e) {
						// OK, this could be a writeObject().
						if (!hasWriteObjectMethod) {
							// A persistent field that has no local field is only acceptable when
							// writeObject supplies the data itself.
							Trc.ffdc(e, CLASS, "initFields:1006");
							throw new MARSHAL(name + ":serialPersistentFields member " +
											  fields[i].getName() + " has superset of fields in local version" +
											  " of class and no writeObject() method defined.",
											  1229125822, CompletionStatus.COMPLETED_NO);
						}
					}
				}

				// Persistent fields are sorted like the local ones, so both arrays share the
				// ObjectStreamField ordering that setReferenceFieldStart relies on.
				if (fields.length > 1) {
					Arrays.sort(fields);
				}

			}
		}

		setReflectFields();
		setReferenceFieldStart();
	}

	/**
	 * Collect and set the serialVersionUID and the computed values.
	 */
	private void initSuid(boolean removeEnumInterface) {
		hasSerialVersionUIDField = false;
		suid = 0;
		// Both hash codes are computed for every class, before the serialVersionUID lookup.
		// Non-serializable classes and interfaces give 0, Externalizable ones give 1.
		computedHashCode = computeHashCode(false, ofClass);
		oldComputedHashCode = computeHashCode(true, ofClass);

		if (!removeEnumInterface) {
			try {
				Field field = getDeclaredField(ofClass, "serialVersionUID");
				int mods    = field.getModifiers();

				if (Modifier.isStatic(mods) && Modifier.isFinal(mods)) {

					// Class declares a serialVersionUID.
					hasSerialVersionUIDField = true;
					setAccessible(field);

					try {
						suid = field.getLong(null);
					} catch (IllegalAccessException iae) {
						// Not expected since the field has been set accessible.
						Trc.ffdc(iae, CLASS, "initSuid:1051");
						NoSuchFieldException nsfe =
							new NoSuchFieldException(name +
													 ".serialVersionUID");
						nsfe.initCause(iae);
						throw nsfe;
					}

					// A non-private declared serialVersionUID may differ from the computed one.
					// Backwards-compatible callers then get computedSuid instead.
					if (!Modifier.isPrivate(mods))
						mayNeedOldSUID = true;
				}
			}
			catch (NoSuchFieldException nsfe)
			{}
		}

		// computedSuid stays -1 for classes that are neither Serializable nor Externalizable.
		if (!serializable && !externalizable) {
			if (Trc.enabled(2)) {
				Trc.info(Trc.FINER, "No computedSuid for ", ofClass, CLASS, "initSuid:1072");
			}
		}
		else {
			computedSuid =
				SER_UID_FACTORY._computeSerialVersionUID(ofClass, ofClass.isArray());
		}
	}

	/**
	 * Initialize writeReplace
	 */
	private void initWriteReplace() {
		/*
		 * inherited writeReplace and readResolve methods are
		 * picked from the superclass directly when possible.
		 */
		try {
			writeReplaceObjectMethod =
				getDeclaredMethod(ofClass, "writeReplace", noTypesList);

			if (Modifier.isStatic(writeReplaceObjectMethod.getModifiers())) {
				writeReplaceObjectMethod = null;
			} else {
				setAccessible(writeReplaceObjectMethod);
				hasWriteReplaceMethod = true;
			}
		} catch (NoSuchMethodException e) {
			// Only a superclass method visible to this class is inherited. Private ones are never
			// inherited, and package-private ones only within the same package and loader.
			if (superclass != null &&
				checkSuperMethodAccess(superclass.writeReplaceObjectMethod)) {
				writeReplaceObjectMethod = superclass.writeReplaceObjectMethod;
				hasWriteReplaceMethod = true;
			}
		}
	}

	/**
	 * Initialize readResolve
	 */
	private void initReadResolve(boolean removeEnumInterface) {
		/*
		 * inherited writeReplace and readResolve methods are
		 * picked from the superclass directly when possible.
		 */
		if (removeEnumInterface) {
			readResolveObjectMethod = null;
			hasReadResolveMethod = false;
		} else {
			try {
				readResolveObjectMethod =
					getDeclaredMethod(ofClass, "readResolve", noTypesList);
				if (Modifier.isStatic(readResolveObjectMethod.getModifiers())) {
					readResolveObjectMethod = null;
				} else {
					setAccessible(readResolveObjectMethod);
					hasReadResolveMethod = true;
				}
			} catch (NoSuchMethodException e) {
				if (superclass != null &&
					checkSuperMethodAccess(superclass.readResolveObjectMethod)) {
					readResolveObjectMethod =
						superclass.readResolveObjectMethod;
					hasReadResolveMethod = true;
				}
			}
		}
	}

	/**
	 * Initialize readObject and readExternal
	 */
	private void initReadObject(boolean removeEnumInterface) {
		if (serializable) {
			if (removeEnumInterface) {
				readObjectMethod = null;
			} else {
				try {
					Class[] types = {ObjectInputStream.class};

					readObjectMethod = getDeclaredMethod(ofClass, "readObject", types);

					int mods = readObjectMethod.getModifiers();

					// Only a private instance readObject method is used.
					if (Modifier.isPrivate(mods) && !Modifier.isStatic(mods)) {
						setAccessible(readObjectMethod);
					} else {
						readObjectMethod = null;
					}
				} catch (NoSuchMethodException nsme) {
					// The Serializable Class doesn't define any readObject() methods, so
					// the default read operations are performed.
				}
			}
		} else if (externalizable) {
			try {
				Class[] types = {ObjectInput.class};
				readExternalMethod =
					getDeclaredMethod(ofClass, "readExternal", types);
				hasReadExternalMethod = true;

				if (Modifier.isStatic(readExternalMethod.getModifiers())) {
					readExternalMethod = null;
					hasReadExternalMethod = false;
				} else
					setAccessible(readExternalMethod);
			} catch (NoSuchMethodException e) {}
		}
	}

	/**
	 * Populate all fields in this ObjectStreamClass
	 */
	private void init0() {
		if(Trc.enabled(2))
			Trc.begin1(Trc.FINER, name, CLASS, "init:1179");

		fields = noFields;
		localFields = noFields;

		isPacked = PackedObjectSupportCheck.isPackedObject(ofClass);
		isMixedPacked = isPacked && PackedObject.isMixedPacked(ofClass);

		// Packed classes leave fields and localFields empty and skip suid, method and hash setup.
		// suid stays -1 for them.
		if (isPacked)
			return;

		boolean removeEnumInterface = false;
		if (serializable) {
			// java.lang.String keeps empty field arrays and no writeObject lookup, but still gets
			// suid and method setup below.
			if (false == this.name.equals("java.lang.String"))
			{
				removeEnumInterface = omg10336Compliant && Enum.class.isAssignableFrom(ofClass);
				// initWriteMethod must run before initFields. A persistent field with no local
				// counterpart is accepted only when hasWriteObjectMethod is already set.
				initWriteMethod(removeEnumInterface);
				initFields(removeEnumInterface);
			}
		} else if (externalizable) {
			initWriteMethod(false);
		}

		// initSuid computes hash codes from hasWriteObject() and getFields(), so it must follow
		// initWriteMethod and initFields.
		initSuid(removeEnumInterface);
		initWriteReplace();
		initReadResolve(removeEnumInterface);
		initReadObject(removeEnumInterface);

		if(Trc.enabled(2))
			Trc.complete(Trc.FINER, name, CLASS, "init:1212");
	}

	/**
	 * Fetch the non-static, non-transient declared fields. Fields of packed types are collected into
	 * packedFields, the others are returned as sorted ObjectStreamFields.
	 *
	 * @return the sorted serial fields
	 */
	private ObjectStreamField[] getSerialFields() {
		ArrayList list = new ArrayList();
		Field[] allFields = getDeclaredFields(ofClass, true);
		int serialFields = 0;
		ObjectStreamField[] temp = new ObjectStreamField[allFields.length];

		for (int i=0; i<allFields.length; i++) {
			int modifiers = allFields[i].getModifiers();
			// Serializable fields can't be static or transient
			if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
				Class type = allFields[i].getType();
				if (PackedObjectSupportCheck.isPackedObject(type)) {
					setAccessible(allFields[i]);
					list.add(allFields[i]);
				} else {
					temp[serialFields++] =
						new ObjectStreamField(allFields[i], omg10336Compliant);
				}
			}
		}

		if (list.size() > 0) {
			packedFields = (Field[]) list.toArray(packedFields);
		}

		// If there are no serial fields, return the shared empty array.
		if (serialFields == 0)
			return noFields;

		ObjectStreamField[] serialFieldArray =
			new ObjectStreamField[serialFields];

		System.arraycopy(temp, 0, serialFieldArray, 0, serialFields);

		if (serialFields > 1)
			Arrays.sort(serialFieldArray);

		return serialFieldArray;
	}

	/**
	 * return true if both names match from their last separator on
	 */
	static boolean compareClassNames(String a, String b, char pkgSeparator) {
		int aPkgEnd = a.lastIndexOf(pkgSeparator);

		if (aPkgEnd < 0)
			aPkgEnd = 0;

		int bPkgEnd = b.lastIndexOf(pkgSeparator);

		if (bPkgEnd < 0)
			bPkgEnd = 0;

		// The compared region includes the separator. Example: "a.b.Foo" and "x.Foo" both compare
		// ".Foo" and match. "Foo" against "a.Foo" compares ".Foo" with "Foo" and does not match.
		boolean bMatch = a.regionMatches(false, aPkgEnd, b, bPkgEnd,
										 (a.length() - aPkgEnd));

		return bMatch;
	}

	/**
	 * Returns true if the suids and class names of both descriptors match.
	 */
	final boolean typeEquals(ObjectStreamClass osc) {
		// suid is the declared value, or 0 when none is declared. Two classes without the field
		// are compared by name only.
		return ((suid == osc.suid) && compareClassNames(name, osc.name, '.'));
	}

	/**
	 * Get the superclass description.
	 */
	final ObjectStreamClass getSuperclass() {
		return superclass;
	}

	/**
	 * Returns true if the class has a writeObject method.
	 * @return true if the class has a writeObject method
	 */
	final boolean hasWriteObject() {
		return hasWriteObjectMethod;
	}

	/**
	 * Returns true if the class has a readResolve method.
	 * @return true if the class has a readResolve method
	 */
	public final boolean hasReadResolve() {
		return hasReadResolveMethod;
	}

	/**
	 * Returns true if the class has a writeReplace method.
	 * @return true if the class has a writeReplace method
	 */
	final boolean hasWriteReplace() {
		return hasWriteReplaceMethod;
	}

	final boolean isCustomMarshaled() {
		return hasWriteObject() || isExternalizable();
	}

	public final boolean isCustomIDL() {
		return isCustomMarshaled() ||
			(superclass != null && superclass.isCustomIDL());
	}

	/**
	* Predicate if the class implements Serializable.
	*
	* @return True if this class implements Serializable
	*/
	boolean isSerializable() {
		return serializable;
	}

	/**
	* Predicate if the class implements Externalizable.
	*
	* @return True if this class implements Externalizable
	*/
	boolean isExternalizable() {
		return externalizable;
	}


	/**
	 * @return true if the class is a non-Remote interface that is abstract for the given style
	 */
	private boolean isRMIAbstractInterface(byte style) {
		if (false == ofClass.isInterface())
			return false;

		if (Remote.class.isAssignableFrom(ofClass))
			return false;

		boolean isAbstract = false;

		switch (style) {
		case ORIGINAL_IBM_ABSTRACT: {
			/*
			 * An interface is considered abstract if none of its declared
			 * methods throws an exception that is not assignable from
			 * java.rmi.RemoteException, and its superclass (if any) is abstract too.
			 */
			Method[] methodList = getDeclaredMethods(ofClass);
			// In the original style an interface with no declared methods is never abstract. The
			// PRE_50 style below treats an empty method list as abstract.
			if (methodList.length == 0 || arrayHasNonRemoteMethod(methodList)) {
				isAbstract = false;
			} else {
				isAbstract = ((superclass == null) ? true : superclass.isAbstractInterface(style));
			}
		}break;

		case PRE_50_IBM_ABSTRACT: {
			Method[] methodList = getDeclaredMethods(ofClass);

			if (arrayHasNonRemoteMethod(methodList)) {
				isAbstract = false;
			} else {
				isAbstract = ((superclass == null) ? true : superclass.isAbstractInterface(style));
			}
		}break;

		case SPEC_COMPLIANT_ABSTRACT: {
			// Inherited methods are considered too.
			Method[] methods = getMethods(ofClass);

			// Uses getMethods(), so inherited public methods count too and no superclass recursion
			// is needed.
			isAbstract = !arrayHasNonRemoteMethod(methods);
		}break;

		default: {
			throw new INTERNAL("Unable to determine abstractness of " + ofClass);
		}

		}

		return isAbstract;
	}

	/**
	 * Check the given array of Methods.
	 * @param list Array of Method objects to check.
	 * @return True if there is at least one Method which doesn't throw an exception assignable from java.rmi.RemoteException.
	 */
	private boolean arrayHasNonRemoteMethod(Method[] list) {
		if (list != null && list.length > 0) {
			for (int i = list.length - 1; i > -1; i--) {
				boolean remExceptionFound = false;

				Class[] excsses = list[i].getExceptionTypes();
				for (int j = excsses.length - 1; j > -1; j--) {
					// A declared exception counts as remote when RemoteException can be assigned
					// to it. So throws RemoteException, IOException, Exception or Throwable all
					// qualify. Example: a method declaring only Exception does not make the list
					// non-remote.
					if (excsses[j].isAssignableFrom(RemoteException.class)) {
						remExceptionFound = true;
						break;
					}
				}

				if (remExceptionFound == false) return true;
			}
		} else {
			//No methods to check
			return false;
		}

		return false;
	}

	/**
	 * Compute the hash code of a class from its superclass hash, its writeObject
	 * presence and its field names and signatures.
	 * Returns 0 for non-Serializable classes and interfaces, 1 for Externalizable
	 * classes and -1 in case of an I/O error.
	 */
	private long computeHashCode(boolean old, Class c) {
		ByteArrayOutputStream outstream =
			new ByteArrayOutputStream(512);
		long hashValue = 0;

		try {
			if (!(Serializable.class.isAssignableFrom(c)) || (c.isInterface())) {
				return (0);
			} else if (Externalizable.class.isAssignableFrom(c)) {
				return (1);
			} else {
				MessageDigest shaOutputStream = MessageDigest.getInstance("SHA");
				DigestOutputStream out = new DigestOutputStream(outstream, shaOutputStream);
				DataOutputStream outputStream = new DataOutputStream(out);

				// SuperClass
				Class superClass = c.getSuperclass();
				if (superClass != null && (!old || superClass != Object.class))
					outputStream.writeLong(lookup(superClass, omg10336Compliant).computeHashCode(old, superClass));

				// Write Object?
				if (this.hasWriteObject() && !old)
					outputStream.writeInt(2);
				else
					outputStream.writeInt(1);

				if (old) {
					// Sort the local fields by name
					ObjectStreamField[] localFields = getLocalFields();
					Field[] matchingFields = new Field[localFields.length];

					for (int i = 0; i < matchingFields.length; i++)
						matchingFields[i] = localFields[i].getField();
					Arrays.sort(matchingFields, compareMemberByName);

					for (int i = 0; i < matchingFields.length; i++) {
						Field f= matchingFields[i];
						
						int mods = f.getModifiers();
						if (!Modifier.isTransient(mods) && !Modifier.isStatic(mods)) {
							outputStream.writeUTF(f.getName());
							outputStream.writeUTF(getSignature(f.getType()));
						}
					}
				} else {
					// Use PersistentField to sort the serializable fields by name
					ObjectStreamField[] fields = getFields();
					PersistentField pers[] = new PersistentField[fields.length];
					for (int j=0; j<fields.length; ++j) {
						pers[j]=new PersistentField(fields[j].getName(),fields[j].getSignature());
					}
					Arrays.sort(pers);
					for (int j=0; j<pers.length; ++j) {
						outputStream.writeUTF(pers[j].getName());
						outputStream.writeUTF(pers[j].getSignature());
					}

				}

				outputStream.flush();

				// In the new branch digest byte i lands at bit 8*i. Example: a digest starting
				// 0x01 0x02 gives low-order bits 0x0201. A digest failure on write yields -1.
				byte[] SHAbytes = shaOutputStream.digest();

				if (old) {
					// Old algorithm: bytes 8 down to 1
					for (int j=Math.min(8, SHAbytes.length); j>0; --j) {
						hashValue += ((long) (SHAbytes[j] & 0xFF)) << (8*j);
					}
				} else {
					// Take the first (Lo order) 8 bytes.
					for (int i=0; i<Math.min(8, SHAbytes.length); ++i) {
						hashValue += ((long) (SHAbytes[i] & 0xFF)) << (8*i);
					}

				}
			}
		} catch(IOException t) {
			hashValue = -1;
		} catch(NoSuchAlgorithmException t) {
			         Trc.ffdc(t, CLASS, "computeHashCode:1568");
			SecurityException se = new SecurityException(this.name + ":" + t.toString());
			se.initCause(t);
			throw se;
		}

		return hashValue;
	}

	/**
	 * Compute the hash code of a packed class, including the hash codes of its reference field types.
	 */
	private long computeHashCodeForPackedObject(Class clz) {
		ByteArrayOutputStream outstream =
			new ByteArrayOutputStream(512);
		long hashValue = 0;

		try {
			MessageDigest shaOutputStream = MessageDigest.getInstance("SHA");
			DigestOutputStream out = new DigestOutputStream(outstream, shaOutputStream);
			DataOutputStream outputStream = new DataOutputStream(out);

			// SuperClass
			Class superClass = clz.getSuperclass();
			// Recursion stops at PackedObject, so its own layout is not part of the hash.
			if (superClass != null && superClass != PackedObject.class)
				outputStream.writeLong(lookup(superClass, omg10336Compliant).computeHashCodeForPackedObject(superClass));

			PackedField[] matchingFields = PackedField.getDeclaredFields(clz);

			for (int i = 0; i < matchingFields.length; i++) {
				int mods = matchingFields[i].getModifiers();
				if (Modifier.isTransient(mods) || Modifier.isStatic(mods)) {
					continue;
				}

				Class type = matchingFields[i].getType();
				outputStream.writeUTF(matchingFields[i].getName());
				outputStream.writeUTF(getSignature(type));
				if (!type.isPrimitive()) {
					long hashCode = 0;

					// Reference field types feed their own hash into this one, so a change in a
					// nested type changes the outer hash.
					if (PackedObject.isPackedClass(type)) {
						hashCode = computeHashCodeForPackedObject(type);
					} else {
						hashCode = lookup(type, omg10336Compliant).computeHashCode(false, type);
					}

					outputStream.writeLong(hashCode);
				}
			}

			outputStream.flush();

			byte[] SHAbytes = shaOutputStream.digest();

			// Take the first (Lo order) 8 bytes.
			for (int i=0; i<Math.min(8, SHAbytes.length); ++i) {
				hashValue += ((long) (SHAbytes[i] & 0xFF)) << (8*i);
			}
		} catch(IOException e) {
			hashValue = -1;
		} catch(NoSuchAlgorithmException t) {
			         Trc.ffdc(t, CLASS, "computeHashCodeForPackedObject:1637");
			SecurityException se = new SecurityException(this.name + ":" + t.toString());
			se.initCause(t);
			throw se;
		}

		return hashValue;
	}

	/**
	 * Get the slashed format JVM signature of a Class.
	 */
	static String getSignature(Class c) {
		String sig = null;
		if (c.isArray()) {
			// What kind of array
			Class componentType = c;
			int dims = 0;

			// Example: int[][] counts two dimensions and gives "[[I". A String[] gives
			// "[Ljava/lang/String;".
			while (componentType.isArray()) {
				dims += 1;
				componentType = componentType.getComponentType();
			}

			StringBuffer buf = new StringBuffer();
			for (int i=0; i<dims; ++i) {
				buf.append("[");
			}
			buf.append(getSignature(componentType));
			sig = buf.toString();

		} else if (c.isPrimitive()) {
			if (c == Integer.TYPE) { 
				sig = "I";
			} else if (c == Byte.TYPE) {
				sig = "B";
			} else if (c == Long.TYPE) { 
				sig = "J";
			} else if (c == Float.TYPE) { 
				sig = "F";
			} else if (c == Double.TYPE) { 
				sig = "D";
			} else if (c == Short.TYPE) { 
				sig = "S";
			} else if (c == Character.TYPE) { 
				sig = "C";
			} else if (c == Boolean.TYPE) { 
				sig = "Z";
			} else if (c == Void.TYPE) { 
				sig = "V";
			}
		} else {
			sig = "L" + c.getName().replace('.','/') + ";";
		}

		return sig;
	}

	/**
	 * Example: void m(int, String[]) gives "(I[Ljava/lang/String;)V".
	 */
	static String getSignature(Method method) {
		StringBuffer buf = new StringBuffer();
		buf.append("(");

		Class[] classes = method.getParameterTypes();

		for (int i=0; i<classes.length; ++i) {
			buf.append(getSignature(classes[i]));
		}

		buf.append(")");
		buf.append(getSignature(method.getReturnType()));

		return buf.toString();
	}

	static String getSignature(Constructor constructorMethod) {
		StringBuffer buf = new StringBuffer();
		buf.append("(");

		Class[] classes = constructorMethod.getParameterTypes();

		for (int i=0; i<classes.length; ++i) {
			buf.append(getSignature(classes[i]));
		}

		buf.append(")");
		buf.append("V");

		return buf.toString();
	}

	/**
	 * get the declared field with reflection.
	 */
	private static Field getDeclaredField (final Class clz, final String name) throws NoSuchFieldException {
        try {
			return (Field)AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
				public Object run() throws NoSuchFieldException {
					return clz.getDeclaredField(name);
				}
			});
        } catch (PrivilegedActionException pae) {
			// Only the expected NoSuchFieldException is rethrown as checked. Anything else from
			// the privileged action is rethrown as a RuntimeException.
			Exception e = pae.getException();
			if (e instanceof NoSuchFieldException) {
				throw (NoSuchFieldException) e;
			}
			Trc.ffdc(e, CLASS, "getDeclaredField:1737");
			throw (RuntimeException) e;
		}
	}

	/**
	 * get the declared fields, with reflection
	 */
	static Field[] getDeclaredFields(Class c) {
		return getDeclaredFields(c, false);
	}

	/**
	 * get the declared fields with reflection
	 */
	private static Field[] getDeclaredFields(final Class clz, final boolean doSetaccessible) {
		return (Field[])AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
				Field[] fields = clz.getDeclaredFields();
				if (doSetaccessible)
					AccessibleObject.setAccessible(fields, true);
				return fields;
			}
		});
	}

	private static Method getDeclaredMethod(final Class clz, final String name, final Class[]parameterTypes) throws NoSuchMethodException {
        try {
			return (Method)AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
				public Object run() throws NoSuchMethodException {
					return clz.getDeclaredMethod(name, parameterTypes);
				}
			});
        } catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof NoSuchMethodException) {
				throw (NoSuchMethodException) e;
			}
			Trc.ffdc(e, CLASS, "getDeclaredMethod:1781");
			throw (RuntimeException) e;
		}
	}

	/**
	 * get the declared methods with reflection.
	 */
	static Method[] getDeclaredMethods(final Class clz) {
		return (Method[])AccessController.doPrivileged(new PrivilegedAction() { @Override public Object run() { return clz.getDeclaredMethods(); } });
	}

	/**
	 * get the public methods, including inherited ones, with reflection.
	 */
	private static Method[] getMethods(final Class clz) {
		return (Method[])AccessController.doPrivileged(new PrivilegedAction() { @Override public Object run() {return clz.getMethods(); }});
	}

	/**
	 * get the declared constructors with reflection
	 */
	static Constructor[] getDeclaredConstructors(final Class clz) {
		return (Constructor[])AccessController.doPrivileged(new PrivilegedAction() { @Override public Object run () { return clz.getDeclaredConstructors(); }});
	}

	/**
	 * Set class access flag if AccessibleOject is non-null.
	 */
	private static void setAccessible(final AccessibleObject o)	throws SecurityException {
		// Null is ignored, and setAccessible is skipped when the object is already accessible.
		if (o != null && !o.isAccessible()) {
			AccessController.doPrivileged(new PrivilegedAction() { @Override public Object run() { o.setAccessible(true); return null; }});
		}
	}

	/**
	 * Set up the array of reflection fields, by iterating the collection of Fields from
	 * the ObjectStreamField[] array
	 */
	private void setReflectFields() {
		// Built once. Fields that cannot be found locally are silently left out, so the array can
		// be shorter than fields.
		if (reflectFields == null) {
			ArrayList list = new ArrayList();

			ObjectStreamClass osc = this;

			int fieldLen = osc.fields.length;

			for (int j = 0; j < fieldLen; j++) {
				try {
					Field f = osc.fields[j].getField();
					Field field = f;

					// Persistent fields not bound in initFields are resolved by name here.
					if (field == null) {
						String name = osc.fields[j].getName();
						field 			= getDeclaredField(osc.ofClass, name);
					}

					int mods = field.getModifiers();

					if ( !( Modifier.isStatic(mods) ||
							Modifier.isTransient(mods)) ) {

						if (!Modifier.isPublic(mods)) {
							setAccessible(field);
						}

						list.add(field);
					}
				} catch (NoSuchFieldException nsfe) {}
			}

			reflectFields = list.toArray();
		}
	}

	/**
	 * Initialize the primitiveIndexEnd and referenceIndexStart fields
	 */
	private void setReferenceFieldStart() {
		// The scan stops at the first non-primitive field, so it expects primitives sorted before
		// references. Example: [int a, long b, String c] gives primitiveIndexEnd 1 and
		// referenceIndexStart 2.
		int j = 0;

		ObjectStreamField[] fieldArray = getFieldsNoCopy();

		for (j=0; j<fieldArray.length; ++j) {
			if (! fieldArray[j].isPrimitive()) {
				primitiveIndexEnd = j - 1;
				referenceIndexStart = j;
				break;
			}
		}

		// All fields are primitive. primitiveIndexEnd becomes length-1, with -1 for no fields.
		// referenceIndexStart stays -1 unless packed fields follow, in which case it is the field
		// count.
		if (referenceIndexStart == -1) {
			primitiveIndexEnd = j - 1;
			if (packedFields.length > 0)
				referenceIndexStart = j;
		}
	}

	Object[] getReflectFields() {
		return reflectFields;
	}

	Field[] getPackedFields() {
		return packedFields;
	}

	long getPackedHashCode() {
		// -1 marks "not computed". A hash that itself came out -1 after an I/O error is recomputed
		// on each call.
		if (packedObjectHashCode == -1)
			packedObjectHashCode = computeHashCodeForPackedObject(ofClass);
		return packedObjectHashCode;
	}

	boolean isPacked() {
		return isPacked;
	}

	boolean isMixedPacked() {
		return isMixedPacked;
	}

	final boolean hasWriteObjectMethod() { return hasWriteObjectMethod; }
	final boolean hasReadObjectMethod() { return readObjectMethod != null; }

	final Method getWriteObjectMethod() {
		return writeObjectMethod;
	}

	final Method getReadObjectMethod() {
		return readObjectMethod;
	}

	final boolean hasWriteExternalMethod() { return hasWriteExternalMethod; }

	final Method getWriteExternalMethod() {
		return writeExternalMethod;
	}

	final boolean hasReadExternalMethod() { return hasReadExternalMethod; }

	final Method getReadExternalMethod() {
		return readExternalMethod;
	}

	final Method getWriteReplaceMethod() { return writeReplaceObjectMethod; }
	final Method getReadResolveMethod() { return readResolveObjectMethod; }

	Serializer getSerializer() {
		return ObjectSerializer.getObjectSerializerInstance();
	}

	/**
	 * Get the index of the end of primitive fields.
	 * @see #setReferenceFieldStart()
	 * @return the index of the end of primitive fields.
	 */
	int getPrimitiveIndexEnd () {
		return this.primitiveIndexEnd;
	}

	/**
	 * Get the index of the start of reference fields.
	 * @see #setReferenceFieldStart()
	 * @return index of the start of reference fields.
	 */
	int getReferenceIndexStart () {
		return this.referenceIndexStart;
	}

	/**
	 * Returns true if a superclass's method can be treated as if it were inherited by the child class.
	 * This is true if it is public or protected, or package-private with the superclass in the same package as this class.
	 *
	 * @param superMethod the method to test for accessibility
	 * @return true if the method present is of a suitable access to inherit to the present class
	 */
	private boolean checkSuperMethodAccess(Method superMethod) {
		if (superMethod == null) {
			return false;
		}
		int mods = superMethod.getModifiers();
		if (Modifier.isPublic(mods) || Modifier.isProtected(mods)) {
			return true;
		} else if (Modifier.isPrivate(mods)) {
			return false;
		} else {
			return isSameClassPackage(superMethod.getDeclaringClass(), ofClass);
		}
	}

	/**
	 * Returns true if two classes have the same package name and the same class loader.
	 */
	private static boolean isSameClassPackage(Class class1, Class class2) {
		String name1 = class1.getName();
		String name2 = class2.getName();

		int index1 = name1.lastIndexOf('.');
		int index2 = name2.lastIndexOf('.');

		// Packages match when the text before the last '.' is identical. Two default-package
		// classes (no '.') also match, subject to the loader check.
		if (index1 != -1 && index2 != -1) {
			if (index1 != index2 || !name1.regionMatches(false, 0, name2, 0, index1))
				return false;
		} else if (index1 != index2) {
			return false;
		}

		// The same package name under different class loaders is a different runtime package.
		if (class1.getClassLoader() != class2.getClassLoader())
			return false;

		return true;
	}

	/**
	 * @param useTypeMdHashCodeStrategy
	 * @param vmJdkMajor
	 * @param vmJdkMinor
	 * @return the RepositoryId, cached for the most common partner version.
	 */
	public String getRepositoryId(boolean useTypeMdHashCodeStrategy, short vmJdkMajor, short vmJdkMinor) {
		// The repository id is cached only for this one version pair without the type hash
		// strategy. All other combinations build a new id on every call.
		if (6144 == vmJdkMajor && 0 == vmJdkMinor && !useTypeMdHashCodeStrategy) {
			if (null == this.repID) {
				this.repID = RepositoryId.createForAnyType(this.ofClass, useTypeMdHashCodeStrategy, vmJdkMajor, vmJdkMinor);
			}
			return this.repID;
		} else {
			return RepositoryId.createForAnyType(this.ofClass, useTypeMdHashCodeStrategy, vmJdkMajor, vmJdkMinor);
		}
	}

	/**
	 * Testing only: empty both caches.
	 */
	static void clearCaches() {
		Trc.ffdc("This should only be called from ORB implementation white box tests.", CLASS, "clearCaches:2286");
		ObjectStreamClassCache.ClassToOSCCache.getCaches(true).clear();
		ObjectStreamClassCache.ClassToOSCCache.getCaches(false).clear();
	}

	/**
	 * Testing only: get the cached entry without creating one.
	 */
	static Object get(Class clz, boolean compliant) {
		return OSC_CACHE.getTest(clz, compliant);
	}

	public boolean isIDLEntity() {
		if (isIDLEntity == -1) {
			if (IDLEntity.class.isAssignableFrom(ofClass))
				isIDLEntity = 1;
			else
				isIDLEntity = 0;
		}
		return isIDLEntity == 1;
	}

	/**
	 * Comparator for sorting Class references by name.
	 */
	static class CompareClassByName implements Comparator {
		@Override
		public int compare(Object left, Object right) {
			Class leftClass = (Class)left;
			Class rightClass = (Class)right;
			return (leftClass.getName().compareTo(rightClass.getName()));
		}
	}

	/**
	 * Comparator for sorting Member references by name, and by signature for methods and constructors.
	 */
	static class CompareMemberByName implements Comparator {
		@Override
		public int compare(Object left, Object right) {
			String leftName = ((Member)left).getName();
			String rightName = ((Member)right).getName();

			// The kind of left alone decides whether signatures are appended, so both arguments
			// must be the same kind of Member.
			if (left instanceof Method) {
				leftName += getSignature((Method) left);
				rightName += getSignature((Method) right);
			} else if (left instanceof Constructor) {
				leftName += getSignature((Constructor) left);
				rightName += getSignature((Constructor) right);
			}

			return (leftName.compareTo(rightName));
		}
	}

	/**
	 * Placeholder set into the cache while one thread initializes the ObjectStreamClass;
	 * other threads wait in get() until the entry is set.
	 */
	private static final class FutureEntryImpl {
		private static final Object notset   = new Object();

		private Object entry_;

		FutureEntryImpl() {
			entry_ = notset;
		}

		/**
		 * Set the entry once and wake up all waiting threads.
		 *
		 * @param newValue The entry.
		 * @return false if the entry was already set
		 */
		private synchronized boolean set(final Object newValue) {
			if (entry_ != notset) {
				return false;
			}

			entry_ = newValue;

			// Release any awaiting threads
			notifyAll();

			return true;
		}

		/**
		 * Wait until the entry is set and return it. An interrupt received while
		 * waiting is restored afterwards.
		 *
		 * @return the set entry.
		 */
		private synchronized Object get() {
			boolean interrupted = false;

			while (entry_ == notset) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}

			// The interrupt is swallowed while waiting so the entry is always returned. It is then
			// re-asserted so the caller can still see it.
			if (interrupted) {
				AccessController.doPrivileged(new PrivilegedAction<Void>() {
					@Override
					public Void run() {
						Thread.currentThread().interrupt();
						return null;
					}
				});
			}

			return entry_;
		}
	}

	/**
	 * Sortable signature of a method or constructor.
	 */
	static class MethodSignature implements Comparator {
		Member member;
		String signature;

		/**
		 * Create the signatures of the non-private members, sorted.
		 */
		static MethodSignature[] removePrivateAndSort(Member[] members) {
			int numNonPrivate = 0;
			for (int i = 0; i < members.length; i++) {
				if (!Modifier.isPrivate(members[i].getModifiers())) {
					numNonPrivate++;
				}
			}
			// First pass counts the non-private members so the array is sized exactly. The second
			// pass fills it.
			MethodSignature[] sigs = new MethodSignature[numNonPrivate];
			int sigIndex = 0;
			for (int i = 0; i < members.length; i++) {
				if (!Modifier.isPrivate(members[i].getModifiers())) {
					sigs[sigIndex] = new MethodSignature(members[i]);
					sigIndex++;
				}
			}
			// sigs[0] serves as the comparator. compare() chooses its ordering from that element's
			// kind, so the array must hold only constructors or only methods.
			if (sigIndex > 0)
				Arrays.sort(sigs, sigs[0]);
			return sigs;
		}

		/**
		 * Constructors are ordered by signature, methods by name and then by signature.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;

			MethodSignature c1 = (MethodSignature)o1;
			MethodSignature c2 = (MethodSignature)o2;
			int result;
			if (isConstructor()) {
				result = c1.signature.compareTo(c2.signature);
			} else {
				result = c1.member.getName().compareTo(c2.member.getName());
				if (result == 0)
					result = c1.signature.compareTo(c2.signature);
			}
			return result;
		}

		private final boolean isConstructor() {
			return member instanceof Constructor;
		}

		private MethodSignature(Member m) {
			member = m;
			if (isConstructor()) {
				signature = ObjectStreamClass.getSignature((Constructor)m);
			} else {
				signature = ObjectStreamClass.getSignature((Method)m);
			}
		}

		void clearMember() {
			member = null;
		}
	}

	/**
	 * Cache of ObjectStreamClass instances, one map for compliant and one for non-compliant lookups.
	 */
	private static final class ObjectStreamClassCache implements com.ibm.jtc.orb.map.Cache {
		/**
		 * Singleton instance
		 */
		static final ObjectStreamClassCache INSTANCE = new ObjectStreamClassCache();

		private static final ClassToOSCCache classToOSCCache = ClassToOSCCache.INSTANCE;

		/**
		 * Get the OSC for a cache key {@code Object[]}
		 * where element[0] is the {@code Class}
		 * and element[1] is the {@code Boolean} compliance flag.
		 */
		@Override
		public final Object get(Object cacheKey) {
			Object[] pair = (Object[])cacheKey;
			return get((Class)pair[0], ((Boolean)pair[1]).booleanValue());
		}
		
		@Override
		public final void clear() {
			// Entries are only dropped through the reference queues or clearCaches(), never
			// through this interface.
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isEmpty() {
			return ClassToOSCCache.getCaches(true).isEmpty() && ClassToOSCCache.getCaches(false).isEmpty();
		}


		/**
		 * Get the OSC for the class, creating and initializing it if it isn't cached.
		 * Only one thread creates the OSC; the others wait on the FutureEntryImpl it placed in the cache.
		 */
		final ObjectStreamClass get(final Class clz, final boolean compliant) {
			// Purge entries whose class keys were enqueued after collection before looking up, so
			// stale keys do not pile up in the map.
			ClassToOSCCache.clearQueue(compliant);
			final ConcurrentHashMap caches = ClassToOSCCache.getCaches(compliant);
			final ReferenceQueue queue = ClassToOSCCache.getQueue(compliant);
			final WeakClassKey classKey = new WeakClassKey(clz, queue);

			Reference reference = (Reference)caches.get(classKey);
			Object result = null;

			if( reference != null) {
				result = reference.get();
			}

			FutureEntryImpl future = null;

			// No live entry was found. Wrap a fresh FutureEntryImpl in a SoftReference and try to
			// publish it. Exactly one thread wins putIfAbsent for a key, and only that thread
			// builds the ObjectStreamClass.
			if (result == null) {
				final FutureEntryImpl futEntry = new FutureEntryImpl();

				// Try to place our future in the cache; a cleared reference is removed and the put retried.
				SoftReference future_reference = new SoftReference(futEntry);
				// A mapping can exist while its SoftReference has already been cleared. In that
				// case the dead mapping is removed and the put is retried. The loop ends when our
				// future is stored (putIfAbsent returns null) or a live value is seen.
				do {
					if (reference != null) { // Throw away the cleared reference
						caches.remove(classKey, reference);
					}

					reference = (Reference)caches.putIfAbsent(classKey, future_reference);

					if( reference != null) {
						result = reference.get();
					}
				} while( reference != null && result == null);

				// future stays null when another thread's value or future was found. The creation
				// branch below then does not run, so future.set is only reached by the thread that
				// owns the stored future.
				if (result == null) {
					future = futEntry;
				}
			}

			// Create and fully init() the instance before publishing it. Waiters on the future
			// never see a half-built descriptor.
			if (result == null) {
				// Our future is in the cache, so this thread creates the OSC
				try {
					result = newInstance(clz,compliant);
					((ObjectStreamClass) result).init();
				} catch (RuntimeException | Error e) {
					// A failed build is not kept: the next lookup tries again, and the threads
					// waiting on the future get the same failure.
					caches.remove(classKey);
					future.set(e);
					throw e;
				}
				if (Trc.enabled(2)) {
					StringBuilder toPrint = new StringBuilder();
					ObjectStreamField[] fields = ((ObjectStreamClass) result).getFieldsNoCopy();
					for ( ObjectStreamField field : fields) {
						toPrint.append(field + "\n");
					}
					Trc.info(Trc.FINEST, "OSC is of type " + ((ObjectStreamClass) result).getType() + "\n", toPrint, CLASS, "get:300");
				}

				// set() returns true only once. The map entry is swapped from the future to the
				// finished instance. Threads that already hold the future get the same instance
				// from FutureEntryImpl.get().
				if (future.set(result)) {
					// Replace the future with the initialized OSC
					caches.put(classKey, new SoftReference(result));
				}
			} else if (result.getClass() != ObjectStreamClass.class) {
				// Another thread is creating the OSC, wait for it
				result = ((FutureEntryImpl) result).get();
				if (result instanceof RuntimeException) throw (RuntimeException) result;
				if (result instanceof Error) throw (Error) result;
			}

			// The value found is either a finished ObjectStreamClass or a FutureEntryImpl placed
			// by another thread, which is waited on above.
			return (ObjectStreamClass) result;
		}

		/**
		 * Testing only.
		 */
		final Object getTest(final Class clz, final boolean compliant) {
			ClassToOSCCache.clearQueue(compliant);
			final ConcurrentHashMap caches = ClassToOSCCache.getCaches(compliant);
			final ReferenceQueue queue = ClassToOSCCache.getQueue(compliant);
			final Reference reference = (Reference)caches.get(new WeakClassKey(clz, queue));

			Object result = null;

			if(reference != null) {
				result = reference.get();
			}

			return result;
		}


		/**
		 * Holds the maps and the reference queues of their weak class keys.
		 */
		private static final class ClassToOSCCache {
			static final ClassToOSCCache INSTANCE = new ClassToOSCCache();

			/**
			 * Separate maps for compliant and non-compliant lookups. One class can have two
			 * descriptors that differ in enum handling.
			 */
			private static final ConcurrentHashMap COMPLIANT = SoftCacheFactory.INSTANCE.create();
			private static final ConcurrentHashMap NONCOMPLIANT = SoftCacheFactory.INSTANCE.create();

			/**
			 * Queues receiving the keys whose classes have been collected
			 */
			private static final ReferenceQueue<Class<?>> compliantQueue = new ReferenceQueue<Class<?>>();
			private static final ReferenceQueue<Class<?>> noncompliantQueue = new ReferenceQueue<Class<?>>();

			/**
			 * @return the map for the given compliance
			 */
			static final ConcurrentHashMap getCaches(boolean compliant) {
				return compliant ? COMPLIANT : NONCOMPLIANT;
			}

			static final ReferenceQueue<Class<?>> getQueue(boolean compliant) {
				return compliant ? compliantQueue : noncompliantQueue;
			}

			/**
			 * Remove cached entries from cache whose key have been GCed
			 */
			static final void clearQueue(boolean compliant) {
				ReferenceQueue queue = compliant ? compliantQueue : noncompliantQueue;
				ConcurrentMap map = compliant ? COMPLIANT : NONCOMPLIANT;
				Reference ref = null;

				// Each polled reference is the key object itself, and it matches its own map entry
				// by identity.
				while( (ref = queue.poll()) != null) {
					map.remove(ref);
				}
			}
			
			private static final class SoftCacheFactory implements ObjectFactory {
				/**
				 * Singleton instance.
				 */
				public static final SoftCacheFactory INSTANCE = new SoftCacheFactory();

				@Override
				public final ConcurrentHashMap<Object, Object> create () {
					return new ConcurrentHashMap<Object, Object>(101);
				}
			}
		}
	}

	/**
	 * Field name and signature, sortable by name.
	 */
	private static class PersistentField implements Comparable { 
		String name; 
		String signature; 

		/**
		 * instantiates a new persistent field with the specified name and signature. 
		 * An object reference signature missing its terminating ';' gets one appended.
		 */
		public PersistentField(String name, String signature) { 
			this.name = name; 
			this.signature=signature; 
			int i; 
			for (i=0; i<signature.length() && signature.charAt(i)=='['; ++i) 
			{
				; // skip array characters
			}
			// Example: "[[Ljava/lang/Foo" becomes "[[Ljava/lang/Foo;". An empty signature or one
			// made only of '[' makes charAt throw StringIndexOutOfBoundsException.
			if (signature.charAt(i) == 'L' && ! signature.endsWith(";")) { 
				this.signature = signature + ";";
			} 
		} 

		/**
		 * gets the name of this persistent field. 
		 */
		public String getName() { 
			return name; 
		} 

		/**
		 * gets the signature of this persistent field. 
		 */
		public String getSignature() { 
			return signature; 
		} 

		/**
		 * compares this persistent field with the specified persistent field by name,
		 * as specified in String.compareTo(String). 
		 */
		@Override
		public int compareTo(Object thatField) {
			return name.compareTo(((PersistentField)thatField).getName());
		}
	}

	
	/** 
	 * Weak reference to a class object, used as a key in the ObjectStreamClassCache maps.
	 * Keys are equal when they refer to the same live class.
	 */
	private static class WeakClassKey extends WeakReference {
		private final int hashcode;

		WeakClassKey(Class cls, ReferenceQueue queue) {
			super(cls, queue);
			// The hash is captured at construction. It stays stable after the referent is cleared,
			// so the map can still find and remove the entry.
			hashcode = System.identityHashCode(cls);
		}
		
		@Override
		public int hashCode() {
			return hashcode;
		}
		
		@Override
		public boolean equals(Object entry) {
			if (entry == this) {
				return true;
			} else if (entry== null || entry.getClass() != WeakClassKey.class) {
				return false;
			} else {
				// Once either key's class is collected, no other key equals it. A cleared key
				// still equals itself through the identity check above.
				Object lhs = get();
				return (lhs != null) && (lhs == ((WeakClassKey)entry).get());
			}
		}
	}
}
