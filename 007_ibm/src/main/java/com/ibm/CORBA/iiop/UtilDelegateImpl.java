package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.util.ClassCache;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.JDKClassLoader;
import com.ibm.rmi.util.MPIdentityHashMap;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.management.remote.rmi.RMIConnector;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

/**
 * Functions used by the RMI over IIOP implementation.
 * 
 * This implementation is specific to the RMI over IIOP ORB.
 */
public class UtilDelegateImpl implements javax.rmi.CORBA.UtilDelegate
{
	final private static String CLASS = UtilDelegateImpl.class.getName();

	static volatile boolean keepAliveActive = false;

	private static KeepAlive keepAlive = null;
	/**
	 * This HashMap remembers which servants have been exported.
	 * 
	 * Value is a Tie:
	 * target        is also the Key.
	 * 
	 * This is a HashMap with multiple locks.
	 * To ensure valid data, be sure to synchronize on
	 * exportedServants.getLockObject(target).
	 */
	private static MPIdentityHashMap exportedServants = new MPIdentityHashMap(31);
	
	/**
	 * The number of actively exported servants
	 */
	private static int exportedServantsCount = 0;

	/**
	 * Cache of previously looked up codebases, keyed by class.
	 */
	private static final ConcurrentCache codeBaseCache =
		CacheFactories.CONCURRENT_PLAIN.create(MapFactories.CONCURRENT_WEAK);

	/**
	 * Marker stored in the cache for a class whose codebase is null.
	 */
	private static final String NULL_VALUE = "NULL_VALUE";

	/**
	 * Placeholder class used when the JMX proxy stub class cannot be read.
	 */
	private static final Class JMX_CLASSLOADER_HACK_UNAVAILABLE = new Object() {}.getClass();

	/**
	 * The proxy stub class of RMIConnector, read reflectively from its
	 * "proxyStubClass" field. Stubs of this class are never treated as local.
	 * If the field cannot be read, this is JMX_CLASSLOADER_HACK_UNAVAILABLE.
	 */
	private static final Class JMX_CLASSLOADER_HACK =
		(Class)AccessController.doPrivileged(new PrivilegedAction() {
		public Object run() {
			try {
				// The private static field is read with setAccessible inside a privileged block.
				// On any failure the sentinel is used. It is a class of its own that no stub has,
				// so the test in isLocal then never matches.
				Field field = RMIConnector.class.getDeclaredField("proxyStubClass");
				field.setAccessible(true);
				return field.get(null);
			} catch (Exception e) {
				Trc.ffdc(e, CLASS, "static initializer"); 
				return JMX_CLASSLOADER_HACK_UNAVAILABLE;
			}
		}
	});

	/**
	 * Create a UtilDelegateImpl object
	 */
	public UtilDelegateImpl()
	{
		//set the static variable utilDelegate so that
		//doPassByReference can reach this instance
		utilDelegate=this;
	}

	/**
	 * This method maps a SystemException to the corresponding RemoteException
	 * according to the mapping described in the Java Language to IDL Specification.
	 */
	public final java.rmi.RemoteException mapSystemException(SystemException ex) {
	    if (ex instanceof UnknownException) {

			/*
			 * If the Unknown exception takes a Java language exception,
			 * unwrap that Java exception before proceeding.
			 */
			java.lang.Throwable originalEx = ((UnknownException) ex).originalEx;
			// The order matters. RemoteException and RuntimeException are both Exceptions, so they
			// must be tested before the plain Exception branch. If originalEx is null, every
			// instanceof test fails and a RemoteException with a null cause is returned.
			if (originalEx instanceof java.lang.Error) {
				java.lang.Error e = (java.lang.Error) originalEx;
				return new java.rmi.ServerError("Error occurred in server thread", e);
			}

			else if (originalEx instanceof java.rmi.RemoteException) {
				java.rmi.RemoteException e = (java.rmi.RemoteException) originalEx;
				return new java.rmi.ServerException("RemoteException occurred in server thread", e);
			}

			else if (originalEx instanceof java.lang.RuntimeException) {
				java.lang.RuntimeException e = (java.lang.RuntimeException) originalEx;
				// This resets the stack trace to the current point before the runtime exception is
				// rethrown. Callers therefore get an unchecked throw rather than a returned
				// RemoteException.
				e.fillInStackTrace();
				throw e;
			}

			else if (originalEx instanceof java.lang.Exception) {
				java.lang.Exception e = (java.lang.Exception) originalEx;
				return new java.rmi.UnexpectedException("Exception occurred in server thread", e);
			}

			else {
				java.lang.Throwable e = originalEx;
				return new java.rmi.RemoteException("Throwable occurred in server thread", e);
			}
		}

		/*
		 * If the SystemException is not wrapping a Java exception, then map
		 * it to the corresponding Java RemoteException as per the specification.
		 */
       String exName = ex.getClass().getName();
        // This strips the package. For example, "org.omg.CORBA.MARSHAL" becomes "MARSHAL".
        exName = exName.substring(exName.lastIndexOf('.') + 1);
        String exStatus;
        // Any unrecognised completion value is reported as "Maybe".
        switch (ex.completed.value()) {
            case CompletionStatus._COMPLETED_YES : 
                exStatus = "Yes";
                break;
            case CompletionStatus._COMPLETED_NO : 
                exStatus = "No";
                break;
            case CompletionStatus._COMPLETED_MAYBE : 
            default : 
                exStatus = "Maybe";
                break;
        }
        // For example, MARSHAL with minor 0x1 and COMPLETED_NO gives "CORBA MARSHAL 0x1 No". A
        // negative minor prints as eight hex digits.
        String message = "CORBA " + exName + " " + "0x" + Integer.toHexString(ex.minor) + " " + exStatus;
        if (ex instanceof COMM_FAILURE) {
            return new java.rmi.MarshalException(message, ex);
        } else if (ex instanceof INV_OBJREF) {
            NoSuchObjectException nsoex = new NoSuchObjectException(message);
            nsoex.detail = ex;
            return nsoex;
        } else if (ex instanceof NO_PERMISSION) {
            return new java.rmi.AccessException(message, ex);
        } else if (ex instanceof MARSHAL) {
            return new java.rmi.MarshalException(message, ex);
        } else if (ex instanceof OBJECT_NOT_EXIST) {
            NoSuchObjectException nsoex = new NoSuchObjectException(message);
            nsoex.detail = ex;
            return nsoex;
        } else if (ex instanceof TRANSACTION_REQUIRED) {
            TransactionRequiredException treex = new TransactionRequiredException(message);
            treex.detail = ex;
            return treex;
        } else if (ex instanceof TRANSACTION_ROLLEDBACK) {
            TransactionRolledbackException trex = new TransactionRolledbackException(message);
            trex.detail = ex;
            return trex;
        } else if (ex instanceof INVALID_TRANSACTION) {
            InvalidTransactionException itex = new InvalidTransactionException(message);
            itex.detail = ex;
            return itex;
        } else if (ex instanceof BAD_PARAM) {
        	/* A BAD_PARAM with this minor code stands for a
        	 * java.io.NotSerializableException.
        	 */
        	Exception cause = ex;
        	// For this minor code only, the NotSerializableException replaces ex as the cause and
        	// keeps only ex's message. Every other minor code keeps ex as the cause.
        	if(ex.minor == 0x4f4d0006) { // NotSerializableException
        		cause = new NotSerializableException(ex.getMessage());
        	}
        	return new MarshalException(message, cause);
        }

        // ask vendor-specific handler for mapping, if any
        RemoteException result = null;        
		// Any failure in the hook is logged and ignored, and the plain RemoteException below is
		// used instead. ThreadDeath is rethrown so that stopping the thread still works.
		try {
			result = mapSystemExceptionExtra(message, ex);
		} catch (Throwable e) {
			if (e instanceof ThreadDeath)
				throw (ThreadDeath) e;

			if (e instanceof java.lang.Exception) // First class user error condition.
				ORBRas.orbTrcLogger.exception(4104L, this, "mapSystemException:323", (java.lang.Exception) e);
			else // VM condition.
				ORBRas.orbTrcLogger.trace(4104L, this, "mapSystemException:327", e.getMessage(), e);

		}
		// A result from the hook always gets its detail overwritten with ex.
		if (result == null){
			// just a basic remote exception
			result = new java.rmi.RemoteException(message, ex);		
		} else {
			// attach the original exception as the detail
			result.detail = ex;
		}	
	return result;	
	}
	
    /**
     * This is a hook for subclasses. Returning null means there is no mapping beyond the standard
     * ones.
     */
    protected java.rmi.RemoteException mapSystemExceptionExtra(String message, SystemException e) {
        return null;
    }

	/**
	 * This method inserts specified object value into an org.omg.CORBA.Any,
	 * which is inserted into the specified OutputStream.
	 */       
	public final void writeAny(org.omg.CORBA.portable.OutputStream out, Object value)
	{
		// The ORB's own stream writes the value directly, without building an Any.
		if (out instanceof com.ibm.rmi.iiop.CDROutputStream) {
			((com.ibm.rmi.iiop.CDROutputStream) out).writeAnyOpt(value);
			return;
		} 
		org.omg.CORBA.ORB orb = out.orb();
		org.omg.CORBA.Any any = orb.create_any();

		Object result = Utility.autoConnect(value, orb, false);

		// A null result is written as an Any that has the abstract_interface TypeCode and no
		// value.
		if (result == null)
			any.type(TypeCodeImpl.get_primitive_tc(TCKind._tk_abstract_interface));
		else if (result instanceof org.omg.CORBA.Object)
			any.insert_Object((org.omg.CORBA.Object)result);
		else if (result instanceof java.io.Serializable)
			any.insert_Value((java.io.Serializable)result);
		else
			Utility.throwNotSerializableForCorba(value.getClass().getName());
		out.write_any(any);
	}

	/**
	 * This method reads an org.omg.CORBA.Any from the 
	 * specified InputStream and extracts a Java object value from the Any.
	 */
	public final java.lang.Object readAny(org.omg.CORBA.portable.InputStream in)
	{
		// This mirrors the fast path in writeAny.
		if (in instanceof com.ibm.rmi.iiop.CDRReader) 
			return ((com.ibm.rmi.iiop.CDRReader) in).readAnyOpt();
		org.omg.CORBA.Any any = in.read_any();
		// Only object references are extracted as objects. Every other kind is extracted as a
		// value.
		if (any.type().kind().value() == TCKind._tk_objref)
			return any.extract_Object();
		return any.extract_Value();
	}

	/**
	 * This method writes a remote object (i.e. RMI_IDLEntity, Remote interface, 
	 * or Java known remote obj) to the specified OutputStream.
	 */
	public void writeRemoteObject(OutputStream out,Object obj) 
	{
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "writeRemoteObject:451", obj );
		Object result = Utility.autoConnect(obj, out.orb(), false) ;

		// The cast assumes autoConnect returned a CORBA object. Anything else fails with
		// ClassCastException.
		out.write_Object((org.omg.CORBA.Object)result) ;
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "writeRemoteObject:459", result );
	}

	public final void writeAbstractObject(org.omg.CORBA.portable.OutputStream out, Object obj)
	{
		Object result=obj;
		
		try{
			// INV_OBJREF means obj is not an exported implementation. In that case obj itself is
			// written as the abstract interface value.
			result = Utility.autoConnect(obj, out.orb(), false) ;
		}catch(INV_OBJREF f){
			if (ORBRas.isTrcLogging){
				ORBRas.orbTrcLogger.trace(4112L, this, "writeAbstractObject:483",
					"write object is not an exported RMI/IDL implementation"  );
			}
		}

		((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(result);
	}

	/**
	 * This method connects an exported CORBA implementation object to an ORB.
	 */
	public final void registerTarget(javax.rmi.CORBA.Tie tie, java.rmi.Remote target)
	{
		Trc.begin2(Trc.clz(tie), Trc.clz(target), CLASS, "registerTarget:502");
		// The lock is per target, taken from the map. If a tie is already stored for the target,
		// it is kept, and the new tie is neither stored nor given the target.
		synchronized(exportedServants.getLockObject(target)){
			Tie existingTie = (Tie)exportedServants.get(target);
			if (null==existingTie){
				tie.setTarget(target);
				exportedServants.put(target, tie );
			}
		}
		incrementExportedServantsCount();
		Trc.complete(CLASS, "registerTarget:513");
	}

	/**
	 * The cache cannot keep null, so a null codebase is stored as this marker.
	 */
	private static final Object valueToStoredValue(Object value)
	{
		return (value == null) ? NULL_VALUE : value;
	}

	private static final Object storedValueToValue(Object storedValue)
	{
		// The comparison is by identity with the marker instance, not by string content.
		return (storedValue == NULL_VALUE) ? null : storedValue;
	}

	/**
	 * The unexportObject call deregisters the target object with the ORB.
	 */
	public final void unexportObject(Remote target) throws NoSuchObjectException
	{
		Trc.begin1(null == target ? null : target.getClass(), 
			CLASS, "unexportObject:535");
		Tie existingTie = null;
		try{
			// Deactivation happens under the same lock, so a concurrent register of this target
			// waits until removal is complete.
			synchronized(exportedServants.getLockObject(target)){
				existingTie = (Tie)exportedServants.remove(target);
				if (null!=existingTie){
					existingTie.deactivate();
				}
			}
		}catch(BAD_OPERATION e){		
			Trc.warn(e, CLASS, "unexportObject:546");
		}catch(BAD_INV_ORDER e){		
			Trc.warn(e, CLASS, "unexportObject:549");
		}catch(OBJ_ADAPTER e){		
			Trc.warn(e, CLASS, "unexportObject:552");
		}catch(OBJECT_NOT_EXIST e){
			Trc.warn(e, CLASS, "unexportObject:555");
		}

		// A target that was not exported leaves the count unchanged and is reported as
		// NoSuchObjectException.
		if (null==existingTie){
			String errMsg = "Tried to unexport an non-exported object: "+
				target.getClass()+"@"+System.identityHashCode(target);
			Trc.ffdc(errMsg,CLASS,"unexportObject:560");
			throw new NoSuchObjectException(errMsg);
		}

		decrementExportedServantsCount();
		Trc.complete(CLASS, "unexportObject:565");
	}

	/*
	 * Increment count of exported servants.
	 * If this is the first exported servant then start
	 * the KeepAlive thread.
	 */
	private void incrementExportedServantsCount(){
		// The class lock keeps the count and the thread state consistent. The thread is started on
		// the 0 to 1 transition and stopped on the 1 to 0 transition. Start and stop are only
		// called from here with this lock held.
		synchronized(UtilDelegateImpl.class){
			exportedServantsCount++;
			if (exportedServantsCount==1) {
				startKeepAliveThread();
			}
			
		}
	}

	/*
	 * Decrement count of exported servants.
	 * If this is the last exported servant then stop the KeepAlive thread.
	 */
	private void decrementExportedServantsCount(){
		synchronized(UtilDelegateImpl.class){
			exportedServantsCount--;
			if (exportedServantsCount==0) {
				stopKeepAliveThread();
			}
			
		}
	}

	/**
	 * getTie returns the Tie associated with a specific target object.
	 * If the target is not exported, null is returned.
	 */
	 public javax.rmi.CORBA.Tie getTie(java.rmi.Remote target)
	 {
		Tie existingTie = null;
		// The read uses the same lock as the writers, so it sees a completed put or remove.
		synchronized(exportedServants.getLockObject(target)){
			existingTie =  (Tie)exportedServants.get(target);
		}
		return existingTie;
	 }

	/**
	 * This method returns an implementation of the ValueHandler API, which can be used
	 * by an ORB in order to implement the value type semantics.
	 */
	public final javax.rmi.CORBA.ValueHandler createValueHandler()
	{
		return com.ibm.rmi.io.ValueHandlerPool.createValueHandler();
	}

	/**
	 * Returns the codebase for the given class.
	 * Codebases are cached per class to avoid repeated lookups.
	 * 
	 * @param theClz a class to be sent across the wire
	 * @return the codebase of theClz,
	 * or <code>null</code> if theClz is <code>null</code>
	 */
	public String getCodebase(Class theClz) {
		Object value = null;
		if (theClz != null) {
			value = codeBaseCache.get(theClz);
			if (value instanceof Cache.FutureEntry) {
				Cache.FutureEntry futureValue = (Cache.FutureEntry)value;
				// Only one thread computes the codebase for an entry. Others wait on the same
				// monitor and then read the stored value on the recheck. A null codebase is stored
				// as NULL_VALUE, so it is not looked up again.
				synchronized(futureValue) {
					value = futureValue.get(); // recheck
					if (value == null) { // race prevention
						value = futureValue.get(
							valueToStoredValue(JDKBridge.getCodebase(theClz)));
					}
				}
			}
			value = storedValueToValue(value);
		}
		Trc.info("codebase for ", theClz, ": ", value, CLASS, "getCodebase:639");
		return (String)value;
	}

	/**
	 * This method gets the Class object associated with className.
	 * First the local class loader is consulted, then if it's not found, the
	 * specified codebase url is used to try to get the class.
	 * @exception java.lang.ClassNotFoundException thrown if the class could not be found
	 */
	public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException
	{
		Trc.begin2(className, remoteCodebase, CLASS, "loadClass:659");
		// JMX stubs are loaded from the org.omg.stub package
		if ("javax.management.remote.rmi._RMIServer_Stub".equals(className) ||
		  "javax.management.remote.rmi._RMIConnection_Stub".equals(className)) {
			className = "org.omg.stub." + className;
		}

		Class cls = null;
		ClassLoader cl = null;
		// Search order: the loader peeked from the reader, then the latest user-defined loader,
		// then the remote codebase, and last the caller-supplied loader.
		cl = CDRReader.peekLUDCLNoIncrement();
		
		/*
		 * Try the loader peeked from the reader first, if any,
		 * then the latest user-defined loader.
		 */
		if (null == cl) {
		    cls = ClassCache.get(className, CDRReader.latestUserDefinedLoader());
		} else {
		    cls = ClassCache.get(className, cl);
		    if (cls == null) {
			    cls = ClassCache.get(className, CDRReader.latestUserDefinedLoader());
		    }
		}		    
		
		if (null == cls)
		{
			// When useCodebaseOnly is set, the sender's codebase is ignored.
			String codebase = JDKBridge.useCodebaseOnly() ? null : remoteCodebase;
		    cls = ClassCache.get(className, codebase);
			if (null==cls && null!=loader) 
			    cls = ClassCache.get(className, loader);
			if (null==cls) 
				throw new ClassNotFoundException(className);
		}
		    
		Trc.complete(cls, CLASS, "loadClass:688");
		return cls;
	}
	
	/*
	 * Get the latest loader retriever for the latest user defined loader.
	 */
	private static JDKClassLoader.LoaderRetriever latestLoaderRetriever = 
		(JDKClassLoader.LoaderRetriever) java.security.AccessController.doPrivileged(JDKClassLoader.getLatestLoaderRetrieverAction);
	
	/*
	 * Get the latest user defined loader.
	 */
	private static ClassLoader latestUserDefinedLoader() {
		return latestLoaderRetriever.get();
	}

	/**
	 * An RMI client should call the isLocal method before calling 
	 * PortableRemoteObject.narrow to down cast a remote object to a concrete 
	 * RMI over IIOP remote interface type. 
	 * If the object is located in the same VM as the client, the call to 
	 * isLocal returns true, otherwise it returns false.
	 */
	public final boolean isLocal(javax.rmi.CORBA.Stub stub) throws RemoteException
	{
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "isLocal:723",
				null == stub ? null : stub.getClass());
		try{
			// The comparison is by class identity. JMX proxy stubs are always reported as
			// non-local, so calls on them go through marshalling. The stub must not be null: the
			// NullPointerException is not caught here.
			if (stub.getClass() == JMX_CLASSLOADER_HACK) {
				Trc.info("Disabling local stub for jmx hack", CLASS, "isLocal:729");
				return false;
			}
			boolean is_local = stub._is_local();
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this, "isLocal:738",
					String.valueOf(is_local));
			return is_local;
		} catch (SystemException ex) {
			ORBRas.orbTrcLogger.exception(4104L, this, "isLocal:746", ex);
			// This goes through the public Util entry point, which dispatches to the installed
			// delegate.
			throw Util.mapSystemException(ex);
		}
	}

	/**
	 * This method is used by RMI over IIOP impl. objects to wrap
	 * Throwables (i.e. Exceptions and Errors) from the server impl.
	 */
	public final RemoteException wrapException(Throwable obj) 
	{
		// SystemException is itself a RuntimeException, so it must be tested first or it would be
		// rethrown unmapped. Error is tested before RemoteException, and RuntimeException is
		// rethrown rather than wrapped. Any other Throwable becomes an UnexpectedException that
		// carries only its toString() text, with no cause.
		if (obj instanceof SystemException)
			return mapSystemException((SystemException)obj);

		if (obj instanceof Error)
			return new java.rmi.ServerError
				("Error occurred in server thread", (Error)obj);

		if (obj instanceof RemoteException) 
			return new java.rmi.ServerException
				("RemoteException occurred in server thread", (RemoteException)obj);
			
		if (obj instanceof RuntimeException) 
			throw (RuntimeException)obj;

		return new java.rmi.UnexpectedException(obj.toString());
	}

	/*
	 * Return if local copies need to be avoided because the proxy
	 * servant invoke reports a type mismatch.
	 */
	private boolean isCopyByProxy(org.omg.CORBA.ORB orb) {
		boolean copyByProxy = false;
		// ORBs other than the RMI one never report a type mismatch, so copies are always made for
		// them.
		if (orb instanceof com.ibm.rmi.corba.ORB) {
			com.ibm.rmi.corba.ORB rmiTransientORB = (com.ibm.rmi.corba.ORB) orb;
			ServantObject servant = rmiTransientORB.getProxyServantInvoke();
			copyByProxy = (servant != null ? servant.typeMismatch : false);
		}
		return copyByProxy;
	}

	/**
	 * This method makes copies of all Java types in an array. 
	 * Remote objects or objects that are not Java types are not copied.
	 */
	public final Object[] copyObjects(Object[] obj, org.omg.CORBA.ORB orb)
												throws RemoteException
	{
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "copyObjects:819");
		// Both arguments are required here. copyObject below accepts a null obj but not a null
		// orb.
		if (null == obj || null == orb) {
			String errMsg = "Null reference encountered in copyObjects (1)";
			throw new NullPointerException(errMsg);
		}
		Object[] result = obj;
		// When the proxy servant reports a type mismatch, the original array is returned uncopied.
		if (!isCopyByProxy(orb)) {
			result = ProxyUtil.copyObjects(obj, orb, null, null, null);
		}
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "copyObjects:833");
		return result;
	}

	/**
	 * This method makes a copy of specified Java object.
	 * If the specified object implements Remote, it's not copied.
	 */
	public final Object copyObject(Object obj, org.omg.CORBA.ORB orb)
												throws RemoteException
	{
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "copyObject:859",
				null == obj ? null : obj.getClass());
		if (null == orb) {
			String errMsg = "Null reference encountered in copyObjects (2)";
			throw new NullPointerException(errMsg);
		}
		Object result = obj;
		if (!isCopyByProxy(orb)) {
			result = ProxyUtil.copyObject(obj, orb, null, null);
		}
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "copyObject:874");
		return result;
	}
    // Expose the pass by reference bit of the ORB
    protected boolean passByReference(Object param, org.omg.CORBA.ORB orb) {
        // Only the RMI ORB exposes noLocalCopies. The param argument is not consulted here.
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            com.ibm.rmi.corba.ORB rmiTransientORB = (com.ibm.rmi.corba.ORB) orb;
            return rmiTransientORB.noLocalCopies();
        } else {
            return false;
        }
    }

	//
	// Utility stuff for management of the Keep Alive Thread
	//
	protected void  startKeepAliveThread(){
		// Creation runs in a privileged block. A second start while a thread exists leaves that
		// thread running and only records an FFDC.
		if (keepAlive==null){
			keepAlive = (KeepAlive)AccessController.doPrivileged(new PrivilegedAction(){
				public Object run() {
					return new KeepAlive();
				}
			});
			keepAlive.start();
		} else {
			Trc.ffdc("Keep alive thread already (unexpectedly) active",CLASS,"startKeepAliveThread:929");
		}
	}
	
	protected void stopKeepAliveThread(){
		if (keepAlive== null){
			Trc.ffdc("No active keep alive thread found",CLASS,"stopKeepAliveThread:943");
		} else {
			keepAlive.quit();
			// This is cleared so that the next 0 to 1 transition creates a fresh thread.
			keepAlive=null;
		}		
	}
    
    
    private static UtilDelegateImpl utilDelegate = null;

    /**
     * Returns whether the parameter may be passed by reference to the given ORB,
     * as decided by the most recently created UtilDelegateImpl.
     * Returns false if no UtilDelegateImpl has been created.
     *
     * @param param Object
     * @param orb   ORB
     * @return boolean
     */
    public static boolean doPassByReference(Object param, org.omg.CORBA.ORB orb) {
        // The delegate is the one set by the most recently created instance. Without one,
        // parameters are never passed by reference.
        if (utilDelegate != null) {
            return utilDelegate.passByReference(param, orb);
        }
        return false;
    }

    public String getExportedServantsListing(){
    	StringWriter stringWriter = new StringWriter();
    	PrintWriter writer = new PrintWriter(stringWriter);
    	writer.print("Currently exported servants map:");
		writer.print(exportedServants.toString());
    	return stringWriter.toString();
    }
}
