/*
 * Registers portable interceptors while the ORB initializes, then runs them at each client, server
 * and IOR interception point. Start-up goes in order: runPreInit loads ORBInitializer classes by
 * name and calls pre_init, runPostInit calls post_init on those that succeeded, and the add
 * methods fill per-kind lists while initializers run. initComplete then turns those lists into
 * arrays and stores the PI Current, and every iterate and create method reads only those arrays
 * and that Current. Client send_request and the server receive_request_service_contexts point walk
 * forward and record the last index reached in the info object; the reply, exception and other
 * points walk back from that index. When a PMI plugin was obtained, each interceptor call is timed
 * and reported to it.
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

import org.omg.CORBA.Any;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**************************************************************************
 *
 * InterceptorManager
 * This class manages the registration of Interceptors and
 * the execution of Interception Points.
 */
public class InterceptorManager {

  /**
   * Source of the PMI plugin and of the noLocalInterceptors switch that the local checks and every
   * iterate loop consult; it must be non-null for those methods.
   */
  private ORB		orb;

  /**
   * Set by initComplete when at least one client interceptor was added with localInfo true; false
   * until then.
   */
  private boolean	localClientInterceptors = false;
  /**
   * Server counterpart of localClientInterceptors, also set only in initComplete.
   */
  private boolean	localServerInterceptors = false;

  /**
   * Stays null unless pmiInit finds a plugin on the ORB; every timing and registration call is
   * skipped while it is null.
   */
  private PMIPlugin	pmiServer;

  /**
   * State codes passed to setState on the init info and request info objects so they know which
   * point is running; within this class getORBInitInfo sets 1 and 2 and the iterate methods set 3
   * and 5 through 12.
   */
  public static final int STATE_NOTHING = 0;
  public static final int STATE_PRE_INIT = 1;
  public static final int STATE_POST_INIT = 2;
  public static final int STATE_SEND_REQUEST = 3;
  public static final int STATE_SEND_POLL = 4;
  public static final int STATE_RECEIVE_REPLY = 5;
  public static final int STATE_RECEIVE_EXCEPTION = 6;
  public static final int STATE_RECEIVE_OTHER = 7;
  public static final int STATE_RECEIVE_CONTEXT = 8;
  public static final int STATE_RECEIVE_REQUEST = 9;
  public static final int STATE_SEND_REPLY = 10;
  public static final int STATE_SEND_EXCEPTION = 11;
  public static final int STATE_SEND_OTHER = 12;

  /**
   * Construct an InterceptorManager.
   */
  public InterceptorManager(ORB orb)
  {
      // The ORB is only stored here; the PMI plugin is fetched later by pmiInit.
      this.orb = orb;
  }

  /**
   * Initialize PMI information.
   */
  public void pmiInit() {
    if (orb != null) {
      // A null ORB leaves pmiServer null, which turns off all PMI timing and registration.
      pmiServer = orb.getPMIServer();
    }
  }

  /**
   * Run pre_init() method on all ORBInitializers given.  If any of the
   * classes named in the list cannot be found, this is only traced.
   */
  public List runPreInit(List initializers) {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "runPreInit:127");

    // Fetches the PMI plugin before any pre_init runs, because initializers register interceptors
    // from pre_init and addInterceptor only reports to PMI if pmiServer is already set.
    pmiInit();

    ORBInitializer init;
    List initializerList = new ArrayList();

    // Each entry must be a String class name; the cast sits outside the try, so a non-String entry
    // throws ClassCastException out of this method and stops the loop.
    for (int i=0; i < initializers.size(); i++) {

      String intializer_class = (String)initializers.get(i);

      try {

        if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.trace(4112L, this, "runPreInit:139", "Run initializer: " + intializer_class);

        // Loads the class with no codebase and no class loader hint, creates it with its
        // no-argument constructor and casts it; a failure in loading, construction or casting
        // drops only this entry.
        init = (ORBInitializer) Util.loadClass(intializer_class, null, null).newInstance();

        // Each initializer receives the shared ORBInitInfo, set to the pre-init state, and is
        // added to the result only if pre_init returns normally, so runPostInit never calls
        // post_init on an initializer whose pre_init failed.
        init.pre_init(getORBInitInfo(STATE_PRE_INIT));
        initializerList.add(init);
      }
      catch (java.lang.ClassNotFoundException cnfe) {
        // this is an expected exception, ignore it
        if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.trace(4104L, this, "runPreInit:149", cnfe.toString());
      }
      catch (Exception ex) {
        // print a stack trace for other types of exceptions
        ORBRas.orbTrcLogger.exception(4104L, this, "runPreInit:156", ex);
      }
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "runPreInit:163");

    // Successful initializers in their input order; pass this list to runPostInit.
    return initializerList;
  }

  /**
   * Run post_init() method on all ORBInitializers given.
   */
  public void runPostInit(List initializerList) {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "runPostInit:172");

    ORBInitializer init;
    // Each element must be an ORBInitializer, as runPreInit returns; the cast is outside the try,
    // so any other element type ends the loop with ClassCastException.
    for (int i=0; i < initializerList.size(); i++) {
      init = (ORBInitializer)initializerList.get(i);
      try {
        if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.trace(4112L, this, "runPostInit:180", "Run initializer: " + init.getClass().getName());
        // A failing post_init is logged and the loop moves on, so one bad initializer does not
        // stop the others.
        init.post_init(getORBInitInfo(STATE_POST_INIT));

      }
      catch (Exception ex) {
        ORBRas.orbTrcLogger.exception(4104L, this, "runPostInit:188", ex);
      }
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "runPostInit:195");
  }

  // Returns an ORBInitInfo object that contains all the methods needed
  // in order to support portable interceptors for ORB Initilizers only.
  private ORBInitInfoImpl orbInitInfo=null;
  /**
   * Creates the ORBInitInfoImpl on first use and reuses it, so pre_init and post_init calls all
   * get the same object with its state switched to the current phase.
   */
  private ORBInitInfo getORBInitInfo(int when) {
    if (orbInitInfo == null) {
      orbInitInfo = new ORBInitInfoImpl(orb,this);
    }
    orbInitInfo.setState(when);

    return orbInitInfo;
  }

  // For registering client or server interceptors, we keep a list of
  // what is presently registered; retrieving the array form of this
  // is inefficient at each interception point.
  private List clientList = new ArrayList();
  /**
   * Boolean localInfo flags kept parallel to clientList: entry i belongs to interceptor i, and
   * both lists are kept in step on every insert.
   */
  private List clientLocalInfo = new ArrayList();
  /**
   * Non-empty client interceptor names already registered, used to raise DuplicateName.
   */
  private Set clientNames = new HashSet();

  /**
   * Server lists and name set, kept in step exactly as the client ones are.
   */
  private List serverList = new ArrayList();
  private List serverLocalInfo = new ArrayList();
  private Set serverNames = new HashSet();

  // The IOR Interceptors and their names
  private List iorList = new ArrayList();
  /**
   * IOR interceptors keep names but no localInfo flags, since addIORInterceptor passes a null
   * local list.
   */
  private Set iorNames = new HashSet();

  // At init completion, create an array for each interceptor type
  // from the list.  Thereafter only use the array.
  private ClientRequestInterceptor[] clientInterceptors = null;
  /**
   * Filled from clientLocalInfo by initComplete; index i tells whether clientInterceptors[i] also
   * runs for local calls.
   */
  private boolean[] clientInterceptorsLocalInfo = null;

  /**
   * Server arrays built by initComplete; null before it runs.
   */
  private ServerRequestInterceptor[] serverInterceptors = null;
  private boolean[] serverInterceptorsLocalInfo = null;

  /**
   * Built by initComplete; iterateEstablishComponents walks it in index order.
   */
  private IORInterceptor[] iorInterceptors = null;

  // The PI Current object, set at init completion.
  private CurrentImpl piCurrent;


  /**
   * Add a new client interceptor.
   */
  public void addClientInterceptor(ClientRequestInterceptor interceptor, boolean addFirst, boolean localInfo)
    throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
  {
    // addFirst puts the interceptor ahead of those already registered, so it runs first on forward
    // points and last on backward ones.
    addInterceptor(interceptor, addFirst, clientList, clientLocalInfo, clientNames, localInfo);
  }

  /**
   * Add a new server interceptor.
   */
  public void addServerInterceptor(ServerRequestInterceptor interceptor, boolean addFirst, boolean localInfo)
    throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
  {
    // Same as addClientInterceptor, but on the server list, flags and name set.
    addInterceptor(interceptor, addFirst, serverList, serverLocalInfo, serverNames, localInfo);
  }

  /**
   * Add a new IOR interceptor.
   */
  public void addIORInterceptor(IORInterceptor interceptor, boolean addFirst)
    throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
  {
    // IOR interceptors have no local flag; false is passed only to satisfy the shared helper.
    addInterceptor(interceptor, addFirst, iorList, null, iorNames, false);
  }

  // Add interceptor to one of the above list based on the type of the passed
  // interceptor.  the list is either a server, client, or ior list.
  private void addInterceptor(Interceptor interceptor, boolean addFirst, List list, List localList, Set names, boolean localInfo)
    throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
  {
    // Null or empty names skip the duplicate check and are never recorded, so any number of
    // unnamed interceptors can be added.
    String interceptorName = interceptor.name();
    if (interceptorName != null && !interceptorName.equals(""))
     {
        if (names.contains(interceptorName))
           throw new DuplicateName(interceptorName);
        else
           names.add(interceptorName);
     }
   
    // Example: adding A, then B with addFirst, then C without it gives [B, A, C]; the flag list is
    // inserted at the same position each time so indices still match.
    if (addFirst) {
      list.add(0,interceptor);

      // Register the interceptor with PMI
      if (pmiServer != null) {
        // The interceptor is reported to PMI when it is added, whatever its position.
        pmiServer.onInterceptorRegister(interceptor);
      }

      if (localList != null) {
        localList.add(0, new Boolean(localInfo));
      }
    }
    else {
      list.add(interceptor);

      // Register the interceptor with PMI
      if (pmiServer != null) {
        pmiServer.onInterceptorRegister(interceptor);
      }

      if (localList != null) {
        localList.add( new Boolean(localInfo));
      }
    }
  }

  /**
   * Called once all calls to the add methods above
   * (addServerInterceptor, addClientInterceptor,
   * and addIORInterceptor) have been completed.
   */
  public void initComplete(CurrentImpl piCurrent) {

    // At interceptor interception time, switch from lists to arrays.
    // This way we just access the array instead of having to convert
    // the list to an array at the given interception point.

    clientInterceptors = new ClientRequestInterceptor[clientList.size()];
    // toArray fills the presized array; after this the lists are no longer read.
    clientInterceptors = (ClientRequestInterceptor[])clientList.toArray(clientInterceptors);
    clientInterceptorsLocalInfo = new boolean[clientLocalInfo.size()];
    // Copies each flag into the primitive array and raises localClientInterceptors when any flag
    // is true.
    for (int i=0; i<clientLocalInfo.size(); i++) {
      boolean val = ((Boolean)clientLocalInfo.get(i)).booleanValue();
      clientInterceptorsLocalInfo[i] = val;
      if (val == true) {
        localClientInterceptors = true;
      }
    }

    // Same conversion for server interceptors and their local flags.
    serverInterceptors = new ServerRequestInterceptor[serverList.size()];
    serverInterceptors = (ServerRequestInterceptor[])serverList.toArray(serverInterceptors);
    serverInterceptorsLocalInfo = new boolean[serverLocalInfo.size()];
    for (int i=0; i<serverLocalInfo.size(); i++) {
      boolean val = ((Boolean)serverLocalInfo.get(i)).booleanValue();
      serverInterceptorsLocalInfo[i] = val;
      if (val == true) {
        localServerInterceptors = true;
      }
    }

    // IOR interceptors have no flags, so only the array is built.
    iorInterceptors = new IORInterceptor[iorList.size()];
    iorInterceptors = (IORInterceptor[])iorList.toArray(iorInterceptors);

    // Free memory.
    iorList = null;
    serverList = null;
    clientList = null;
    iorNames = null;
    serverNames = null;
    clientNames = null;
    serverLocalInfo = null;
    clientLocalInfo = null;

    // Every iterate and create method that touches piCurrent needs this set first; calling them
    // before initComplete throws NullPointerException.
    this.piCurrent = piCurrent;
  }


    /**
     * Efficiency Hash: Client usage
     */
    public boolean haveClientInterceptors() {
        // False both before initComplete, while the array is still null, and when no client
        // interceptor was added.
        return ((clientInterceptors != null) &&
                (clientInterceptors.length > 0));
    }


  /**
   * Efficiency Hash: Server usage
   */
  public boolean haveServerInterceptors() {
    // False before initComplete or when no server interceptor was added.
    return ((serverInterceptors != null) &&
            (serverInterceptors.length > 0));
  }

  /**
   * Efficiency Hash: IOR usage
   */
  public boolean haveIORInterceptors() {
    // False before initComplete or when no IOR interceptor was added.
    return ((iorInterceptors != null) &&
            (iorInterceptors.length > 0));
  }


  /**
   * Efficiency Hash: Local client
   */
  public boolean haveLocalClientInterceptors() {
    // True only if some client interceptor asked for local calls and the ORB has not turned local
    // interceptors off.
    return ((localClientInterceptors == true) &&
            (orb.noLocalInterceptors() == false));
  }

  /**
   * Efficiency Hash: Local server
   */
  public boolean haveLocalServerInterceptors() {
    // Server form of the same two-part test.
    return ((localServerInterceptors == true) &&
            (orb.noLocalInterceptors() == false));
  }

  /**
   * Iterate and run all the client interceptors for the
   * "send_request" point.
   */
  public void iterateSendRequest(ClientRequestInfoImpl info)
    throws ForwardRequest, Throwable
  {
    if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateSendRequest:357");
    }

    int i=0;

    // The state tells the info object which interception point is active.
    info.setState(STATE_SEND_REQUEST);

    // Record the current recursion depth
    info.setRecursionDepth(piCurrent.depth());

    try {
      // Push runs before any interceptor and pop runs in the finally, so the Current stack stays
      // balanced even when an interceptor throws.
      piCurrent.push();
      for (i=0; i < clientInterceptors.length; i++) {
        // Remote calls run every interceptor; local calls run only interceptors flagged for local
        // use, and none while the ORB disables local interceptors. The flag array is read only for
        // local calls.
        if (info.notLocal() || 
            (orb.noLocalInterceptors() == false &&
             clientInterceptorsLocalInfo[i] == true)) {

          if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "iterateSendRequest:370", "Run interceptor: " + clientInterceptors[i]);
          }
          if (pmiServer != null) {
            // Times the call in milliseconds; if send_request throws, no time is reported for that
            // interceptor.
            long startTime = System.currentTimeMillis();
            clientInterceptors[i].send_request(info);
            long endTime = System.currentTimeMillis();
            pmiServer.postInterceptorRun(clientInterceptors[i], endTime-startTime);
          } else {
            clientInterceptors[i].send_request(info);
          }

        }
      }  
    }
    catch (Throwable error) {

      // Re-throw ThreadDeath
      if (error instanceof ThreadDeath) {
        // ThreadDeath is rethrown before any logging.
        throw (ThreadDeath) error;
      }

      // A ForwardRequest is traced only when tracing is on; other Exceptions are always logged as
      // exceptions and Errors are traced, then all are rethrown unchanged.
      if (error instanceof ForwardRequest) {

            if (ORBRas.isTrcLogging)
              ORBRas.orbTrcLogger.trace(4112L, this, "iterateSendRequest:398", error.toString());
      }
      else if (error instanceof Exception) {
        // Print stack trace for bug
        ORBRas.orbTrcLogger.exception(4104L, this, "iterateSendRequest:403", (Exception)error);
      }
      else {
            ORBRas.orbTrcLogger.trace(4104L, this, "iterateSendRequest:407", error.toString(),error);
      }
      throw error;
    }
    finally {
      piCurrent.pop();
      // i is the index reached, so lastIndex marks the last interceptor whose send_request
      // completed. With three interceptors that all succeed i ends at 3 and lastIndex is 2; if
      // interceptor 1 throws, lastIndex is 0, so only interceptor 0 gets the later reply point.
      info.setLastIndex(i - 1);
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateSendRequest:419");
  }

  /**
   * Iterate and run all the client interceptors for the
   * "receive_reply" point.
   */
  public void iterateReceiveReply(ClientRequestInfoImpl info)
    throws Throwable
  {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateReceiveReply:427");

    int i = 0;

    // receive_reply does not declare ForwardRequest, so any Exception raised here is logged as an
    // exception and rethrown.
    info.setState(STATE_RECEIVE_REPLY);
    try {
      piCurrent.push();
      // Walks backward from the index recorded by send_request. Example: lastIndex 2 runs 2, 1, 0;
      // the loop ends with i at -1, so the finally stores -2 and a later reply point on the same
      // info runs nothing.
      for (i = info.getLastIndex(); i >= 0; i--) {
        if (info.notLocal() || 
            (orb.noLocalInterceptors() == false && 
             clientInterceptorsLocalInfo[i] == true)) {

         if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "iterateReceiveReply:439", "Run interceptor: " + clientInterceptors[i]);
         }
         if (pmiServer != null) {
           long startTime = System.currentTimeMillis();
           clientInterceptors[i].receive_reply(info);
           long endTime = System.currentTimeMillis();
           pmiServer.postInterceptorRun(clientInterceptors[i], endTime-startTime);
         } else {
           clientInterceptors[i].receive_reply(info);
         }

        }
      }
    }
    catch (Throwable error) {

      // Re-throw ThreadDeath
      if (error instanceof ThreadDeath) {
        throw (ThreadDeath) error;
      }

      // Every Exception, a ForwardRequest included, takes the exception log path here.
      if (error instanceof Exception) {
        //Print stack trace for debugging
        ORBRas.orbTrcLogger.exception(4104L, this, "iterateReceiveReply:465", (Exception)error);
      }
      else {
            ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveReply:469", error.toString(),error);
      }
      throw error;
    }
    finally {
      piCurrent.pop();
      // If interceptor k throws, lastIndex becomes k-1, so a later receive_exception skips k and
      // starts below it.
      info.setLastIndex(i - 1);
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateReceiveReply:480");
  }

  /**
   * Iterate and run all the client interceptors for the
   * "receive_exception" point.
   */
  public void iterateReceiveException(ClientRequestInfoImpl info)
    throws ForwardRequest, Throwable
  {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateReceiveException:488");

    int i = 0;

    // Runs in reverse over the interceptors whose send_request completed, as recorded in
    // lastIndex.
    info.setState(STATE_RECEIVE_EXCEPTION);
    try {
      piCurrent.push();
      // The loop start, filter and lastIndex update match iterateReceiveReply; only the
      // interceptor method differs.
      for (i = info.getLastIndex(); i >= 0; i--) {
        if (info.notLocal() || 
            (orb.noLocalInterceptors() == false && 
             clientInterceptorsLocalInfo[i] == true)) {

          if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "iterateReceiveException:500", "Run interceptor: " + clientInterceptors[i]);
          }
          if (pmiServer != null) {
            long startTime = System.currentTimeMillis();
            clientInterceptors[i].receive_exception(info);
            long endTime = System.currentTimeMillis();
            pmiServer.postInterceptorRun(clientInterceptors[i], endTime-startTime);
           } else {
            clientInterceptors[i].receive_exception(info);
          }

        }
      }
    }
    catch (Throwable error) {

      // Re-throw ThreadDeath
      if (error instanceof ThreadDeath) {
        throw (ThreadDeath) error;
      }

      // A ForwardRequest raised by receive_exception is traced and rethrown so the caller can
      // redirect the request.
      if (error instanceof ForwardRequest) {

            if (ORBRas.isTrcLogging)
              ORBRas.orbTrcLogger.trace(4112L, this, "iterateReceiveException:528", error.toString());
      }
      else if (error instanceof Exception) {

        // Print stack trace for debugging
        ORBRas.orbTrcLogger.exception(4104L, this, "iterateReceiveException:533", (Exception)error);
      }
      else {
            ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveException:537", error.toString(),error);
      }
      throw error;
    }
    finally {
      piCurrent.pop();
      // After a full pass i is -1 and lastIndex becomes -2; after a throw at k it becomes k-1.
      info.setLastIndex(i - 1);
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateReceiveException:549");
  }

  /**
   * Iterate and run all the client interceptors for the
   * "receive_other" point.
   */
  public void iterateReceiveOther(ClientRequestInfoImpl info)
    throws ForwardRequest, Throwable
  {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateReceiveOther:557");

    int i = 0;

    // Same reverse walk from lastIndex as the other client receive points.
    info.setState(STATE_RECEIVE_OTHER);
    try {
      piCurrent.push();
      for (i = info.getLastIndex(); i >= 0; i--) {
        if (info.notLocal() || 
            (orb.noLocalInterceptors() == false && 
             clientInterceptorsLocalInfo[i] == true)) {

          if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "iterateReceiveOther:569", "Run interceptor: " + clientInterceptors[i]);
          }
          if (pmiServer != null) {
            long startTime = System.currentTimeMillis();
            clientInterceptors[i].receive_other(info);
            long endTime = System.currentTimeMillis();
            pmiServer.postInterceptorRun(clientInterceptors[i], endTime-startTime);
          } else {
            clientInterceptors[i].receive_other(info);
          }

        }
      }
    }
    catch (Throwable error) {

      // Re-throw ThreadDeath
      if (error instanceof ThreadDeath) {
        throw (ThreadDeath) error;
      }

      // ForwardRequest is traced only when tracing is on; all errors are still rethrown.
      if (error instanceof ForwardRequest) {

        if (ORBRas.isTrcLogging)
              ORBRas.orbTrcLogger.trace(4112L, this, "iterateReceiveOther:597", error.toString());
      }
      else if (error instanceof Exception) {

        // Print stack trace for debugging
        ORBRas.orbTrcLogger.exception(4104L, this, "iterateReceiveOther:602", (Exception)error);
      }
      else {
            ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveOther:606", error.toString(),error);
      }
      throw error;
    }
    finally {
      piCurrent.pop();
      // Stores one below the index reached, so an interceptor that threw is not called again on
      // this request.
      info.setLastIndex(i - 1);
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateReceiveOther:618");
  }

  /**
   * Iterate and run all the server interceptors for the
   * "receive_request_service_contexts" point.
   */
  public void iterateReceiveContext(ServerRequestInfoImpl info)
    throws ForwardRequest, Throwable
  {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateReceiveContext:631");

    int i=0;

    // First server point; it starts at index 0 and sets lastIndex that all later server points
    // rely on.
    info.setState(STATE_RECEIVE_CONTEXT);
    try {
      piCurrent.push();
      // Uses the same local filter as the client loops, with the server flag array.
      for (i=0; i < serverInterceptors.length; i++) {
        if (info.notLocal() || 
            (orb.noLocalInterceptors() == false && 
             serverInterceptorsLocalInfo[i] == true)) {

          if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "iterateReceiveContext:643", "Run interceptor: " + serverInterceptors[i]);
          }
          if (pmiServer != null) {
            long startTime = System.currentTimeMillis();
            serverInterceptors[i].receive_request_service_contexts(info);
            long endTime = System.currentTimeMillis();
            pmiServer.postInterceptorRun(serverInterceptors[i], endTime-startTime);
          } else {
            serverInterceptors[i].receive_request_service_contexts(info);
          }

        }
      } 
    }
    catch (Throwable error) {

      // Re-throw ThreadDeath
      if (error instanceof ThreadDeath) {
        throw (ThreadDeath) error;
      }

      // Logging follows the client pattern: ForwardRequest traced, other Exceptions logged, Errors
      // traced, then rethrown.
      if (error instanceof ForwardRequest) {

            if (ORBRas.isTrcLogging)
              ORBRas.orbTrcLogger.trace(4112L, this, "iterateReceiveContext:671", error.toString());
      }
      else if (error instanceof Exception) {

        // Print stack trace for debugging
        ORBRas.orbTrcLogger.exception(4104L, this, "iterateReceiveContext:676", (Exception)error);
      }
      else {
            ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveContext:680", error.toString(),error);
      }

      // Re-throw exception
      throw error;

    }
    finally {
      piCurrent.pop();
      // After a full pass lastIndex is length-1; after a throw at k it is k-1, so receive_request
      // and the send points reach only interceptors whose receive_request_service_contexts
      // completed.
      info.setLastIndex(i - 1);
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateReceiveContext:692");
  }

  /**
   * Iterate and run all the server interceptors for the
   * "receive_request" point.
   */
  public void iterateReceiveRequest(ServerRequestInfoImpl info)
    throws ForwardRequest, Throwable
  {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateReceiveRequest:700");

    int i = 0;

    // Unlike the other request points, this one neither pushes nor pops the PI Current.
    info.setState(STATE_RECEIVE_REQUEST);

    try {
      // Walks forward up to and including the lastIndex set by iterateReceiveContext; with no
      // finally, lastIndex is left unchanged, so the send points start from that same index even
      // if an interceptor here throws.
      for (i=0; i <= info.getLastIndex(); i++) {
        if (info.notLocal() || 
            (orb.noLocalInterceptors() == false && 
             serverInterceptorsLocalInfo[i] == true)) {

          if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "iterateReceiveRequest:714", "Run interceptor: " + serverInterceptors[i]);
          }
          if (pmiServer != null) {
            long startTime = System.currentTimeMillis();
            serverInterceptors[i].receive_request(info);
            long endTime = System.currentTimeMillis();
            pmiServer.postInterceptorRun(serverInterceptors[i], endTime-startTime);
          } else {
            serverInterceptors[i].receive_request(info);
          }

        }
      } 
    }
    catch (Throwable error) {

      // Re-throw ThreadDeath
      if (error instanceof ThreadDeath) {
        throw (ThreadDeath) error;
      }

      // ForwardRequest traced and rethrown like the other points.
      if (error instanceof ForwardRequest) {

            if (ORBRas.isTrcLogging)
              ORBRas.orbTrcLogger.trace(4112L, this, "iterateReceiveRequest:742", error.toString());
      }
      else if (error instanceof Exception) {

        // Print stack trace for debugging
        ORBRas.orbTrcLogger.exception(4104L, this, "iterateReceiveRequest:747", (Exception)error);
      }
      else {
            ORBRas.orbTrcLogger.trace(4104L, this, "iterateReceiveRequest:751", error.toString(),error);
      }

      // Re-throw exception
      throw error;

    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateReceiveRequest:759");
  }

  /**
   * Iterate and run all the server interceptors for the
   * "send_reply" point.
   */
  public void iterateSendReply(ServerRequestInfoImpl info)
    throws Throwable
  {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateSendReply:767");

    int i = 0;

    // Server send points run without touching the PI Current stack.
    info.setState(STATE_SEND_REPLY);

    try {
      // Walks backward from lastIndex; for five interceptors that all passed the earlier points it
      // runs 4 through 0.
      for (i = info.getLastIndex(); i >= 0; i--) {
        if (info.notLocal() || 
            (orb.noLocalInterceptors() == false && 
             serverInterceptorsLocalInfo[i] == true)) {

          if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "iterateSendReply:779", "Run interceptor: " + serverInterceptors[i]);
          }

          if (pmiServer != null) {
            long startTime = System.currentTimeMillis();
            serverInterceptors[i].send_reply(info);
            long endTime = System.currentTimeMillis();
            pmiServer.postInterceptorRun(serverInterceptors[i], endTime-startTime);
          } else {
            serverInterceptors[i].send_reply(info);
          }

        }
      }
    }
    catch (Throwable error) {

      // Re-throw ThreadDeath
      if (error instanceof ThreadDeath) {
        throw (ThreadDeath) error;
      }

      // send_reply does not declare ForwardRequest, so every Exception takes the exception log
      // path.
      if (error instanceof Exception) {

        // Print stack trace for debugging
        ORBRas.orbTrcLogger.exception(4104L, this, "iterateSendReply:805", (Exception)error);
      }
      else {
            ORBRas.orbTrcLogger.trace(4104L, this, "iterateSendReply:809", error.toString(),error);
      }
      throw error;
    }
    finally {
      // After a full pass lastIndex is -2; after a throw at k it is k-1, so a following
      // send_exception starts below the interceptor that failed.
      info.setLastIndex(i - 1);
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateSendReply:819");
  }

  /**
   * Iterate and run all the server interceptors for the
   * "send_exception" point.
   */
  public void iterateSendException(ServerRequestInfoImpl info)
    throws ForwardRequest, Throwable
  {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateSendException:827");

    int i = 0;

    info.setState(STATE_SEND_EXCEPTION);
    try {
      // Same reverse walk and filter as iterateSendReply.
      for (i = info.getLastIndex(); i >= 0; i--) {
        if (info.notLocal() || 
            (orb.noLocalInterceptors() == false && 
             serverInterceptorsLocalInfo[i] == true)) {

          if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "iterateSendException:838", "Run interceptor: " + serverInterceptors[i]);
          }
          if (pmiServer != null) {
            long startTime = System.currentTimeMillis();
            serverInterceptors[i].send_exception(info);
            long endTime = System.currentTimeMillis();
            pmiServer.postInterceptorRun(serverInterceptors[i], endTime-startTime);
          } else {
            serverInterceptors[i].send_exception(info);
          }
        }
      } 
    }
    catch (Throwable error) {

      // Re-throw ThreadDeath
      if (error instanceof ThreadDeath) {
        throw (ThreadDeath) error;
      }

      // A ForwardRequest from send_exception is traced and rethrown.
      if (error instanceof ForwardRequest) {

        if (ORBRas.isTrcLogging)
              ORBRas.orbTrcLogger.trace(4112L, this, "iterateSendException:866", error.toString());
      }
      else if (error instanceof Exception) {

        // Print stack trace for debugging
        ORBRas.orbTrcLogger.exception(4104L, this, "iterateSendException:871", (Exception)error);
      }
      else {
            ORBRas.orbTrcLogger.trace(4104L, this, "iterateSendException:875", error.toString(),error);
      }
      throw error;
    }
    finally {
      // Keeps lastIndex one below the point reached so an interceptor is not run twice.
      info.setLastIndex(i - 1);
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateSendException:886");
  }

  /**
   * Iterate and run all the server interceptors for the
   * "send_other" point.
   */
  public void iterateSendOther(ServerRequestInfoImpl info)
    throws ForwardRequest, Throwable
  {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateSendOther:894");

    int i = 0;

    info.setState(STATE_SEND_OTHER);

    try {
      // Same reverse walk and filter as the other server send points.
      for (i = info.getLastIndex(); i >= 0; i--) {
        if (info.notLocal() || 
            (orb.noLocalInterceptors() == false && 
             serverInterceptorsLocalInfo[i] == true)) {

          if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "iterateSendOther:905", "Run interceptor: " + serverInterceptors[i]);
          }
          if (pmiServer != null) {
            long startTime = System.currentTimeMillis();
            serverInterceptors[i].send_other(info);
            long endTime = System.currentTimeMillis();
            pmiServer.postInterceptorRun(serverInterceptors[i], endTime-startTime);
          } else {
            serverInterceptors[i].send_other(info);
          }
        }
      } 
    }
    catch (Throwable error) {

      // Re-throw ThreadDeath
      if (error instanceof ThreadDeath) {
        throw (ThreadDeath) error;
      }

      // ForwardRequest traced only when tracing is on, then rethrown with everything else.
      if (error instanceof ForwardRequest) {

        if (ORBRas.isTrcLogging)
              ORBRas.orbTrcLogger.trace(4112L, this, "iterateSendOther:933", error.toString());
      }
      else if (error instanceof Exception) {

        // Print stack trace for debugging
        ORBRas.orbTrcLogger.exception(4104L, this, "iterateSendOther:938", (Exception)error);
      }
      else {
            ORBRas.orbTrcLogger.trace(4104L, this, "iterateSendOther:942", error.toString(),error);
      }
      throw error;
    }
    finally {
      // Updated the same way as in iterateSendException.
      info.setLastIndex(i - 1);
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateSendOther:953");
  }

  /**
   * Iterate and run all the IOR interceptors for the
   * "establish_components" point.
   */
  public void iterateEstablishComponents(IORInfoImpl info)
  {
    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.entry(4100L, this, "iterateEstablishComponents:961");

    try {
      // Every IOR interceptor runs in registration order; there is no local filter here.
      for (int i=0; i < iorInterceptors.length; i++) {
        if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "iterateEstablishComponents:968", "Run interceptor: " + iorInterceptors[i]);
        }

        // Times each establish_components call in milliseconds when PMI is active.
        if (pmiServer != null) {
          long startTime = System.currentTimeMillis();
          iorInterceptors[i].establish_components(info);
          long endTime = System.currentTimeMillis();
          pmiServer.postInterceptorRun(iorInterceptors[i], endTime-startTime);
        } else {
          iorInterceptors[i].establish_components(info);
        }
      }
    }
    catch (Exception ex) {
      // Print stack trace for debugging
      ORBRas.orbTrcLogger.exception(4104L, this, "iterateEstablishComponents:990", ex);
    }

    if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.exit(4100L, this, "iterateEstablishComponents:996");
  }

  /**
   * Create an ClientRequestInfoImpl for the client interceptor
   * interception points.
   */
  public ClientRequestInfoImpl createClientInfo(
                                    Request request,
                                    RequestMessage message,
                                    ClientDelegate delegate,
                                    org.omg.CORBA.Object target,
                                    org.omg.CORBA.Request dynRequest,
                                    Object contract,
                                    boolean notLocal)
  {
      // The notLocal flag set here is what every client iterate loop checks to decide whether
      // non-local interceptors are skipped.
      ClientRequestInfoImpl info = new ClientRequestInfoImpl(orb,
                                                             request,
                                                             message,
                                                             delegate,
                                                             target,
                                                             contract,
                                                             notLocal);

      // Parameters from a dynamic request are attached only when one is given; for other calls
      // dynRequest is null and this step is skipped.
      if (dynRequest != null) {
          info.setParameters(dynRequest);
      }
      // The client info is given what peek returns on the PI Current, so it must be created after
      // initComplete.
      info.setRequestCurrent(piCurrent.peek());

      return info;
  }

  /**
   * Create a ServerRequestInfoImpl for the server interceptor
   * interception points.
   */
  public ServerRequestInfoImpl createServerInfo(Request request,
    RequestMessage message, Object contract, boolean notLocal)
  {
      ServerRequestInfoImpl info =
          new ServerRequestInfoImpl(orb, request, message, contract, notLocal);
      // The server info is given what piCurrent.empty returns instead of peek; this also needs
      // initComplete to have run.
      info.setRequestCurrent(piCurrent.empty());

      return info;
  }

  /**
   * Create an IORInfoImpl for the server IOR interceptor
   * interception points.
   */
  public IORInfoImpl createIORInfo(Profile profile, Object contract)
  {
      // No PI Current is involved, so this can be called at any time.
      return new IORInfoImpl(orb, profile, contract);
  }

  /**
   * Sets data into the thread current.
   */
  public void setThreadCurrent(Any[] array) {
    // Hands the array straight to the PI Current; fails with NullPointerException before
    // initComplete.
    piCurrent.set(array);
  }

  // A count of the slots allocated so far.
  private int maxSlotId = 0;

  /**
   * Get the next available slot id.
   */
  public int getNextSlotId() {
    // Post-increment hands out ids from 0: three calls return 0, 1 and 2 and leave the count at 3.
    return maxSlotId++;
  }

  /**
   * Get the max number of slots available.
   */
  public int getMaxSlots() {
    // The number of ids handed out so far, which is one more than the highest id returned.
    return maxSlotId;
  }

  /**
   * Return the PICurrent object.
   */
  public CurrentImpl getPICurrent() {
    // Null until initComplete has run.
    return piCurrent;
  }
}
