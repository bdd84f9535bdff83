/*
 * Implements the client-side delegate behind a CORBA object reference: it builds requests against
 * the currently located IOR, sends them, and turns replies into return streams or exceptions.
 * invoke(ClientRequest) follows location forwards and retries COMPLETED_NO transport failures
 * once. invoke(Object, OutputStream) then maps system exceptions, user exceptions and leftover
 * forwards onto the portable stub contract. getServiceContexts and consumeServiceContexts exchange
 * per-connection service contexts such as partner version, codebase IOR and code sets. When a
 * local servant is attached, a ServantObjectImpl with a request counter lets calls skip the
 * network, and the tie's delegate is cleared only once no local call is still running.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.ClientRequest;
import com.ibm.rmi.ClientResponse;
import com.ibm.rmi.ClientSubcontract;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.IOR;
import com.ibm.rmi.MarshalInputStream;
import com.ibm.rmi.MarshalOutputStream;
import com.ibm.rmi.Request;
import com.ibm.rmi.Response;
import com.ibm.rmi.ServerSubcontract;
import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.iiop.CDRConnection;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.util.PartnerVersion;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.Delegate;

public class ClientDelegate extends Delegate implements ClientSubcontract {
	protected ORB orb;
	protected IOR ior;
	/**
	 * Target that requests are actually sent to; it starts equal to ior and is replaced when a
	 * location forward is followed, while ior stays the reference handed out by marshal.
	 */
	protected IOR locatedIOR;
	protected int id;
	protected ServantObject servant;
	/**
	 * Set by unexport for a local servant; the request paths then try lookupServant and throw
	 * OBJECT_NOT_EXIST if the flag is still set.
	 */
	protected boolean disconnected;
	/**
	 * contexts is the one-element set sent once a connection is past its initial requests,
	 * firstContexts the larger set sent before that, and ctxConnection the connection
	 * firstContexts was built for.
	 */
	protected ServiceContext[] contexts = null;
	protected ServiceContext[] firstContexts = null;
	protected Connection ctxConnection = null;
	public static Debug debug = new Debug("ClientDelegate:");
	private CodeSetComponentInfo.CodeSetContext codeSets = null;
	/**
	 * 0 means no MARSHAL remarshal retry yet, 1 means one was done, 2 means none will be tried
	 * again.
	 */
	private int suidRetry;
	protected org.omg.CORBA.Object targetObject;
	/**
	 * Fetched lazily from the first ORB that needs it and then shared by every instance.
	 */
	protected static SubcontractRegistry registry;
	/**
	 * Lazily loaded Class objects that invoke compares with ==, so only these exact exception
	 * types qualify for a retry and subclasses do not.
	 */
	static Class class$org$omg$CORBA$COMM_FAILURE;
	static Class class$org$omg$CORBA$TRANSIENT;
	static Class class$org$omg$CORBA$NO_RESOURCES;

	public ClientDelegate() {
		this.servant = null;
	}

	public ClientDelegate(ORB orb, IOR ior, int id) {
		this(orb, ior, id, null);
	}

	/**
	 * A null servant leaves the delegate purely remote; setServant decides how a non-null one is
	 * wrapped.
	 */
	public ClientDelegate(ORB orb, IOR ior, int id,
			Object servant) {
		this();
		setOrb(orb);
		this.ior = ior;
		this.locatedIOR = ior;
		this.id = id;
		setServant(servant);
	}

	/**
	 * For a local servant the tie's delegate is cleared now only if no local call is in progress;
	 * otherwise decrementRequestCounter clears it when the last call finishes. For a remote
	 * reference ior is nulled, so marshal, toString and get_codebase return null.
	 */
	public synchronized void unexport() {
		if ((this.servant instanceof ServantObjectImpl)) {
			this.disconnected = true;
			if ((((ServantObjectImpl) this.servant).requestCount == 0)) {
				((ServantObjectImpl) this.servant).tie._set_delegate(null);
			}
		} else {
			this.ior = null;
		}
		this.servant = null;
	}

	/**
	 * A disconnected local servant is marshalled as null so it can no longer be handed out.
	 */
	public synchronized IOR marshal() {
		if (((this.servant instanceof ServantObjectImpl))
				&& (this.disconnected == true)) {
			return null;
		}
		return this.ior;
	}

	/**
	 * Resets locatedIOR as well, so any previously followed forward is dropped.
	 */
	public void unmarshal(IOR ior) {
		this.ior = ior;
		this.locatedIOR = ior;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setOrb(com.ibm.rmi.ORB orb) {
		this.orb = ((ORB) orb);
	}

	/**
	 * One-way requests return null before any service contexts are consumed.
	 */
	public ClientResponse invoke(ClientRequest request) {
		ClientResponse response = request.invoke(
				this, this.targetObject);
		if (((Request) request).isOneWay()) {
			return null;
		}
		consumeServiceContexts(response);
		try {
			// The connection is marked as past its initial requests only when the server plainly
			// accepted this one: not a forward, and no system exception or one with COMPLETED_YES.
			// A COMPLETED_NO COMM_FAILURE, for example, leaves the flag clear, so the next request
			// sends firstContexts again. Failures, such as a response that is not an
			// IIOPInputStream, are ignored.
			Connection connection = ((IIOPInputStream) response).getConnection();
			if ((!connection.isPostInitialRequestContexts())
					&& (!((Response) response).isLocationForward())
					&& ((!((Response) response).isSystemException())
							|| (((Response) response)
							.getSystemException().completed == CompletionStatus.COMPLETED_YES)))
				connection.setPostInitialRequestContexts();
		} catch (Throwable ignored) {
		}
		IOR[] iors;
		if (((Response) response).isLocationForward()) {
			iors = new IOR[1];
			iors[0] = ((Response) response)
					.getForwardedIOR();
			// locatedIOR is read back from the array after reInvoke, so any IOR reInvoke stores
			// there becomes the target for later requests.
			response = request.reInvoke(iors,
					this, this.targetObject);
			this.locatedIOR = iors[0];
		} else if (((Response) response).isSystemException()) {
			SystemException systemException = ((Response) response)
					.getSystemException();
			// retry once against the located IOR for failures that never reached the server
			if ((systemException.completed == CompletionStatus.COMPLETED_NO)
					&& ((systemException
							.getClass() == (class$org$omg$CORBA$COMM_FAILURE == null ? (ClientDelegate.class$org$omg$CORBA$COMM_FAILURE = loadClass("org.omg.CORBA.COMM_FAILURE"))
							: class$org$omg$CORBA$COMM_FAILURE))
							|| (systemException
									.getClass() == (class$org$omg$CORBA$TRANSIENT == null ? (ClientDelegate.class$org$omg$CORBA$TRANSIENT = loadClass("org.omg.CORBA.TRANSIENT"))
									: class$org$omg$CORBA$TRANSIENT)) || (systemException
									.getClass() == (class$org$omg$CORBA$NO_RESOURCES == null ? (ClientDelegate.class$org$omg$CORBA$NO_RESOURCES = loadClass("org.omg.CORBA.NO_RESOURCES"))
									: class$org$omg$CORBA$NO_RESOURCES)))) {
				// Only one retry is made; its response is returned whatever it holds.
				iors = new IOR[1];
				iors[0] = this.locatedIOR;
				response = request.reInvoke(iors,
						this, this.targetObject);
				this.locatedIOR = iors[0];
			}
		}
		return response;
	}

	public InputStream invoke(org.omg.CORBA.Object targetObject,
			OutputStream stream) throws ApplicationException,
			RemarshalException {
		// Stored so the invoke overload and reInvoke pass the same target.
		this.targetObject = targetObject;
		ClientRequest request = (ClientRequest) stream;
		ClientResponse response = invoke(request);
		if (((Request) request).isOneWay()) {
			return null;
		}
		if (((Response) response).isSystemException()) {
			SystemException systemException = ((Response) response)
					.getSystemException();
			ServiceContext[] serviceContextList = ((Response) response)
					.getServiceContextList();
			if (serviceContextList != null) {
				// Only the first context with id 9 is used; it is read as a CDR encapsulation over
				// its own bytes on the reply's connection, if one can be obtained.
				for (int i = 0; i < serviceContextList.length; i++) {
					// context 9 carries the marshalled original exception
					if (serviceContextList[i].getId() != 9)
						continue;
					byte[] contextData = serviceContextList[i].getContextData();
					Connection connection = null;
					try {
						connection = ((IIOPInputStream) response)
								.getConnection();
					} catch (Throwable ignored) {
					}
					CDRInputStream contextStream = new CDRInputStream(
							this.orb, contextData, contextData.length,
							connection);
					contextStream.consumeEndian();
					Object thrown = null;
					try {
						thrown = (Throwable) contextStream.read_value();
					} catch (ThreadDeath death) {
						throw death;
					} catch (Throwable e) {
						throw new UNKNOWN(0, CompletionStatus.COMPLETED_MAYBE);
					}
					throw new UnknownException((Throwable) thrown);
				}
			}
			// A MARSHAL with minor 0 from a partner reporting major 11 and minor below 2 triggers
			// a single RemarshalException, so the stub marshals the call again. After that, or if
			// the connection is not a PartnerVersion, suidRetry becomes 2 and no further retry
			// happens for this delegate.
			if (((systemException instanceof MARSHAL))
					&& (systemException.minor == 0) && (this.suidRetry < 2)) {
				PartnerVersion version = null;
				try {
					version = (PartnerVersion) (((IIOPInputStream) response)
							.getConnection());
				} catch (Exception e) {
					this.suidRetry = 2;
				}
				if (version != null) {
					if ((this.suidRetry == 0)
							&& (version.getPartnerMajor() == 11)
							&& (version.getPartnerMinor() < 2)) {
						this.suidRetry = 1;
						throw new RemarshalException();
					}
					this.suidRetry = 2;
				}
			}
			throw systemException;
		}
		if (((Response) response).isUserException()) {
			throw new ApplicationException(response.peekUserExceptionId(), (InputStream) response);
		}
		// A forward still present after invoke's reInvoke is reported as RemarshalException so the
		// stub builds a new request; locatedIOR already holds the forward target from that
		// reInvoke.
		if (((Response) response).isLocationForward()) {
			throw new RemarshalException();
		}
		return (InputStream) response;
	}

	public synchronized ServiceContext[] getServiceContexts(
			Connection connection, IOR ior) {
		// The steady-state set is built once, holding only the ORB's partner context.
		if (this.contexts == null) {
			this.contexts = new ServiceContext[1];
			this.contexts[0] = this.orb.getPartnerServiceCtx();
			this.ctxConnection = null;
		}
		// a new connection gets the full initial set of contexts
		if (this.ctxConnection != connection) {
			// Code sets are negotiated against the IOR's component even when it is absent, but the
			// code-set context is added only if the IOR has one. For example, an IOR without the
			// component yields a two-element firstContexts: partner context and the id 6 context
			// holding the ORB's servant IOR.
			CodeSetComponentInfo codeSetComponentInfo = ior
					.getCodeSetComponentInfo();
			this.codeSets = ((com.ibm.rmi.ORB) this.orb)
					.getCodeSetComponentInfo().negotiate(
							codeSetComponentInfo);
			if (codeSetComponentInfo != null)
				this.firstContexts = new ServiceContext[3];
			else
				this.firstContexts = new ServiceContext[2];
			this.firstContexts[0] = this.contexts[0];
			MarshalOutputStream iorStream = ((com.ibm.rmi.ORB) this.orb).newOutputStream();
			iorStream.putEndian();
			this.orb.getServantIOR().write(iorStream);
			this.firstContexts[1] = new ServiceContext(6, iorStream.toByteArray());
			if (codeSetComponentInfo != null) {
				MarshalOutputStream codeSetStream = ((com.ibm.rmi.ORB) this.orb).newOutputStream();
				codeSetStream.putEndian();
				this.codeSets.write(codeSetStream);
				this.firstContexts[2] = new ServiceContext(1, codeSetStream.toByteArray());
			}
			this.ctxConnection = connection;
		}
		// Until the connection is marked post-initial, every request also applies the negotiated
		// code sets to the connection and sends the full first set.
		if (!connection.isPostInitialRequestContexts()) {
			if (this.codeSets != null) {
				connection.setCodeSets(
						this.codeSets.char_data, this.codeSets.wchar_data);
			}
			return this.firstContexts;
		}
		return this.contexts;
	}

	public void consumeServiceContexts(ClientResponse response) {
		// The list is read directly, so the response must supply an array, even an empty one.
		ServiceContext[] serviceContextList = ((Response) response).getServiceContextList();
		for (int i = 0; i < serviceContextList.length; i++) {
			byte[] contextData;
			MarshalInputStream stream;
			short extended;
			long version;
			IOR codeBaseIOR;
			switch (serviceContextList[i].getId()) {
			case 6:
				// Id 6 carries an encapsulated IOR that becomes the codebase reference of the
				// reply's connection; a connection that cannot take it is ignored.
				contextData = serviceContextList[i].getContextData();
				stream = ((com.ibm.rmi.ORB) this.orb).newInputStream(contextData, contextData.length);
				stream.consumeEndian();
				codeBaseIOR = new IOR(this.orb);
				codeBaseIOR.read((InputStream) stream);
				try {
					((CDRConnection) ((IIOPInputStream) response).getConnection()).setCodeBaseRef(codeBaseIOR);
				} catch (Throwable ignored) {
				}
				break;
			case 1229081874:
				contextData = serviceContextList[i].getContextData();
				stream = ((com.ibm.rmi.ORB) this.orb).newInputStream(contextData, contextData.length);
				stream.consumeEndian();
				// The context holds an extended ushort followed by a ulong version.
				extended = stream.read_ushort();
				version = stream.read_ulong();
				// high half is the major version, low half the minor
				short major = (short) (int) ((version & 0xFFFF0000) >>> 16);
				short minor = (short) (int) (version & 0xFFFF);
				try {
					PartnerVersion partner = (PartnerVersion) ((IIOPInputStream) response).getConnection();
					// A zero version is recorded as partner 11.0.
					if (version == 0L) {
						partner.setPartnerVersion((short) 11, (short) 0);
					} else {
						partner.setPartnerVersion(major, minor);
					}
					partner.setPartnerExtended(extended);
				} catch (Throwable ignored) {
				}
				break;
			default:
				break;
			}
		}
	}

	public ClientRequest createRequest(String operation,
			boolean responseExpected, org.omg.CORBA.Object targetObject) {
		this.targetObject = targetObject;
		// Requests always go to locatedIOR, so a followed forward applies to every later call.
		return ((com.ibm.rmi.ORB) this.orb).getClientGIOP().createRequest(this.locatedIOR, operation, responseExpected, this, targetObject);
	}

	/**
	 * Both releaseReply overloads do nothing.
	 */
	public void releaseReply(ClientResponse response,
			String operation, Exception exception)
					throws WrongTransaction, SystemException {
	}

	public void releaseReply(org.omg.CORBA.Object object,
			InputStream stream) {
	}

	public boolean is_equivalent(org.omg.CORBA.Object object,
			org.omg.CORBA.Object other) {
		if (other == null) {
			return false;
		}
		// other must be an ObjectImpl whose delegate is a ClientSubcontract, or the casts fail.
		ClientSubcontract subcontract = (ClientSubcontract) ((ObjectImpl) other)._get_delegate();
		if (subcontract == this) {
			return true;
		}
		if (!(subcontract instanceof ClientDelegate)) {
			return false;
		}
		// Compares this IOR with the other delegate's marshal result, which is null for a
		// disconnected local servant.
		return this.ior.isEquivalent(((ClientDelegate) subcontract).marshal());
	}

	/**
	 * Returns the identity hash code, or 0 if it exceeds maximum; with maximum 100 and a hash of
	 * 250 the result is 0.
	 */
	public int hash(org.omg.CORBA.Object object, int maximum) {
		int hashCode = hashCode();
		if (hashCode > maximum) {
			return 0;
		}
		return hashCode;
	}

	/**
	 * Returns the same reference without copying; release is likewise a no-op.
	 */
	public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object object) {
		return object;
	}

	public void release(org.omg.CORBA.Object object) {
	}

	public org.omg.CORBA.Request create_request(org.omg.CORBA.Object object,
			Context context, String operation, NVList arguments,
			NamedValue result) {
		return new RequestImpl(this.orb, object, context,
				operation, arguments, result, null, null);
	}

	/**
	 * A disconnected local servant gets one lookupServant attempt before the request is refused
	 * with OBJECT_NOT_EXIST.
	 */
	public synchronized org.omg.CORBA.Request request(
			org.omg.CORBA.Object object, String operation) {
		if ((this.servant instanceof ServantObjectImpl)) {
			if (this.disconnected) {
				lookupServant();
			}
			if (this.disconnected) {
				throw new OBJECT_NOT_EXIST();
			}
		}
		return new RequestImpl(this.orb, object, null, operation,
				null, null, null, null);
	}

	public org.omg.CORBA.ORB orb(org.omg.CORBA.Object object) {
		return this.orb;
	}

	public org.omg.CORBA.Request create_request(org.omg.CORBA.Object object,
			Context context, String operation, NVList arguments,
			NamedValue result, ExceptionList exceptions,
			ContextList contextList) {
		return new RequestImpl(this.orb, object, context, operation, arguments, result, exceptions,
				contextList);
	}

	/**
	 * A forward updates locatedIOR and the call repeats against the new target until a reply that
	 * is not a forward arrives.
	 */
	public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object object) {
		ClientResponse response = invoke(createRequest("_interface", false, object));
		if (((Response) response).isSystemException()) {
			throw ((Response) response).getSystemException();
		}
		if (((Response) response).isLocationForward()) {
			this.locatedIOR = ((Response) response).getForwardedIOR();
			return get_interface_def(object);
		}
		return ((MarshalInputStream) response).read_Object();
	}

	/**
	 * The IOR's type id and the stub's own ids are checked first, so a remote _is_a call is made
	 * only when neither matches.
	 */
	public boolean is_a(org.omg.CORBA.Object object, String repositoryId) {
		String[] ids = ((ObjectImpl) object)._ids();
		if (repositoryId.equals(this.ior.getTypeId())) {
			return true;
		}
		for (int i = 0; i < ids.length; i++) {
			if (repositoryId.equals(ids[i])) {
				return true;
			}
		}
		ClientRequest request = createRequest("_is_a", false, object);
		((MarshalOutputStream) request).write_string(repositoryId);
		ClientResponse response = invoke(request);
		if (((Response) response).isSystemException()) {
			throw ((Response) response).getSystemException();
		}
		if (((Response) response).isLocationForward()) {
			this.locatedIOR = ((Response) response).getForwardedIOR();
			return is_a(object, repositoryId);
		}
		return ((MarshalInputStream) response).read_boolean();
	}

	/**
	 * OBJECT_NOT_EXIST, whether carried in the reply or thrown from invoke, means the object does
	 * not exist and yields true; other system exceptions propagate.
	 */
	public boolean non_existent(org.omg.CORBA.Object object) {
		try {
			ClientResponse response = invoke(createRequest("_non_existent", false, object));
			if (((Response) response).isSystemException()) {
				SystemException systemException = ((Response) response).getSystemException();
				if ((systemException instanceof OBJECT_NOT_EXIST)) {
					return true;
				}
				throw systemException;
			}
			if (((Response) response).isLocationForward()) {
				this.locatedIOR = ((Response) response).getForwardedIOR();
				return non_existent(object);
			}
			return ((MarshalInputStream) response).read_boolean();
		} catch (SystemException e) {
			if (!(e instanceof OBJECT_NOT_EXIST)) {
				throw e;
			}
			return true;
		}
	}

	public synchronized OutputStream request(org.omg.CORBA.Object object,
			String operation, boolean responseExpected) {
		if ((this.servant instanceof ServantObjectImpl)) {
			if (this.disconnected) {
				lookupServant();
			}
			if (this.disconnected) {
				throw new OBJECT_NOT_EXIST();
			}
		}
		return (OutputStream) createRequest(operation, !responseExpected,
				object);
	}

	/**
	 * A connected local servant is local; a disconnected one is local only if lookupServant finds
	 * a servant again; otherwise locality depends on whether any servant is set.
	 */
	public synchronized boolean is_local(org.omg.CORBA.Object object) {
		if ((this.servant instanceof ServantObjectImpl)) {
			if (this.disconnected == true) {
				lookupServant();
				if ((this.servant != null) && (this.disconnected != true)) {
					return true;
				}
				return false;
			}
			return true;
		}
		return this.servant != null ? true : false;
	}

	/**
	 * Returns -1 for a disconnected servant, which makes servant_preinvoke return null so the stub
	 * takes the remote path.
	 */
	protected synchronized int incrementRequestCounter() {
		if (this.disconnected) {
			return -1;
		}
		return ((ServantObjectImpl) this.servant).incrementRequestCounter();
	}

	protected synchronized void decrementRequestCounter(ServantObjectImpl servantObject) {
		int count = servantObject.decrementRequestCounter();
		// The tie's delegate is cleared only when the count reaches 0, this servant object is no
		// longer the live one or is disconnected, and a tie exists.
		if ((count != 0) || (!servantDisconnected(servantObject)) || (servantObject.tie == null)) {
			return;
		}
		servantObject.tie._set_delegate(null);
	}

	/**
	 * True when the servant object was replaced, since setServant always creates a new one, or
	 * when the current one is disconnected.
	 */
	protected boolean servantDisconnected(ServantObjectImpl servantObject) {
		if ((servantObject != this.servant) || ((servantObject == this.servant) && (this.disconnected))) {
			return true;
		}
		return false;
	}

	protected void lookupServant() {
		// Finds the server subcontract by the object key of ior's profile; disconnected is cleared
		// only when a servant is actually found and set.
		byte[] objectKey = this.ior.getProfile().getObjectKey();
		if (registry == null) {
			registry = ((com.ibm.rmi.ORB) this.orb).getSubcontractRegistry();
		}
		ServerSubcontract serverSubcontract = registry.getServerSubcontract(objectKey);
		if (serverSubcontract != null) {
			Object target = serverSubcontract.getServant(objectKey);
			if (target != null) {
				setServant(target);
			}
		}
	}

	public synchronized ServantObject servant_preinvoke(org.omg.CORBA.Object object, String operation, Class expectedType) {
		if (this.servant != null) {
			// The counter is raised before the type check and lowered again on a mismatch, so a
			// BAD_PARAM leaves the count balanced.
			if (((this.servant instanceof ServantObjectImpl)) && (incrementRequestCounter() < 0)) {
				return null;
			}
			if (expectedType.isAssignableFrom(this.servant.servant.getClass())) {
				return this.servant;
			}
			if ((this.servant instanceof ServantObjectImpl)) {
				decrementRequestCounter((ServantObjectImpl) this.servant);
			}
			throw new BAD_PARAM("Servant is not of the expected type.");
		}
		return null;
	}

	/**
	 * Must be paired with each servant_preinvoke that returned a servant, so the count can reach
	 * zero and a pending unexport can finish.
	 */
	public void servant_postinvoke(org.omg.CORBA.Object object, ServantObject servantObject) {
		if ((servantObject instanceof ServantObjectImpl)) {
			ServantObjectImpl servantImpl = (ServantObjectImpl) servantObject;
			decrementRequestCounter(servantImpl);
		}
	}

	public String get_codebase(org.omg.CORBA.Object object) {
		if (this.ior != null) {
			return this.ior.getCodebase();
		}
		return null;
	}

	public String toString() {
		if (this.ior != null) {
			return this.ior.stringify();
		}
		return null;
	}

	public static IOR getServantIOR(org.omg.CORBA.ORB orb) {
		IOR servantIOR = ((ORB) orb).getServantIOR();
		return servantIOR;
	}

	/**
	 * A Tie supplies its object reference as the tie and its target as the servant; any other
	 * non-null target must be an ObjectImpl serving as both.
	 */
	public synchronized void setServant(Object target) {
		if (target != null) {
			this.servant = new ServantObjectImpl();
			if ((target instanceof Tie)) {
				((ServantObjectImpl) this.servant).tie = ((ObjectImpl) ((Tie) target).thisObject());
				this.servant.servant = ((Tie) target).getTarget();
				this.disconnected = false;
			} else {
				((ServantObjectImpl) this.servant).tie = ((ObjectImpl) target);
				this.servant.servant = target;
				this.disconnected = false;
			}
		} else {
			this.servant = null;
		}
	}

	/**
	 * Turns a missing class into NoClassDefFoundError so callers need no checked exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
