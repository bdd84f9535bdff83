/*
 * Keeps an ORB's portable interceptors and runs them at each interception point. runPreInit loads
 * ORB initializers by class name and calls pre_init on each, and runPostInit calls post_init on
 * those that succeeded; both hand over one shared ORBInitInfoImpl whose state is switched per
 * phase. The add methods fill per-kind lists, and initComplete turns them into arrays and stores
 * the PICurrent, so it must run after registration and before any iterate method. Request info
 * objects carry a last index that each pass records, so later reply, exception and other passes
 * run in reverse over only those interceptors an earlier pass reached. When a pmiServer exists, it
 * is told of each registration and of each interceptor call's elapsed milliseconds.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ORB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.rmi.CORBA.Util;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Registration state lives in lists and name sets until initComplete; the iterate methods then use
 * only the arrays built from them.
 */
public class InterceptorManager
{
    /**
     * ORB that owns this manager; it is asked for the pmiServer and, on every interceptor
     * dispatch, whether local interceptors are switched off.
     */
    private ORB orb;
    /**
     * Set by initComplete when at least one client interceptor was registered with local true.
     */
    private boolean localClientInterceptors = false;
    private boolean localServerInterceptors = false;

    /**
     * Stays null until pmiInit finds one on the ORB; every notification and timing step checks it
     * first.
     */
    private PMIPlugin pmiServer;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Must run before registration, because addInterceptor only notifies pmiServer if it is
     * already set.
     */
    public void pmiInit()
    {
        if (orb != null)
            pmiServer = orb.getPMIServer();
    }
   

    // Returns list of successfully created initializers

    public List runPreInit(List initializers)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"runPreInit:127");

        // Fetched first so that interceptors registered by the pre_init calls below are reported
        // to pmiServer.
        pmiInit();

        List instantiated_initializers = new ArrayList();

        // Entries are class names, so the cast fails with ClassCastException on any other element
        // type.
        for (int i = 0; i < initializers.size(); i++)
        {
            String classname = (String)initializers.get(i);

            // Each initializer has its own try, so a bad class name or a failing pre_init is
            // logged and the loop goes on to the next one.
            try
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"runPreInit:139",
                                              "Run initializer: " + classname);

                // Loads the class with no codebase or loader hint and builds it with its
                // no-argument constructor.
                ORBInitializer ini = (ORBInitializer)Util.loadClass(classname,null,null).newInstance();
                // The initializer is added only after pre_init returns, so one whose pre_init
                // throws never gets post_init.
                ini.pre_init(getORBInitInfo(InterceptorManager.STATE_PRE_INIT));
                instantiated_initializers.add(ini);
            }
            catch (Exception exp)
            {
                // Logged whether or not tracing is on, since a skipped initializer changes which
                // interceptors exist.
                ORBRas.orbTrcLogger.exception(4104L,this,"runPreInit:150",exp);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"runPreInit:157");

        return instantiated_initializers;
    }

    /**
     * Expects the list returned by runPreInit; each post_init failure is logged and the rest still
     * run.
     */
    public void runPostInit(List instantiated_initializers)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"runPostInit:166");

        for (int i = 0; i < instantiated_initializers.size(); i++)
        {
            ORBInitializer ini = (ORBInitializer)instantiated_initializers.get(i);

            try
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"runPostInit:174",
                                              "Run initializer: " + ini.getClass().getName());
                // Same info object as in pre_init, now switched to the post-init state.
                ini.post_init(getORBInitInfo(InterceptorManager.STATE_POST_INIT));
            }
            catch (Exception exp)
            {
                ORBRas.orbTrcLogger.exception(4104L,this,"runPostInit:182",exp);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"runPostInit:189");
    }

    /**
     * Created lazily and then reused, so every initializer in both phases sees one ORBInitInfoImpl
     * whose state is whatever was set last.
     */
    private ORBInitInfoImpl orbInitInfo = null;
    private ORBInitInfo getORBInitInfo(int state)
    {
        if (orbInitInfo == null)
            orbInitInfo = new ORBInitInfoImpl(orb,this);

        orbInitInfo.setState(state);
        return orbInitInfo;
    }

    // The interceptors, as registered...

    private List clientList  = new ArrayList();
    /**
     * Boolean per client interceptor, kept at the same index as clientList so the local flag stays
     * paired with its interceptor after front inserts.
     */
    private List clientLocalInfo = new ArrayList();
    /**
     * Non-empty client interceptor names already taken, used only for the duplicate check.
     */
    private Set clientNames = new HashSet();

    /**
     * Server counterparts of the client list, flags and names, kept aligned the same way.
     */
    private List serverList = new ArrayList();
    private List serverLocalInfo = new ArrayList();
    private Set serverNames = new HashSet();

    /**
     * IOR interceptors have no local flag list, so only the list and the names are kept.
     */
    private List iorList    = new ArrayList();
    private Set iorNames = new HashSet();

    // The interceptors in array form (for iterating).

    private ClientRequestInterceptor[] clientInterceptors = null;
    /**
     * Parallel to clientInterceptors; true marks an interceptor that also runs on calls where
     * info.notLocal() is false.
     */
    private boolean[] clientInterceptorsLocalInfo = null;
    private ServerRequestInterceptor[] serverInterceptors = null;
    private boolean[] serverInterceptorsLocalInfo = null;
    private IORInterceptor[] iorInterceptors = null;

    /**
     * Throws DuplicateName when another client interceptor already has the same non-empty name.
     */
    public void addClientInterceptor(ClientRequestInterceptor icpt, boolean at_front, boolean local)
    throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
    {
        addInterceptor(icpt,at_front,clientList,clientLocalInfo,clientNames,local);
    }

    public void addServerInterceptor(ServerRequestInterceptor icpt, boolean at_front, boolean local)
    throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
    {
        addInterceptor(icpt,at_front,serverList,serverLocalInfo,serverNames,local);
    }

    public void addIORInterceptor(IORInterceptor icpt, boolean at_front)
    throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
    {
        // Passes a null flag list, so no local flag is recorded for IOR interceptors.
        addInterceptor(icpt,at_front,iorList,null,iorNames,false);
    }

    /**
     * Shared by the three add methods; names are checked per kind, so a client and a server
     * interceptor may share a name.
     */
    private void addInterceptor(Interceptor icpt, boolean at_front, List list, List llist, Set names, boolean local)
    throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
    {
        String name = icpt.name();

        // A null or empty name skips the check and is not recorded, so any number of unnamed
        // interceptors can be added.
        if ((name!=null) && !name.equals(""))
        {
            // The check comes before any list change, so a duplicate leaves the lists untouched.
            if (names.contains(name))
            {
                throw new org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName(name);
            }

            names.add(name);
        }

        // A front insert pushes earlier ones back: adding A, then B at front, then C at the end
        // gives B, A, C, which is the order send_request runs in.
        if (at_front)
        {
            list.add(0,icpt);
            if (pmiServer != null)
                pmiServer.onInterceptorRegister(icpt); 
            // The flag goes to the same position as the interceptor so both lists stay
            // index-aligned.
            if (llist != null)
                llist.add(0,new Boolean(local));
        }
        else
        {
            list.add(icpt);
            if (pmiServer != null)
                pmiServer.onInterceptorRegister(icpt); 
            if (llist != null)
                llist.add(new Boolean(local));
        }
    }

    /**
     * Call once, after all add calls: the lists and name sets are dropped here, and the iterate
     * methods read the arrays and piCurrent set here.
     */
    public void initComplete(CurrentImpl current)
    {
        // Copy each list to an array.

        clientInterceptors = new ClientRequestInterceptor[clientList.size()];
        // The array passed in already has the list's size, so toArray fills and returns it with
        // the registration order kept.
        clientInterceptors = (ClientRequestInterceptor[])clientList.toArray(clientInterceptors);

        clientInterceptorsLocalInfo = new boolean[clientLocalInfo.size()];
        // Unboxes each flag into the parallel array and notes whether any one is local.
        for(int b = 0; b < clientLocalInfo.size(); b++) {
            boolean local = ((Boolean)clientLocalInfo.get(b)).booleanValue();
            clientInterceptorsLocalInfo[b] = local;
            if (local)
                localClientInterceptors = true;
        }   

        serverInterceptors = new ServerRequestInterceptor[serverList.size()];
        serverInterceptors = (ServerRequestInterceptor[])serverList.toArray(serverInterceptors);

        serverInterceptorsLocalInfo = new boolean[serverLocalInfo.size()];
        for(int b = 0; b < serverLocalInfo.size(); b++) {
            boolean local = ((Boolean)serverLocalInfo.get(b)).booleanValue();
            serverInterceptorsLocalInfo[b] = local;
            if (local)
                localServerInterceptors = true;
        }   


        // IOR interceptors only need the array; establish components runs them in this order.
        iorInterceptors = new IORInterceptor[iorList.size()];
        iorInterceptors =  (IORInterceptor[])iorList.toArray(iorInterceptors);

        // Null things out to free a little memory...

        iorList     = null;
        // Once these are null, the add methods can no longer be used.
        serverList  = null;
        clientList  = null;

        iorNames    = null;
        serverNames = null;
        clientNames = null;

        clientLocalInfo = null;
        serverLocalInfo = null;


        // Every iterate method and both info factories use this, so none may run before
        // initComplete.
        piCurrent = current;
    }

    /**
     * False before initComplete, when the array is still null, as well as when none were
     * registered.
     */
    public boolean haveClientInterceptors()
    {
        return ((clientInterceptors != null) &&
                (clientInterceptors.length > 0));
    }

    public boolean haveServerInterceptors()
    {
        return ((serverInterceptors != null) &&
                (serverInterceptors.length > 0));
    }

    public boolean haveIORInterceptors()
    {
        return ((iorInterceptors != null) &&
                (iorInterceptors.length > 0));
    }    

    /**
     * True only if some client interceptor is marked local and the ORB has not switched local
     * interceptors off.
     */
    public boolean haveLocalClientInterceptors()
    {
        return (localClientInterceptors && !orb.noLocalInterceptors());
    }

    public boolean haveLocalServerInterceptors()
    {
        return (localServerInterceptors && !orb.noLocalInterceptors());
    }


    /**
     * Runs send_request on client interceptors from first to last and records how far it got,
     * which sets the range the reply, exception and other passes walk back over.
     */
    public void iterateSendRequest(ClientRequestInfoImpl info)
    throws org.omg.PortableInterceptor.ForwardRequest, Throwable
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateSendRequest:351");

        int i = 0;

        // Recursion depth is read before the push so it reflects the depth at which this request
        // was made.
        info.setState(STATE_SEND_REQUEST);
        info.setRecursionDepth(piCurrent.depth());

        try
        {
            // The pop in finally matches this push on every exit path, including a thrown
            // ForwardRequest.
            piCurrent.push();

            // i lives outside the loop so finally can read the index reached when the loop ended
            // or threw.
            for(i = 0; i < clientInterceptors.length; i++)
            {
                // Remote calls run every interceptor; local ones run only those marked local, and
                // none if the ORB turns local interceptors off.
                if (info.notLocal() || (!orb.noLocalInterceptors() && clientInterceptorsLocalInfo[i])) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,"iterateSendRequest:364",
                                                  "Run interceptor: " + clientInterceptors[i]);

                    // The time is reported only when the call returns, so a throwing interceptor
                    // gets no postInterceptorRun.
                    if (pmiServer != null) {
                        long start = System.currentTimeMillis();
                        clientInterceptors[i].send_request(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(clientInterceptors[i],end-start); 
                    } else {
                        clientInterceptors[i].send_request(info);
                    }
                }
            }
        }
        catch (Throwable exp)
        {
            // ThreadDeath is rethrown at once, without logging.
            if (exp instanceof ThreadDeath) 
                throw (ThreadDeath) exp;
            // A ForwardRequest is a normal redirect outcome, so it is traced only when tracing is
            // on, while other exceptions are always logged.
            if (exp instanceof org.omg.PortableInterceptor.ForwardRequest) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"iterateSendRequest:392",exp.toString());
            }
            else if (exp instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L,this,"iterateSendRequest:397",(Exception) exp);
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "iterateSendRequest:401",exp.toString(), exp);

            // Everything but ThreadDeath is rethrown after logging, so the caller sees the same
            // exception.
            throw exp;
        }
        finally
        {
            piCurrent.pop();
            // With three interceptors a full pass ends at i = 3 and stores 2; if interceptor 1
            // throws, i = 1 and 0 is stored, so only interceptor 0 gets a receive_exception or
            // receive_other.
            info.setLastIndex(i-1);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateSendRequest:413");

        return;
    }

    /**
     * Runs receive_reply in reverse from the stored last index, so only interceptors whose
     * send_request finished are called.
     */
    public void iterateReceiveReply(ClientRequestInfoImpl info) throws Throwable
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateReceiveReply:421");

        int i = 0;

        info.setState(STATE_RECEIVE_REPLY);

        try
        {
            piCurrent.push();

            // When the stored index is -1 the loop body never runs.
            for(i = info.getLastIndex(); i >= 0; i--)
            {
                // Same local filter as send_request, so each interceptor sees matching start and
                // end points.
                if (info.notLocal() || (!orb.noLocalInterceptors() && clientInterceptorsLocalInfo[i])) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,"iterateReceiveReply:433",
                                                  "Run interceptor: " + clientInterceptors[i]);
                    if (pmiServer != null) {
                        long start = System.currentTimeMillis();
                        clientInterceptors[i].receive_reply(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(clientInterceptors[i],end-start); 
                    } else {
                        clientInterceptors[i].receive_reply(info);
                    }
                }
            }
        }
        catch (Throwable exp)
        {
            if (exp instanceof ThreadDeath) 
                throw (ThreadDeath) exp;
            if (exp instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L,this,"iterateReceiveReply:459",(Exception) exp);
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveReply:463",exp.toString(), exp);

            throw exp;
        }
        finally
        {
            piCurrent.pop();
            // A full pass ends at i = -1 and stores -2; if interceptor 1 of 0..2 throws, 0 is
            // stored, so a following exception pass starts at interceptor 0 and skips the one that
            // threw.
            info.setLastIndex(i-1);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateReceiveReply:474");

        return;
    }


    /**
     * Same reverse walk as iterateReceiveReply but calling receive_exception; a ForwardRequest
     * from an interceptor is traced rather than logged as an error.
     */
    public void iterateReceiveException(ClientRequestInfoImpl info)
    throws org.omg.PortableInterceptor.ForwardRequest, Throwable
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateReceiveException:482");

        int i = 0;

        // The state lets the info object tell which interception point is active.
        info.setState(STATE_RECEIVE_EXCEPTION);

        try
        {
            piCurrent.push();

            for(i = info.getLastIndex(); i >= 0; i--)
            {
                if (info.notLocal() || (!orb.noLocalInterceptors() && clientInterceptorsLocalInfo[i])) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,"iterateReceiveException:494",
                                                  "Run interceptor: " + clientInterceptors[i]);
                    if (pmiServer != null) {
                        long start = System.currentTimeMillis();
                        clientInterceptors[i].receive_exception(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(clientInterceptors[i],end-start); 
                    } else {
                        clientInterceptors[i].receive_exception(info);
                    }
                }
            }
        }
        catch (Throwable exp)
        {
            if (exp instanceof ThreadDeath) 
                throw (ThreadDeath) exp;
            if (exp instanceof org.omg.PortableInterceptor.ForwardRequest) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"iterateReceiveException:522", exp.toString());
            }
            else if (exp instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L,this,"iterateReceiveException:527",
                                              (Exception) exp);
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveException:531",exp.toString(), exp);

            throw exp;
        }
        finally
        {
            piCurrent.pop();
            info.setLastIndex(i-1);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateReceiveException:543");

        return;
    }

    /**
     * Same reverse walk calling receive_other, used when the outcome is neither a reply nor an
     * exception.
     */
    public void iterateReceiveOther(ClientRequestInfoImpl info)
    throws org.omg.PortableInterceptor.ForwardRequest, Throwable
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateReceiveOther:551");

        int i = 0;

        info.setState(STATE_RECEIVE_OTHER);

        try
        {
            piCurrent.push();

            for(i = info.getLastIndex(); i >= 0; i--)
            {
                if (info.notLocal() || (!orb.noLocalInterceptors() && clientInterceptorsLocalInfo[i])) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,"iterateReceiveOther:563",
                                                  "Run interceptor: " + clientInterceptors[i]);
                    if (pmiServer != null) {
                        long start = System.currentTimeMillis();
                        clientInterceptors[i].receive_other(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(clientInterceptors[i],end-start); 
                    } else {
                        clientInterceptors[i].receive_other(info);
                    }
                }
            }
        }
        catch (Throwable exp)
        {
            if (exp instanceof ThreadDeath) 
                throw (ThreadDeath) exp;
            if (exp instanceof org.omg.PortableInterceptor.ForwardRequest) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"iterateReceiveOther:591",exp.toString());
            }
            else if (exp instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L,this,"iterateReceiveOther:596",(Exception) exp);
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveOther:600",exp.toString(), exp);

            throw exp;
        }
        finally
        {
            piCurrent.pop();
            info.setLastIndex(i-1);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateReceiveOther:612");

        return;
    }




    /**
     * Runs receive_request_service_contexts on server interceptors from first to last; the index
     * reached sets which ones later get receive_request and the send points.
     */
    public void iterateReceiveContext(ServerRequestInfoImpl info)
    throws org.omg.PortableInterceptor.ForwardRequest, Throwable
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateReceiveContext:625");

        int i = 0;

        info.setState(STATE_RECEIVE_CONTEXT);

        try
        {
            piCurrent.push();

            // Runs forward like send_request on the client side.
            for(i = 0; i < serverInterceptors.length; i++)
            {
                if (info.notLocal() || (!orb.noLocalInterceptors() && serverInterceptorsLocalInfo[i]))  {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,"iterateReceiveContext:637",
                                                  "Run interceptor: " + serverInterceptors[i]);
                    if (pmiServer != null) {
                        long start = System.currentTimeMillis();
                        serverInterceptors[i].receive_request_service_contexts(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(serverInterceptors[i],end-start); 
                    } else {
                        serverInterceptors[i].receive_request_service_contexts(info);
                    }
                }
            }
        }
        catch (Throwable exp)
        {
            if (exp instanceof ThreadDeath) 
                throw (ThreadDeath) exp;
            if (exp instanceof org.omg.PortableInterceptor.ForwardRequest) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"iterateReceiveContext:665",exp.toString());
            }
            else if (exp instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L,this,"iterateReceiveContext:670",(Exception) exp);
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveContext:674",exp.toString(), exp);

            throw exp;
        }
        finally
        {
            piCurrent.pop();
            // A full pass over three interceptors stores 2; if interceptor 2 throws, 1 is stored,
            // so only 0 and 1 take part afterwards.
            info.setLastIndex(i-1);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateReceiveContext:686");

        return;
    }

    /**
     * Calls receive_request on interceptors 0 through the last index stored by
     * iterateReceiveContext, so it must run after that method.
     */
    public void iterateReceiveRequest(ServerRequestInfoImpl info)
    throws org.omg.PortableInterceptor.ForwardRequest, Throwable
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateReceiveRequest:694");

        int i = 0;

        // No push and no finally here, so slot changes made by these interceptors remain in the
        // current.
        info.setState(STATE_RECEIVE_REQUEST);

        try
        {
            //
            // NB: Not pushing current for this one, since it is used
            // primarily to set up current data for the servant to use,
            // and any changes made by this interceptor are therefore
            // here to stay...
            //

            for(i = 0; i <= info.getLastIndex(); i++)
            {
                // With a stored index of 1 this runs interceptors 0 and 1 only, even if more are
                // registered.
                if (info.notLocal() || (!orb.noLocalInterceptors() && serverInterceptorsLocalInfo[i])) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,"iterateReceiveRequest:708",
                                                  "Run interceptor: " + serverInterceptors[i]);
                    if (pmiServer != null) {
                        long start = System.currentTimeMillis();
                        serverInterceptors[i].receive_request(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(serverInterceptors[i],end-start); 
                    } else {
                        serverInterceptors[i].receive_request(info);
                    }
                }
            }
        }
        catch (Throwable exp)
        {
            if (exp instanceof ThreadDeath) 
                throw (ThreadDeath) exp;
            if (exp instanceof org.omg.PortableInterceptor.ForwardRequest) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"iterateReceiveRequest:736",exp.toString());
            }
            else if (exp instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L,this,"iterateReceiveRequest:741",(Exception) exp);
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveRequest:745",exp.toString(), exp);

            // The last index is not updated, so the send passes still start from the index stored
            // by iterateReceiveContext even when receive_request throws midway.
            throw exp;
        }

        // No finally/pop for this one...

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateReceiveRequest:753");

        return;
    }


    /**
     * Calls send_reply in reverse from the stored last index; unlike the client passes it does not
     * push or pop the current.
     */
    public void iterateSendReply(ServerRequestInfoImpl info)
    throws Throwable
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateSendReply:761");

        int i = 0;

        info.setState(STATE_SEND_REPLY);

        try
        {
            // Starts at the index left by iterateReceiveContext, or by an earlier send pass that
            // stopped on an exception.
            for(i = info.getLastIndex(); i >= 0; i--)
            {
                if (info.notLocal() || (!orb.noLocalInterceptors() && serverInterceptorsLocalInfo[i])) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,"iterateSendReply:773",
                                                  "Run interceptor: " + serverInterceptors[i]);
                    if (pmiServer != null) {
                        long start = System.currentTimeMillis();
                        serverInterceptors[i].send_reply(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(serverInterceptors[i],end-start); 
                    } else {
                        serverInterceptors[i].send_reply(info);
                    }
                }
            }
        }
        catch (Throwable exp)
        {
            if (exp instanceof ThreadDeath) 
                throw (ThreadDeath) exp;
            if (exp instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L,this,"iterateSendReply:799",(Exception) exp);
            else
                ORBRas.orbTrcLogger.trace(4104L,this,"iterateSendReply:803",exp.toString(), exp);

            throw exp;
        }
        finally
        {
            // No "pop" (no "push") for this one.
            info.setLastIndex(i-1);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateSendReply:813");

        return;
    }

    /**
     * Calls send_exception in reverse; if an interceptor throws, the stored index moves below it,
     * so a later send pass skips it and those already done.
     */
    public void iterateSendException(ServerRequestInfoImpl info)
    throws org.omg.PortableInterceptor.ForwardRequest, Throwable
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateSendException:821");

        int i = 0;

        info.setState(STATE_SEND_EXCEPTION);

        try
        {
            for(i = info.getLastIndex(); i >= 0; i--)
            {
                if (info.notLocal() || (!orb.noLocalInterceptors() && serverInterceptorsLocalInfo[i])) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,"iterateSendException:832",
                                                  "Run interceptor: " + serverInterceptors[i]);
                    if (pmiServer != null) {
                        long start = System.currentTimeMillis();
                        serverInterceptors[i].send_exception(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(serverInterceptors[i],end-start); 
                    } else {
                        serverInterceptors[i].send_exception(info);
                    }
                }
            }
        }
        catch (Throwable exp)
        {
            if (exp instanceof ThreadDeath) 
                throw (ThreadDeath) exp;
            if (exp instanceof org.omg.PortableInterceptor.ForwardRequest) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"iterateSendException:860",exp.toString());
            }
            else if (exp instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L,this,"iterateSendException:865",(Exception) exp);
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "iterateSendException:869",exp.toString(), exp);

            throw exp;
        }
        finally
        {
            // No "pop" (no "push") for this one.
            info.setLastIndex(i-1);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateSendException:880");

        return;
    }

    /**
     * Calls send_other in reverse, with the same last-index handling as the other send passes.
     */
    public void iterateSendOther(ServerRequestInfoImpl info)
    throws org.omg.PortableInterceptor.ForwardRequest, Throwable
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateSendOther:888");

        int i = 0;

        info.setState(STATE_SEND_OTHER);

        try
        {
            for(i = info.getLastIndex(); i >= 0; i--)
            {
                if (info.notLocal() || (!orb.noLocalInterceptors() && serverInterceptorsLocalInfo[i])) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,"iterateSendOther:899",
                                                  "Run interceptor: " + serverInterceptors[i]);
                    if (pmiServer != null) {
                        long start = System.currentTimeMillis();
                        serverInterceptors[i].send_other(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun(serverInterceptors[i],end-start); 
                    } else {
                        serverInterceptors[i].send_other(info);
                    }
                }
            }
        }
        catch (Throwable exp)
        {
            if (exp instanceof ThreadDeath) 
                throw (ThreadDeath) exp;
            if (exp instanceof org.omg.PortableInterceptor.ForwardRequest) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"iterateSendOther:927",exp.toString());
            }
            else if (exp instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L,this,"iterateSendOther:932",(Exception) exp);
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "iterateSendOther:936",exp.toString(), exp);

            throw exp;
        }
        finally
        {
            // No "pop" (no "push") for this one.
            info.setLastIndex(i-1);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateSendOther:947");

        return;
    }



    /**
     * Runs establish_components on every IOR interceptor in registration order, with no local
     * filter and no last index.
     */
    public void iterateEstablishComponents(IORInfoImpl info)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,"iterateEstablishComponents:955");

        try
        {
            // The first Exception ends the loop, so later IOR interceptors are skipped for this
            // info; Errors are not caught.
            for(int i = 0; i < iorInterceptors.length; i++)
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,"iterateEstablishComponents:962",
                                              "Run interceptor: " + iorInterceptors[i]);
                if (pmiServer != null) {
                    long start = System.currentTimeMillis();
                    iorInterceptors[i].establish_components(info);
                    long end = System.currentTimeMillis();
                    pmiServer.postInterceptorRun(iorInterceptors[i],end-start); 
                } else {
                    iorInterceptors[i].establish_components(info);
                }
            }
        }
        catch (Exception exp)
        {
            // The exception is logged and not rethrown, so the caller goes on with whatever
            // components were set up.
            ORBRas.orbTrcLogger.exception(4104L,this,"iterateEstablishComponents:984",exp);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,"iterateEstablishComponents:990");

        return;
    }



    // Info creation...

    public ClientRequestInfoImpl createClientInfo(Request request,
                                                  RequestMessage message,
                                                  ClientDelegate delegate,
                                                  org.omg.CORBA.Object target,
                                                  org.omg.CORBA.Request dii,
                                                  Object profile_obj,
                                                  boolean locato)
    {
        // Request data is handed over unchanged; locato goes to the info object.
        ClientRequestInfoImpl info = new ClientRequestInfoImpl(orb,request,message,
                                                               delegate,target,profile_obj,locato);

        // Parameters are copied from the DII request only when one is given.
        if (dii != null)
            info.setParameters(dii);

        // The client info gets piCurrent.peek(), while server info gets piCurrent.empty().
        info.setRequestCurrent(piCurrent.peek());
        return info;
    }

    public ServerRequestInfoImpl createServerInfo(Request request,
                                                  RequestMessage message,
                                                  Object connection,
                                                  boolean locato)
    {
        ServerRequestInfoImpl info = new ServerRequestInfoImpl(orb,request,message,
                                                               connection,locato);

        // Server info starts from piCurrent.empty() rather than the caller's current.
        info.setRequestCurrent(piCurrent.empty());

        return info;
    }


    /**
     * Only builds the info object; iterateEstablishComponents is what runs the IOR interceptors on
     * it.
     */
    public IORInfoImpl createIORInfo(Profile profile,Object profile_obj)
    {
        return new IORInfoImpl(orb,profile,profile_obj);
    }


    /**
     * Passes the slot values straight to piCurrent.set; needs initComplete to have stored
     * piCurrent.
     */
    public void setThreadCurrent(org.omg.CORBA.Any[] the_slots)
    {
        piCurrent.set(the_slots);
    }



    // Interceptor states...

    public static final int STATE_NOTHING          = 0;

    /**
     * Values passed to setState on the shared init info and on request info to mark the active
     * interception point.
     */
    public static final int STATE_PRE_INIT         = 1;
    public static final int STATE_POST_INIT        = 2;

    /**
     * Client-side points; the iterate methods shown set all but STATE_SEND_POLL.
     */
    public static final int STATE_SEND_REQUEST     = 3;
    public static final int STATE_SEND_POLL        = 4;
    public static final int STATE_RECEIVE_REPLY    = 5;
    public static final int STATE_RECEIVE_EXCEPTION = 6;
    public static final int STATE_RECEIVE_OTHER    = 7;

    /**
     * Server-side points, set by the server iterate methods.
     */
    public static final int STATE_RECEIVE_CONTEXT  = 8;
    public static final int STATE_RECEIVE_REQUEST  = 9;
    public static final int STATE_SEND_REPLY       = 10;
    public static final int STATE_SEND_EXCEPTION   = 11;
    public static final int STATE_SEND_OTHER       = 12;

    // getNextSlotId/getMaxSlots state:

    private int maxSlotId = 0;

    /**
     * Post-increment: the first call returns 0, the next 1, and so on, so ids are dense from zero.
     */
    public int getNextSlotId()
    {
        return maxSlotId++;
    }

    /**
     * After three getNextSlotId calls this returns 3, which is the number of ids handed out.
     */
    public int getMaxSlots()
    {
        return maxSlotId;
    }


    // PICurrent implementation:

    private CurrentImpl piCurrent;

    /**
     * Null until initComplete has stored it.
     */
    public CurrentImpl getPICurrent()
    {
        return piCurrent;
    }    

}
