package com.ibm.rmi.javax.rmi;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Externalizable;
import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

/**
 * Delegate implementing basic remote object behavior for both IIOP
 * and JRMP objects.
 */
public class PortableRemoteObject implements PortableRemoteObjectDelegate
{
    private static final String CLASS = PortableRemoteObject.class.getName();

    /**
     * Exports the object over IIOP if a tie can be loaded for it,
     * otherwise over JRMP.
     */
    public void exportObject (Remote target) throws RemoteException
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, 
                       (target == null ? null : target.getClass()),
                       CLASS, 
                       "exportObject93");

    	if (target == null)
            throw new NullPointerException ("invalid argument to exportObject");

        // An active tie means the target is already exported over IIOP, so a second export is
        // refused rather than re-registered.
        Tie tie = Util.getTie(target);
        if (tie != null) {
            throw new ExportException(target.getClass().getName() + 
                                      " already exported");
        }

        // A loadable tie class selects IIOP and registers the target with it. Only when no tie
        // loads is the object exported over JRMP.
        if ((tie = Utility.loadTie( target )) != null) {
            Util.registerTarget( tie, target );
    	} else {
            // On an anonymous port, with a dynamic proxy stub: JDK 17 has no static JRMP stubs
            UnicastRemoteObject.exportObject (target, 0);
    	}

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "exportObject127");
    }

    /**
     * This method returns a proxy for an exported remote object in the same
     * form as it's stub.  This is used to help the programmer deal with
     * object renaming in a manner that is portable across implementations.
     */
    public Remote toStub (Remote target) throws NoSuchObjectException
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, 
                       (target == null ? null : target.getClass()),
                       CLASS, "toStub145");

        Remote stub = null;

        if (target == null)
            throw new NullPointerException ("invalid argument to toStub");

	    // If argument is a stub (ours, thiers, ie. anyone on earth) 
	    // return it right away.
        if ((target instanceof javax.rmi.CORBA.Stub) ||
            (target instanceof com.ibm.CORBA.iiop.DynamicStub) ||
            (target instanceof java.rmi.server.RemoteStub)) {
    	    
    	    if (Trc.enabled())
    	    	Trc.complete(Trc.FINEST, 
    	                 target.getClass(), 
    	                 CLASS, 
    	                 "toStub159");

            return target;
	    }

        // See if this is already an active IIOP servant
        Tie tie = Util.getTie(target);
        if (tie != null) {
            stub = Utility.loadStub(tie, null, null, true);
        } else { // Not an active IIOP servant
            // See if this is a JRMP servant and wrap with JRMP stub
            if ((tie = Utility.loadTie( target )) == null) {
                // A null result from this lookup also ends in NoSuchObjectException below.
                stub = JDKBridge.getJRMPStub (target);
            } else {
            	// A tie class exists but the target is not registered with it. Any cached stub for
            	// that tie is purged, stub stays null, and the call ends in NoSuchObjectException
            	// below.
            	Utility.purgeStubForTie( tie );
            }
        }

        if (stub == null) {
            throw new NoSuchObjectException ("object (" +
                                             target.getClass() +
                                             ") not exported");
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, stub.getClass(), CLASS, "toStub197");

        return stub;
    }

    /**
     * This method removes the remote object so that it can no longer accept
     * requests.
     */
    public void unexportObject (Remote target) 
        throws NoSuchObjectException
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, 
                       (target == null ? null : target.getClass()),
                       CLASS, "unexportObject215");

	    if (target == null)
            throw new NullPointerException ("invalid argument to unexportObject");

        // Stubs cannot be unexported; only server objects can.
        if ((target instanceof javax.rmi.CORBA.Stub) ||
            (target instanceof com.ibm.CORBA.iiop.DynamicStub) ||
            (target instanceof java.rmi.server.RemoteStub))
        {
            throw new NoSuchObjectException (target.getClass() +
                                             ": can only unexport " +
                                             "a server object.");
        }

        Tie tie = Util.getTie (target);
        if (tie != null) {
            // Unexport the target implementation
            Util.unexportObject (target);
            // Force purge of stub for this tie from non-persistent
            // table of stubs
            Utility.purgeStubForTie(tie);
        } else if ((tie = Utility.loadTie( target )) != null) {
            // Only an IIOP-capable object that is not currently exported reaches here. Its cached
            // stub is purged before it is reported as not exported.
            Utility.purgeStubForTie( tie );
            throw new NoSuchObjectException ("Object (" + 
                                             target.getClass() + 
                                             ") not exported.");
    	} else { // Is it JRMP?
            // With no active or loadable tie, the object is treated as JRMP.
            JDKBridge.unexportJRMP (target);
    	}
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "unexportObject267");
    }

    /**
     * This operator allows the client to cast a RMI-IIOP object to
     * the appropriate type.  This varient uses the Class rather than a
     * string repository ID to determine type information.
     */
    public Object narrow (Object target, Class targetClass) 
        throws ClassCastException
    {
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, 
                       (target == null ? null : target.getClass()),
                       targetClass,
                       CLASS, "narrow283");

	    // A null target narrows to null even when targetClass is null.
	    if (target == null)
            return null;

    	if (targetClass == null)
            throw new NullPointerException("invalid second argument to narrow");

    	Class startingClass = target.getClass();

        Object result = null;
        try {
            // Objects that already implement the target type are returned unchanged, and no stub
            // is created.
            if (targetClass.isAssignableFrom (startingClass)) {
                result = target;
	    	} else if (targetClass.isInterface() && 
                       (targetClass != Serializable.class) && 
                       (targetClass != Externalizable.class)) {
                // Any target that is neither a DynamicStub nor an ObjectImpl fails this cast. That
                // ClassCastException is rethrown unchanged by the catch below.
                org.omg.CORBA.portable.ObjectImpl oi = getObjectImpl(target);
                try {
                    // For a local stub backed by this ORB's delegate, the stub is built straight
                    // from the servant. OBJ_ADAPTER leaves result null, so the type check on the
                    // object below runs instead.
                    if ((oi instanceof javax.rmi.CORBA.Stub) &&
                        (oi._is_local())) {
		                org.omg.CORBA.portable.Delegate d = oi._get_delegate();
		                if (d instanceof com.ibm.CORBA.iiop.Delegate) {
    						com.ibm.CORBA.iiop.Delegate delegate =
                                (com.ibm.CORBA.iiop.Delegate) d;
    		                result = (Object) Utility.loadStub(delegate.getCorbaServant(),
                                                               null,
                                                               targetClass,
                                                               null, 
                                                               false);
		                }
		            }
                } catch (org.omg.CORBA.OBJ_ADAPTER oae) {
		            // need to make a remote call (or there is no talkable
		            // runtime servant instance)
                    result = null;
                }

                if (result == null) {
		        // This asks the object itself whether it supports the repository ID of
		        // targetClass. Only a yes loads a stub, and a missing stub class is reported as a
		        // cast failure.
		        if (oi._is_a (RepositoryId.createForAnyType (targetClass))) { 
                        try {
		                result = Utility.loadStub (oi, targetClass);
                        } catch (ClassNotFoundException cnfe) {
			            throw new ClassCastException ("Unable to load class: " 
		                			      + cnfe.getMessage());
		            }
		        }
                }
	        }
    	} catch (ClassCastException cce) {
            Trc.ffdc(cce, CLASS, "narrow361");
            throw cce;
    	} catch (Exception e) {
            // Any other failure, including system exceptions from _is_a, is logged and reaches the
            // caller as the ClassCastException below.
            Trc.ffdc(e, CLASS, "narrow366");
    	    result = null;
    	}

        if (result == null) {
            throw new ClassCastException ("cannot cast " +
                                          target.getClass() +
                                          " to " +
                                          targetClass);
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "narrow376");

        return result;
    }

    /**
     * This method is used to make a GIOP connection between an exported
     * object (server instance) and a stub (client instance).  This link
     * is typically made on the server-side by 'pushing' the client stub to
     * the server (via a get or lookup operation).
     */
    public void connect (Remote target, Remote source)
        throws RemoteException
    {
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, 
                       (target == null ? null : target.getClass()),
                       (source == null ? null : source.getClass()),
                       CLASS, 
                       "connect398");

	    if (target == null)
            throw new NullPointerException("invalid first argument to connect");

        if (source == null)
            throw new NullPointerException("invalid second argument to connect");

        org.omg.CORBA.ORB orb = null;

        // orb stays null when the source is a plain JRMP object. That null is what later separates
        // the JRMP case from the IIOP case.
        try {
            // The source is connected if it has an ORB
            if (source instanceof org.omg.CORBA.portable.ObjectImpl) {
                orb = ((org.omg.CORBA.portable.ObjectImpl) source)._orb();
            } else if (source instanceof com.ibm.CORBA.iiop.DynamicStub) {
                orb = ((com.ibm.CORBA.iiop.DynamicStub) source).getStub()._orb();
            } else {
                Tie tie = Util.getTie( source );
                if (tie == null) {
                    // A loadable tie with no active registration means the source is not exported.
                    // RemoteException is not a SystemException, so it passes the catch below
                    // untouched.
                    if ((tie = Utility.loadTie( source )) != null) {
    					// Source was active JRMP servant at one point
                        Utility.purgeStubForTie( tie );
                        throw new RemoteException("source (" +
						  source.getClass() +
						  ") object not exported");
                    } else { 
    					// Source is REALLY JRMP most likely
						/* do nothing */
                    } 
                } else {
                    orb = tie.orb();
                }
            }
        } catch (org.omg.CORBA.SystemException se) {
            Trc.ffdc(se, CLASS, "connect445");
            throw new RemoteException("source (" +
                                      source.getClass() +
                                      ") object not connected");
        }


        // Get the target as a Tie (if it is one) in order to determine if
        // it already has an ORB.
        Tie targetTie = null;
        boolean requiresIIOP = false;

        // A JRMP stub target leaves requiresIIOP false, so the connection then succeeds only if
        // the source has no ORB.
        if (target instanceof java.rmi.server.RemoteStub) { 
    		// JRMP stub
	    } else if ((target instanceof javax.rmi.CORBA.Stub) ||
                   (target instanceof com.ibm.CORBA.iiop.DynamicStub))
        {
            requiresIIOP = true;
	    } else {
            targetTie = Util.getTie( target );
            if (targetTie != null) {
    			// Active IIOP servant
                requiresIIOP = true;
    	    } else if ((targetTie = Utility.loadTie( target )) != null) {
                // Was active JRMP servant and now being connected
                Utility.purgeStubForTie( targetTie );
                throw new RemoteException("target (" + 
    					  target.getClass() + 
    					  ") servant not exported");
	        } else {
    			// Do nothing, is probably JRMP
            }
    	}

        // JRMP requires the source not have connected to an ORB
        // IIOP requires the source to have connected to the same ORB
        if (requiresIIOP) {
            if (orb == null) {
                throw new RemoteException("source (" +
                                          source.getClass() +
                                          ") object is JRMP, "+
                                          "target (" + 
                                          target.getClass() + 
                                          ") is IIOP");
            } else {
                try {
                    if (targetTie == null) {
                        if (target instanceof com.ibm.CORBA.iiop.DynamicStub) {
                            ((com.ibm.CORBA.iiop.DynamicStub) target).
                                getStub ().connect (orb);
                        } else {
			        ((javax.rmi.CORBA.Stub)target).connect (orb);
    			    }
        
                    } else {  // Tie - server-side
			    // Already connected if ORBs match
			    try {
    				// A tie already on this ORB returns at once, skipping the completion trace,
    				// and one on another ORB is rejected. A SystemException from orb() is taken to
    				// mean no ORB yet, and the tie is then bound to the source ORB.
    				if (targetTie.orb() != orb) {
    					throw new RemoteException("target (" + 
    							  target.getClass() +
    							  ") object was already connected");
    				}
    				return;
			    } catch (org.omg.CORBA.SystemException se) {
                            if (Trc.enabled())
                                Trc.warn(se.toString(), CLASS, "connect546");
    				targetTie.orb(orb);
			    }
                    }
                } catch (org.omg.CORBA.SystemException se) {
                    // Failures while connecting a stub or binding the tie's ORB are all reported
                    // as already connected.
                    Trc.ffdc(se, CLASS, "connect561");
                    throw new RemoteException("target (" +
                                              target.getClass() +
                                              ") object was already connected");
                }
            }
        } else if (orb != null) {
	            // A source with an ORB cannot be connected to a JRMP target.
	            throw new RemoteException("source (" +
                                          source.getClass() +
                                          ") object exported to IIOP, "+
                                          "target (" + target.getClass() +
                                          ") is JRMP");
        }
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "connect571");
    }

    private org.omg.CORBA.portable.ObjectImpl getObjectImpl (Object target)
    {
        org.omg.CORBA.portable.ObjectImpl oi;
        if (target instanceof com.ibm.CORBA.iiop.DynamicStub) {
            // A DynamicStub is unwrapped to its inner stub, and other targets are cast directly.
            oi = ((com.ibm.CORBA.iiop.DynamicStub)target).getStub();
        } else {
            oi = (org.omg.CORBA.portable.ObjectImpl)target;
        }
        return oi;
    }
}
