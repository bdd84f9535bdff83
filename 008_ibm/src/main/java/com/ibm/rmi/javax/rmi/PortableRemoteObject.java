package com.ibm.rmi.javax.rmi;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Delegate for javax.rmi.PortableRemoteObject that exports objects using
 * OMG IIOP or JRMP protocols.
 *
 */
public class PortableRemoteObject implements PortableRemoteObjectDelegate {
	static Class serializableClass;

	static Class externalizableClass;

	/**
	 * Exports a server object. If a tie can be loaded for it, the object is
	 * registered with the tie for OMG IIOP; otherwise it is exported with
	 * java.rmi.server.UnicastRemoteObject.exportObject(Remote target).
	 * 
	 * @param target a remote object to be exported.
	 * @exception RemoteException if the object cannot be exported or is already
	 *                exported.
	 * 
	 */
	public void exportObject(Remote target) throws RemoteException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"exportObject:72",
					(target == null ? null : target.getClass()));
		}

		if (target == null)
			throw new NullPointerException("invalid argument to exportObject");

		// This check runs first so that a target already registered for IIOP is rejected before
		// another tie is loaded for it.
		if (Util.getTie(target) != null)
			throw new ExportException(target.getClass().getName()
					+ " already exported");

		// A null tie means no tie class exists for the target, so it is exported over JRMP
		// instead.
		Tie tie = Utility.loadTie(target);
		if (tie != null)
			Util.registerTarget(tie, target);
		else {
			UnicastRemoteObject.exportObject(target);
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(
					4100L,
					this,
					"exportObject:109");
		}
	}

	/**
	 * Returns the remote stub for a server object. The client associates the
	 * stub with an ORB by connecting it with a call to PortableRemoteObject.connect.
	 * 
	 * @param target a server remote object.
	 * @exception NoSuchObjectException if the stub for the remote object could
	 *                not be found.
	 * @see PortableRemoteObject#connect(java.rmi.Remote, java.rmi.Remote)
	 */
	public java.rmi.Remote toStub(java.rmi.Remote target)
			throws NoSuchObjectException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"toStub:129",
					(target == null ? null : target.getClass()));
		}

		Remote stub = null;

		if (target == null) {
			throw new NullPointerException("invalid argument to toStub");
		}

		// Stubs are already client-side objects, so they are returned as they are.
		if (target instanceof Stub || target instanceof RemoteStub) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(
						4100L,
						this,
						"toStub:146",
						target.getClass());
			}
			return target;
		}

		Tie tie = Util.getTie(target);
		if (tie != null) {
			stub = Utility.loadStub(tie, null, null, true);
		} else {
			// A tie class that loads but is not registered marks an IIOP type that was never
			// exported, so the stub stays null and the call fails instead of falling back to a
			// JRMP stub.
			if (Utility.loadTie(target) == null) {
				stub = JDKBridge.getJRMPStub(target);
			}
		}

		if (stub == null) {
			throw new NoSuchObjectException("object ("
					+ target.getClass()
					+ ") not exported");
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(
					4100L,
					this,
					"toStub:183",
					stub.getClass());
		}

		return stub;
	}

	/**
	 * Eliminates a server object from the RMI runtime. Once this method has
	 * been called, the remote object is free to be garbage collected.
	 * 
	 * See: java.rmi.server.UnicastRemoteObject.unexportObject
	 * 
	 * @param target the remote object to be unexported.
	 * @exception NoSuchObjectException if the remote object is not currently
	 *                exported.
	 */
	public void unexportObject(java.rmi.Remote target)
			throws NoSuchObjectException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"unexportObject:203",
					(target == null ? null : target.getClass()));
		}

		if (target == null)
			throw new NullPointerException("invalid argument to unexportObject");

		if (target instanceof Stub || target instanceof RemoteStub)
			throw new NoSuchObjectException(target.getClass()
					+ ": can only unexport a server object.");

		if (Util.getTie(target) != null)
			Util.unexportObject(target);
		else {
			// Same rule as in toStub: an IIOP type with no registered tie is reported as not
			// exported rather than passed to the JRMP unexport.
			if (Utility.loadTie(target) != null)
				throw new NoSuchObjectException("Object ("
						+ target.getClass()
						+ ") not exported.");

			JDKBridge.unexportJRMP(target);
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(
					4100L,
					this,
					"unexportObject:254");
		}
	}

	/**
	 * Checks to ensure that an object of a remote or abstract interface type
	 * can be cast to a desired type.
	 * 
	 * @param narrowFrom the object to check.
	 * @param narrowTo the desired type.
	 * @return an object which can be cast to the desired type.
	 * @throws ClassCastException if narrowFrom cannot be cast to narrowTo.
	 */
	public Object narrow(Object narrowFrom, Class narrowTo)
			throws ClassCastException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"narrow:272",
					(narrowFrom == null ? null : narrowFrom.getClass()),
					narrowTo);
		}

		Object result = null;

		// A null object narrows to null even when narrowTo is null, because this return comes
		// before that check.
		if (narrowFrom == null)
			return null;

		if (narrowTo == null) { throw new NullPointerException("invalid second argument to narrow"); }

		Class narrowFromClass = narrowFrom.getClass();

		try {
			if (narrowTo.isAssignableFrom(narrowFromClass)) {
				result = narrowFrom;
			} else {
				// Serializable and Externalizable are interfaces but not remote types, so they
				// never take the _is_a path and such targets must be directly assignable. Their
				// Class objects are looked up once and cached in static fields.
				if (narrowTo.isInterface() && narrowTo != (serializableClass == null ? (serializableClass = classForName("java.io.Serializable"))
								: serializableClass)
						&& narrowTo != (externalizableClass == null ? (externalizableClass = classForName("java.io.Externalizable"))
								: externalizableClass)) {
					// For an object that is not a CORBA object this cast throws
					// ClassCastException, which the handler below logs and rethrows.
					ObjectImpl impl = (ObjectImpl) narrowFrom;
				    String typeId = RepositoryId.createForAnyType(narrowTo);

					boolean isa = impl._is_a(typeId);

					if (isa) {
						try {
							result = Utility.loadStub(impl, narrowTo);
						} catch (ClassNotFoundException cnfe) {
							throw new ClassCastException("Unable to load class: "
									+ cnfe.getMessage());
						}
					}

				}
			}
		} catch (ClassCastException ccex) {
			ORBRas.orbTrcLogger.exception(
					4104L,
					this,
					"narrow:341",
					ccex);
			throw ccex;
		} catch (Exception ex) {
			// Any other failure, such as a system exception from the remote _is_a call, becomes
			// the generic ClassCastException below.
			ORBRas.orbTrcLogger.exception(
					4104L,
					this,
					"narrow:347",
					ex);
			result = null;
		}

		if (result == null)
			throw new ClassCastException("cannot cast "
					+ narrowFrom.getClass()
					+ " to "
					+ narrowTo);

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(
					4100L,
					this,
					"narrow:359");
		}

		return result;
	}

	/**
	 * Makes a server object ready to receive remote calls by connecting it
	 * to the ORB of the source object.
	 * 
	 * See: java.rmi.server.UnicastRemoteObject
	 * 
	 * @param target the server object to connect.
	 * @param source another server or client object which is already connected
	 *        to an ORB.
	 * @exception RemoteException if the target has already been connected to a
	 *                different ORB, or if the source is not connected to an
	 *                ORB, or the source and target are on different ORBs.
	 */
	public void connect(Remote target, Remote source) throws RemoteException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(
					4100L,
					this,
					"connect:383",
					(target == null ? null : target.getClass()),
					(source == null ? null : source.getClass()));
		}

		if (target == null)
			throw new NullPointerException("invalid first argument to connect");

		if (source == null)
			throw new NullPointerException("invalid second argument to connect");

		Tie sourceTie;
		ORB orb = null;
		try {
			// A client stub gives the ORB it is connected to. An unconnected stub throws a
			// SystemException, which is reported below as not connected.
			if (source instanceof ObjectImpl) {
				ObjectImpl stub = ((ObjectImpl) source);
				orb = stub._orb();
			} else {
				sourceTie = Util.getTie(source);
				// No registered tie and no tie class means a JRMP source, so orb stays null for
				// the protocol check below.
				if (sourceTie == null) {
					sourceTie = Utility.loadTie(source);
					if (sourceTie != null) {
						throw new RemoteException("source ("
								+ source.getClass()
								+ ") object not exported");
					}
				} else
					orb = sourceTie.orb();

			}
		} catch (SystemException se) {
			ORBRas.orbTrcLogger.exception(
					4104L,
					this,
					"connect:429",
					se);
			throw new RemoteException("source ("
					+ source.getClass()
					+ ") object not connected");
		}

		Tie targetTie = null;
		boolean isIIOPTarget;
		// Classification order: a JRMP stub, then an IIOP stub, then a registered tie, then a tie
		// class that loads but is not registered, which is an error. Anything else is a JRMP
		// server object.
		if (target instanceof RemoteStub) {
			isIIOPTarget = false;
		} else {
			if (target instanceof Stub) {
				isIIOPTarget = true;
			} else {
				targetTie = Util.getTie(target);
				if (targetTie != null) {
					isIIOPTarget = true;
				} else {
					targetTie = Utility.loadTie(target);
					isIIOPTarget = targetTie != null;
					if (isIIOPTarget)
						throw new RemoteException("target ("
								+ target.getClass()
								+ ") servant not exported");
				}
			}
		}

		// The source ORB decides the source protocol, and null means JRMP. Mixed protocols are
		// rejected, and connecting two JRMP objects needs no further work.
		if (isIIOPTarget) {
			if (orb == null)
				throw new RemoteException("source ("
						+ source.getClass()
						+ ") object is JRMP, target ("
						+ target.getClass()
						+ ") is IIOP");
		} else {
			if (orb != null)
				throw new RemoteException("source ("
						+ source.getClass()
						+ ") object exported to IIOP, target ("
						+ target.getClass()
						+ ") is JRMP");
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(
						4100L,
						this,
						"connect:555");
			}
			return;
		}

		try {
			if (targetTie != null) {
				try {
					ORB targetORB = targetTie.orb();
					// Connecting again to the same ORB is accepted as a no-op.
					if (targetORB == orb)
						return;
					// This RemoteException is not a SystemException, so the outer handler passes
					// it through unchanged.
					throw new RemoteException("target ("
							+ target.getClass()
							+ ") object was already connected");
				} catch (SystemException se) {
					// the tie is not connected yet, so connect it to the source's ORB
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(
								8208L,
								this,
								"connect:529",
								se.toString());
					}
					targetTie.orb(orb);
				}

			} else
				((Stub) target).connect(orb);
		} catch (SystemException se) {
			ORBRas.orbTrcLogger.exception(
					4104L,
					this,
					"connect:543",
					se);
			throw new RemoteException("target ("
					+ target.getClass()
					+ ") object was already connected");
		}

		if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "connect:555");
	}

	/**
	 * Turns the checked exception into an error. It is only called with platform class names.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public PortableRemoteObject() {
	}
}
