package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedClientRequestInfo;
import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
   
    private static final String CLASS = InterceptorManager.class.getName();
    
    private ORB orb;
    /**
     * Stays null when the ORB is null or no PMI server is set, and every timing branch checks for
     * this.
     */
    private PMIPlugin pmiServer; // used by PMI and performance tracing
    
    public InterceptorManager( ORB orb ) {
        this.orb = orb;
    }
        
    public void pmiInit() {
        // set up performance tracing
        if( orb != null )
            pmiServer = orb.getPMIServer();
    } 


    /**
     * Set up the interceptor lists and run pre_init on each ORB initializer
     * named in the list.
     * 
     * @param initializerNames the list of ORB initializer class names to run
     * @return a List containing object references to the ORB initializer impls
     */
    public List runPreInit( List initializerNames ) {
        
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "runPreInit:151" );
        
        pmiInit();
        
        // set up the interceptor lists
        clientList = new InterceptorList( ! orb.noLocalInterceptors() );
        serverList = new InterceptorList( ! orb.noLocalInterceptors() );
        // IOR interceptors are never local, so this list has no local part.
        iorList = new InterceptorList( false );
        
        // create ORB initializer objects from the user-specified class names
        List initializers = new ArrayList();
        
        for( int i=0; i < initializerNames.size(); i++ ) {
            String className = (String)initializerNames.get( i );
            ORBInitializer newInit = null;
            try {
                if( Trc.enabled() ) 
                    Trc.info(Trc.FINEST, "Run initializer: ", className, CLASS, "runPreInit:171");
                
                // A class that fails to load or instantiate is traced and skipped. It is left out
                // of the returned list, so post_init never runs for it.
                newInit = (ORBInitializer)Util.loadClass(
                                        className, 
                                        null, 
                                        null ).newInstance();
            } catch( Exception ex ) {
                Trc.ffdc(ex, CLASS, "runPreInit:178");
                continue;
            }
            
            try { 
                newInit.pre_init( getORBInitInfo(STATE_PRE_INIT) ); 
            } catch( RuntimeException ex ) {
                // Throw exception unless OMG spec fix is effective
                if( orb.getUseOMG5689() )
                    throw ex;
                else
                    Trc.ffdc(ex, CLASS, "runPreInit:192");
            }
            initializers.add( newInit );
        }
        
        if( Trc.enabled() ) 
            Trc.complete(Trc.FINEST, CLASS, "runPreInit:199"); 
        return initializers;
    }
    
    
    public void runPostInit( List initializers ) {
        
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "runPostInit:206"); 
            
        for ( int i=0; i < initializers.size(); i++ ) {
            ORBInitializer init = (ORBInitializer)initializers.get(i);
            if( Trc.enabled() ) Trc.info(Trc.FINEST, "Run initializer: ", Trc.clz(init), CLASS, "runPostInit:213");
            try { 
                // Initializers run in the order given to runPreInit. The flag decides whether a
                // RuntimeException aborts the loop or is traced and skipped.
                init.post_init( getORBInitInfo(STATE_POST_INIT) ); 
            } catch( RuntimeException ex ) {
                // Throw exception unless OMG spec fix is effective
                if( orb.getUseOMG5689() )
                    throw ex;
                else
                    Trc.ffdc(ex, CLASS, "runPostInit:225");
            }
        }
        if( Trc.enabled() ) 
            Trc.complete(Trc.FINEST, CLASS, "runPostInit:231");
    }
    
    // Return the shared ORBInitInfo, set to the given stage.
    private ORBInitInfoImpl orbInitInfo = null;
        
    /**
     * One info object is shared by every initializer. Each call switches its state, so it reflects
     * only the stage of the current call.
     */
    private ORBInitInfo getORBInitInfo(int stageType) {
        if (orbInitInfo == null)
            orbInitInfo = new ORBInitInfoImpl(orb, this);
        
        orbInitInfo.setState(stageType);
        
        return orbInitInfo;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interceptor state management
    ///////////////////////////////////////////////////////////////////////////
    
    // Constants to describe the state of the interceptor manager,
    // which applies to all the info object it creates.
    public static final int STATE_NOTHING                         = 0;
    public static final int STATE_PRE_INIT                        = 1;
    public static final int STATE_POST_INIT                       = 2;
    public static final int STATE_SEND_REQUEST                    = 3;
    public static final int STATE_SEND_POLL                       = 4;
    public static final int STATE_RECEIVE_REPLY                   = 5;
    public static final int STATE_RECEIVE_EXCEPTION               = 6;
    public static final int STATE_RECEIVE_OTHER                   = 7;
    public static final int STATE_RECEIVE_CONTEXT                 = 8;
    public static final int STATE_RECEIVE_REQUEST                 = 9;
    public static final int STATE_SEND_REPLY                      = 10;
    public static final int STATE_SEND_EXCEPTION                  = 11;
    public static final int STATE_SEND_OTHER                      = 12;
    public static final int STATE_ESTABLISH_COMPONENTS            = 13;
    public static final int STATE_COMPONENTS_ESTABLISHED          = 14;
    public static final int STATE_COMPONENTS_ESTABLISHED_COMPLETE = 15;

    /**
     * Manage the list of ClientRequestInterceptors and ServerRequestInterceptors.
     */
    private class InterceptorList {
        
        private final ArrayList list = new ArrayList();
        private final ArrayList localList;
        
        // names of registered interceptors, used to detect duplicate registrations
        private final Set names;
        
        public InterceptorList( boolean hasLocalInterceptors ) {
            localList = hasLocalInterceptors ? new ArrayList() : null;
            names = new HashSet();
        }
                            
        /**
         * A null name is rejected with BAD_PARAM. A duplicate non-empty name raises DuplicateName
         * before either list changes. Empty names may repeat, but they are still added to the name
         * set.
         */
        public void add( Interceptor itor, boolean first, boolean local ) throws DuplicateName {
            // Get the interceptor name. The interceptor name cannot be null.
            String name = itor.name();
            if ( name == null )
                throw new BAD_PARAM( "Interceptor name is null", 1229124118,
                    CompletionStatus.COMPLETED_NO );
    
            // If the interceptor being registered has a non-empty name, make sure it is unique.
            if( ! "".equals( name ) ) {
                if( names.contains( name ) )
                    throw new DuplicateName( name );
            }
            
            // Add the interceptor name to our name set.
            names.add( name );
    
            // Add the interceptor to our list.  Make sure it goes in the right
            // place based on first.
            if( first )
                list.add( 0, itor );
            else
                list.add( itor );
            
            // If it's local, add it to the local list as well.
            if( local && localList != null )
                if( first )
                    localList.add( 0, itor );
                else
                    localList.add( itor );
                
            // Every successful registration is reported, including IOR interceptors.
            if( pmiServer != null ) {
                // add interceptor to PMI stats list
                pmiServer.onInterceptorRegister( itor );
            }
        }
        
        /**
         * Return a ClientRequestInterceptor array filled with the interceptors.
         */
        public ClientRequestInterceptor[] getClientInterceptors( boolean local ) {
            // use the local list if applicable
            List source = local ? localList : list;
            
            // Null is returned for no interceptors, never an empty array. The have methods and the
            // iterate methods depend on null meaning none.
            if( source == null || source.isEmpty() )
                return null;
            
            // If we have any interceptors, fill a native array with them.
            ClientRequestInterceptor[] cri;
            cri = new ClientRequestInterceptor[ source.size() ];
            source.toArray( cri );
            return cri;
        }

        /**
         * Return a ServerRequestInterceptor array filled with the interceptors.
         */
        public ServerRequestInterceptor[] getServerInterceptors( boolean local ) {
            // use the local list if applicable
            List source = local ? localList : list;
            
            if( source == null || source.isEmpty() )
                return null;
            
            // we have some interceptors, so fill a native array with them.
            ServerRequestInterceptor[] sri;
            sri = new ServerRequestInterceptor[ source.size() ];
            source.toArray( sri );
            return sri;
        }
        
        /**
         * Return an IORInterceptor array.
         */
        public IORInterceptor[] getIORInterceptors() {
            // the array is filled from the not-local list.
            if( list == null || list.isEmpty() )
                return null;
            
            IORInterceptor[] iri = new IORInterceptor[ list.size() ];
            list.toArray( iri );
            return iri;
        }
    }
        
    ///////////////////////////////////////////////////////////////////////////
    // Setup methods:  manage the registration of interceptors
    ///////////////////////////////////////////////////////////////////////////
    
    private InterceptorList clientList = null;
    private InterceptorList serverList = null;
    private InterceptorList iorList = null;

    public void addClientInterceptor(ClientRequestInterceptor i, boolean first, boolean local)
        throws DuplicateName {
        // add interceptor to client interceptor list
        clientList.add(i, first, local);
    }
        
    public void addServerInterceptor(ServerRequestInterceptor i, boolean first, boolean local)
        throws DuplicateName {
        // add interceptor to server interceptor list
        serverList.add(i, first, local);
    }
    
    public void addIORInterceptor(IORInterceptor i, boolean first)
        throws DuplicateName {
        // add interceptor to IOR interceptor list
        // only place this in the NOT-LOCAL group
        iorList.add(i, first, false);
    }
    
    // Interceptor arrays, built by initComplete from the registration lists.
    private ClientRequestInterceptor[] clientInterceptors = null;
    private ClientRequestInterceptor[] clientLocalItors = null;
    
    private ServerRequestInterceptor[] serverInterceptors = null;
    private ServerRequestInterceptor[] serverLocalItors = null;
    
    private IORInterceptor[] iorInterceptors = null;
    
    private CurrentImpl piCurrent;
    
    /**
     * Called after all interceptors are added to an ORB impl to make it official.  This method
     * moves the interceptor lists over to primitive arrays.
     */
    public void initComplete( CurrentImpl piCurrent ) {
        // Must run after every add call and after runPreInit. The lists are dropped afterwards, so
        // a later add call fails on a null list.
        clientInterceptors = clientList.getClientInterceptors( false );
        clientLocalItors = clientList.getClientInterceptors( true );
        
        serverInterceptors = serverList.getServerInterceptors( false );
        serverLocalItors = serverList.getServerInterceptors( true );
        
        iorInterceptors = iorList.getIORInterceptors();
        
        // Lists are useless, dump them.
        iorList = null;
        serverList = null;
        clientList = null;
        
        // Set the PI Current to the one that the ORB provided
        this.piCurrent = piCurrent;
        
        // Set the total number of slots available to the PIContext
        this.piCurrent.setSlotCount( maxSlotId );
    }
    
    public boolean haveClientInterceptors() {
        return ( clientInterceptors != null ); 
    }
    
    public boolean haveServerInterceptors() {
        return ( serverInterceptors != null );
    }
    
    public boolean haveIORInterceptors() {
        return ( iorInterceptors != null );
    }
    
    public boolean haveLocalClientInterceptors() {
        return ( clientLocalItors != null );
    }
    
    public boolean haveLocalServerInterceptors() {
        return ( serverLocalItors != null );
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Runtime methods:  run registered interceptors
    ///////////////////////////////////////////////////////////////////////////
    
    private ForwardRequest iterateClientInterceptors(ClientRequestInfoImpl info) {
        // Grab the appropriate interceptor array.  Checking for nonnull is enough
        // instead of zero-length because the init complete method set null for none.
        ClientRequestInterceptor[] interceptors;
        // The local array holds a subset of the full one and is null when local interceptors are
        // disabled.
        interceptors = 
            info.notLocal() ? clientInterceptors : clientLocalItors;
            
        // Return immediately if we don't have any interceptors.
        if( interceptors == null )
            return null;
        
        // Grab start index for the iteration loop into our interceptor array.
        // Figure out where the iteration loop should stop and in what 
        // direction to move as well.
        int start, stop, incr;
        
        switch( info.state ) {
            case STATE_SEND_REQUEST:
                start         = 0; 
                stop         = interceptors.length; 
                incr        = 1;
                break;
            case STATE_RECEIVE_REPLY:
            case STATE_RECEIVE_EXCEPTION:
            case STATE_RECEIVE_OTHER:
                start         = info.getLastIndex();
                stop         = -1;
                incr        = -1;
                break;
            default :
                // This throws before the try block, so the saved index and PICurrent are left
                // unchanged.
                throw new INTERNAL("Unexpected state for ClientRequestInfo: " + info.state );
        }
        
        // Run interceptors.  A ForwardRequest thrown by an interceptor is
        // returned to the caller.  Any other exception is traced and rethrown.
        int i = start;
        
        try {
            // push space in the PICurrent so that the interceptors can stash stuff
            piCurrent.push(); 
            
            for( i=start; i != stop; i+=incr ) {
                if( Trc.enabled() ) 
                    Trc.info(Trc.FINEST, "Run interceptor: "+interceptors[i], CLASS, "iterateClientInterceptors404");

                if( pmiServer == null ) {
                    // run interceptor
                    invokeInterceptor( interceptors[i], info );
                } else {
                    // run interceptor and track execution time
                    long startAt = System.currentTimeMillis();
                    invokeInterceptor( interceptors[i], info );
                    long totalTime = System.currentTimeMillis() - startAt;
                    pmiServer.postInterceptorRun( interceptors[i], totalTime );
                }
            }
        } catch( ForwardRequest fr ) {  // trace only if state is receive_reply or tracing is enabled
            // iterateReceiveReply discards the returned ForwardRequest, so for receive_reply this
            // trace is the only record of it. It is traced even when tracing is off.
            if (Trc.enabled() || info.state == STATE_RECEIVE_REPLY)
                Trc.ffdc(fr, CLASS, "iterateClientInterceptors419" );
            return fr;
        } catch( ThreadDeath td ) {
            throw td;
        } catch( RuntimeException ex ) {
            Trc.ffdc(ex, CLASS, "iterateClientInterceptors425" ); 
            throw ex;
        } catch( Error err ) {
            Trc.warn(err.toString(), err, CLASS, "iterateClientInterceptors428" );
            throw err;
        } finally {
            piCurrent.pop(); // revert PICurrent to prior state
            
            // Save the index for restart purposes in case of ForwardRequest.
            info.setLastIndex( i - 1 );
        }

        return null;
    }
      
    private ForwardRequest iterateServerInterceptors(ServerRequestInfoImpl info) {
        // Grab the appropriate interceptor array.  Checking for nonnull is enough
        // instead of zero-length because the init complete method set null for none.
        ServerRequestInterceptor[] interceptors;
        // The local array holds a subset of the full one and is null when local interceptors are
        // disabled.
        interceptors = 
            info.notLocal() ? serverInterceptors : serverLocalItors;
            
        // Return immediately if we don't have any interceptors.
        if( interceptors == null )
            return null;
        
        // Grab start index for the iteration loop into our interceptor array.
        // Figure out where the iteration loop should stop and in what 
        // direction to move as well.  Also need to know whether to push the
        // PICurrent and whether to save the last index afterwards.
        int start, stop, incr;
        boolean pushCurrent;
        boolean backwards;
        
        switch( info.state ) {
            case STATE_RECEIVE_CONTEXT:
                start           = 0;
                stop            = interceptors.length;
                incr            = 1;
                // Only receive_context pushes a PICurrent frame on the server side.
                // receive_request and the send points run without a push of their own.
                pushCurrent     = true;
                backwards       = true;
                break;
            case STATE_RECEIVE_REQUEST:
                start           = 0;
                // Runs forward up to the index saved by receive_context, so an interceptor whose
                // receive_request_service_contexts did not complete never gets receive_request. If
                // the first interceptor threw there, the index is -1, stop is 0 and nothing runs.
                stop            = info.getLastIndex() +1;
                incr            = 1;
                pushCurrent     = false;
                backwards       = false;
                break;
            case STATE_SEND_REPLY:
            case STATE_SEND_EXCEPTION:
            case STATE_SEND_OTHER:
                start           = info.getLastIndex();
                stop            = -1;
                incr            = -1;
                pushCurrent     = false;
                backwards       = true;
                break;
            default :
                throw new INTERNAL("Unexpected state for ServerRequestInfo: " + info.state );
        }
        
        // Run interceptors.  A ForwardRequest thrown by an interceptor is
        // returned to the caller.  Any other exception is traced and rethrown.
        int i = start;
        // Without tracing, timings are collected here and reported in the finally block.
        // Interceptors that finished before a ForwardRequest or an exception are still reported.
        // The interceptor that threw is not reported.
        ArrayList lateList  = null;
        ArrayList timeList  = null;
        
        try {
            // push space in the PICurrent so that the interceptors can stash stuff
            if( pushCurrent )
                piCurrent.push();

            if (pmiServer == null) {
                // run interceptor
                for( i=start; i != stop; i+=incr ) {
                    if( Trc.enabled() )
                        Trc.info(Trc.FINEST, "Run interceptor: "+interceptors[i], CLASS, "iterateServerInterceptors500");
                    invokeInterceptor( interceptors[i], info );
                }
            } else {
                // run interceptor and track execution time
                long begin = System.currentTimeMillis();

                // PI interceptor list in proper order
                lateList = new ArrayList();

                // Time list on the heap should be in the same order as interceptor list
                timeList = new ArrayList(); 

                for( i=start; i != stop; i+=incr ) {
                    if( Trc.enabled() ) {
                        Trc.info(Trc.FINEST, "Run interceptor: "+interceptors[i], CLASS, "iterateServerInterceptors510");

                        long startAt = System.currentTimeMillis();

                        // NOTE: invoke interceptor AND INVOKE PMI to track execution time
                        invokeInterceptor( interceptors[i], info );

                        begin = System.currentTimeMillis() - startAt;
                        pmiServer.postInterceptorRun( interceptors[i], begin );
                    } else {
                        invokeInterceptor( interceptors[i], info );
                        // Each interceptor is timed from the previous finish, so the first one's
                        // time also includes the list setup since begin was taken. For example,
                        // with finishes at 100, 103 and 110 and begin at 98, the times are 2, 3
                        // and 7.
                        long finish = System.currentTimeMillis();
                        // record the interceptor and its timing; this finish
                        // is the start of the next interceptor.

                        long elapsed = finish - begin; // execution time
                        lateList.add(interceptors[i]);
                        timeList.add(new Long(elapsed));
                        begin = finish;
                    }
                }
            }
        } catch( ForwardRequest fr ) {
            // trace only if tracing is enabled or state is send_reply
            if (Trc.enabled() || info.state == STATE_SEND_REPLY)
                Trc.ffdc(fr, CLASS, "iterateServerInterceptors528" );
            return fr;
        } catch( ThreadDeath td ) {
            throw td;
        } catch( RuntimeException ex ) {
            Trc.ffdc(ex, CLASS, "iterateServerInterceptors534" ); 
            throw ex;
        } catch( Error err ) {
            if( Trc.enabled() )
                Trc.warn(err.toString(), err, CLASS, "iterateServerInterceptors538" );
            throw err;
        } finally {
            // report the timings collected during the loop
            if( lateList != null) {
                // The two lists are filled in step, so index k holds the same interceptor's time
                // in both.
                for( int k = 0; k < lateList.size();k++) {
                    pmiServer.postInterceptorRun( 
                            (ServerRequestInterceptor) lateList.get( k ), (Long) timeList.get( k ) );
                }
            }

            if( pushCurrent )
                piCurrent.pop(); // revert PICurrent to prior state
            
            // Save the index for restart purposes in case of ForwardRequest.
            if( backwards )
                info.setLastIndex( i - 1 );
        }

        return null;
    }
     
    // Invoke the specified interceptor appropriately based on state.
    private void invokeInterceptor( ClientRequestInterceptor itor,
                                    ClientRequestInfoImpl info      ) throws ForwardRequest {
        
        switch( info.state ) {
            case STATE_SEND_REQUEST :
                itor.send_request( info );
                break;
                
            case STATE_RECEIVE_REPLY :
                itor.receive_reply( info );
                break;
                
            case STATE_RECEIVE_EXCEPTION :
                itor.receive_exception( info );
                break;
                
            case STATE_RECEIVE_OTHER :
                itor.receive_other( info );
                break;
                
            default :
                throw new INTERNAL("Unexpected state for ClientRequestInfo: " + info.state );
        }
    }
    private void invokeInterceptor( ServerRequestInterceptor itor,
                                    ServerRequestInfoImpl info      ) throws ForwardRequest {
        
        switch( info.state ) {
            case STATE_RECEIVE_REQUEST :
                itor.receive_request( info );
                break;
                
            case STATE_SEND_REPLY :
                itor.send_reply( info );
                break;
                
            case STATE_SEND_EXCEPTION :
                itor.send_exception( info );
                break;
                
            case STATE_SEND_OTHER :
                itor.send_other( info );
                break;
                
            case STATE_RECEIVE_CONTEXT :
                itor.receive_request_service_contexts( info );
                break;
                
            default :
                throw new INTERNAL("Unexpected state for ServerRequestInfo: " + info.state );
        }
    }

    public void iterateSendRequest( ExtendedClientRequestInfo ei ) throws ForwardRequest {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateSendRequest632"); 
        
        ClientRequestInfoImpl info = (ClientRequestInfoImpl)ei;
        info.setState( STATE_SEND_REQUEST );
        // The depth is taken before the iteration pushes its own frame.
        info.setRecursionDepth( piCurrent.depth() );
        
        ForwardRequest fr = iterateClientInterceptors( info );
        if( fr != null )
            throw fr;
            
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateSendRequest643"); 
    }
                
    public void iterateReceiveReply( ExtendedClientRequestInfo ei ) {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateReceiveReply650"); 

        ClientRequestInfoImpl info = (ClientRequestInfoImpl)ei;
        info.setState( STATE_RECEIVE_REPLY );
        
        iterateClientInterceptors( info );
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateReceiveReply659"); 
    }
                
    public void iterateReceiveException( ExtendedClientRequestInfo ei ) throws ForwardRequest {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateReceiveException666"); 

        ClientRequestInfoImpl info = (ClientRequestInfoImpl)ei;
        info.setState( STATE_RECEIVE_EXCEPTION );
        
        ForwardRequest fr = iterateClientInterceptors( info );
        if( fr != null )
            throw fr;

        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateReceiveException676");
    }
                
    public void iterateReceiveOther( ExtendedClientRequestInfo ei ) throws ForwardRequest {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateReceiveOther683"); 

        ClientRequestInfoImpl info = (ClientRequestInfoImpl)ei;
        info.setState( STATE_RECEIVE_OTHER );
        
        ForwardRequest fr = iterateClientInterceptors( info );
        if( fr != null )
            throw fr;

        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateReceiveOther693");
    }
                
    public void iterateReceiveContext( ExtendedServerRequestInfo ei ) throws ForwardRequest {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateReceiveContext705"); 

        ServerRequestInfoImpl info = (ServerRequestInfoImpl)ei;
        info.setState( STATE_RECEIVE_CONTEXT );
        
        ForwardRequest fr = iterateServerInterceptors( info );
        if( fr != null ) 
            throw fr;
            
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateReceiveContext715"); 
    }
                
    public void iterateReceiveRequest( ExtendedServerRequestInfo ei ) throws ForwardRequest {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateReceiveRequest722"); 
        ServerRequestInfoImpl info = (ServerRequestInfoImpl)ei;
        info.setState( STATE_RECEIVE_REQUEST );
        
        ForwardRequest fr = iterateServerInterceptors( info );
        if( fr != null ) 
            throw fr;
            
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateReceiveRequest735");
    }
                
    public void iterateSendReply( ExtendedServerRequestInfo ei ) {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateSendReply742"); 
        ServerRequestInfoImpl info = (ServerRequestInfoImpl)ei;
        info.setState( STATE_SEND_REPLY );
        
        iterateServerInterceptors( info );
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateSendReply751"); 
    }
                
    public void iterateSendException( ExtendedServerRequestInfo ei ) throws ForwardRequest {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateSendException758"); 

        ServerRequestInfoImpl info = (ServerRequestInfoImpl)ei;
        info.setState( STATE_SEND_EXCEPTION );
        
        ForwardRequest fr = iterateServerInterceptors( info );
        if( fr != null )
            throw fr;
            
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateSendException768"); 
    }
                
    public void iterateSendOther( ExtendedServerRequestInfo ei ) throws ForwardRequest {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateSendOther775"); 

        ServerRequestInfoImpl info = (ServerRequestInfoImpl)ei;
        info.setState( STATE_SEND_OTHER );
        
        ForwardRequest fr = iterateServerInterceptors( info );
        if( fr != null )
            throw fr;
            
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateSendOther785"); 
    }
    
    public void iterateEstablishComponents( IORInfoImpl info ) {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateEstablishComponents791"); 

        info.setState( STATE_ESTABLISH_COMPONENTS );
    
        // The first exception ends the loop, so the interceptors after the failing one do not run.
        // The exception is traced, not thrown, and Errors still propagate.
        if( iorInterceptors != null ) try {
            // run interceptors in non-reverse order
            for( int i=0; i < iorInterceptors.length; i++ ) {
                if( Trc.enabled() ) 
                    Trc.info(Trc.FINEST, "Run interceptor: "+iorInterceptors[i], CLASS, "iterateEstablishComponents799");
                // Timing is taken only when a PMI server is present.
                if( pmiServer != null ) {
                    long startAt = System.currentTimeMillis();
                    iorInterceptors[i].establish_components( info );
                    long endAt = System.currentTimeMillis();
                    pmiServer.postInterceptorRun( iorInterceptors[i], endAt-startAt );
                } else
                    iorInterceptors[i].establish_components( info );
            }
        } catch( Exception ex ) {
            Trc.ffdc(ex, CLASS, "iterateEstablishComponents819"); 
        }
        
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateEstablishComponents824");
    }    

    public void iterateComponentsEstablished( IORInfoImpl info ) throws OBJ_ADAPTER {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateComponentsEstablished831"); 

        info.setState( STATE_COMPONENTS_ESTABLISHED );
    
        if( iorInterceptors != null ) try {
            // run interceptors in non-reverse order
            for( int i=0; i < iorInterceptors.length; i++ ) if( iorInterceptors[i] instanceof IORInterceptor_3_0 ) {
                IORInterceptor_3_0 itor = (IORInterceptor_3_0)(iorInterceptors[i]);
                if( Trc.enabled() ) 
                    Trc.info(Trc.FINEST, "Running interceptor: "+itor, CLASS, "iterateComponentsEstablished842");
                if( pmiServer != null ) {
                    long startAt = System.currentTimeMillis();
                    itor.components_established( info );
                    long endAt = System.currentTimeMillis();
                    pmiServer.postInterceptorRun( itor, endAt-startAt );
                } else
                    itor.components_established( info );
            }
        } catch( Throwable t ) {
            if (t instanceof ThreadDeath) throw (ThreadDeath)t;

            if (t instanceof Exception) {
                Trc.ffdc((Exception)t, CLASS, "iterateComponentsEstablished861");
            } else {
                if (Trc.enabled()) Trc.warn(t.toString(), t, CLASS, "iterateComponentsEstablished864");
            }
            throw new OBJ_ADAPTER(t.toString(), 1330446342,
                CompletionStatus.COMPLETED_NO);
        }
        
        info.setState( STATE_COMPONENTS_ESTABLISHED_COMPLETE );
        
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateComponentsEstablished874");
    }

    public void iterateAdapterManagerStateChanged( int poaid, short state ) {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateAdapterManagerStateChanged882"); 
    
        // Only IORInterceptor_3_0 implementations are called. The first exception is traced and
        // stops the remaining interceptors.
        if( iorInterceptors != null ) try {
            // run interceptors in non-reverse order
            for( int i=0; i < iorInterceptors.length; i++ ) if( iorInterceptors[i] instanceof IORInterceptor_3_0 ) {
                IORInterceptor_3_0 itor = (IORInterceptor_3_0)(iorInterceptors[i]);
                if( Trc.enabled() ) 
                    Trc.info(Trc.FINEST, "Run interceptor: "+itor, CLASS, "iterateAdapterManagerStateChanged891");
                if( pmiServer != null ) {
                    long startAt = System.currentTimeMillis();
                    itor.adapter_manager_state_changed( poaid, state );
                    long endAt = System.currentTimeMillis();
                    pmiServer.postInterceptorRun( itor, endAt-startAt );
                } else
                    itor.adapter_manager_state_changed( poaid, state );
            }
        } catch( Exception ex ) {
            Trc.ffdc(ex, CLASS, "iterateAdapterManagerStateChanged909"); 
        }
        
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateAdapterManagerStateChanged914");
    }

    public void iterateAdapterStateChanged( ObjectReferenceTemplate[] templates, short state ) {
        if( Trc.enabled() ) Trc.begin(Trc.FINEST, CLASS, "iterateAdapterManagerStateChanged922"); 
    
        // Only IORInterceptor_3_0 implementations are called. The first exception is traced and
        // stops the remaining interceptors.
        if( iorInterceptors != null ) try {
            // run interceptors in non-reverse order
            for( int i=0; i < iorInterceptors.length; i++ ) if( iorInterceptors[i] instanceof IORInterceptor_3_0 ) {
                IORInterceptor_3_0 itor = (IORInterceptor_3_0)(iorInterceptors[i]);
                if( Trc.enabled() )
                    Trc.info(Trc.FINEST, "Run interceptor: "+itor, CLASS, "iterateAdapterManagerStateChanged931");
                if( pmiServer != null ) {
                    long startAt = System.currentTimeMillis();
                    itor.adapter_state_changed( templates, state );
                    long endAt = System.currentTimeMillis();
                    pmiServer.postInterceptorRun( itor, endAt-startAt );
                } else
                    itor.adapter_state_changed( templates, state );
            }
        } catch( Exception ex ) {
            Trc.ffdc(ex, CLASS, "iterateAdapterManagerStateChanged949"); 
        }
        
        if( Trc.enabled() ) Trc.complete(Trc.FINEST, CLASS, "iterateAdapterManagerStateChanged954");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Info object creation methods
    ///////////////////////////////////////////////////////////////////////////
    
    public ExtendedClientRequestInfo createClientInfo(
                                Request request,
                                RequestMessage message,
                                ClientDelegate del, 
                                org.omg.CORBA.Object self,
                                org.omg.CORBA.Request dii_request,
                                Object statelessConnection,
                                boolean isLocallyContained  ) {
                                        
        ClientRequestInfoImpl info = 
            new ClientRequestInfoImpl( orb,
                                       request,                                        
                                       message, 
                                       del, 
                                       self, 
                                       statelessConnection, 
                                       isLocallyContained );
        if( dii_request != null ) // attach the DII request parameters
            info.setParameters( dii_request );
        
        // Set the request current to the top of the stack.  This may be null.
        info.setRequestCurrent( piCurrent.peek() );

        return info;
    }
    
    public ExtendedServerRequestInfo createServerInfo(
                                Request request,
                                RequestMessage message,
                                Object connection, 
                                boolean isLocallyContained ) {
                                         
        ServerRequestInfoImpl info =
            new ServerRequestInfoImpl( orb, 
                                       request, 
                                       message, 
                                       connection, 
                                       isLocallyContained );
                                            
        // A server request starts from an empty frame, not from the calling thread's slots.
        info.setRequestCurrent( piCurrent.empty() );
        
        return info;
    }
    
    public IORInfoImpl createIORInfo( 
                                Profile profile,
                                Object objref,
                                POAImpl delegate ) {
        
        return new IORInfoImpl( orb, profile, objref, delegate );
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // PICurrent lookup methods
    ///////////////////////////////////////////////////////////////////////////
    
    public void setThreadCurrent( Any[] slots ) {
        piCurrent.set( slots );
    }
    
    // SlotId management code.
    private int maxSlotId = 0;
    public int getNextSlotId() {
        // Returns 0, 1, 2 and so on, so maxSlotId always equals the number of ids given out.
        return maxSlotId++;
    }
    
    public CurrentImpl getPICurrent() {
        return piCurrent;
    }
    
    // Build one array holding the client, server and IOR interceptors.
    public Interceptor[] getInterceptors() {
        // The order is client, then server, then IOR. The local arrays are left out because their
        // members already appear in the full arrays. Before initComplete, the result is empty.
        int clientLength = clientInterceptors == null ? 0 : clientInterceptors.length;
        int serverLength = serverInterceptors == null ? 0 : serverInterceptors.length;
		int iorLength    = iorInterceptors == null ? 0 : iorInterceptors.length;

        Interceptor[] allItors = new Interceptor[clientLength + serverLength + iorLength];
        
        if (clientLength != 0)
            System.arraycopy(clientInterceptors, 0, allItors, 0, clientLength);
            
        if (serverLength != 0)
            System.arraycopy(serverInterceptors, 0, allItors, clientLength, serverLength);

		if (iorLength != 0)
			System.arraycopy(iorInterceptors, 0, allItors, clientLength + serverLength, iorLength);
        
        return allItors;
    }
}
