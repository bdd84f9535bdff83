package com.ibm.rmi.javax.rmi.CORBA;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA_2_3.portable.ObjectImpl;

/**
 * Stub delegate that implements the stub methods hashCode, equals, toString,
 * connect, readObject, and writeObject.
 *
 */
public class StubDelegateImpl implements StubDelegate {
	/**
	 * Zero means not computed yet, so a hash that really comes out as zero is recomputed on every
	 * call.
	 */
	private transient int hashCode = 0;

	private transient int typeLength;

	private transient byte typeData[];

	/**
	 * Also serves as the flag for saved IOR data: init and connect treat zero as no data.
	 */
	private transient int numProfiles = 0;

	private transient int profileTags[];

	private transient byte profileData[][];

	/**
	 * Gets the IOR info (type data and profiles) from a stub and keeps it
	 * in this delegate, where hashCode, equals and writeObject use it and
	 * connect uses it to rebuild the object reference on another ORB.
	 */
	private void init(Stub stub) {
		// Runs once per delegate, and later calls reuse the cached data. An IOR with no profiles
		// is read again on every call.
		if (numProfiles != 0)
			return;

		try {
			// Marshals the stub and reads back the IOR layout: type id length and bytes, profile
			// count, then for each profile a tag, a length and its bytes.
			OutputStream os = stub._orb().create_output_stream();
			os.write_Object(stub);
			InputStream is = os.create_input_stream();

			/*
			 * Now read the type data, and the profiles out
			 * of the input stream created.
			 */
			typeLength = is.read_long();
			typeData = (byte[]) ExtendedSystem.newArray(byte.class, typeLength, this);
			is.read_octet_array(typeData, 0, typeLength);
			numProfiles = is.read_long();
			profileTags = (int[]) ExtendedSystem.newArray(int.class, numProfiles, this);
			profileData = (byte[][]) ExtendedSystem.newArray(byteArrayClass == null ? (byteArrayClass = classForName("[B"))
							: byteArrayClass, numProfiles, this);
			for (int i = 0; i < numProfiles; i++) {
				profileTags[i] = is.read_long();
				int dataLength = is.read_long();
				profileData[i] = new byte[dataLength];
				is.read_octet_array(profileData[i], 0, profileData[i].length);
			}
		} catch (BAD_OPERATION e) {
			// An unconnected stub has no delegate, so the ORB lookup throws BAD_OPERATION before
			// anything is read and numProfiles stays zero.
			ORBRas.orbTrcLogger.exception(
					4104L,
					this,
					"init:95",
					e);
		}

	}

	/**
	 * Returns a hash code value for the object.
	 * 
	 * @param self This Stub.
	 * @return the hash code of this object.
	 */
	public int hashCode(Stub self) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"hashCode:113",
					(self == null ? null : self.getClass()));
		}

		init(self);
		if (hashCode == 0) {
			for (int i = 0; i < typeLength; i++) {
				// Bytes are signed, so each step adds a value from -128 to 127. For type bytes {1,
				// 2} the hash is 37*1+2 = 39 before the profiles are mixed in.
				hashCode = 37 * hashCode + typeData[i];
			}
			for (int i = 0; i < numProfiles; i++) {
				hashCode = 37 * hashCode + profileTags[i];
				for (int j = 0; j < profileData[i].length; j++) {
					hashCode = 37 * hashCode + profileData[i][j];
				}
			}
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(
					4100L,
					this,
					"hashCode:135",
					"hashCode=" + hashCode);
		}

		return hashCode;
	}

	/**
	 * Compares this delegate to the specified object. If the object is a
	 * StubDelegateImpl, the result is true if and only if it holds the same
	 * IOR data; otherwise the comparison is left to the object.
	 * 
	 * @param self This Stub.
	 * @param obj the reference object with which to compare.
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
	public boolean equals(Stub self, java.lang.Object obj) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"equals:154",
					(self == null ? null : self.getClass()),
					(obj == null ? null : obj.getClass()));
		}

		if (obj == null)
			return false;
		init(self);
		if (obj instanceof StubDelegateImpl) {
			StubDelegateImpl otherCookie = (StubDelegateImpl) obj;

			// Compares the cached hash fields only when both are computed, since they stay zero
			// until hashCode has run on that delegate.
			if (otherCookie.hashCode != 0 && hashCode != 0 && otherCookie.hashCode != hashCode)
				return false;

			if (otherCookie.typeLength != typeLength)
				return false;
			for (int i = 0; i < typeLength; i++) {
				if (typeData[i] != otherCookie.typeData[i])
					return false;
			}
			if (otherCookie.numProfiles != numProfiles)
				return false;
			for (int i = 0; i < numProfiles; i++) {
				if (otherCookie.profileTags[i] != profileTags[i])
					return false;
				if (otherCookie.profileData[i].length != profileData[i].length)
					return false;
				for (int j = 0; j < profileData[i].length; j++) {
					if (otherCookie.profileData[i][j] != profileData[i][j])
						return false;
				}
			}
			return true;
		}
		// Any other object decides equality itself, with this delegate as the argument.
		return obj.equals(this);
	}

	/**
	 * Returns a string representation of this stub, the stringified IOR,
	 * or null if it cannot be obtained.
	 * 
	 * @param self This Stub.
	 * @return a string representation of this stub.
	 */
	public java.lang.String toString(Stub self) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"toString:206",
					(self == null ? null : self.getClass()));
		}

		try {
			return self._orb().object_to_string(self);
		} catch (BAD_OPERATION e) {
			ORBRas.orbTrcLogger.exception(
					4104L,
					this,
					"toString:217",
					e);
			return null;
		}
	}

	/**
	 * Connects this Stub to the provided ORB.
	 * 
	 * @param self This Stub.
	 * @param orb location to connect stub to.
	 * @exception RemoteException if the stub is already connected
	 *                                     to a different ORB, or if it
	 *                                     cannot be connected to the ORB.
	 */
	public void connect(Stub self, ORB orb)
			throws RemoteException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"connect:240",
					(self == null ? null : self.getClass()),
					(orb == null ? null : orb.getClass()));
		}

		boolean fFailed = false;

		/****
		 * If the stub is connected, are we trying to change orbs? If
		 * so, then throw exception.
		 */
		try {
			// A connected stub may only be connected again to the same ORB. A stub with no
			// delegate throws BAD_OPERATION and goes to the handler.
			if (self._get_delegate().orb(self) != orb) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(
							8208L,
							this,
							"connect:260",
							"error - different orbs");
				}
				fFailed = true;
			}
		} catch (BAD_OPERATION ex2) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(
						8208L,
						this,
						"connect:271",
						ex2.toString());
			}

			// No saved IOR data means this delegate was never initialized or deserialized, so the
			// stub can only be joined to a local tie.
			if (numProfiles == 0) {
				/*****
				 * Here, we know that the stub is not connected to an orb. If
				 * the tie is connected to the same orb, everything's Ok; if it
				 * is not connected yet, it is connected to this orb. A missing
				 * tie or one connected to a different orb fails.
				 */
				Tie tie = Utility.getAndForgetTie(self);
				if (tie == null) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(
								8208L,
								this,
								"connect:290",
								"error - tie is null");
					}
					fFailed = true;
				} else {
					try {
						if (tie.orb() != orb) {
							if (ORBRas.isTrcLogging) {
								ORBRas.orbTrcLogger.trace(
										8208L,
										this,
										"connect:312",
										"error - tie connected to different orb");
							}
							fFailed = true;
						} else {
							self._set_delegate(((ObjectImpl) tie)._get_delegate());
						}
					} catch (BAD_OPERATION ex3) {
						if (ORBRas.isTrcLogging) {
							ORBRas.orbTrcLogger.trace(
									8208L,
									this,
									"connect:325",
									ex3.toString());
						}
						tie.orb(orb);

						/****
						 * Now, the tie needs to be hooked up to the stub: the
						 * stub takes the delegate of the tie.
						 */
						self._set_delegate(((ObjectImpl) tie)._get_delegate());
					}
				}
			} else {
				try {
					// rebuild the object reference on the given orb from the saved IOR data
					OutputStream os = orb.create_output_stream();
					os.write_long(typeLength);
					os.write_octet_array(typeData, 0, typeLength);
					os.write_long(numProfiles);
					for (int i = 0; i < numProfiles; i++) {
						os.write_long(profileTags[i]);
						os.write_long(profileData[i].length);
						os.write_octet_array(profileData[i], 0, profileData[i].length);
					}
					InputStream is = os.create_input_stream();
					org.omg.CORBA.Object obj = null;

					// Reading the reference back from a stream created by the given ORB yields a
					// delegate owned by that ORB.
					obj = is.read_Object();

					ObjectImpl otherImpl = (ObjectImpl) obj;
					org.omg.CORBA.portable.Delegate delegate = otherImpl._get_delegate();

					self._set_delegate(delegate);
				} catch (Exception ex4) {
					// Any failure while rebuilding or casting the reference is logged and reported
					// as the RemoteException below.
					ORBRas.orbTrcLogger.exception(
							4104L,
							this,
							"connect:367",
							ex4);
					fFailed = true;
				}
			}

		}

		// Every failure path ends in this one RemoteException, which names the stub class.
		if (fFailed) {
			String selfClass = (self == null ? "<null>"
					: self.getClass().getName());

			throw new RemoteException("CORBA BAD_OPERATION 0 connecting "
					+ selfClass);
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(
					4100L,
					this,
					"connect:381");
		}
	}

	/**
	 * When deserializing a stub using Java serialization, this method is called.
	 * The delegate fills in all of the data for the stub, as required by the
	 * delegate implementation.
	 *
	 * @param self This Stub.
	 * @param s An <code>ObjectInputStream</code>.
	 * @exception IOException Any of the usual Input/Output exceptions.
	 * @exception ClassNotFoundException If class of a serialized
	 *          <code>Object</code> cannot be found.
	 */
	public void readObject(Stub self, ObjectInputStream s)
			throws IOException, ClassNotFoundException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"readObject:395",
					(self == null ? null : self.getClass()),
					(s == null ? null : s.getClass()));
		}

		// The layout read here matches writeObject: type length and bytes, profile count, then for
		// each profile a tag, a length and the bytes.
		int newTypeLength = s.readInt();
		byte[] typeBytes = readBytes(s, newTypeLength);

		int newNumProfiles = s.readInt();
		// A negative count is rejected before any loop or allocation.
		if (newNumProfiles < 0)
			throw new StreamCorruptedException("invalid profile count " + newNumProfiles);
		List tags = new ArrayList();
		List data = new ArrayList();
		for (int i = 0; i < newNumProfiles; i++) {
			tags.add(Integer.valueOf(s.readInt()));
			data.add(readBytes(s, s.readInt()));
		}

		byte[] newTypeData = (byte[]) ExtendedSystem.newArray(byte.class, newTypeLength, this);
		System.arraycopy(typeBytes, 0, newTypeData, 0, newTypeLength);
		int[] newProfileTags = (int[]) ExtendedSystem.newArray(int.class, newNumProfiles, this);
		byte[][] newProfileData = (byte[][]) ExtendedSystem.newArray(byteArrayClass == null ? (byteArrayClass = classForName("[B"))
						: byteArrayClass, newNumProfiles, this);
		for (int i = 0; i < newNumProfiles; i++) {
			newProfileTags[i] = ((Integer) tags.get(i)).intValue();
			newProfileData[i] = (byte[]) data.get(i);
		}

		// Fields are replaced only after every read has succeeded, so a truncated or corrupt
		// stream leaves the previous IOR data in place.
		typeLength = newTypeLength;
		typeData = newTypeData;
		numProfiles = newNumProfiles;
		profileTags = newProfileTags;
		profileData = newProfileData;

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(
					4100L,
					this,
					"readObject:418");
		}
	}

	/**
	 * When serializing a stub using Java serialization, this method is called.
	 * The delegate pulls the stub data out from itself and sets
	 * it in the stream.
	 *
	 * @param self This Stub.
	 * @param s An <code>ObjectOutputStream</code>.
	 * @exception IOException Any of the usual Input/Output exceptions.
	 */
	public void writeObject(Stub self, ObjectOutputStream s)
			throws IOException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"writeObject:436",
					(self == null ? null : self.getClass()),
					(s == null ? null : s.getClass()));
		}

		init(self);
		s.writeInt(typeLength);
		// Writes the whole typeData array, whose length equals typeLength because both come from
		// the same read.
		s.write(typeData);
		s.writeInt(numProfiles);
		for (int i = 0; i < numProfiles; i++) {
			s.writeInt(profileTags[i]);
			s.writeInt(profileData[i].length);
			s.write(profileData[i]);
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(
					4100L,
					this,
					"writeObject:455");
		}
	}

	public StubDelegateImpl() {
	}

	/**
	 * Reads at most 8192 bytes at a time, so a corrupt large length cannot force a large
	 * allocation before the data has arrived. A short stream ends in EOFException from readFully.
	 * For a length of 20000 the reads are 8192, 8192 and 3616 bytes.
	 */
	private static byte[] readBytes(ObjectInputStream s, int length)
			throws IOException {
		// Negative lengths are rejected here, including a negative type length passed from
		// readObject.
		if (length < 0)
			throw new StreamCorruptedException("invalid length " + length);
		int chunk = Math.min(length, 8192);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, buffer.length);
			s.readFully(buffer, 0, n);
			bytes.write(buffer, 0, n);
			remaining -= n;
		}
		return bytes.toByteArray();
	}

	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Cached Class for byte[], looked up on first use in init and readObject.
	 */
	static Class byteArrayClass;
}
