/*
 * Client-side delegate behind a CORBA object reference. It turns stub calls into GIOP requests
 * against a target IOR. When a servant for the same object key is registered in this ORB, it runs
 * calls directly on that servant through servant_preinvoke and servant_postinvoke instead. Remote
 * calls go through createRequest and then invoke(ClientRequest), which runs client interceptors,
 * reads reply service contexts and loops to resend on forwards, plugin-chosen targets or retryable
 * system exceptions, throwing RemarshalException when the request must be rebuilt; the
 * stream-level invoke then maps the final reply to a result stream or an exception. The delegate
 * keeps the original ior, the locatedIOR actually used, service contexts cached per connection,
 * per-thread requests awaiting remarshal and is_a answers indexed into a shared cache. setOrb must
 * run before any request, since it loads the plugins, retry settings and subcontract registry.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.CallbackDelegate;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.RequestImpl;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.CDRConnection;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPConnection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.PartnerVersion;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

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
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.Delegate;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientDelegate extends Delegate implements ClientSubcontract,
		TransientAllocation, CallbackDelegate
{
	/**
	 * Source of the GIOP client, interceptor manager, plugins and streams; set by setOrb.
	 */
	private ORB orb;

	/**
	 * Reference the delegate was built or unmarshalled with; marshal returns it, and locates and
	 * exception retries start from it.
	 */
	private IOR ior;

	// Target actually used for requests; differs from ior after locate or forwarding.
	private IOR locatedIOR;

	/**
	 * Subcontract id the constructor uses to pick the server subcontract for the initial servant;
	 * setId can change it later.
	 */
	private int id;

	/**
	 * Wrapper for the local servant when the target lives in this ORB; null for a purely remote
	 * reference and after unexport.
	 */
	private ServantObjectImpl servant;

	/**
	 * Set only when the local server subcontract is a ServerDelegate; its doPreinvoke and
	 * doPostinvoke bracket each local call.
	 */
	private ServerDelegate serverDelegate;

	/**
	 * Proxy reused across local calls when the servant already implements the requested interface
	 * but a security manager is installed; built once in servant_preinvoke.
	 */
	private Object protectionProxy;

	/**
	 * Set by unexport; request and is_local first try lookupServant to reattach before treating
	 * the object as gone.
	 */
	private boolean disconnected;

	/**
	 * Makes WLMPlugin.initialize run once per delegate; createRequest checks it both outside and
	 * inside a lock on the plugin.
	 */
	private boolean isWLMInitializeComplete = false;

	/**
	 * Contexts sent once a connection is past its initial exchange; built lazily by
	 * getServiceContexts and holding only the ORB's partner context.
	 */
	private ServiceContext[] contexts = null;
	/**
	 * Contexts for requests on ctxConnection while it is still in its initial phase; adds the
	 * servant IOR and, when available, the negotiated code sets.
	 */
	private ServiceContext[] firstContexts = null;
	/**
	 * Connection that firstContexts was built for; any other connection forces a rebuild.
	 */
	private Connection ctxConnection = null;

	/**
	 * Result of negotiating this ORB's code sets against the target's; pushed onto the connection
	 * while it is still in its initial phase.
	 */
	private CodeSetComponentInfo.CodeSetContext codeSets = null;

	/**
	 * 0 means no MARSHAL remarshal has been tried, 1 means one remarshal was made for the partner
	 * version check, and 2 stops further checks; see the stream-level invoke.
	 */
	private int suidRetry;

	/**
	 * Taken from the ORB in setOrb when still null; maps ids and object keys to server
	 * subcontracts for local lookups.
	 */
	private SubcontractRegistry registry;

	/**
	 * Optional plugin that picks targets and handles remote exceptions; while non-null it owns
	 * retry decisions and the per-thread target kept in piCurrent. It is set to null if its
	 * initialize returns false.
	 */
	private WLMPlugin WLMClient = null;

	/**
	 * Guards the one-time plugin, PICurrent and PMI lookups in completeCDSetup across repeated
	 * setOrb calls.
	 */
	private boolean firstInit = true;

	/**
	 * Holds the plugin-chosen IOR per delegate; read by locatedIOR, invoke and _createRequest_WLM.
	 */
	private CurrentImpl piCurrent;

	/**
	 * Template that getCallbackIOR builds callback references from; setting it clears ior.
	 */
	private IOR headlessIOR = null;

	/**
	 * Taken from the ORB or given to setOrb; reported by isClientCallback.
	 */
	private boolean clientCallback = false;

	/**
	 * When true, the next request first locates the target through ClientGIOP.locate and uses the
	 * result as locatedIOR; cleared after one locate.
	 */
	protected boolean needLocateRequest = false;
	/**
	 * True once the located target is equivalent to ior, which stops the locate setting from being
	 * reloaded; unmarshal and the codebase context steps reset it.
	 */
	protected boolean isDirect = false;

	/**
	 * Shared by all delegates; repository ids are only appended, never removed, so an index stored
	 * in isATrues or isAFalses stays valid.
	 */
	private static java.util.Vector isACache = new java.util.Vector();

	// indexes into isACache of repository ids known to be true / false for is_a
	private int[] isATrues = new int[10];
	/**
	 * Number of valid entries in isATrues; the array doubles when full.
	 */
	private int numTrues = 0;

	/**
	 * Same scheme as isATrues, for ids whose remote _is_a answer was false.
	 */
	private int[] isAFalses = new int[10];
	private int numFalses = 0;

	/**
	 * When present, createRequest stamps a marshal start time and the stream invoke reports the
	 * time elapsed once the reply arrives.
	 */
	private PMIPlugin pmiServer;

	/**
	 * Holds, per thread, a request abandoned with RemarshalException so that the next
	 * createRequest on that thread keeps its retry count.
	 */
	private Hashtable threadCache = new Hashtable(1);

	/**
	 * Maximum number of resends for a retryable system exception when no WLM plugin is active;
	 * reloaded from the ORB while still zero.
	 */
	protected int requestRetriesCount = 0;

	/**
	 * Milliseconds to sleep before each such resend; the sleep is skipped for NO_PERMISSION.
	 */
	protected int requestRetriesDelay = 0;

	/**
	 * Class objects resolved on first use through class$ and compared by identity against
	 * exception classes in invoke.
	 */
	static Class class$org$omg$CORBA$COMM_FAILURE;
	static Class class$org$omg$CORBA$TRANSIENT;
	static Class class$org$omg$CORBA$NO_RESOURCES;
	static Class class$org$omg$CORBA$NO_PERMISSION;

	/**
	 * Resolved on first use and passed to servant_preinvoke as the expected type for special
	 * methods.
	 */
	static Class class$java$lang$Object;

	/**
	 * Leaves orb, ior and registry null; setOrb and unmarshal must be called before the delegate
	 * can send anything.
	 */
	public ClientDelegate() {
		super();
		this.servant = null;
	}

	/**
	 * Passes no servant, so setServant clears the local servant and the delegate starts out
	 * remote-only.
	 */
	public ClientDelegate(ORB paramORB, IOR paramIOR, int paramInt) {
		this(paramORB, paramIOR, paramInt, null);
	}

	public ClientDelegate(ORB paramORB, IOR paramIOR, int paramInt,
			Object paramObject) {
		this();

		this.ior = paramIOR;
		this.locatedIOR = paramIOR;
		this.id = paramInt;

		// setOrb has to come first because it fills registry, which the next line uses to find the
		// server subcontract for the id.
		setOrb(paramORB);
		setServant(paramObject, this.registry.getServerSubcontract(paramInt));
	}

	/**
	 * Detaches the local servant. The tie's delegate is cleared here only when no local call is
	 * running; otherwise decrementRequestCounter clears it when the last call ends, because
	 * servantDisconnected then sees the disconnected flag.
	 */
	public final synchronized void unexport() {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "unexport:263");
		}
		// assertion: there are no pending invocations
		if (this.servant.requestCount() == 0) {
			this.servant.tie()._set_delegate(null);
		}

		this.disconnected = true;
		this.servant = null;

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "unexport:278");
		}
	}

	/**
	 * Returns null while disconnected; setHeadlessIOR uses this result to decide whether ior has
	 * to be cleared.
	 */
	public final synchronized IOR marshal() {
		if (this.disconnected) {
			return null;
		}

		return this.ior;
	}

	/**
	 * Replaces the target and drops any located target, callback template and direct flag;
	 * needLocateRequest is left as it was.
	 */
	public final void unmarshal(IOR paramIOR) {
		this.headlessIOR = null;

		this.ior = paramIOR;

		this.isDirect = false;

		// keep locatedIOR in step with ior
		this.locatedIOR = paramIOR;
	}

	/**
	 * With the plugin active, the per-thread target in piCurrent takes precedence; without the
	 * plugin, or when none is set, the located target is returned.
	 */
	public final IOR locatedIOR() {
		IOR localIOR = null;

		if (null != this.WLMClient) {
			localIOR = this.piCurrent.getIOR(this);
		}

		if (localIOR == null) {
			localIOR = this.locatedIOR;
		}

		return localIOR;
	}

	public final void setId(int paramInt) {
		this.id = paramInt;
	}

	public final void setOrb(ORB paramORB) {
		setOrb(paramORB, paramORB.getClientCallback());
	}

	/**
	 * Order matters: completeCDSetup reads this.orb, and the locate flag is only taken from the
	 * ORB once an ior exists and the target is not already known to be direct.
	 */
	public final void setOrb(ORB paramORB, boolean isClientCallback) {
		this.orb = paramORB;
		this.clientCallback = isClientCallback;
		completeCDSetup();
		
		if (this.ior != null && !this.isDirect)
			this.needLocateRequest = paramORB.getLocateRequest();
		
		if (this.registry == null)
			this.registry = paramORB.getSubcontractRegistry();
	}

	public boolean isClientCallback() {
		return this.clientCallback;
	}

	/**
	 * Combines headlessIOR's type id and object key with the event key and client count into a new
	 * reference; returns null until setHeadlessIOR has supplied a template.
	 */
	public IOR getCallbackIOR(String eventKey, int numClients) {
		if (this.headlessIOR == null) {
			return null;
		}
		return new com.ibm.rmi.IOR(
				this.orb,
				this.headlessIOR.getTypeId(),
				eventKey,
				numClients,
				this.headlessIOR.getProfile().getObjectKey());
	}

	public void setHeadlessIOR(IOR anIOR) {
		// A set ior is cleared through unmarshal, which also resets headlessIOR, so the template
		// is stored only after that call.
		if (marshal() != null) {
			// force orb client to lookup by objectKey in Callback table
			unmarshal(null);
		}

		this.headlessIOR = anIOR;
	}

	private void setIOR(IOR paramIOR) {
		unmarshal(paramIOR);
	}

	/**
	 * The plugin, PICurrent and PMI lookups happen only once, but the retry settings are reloaded
	 * on every call while the count is still zero.
	 */
	private final void completeCDSetup() {
		if (this.firstInit == true) {
			this.WLMClient = (WLMPlugin) this.orb
					.pluginRegistry()
					.getElement(
							"com.ibm.CORBA.iiop.WLMPlugin");

			this.piCurrent = this.orb.getInterceptorManager().getPICurrent();

			if (this.orb != null) {
				this.pmiServer = this.orb.getPMIServer();
			}

			this.firstInit = false;
		}

		if (this.requestRetriesCount == 0) {
			setRetries();
		}
	}

	/**
	 * Copies both retry settings from the ORB; a zero count means exception retries are off.
	 */
	private final void setRetries() {
		this.requestRetriesCount = this.orb.getRequestRetriesCount();

		this.requestRetriesDelay = this.orb.getRequestRetriesDelay();
	}

	/**
	 * Sends the request and loops until a reply can be handed back. Each pass runs client
	 * interceptors on the outcome and reads the reply service contexts. It then picks a new
	 * target: the forwarded IOR, the IOR the WLM plugin returns for a system exception, or,
	 * without the plugin, the original or freshly located ior for a retryable exception. A null
	 * target ends the loop with the reply; otherwise the request is resent in place, or parked and
	 * signalled with RemarshalException when that is not possible.
	 */
	public final ClientResponse invoke(ClientRequest paramClientRequest)
			throws RemarshalException {
		Throwable localThrowable = null;
		ClientResponse localClientResponse = null;

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "invoke:491");
		}

		while (true) {
			IOR localIOR = null;
			localThrowable = null;

			try {
				try {
					((ClientRequestImpl) paramClientRequest).throwInterceptorException();
					localClientResponse = paramClientRequest.invoke();
				} catch (Throwable localThrowable2) {
					// Failures from the send, including an exception an interceptor stored on the
					// request, are kept so intercept can report them; ThreadDeath is rethrown at
					// once.
					localThrowable = localThrowable2;

					ORBRas.orbTrcLogger.trace(4104L, this,
							"invoke:507", "Caught Throwable_1", localThrowable2);
					if (localThrowable2 instanceof ThreadDeath) {
						throw (ThreadDeath) localThrowable2;
					}
				}

				// intercept rethrows the kept failure or one raised by an interceptor, so past
				// this line the send produced a response; a ForwardRequest from an interceptor
				// jumps to the catch below.
				intercept(paramClientRequest, localClientResponse, localThrowable);

				// One-way requests have no reply to inspect or retry.
				if (paramClientRequest.isOneWay()) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.exit(4100L, this, "invoke:519", "one-way");
					}
					return null;
				}

				consumeServiceContexts(localClientResponse);

				try {
					// Marks the connection as past its initial exchange once a real reply came
					// back: not a forward, not a system exception unless it completed, and not
					// sent to a bootstrap IOR. After this, getServiceContexts sends the short
					// list. Failures here, such as a reply that is not an IIOPInputStream, are
					// traced and ignored.
					Connection localConnection = ((com.ibm.rmi.iiop.IIOPInputStream) localClientResponse)
							.getConnection();

					if (localConnection != null
							&& localConnection.isPostInitialRequestContexts() == false
							&& localClientResponse.isLocationForward() == false
							&& (localClientResponse.isSystemException() == false || localClientResponse
									.getSystemException().completed == CompletionStatus.COMPLETED_YES)
							&& this.ior.isBootstrap() == false) {
						localConnection.setPostInitialRequestContexts();
					}
				} catch (Throwable localThrowable5) {
					ORBRas.orbTrcLogger.trace(4104L, this,
							"invoke:544", "Caught Throwable_2", localThrowable5);
					if (localThrowable5 instanceof ThreadDeath) {
						throw (ThreadDeath) localThrowable5;
					}
				}

				if (localClientResponse.isLocationForward()) {
					localIOR = localClientResponse.getForwardedIOR();
				} else if (localClientResponse.isSystemException()) {
					SystemException localSystemException = localClientResponse
							.getSystemException();
					// With the plugin, the plugin alone decides whether to retry; a null target
					// means give up and return the reply that carries the exception.
					if (this.WLMClient != null) {
						IOR localIOR2 = this.piCurrent.getIOR(this);
						localIOR = this.WLMClient.handleRemoteException(this,
								localIOR2, localSystemException);

						if (localIOR == null) {
							if (ORBRas.isTrcLogging) {
								ORBRas.orbTrcLogger.exit(4100L, this, "invoke:565");
							}

							return localClientResponse;
						}
						this.piCurrent.setIOR(this, localIOR);
					} else if ((paramClientRequest.getRetryCount() < this.requestRetriesCount)
							&& (localSystemException.completed == CompletionStatus.COMPLETED_NO)
							&& ((localSystemException.getClass() == (class$org$omg$CORBA$COMM_FAILURE == null ? (class$org$omg$CORBA$COMM_FAILURE = class$("org.omg.CORBA.COMM_FAILURE")) : class$org$omg$CORBA$COMM_FAILURE))
							|| (localSystemException.getClass() == (class$org$omg$CORBA$TRANSIENT == null ? (class$org$omg$CORBA$TRANSIENT = class$("org.omg.CORBA.TRANSIENT")) : class$org$omg$CORBA$TRANSIENT))
							|| (localSystemException.getClass() == (class$org$omg$CORBA$NO_RESOURCES == null ? (class$org$omg$CORBA$NO_RESOURCES = class$("org.omg.CORBA.NO_RESOURCES")) : class$org$omg$CORBA$NO_RESOURCES))
							|| (localSystemException.getClass() == (class$org$omg$CORBA$NO_PERMISSION == null ? (class$org$omg$CORBA$NO_PERMISSION = class$("org.omg.CORBA.NO_PERMISSION")) : class$org$omg$CORBA$NO_PERMISSION)))) {
						// Without the plugin, a resend needs retries left, COMPLETED_NO, and an
						// exception class exactly equal to COMM_FAILURE, TRANSIENT, NO_RESOURCES
						// or NO_PERMISSION (subclasses do not match). Example: with a count of 2,
						// COMM_FAILURE at retry counts 0 and 1 resends, and a third failure
						// returns the reply. The locate setting is reloaded unless the target is
						// known to be direct.
						if (this.ior != null && !this.isDirect)
							this.needLocateRequest = this.orb.getLocateRequest();
						if (this.needLocateRequest) {
							localIOR = this.orb.getClientGIOP().locate(this.ior,
									this);
							// Records whether the located target is equivalent to ior; when it is,
							// later retries no longer reload the locate setting.
							this.isDirect = this.ior.isEquivalent(localIOR);
							this.needLocateRequest = false;
						} else
							localIOR = this.ior;
						// NO_PERMISSION is resent without waiting; the other retryable exceptions
						// wait for the configured delay first.
						if ((this.requestRetriesDelay > 0)
								&& (localSystemException.getClass() != (class$org$omg$CORBA$NO_PERMISSION == null ? (class$org$omg$CORBA$NO_PERMISSION = class$("org.omg.CORBA.NO_PERMISSION")) : class$org$omg$CORBA$NO_PERMISSION))) {
							if (ORBRas.isTrcLogging) {
								ORBRas.orbTrcLogger.trace(8208L, this, "invoke:610",
										"Sleeping: Delay("
												+ this.requestRetriesDelay
												+ ")");
							}

							_CDSleep(this.requestRetriesDelay);
						}
					}
				}
			} catch (ForwardRequest localForwardRequest) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this, "invoke:625",
							localForwardRequest.toString());
				}
				// An interceptor's ForwardRequest turns its object into the next target, the same
				// as a forwarded reply.
				localIOR = this.orb.objectToIOR(localForwardRequest.forward);
			}

			// No new target means the reply is final; the plugin gets postInvoke with the target
			// it used for this thread.
			if (localIOR == null) {
				if (this.WLMClient != null) {
					IOR localIOR1 = this.piCurrent.getIOR(this);
					this.WLMClient.postInvoke(this, localIOR1);
				}
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4100L, this, "invoke:675");
				}
				return localClientResponse;
			}

			// Without the plugin, the new target becomes locatedIOR for later requests and counts
			// as one retry; forwards raise the count too, which leaves fewer retries for later
			// exceptions.
			if (null == this.WLMClient) {
				this.locatedIOR = localIOR;
				paramClientRequest.incRetryCount();
			}

			// a request that cannot be resent as is has to be remarshalled by the caller
			if (!((ClientRequestImpl) paramClientRequest).isMarshalComplete()
					|| (((ClientRequestImpl) paramClientRequest).isFragmentable()
					&& ((ClientRequestImpl) paramClientRequest).isFirstFragSent())) {
				// The parked request lets the next createRequest on this thread carry its retry
				// count into the rebuilt request.
				threadCache.put(Thread.currentThread(), paramClientRequest);
				throw new RemarshalException();
			}
			// Resends the already marshalled request to the new target, and the loop inspects the
			// new outcome.
			paramClientRequest.reInvoke(localIOR);
		}
	}

	/**
	 * Stream entry point for stubs; the OutputStream must be a ClientRequest obtained from
	 * request(). Maps the final reply to null for one-way, to UnknownException or a
	 * SystemException, to ApplicationException for a user exception, to RemarshalException for a
	 * forward still pending, and otherwise returns the reply stream so results can be read.
	 */
	public final InputStream invoke(org.omg.CORBA.Object paramObject,
			OutputStream paramOutputStream) throws ApplicationException,
			RemarshalException {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "invoke:710",
					paramObject == null ? null : paramObject.getClass(),
					paramOutputStream == null ? null : paramOutputStream.getClass());
		}
		ClientRequest localClientRequest = (ClientRequest) paramOutputStream;
		ClientResponse localClientResponse;
		localClientResponse = invoke(localClientRequest);
		// Reports how long the request took from the start of marshalling to the arrival of the
		// reply.
		if (this.pmiServer != null) {
			long l = System.currentTimeMillis();
			this.pmiServer.postRequestMarshalling(l
					- localClientRequest.getMarshalStartTime());
		}
		if (localClientRequest.isOneWay()) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this, "invoke:731", "one-way");
			}
			return null;
		}

		if (localClientResponse.isSystemException()) {
			SystemException localSystemException = localClientResponse
					.getSystemException();

			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(4104L, this, "invoke:743",
						"Received SystemException ", localSystemException);
			}

			// Context 9, when present, carries a marshalled Throwable. It is decoded with the
			// reply's GIOP version, given the system exception's message, and thrown wrapped in
			// UnknownException; if decoding fails, the plain system exception is thrown instead.
			ServiceContext localServiceContext = localClientResponse
					.getServiceContext(9);

			if (localServiceContext != null) {
				byte[] arrayOfByte1 = localServiceContext.getContextData();

				// The connection is optional for decoding; if it cannot be obtained, the stream is
				// built with null.
				Connection localConnection = null;
				try {
					localConnection = ((com.ibm.rmi.iiop.IIOPInputStream) localClientResponse)
							.getConnection();
				} catch (Throwable localThrowable2) {
					ORBRas.orbTrcLogger.trace(4104L, this, "invoke:761",
							"Caught Throwable ", localThrowable2);
					if (localThrowable2 instanceof ThreadDeath) {
						throw (ThreadDeath) localThrowable2;
					}
				}

				CDRInputStream localInputStream = ORB.createCDRInputStream(this.orb,
						arrayOfByte1, arrayOfByte1.length, localConnection);

				((com.ibm.rmi.iiop.CDRInputStream) localInputStream)
						.setGIOPVersion(localClientResponse.getGIOPMajor(),
								localClientResponse.getGIOPMinor());

				// Context data is a CDR encapsulation, so its byte-order flag has to be read
				// before any value.
				localInputStream.consumeEndian();

				Throwable localUnknownThrowable = null;
				try {
					localUnknownThrowable = (Throwable) localInputStream
							.read_value();

					if (localUnknownThrowable != null) {
						ORBRas.orbTrcLogger.trace(4104L, this, "invoke:783",
								"Throwable from UnknownExceptionInfo ", localUnknownThrowable);
					}

					String str = localSystemException.getMessage();

					if (str != null && str.length() > 0) {
						setDetailMessage(localUnknownThrowable, str);
					}
				} catch (ThreadDeath localThreadDeath) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.trace(4104L, this, "invoke:797",
								"Caught ThreadDeath", localThreadDeath);
					}
					throw localThreadDeath;
				} catch (Throwable localThrowable3) {
					ORBRas.orbTrcLogger.trace(4104L, this, "invoke:804",
							"Caught Throwable ", localThrowable3);
					throw localSystemException;
				}

				throw new UnknownException(localUnknownThrowable);
			}

			// suid debugging code
			if ((localSystemException instanceof MARSHAL)
					&& (localSystemException.minor == 0) && this.suidRetry < 2) {
				// A MARSHAL with minor 0 gets one remarshal when the connection's partner reports
				// major 11 with a minor below 2. Any other partner, or an error reading the
				// connection, sets suidRetry to 2 so this delegate makes no further attempt.
				PartnerVersion localPartnerVersion = null;
				try {
					localPartnerVersion = (PartnerVersion) ((com.ibm.rmi.iiop.IIOPInputStream) localClientResponse)
							.getConnection();
				} catch (Exception localException) {
					ORBRas.orbTrcLogger.exception(4104L, this, "invoke:829", localException);

					// dont try to debug
					this.suidRetry = 2;
				}

				if (localPartnerVersion != null) {
					if ((this.suidRetry == 0)
							&& (localPartnerVersion.getPartnerMajor() == 11)
							&& (localPartnerVersion.getPartnerMinor() < 2)) {
						this.suidRetry = 1;
						throw new RemarshalException();
					}

					this.suidRetry = 2;
				}
			}

			throw localSystemException;
		}

		// The reply stream becomes the exception's input so the stub can read the user exception
		// body.
		if (localClientResponse.isUserException()) {
			throw new ApplicationException(localClientResponse
					.peekUserExceptionId(),
					(InputStream) localClientResponse);
		}

		// A reply still marked as a forward makes the stub rebuild the request.
		if (localClientResponse.isLocationForward()) {
			throw new RemarshalException();
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "invoke:857");
		}

		return (InputStream) localClientResponse;
	}

	/**
	 * Writes the message into Throwable's private detailMessage field by reflection inside
	 * doPrivileged, then restores the field's accessible flag. Any failure, including a null
	 * throwable or a runtime that forbids the access, is traced and leaves the throwable
	 * unchanged.
	 */
	private void setDetailMessage(final Throwable paramThrowable,
			final String paramString) {
		AccessController
				.doPrivileged(new PrivilegedAction() {
					static Class class$java$lang$Throwable;

					public Object run() {
						try {
							Class localClass = class$java$lang$Throwable != null ? class$java$lang$Throwable
									: (class$java$lang$Throwable = class$("java.lang.Throwable"));
							Field localField = localClass
									.getDeclaredField("detailMessage");
							boolean bool = localField.isAccessible();

							localField.setAccessible(true);
							localField.set(paramThrowable, paramString);
							localField.setAccessible(bool);
						} catch (Exception localException1) {
							ORBRas.orbTrcLogger.trace(4104L, this,
									"setDetailMessage:882", "Caught Exception ",
									localException1);
						}
						return null;
					}

					// Resolves a class by name for the lazily filled field above, turning a
					// missing class into NoClassDefFoundError.
					static Class class$(String paramAnonymousString) {
						try {
							return Class.forName(paramAnonymousString);
						} catch (ClassNotFoundException localClassNotFoundException) {
							throw new NoClassDefFoundError(
									localClassNotFoundException.getMessage());
						}
					}
				});
	}

	/**
	 * Runs the receive-side client interceptors for one outcome, then rethrows whatever invoke
	 * should see. The outcome selects the hook: receive_other for a forward, receive_reply for a
	 * normal reply, and receive_exception otherwise, with a placeholder UserException standing in
	 * for user-exception replies. If an interceptor throws, its exception replaces the outcome and
	 * the hooks run again with it.
	 */
	private void intercept(ClientRequest paramClientRequest,
			ClientResponse paramClientResponse, Throwable paramThrowable)
			throws ForwardRequest {
		InterceptorManager localInterceptorManager = this.orb
				.getInterceptorManager();

		if (localInterceptorManager.haveClientInterceptors()) {
			ClientRequestInfoImpl localClientRequestInfoImpl = ((ClientRequestImpl) paramClientRequest)
					.getClientRequestInfo();
			localClientRequestInfoImpl.setReply(paramClientResponse);

			Throwable localThrowable = paramThrowable;
			// repeat until the interceptors run without raising a new exception
			while (true) {
				if (localThrowable == null && paramClientResponse != null) {
					if (paramClientResponse.isSystemException()) {
						localThrowable = paramClientResponse
								.getSystemException();
					} else if (paramClientResponse.isUserException()) {
						localThrowable = new UserException() {
						};
					}
				}
				try {
					if (localThrowable == null) {
						if (paramClientResponse != null
								&& paramClientResponse.isLocationForward()) {
							localClientRequestInfoImpl
									.setLocationForward(null);
							localInterceptorManager
									.iterateReceiveOther(localClientRequestInfoImpl);
							break;
						}

						localInterceptorManager
								.iterateReceiveReply(localClientRequestInfoImpl);
						break;
					}
					if ((localThrowable instanceof ForwardRequest)) {
						localClientRequestInfoImpl
								.setLocationForward(((ForwardRequest) localThrowable).forward);
						localInterceptorManager
								.iterateReceiveOther(localClientRequestInfoImpl);
						break;
					}

					localClientRequestInfoImpl.setException(localThrowable);
					localInterceptorManager
							.iterateReceiveException(localClientRequestInfoImpl);
					break;
				} catch (Throwable localThrowable2) {
					if ((localThrowable != null)
							&& ((localThrowable2 instanceof SystemException))) {
						if ((localThrowable instanceof SystemException))
							((SystemException) localThrowable2).completed = ((SystemException) localThrowable).completed;
						else if ((localThrowable instanceof UserException)) {
							((SystemException) localThrowable2).completed = CompletionStatus.COMPLETED_YES;
						}
					}

					// paramThrowable follows the latest exception so that it is the one rethrown
					// below.
					localThrowable = localThrowable2;
					paramThrowable = localThrowable2;
				}
			}
		}

		// Runtime exceptions and ForwardRequest pass through unchanged; any other throwable
		// becomes UNKNOWN with COMPLETED_MAYBE.
		if (paramThrowable != null) {
			if ((paramThrowable instanceof RuntimeException)) {
				throw ((RuntimeException) paramThrowable);
			}
			if ((paramThrowable instanceof ForwardRequest)) {
				throw ((ForwardRequest) paramThrowable);
			}
			ORBRas.orbTrcLogger.trace(4104L, this,
					"intercept:964", paramThrowable.toString(),
					paramThrowable);
			throw new UNKNOWN(0, CompletionStatus.COMPLETED_MAYBE);
		}
	}

	/**
	 * Picks the service contexts for a request on a connection. The short list holds only the
	 * ORB's partner context. While the connection is still in its initial phase, a longer list is
	 * returned: the partner context, context 6 with this ORB's servant IOR for that connection,
	 * and, when the target IOR carries code set information, context 1 with the negotiated code
	 * sets, which are also set on the connection. The longer list is rebuilt only when the
	 * connection changes.
	 */
	public final synchronized ServiceContext[] getServiceContexts(
			Connection paramConnection, IOR paramIOR) {
		if (this.contexts == null) {
			this.contexts = new ServiceContext[1];

			this.contexts[0] = this.orb.getPartnerServiceCtx();

			this.ctxConnection = null;
		}

    if (this.ctxConnection != paramConnection) {
      com.ibm.rmi.CodeSetComponentInfo localCodeSetComponentInfo = (com.ibm.rmi.CodeSetComponentInfo) paramIOR.getCodeSetComponentInfo();
      // Negotiation runs even when the target has no code set component; its result is written as
      // a context only when the component exists.
      this.codeSets = ((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) this.orb.getCodeSetComponentInfo().negotiate(localCodeSetComponentInfo));

      if (localCodeSetComponentInfo != null) {
        this.firstContexts = new ServiceContext[3];
      } else {
        this.firstContexts = new ServiceContext[2];
      }

      this.firstContexts[0] = this.contexts[0];

      CDROutputStream localCDROutputStream = this.orb.newOutputStream();
      // Each context body is a CDR encapsulation, so it starts with the byte-order flag.
      localCDROutputStream.putEndian();

      IOR localIOR = this.orb.getServantIOR((GIOPConnection) paramConnection);
      this.isDirect = false;
      localIOR.write(localCDROutputStream);
      this.firstContexts[1] = ORB.createServiceContext(6, localCDROutputStream
          .toByteArray());

      if (localCodeSetComponentInfo != null) {
        localCDROutputStream = this.orb.newOutputStream();
        localCDROutputStream.putEndian();

        this.codeSets.write(localCDROutputStream);
        this.firstContexts[2] = ORB.createServiceContext(
            1, localCDROutputStream
                .toByteArray());
      }

      this.ctxConnection = paramConnection;
    }

		// Code sets are applied to the connection on each request until the connection is marked
		// as past its initial phase in invoke.
		if (!paramConnection.isPostInitialRequestContexts()) {
			if (this.codeSets != null) {
				paramConnection.setCodeSets(((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) this.codeSets).char_data,
						((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) this.codeSets).wchar_data);
			}

			return this.firstContexts;
		}
		
		return this.contexts;
	}

	/**
	 * Reads the reply's service contexts. A codebase IOR is attached to the connection, and the
	 * partner version context stores version numbers on the connection, which the MARSHAL check in
	 * invoke reads. Other ids are ignored, and failures while reaching the connection are traced
	 * and skipped.
	 */
	public final void consumeServiceContexts(ClientResponse paramClientResponse) {
		ServiceContext[] arrayOfServiceContext = paramClientResponse
				.getServiceContextList();

		for (int i = 0; i < arrayOfServiceContext.length; i++) {
			switch (arrayOfServiceContext[i].getId()) {
			case 6: { // codebase of the partner
				byte[] arrayOfByte1 = arrayOfServiceContext[i]
						.getContextData();

				CDRInputStream localCodeBaseStream = this.orb.newInputStream(
						arrayOfByte1, arrayOfByte1.length);

				localCodeBaseStream.consumeEndian();

				IOR localIOR = ORB.createIOR(this.orb);
				this.isDirect = false;
				localIOR.read(localCodeBaseStream);
				try {
					((CDRConnection) ((com.ibm.rmi.iiop.IIOPInputStream) paramClientResponse)
							.getConnection()).setCodeBaseRef(localIOR);
				} catch (Throwable localThrowable1) {
					ORBRas.orbTrcLogger.trace(4104L, this,
							"consumeServiceContexts:1095",
							"Caught Throwable ", localThrowable1);
					if ((localThrowable1 instanceof ThreadDeath)) {
						throw ((ThreadDeath) localThrowable1);
					}
				}

				break;
			}
			case 1229081874: { // partner ORB version
				byte[] arrayOfByte2 = arrayOfServiceContext[i]
						.getContextData();

				CDRInputStream localVersionStream = this.orb.newInputStream(
						arrayOfByte2, arrayOfByte2.length);

				localVersionStream.consumeEndian();

				// The ushort is stored as the extended value; the ulong packs the major number in
				// its upper 16 bits and the minor in its lower 16, so 0x000B0001 gives 11 and 1.
				short s = localVersionStream.read_ushort();
				long l = localVersionStream.read_ulong();

				// read_ulong returns an int that widens with sign extension, so the cast to short
				// is what keeps exactly bits 16 to 31.
				short j = (short) (int) ((l & ~0xFFFFL) >>> 16);
				short k = (short) (int) (l & 0xFFFFL);
				try {
					PartnerVersion localPartnerVersion = (PartnerVersion) ((com.ibm.rmi.iiop.IIOPInputStream) paramClientResponse)
							.getConnection();

					// A zero version is recorded as 11.0.
					if (l == 0L) {
						localPartnerVersion.setPartnerVersion((short) 11,
								(short) 0);
					} else {
						localPartnerVersion.setPartnerVersion(j, k);
					}

					localPartnerVersion.setPartnerExtended(s);
				} catch (Throwable localThrowable) {
					ORBRas.orbTrcLogger.trace(4104L, this,
							"consumeServiceContexts:1132",
							"Caught Throwable ", localThrowable);
					if ((localThrowable instanceof ThreadDeath)) {
						throw ((ThreadDeath) localThrowable);
					}
				}
			}
				break;
			default:
				break;
			}
		}
	}

	public final ClientRequest createRequest(org.omg.CORBA.Object paramObject,
			String paramString, boolean paramBoolean) {
		return createRequest(paramObject, paramString, paramBoolean, null);
	}

	/**
	 * Builds a request for the named operation; the flag goes to ClientGIOP unchanged, and the
	 * stream request() passes the negation of its response-expected argument. The WLM plugin is
	 * initialized once, the retry count of a request this thread abandoned with RemarshalException
	 * is carried over, and the request is built through the plugin path or the plain path.
	 */
	public final ClientRequest createRequest(org.omg.CORBA.Object paramObject,
			String paramString, boolean paramBoolean,
			org.omg.CORBA.Request paramRequest) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4104L, this, "createRequest:1207",
					paramObject == null ? null : paramObject.getClass(),
					paramString);
		}

		WLMPlugin localWLMClient = this.WLMClient;
		// Double-checked so that only one thread runs initialize; a false result disables the
		// plugin for this delegate.
		if ((localWLMClient != null) && (this.isWLMInitializeComplete == false)) {
			synchronized (localWLMClient) {
				if ((this.WLMClient != null)
						&& (this.isWLMInitializeComplete == false)) {
					if (this.WLMClient.initialize(this, this.ior) == false) {
						this.WLMClient = null;
					}
					this.isWLMInitializeComplete = true;
				}
			}
		}

		int i = 0;

		// a request left behind by a RemarshalException passes on its retry count
		ClientRequest localClientRequest = (ClientRequest) this.threadCache.remove(Thread.currentThread());
		if(localClientRequest != null)
			i = localClientRequest.getRetryCount();

		ClientRequest localNewRequest = null;
		if (null != this.WLMClient) {
			localNewRequest = _createRequest_WLM(paramObject, paramString,
					paramBoolean, paramRequest);
		} else {
			localNewRequest = _createRequest(paramObject, paramString, paramBoolean,
					paramRequest);
		}
		localNewRequest.setRetryCount(i);

		// The start time is read back in the stream invoke to report marshalling time.
		if (this.pmiServer != null) {
			localNewRequest.setMarshalStartTime(System
					.currentTimeMillis());
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4104L, this, "createRequest:1283");
		}

		return localNewRequest;
	}

	/**
	 * Both releaseReply forms do nothing.
	 */
	public final void releaseReply(ClientResponse paramClientResponse,
			String paramString, Exception paramException)
			throws WrongTransaction, SystemException {
	}

	public final void releaseReply(org.omg.CORBA.Object paramObject,
			InputStream paramInputStream) {
	}

	/**
	 * True for the same delegate; false for a null object or a delegate of another type; otherwise
	 * compares this ior with the other delegate's marshal(), which is null when that delegate is
	 * disconnected.
	 */
	public final boolean is_equivalent(org.omg.CORBA.Object paramObject1,
			org.omg.CORBA.Object paramObject2) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "is_equivalent:1339",
					paramObject1 == null ? null : paramObject1.getClass(),
					paramObject2 == null ? null : paramObject2.getClass());
		}

		if (paramObject2 == null) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this, "is_equivalent:1347", "false");
			}
			return false;
		}

		ClientSubcontract localClientSubcontract = (ClientSubcontract) ((ObjectImpl) paramObject2)
				._get_delegate();

		if (localClientSubcontract == this) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this, "is_equivalent:1357", "true");
			}
			return true;
		}

		if (!(localClientSubcontract instanceof ClientDelegate)) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this, "is_equivalent:1364", "false");
			}

			return false;
		}

		boolean bool = this.ior.isEquivalent(localClientSubcontract.marshal());

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "is_equivalent:1372",
					String.valueOf(bool));
		}

		return bool;
	}

	/**
	 * Returns this delegate's hashCode when it does not exceed the maximum, else 0; with a maximum
	 * of 100 and a hashCode of 5000 the result is 0.
	 */
	public final int hash(org.omg.CORBA.Object paramObject, int paramInt) {
		int i = hashCode();
		if (i > paramInt) {
			i = 0;
		}
		return i;
	}

	/**
	 * References are not counted, so duplicate returns the same object and release does nothing.
	 */
	public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object paramObject) {
		return paramObject;
	}

	public final void release(org.omg.CORBA.Object paramObject) {
	}

	/**
	 * Dynamic-invocation request without exception or context lists; unlike request(), it does not
	 * check for a disconnected servant.
	 */
	public final org.omg.CORBA.Request create_request(final org.omg.CORBA.Object paramObject,
			final Context paramContext, final String paramString,
			final NVList paramNVList, final NamedValue paramNamedValue) {
		return new RequestImpl(this.orb, paramObject, paramContext,
				paramString, paramNVList, paramNamedValue, (ExceptionList) null,
				(ContextList) null);
	}

	/**
	 * A disconnected delegate first tries to reattach to a local servant and fails with
	 * OBJECT_NOT_EXIST if none is found.
	 */
	public final synchronized org.omg.CORBA.Request request(org.omg.CORBA.Object paramObject,
			String paramString) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "request:1453",
					paramObject == null ? null : paramObject.getClass(),
					paramString);
		}

		// only lookup if disconnected
		if (this.disconnected) {
			// may be get a new servant
			lookupServant(this.ior);
		}
		// if there is still no servant
		if (this.disconnected) {
			throw new OBJECT_NOT_EXIST(
					"SERVANT_DISCONNECTED (1)",
					1229126687,
					CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "request:1469");
		}

		return new RequestImpl(this.orb, paramObject, null, paramString, null,
				null, null, null);
	}

	public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object paramObject) {
		return this.orb;
	}

	public final org.omg.CORBA.Request create_request(final org.omg.CORBA.Object paramObject,
			final Context paramContext, final String paramString,
			final NVList paramNVList, final NamedValue paramNamedValue,
			final ExceptionList paramExceptionList, final ContextList paramContextList) {
		return new RequestImpl(this.orb, paramObject, paramContext,
				paramString, paramNVList, paramNamedValue, paramExceptionList,
				paramContextList);
	}

	/**
	 * Local targets run the _interface special method on the servant's tie between preinvoke and
	 * postinvoke. If preinvoke returns null, the call starts over, and is_local may then route it
	 * remotely. Remote targets send _interface and read an object reference from the reply; a
	 * RemarshalException also restarts the call.
	 */
	public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object paramObject) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4104L, this, "get_interface_def:1529",
					paramObject == null ? null : paramObject.getClass());
		}

		if (is_local(paramObject)) {
			ServantObject localServantObject1 = servant_preinvoke(
					paramObject,
					"_interface", 
					class$java$lang$Object == null ? 
							(class$java$lang$Object = class$("java.lang.Object")) : class$java$lang$Object);

			if (localServantObject1 == null) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4104L, this, "get_interface_def:1541");
				}
				return get_interface_def(paramObject);
			}

			try {
				SpecialMethod localSpecialMethod = SpecialMethod
						.getSpecialMethod(1);

				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4104L, this, "get_interface_def:1551");
				}

				return ((GetInterface) localSpecialMethod)
						.execute(this.servant.tie());
			} finally {
				servant_postinvoke(paramObject, localServantObject1);
			}
		}

		ClientResponse localClientResponse;
		ClientRequest localClientRequest = createRequest(paramObject,
				"_interface", false);
		try {
			localClientResponse = invoke(localClientRequest);
			// A system exception in the reply is thrown rather than read as a result.
			if (localClientResponse.isSystemException())
				throw localClientResponse.getSystemException();
		} catch (RemarshalException localRemarshalException) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this, "get_interface_def:1583",
						localRemarshalException.toString());
			}
			return get_interface_def(paramObject);
		}
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4104L, this, "get_interface_def:1575");
		}

		return localClientResponse.read_Object();
	}

	/**
	 * Answers in order of cost: the IOR type id, the stub's own _ids, the local servant's _is_a,
	 * this delegate's cached answers, and finally a remote _is_a whose answer is cached.
	 */
	public final boolean is_a(org.omg.CORBA.Object paramObject, String paramString) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "is_a:1603", paramString,
					paramObject == null ? null : paramObject.getClass());
		}

		ObjectImpl localObjectImpl = (ObjectImpl) paramObject;
		String[] arrayOfString = localObjectImpl._ids();

		if (paramString.equals(this.ior.getTypeId())) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this, "is_a:1617", "true");
			}

			return true;
		}

		for (int i = 0; i < arrayOfString.length; i++) {
			if (paramString.equals(arrayOfString[i])) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4100L, this, "is_a:1625", "true");
				}

				return true;
			}
		}

		if (is_local(paramObject)) {
			ServantObject localServantObject = servant_preinvoke(
					paramObject,
					"_is_a",
					class$java$lang$Object == null ? 
							(class$java$lang$Object = class$("java.lang.Object"))
							: class$java$lang$Object);

			if (localServantObject == null) {
				boolean bool = is_a(paramObject, paramString);

				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4100L, this, "is_a:1638",
							String.valueOf(bool));
				}
				return bool;
			}
			try {
				SpecialMethod localSpecialMethod = SpecialMethod
						.getSpecialMethod(0);

				boolean bool = ((IsA) localSpecialMethod).execute(
						this.servant.tie(), paramString);

				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4100L, this, "is_a:1647",
							String.valueOf(bool));
				}

				return bool;
			} finally {
				servant_postinvoke(paramObject, localServantObject);
			}
		}

		// The id's index in the shared list keys this delegate's cached answers; -1 means no
		// delegate has cached it yet, and that index is passed on so the id gets appended.
		int i = isACache.indexOf(paramString);
		if (i > -1) {
			for (int j = 0; j < this.numTrues; j++) {
				if (i == this.isATrues[j]) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.exit(4100L, this, "is_a:1669", "true");
					}

					return true;
				}
			}

			for (int j = 0; j < this.numFalses; j++) {
				if (i == this.isAFalses[j]) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.exit(4100L, this, "is_a:1679", "false");
					}

					return false;
				}

			}

		}

		ClientResponse localClientResponse;
		ClientRequest localClientRequest = createRequest(paramObject, "_is_a",
				false);

		// The repository id is the only argument marshalled for _is_a.
		localClientRequest.write_string(paramString);
		try {
			localClientResponse = invoke(localClientRequest);

			if (localClientResponse.isSystemException())
				throw localClientResponse.getSystemException();
			boolean bool = localClientResponse.read_boolean();

			addDestStringToCache(paramString, bool, i);

			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this, "is_a:1703",
						String.valueOf(bool));
			}

			return bool;
		} catch (RemarshalException localRemarshalException) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this, "is_a:1711",
						localRemarshalException.toString());
			}
			boolean bool1 = is_a(paramObject, paramString);

			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this, "is_a:1717",
						String.valueOf(bool1));
			}

			return bool1;
		}
	}

	/**
	 * Records one answer. An id new to the shared list (index -1) is appended and takes the last
	 * index; the index then goes into the true or false array, which doubles when full, so the
	 * eleventh true answer grows isATrues from 10 slots to 20.
	 */
	private void addDestStringToCache(String paramString, boolean paramBoolean,
			int paramInt) {
		if (paramInt == -1) {
			isACache.addElement(paramString);

			paramInt = isACache.size() - 1;
		}

		if (paramBoolean == true) {
			if (this.numTrues == this.isATrues.length) {
				int[] arrayOfInt = new int[this.numTrues * 2];

				System.arraycopy(this.isATrues, 0, arrayOfInt, 0,
						this.isATrues.length);

				this.isATrues = arrayOfInt;
			}

			this.isATrues[(this.numTrues++)] = paramInt;
		} else {
			if (this.numFalses == this.isAFalses.length) {
				int[] arrayOfInt = new int[this.numFalses * 2];

				System.arraycopy(this.isAFalses, 0, arrayOfInt, 0,
						this.isAFalses.length);

				this.isAFalses = arrayOfInt;
			}

			this.isAFalses[(this.numFalses++)] = paramInt;
		}
	}

	/**
	 * Local targets use the _non_existent special method on the servant's tie. Remote targets send
	 * _non_existent, and an OBJECT_NOT_EXIST, whether carried in the reply or thrown, counts as
	 * true rather than an error; a RemarshalException restarts the call.
	 */
	public final boolean non_existent(org.omg.CORBA.Object paramObject) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "non_existent:1772",
					paramObject == null ? null : paramObject.getClass());
		}

		if (is_local(paramObject)) {
			ServantObject localServantObject = servant_preinvoke(
					paramObject,
					"_non_existent",
					class$java$lang$Object == null ? 
							(class$java$lang$Object = class$("java.lang.Object"))
							: class$java$lang$Object);

			if (localServantObject == null) {
				boolean bool = non_existent(paramObject);

				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4100L, this, "non_existent:1784",
							String.valueOf(bool));
				}

				return bool;
			}
			try {
				SpecialMethod localSpecialMethod = SpecialMethod
						.getSpecialMethod(2);

				boolean bool = ((NonExistent) localSpecialMethod)
						.execute(this.servant.tie());

				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4100L, this, "non_existent:1793",
							String.valueOf(bool));
				}

				return bool;
			} finally {
				servant_postinvoke(paramObject, localServantObject);
			}
		}
		try {
			ClientRequest localClientRequest = createRequest(paramObject,
					"_non_existent", false);

			ClientResponse localClientResponse = invoke(localClientRequest);

			if (localClientResponse.isSystemException()) {
				SystemException localSystemException = localClientResponse.getSystemException();
				if ((localSystemException instanceof OBJECT_NOT_EXIST)) {
					if (ORBRas.isTrcLogging) {
						ORBRas.orbTrcLogger.exit(4100L, this,
								"non_existent:1815", "true");
					}

					boolean bool1 = true;
					return bool1;
				}
				ORBRas.orbTrcLogger.exception(4104L, this,
						"non_existent:1824", localSystemException);

				// anything other than OBJECT_NOT_EXIST goes to the caller
				throw localSystemException;
			}

			boolean bool = localClientResponse.read_boolean();

			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this, "non_existent:1833",
						String.valueOf(bool));
			}

			return bool;
		} catch (RemarshalException localRemarshalException) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L, this, "non_existent:1840",
						localRemarshalException.toString());
			}

			boolean bool2 = non_existent(paramObject);

			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.exit(4100L, this, "non_existent:1846",
						String.valueOf(bool2));
			}

			return bool2;
		} catch (SystemException localSystemException) {
			if ((localSystemException instanceof OBJECT_NOT_EXIST)) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.exit(4100L, this, "non_existent:1855", "true");
				}

				boolean bool3 = true;
				return bool3;
			}
			ORBRas.orbTrcLogger.exception(4104L,
					this, "non_existent:1864", localSystemException);

			// anything other than OBJECT_NOT_EXIST goes to the caller
			throw localSystemException;
		}
	}

	/**
	 * Stream request used by stubs; the response-expected flag is inverted into createRequest's
	 * flag, and a disconnected delegate gets the same reattach attempt as the dynamic request.
	 */
	public final synchronized OutputStream request(org.omg.CORBA.Object paramObject,
			String paramString, boolean paramBoolean) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "request:1902", paramString,
					paramObject == null ? null : paramObject.getClass());
		}

		// only lookup if disconnected
		if (this.disconnected) {
			// may be get a new servant
			lookupServant(this.ior);
		}
		// if there is still no servant
		if (this.disconnected) {
			throw new OBJECT_NOT_EXIST(
					"SERVANT_DISCONNECTED (2)",
					1229126688,
					CompletionStatus.COMPLETED_NO);
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "request:1918");
		}

		return (OutputStream) createRequest(paramObject, paramString,
				!paramBoolean);
	}

	/**
	 * A reference is local only while a servant is attached and not disconnected; a disconnected
	 * delegate gets one lookupServant attempt first.
	 */
	public final synchronized boolean is_local(org.omg.CORBA.Object paramObject) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "is_local:1940",
					paramObject == null ? null : paramObject.getClass());
		}

		// only lookup if disconnected
		if (this.disconnected) {
			// may be get a new servant
			lookupServant(this.ior);
		}
		boolean bool = (this.servant != null) && (!this.disconnected);

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "is_local:1951",
					String.valueOf(bool));
		}

		return bool;
	}

	/**
	 * -1 tells servant_preinvoke that no servant is available, so it returns null and the caller
	 * falls back to a remote call.
	 */
	public final synchronized int incrementRequestCounter() {
		if ((this.disconnected) || (this.servant == null))
			return -1;
		return this.servant.incrementRequestCounter();
	}

	/**
	 * When the last call on a servant ends and that servant was unexported or replaced, the tie's
	 * delegate is cleared, finishing the detach that unexport deferred.
	 */
	public final synchronized void decrementRequestCounter(ServantObjectImpl paramServantObjectImpl) {
		if ((paramServantObjectImpl.decrementRequestCounter() == 0)
				&& ((servantDisconnected(paramServantObjectImpl))
				&& (paramServantObjectImpl.tie() != null))) {
			paramServantObjectImpl.tie()._set_delegate(null);
		}
	}

	/**
	 * A servant counts as disconnected when it is no longer the current one or the delegate is
	 * flagged disconnected.
	 */
	private boolean servantDisconnected(ServantObjectImpl paramServantObjectImpl) {
		if ((paramServantObjectImpl == this.servant)
				&& (!this.disconnected)) {
			return false;
		}

		return true;
	}

	/**
	 * Looks up a server subcontract by the IOR's object key and installs whatever servant it
	 * returns; a null servant clears servant and serverDelegate but leaves disconnected set.
	 */
	private void lookupServant(IOR paramIOR) {
		// update servant iff server is LocalServer and RootPOA
		byte[] arrayOfByte = ((com.ibm.rmi.Profile) paramIOR.getProfile())
				.getObjectKey();

		ServerSubcontract localServerSubcontract = this.registry
				.getServerSubcontract(arrayOfByte);

		if (localServerSubcontract != null)
			setServant(localServerSubcontract.getServant(arrayOfByte),
					localServerSubcontract);
	}

	/**
	 * Prepares a local call. Returns null when no servant is attached or an interceptor forwarded,
	 * so the stub falls back to a remote call. A non-null result must be passed to
	 * servant_postinvoke, which undoes the counter, proxy, server preinvoke and interceptor steps.
	 */
	public final ServantObject servant_preinvoke(org.omg.CORBA.Object paramObject, String paramString,
			Class paramClass) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "servant_preinvoke:2046",
					paramString, paramClass);
		}

		if (incrementRequestCounter() < 0) {
			return null;
		}

		// Per-call wrapper carrying the flags servant_postinvoke reads back: byProxy, preinvoked,
		// cookie and localRequest.
		ServantObjectImpl localServantObjectImpl = new ServantObjectImpl(
				this.orb, this.servant);

		// True when the servant does not implement the expected type.
		boolean bool = !paramClass.isAssignableFrom(this.servant.servant
				.getClass());

		// For an interface type, a dynamic proxy with the wrapper as handler stands in for the
		// servant on a type mismatch, or whenever a security manager is installed. Example: a
		// servant that implements the interface under a security manager gets the cached
		// protectionProxy, while a servant that does not gets a new proxy each call and is flagged
		// typeMismatch.
		if ((paramClass.isInterface())
				&& ((bool) || (System.getSecurityManager() != null))) {
			Object localProxy = null;

			if (!bool)
				localProxy = this.protectionProxy;
			if (localProxy == null) {
				try {
					localProxy = Proxy.newProxyInstance(paramClass
							.getClassLoader(), new Class[] { paramClass },
							localServantObjectImpl);

					if (!bool)
						this.protectionProxy = localProxy;
				} catch (Exception localException1) {
					ORBRas.orbTrcLogger.exception(4104L,
							this, "servant_preinvoke:2083", localException1);
				}

			}

			if (localProxy != null) {
				localServantObjectImpl.servant = localProxy;
				localServantObjectImpl.byProxy = true;

				if (bool) {
					localServantObjectImpl.typeMismatch = true;
					bool = false;
				}
			}
		}

		// A mismatch with no proxy undoes the counter before failing.
		if (bool) {
			servant_postinvoke(paramObject, localServantObjectImpl);
			throw new BAD_PARAM("Servant is not of the expected type.",
					1229124126, CompletionStatus.COMPLETED_NO);
		}

		InterceptorManager localInterceptorManager = this.orb.getInterceptorManager();

		LocalRequest localLocalRequest = null;
		// A LocalRequest is built only when local client or server interceptors exist; it targets
		// locatedIOR, not ior.
		boolean bool2 = (localInterceptorManager
				.haveLocalClientInterceptors()) || (localInterceptorManager.haveLocalServerInterceptors());

		if (bool2) {
			localLocalRequest = new LocalRequest(this.orb, this.locatedIOR,
					paramString, this, paramObject);

			localServantObjectImpl.localRequest = localLocalRequest;
		}
		// Order: the first interceptor stage, then the server delegate's preinvoke, then the
		// second stage; preinvoked tells postinvoke whether doPostinvoke is owed.
		try {
			if (bool2) {
				localLocalRequest.runRequestInterceptors1();
			}
			if (this.serverDelegate != null) {
				localServantObjectImpl.cookie = this.serverDelegate
						.doPreinvoke(this.servant.tie(), paramString);

				localServantObjectImpl.preinvoked = true;
			}
			if (bool2)
				localLocalRequest.runRequestInterceptors2();
		} catch (Throwable localThrowable1) {
			// Any failure is rolled back through servant_postinvoke; a ForwardRequest returns null
			// so the stub goes remote, runtime exceptions pass through, and anything else becomes
			// UNKNOWN with COMPLETED_NO.
			if ((localThrowable1 instanceof ThreadDeath)) {
				throw ((ThreadDeath) localThrowable1);
			}
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(8208L,
						this, "servant_preinvoke:2154",
						localThrowable1.toString());
			}
			if (localLocalRequest != null)
				localLocalRequest.setException(localThrowable1);
			servant_postinvoke(paramObject, localServantObjectImpl);

			if ((localThrowable1 instanceof ForwardRequest)) {
				return null;
			}
			if ((localThrowable1 instanceof RuntimeException)) {
				throw ((RuntimeException) localThrowable1);
			}
			throw new UNKNOWN(0, CompletionStatus.COMPLETED_NO);
		}

		// The ORB is told that a proxy call is in progress; servant_postinvoke clears it.
		if (localServantObjectImpl.byProxy)
			this.orb.setProxyInvoke(localServantObjectImpl);

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "servant_preinvoke:2177",
					localServantObjectImpl);
		}

		return localServantObjectImpl;
	}

	/**
	 * Reverses servant_preinvoke: clears the proxy flag, drops the request counter, runs the
	 * server delegate's postinvoke if preinvoke ran, then the response interceptors. A
	 * ForwardRequest from them retargets locatedIOR and tries to attach a local servant for the
	 * new target.
	 */
	public final void servant_postinvoke(org.omg.CORBA.Object paramObject,
			ServantObject paramServantObject) {
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "servant_postinvoke:2208",
					paramObject == null ? null : paramObject.getClass());
		}

		ServantObjectImpl localServantObjectImpl = (ServantObjectImpl) paramServantObject;

		if (localServantObjectImpl.byProxy) {
			this.orb.clearProxyInvoke();
		}

		// The counter is dropped before doPostinvoke, so a deferred detach from unexport can
		// happen here.
		decrementRequestCounter(localServantObjectImpl.baseServantObject);

		if (localServantObjectImpl.preinvoked) {
			this.serverDelegate.doPostinvoke(localServantObjectImpl.cookie);
		}
		if (localServantObjectImpl.localRequest != null) {
			LocalRequest localLocalRequest = localServantObjectImpl.localRequest;
			try {
				localLocalRequest.runResponseInterceptors();
			} catch (ForwardRequest localForwardRequest) {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L,
							this, "servant_postinvoke:2237",
							localForwardRequest.toString());
				this.locatedIOR = this.orb
						.objectToIOR(localForwardRequest.forward);
				lookupServant(this.locatedIOR);
			}
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "servant_postinvoke:2248");
		}
	}

	public final String get_codebase(org.omg.CORBA.Object paramObject) {
		java.lang.String str = null;

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "get_codebase:2266",
					paramObject == null ? null : paramObject.getClass());
		}

		if (this.ior != null) {
			str = this.ior.getCodebase();
		}

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "get_codebase:2276", str);
		}

		return str;
	}

	/**
	 * Returns the stringified ior, or null when no ior is set.
	 */
	public final String toString() {
		if (this.ior != null) {
			return this.ior.stringify();
		}
		return null;
	}

	/**
	 * For a Tie, the tie's thisObject becomes the tie and its target the servant; any other object
	 * serves as both and must be an ObjectImpl. A subcontract that is not a ServerDelegate leaves
	 * an earlier serverDelegate in place, and a null servant clears both without touching
	 * disconnected.
	 */
	public final void setServant(Object paramObject,
			ServerSubcontract paramServerSubcontract) {
		if (paramObject != null) {
			this.servant = new ServantObjectImpl();

			if ((paramObject instanceof Tie)) {
				this.servant
						.setTie((ObjectImpl) ((Tie) paramObject).thisObject());

				this.servant.servant = ((Tie) paramObject).getTarget();
				this.disconnected = false;
			} else {
				this.servant.setTie((ObjectImpl) paramObject);
				this.servant.servant = paramObject;
				this.disconnected = false;
			}

			if ((paramServerSubcontract instanceof ServerDelegate))
				this.serverDelegate = ((ServerDelegate) paramServerSubcontract);
		} else {
			this.servant = null;
			this.serverDelegate = null;
		}
	}

	public final ServantObjectImpl getServant() {
		return this.servant;
	}

    /**
     * Plain path: runs a pending locate once, then builds the request against locatedIOR.
     */
    private final ClientRequest _createRequest(org.omg.CORBA.Object paramObject, String paramString,
      boolean paramBoolean, org.omg.CORBA.Request paramRequest) {
        ClientGIOP localClientGIOP = this.orb.getClientGIOP();

        if (this.needLocateRequest) {
            this.locatedIOR = localClientGIOP.locate(this.ior, this);
            this.isDirect = this.ior.isEquivalent(this.locatedIOR);
            this.needLocateRequest = false;
        }
        
        return localClientGIOP.createRequest(this.locatedIOR, paramString, paramBoolean,
            paramObject, this, paramRequest);
	}

	/**
	 * Asks the plugin for the next target, starting from this thread's current plugin target or
	 * else from locatedIOR, and stores it in piCurrent; a null answer falls back to locatedIOR. If
	 * building the request throws a system exception, the plugin may supply another target and
	 * building is retried; a null answer rethrows the exception.
	 */
	private final ClientRequest _createRequest_WLM(
			org.omg.CORBA.Object paramObject, String paramString,
			boolean paramBoolean, org.omg.CORBA.Request paramRequest) {
		ClientRequest localClientRequest = null;
		ClientGIOP localClientGIOP = this.orb.getClientGIOP();

		IOR localIOR = this.piCurrent.getIOR(this);

		if (null != localIOR) {
			localIOR = this.WLMClient.getNextTarget(this, localIOR);

			this.piCurrent.setIOR(this, localIOR);
		} else {
			localIOR = this.WLMClient.getNextTarget(this, this.locatedIOR);

			this.piCurrent.setIOR(this, localIOR);
		}

		if (localIOR == null) {
			localIOR = this.locatedIOR;
		}

		// retry on the target WLM offers after each failure
		boolean bool = true;
		while (bool) {
			bool = false;
			try {
				localClientRequest = localClientGIOP.createRequest(localIOR,
						paramString, paramBoolean, paramObject, this,
						paramRequest);
			} catch (SystemException localSystemException) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L,
							this, "_createRequest_WLM:2397",
							localSystemException.toString());
				}

				IOR localIOR2 = this.WLMClient.handleRemoteException(this,
						localIOR, localSystemException);
				if (null == localIOR2) {
					throw localSystemException;
				}
				this.piCurrent.setIOR(this, localIOR2);
				localIOR = localIOR2;
				bool = true;
			}

		}

		return localClientRequest;
	}

	/**
	 * Restores the interrupt flag after an interrupted sleep so callers can still see it; the
	 * resend then goes ahead without the full delay.
	 */
	private void _CDSleep(int paramInt) {
		try {
			Thread.sleep(paramInt);
		} catch (InterruptedException localInterruptedException) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(
						8208L,
						this,
						"_CDSleep:2426",
						"Interrupted Sleep", localInterruptedException.toString());
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Resolves a class by name for the Class fields filled on first use, turning a missing class
	 * into NoClassDefFoundError.
	 */
	static Class class$(String paramString) {
		try {
			return Class.forName(paramString);
		} catch (ClassNotFoundException localClassNotFoundException) {
			throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
		}
	}
}
