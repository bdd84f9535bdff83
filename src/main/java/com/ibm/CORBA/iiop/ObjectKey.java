package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Validator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;

/**
 * Defines ObjectKey allowing direct manipulation of the contents.
 */
public class ObjectKey implements Externalizable {
	private static final String CLASS = ObjectKey.class.getSimpleName();

	private static class NamedLockObject {
	}

	/**
	 * A private lock object, so code that synchronizes on an ObjectKey instance never contends
	 * with these field updates.
	 */
	private final Object lockObject = new NamedLockObject();

	// Object key contents represented as a ByteBuffer
	private ByteBuffer objectKeyBuffer;

	/**
	 * Value returned by getServerId when the key holds no ServerId field.
	 */
	public static final int INVALID_SERVER_ID = -1;

	private static final int JMBI_VERSION = 0x4A;
	private static final int KMBI_VERSION = 0x4B;
	private static final int LMBI_VERSION = 0x4C;
	private static final int XMBI_MAGIC = 0x4D4249;
	private static final String MBI_MAGIC_SUFFIX = "MBI";

	private static final int IBM_OBJECTKEY_SIZE = 14;
	private static final int IBM_MAGIC_OFFSET = 0;
	private static final int IBM_SCID_OFFSET = 4;
	private static final int IBM_SERVERID_OFFSET = 8;
	private static final int IBM_USERKEYOFFSET_OFFSET = 12;
	private static final int IBM_USERKEYLEN_SIZE = 2;
	private static final int IBM_POANAMELEN_SIZE = 2;

	private static final int JMBI_SERVERUUID_SIZE = 16;
	private static final int JMBI_SERVERUUID_OFFSET = 12;
	private static final int JMBI_USERKEYOFFSET_OFFSET = 28;
	private static final int JMBI_OBJECTKEY_SIZE = 36;
	private static final int JMBI_USERKEYLEN_OFFSET = 32;
	private static final int JMBI_USERKEY_OFFSET = 36;

	/**
	 * Needed for Externalizable; objectKeyBuffer stays null until readExternal runs.
	 */
	public ObjectKey() {
	}

	/**
	 * Create a ObjectKey object from byte[] array. Throws BAD_PARAM if the
	 * array is null. For an MBI key the embedded userKey is extracted.
	 * 
	 * @param keyBuffer
	 *            encoded object key stream buffer
	 */
	public ObjectKey(byte[] keyBuffer) {
		if (Trc.enabled()) {
			Trc.info(Trc.FINER, Trc.hex(keyBuffer), CLASS, "<init>:351");
		}

		if (keyBuffer == null) {
			throw new BAD_PARAM("null parameter passed to ObjectKey(byte[])",
					1229124141, CompletionStatus.COMPLETED_NO);
		}

		// wrap shares the caller's array, so later changes to that array change this key.
		objectKeyBuffer = ByteBuffer.wrap(keyBuffer);
		userKey = null;

		// If there is an embedded userKey, set the userKey field
		if (isMBI()) {
			byte[] userKeyBytes = getUserKeyBytes();
			if (userKeyBytes != null)
				userKey = new UserKeyImpl(userKeyBytes);
		}
	}

	/**
	 * Create a ObjectKey object from a ByteBuffer. Throws BAD_PARAM if the
	 * buffer is null. For an MBI key the embedded userKey is extracted.
	 * 
	 * @param keyBuffer
	 *            encoded object key stream buffer
	 */
	public ObjectKey(ByteBuffer keyBuffer) {
		if (Trc.enabled()) {
			Trc.info(Trc.FINER, Trc.hex(keyBuffer), CLASS, "<init>:381");
		}

		if (keyBuffer == null) {
			throw new BAD_PARAM("null parameter passed to ObjectKey(ByteBuffer)",
					1229124141, CompletionStatus.COMPLETED_NO);
		}

		// The buffer is used as given, not copied; position changes made by this class are visible
		// to whoever else holds it.
		objectKeyBuffer = keyBuffer;
		userKey = null;

		// If there is an embedded userKey, set the userKey field
		if (isMBI()) {
			byte[] userKeyBytes = getUserKeyBytes();
			if (userKeyBytes != null) {
				userKey = new UserKeyImpl(userKeyBytes);
			}
		}
	}

	/**
	 * Create a ObjectKey object to host an MBI object reference.
	 * 
	 * @param magic
	 *            MBI magic to identify the object reference's source ORB and
	 *            implying various fields available within the object key.
	 * @param subcontract
	 *            Identifies the subcontract used for the object.
	 * @param serverId
	 *            Identifies the server ORB as provided by the server ORB.
	 * @param userKey
	 *            The specific object identifier.
	 */
	public ObjectKey(int magic, int subcontract, int serverId, byte[] userKey) {
		// The userKey bytes must not be null; their length sets the buffer size.
		this(magic, subcontract, serverId, userKey, null);
	}

	public ObjectKey(int magic, int subcontract, int serverId, UserKey userKey) {
		this(magic, subcontract, serverId, userKey, null);
	}

	/**
	 * Create a ObjectKey object to host an MBI object reference.
	 * 
	 * @param magic
	 *            MBI magic to identify the object reference's source ORB and
	 *            implying various fields available within the object key.
	 * @param subcontract
	 *            Identifies the subcontract used for the object.
	 * @param serverId
	 *            Identifies the server ORB as provided by the server ORB.
	 * @param userKey
	 *            The specific object identifier.
	 * @param poaName
	 *            The name of the POA which has created this key.
	 */
	public ObjectKey(int magic, int subcontract, int serverId, byte[] userKey, byte[] poaName) {
		createObjectKey(magic, subcontract, serverId, userKey, poaName);
		this.userKey = new UserKeyImpl(userKey);
	}

	public ObjectKey(int magic, int subcontract, int serverId, UserKey userKey, byte[] poaName) {
		if (userKey == null) {
			throw new NullPointerException("null UserKey");
		}
		// The buffer is built from the bytes, but the given UserKey object is what
		// getUserKeyObject later returns.
		createObjectKey(magic, subcontract, serverId, userKey.getBytes(), poaName);
		this.userKey = userKey;
	}

	private void createObjectKey(int magic, int subcontract, int serverId, byte[] userKey, byte[] poaName) {
		String parms = Trc.concat("magic=", Trc.hex(magic), ",subcontractId=", Trc.hex(subcontract), ",serverId=",
				Trc.hex(serverId), ",userKey=", Trc.hex(userKey), ",poaName=", Trc.hex(poaName));

		if (Trc.enabled()) {
			Trc.begin1(Trc.FINER, parms, CLASS, "createObjectKey:482");
		}

		// Additional content for poaName
		int poaNameLen = 0;
		// The top byte of the magic is the layout version; the unsigned shift keeps it in 0..255.
		int ver = magic >>> 24;
		int size = 0;
		switch (ver) {
		case JMBI_VERSION:
			size = JMBI_OBJECTKEY_SIZE + userKey.length;
			break;
		case KMBI_VERSION:
			size = IBM_OBJECTKEY_SIZE + IBM_USERKEYLEN_SIZE + userKey.length;
			break;
		case LMBI_VERSION:
		// Any version other than J or K MBI is laid out like LMBI.
		default:
			// POA Name defaults to zero length if unspecified
			poaNameLen = (poaName == null) ? IBM_POANAMELEN_SIZE : poaName.length + IBM_POANAMELEN_SIZE;
			size = IBM_OBJECTKEY_SIZE + poaNameLen + userKey.length + IBM_USERKEYLEN_SIZE;
			break;
		}

		objectKeyBuffer = ByteBuffer.allocate(size);
		objectKeyBuffer.putInt(magic);
		objectKeyBuffer.putInt(subcontract);
		objectKeyBuffer.putInt(serverId);

		// Position at userkey location and set the offset
		int userKeyOffset = 0;
		switch (ver) {
		case JMBI_VERSION:
			// ServerUUID and UserKey offset in JMBI, POA name field not present
			objectKeyBuffer.position(JMBI_USERKEYOFFSET_OFFSET);
			objectKeyBuffer.putInt(JMBI_OBJECTKEY_SIZE);

			// Add userKeyLen, userKey
			objectKeyBuffer.putInt(userKey.length);
			objectKeyBuffer.put(userKey, 0, userKey.length);
			break;

		case KMBI_VERSION:
			// UserKey offset present, ServerUUID and POA Name not present
			objectKeyBuffer.putShort((short) IBM_OBJECTKEY_SIZE);

			// Add userKeyLen, userKey
			objectKeyBuffer.putShort((short) userKey.length);
			objectKeyBuffer.put(userKey, 0, userKey.length);
			break;

		case LMBI_VERSION:
		default:
			// Server UUID is missing, POA name and UserKey offset present
			objectKeyBuffer.position(IBM_OBJECTKEY_SIZE);

			// Construct POA name field
			if (poaName != null) {
				objectKeyBuffer.putShort((short) poaName.length);
				objectKeyBuffer.put(poaName, 0, poaName.length);
			} else {
				objectKeyBuffer.putShort((short) 0);
			}

			// Update userKeyOffset to account for POA name
			objectKeyBuffer.position(IBM_USERKEYOFFSET_OFFSET);

			userKeyOffset = IBM_OBJECTKEY_SIZE + poaNameLen;
			objectKeyBuffer.putShort((short) userKeyOffset);

			// Add userKeyLen, userKey
			objectKeyBuffer.position(userKeyOffset);
			objectKeyBuffer.putShort((short) userKey.length);
			objectKeyBuffer.put(userKey, 0, userKey.length);
			break;
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINER, Trc.hex(objectKeyBuffer), CLASS, "createObjectKey:539");
		}
	}

	/* Object Key attribute accessor and update methods */

	public int getMagic() {
		int magic = _getMagic();
		// A zero magic means the buffer is shorter than 4 bytes, but a key whose first four bytes
		// really are zero is rejected too.
		if (magic != 0) {
			return magic;
		}

		if (Trc.enabled()) {
			Trc.info(Trc.FINER, "Malformed objectKey - error extracting magic ", this, CLASS, "getMagic:560");
		}

		throw new INV_OBJREF("Malformed objectKey - error extracting magic.", 1229125523,
				CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * If the buffer is too short to hold a magic field value 0 is returned.
	 */
	private int _getMagic() {
		synchronized (lockObject) {
			// Absolute reads leave the position alone; methods that use relative get/put set the
			// position themselves under the same lock.
			if (objectKeyBuffer.limit() >= IBM_MAGIC_OFFSET + 4)
				return objectKeyBuffer.getInt(IBM_MAGIC_OFFSET);
			else
				return 0;
		}
	}

	/* True if the magic of this key identifies an MBI object key */
	public boolean isMBI() {
		return isMBI(_getMagic());
	}

	/**
	 * For the purposes of this comparison, the three least significant bytes of
	 * the magic value are compared with the MBI magic; the most significant byte
	 * holds the version.
	 */
	public static boolean isMBI(int magic) {
		// Examine the lowest order three bytes of the magic,
		// used to determine the object key's basic format.
		return (magic & 0xFFFFFF) == XMBI_MAGIC;
	}

	/**
	 * True if the string has at least four characters and the three characters
	 * following the first one are "MBI". No full comparison of a magic value is
	 * done.
	 */
	public static boolean isMBI(String magic) {
		// Character 0 carries the version and is not checked.
		return (magic != null) && (magic.length() >= 4) && (magic.regionMatches(1, MBI_MAGIC_SUFFIX, 0, 3));
	}

	public int getVersion() {
		int magic = _getMagic();
		return magic >>> 24;
	}

	public int getSCID() {
		synchronized (lockObject) {
			if (isMBI() && objectKeyBuffer.limit() >= IBM_SCID_OFFSET + 4) {
				return objectKeyBuffer.getInt(IBM_SCID_OFFSET);
			}
		}

		// Incorrect key content prohibits successful access of ObjectKey.
		if (Trc.enabled()) {
			Trc.info(Trc.FINER, "Malformed objectKey - error getting Subcontract ID ", this, CLASS, "getSCID:637");
		}

		throw new INV_OBJREF("Malformed objectKey - error getting SCID.", 1229125524,
				CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Update Subcontract ID field within ObjectKey.
	 * 
	 * @param subcontract
	 *            Subcontract identifier to replace subcontract value in
	 *            ObjectKey
	 */
	public void setSCID(int subcontract) {
		if (Trc.enabled()) {
			String parms = Trc.concat("subcontractId=", Trc.hex(subcontract));
			Trc.begin1(Trc.FINER, parms, CLASS, "setSCID:653");
		}

		synchronized (lockObject) {
			if (isMBI() && objectKeyBuffer.limit() >= IBM_SCID_OFFSET + 4) {
				objectKeyBuffer.position(IBM_SCID_OFFSET);
				objectKeyBuffer.putInt(subcontract);
				/* Clear cached string and hash */
				stringOfKey = null;
				hash = 0;

				return;
			}
		}

		// Incorrect key content prohibits successful update of ObjectKey.
		if (Trc.enabled()) {
			Trc.info(Trc.FINER, "Malformed objectKey - error setting Subcontract ID ", this, CLASS, "setSCID:666");
		}

		throw new INV_OBJREF("Malformed objectKey - error setting SCID.", 1229125529,
				CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Returns the Server Id value. If the ObjectKey is too short to include
	 * this field, the constant value INVALID_SERVER_ID is returned.
	 * 
	 * @return integer server id from MBI reference or INVALID_SERVER_ID
	 */
	public int getServerId() {
		synchronized (lockObject) {
			// Unlike setServerId, this read does not require an MBI magic; any key of at least 12
			// bytes yields bytes 8..11.
			if (objectKeyBuffer.limit() >= IBM_SERVERID_OFFSET + 4) {
				return objectKeyBuffer.getInt(IBM_SERVERID_OFFSET);
			}
		}

		// Incorrect key content prohibits successful access of ObjectKey.
		if (Trc.enabled()) {
			Trc.info(Trc.FINER, "Malformed objectKey - error getting Server ID ", this, CLASS, "getServerId:689");
		}
		// Allow for any format having a magic and scid only
		return INVALID_SERVER_ID;
	}

	/**
	 * Update Server Id field within ObjectKey.
	 * 
	 * @param serverId
	 *            Server identifier to replace existing value in ObjectKey
	 */
	public void setServerId(int serverId) {
		if (Trc.enabled()) {
			String parms = Trc.concat("serverId=", Trc.hex(serverId));
			Trc.begin1(Trc.FINER, parms, CLASS, "setServerId:703");
		}

		synchronized (lockObject) {
			if (isMBI() && objectKeyBuffer.limit() >= IBM_SERVERID_OFFSET + 4) {
				objectKeyBuffer.position(IBM_SERVERID_OFFSET);
				objectKeyBuffer.putInt(serverId);
				stringOfKey = null;
				hash = 0;

				return;
			}
		}

		// Missing serverId field or incorrect content prohibit setting the Server ID value.
		if (Trc.enabled()) {
			Trc.info(Trc.FINER, "Malformed objectKey - error setting Server ID ", this, CLASS, "setServerId:716");
		}

		throw new INV_OBJREF("Malformed objectKey - error setting ServerId.", 1229125530,
				CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Returns the JMBI object reference ServerUUID value, if any. Method returns
	 * null if this format is not a JMBI object reference format containing a
	 * ServerUUID field.
	 * 
	 * @return the 16 byte serverUUID contained in the object reference or null
	 *         if the object reference does not hold a ServerUUID field.
	 */
	public byte[] getServerUUID() {
		synchronized (lockObject) {
			// Non-JMBI keys return null, but a JMBI key shorter than 28 bytes throws.
			if (getVersion() != JMBI_VERSION)
				return null;
			if (objectKeyBuffer.limit() >= JMBI_SERVERUUID_OFFSET + JMBI_SERVERUUID_SIZE) {
				// Service UUID offset is fixed in JMBI format
				byte[] ret = new byte[JMBI_SERVERUUID_SIZE];
				objectKeyBuffer.position(JMBI_SERVERUUID_OFFSET);
				objectKeyBuffer.get(ret, 0, JMBI_SERVERUUID_SIZE);
				return ret;
			}
		}

		// Incorrect key content prohibits successful access of ObjectKey.
		if (Trc.enabled()) {
			Trc.info(Trc.FINER, "Malformed objectKey - error getting ServerUUID ", this, CLASS, "getServerUUID:748");
		}

		throw new INV_OBJREF("Malformed objectKey - error getting ServerUUID.", 1229125526,
				CompletionStatus.COMPLETED_MAYBE);
	}

	/**
	 * Update Server identifier UUID field within ObjectKey if the buffer
	 * supports this reference format. Only JMBI keys contain a 16-byte
	 * ServerUUID field.
	 * 
	 * @param serverUUID
	 *            - UUID value representing server id
	 */
	public void setServerUUID(byte[] serverUUID) {
		if (Trc.enabled()) {
			String parms = Trc.concat("serverId=", Trc.hex(serverUUID));
			Trc.begin1(Trc.FINER, parms, CLASS, "setServerUUID:769");
		}

		// Checked before taking the lock, so the length test below can read serverUUID.length
		// without a null check.
		if (serverUUID == null) {
			// A null UUID is rejected
			if (Trc.enabled()) {
				Trc.info(Trc.FINER, "Malformed ServerUUID - serverUUID of null specified ", this, CLASS,
						"setServerUUID:777");
			}
			throw new BAD_PARAM("NULL ServerUUID specified", 1229124136, CompletionStatus.COMPLETED_MAYBE);
		}

		// The outcome is recorded inside the lock and the exceptions are thrown after it is
		// released.
		boolean badLength = false;
		boolean wrongVersion = false;

		synchronized (lockObject) {
			switch (getVersion()) {
			case JMBI_VERSION:
				if (serverUUID.length == JMBI_SERVERUUID_SIZE) {
					objectKeyBuffer.position(JMBI_SERVERUUID_OFFSET);
					objectKeyBuffer.put(serverUUID, 0, JMBI_SERVERUUID_SIZE);
					stringOfKey = null;
					hash = 0;
				} else
					badLength = true;

				break;

			default:
				wrongVersion = true;
			}
		}

		if (badLength) {
			if (Trc.enabled()) {
				Trc.info(Trc.FINER, "Malformed ServerUUID - invalid length = " + serverUUID.length, this, CLASS,
						"setServerUUID:807");
			}
			throw new BAD_PARAM("Invalid length ServerUUID specified", 1229124135, CompletionStatus.COMPLETED_MAYBE);
		}

		if (wrongVersion) {
			// Attempt made to set a ServerUUID on a key type which does not hold
			// one - log an error
			if (Trc.enabled()) {
				Trc.info(Trc.FINER, "Malformed objectkey - Attempt to set a ServerUUID on a key type of "
						+ getVersion(), this, CLASS, "setServerUUID:820");
			}
			throw new INV_OBJREF("ServerUUID specified for non-JMBI ObjectKey", 1229125527,
					CompletionStatus.COMPLETED_MAYBE);
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINER, this, CLASS, "setServerUUID:827");
		}
	}

	private UserKey userKey;

	public UserKey getUserKeyObject() {
		synchronized (lockObject) {
			// userKey may still be null for an MBI key whose embedded key was empty or unreadable.
			if (!isMBI()) {
				if (Trc.enabled()) {
					Trc.info(Trc.FINER, "Malformed objectkey - Attempt to get a UserKey from a key type of "
							+ getVersion(), this, CLASS, "getUserKeyObject:842");
				}
				throw new INV_OBJREF("Attempt to get user key from non-IBM objectKey", 1229125531,
						CompletionStatus.COMPLETED_MAYBE);
			}
			return userKey;
		}
	}

	/**
	 * Returns the userKey.
	 * 
	 * @return the userKey as a byte array
	 */
	public byte[] getUserKey() {
		return getUserKeyObject().getBytes();
	}

	/**
	 * Extracts and returns userKey
	 * 
	 * @throws INV_OBJREF
	 *             if this ObjectKey is not an MBI key
	 */
	private byte[] getUserKeyBytes() {
		synchronized (lockObject) {
			byte[] ret = null;

			if (!isMBI()) {
				if (Trc.enabled()) {
					Trc.info(Trc.FINER, "Malformed objectkey - Attempt to get a UserKey from a key type of "
							+ getVersion(), this, CLASS, "getUserKeyBytes:878");
				}
				throw new INV_OBJREF("Attempt to get user key from non-IBM objectKey", 1229125531,
						CompletionStatus.COMPLETED_MAYBE);
			} else {
				try {
					int ver = getVersion();
					switch (ver) {
					// In JMBI the stored offset points straight at the key bytes and a 4-byte
					// length sits at 32; in the other layouts the 2-byte offset points at a 2-byte
					// length that precedes the bytes.
					case JMBI_VERSION: {
						int userKeyLen = objectKeyBuffer.getInt(JMBI_USERKEYLEN_OFFSET);
						if (userKeyLen > 0) {
							int userKeyOffset = objectKeyBuffer.getInt(JMBI_USERKEYOFFSET_OFFSET);
							int limit = objectKeyBuffer.limit();
							// The offset and length come from the key itself, so they are
							// range-checked first; comparing against limit - userKeyOffset keeps
							// the sum from overflowing an int.
							if (userKeyOffset >= 0 && userKeyOffset <= limit && userKeyLen <= limit - userKeyOffset) {
								ret = new byte[userKeyLen];
								objectKeyBuffer.position(userKeyOffset);
								objectKeyBuffer.get(ret, 0, userKeyLen);
							}
						}
						break;
					}
					default: {
						int userKeyOffset = objectKeyBuffer.getShort(IBM_USERKEYOFFSET_OFFSET);
						int userKeyLen = objectKeyBuffer.getShort(userKeyOffset);
						if (userKeyLen > 0) {
							ret = new byte[userKeyLen];
							objectKeyBuffer.position(userKeyOffset + IBM_USERKEYLEN_SIZE);
							objectKeyBuffer.get(ret, 0, userKeyLen);
						}
						break;
					}
					} // switch
				} catch (Exception e) {
					if (Trc.enabled()) {
						Trc.info(Trc.FINER, e, CLASS, "getUserKeyBytes:910");
					}
					ret = null;
				}
			}

			return ret;
		}
	}

	public void setUserKey(byte userkey[]) {
		setUserKey(new UserKeyImpl(userkey));
	}

	public void setUserKey(UserKey userKey) {
		if (Trc.enabled()) {
			Trc.begin1(Trc.FINER, userKey, CLASS, "setUserKey:936");
		}

		if (userKey == null) {
			throw new NullPointerException("null UserKey");
		}

		synchronized (lockObject) {
			int len = 0;
			// The old length comes from the cached userKey object; when that is null the old bytes are
			// not subtracted and the buffer grows by the full new length.
			if (this.userKey != null) {
				len = this.userKey.length();
			}

			if (!isMBI()) {
				if (Trc.enabled()) {
					Trc.info(Trc.FINER, "Malformed objectkey - Attempt to set a UserKey in a key type of "
							+ getVersion(), this, CLASS, "setUserKey:951");
				}
				throw new INV_OBJREF("Attempt to set user key in non-IBM objectKey", 1229125532,
						CompletionStatus.COMPLETED_MAYBE);
			} else {
				this.userKey = userKey;
			}

			// The new size assumes the user key fills the tail of the buffer. For example, a limit
			// of 20 with a 4-byte old key and a 2-byte new key gives 18, and only the limit
			// shrinks.
			int newLen = objectKeyBuffer.limit() - len + userKey.length();
			if (newLen <= objectKeyBuffer.limit()) {
				objectKeyBuffer.limit(newLen);
			} else {
				ByteBuffer newBuffer = ByteBuffer.allocate(newLen);

				// Rewinding makes the copy take everything from 0 up to the old limit; the
				// position left by earlier relative writes would otherwise cut it short.
				objectKeyBuffer.rewind();
				newBuffer.rewind();
				newBuffer.put(objectKeyBuffer);

				objectKeyBuffer = newBuffer;
			}

			// The JMBI offset field is not rewritten; it keeps pointing at 36.
			if (getVersion() == JMBI_VERSION) {
				objectKeyBuffer.position(JMBI_USERKEYLEN_OFFSET);
				objectKeyBuffer.putInt(userKey.length());
			} else {
				// The IBM offset is read from the key, so the length and bytes are rewritten at
				// the existing position.
				int userKeyOffset = objectKeyBuffer.getShort(IBM_USERKEYOFFSET_OFFSET);
				objectKeyBuffer.position(userKeyOffset);
				objectKeyBuffer.putShort((short) userKey.length());
			}

			objectKeyBuffer.put(userKey.getBytes(), 0, userKey.length());

			/* clear any string format of the key and the hash we cache */
			stringOfKey = null;
			hash = 0;
		}

		if (Trc.enabled()) {
			Trc.complete(Trc.FINER, this, CLASS, "setUserKey:990");
		}
	}

	/**
	 * Returns the object key as a byte array
	 * 
	 * @return object key
	 */
	public byte[] getBytes() {
		// When the buffer's backing array holds exactly the key bytes that array itself is returned,
		// not a copy. For keys built from a byte[] it is the caller's own array.
		synchronized (lockObject) {
			// see if we can just hand back the backing array from the buffer
			if (objectKeyBuffer.hasArray() && objectKeyBuffer.arrayOffset() == 0
					&& objectKeyBuffer.limit() == objectKeyBuffer.array().length)
				return objectKeyBuffer.array();

			// otherwise copy the buffer contents
			byte[] returnKeyBuffer = new byte[objectKeyBuffer.limit()];
			objectKeyBuffer.rewind();
			objectKeyBuffer.get(returnKeyBuffer);
			return returnKeyBuffer;
		}
	}

	public byte[] getObjectKey() {
		return getBytes();
	}

	/**
	 * Cached hex string of the key contents, cleared whenever the key is
	 * updated.
	 */
	private String stringOfKey = null;

	public String toString() {
		if (stringOfKey == null) {
			stringOfKey = "0x" + Utility.bytesToHexString(getBytes());
		}
		return stringOfKey;
	}

	public byte[] getPOAName() {
		byte[] poaName = null;

		synchronized (lockObject) {
			// Only LMBI and other non-J, non-K MBI versions carry a POA name at offset 14.
			if (!isMBI() || getVersion() == JMBI_VERSION || getVersion() == KMBI_VERSION) {
				// POA name field absent for JMBI/KMBI
				if (Trc.enabled()) {
					Trc.info(Trc.FINER, "Malformed objectkey - Attempt to get a POAName from a key type of "
							+ getVersion(), this, CLASS, "getPOAName:1055");
				}
				return null;
			}

			try {
				// A negative length read from a malformed key fails the allocation and is reported
				// as INV_OBJREF.
				short poaNameLen = objectKeyBuffer.getShort(IBM_OBJECTKEY_SIZE);
				poaName = new byte[poaNameLen];
				objectKeyBuffer.position(IBM_OBJECTKEY_SIZE + IBM_POANAMELEN_SIZE);
				objectKeyBuffer.get(poaName, 0, poaNameLen);
			} catch (Exception ffde) {
				Trc.ffdc(ffde, CLASS, "getPOAName:1066");

				throw new INV_OBJREF("Malformed objectKey - error extracting POA name.", 1229125528,
						CompletionStatus.COMPLETED_MAYBE);
			}

			return poaName;
		}
	}

	/* produce a hashCode based upon all the bytes of the key */
	private int hash = 0;

	public int hashCode() {
		int target = hash;
		// Zero means "not computed". A key whose bytes really hash to 0 is rehashed on every call.
		// Bytes are sign-extended, so {1, 2} gives 31 * 1 + 2 = 33.
		if (target == 0) {
			synchronized (lockObject) {
				byte[] bytes = getBytes();
				for (int i = 0; i < bytes.length; i++) {
					target = 31 * target + bytes[i];
				}
				hash = target;
			}
		}
		return target;
	}

	/* test to see if two ObjectKeys have the same bytes */
	public boolean equals(ObjectKey key) {
		return Arrays.equals(getBytes(), key.getBytes());
	}

	/* test to see if this ObjectKey is the same as the Object supplied */
	public boolean equals(Object key) {
		return ((key instanceof ObjectKey) && equals((ObjectKey) key));
	}

	/* Contains INIT in ASCII */
	/* 0x49 , 0x4e , 0x49 , 0x54 */
	private static final ObjectKey SINOObjectKey = new ObjectKey(new byte[] { 0x49, 0x4e, 0x49, 0x54 });

	private static final ObjectKey SINOObjectKeyReversed = new ObjectKey(
			new byte[] { 0x54, 0x49, 0x4e, 0x49 });

	public static ObjectKey getSINOKey() {
		return SINOObjectKey;
	}

	/**
	 * Compares every byte, so only an exact four-byte match in either order counts.
	 */
	public boolean isSINO() {
		return (equals(SINOObjectKey)) || (equals(SINOObjectKeyReversed));
	}

	public int length() {
		synchronized (lockObject) {
			return objectKeyBuffer.limit();
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		synchronized (lockObject) {
			// write out the the buffer's data
			byte bytesOfKey[] = getBytes();
			// readExternal reads the same sequence back: a length, that many bytes, then the
			// userKey object.
			out.writeInt(bytesOfKey.length);
			out.write(bytesOfKey);

			// write the userKey object
			out.writeObject(userKey);
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// read in the the buffer's data
		int bytesInKey = in.readInt();
		// The length is checked before allocating so a bad stream value cannot size the array.
		if (!Validator.isValidPostiveInteger(bytesInKey)) {
			throw new IOException("Invalid ObjectKey size " + bytesInKey);
		}
		byte[] buffer = new byte[bytesInKey];
		// The blocking read happens before the lock is taken.
		in.readFully(buffer);

		synchronized (lockObject) {
			objectKeyBuffer = ByteBuffer.wrap(buffer);

			userKey = (UserKey) in.readObject();
		}
	}
}
