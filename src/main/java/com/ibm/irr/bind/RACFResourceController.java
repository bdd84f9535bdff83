/*
 * Turns bind requests for users, groups, resource and dataset profiles, access permits,
 * connections and special operations into security manager commands, and reports each outcome as
 * completion, return and reason codes on the request. init builds the collaborators, checks that
 * the security subsystem is up and that the caller has authority; prepareUpdate validates a
 * request and may replace it with a rewritten child request; checkPerformUpdate checks
 * preconditions; commonUpdate and commonUndoUpdate then issue, or only log in simulation, the
 * define/alter or delete command. The phases share ivRequestParms and a set of existence flags,
 * and checkObjectExistence resets and refills those flags. Callers read the flags right after that
 * call. init must run first, because every other phase uses the objects it creates.
 */
package com.ibm.irr.bind;

import com.ibm.cim.bind.CimManagedObject;
import com.ibm.cim.bind.CimResourceController;
import com.ibm.cim.bind.schema.CimValueFolder;
import com.ibm.cim.bind.schema.CimValueFolderBasic;
import com.ibm.cim.bind.schema.CimValueFolderRecord;
import com.ibm.cim.bindscheduler.CimRequest;
import com.ibm.cim.common.CimException;
import com.ibm.cim.host.CimJava;
import com.ibm.cim.util.CimExtendedTrace;
import com.ibm.cim.util.CimKeywordValue;
import com.ibm.cim.util.CimMessage;
import com.ibm.cim.util.CimMessageHandler;
import com.ibm.cim.util.CimTrace;

/**
 * Depends on state inherited from CimResourceController: ivSupporterObject for logging, return
 * info and child requests; ivLDAPAccess and ivSchema; ivHistoryManager for requests pending on a
 * managed object; and the static cvTrace.
 */
public class RACFResourceController extends CimResourceController {

    private static String ivCopyright = "\nLicensed Materials - Property of IBM\n5694-A01\n(C) Copyright IBM Corp. 2000. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or\ndisclosure restricted by GSA ADP Schedule Contract with IBM\nCorp.\n";

  //-----------------------------------------------------------------
  // Constants
  //-----------------------------------------------------------------
  private static String CLASS = "RACFResourceController";

  //-----------------------------------------------------------------
  // Members
  //-----------------------------------------------------------------
  private static int cvNumReq;                       // number of generated requests
  /**
   * Turns object names and command parameters into command text; checkUserAuthorization,
   * checkObjectExistence and the build*Command methods all get their command strings from it.
   */
  private RACFCommandBuilder     ivCommandBuilder; // command builder
  /**
   * Runs command text on behalf of ivUserID and writes the result into ivCommandOutput; only
   * commonUpdate and commonUndoUpdate test the boolean it returns.
   */
  private RACFResourceAccess     ivResourceAccess; // resource accessor
  /**
   * One output buffer reused by every command. Each issueCommand overwrites it, so its query
   * methods describe only the most recent command and must be read before the next one is issued.
   */
  private RACFCommandOutput      ivCommandOutput;  // command output
  /**
   * Reused across calls. actualizeRequestParms reloads it from the current request, and
   * finalizeRequestParms, checkPerformUpdate and commonUpdate then change its execution mode,
   * resource or dataset in place.
   */
  private RACFBindRequestParms   ivRequestParms;   // Bind request parms
  /**
   * Built in init from the LDAP access and the persistent configuration; isUpdateAllowed and
   * isDeletionAllowed gate every update and undo phase.
   */
  private RACFPolicies           ivPolicies;       // policies
  /**
   * Built in init with the same builder, accessor and output objects as this controller, so its
   * commands write into the same shared output buffer.
   */
  private RACFPrimeData          ivRefreshData;    // RACF refresh data
  private boolean                ivRefreshRequired;// true if refresh
                                                     // data is changed
  private CimMessageHandler      ivMessageHandler; // message handler
  /**
   * Computed once in init and only while the security manager is active. In every other case it
   * stays false, so each later phase that tests it treats the caller as lacking authority.
   */
  private boolean                ivUserIsAuthorized; // true if user has
                                                       // problem authority
  private boolean                ivRACFActive;     // false if RACF not
                                                     // active
  private String                 ivUserID;         // user ID
  /**
   * This flag and the ones below hold the result of the most recent checkObjectExistence call, for
   * whichever parms it was given; a caller that needs them for a different object must call it
   * again first.
   */
  private boolean                ivObjectExists;   // true if object
                                                     // exists
  private boolean                ivGenericExists;  // true if generic
                                                     // profile exists (valid
                                                     // only for resources
                                                     // and datasets)
  private String                 ivGenericProfile; // name of generic
                                                     // profile (valid
                                                     // only for resources
                                                     // and datasets)
  private boolean                ivAccessedObjectExists; // true if 
                                                     // accessed profile exists
                                                     // (valid only for access)
  private boolean                ivAccessedGenericExists; // true if 
                                                     // accessed generic profile 
                                                     // exists (valid only for 
                                                     // access)
  private String                 ivAccessedGenericProfile; // name of generic
                                                     // accessed profile (valid 
                                                     // only for access)
  private boolean                ivClassExists;    // true if class for
                                                     // a resources or the
                                                     // DATASET class for a
                                                     // dataset (or access) exists
  private boolean                ivRefUserExists;  // true if the referenced
                                                     // user exists (relevant 
                                                     // for groups, connections and access)
  private boolean                ivRefGroupExists; // true if the referenced
                                                     // group exists (relevant 
                                                     // for users, connections and access)

  //-----------------------------------------------------------------
  public int simulateInstantiate()
  //-----------------------------------------------------------------
  throws CimException
  {
    // Only emits a trace and returns 0; no command is built or issued.
    if (CimExtendedTrace.cvTrcLvl) cvTrace.information("simuateInstantiate() is faked in simulation!",
      CLASS, "simulateInstantiate");
    return 0;
  }

  //-----------------------------------------------------------------
  public int simulateUndoInstantiate()
  //-----------------------------------------------------------------
  throws CimException
  {
    // Like simulateInstantiate, this returns 0 after an optional trace and has no other effect.
    if (CimExtendedTrace.cvTrcLvl) cvTrace.information("simulateUndoInstantiate() is faked in simulation!",
      CLASS, "simulateUndoInstantiate");
    return 0;
  }

  //-----------------------------------------------------------------
  public int instantiate()
  //-----------------------------------------------------------------
  throws CimException
  {
    // Returns success without touching the security database or any controller state.
    if (CimExtendedTrace.cvTrcLvl) cvTrace.information("instantiate() is faked in simulation!",
      CLASS, "instantiate");
    return 0;
  }

  //-----------------------------------------------------------------
  public int undoInstantiate()
  //-----------------------------------------------------------------
  throws CimException
  {
    // Trace-only, returning 0, the same as the other instantiate variants.
    if (CimExtendedTrace.cvTrcLvl) cvTrace.information("undoInstantiate() is faked in simulation!",
      CLASS, "undoInstantiate");
    return 0;
  }

  //-----------------------------------------------------------------
  public int setBackup()
  //-----------------------------------------------------------------
  throws CimException
  {
    // Returns 0 and takes no backup; restoreBackup accordingly has nothing to restore.
    if (CimExtendedTrace.cvTrcLvl) cvTrace.information("setBackup() is faked in simulation!",
      CLASS, "setBackup");
    return 0;
  }

  //-----------------------------------------------------------------
  public int restoreBackup()
  //-----------------------------------------------------------------
  throws CimException
  {
    // Trace-only and returns 0; no state is read or changed.
    if (CimExtendedTrace.cvTrcLvl) cvTrace.information("restoreBackup is faked in simulation!",
      CLASS, "restoreBackup");
    return 0;
  }

  //-----------------------------------------------------------------
  public int checkCommitUpdate(CimRequest pRequest)
  //-----------------------------------------------------------------
    throws CimException
  {
    if (CimExtendedTrace.cvTrcLvl) cvTrace.information("RACFResourceController.checkCommitUpdate faked!");
 
    // Sets fixed return info on the request with first argument 18 and zero codes;
    // checkCommitUpdate, simulateCommitUpdate and commitUpdate differ only in this first value
    // (18, 17, 16).
    pRequest.setReturnInfo(18,0,0,0,"");
    return (0);
  }

  //-----------------------------------------------------------------
  public int simulateCommitUpdate(CimRequest pRequest)
  //-----------------------------------------------------------------
    throws CimException
  {
    if (CimExtendedTrace.cvTrcLvl) cvTrace.information("RACFResourceController.simulateCommitUpdate faked!");
 
    // Same as checkCommitUpdate except that the first argument passed is 17; nothing is simulated.
    pRequest.setReturnInfo(17,0,0,0,"");
    return (0);
  }
 
  //-----------------------------------------------------------------
  public int commitUpdate(CimRequest pRequest)
  //-----------------------------------------------------------------
    throws CimException
  {
    if (CimExtendedTrace.cvTrcLvl) cvTrace.information("RACFResourceController.commitUpdate faked!");
 
    // The first argument here, 16, matches the function value given to the DEMO_COMMIT_BIND and
    // DEMO_COMMIT_UNBIND child requests that commonUpdate and commonUndoUpdate add.
    pRequest.setReturnInfo(16,0,0,0,"");
    return (0);
  }
 

  //-----------------------------------------------------------------
  public void init() throws CimException
  //-----------------------------------------------------------------
  {
    String methodName;

    methodName = "init()";
    // Written to standard error on every call, whatever the trace level.
    System.err.println("RACFResourceController.init() entered");	
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall(null, true, CLASS, methodName);
    
    try {
      // Upper-cased once here; the same value goes to the resource accessor, the authorization
      // check and the not-authorized messages.
      ivUserID = CimJava.getUserId().toUpperCase();
      // Created before anything that can throw, because every catch block below needs it to build
      // its message.
      ivMessageHandler = new CimMessageHandler("RACFMessages", "com.ibm.irr.nls", super.ivSupporterObject.getNls());
      ivCommandBuilder = new RACFCommandBuilder();
      ivResourceAccess = new RACFResourceAccess(ivUserID);
      ivCommandOutput = new RACFCommandOutput();
      ivRequestParms = new RACFBindRequestParms();
      System.err.println("RACFResourceController.init() ivLDAPAccess="+super.ivLDAPAccess);	
      // The policies and the refresh data both read the same LDAP access and persistent
      // configuration from the supporter.
      ivPolicies = new RACFPolicies(super.ivLDAPAccess, 
        super.ivSupporterObject.getPersistentConfiguration());
      ivRefreshData = new RACFPrimeData(super.ivLDAPAccess, 
        super.ivSupporterObject.getPersistentConfiguration(), 
        ivCommandBuilder, ivResourceAccess, ivCommandOutput);
      ivRefreshRequired = false;
      // This first command asks the security manager for its status; the output object then
      // answers both whether it is active and whether its subsystem is running.
      String cmd = ivCommandBuilder.checkSecurityManager();
      ivResourceAccess.issueCommand(cmd, ivCommandOutput);
      ivRACFActive = ivCommandOutput.isRACFActive();
      // A missing subsystem makes init fail with IRRY020, with the product label and the reason
      // code as fill-ins. An inactive but running security manager only leaves ivRACFActive false,
      // and prepareUpdate later reports that case as ignored with reason 25.
      if(!ivCommandOutput.isRACFSubsystemActive()) {
    	String[] fillIns = new String[2];
    	fillIns[0] = "Security Server (RACF)";
    	fillIns[1] = String.valueOf(ivCommandOutput.getReasonCode());
    	throw new CimException(ivMessageHandler.getCimMessage("IRRY020", fillIns));
      }
      // Reset first, so that when the security manager is inactive no authorization command is
      // issued and the flag stays false.
      ivUserIsAuthorized = false;
      if(ivRACFActive) {
        ivUserIsAuthorized = checkUserAuthorization(ivUserID);
      }
    } catch(RACFInternalError ex1) {
      // The detailed error is logged first. The caller then gets the generic IRRY010 message, or,
      // if that lookup itself fails, the message carried by the lookup exception, so a
      // CimException is thrown either way.
      ex1.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex1);
      CimMessage msg = null;
      try {
        msg = ivMessageHandler.getCimMessage("IRRY010", null);
      } catch(CimException ex) { msg = ex.getCimMessage(); }
      throw new CimException(msg);
    } catch(RACFInconsistentOutput ex2) {
      // Handled the same way as an internal error: log the details, then throw IRRY010.
      ex2.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex2);
      CimMessage msg = null;
      try {
        msg = ivMessageHandler.getCimMessage("IRRY010", null);
      } catch(CimException ex) { msg = ex.getCimMessage(); }
      throw new CimException(msg);
    } catch(java.lang.UnsatisfiedLinkError ex1) {
      // libirryciml is not loaded - we throw now CimException
      String[] fillIns = new String[2];
      // Fill-ins for IRRY001 are the native library file name and the directory it is looked for
      // in.
      fillIns[0] = "libirryciml.so";
      fillIns[1] = "/usr/lpp/cim/plugin";
      CimMessage msg = null;
      try {
        msg = ivMessageHandler.getCimMessage("IRRY001", fillIns);
      } catch(CimException ex) { msg = ex.getCimMessage(); }
      throw new CimException(msg);
    }

    // Reached only when no exception was thrown above.
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall(null, false, CLASS, methodName);
  }

  //-----------------------------------------------------------------
  static CimExtendedTrace getExtendedTrace() { return cvTrace; }

  //-----------------------------------------------------------------
  public String getSharedResourceID(CimManagedObject mo) throws CimException
  //-----------------------------------------------------------------
  {
    String methodName;
    String resourceID;

    methodName = "getSharedResourceID()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall(null, true, CLASS, methodName);

    // Fixed value, independent of the managed object, so every object maps to one shared resource.
    resourceID = "RACF.SHARED.DB";

    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall(
      "Shared resource ID: "+resourceID, false, CLASS, methodName);
    return resourceID;
  }

  //-----------------------------------------------------------------
  public CimValueFolder[] getActualValue(CimManagedObject mo)
  //-----------------------------------------------------------------
  throws CimException
  {
    CimValueFolder[] vf;
    String methodName;

    methodName = "getActualValue()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Managed object ID: "+mo.getString(), 
      true, CLASS, methodName);

    try {
      String moName = mo.getGlobalName();
      // Always one element, holding the record folder created for this object's type.
      vf = new CimValueFolder[1];
      // The managed object's global name selects the folder type in the schema, and the result is
      // cast to a record, so that name must denote a record type.
      CimValueFolderRecord fo = (CimValueFolderRecord)super.ivSchema.createValueFolder(moName);
      // Special operations get the folder as created, with no exists element filled in.
      if(false == moName.equals("SPECIAL_OPERATION")) {
        CimValueFolderBasic exists = (CimValueFolderBasic)fo.getElementByName("exists");
        // A fresh parms object built from the managed object, so ivRequestParms of an update in
        // progress is left alone; the shared existence flags are still overwritten.
        RACFBindRequestParms reqParms = new RACFBindRequestParms(mo);
        // Without authority no command is run, and exists is reported as false whether or not the
        // object is there.
        ivObjectExists = false;
        if(ivUserIsAuthorized) {
          checkObjectExistence(reqParms);
        }
        // Stored as the strings true and false; commonUndoUpdate reads an element of the same name
        // from the history manager's folder and treats anything other than false as existing.
        if(true == ivObjectExists) {
          exists.setValue("true");
        }
        else {
          exists.setValue("false");
        }
      }
      vf[0] = fo;
    } catch(RACFInternalError ex1) {
      ex1.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex1);
      vf = null;
      CimMessage msg = null;
      try {
        msg = ivMessageHandler.getCimMessage("IRRY010", null);
      } catch(CimException ex) { msg = ex.getCimMessage(); }
      throw new CimException(msg);
    } catch(RACFInconsistentOutput ex2) {
      ex2.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex2);
      vf = null;
      CimMessage msg = null;
      try {
        msg = ivMessageHandler.getCimMessage("IRRY010", null);
      } catch(CimException ex) { msg = ex.getCimMessage(); }
      throw new CimException(msg);
    }

    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Value folder", false, CLASS, methodName);
    return vf;
  }

  //-----------------------------------------------------------------
  public int refresh() throws CimException
  //-----------------------------------------------------------------
  {
    int cc   = 0;
    int rc   = 0;
    int rsn  = 0;
    // Refresh performs no command and sets no state; it only reports success with codes 0, 0, 0 to
    // the supporter.
    String strSime = "TASK SUCCESSFULLY COMPLETED";

    String methodName = "refresh()";
    System.err.println("RACFResourceController.refresh() entered");	
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall(null, true, CLASS, methodName);

    super.ivSupporterObject.setReturnInfo(cc, rc, rsn, strSime);
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    return cc;
  }

  //-----------------------------------------------------------------
  public int prepareUpdate(CimRequest pRequest)
  //-----------------------------------------------------------------
  throws CimException
  {
    int cc   = 0;
    int rc   = 0;
    int rsn  = 0;
    String strSime = "TASK SUCCESSFULLY COMPLETED";
    // rewrite means the request has already been decided and later checks are skipped; rewritten
    // means a child request was added. Neither starts true.
    boolean rewrite        = false;
    boolean rewritten      = false;
    // The before and after snapshots start equal and empty, so they only differ if the rewrite
    // block below fills them.
    String origRequest = "";
    String rewriteRequestStr = "";
    String origResourceName = "";
    String rewritedResourceName = "";
    String methodName = "prepareUpdate()";
    System.err.println("RACFResourceController.prepareUpdate() entered");	
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall(null, true, CLASS, methodName);

    try {
      // The shared parms object is reloaded from this request before any check reads it.
      ivRequestParms.actualizeRequestParms(pRequest);
      // Any nonzero result fails the request with cc 1, rc 12, reason 33. A result of 332 selects
      // message IRRY036 and every other nonzero value selects IRRY035; for example, 332 logs
      // IRRY036 with the value and keyword the parser flagged.
      int reqParmsRc = ivRequestParms.checkSyntax();
      if(0 != reqParmsRc) {
        cc  = 1;
        rc  = 12;
        rsn = 33;
        strSime = "ERROR/REQUEST_SYNTAX_ERROR";
        String key = "IRRY035";
        if(332 == reqParmsRc) {
          key = "IRRY036";
        }
        logMessage(key, ivRequestParms.toString(false),
          ivRequestParms.valueInError(), ivRequestParms.keywordInError(), null, pRequest);
        rewrite = true;
      }
      // Tested only when syntax passed. The message carries the define command that would have
      // been issued, built from the just loaded parms.
      if(false == ivRACFActive && false == rewrite) {
        cc  = 4;
        rc  = 0;
        rsn = 25;
        strSime = "IGNORED/RACF_NOT_ACTIVE";
        logMessage("IRRY031", ivRequestParms.toString(false), buildDefineCommand(), null, null, pRequest);
        rewrite = true;
      }
      // Execution mode IGNORE ends the request with cc 4 and reason 14, but only if no earlier
      // check already decided it.
      if(ivRequestParms.execMode().equals("IGNORE") && false == rewrite) {
        cc  = 4;
        rc  = 0;
        rsn = 14;
        strSime = "IGNORED/EXECMODE_IGNORE";
        logMessage("IRRY032", ivRequestParms.toString(false), null, null, null, pRequest);
        rewrite = true;
      }
      // A no-update policy stops all further work but sets no codes and logs nothing, so the
      // request ends with cc 0 and the success text.
      if(false == ivPolicies.isUpdateAllowed()) {
        rewrite = true;
      }
      // Order decides which outcome wins. For example, an inactive security manager with execMode
      // IGNORE reports only reason 25, because rewrite is already true when the IGNORE check runs.
      if(false == ivUserIsAuthorized && false == rewrite) {
        cc  = 1;
        rc  = 12;
        rsn = 24;
        strSime = "NO_EVALUATION/NOT_AUTHORIZED";
        logMessage("IRRY038", ivRequestParms.toString(false), 
          "Security Server (RACF)", ivUserID, null, pRequest);
        rewrite = true;
      }
      if(false == rewrite && false == ivRequestParms.requestedSupport().equals(
        "SPECIAL_OPERATION")) {
        // The request text and target name are captured before checkObjectExistence and
        // finalizeRequestParms can rewrite them; for ASSURE_DATASET the name compared is the
        // dataset, and for every other type it is the resource.
        origRequest = ivRequestParms.toString(true);
        origResourceName = ivRequestParms.resource();
        if(ivRequestParms.requestedSupport().equals("ASSURE_DATASET")) {
          origResourceName = ivRequestParms.dataset();
        }
        // Existence must be known before finalizing, because finalizeRequestParms resolves ASSURE,
        // ASSURE_GENERIC, ALTER_GENERIC and USE_GENERIC from these flags.
        checkObjectExistence(ivRequestParms);
        finalizeRequestParms();
        rewriteRequestStr = ivRequestParms.toString(true);
        rewritedResourceName = ivRequestParms.resource();
        if(ivRequestParms.requestedSupport().equals("ASSURE_DATASET")) {
          rewritedResourceName = ivRequestParms.dataset();
        }
      }
      // A changed request text means the request was rewritten. For example, mode ASSURE on an
      // existing user becomes ALTER: the text differs, the name does not, so the child request
      // reuses the original managed object. When a generic profile name replaced the resource, a
      // new managed object is built instead.
      if(false == origRequest.equals(rewriteRequestStr) && false == rewrite) {
        CimManagedObject moRewritten = null;
        if(origResourceName.equals(rewritedResourceName)) {
          moRewritten = (CimManagedObject)pRequest.getManagedObject();
        } else {
          moRewritten = ivRequestParms.newManagedObject(null);
        }
        CimRequest rewriteReq = createNewRequest
          (ivRequestParms, pRequest, moRewritten, true);
        // The rewritten request is attached as a child of the original request; the original
        // itself still ends with cc 0.
        super.ivSupporterObject.addChildRequest(pRequest, rewriteReq);
        rewritten = true;
        logMessage("IRRY037", origRequest, rewriteRequestStr, null, null, pRequest);
        rewrite = true;
      }
      if(false == rewritten && false == rewrite) {
        // Reached only when nothing was rewritten or decided, so the request goes ahead unchanged.
        logMessage("IRRY034", ivRequestParms.toString(true), null, null, null, pRequest);
      }
    } catch(RACFInternalError ex1) {
      // Each failure maps to cc 1, rc 12, with reason 22 for an internal error, 23 for unexpected
      // command output and 26 for a CimException such as a failed log write.
      ex1.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex1);
      cc  = 1;
      rc  = 12;
      rsn = 22;
      strSime = "ERROR/RACF_ERROR";
    } catch(RACFInconsistentOutput ex2) {
      ex2.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex2);
      cc  = 1;
      rc  = 12;
      rsn = 23;
      strSime = "ERROR/RACF_OUTPUT";
    } catch(CimException ex) {
      cc  = 1;
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex);
      super.ivSupporterObject.getSupporterLog().logAdditionalInfo(ex.getMessage());
      rc  = 12;
      rsn = 26;
      strSime = "ERROR/CIM_EXCEPTION_CAUGHT";
    }

    try {
      // The codes are attached to the request under the supporter's current function. If that
      // fails, they are logged as IRRY011 instead; that logMessage call is outside any try, so a
      // failure there reaches the caller.
      pRequest.setReturnInfo(super.ivSupporterObject.getFunction(), cc, rc, rsn, strSime);
    } catch(CimException ex) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex);
      super.ivSupporterObject.getSupporterLog().logAdditionalInfo(ex.getMessage());
      logMessage("IRRY011", Integer.toString(cc), Integer.toString(rc), Integer.toString(rsn),
        strSime, pRequest);
    }

    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    return cc;
  }

  //-----------------------------------------------------------------
  public int checkPerformUpdate(CimRequest pRequest, boolean pReUpdate, CimManagedObject oldMo)
  //-----------------------------------------------------------------
  throws CimException
  {
    String methodName = "checkPerformUpdate()";
    int cc   = 0;
    int rc   = 0;
    int rsn  = 0;
    String strSime = "TASK SUCCESSFULLY COMPLETED";
    // Set to 1 when an earlier request in the same run already targets this object. In that case a
    // DEFINE conflict is reported as reason 28 (IRRY071) instead of 27 (IRRY073).
    int actionDone = 0;
    // Any nonzero value means stop checking. The no-update policy, a special operation and every
    // failed check set it, and each later check runs only while it is 0.
    int allowUpdate = 0;

    System.err.println("RACFResourceController.checkPerformUpdate() entered");	
    if (CimExtendedTrace.cvTrcLvl) {
      String trcMsg = "ReUpdate: "+pReUpdate;
      if(null != oldMo) {
        trcMsg = trcMsg+CimTrace.getIndentString()+
          "Old managed object ID: "+oldMo.getString();
      }
      cvTrace.externalCall(trcMsg, true, CLASS, methodName);
    }

    try {
      ivRequestParms.actualizeRequestParms(pRequest);
      // Under a no-update policy every check is skipped and the request passes with cc 0.
      if(false == ivPolicies.isUpdateAllowed()) {
        allowUpdate = 1;
      }
      // Missing authority is a check failure with cc 2, rc 8, reason 24, unlike prepareUpdate,
      // which reports it as an error with cc 1.
      if(false == ivUserIsAuthorized && 0 == allowUpdate) {
        cc  = 2;
        rc  = 8;
        rsn = 24;
        strSime = "CHECK/NOT_AUTHORIZED";
        logMessage("IRRY079", ivRequestParms.toString(false), 
          "Security Server (RACF)", ivUserID, null, pRequest);
        allowUpdate = 1;
      }
      if(ivRequestParms.requestedSupport().equals("SPECIAL_OPERATION")
        && 0 == allowUpdate) {
        allowUpdate = 1;
      }
      if(0 == allowUpdate) {
        // The existence flags are refreshed for the current parms before any of the checks below
        // reads them.
        checkObjectExistence(ivRequestParms);
        CimManagedObject thisMo = (CimManagedObject)pRequest.getManagedObject();
        // More than one request pending on this managed object means an earlier request in this
        // run touches it. It is treated as existing even before it is created, so with two
        // requests on the same user, the set size is 2 and DEFINE(TENTATIVE) becomes ALTER.
        if(1 < super.ivHistoryManager.getValueRequestSetSize(thisMo)) {
          ivObjectExists = true;
          actionDone = 1;
          if(ivRequestParms.execMode().equals("DEFINE(TENTATIVE)")) {
            if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Finalizing execution mode "+
              ivRequestParms.execMode()+" with "+"ALTER"+
              " (object referenced by preceeding request)", CLASS, methodName);
            ivRequestParms.overwriteExecMode("ALTER");
          }
        } else {
          // With one or no pending request, a tentative define is resolved from the actual
          // existence found by checkObjectExistence.
          if(ivRequestParms.execMode().equals("DEFINE(TENTATIVE)")) {
            if(true == ivObjectExists) {
              if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Finalizing execution mode "+
                ivRequestParms.execMode()+" with "+"ALTER"+
                " (object not referenced by preceeding request, but created in the meantime)", CLASS, methodName);
              ivRequestParms.overwriteExecMode("ALTER");
            } else {
              if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Finalizing execution mode "+
                ivRequestParms.execMode()+" with "+"DEFINE"+
                " (object not referenced by preceeding request)", CLASS, methodName);
              ivRequestParms.overwriteExecMode("DEFINE");
            }
          }
        }
        // A re-update of the same object (no old managed object) forces ALTER whenever the object
        // exists, overriding even an explicit DEFINE.
        if(null == oldMo && true == pReUpdate && true == ivObjectExists) {
          if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting execution mode "+
            ivRequestParms.execMode()+" with "+"ALTER"+" due to re-update operation", CLASS, methodName);
          ivRequestParms.overwriteExecMode("ALTER");
        }
      }
      // Resource and access requests need their class to exist; for access in the DATASET class
      // checkObjectExistence sets ivClassExists to true without asking.
      if(0 == allowUpdate && 
        (ivRequestParms.requestedSupport().equals("ASSURE_RESOURCE") ||
         ivRequestParms.requestedSupport().equals("ASSURE_ACCESS")) &&
        false == ivClassExists) {
        cc  = 2;
        rc  = 8;
        rsn = 18;
        strSime = "CHECK/CLASS_NOTEXISTS";
        logMessage("IRRY075", ivRequestParms.toString(false),
          ivRequestParms.rclass(), null, null, pRequest);
        allowUpdate = 1;
      }
      // A connection needs both its user and its group, each either existing or pending in this
      // run. Both checks run, so if both are missing, both messages are logged and the group
      // result (reason 20) is the one returned.
      if(0 == allowUpdate && 
        ivRequestParms.requestedSupport().equals("ASSURE_CONNECTION")) {
        CimManagedObject moUser = ivRequestParms.newManagedObject("USER");
        int userRequestsPending = super.ivHistoryManager.getValueRequestSetSize(moUser);
        if(false == ivRefUserExists && 0 == userRequestsPending) {
          cc  = 2;
          rc  = 8;
          rsn = 19;
          strSime = "CHECK/NO_USER_TO_CONNECT";
          logMessage("IRRY076", ivRequestParms.toString(false),
            ivRequestParms.user(), null, null, pRequest);
          allowUpdate = 1;
        }
        CimManagedObject moGroup = ivRequestParms.newManagedObject("GROUP");
        int groupRequestsPending = super.ivHistoryManager.getValueRequestSetSize(moGroup);
        if(false == ivRefGroupExists && 0 == groupRequestsPending) {
          cc  = 2;
          rc  = 8;
          rsn = 20;
          strSime = "CHECK/NO_GROUP_TO_CONNECT";
          logMessage("IRRY077", ivRequestParms.toString(false),
            ivRequestParms.group(), null, null, pRequest);
          allowUpdate = 1;
        }
      }
      if(0 == allowUpdate && 
        ivRequestParms.requestedSupport().equals("ASSURE_ACCESS")) {
        // For access, pending requests on the permitted name as USER1 are counted first, and only
        // if there are none are those as GROUP1 counted. The check fails with reason 21 only when
        // the name exists as neither a user nor a group and nothing is pending.
        CimManagedObject moUserGroup = ivRequestParms.newManagedObject("USER1");
        int userGroupRequestsPending = 
          super.ivHistoryManager.getValueRequestSetSize(moUserGroup);
        if(0 == userGroupRequestsPending) {
          moUserGroup = ivRequestParms.newManagedObject("GROUP1");
          userGroupRequestsPending = 
            super.ivHistoryManager.getValueRequestSetSize(moUserGroup);
        }
        if(false == ivRefUserExists && false == ivRefGroupExists
          && 0 == userGroupRequestsPending) {
          cc  = 2;
          rc  = 8;
          rsn = 21;
          strSime = "CHECK/USERORGROUP_NOTEXISTS";
          logMessage("IRRY078", ivRequestParms.toString(false),
            ivRequestParms.userOrGroup(), null, null, pRequest);
          allowUpdate = 1;
        }
      }
      // With FAIL, the accessed profile must exist or be pending. The pending lookup uses a
      // DATASET managed object for the DATASET class and a RESOURCE one otherwise; a generic
      // profile covering the name does not count here.
      if(0 == allowUpdate && 
        ivRequestParms.requestedSupport().equals("ASSURE_ACCESS")
        && ivRequestParms.resourceNotExists().equals("FAIL")) {
        CimManagedObject moProfile = null;
        if(ivRequestParms.rclass().equals("DATASET")) {
          moProfile = ivRequestParms.newManagedObject("DATASET");
        }
        else {
          moProfile = ivRequestParms.newManagedObject("RESOURCE");
        }
        int profileRequestsPending = super.ivHistoryManager.getValueRequestSetSize(moProfile);
        if(false == ivAccessedObjectExists && 0 == profileRequestsPending) {
          cc  = 2;
          rc  = 8;
          rsn = 17;
          strSime = "CHECK/REF_PROFILE_NOTEXISTS";
          logMessage("IRRY072", ivRequestParms.toString(false),
            ivRequestParms.resource(), null, null, pRequest);
          allowUpdate = 1;
        }
      }
      if(0 == allowUpdate) {
        // A group with the same name as the user being defined, or a user with the same name as
        // the group, counts as an existing object, so that DEFINE is refused below.
        if(ivRequestParms.execMode().equals("DEFINE") && (
           (ivRequestParms.objectType().equals("ASSURE_USER")  && true == ivRefGroupExists) ||
           (ivRequestParms.objectType().equals("ASSURE_GROUP") && true == ivRefUserExists) 
          )) {
          ivObjectExists = true;
        }
        // A define of an existing object fails with cc 2, rc 8; the reason code depends on whether
        // actionDone marked it as an object referenced by an earlier request.
        if(ivRequestParms.execMode().equals("DEFINE") && true == ivObjectExists) {
          cc  = 2;
          rc  = 8;
          if(1 == actionDone) {
            rsn = 28;
            strSime = "CHECK/DEFINE_EXISTING_REF_OBJECT";
            logMessage("IRRY071", ivRequestParms.toString(false), null, null, null, pRequest);
          } else {
            rsn = 27;
            strSime = "CHECK/DEFINE_EXISTING_OBJECT";
            logMessage("IRRY073", ivRequestParms.toString(false), null, null, null, pRequest);
          }
          actionDone = 1;
        }
        // An ALTER of a missing object fails with reason 29. A DEFINE(TENTATIVE) cannot reach here
        // unresolved, because the mode resolution above runs first in the same block.
        if(ivRequestParms.execMode().equals("ALTER") && false == ivObjectExists) {
          cc  = 2;
          rc  = 8;
          rsn = 29;
          strSime = "CHECK/ALTER_NOTEXISTING_OBJECT";
          logMessage("IRRY074", ivRequestParms.toString(false), null, null, null, pRequest);
          actionDone = 1;
        }
      }
    } catch(RACFInternalError ex1) {
      ex1.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex1);
      cc  = 1;
      rc  = 12;
      rsn = 22;
      strSime = "ERROR/RACF_ERROR";
    } catch(RACFInconsistentOutput ex2) {
      ex2.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex2);
      cc  = 1;
      rc  = 12;
      rsn = 23;
      strSime = "ERROR/RACF_OUTPUT";
    } catch(CimException ex) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex);
      super.ivSupporterObject.getSupporterLog().logAdditionalInfo(ex.getMessage());
      cc  = 1;
      rc  = 12;
      rsn = 26;
      strSime = "ERROR/CIM_EXCEPTION_CAUGHT";
    }

    try {
      // Same return-info handling as prepareUpdate: if the codes cannot be set on the request,
      // they are logged as IRRY011 and cc is still returned.
      pRequest.setReturnInfo(super.ivSupporterObject.getFunction(), cc, rc, rsn, strSime);
    } catch(CimException ex) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex);
      super.ivSupporterObject.getSupporterLog().logAdditionalInfo(ex.getMessage());
      logMessage("IRRY011", Integer.toString(cc), Integer.toString(rc), Integer.toString(rsn),
        strSime, pRequest);
    }

    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    return cc;
  }

  //-----------------------------------------------------------------
  private int commonUpdate(
    CimRequest pRequest, boolean pReUpdate, CimManagedObject oldMo, boolean pSimulate)
  //-----------------------------------------------------------------
  throws CimException
  {
    String methodName = "commonUpdate()";
    int cc   = 0;
    int rc   = 0;
    int rsn  = 0;
    String strSime = "TASK SUCCESSFULLY COMPLETED";
    // noExecution, once true, skips command building and issuing but still lets the codes be set
    // and the commit child request be added.
    boolean bindSuccessful = false;
    boolean noExecution    = false;
    String command         = "";

    System.err.println("RACFResourceController.commonUpdate() entered");	
    if (CimExtendedTrace.cvTrcLvl) {
      // Trace text is built only when tracing is on; it lists the re-update flag, the old managed
      // object and the simulation flag.
      String trcMsg = "Reupdate: "+pReUpdate;
      if(null != oldMo) {
        trcMsg = trcMsg+CimTrace.getIndentString()+
          "Old managed object ID: "+oldMo.getString();
      }
      trcMsg = trcMsg+CimTrace.getIndentString()+"Simulate: "+pSimulate;
      cvTrace.externalCall(trcMsg, true, CLASS, methodName);
    }

    try {
      // In case of re-update we need to issue delete
      // for the previously bound object before proceeding
      if(null != oldMo && true == pReUpdate && 
         true == ivPolicies.isUpdateAllowed()) {
        if (CimExtendedTrace.cvTrcLvl) {
          cvTrace.controlFlow(
            "Entered path: Reupdate for different object", 
            "Old object will be deleted (undone) if it still exists");
        }
        // The old object's existence is checked with parms built from the old managed object. This
        // overwrites the shared flags, which is why they are checked again for the current request
        // further down.
        RACFBindRequestParms oldReqParms = new RACFBindRequestParms(oldMo);
        checkObjectExistence(oldReqParms);
        if(true == ivObjectExists) {
          // The undo request is created with pBind false, so it carries the IRRDELETE indicator.
          CimRequest undoR = createNewRequest(oldReqParms, pRequest, oldMo, false);
          // Runs nested, so the undo does not set return info on its own request. Its cc replaces
          // this method's cc, and only cc 1 is treated as failure, which then skips the update.
          cc = commonUndoUpdate(undoR, pSimulate, true);
          if(1 == cc) { // Undo failed - that's an error
            cc  = 1;
            rc  = 12;
            rsn = 32;
            strSime = "ERROR/UNDO_DURING_RE-UPDATE_FAILED";
            noExecution = true;
          }
        }
      }
      // Must come after the nested undo, which reloaded ivRequestParms from the undo request.
      ivRequestParms.actualizeRequestParms(pRequest);
      // A no-update policy means nothing runs and the result is reason 11 with message IRRY091; cc
      // is left unchanged.
      if(false == ivPolicies.isUpdateAllowed()) {
        rc  = 0;
        rsn = 11;
        strSime = "NO_EXECUTION/NOUPDATE_POLICY";
        logMessage("IRRY091", ivRequestParms.toString(false),
          "Security Server (RACF)", null, null, pRequest);
        noExecution = true;
      }
      if(false == noExecution) {
        checkObjectExistence(ivRequestParms);
        // With ACCEPT, a missing and not pending accessed profile makes the access request a no-op
        // with reason 17 and cc 0 rather than a failure.
        if(ivRequestParms.requestedSupport().equals("ASSURE_ACCESS")
            && ivRequestParms.resourceNotExists().equals("ACCEPT")) {
          CimManagedObject moProfile = null;
          if(ivRequestParms.rclass().equals("DATASET")) {
            moProfile = ivRequestParms.newManagedObject("DATASET");
          }
          else {
            moProfile = ivRequestParms.newManagedObject("RESOURCE");
          }
          int profileRequestsPending = super.ivHistoryManager.getValueRequestSetSize(moProfile);
          if(false == ivAccessedObjectExists && 0 == profileRequestsPending) {
            rsn = 17;
            strSime = "IGNORED/PROFILE_NOTEXISTS_ACCEPTED";
            logMessage("IRRY093", ivRequestParms.toString(false),
              ivRequestParms.resource(), null, null, pRequest);
            noExecution = true;
          }
        }
      }
      if(false == noExecution) {
        CimManagedObject moThis = (CimManagedObject)pRequest.getManagedObject();
        // Same pending-request rule as checkPerformUpdate. It must stay in step with it, because
        // the command chosen below depends on the resolved mode.
        int thisRequestsPending = super.ivHistoryManager.getValueRequestSetSize(moThis);
        if(1 < thisRequestsPending) {
          ivObjectExists = true;
          if(ivRequestParms.execMode().equals("DEFINE(TENTATIVE)")) {
            if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Finalizing execution mode "+
              ivRequestParms.execMode()+" with "+"ALTER"+
              " (object referenced by preceeding request)", CLASS, methodName);
            ivRequestParms.overwriteExecMode("ALTER");
          }
        } else {
          if(ivRequestParms.execMode().equals("DEFINE(TENTATIVE)")) {
            if(true == ivObjectExists) {
              if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Finalizing execution mode "+
                ivRequestParms.execMode()+" with "+"ALTER"+
                " (object not referenced by preceeding request, but created in the meantime)", CLASS, methodName);
              ivRequestParms.overwriteExecMode("ALTER");
            } else {
              if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Finalizing execution mode "+
                ivRequestParms.execMode()+" with "+"DEFINE"+
                " (object not referenced by preceeding request)", CLASS, methodName);
              ivRequestParms.overwriteExecMode("DEFINE");
            }
          }
        }
        if(null == oldMo && true == pReUpdate && true == ivObjectExists) {
          if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting execution mode "+
            ivRequestParms.execMode()+" with "+"ALTER"+" due to re-update operation on existing object", CLASS, methodName);
          ivRequestParms.overwriteExecMode("ALTER");
        }
        // Only the exact mode DEFINE builds a define command; ALTER and any other mode build an
        // alter command, and SPECIAL_OPERATION yields the same special-operation command either
        // way.
        if(ivRequestParms.execMode().equals("DEFINE")) {
          command = buildDefineCommand();
        }
        else {
          command = buildAlterCommand();
        }
      }
      // Simulation only logs the command (IRRY101) and never issues it.
      if(false == noExecution && true == pSimulate) {
        logMessage("IRRY101", command, ivRequestParms.toString(false), null, null, pRequest);
      }
      if(false == noExecution && false == pSimulate) {
        // A failed command gives cc 1, rc 12, reason 30 and logs the native, SAF and RACF return
        // codes and the reason code. It also reads entries 0 to 2 of the error messages, so the
        // output must supply at least three.
        if(false == ivResourceAccess.issueCommand(command, ivCommandOutput)) {
          cc  = 1;
          rc  = 12;
          rsn = 30;
          strSime = "ERROR/COMMAND_ERROR";
          logMessage("IRRY092", command, ivRequestParms.toString(false), null, null, pRequest);
          logMessage("IRRY014", Integer.toString(ivCommandOutput.getResultNative()),
            Integer.toString(ivCommandOutput.getSAFRC()),
            Integer.toString(ivCommandOutput.getRACFRC()),
            Integer.toString(ivCommandOutput.getReasonCode()), pRequest);
          String[] msg = ivCommandOutput.getRACFErrorMessages();
          logMessage("IRRY012", msg[0], msg[1], msg[2], null, pRequest);
        } else {
          logMessage("IRRY100", command, ivRequestParms.toString(false), null, null, pRequest);
        }
      }
    } catch(RACFInternalError ex1) {
      ex1.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex1);
      cc  = 1;
      rc  = 12;
      rsn = 22;
      strSime = "ERROR/RACF_ERROR";
    } catch(RACFInconsistentOutput ex2) {
      ex2.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex2);
      cc  = 1;
      rc  = 12;
      rsn = 23;
      strSime = "ERROR/RACF_OUTPUT";
    } catch(CimException ex) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex);
      super.ivSupporterObject.getSupporterLog().logAdditionalInfo(ex.getMessage());
      cc  = 1;
      rc  = 12;
      rsn = 26;
      strSime = "ERROR/CIM_EXCEPTION_CAUGHT";
    }

    try {
      pRequest.setReturnInfo(super.ivSupporterObject.getFunction(), cc, rc, rsn, strSime);
    } catch(CimException ex) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex);
      super.ivSupporterObject.getSupporterLog().logAdditionalInfo(ex.getMessage());
      logMessage("IRRY011", Integer.toString(cc), Integer.toString(rc), Integer.toString(rsn),
        strSime, pRequest);
    }

    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    // Outside the try. After every non-simulated run against a service other than RACFSecurity, a
    // DEMO_COMMIT_BIND child request with function 16, no keyword values and the parent's service
    // name is added, whatever cc was; an exception here reaches the caller.
    if (!pSimulate) {
      if (!pRequest.getRequestedServiceName().equals("RACFSecurity")) {
        cvNumReq++;
        CimRequest bindRequested;
        bindRequested = new CimRequest(16, "DEMO_COMMIT_BIND",pRequest.getRequestedServiceName(),"COMMIT","1.1.0",null,pRequest); 
        super.ivSupporterObject.addChildRequest(pRequest,bindRequested);   
        System.err.println("RACFResourceController.commonUpdate() created request="+bindRequested);	
      }
    }
    return cc;
  }

  //-----------------------------------------------------------------
  public int performUpdate(CimRequest pRequest, boolean pReUpdate, CimManagedObject oldMo)
  //-----------------------------------------------------------------
  throws CimException
  {
    String methodName = "performUpdate()";
    if (CimExtendedTrace.cvTrcLvl) {
      String trcMsg = "Reupdate: "+pReUpdate;
      if(null != oldMo) {
        trcMsg = trcMsg+CimTrace.getIndentString()+
          "Old managed object ID: "+oldMo.getString();
      }
      cvTrace.externalCall(trcMsg, true, CLASS, methodName);
    }
    // The real update path: commonUpdate with simulation off issues the command.
    int cc = commonUpdate(pRequest, pReUpdate, oldMo, false);
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    return cc;
  }

  //-----------------------------------------------------------------
  public int simulatePerformUpdate(
    CimRequest pRequest , boolean pReUpdate, CimManagedObject oldMo)
  //-----------------------------------------------------------------
  throws CimException
  {
    String methodName = "simulatePerformUpdate()";
    if (CimExtendedTrace.cvTrcLvl) {
      String trcMsg = "Reupdate: "+pReUpdate;
      if(null != oldMo) {
        trcMsg = trcMsg+CimTrace.getIndentString()+
          "Old managed object ID: "+oldMo.getString();
      }
      cvTrace.externalCall(trcMsg, true, CLASS, methodName);
    }
    // The same path with simulation on, so the command is built and logged but never issued.
    int cc   = commonUpdate(pRequest, pReUpdate, oldMo, true);
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    return cc;
  }

  //-----------------------------------------------------------------
  public int checkUndoUpdate(CimRequest pRequest)
  //-----------------------------------------------------------------
  throws CimException
  {
    int cc   = 0;
    int rc   = 0;
    int rsn  = 0;
    // Set when policy forbids update or deletion; the authority check is then skipped and the
    // check passes with cc 0.
    int neg  = 0;
    String strSime = "TASK SUCCESSFULLY COMPLETED";

    String methodName = "checkUndoUpdate()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall(null, true, CLASS, methodName);

    // Is update/delete allowed?
    if(false == ivPolicies.isUpdateAllowed() || 
       false == ivPolicies.isDeletionAllowed()) {
      neg = 1;
    }
    // Do we have problem authority for RACF?
    if(false == ivUserIsAuthorized && 0 == neg) {
      cc  = 2;
      rc  = 8;
      rsn = 24;
      strSime = "CHECK/NOT_AUTHORIZED";
      logMessage("IRRY141", ivRequestParms.toString(false), "Security Server (RACF)", ivUserID, null, pRequest);
    }

    try {
      pRequest.setReturnInfo(super.ivSupporterObject.getFunction(), cc, rc, rsn, strSime);
    } catch(CimException ex) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex);
      super.ivSupporterObject.getSupporterLog().logAdditionalInfo(ex.getMessage());
      logMessage("IRRY011", Integer.toString(cc), Integer.toString(rc), Integer.toString(rsn),
        strSime, pRequest);
    }

    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    return cc;
  }

  //-----------------------------------------------------------------
  private int commonUndoUpdate(CimRequest pRequest, boolean pSimulate, boolean pNested)
  //-----------------------------------------------------------------
  throws CimException
  {
    String methodName = "commonUndoUpdate()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Simulate: "+pSimulate, true, CLASS, methodName);

    int cc   = 0;
    int rc   = 0;
    int rsn  = 0;
    String strSime = "TASK SUCCESSFULLY COMPLETED";
    boolean noExecution = false;

    // Read before the try, so the history lookup below uses the managed object of the request
    // being undone.
    CimManagedObject thisMo = (CimManagedObject)pRequest.getManagedObject();
    try {
      // Loaded from the request being undone, which for a nested call is the synthetic undo
      // request built by commonUpdate.
      ivRequestParms.actualizeRequestParms(pRequest);
      if(0 == cc) {
        // take care on exists property
        CimValueFolderRecord vf = (CimValueFolderRecord)super.ivHistoryManager.getValue(thisMo);
        String existsValue = "";
        if(null != vf) { 
          CimValueFolderBasic exists = (CimValueFolderBasic)vf.getElementByName("exists");
          existsValue = exists.getValue();
          if(null == existsValue) {
            existsValue = "true"; // should never happen!
          }
        } else {
          logMessage("IRRY127", thisMo.toString(), null, null, null, pRequest);
          existsValue = "true"; // should never happen!
        }
        // An object that existed before the update is left alone: nothing runs and the result is
        // reason 16 with cc 0.
        if(existsValue.equals("true")) {
          rc  = 0;
          rsn = 16;
          strSime = "NO_EXECUTION/EXISTED_BEFORE_UPDATE";
          logMessage("IRRY123", ivRequestParms.toString(false), null, null, null, pRequest);
          noExecution = true;
        }
      }
      if(false == noExecution) {
        // Built from the just loaded parms; a SPECIAL_OPERATION request gives an empty command.
        String command = buildDeleteCommand(ivRequestParms);
        // Simulation logs the delete (IRRY131) without applying the policies, so it can report a
        // delete that a real run would refuse.
        if(pSimulate) {
          logMessage("IRRY131", command, ivRequestParms.toString(false), null, null, pRequest);
        } else {
          // Both policies are checked and each logs its own message; when both forbid, the
          // no-update result (reason 11) is the one returned.
          if(false == ivPolicies.isDeletionAllowed()) {
            rc  = 0;
            rsn = 12;
            strSime = "NO_EXECUTION/NODELETE_POLICY";
            logMessage("IRRY122", ivRequestParms.toString(false),
              "Security Server (RACF)", null, null, pRequest);
            noExecution = true;
          }
          if(false == ivPolicies.isUpdateAllowed()) {
            rc  = 0;
            rsn = 11;
            strSime = "NO_EXECUTION/NOUPDATE_POLICY";
            logMessage("IRRY121", ivRequestParms.toString(false),
              "Security Server (RACF)", null, null, pRequest);
            noExecution = true;
          }
          if(false == noExecution) {
            if(false == ivResourceAccess.issueCommand(command, ivCommandOutput)) {
              // A delete that fails only because the object is already gone counts as success with
              // reason 31; the object-type indicator tells the output parser what kind of object
              // was deleted.
              if(true == ivCommandOutput.deletedObjectDoesNotExist(
                ivRequestParms.objectIndicator(ivRequestParms.objectType()))) {
                rsn = 31;
                strSime = "SUCCESSFUL/OBJECT_ALREADY_DELETED";
                logMessage("IRRY125", ivRequestParms.toString(false), null, null, null, pRequest);
              } else {
                // Any other delete failure is an error with cc 1, rc 12, reason 30, and logs the
                // same diagnostics as a failed update.
                cc  = 1;
                rc  = 12;
                rsn = 30;
                strSime = "ERROR/COMMAND_ERROR";
                logMessage("IRRY124", command, ivRequestParms.toString(false), null, null, pRequest);
                logMessage("IRRY014", Integer.toString(ivCommandOutput.getResultNative()),
                  Integer.toString(ivCommandOutput.getSAFRC()),
                  Integer.toString(ivCommandOutput.getRACFRC()),
                  Integer.toString(ivCommandOutput.getReasonCode()), pRequest);
                String[] msg = ivCommandOutput.getRACFErrorMessages();
                logMessage("IRRY012", msg[0], msg[1], msg[2], null, pRequest);
              }
            } else {
              logMessage("IRRY130", command, ivRequestParms.toString(false), null, null, pRequest);
            }
          }
        }
      }
    } catch(RACFInternalError ex1) {
      ex1.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex1);
      cc  = 1;
      rc  = 12;
      rsn = 22;
      strSime = "ERROR/RACF_ERROR";
    } catch(RACFInconsistentOutput ex2) {
      ex2.logTheError(ivMessageHandler, super.ivSupporterObject);
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex2);
      cc  = 1;
      rc  = 12;
      rsn = 23;
      strSime = "ERROR/RACF_OUTPUT";
    } catch(CimException ex) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex);
      super.ivSupporterObject.getSupporterLog().logAdditionalInfo(ex.getMessage());
      cc  = 1;
      rc  = 12;
      rsn = 26;
      strSime = "ERROR/CIM_EXCEPTION_CAUGHT";
    }

    // When nested inside a re-update, the synthetic undo request gets no return info; the outer
    // commonUpdate sets return info on its own request.
    if(!pNested) {
      try {
        pRequest.setReturnInfo(super.ivSupporterObject.getFunction(), cc, rc, rsn, strSime);
      } catch(CimException ex) {
        if (CimExtendedTrace.cvTrcLvl) cvTrace.traceException(ex);
        super.ivSupporterObject.getSupporterLog().logAdditionalInfo(ex.getMessage());
        logMessage("IRRY011", Integer.toString(cc), Integer.toString(rc), Integer.toString(rsn),
          strSime, pRequest);
      }
    }

    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    // For non-simulated runs against any service other than RACFSecurity, a DEMO_COMMIT_UNBIND
    // child is added, even when nothing was deleted; when nested, it hangs off the synthetic undo
    // request.
    if (!pSimulate) {
      if (!pRequest.getRequestedServiceName().equals("RACFSecurity")) {
        cvNumReq++;
        CimRequest unbindRequested;
        unbindRequested = new CimRequest(16, "DEMO_COMMIT_UNBIND",pRequest.getRequestedServiceName(),"COMMIT","1.1.0",null,pRequest); 
        super.ivSupporterObject.addChildRequest(pRequest,unbindRequested);   
        System.err.println("RACFResourceController.commonUndoUpdate() created request="+unbindRequested);	
      }
    }
    return cc;
  }

  //-----------------------------------------------------------------
  public int undoUpdate(CimRequest pRequest)
  //-----------------------------------------------------------------
  throws CimException
  {
    String methodName = "undoUpdate()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall(null, true, CLASS, methodName);
    // The real undo path: not simulated and not nested, so this request gets its own return info.
    int cc = commonUndoUpdate(pRequest, false, false);
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    return cc;
  }

  //-----------------------------------------------------------------
  public int simulateUndoUpdate(CimRequest pRequest)
  //-----------------------------------------------------------------
  throws CimException
  {
    String methodName = "simlateUndoUpdate()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall(null, true, CLASS, methodName);
    // Simulated and not nested: the delete is logged, not issued, and return info is still set.
    int cc = commonUndoUpdate(pRequest, true, false);
    if (CimExtendedTrace.cvTrcLvl) cvTrace.externalCall("Completion code: "+cc, false, CLASS, methodName);
    return cc;
  }

  //-----------------------------------------------------------------
  private String buildCheckExistenceCommand(RACFBindRequestParms pRequestParms)
  //-----------------------------------------------------------------
  {
    String command;
    String methodName = "buildCheckExistenceCommand()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, true, CLASS, methodName);

    // Dispatches on objectType, not requestedSupport; any type not listed, such as a special
    // operation, gives an empty command.
    command = "";
    if (pRequestParms.objectType().equals("ASSURE_USER")) {
      command = ivCommandBuilder.checkUserExistence(pRequestParms.user());
    } else if (pRequestParms.objectType().equals("ASSURE_GROUP")) {
      command = ivCommandBuilder.checkGroupExistence(pRequestParms.group());
    } else if (pRequestParms.objectType().equals("ASSURE_RESOURCE")) {
      command = ivCommandBuilder.checkResourceExistence(pRequestParms.rclass(), pRequestParms.resource());
    } else if (pRequestParms.objectType().equals("ASSURE_DATASET")) {
      command = ivCommandBuilder.checkDatasetExistence(pRequestParms.dataset());
    } else if (pRequestParms.objectType().equals("ASSURE_ACCESS")) {
      command = ivCommandBuilder.checkAccessExistence(pRequestParms.rclass(), pRequestParms.resource());
    } else if (pRequestParms.objectType().equals("ASSURE_CONNECTION")) {
      // A connection is checked by querying its user, and checkObjectExistence then reads the
      // connection to the group from that user's output.
      command = ivCommandBuilder.checkUserExistence(pRequestParms.user());
    }
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall("Command: "+command, false, CLASS, methodName);
    return command;
  }

  //-----------------------------------------------------------------
  private String buildAlterCommand()
  //-----------------------------------------------------------------
  {
    String command;
    String methodName = "buildAlterCommand()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, true, CLASS, methodName);

    // Dispatches on requestedSupport; an unknown type gives an empty command.
    command = "";
    if (ivRequestParms.requestedSupport().equals("ASSURE_USER")) {
      command = ivCommandBuilder.alterUser(ivRequestParms.user(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_GROUP")) {
      command = ivCommandBuilder.alterGroup(ivRequestParms.group(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_RESOURCE")) {
      command = ivCommandBuilder.alterResource(ivRequestParms.rclass(), ivRequestParms.resource(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_DATASET")) {
      command = ivCommandBuilder.alterDataset(ivRequestParms.dataset(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_ACCESS")) {
      // Access and connection use a single add-or-alter builder call, so their alter command is
      // the same as their define command.
      command = ivCommandBuilder.addAlterAccess(ivRequestParms.rclass(), ivRequestParms.resource(), ivRequestParms.userOrGroup(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_CONNECTION")) {
      command = ivCommandBuilder.addAlterConnection(ivRequestParms.user(), ivRequestParms.group(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("SPECIAL_OPERATION")) {
      // A special operation passes only the command parameters; no object name is involved.
      command = ivCommandBuilder.specialOperation(ivRequestParms.commandParameters());
    }
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall("Command: "+command, false, CLASS, methodName);
    return command;
  }

  //-----------------------------------------------------------------
  private String buildDefineCommand()
  //-----------------------------------------------------------------
  {
    String command;
    String methodName = "buildDefineCommand()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, true, CLASS, methodName);

    // Mirrors buildAlterCommand except for users, groups, resources and datasets, which get add
    // commands instead of alter commands.
    command = "";
    if (ivRequestParms.requestedSupport().equals("ASSURE_USER")) {
      command = ivCommandBuilder.addUser(ivRequestParms.user(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_GROUP")) {
      command = ivCommandBuilder.addGroup(ivRequestParms.group(), ivRequestParms.commandParameters());	
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_RESOURCE")) {
      command = ivCommandBuilder.addResource(ivRequestParms.rclass(), ivRequestParms.resource(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_DATASET")) {
      command = ivCommandBuilder.addDataset(ivRequestParms.dataset(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_ACCESS")) {
      command = ivCommandBuilder.addAlterAccess(ivRequestParms.rclass(), ivRequestParms.resource(), ivRequestParms.userOrGroup(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("ASSURE_CONNECTION")) {
      command = ivCommandBuilder.addAlterConnection(ivRequestParms.user(), ivRequestParms.group(), ivRequestParms.commandParameters());
    } else if (ivRequestParms.requestedSupport().equals("SPECIAL_OPERATION")) {
      command = ivCommandBuilder.specialOperation(ivRequestParms.commandParameters());
    }
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall("Command: "+command, false, CLASS, methodName);
    return command;
  }

  //-----------------------------------------------------------------
  private String buildDeleteCommand(RACFBindRequestParms pRequestParms)
  //-----------------------------------------------------------------
  {
    String command;
    String methodName = "buildDeleteCommand()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, true, CLASS, methodName);

    // Built from the given parms, not from ivRequestParms; special operations and unknown types
    // give an empty command.
    command = "";
    if (pRequestParms.objectType().equals("ASSURE_USER")) {
      command = ivCommandBuilder.deleteUser(pRequestParms.user());
    } else if (pRequestParms.objectType().equals("ASSURE_GROUP")) {
      command = ivCommandBuilder.deleteGroup(pRequestParms.group());	
    } else if (pRequestParms.objectType().equals("ASSURE_RESOURCE")) {
      command = ivCommandBuilder.deleteResource(pRequestParms.rclass(), pRequestParms.resource());
    } else if (pRequestParms.objectType().equals("ASSURE_DATASET")) {
      command = ivCommandBuilder.deleteDataset(pRequestParms.dataset());
    } else if (pRequestParms.objectType().equals("ASSURE_ACCESS")) {
      command = ivCommandBuilder.deleteAccess(pRequestParms.rclass(), pRequestParms.resource(), pRequestParms.userOrGroup());
    } else if (pRequestParms.objectType().equals("ASSURE_CONNECTION")) {
      command = ivCommandBuilder.deleteConnection(pRequestParms.user(), pRequestParms.group());
    }
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall("Command: "+command, false, CLASS, methodName);
    return command;
  }

  //-----------------------------------------------------------------
  private String makeDiscreteProfile(String pProfileName)
  //-----------------------------------------------------------------
  {
    // Characters stripped from the end in this order: '*', a second '*', then '.'. Each is removed
    // only if it is the last character at that step.
    int searchPos[] = {'*', '*', '.'};
    int pos;
    String discreteProfile;

    String methodName = "makeDiscreteProfile()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall("Generic profile: "+pProfileName, true, CLASS, methodName);
    discreteProfile = pProfileName;
    // For example, A.B.** becomes A.B.* then A.B. then A.B, while A.B.* becomes A.B. then A.B
    // because the second '*' is no longer found. A*.B is unchanged, and an empty name stays empty.
    for(int i = 0; i < searchPos.length; i++) {
      pos = discreteProfile.lastIndexOf(searchPos[i]);
      if(pos >= 0 && pos == (discreteProfile.length() - 1)) {
        discreteProfile = discreteProfile.substring(0, pos);
      }
    }
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall("Discrete profile: "+discreteProfile, false, CLASS, methodName);
    return discreteProfile;
  }

  //-----------------------------------------------------------------
  private void checkObjectExistence(RACFBindRequestParms pRequestParms) throws
    RACFInconsistentOutput, RACFInternalError
  //-----------------------------------------------------------------
  {
    String traceStr;
    String command;
    String methodName = "checkObjectEistence()";
    // Every flag is reset before any command runs, so values for an earlier object never leak. A
    // special operation returns with all flags false.
    ivObjectExists = false;
    ivGenericExists = false;
    ivGenericProfile = null;
    ivAccessedObjectExists = false;
    ivAccessedGenericExists = false;
    ivAccessedGenericProfile = null;
    ivClassExists = false;
    ivRefUserExists = false;
    ivRefGroupExists = false;

    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, true, CLASS, methodName);
    if(true == pRequestParms.requestedSupport().equals("SPECIAL_OPERATION")) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, false, CLASS, methodName);
      return;
    }
    command = buildCheckExistenceCommand(pRequestParms);
    // The return value of issueCommand is not checked here; each result is read from the output
    // buffer right after its command, before the next command replaces it.
    ivResourceAccess.issueCommand(command, ivCommandOutput);
    if (pRequestParms.objectType().equals("ASSURE_USER")) {
      ivObjectExists = ivCommandOutput.userExists(pRequestParms.user());
      // check for referenced group
      command = ivCommandBuilder.checkGroupExistence(pRequestParms.user());
      ivResourceAccess.issueCommand(command, ivCommandOutput);
      ivRefGroupExists = ivCommandOutput.groupExists(pRequestParms.user());
    } else if (pRequestParms.objectType().equals("ASSURE_GROUP")) {
      ivObjectExists = ivCommandOutput.groupExists(pRequestParms.group());
      // check for referenced user
      command = ivCommandBuilder.checkUserExistence(pRequestParms.group());
      ivResourceAccess.issueCommand(command, ivCommandOutput);
      ivRefUserExists = ivCommandOutput.userExists(pRequestParms.group());
    } else if (pRequestParms.objectType().equals("ASSURE_RESOURCE")) {
      ivObjectExists = ivCommandOutput.resourceExists(pRequestParms.rclass(), pRequestParms.resource());
      // Taken from the same output as the resource check, so no separate class query is issued.
      ivClassExists = ivCommandOutput.classExists();
    } else if (pRequestParms.objectType().equals("ASSURE_DATASET")) {
      ivObjectExists = ivCommandOutput.datasetExists(pRequestParms.dataset());
    } else if (pRequestParms.objectType().equals("ASSURE_ACCESS")) {
      // The permit for the user or group is read from the output of the access check issued above,
      // which queried the accessed profile.
      ivObjectExists = ivCommandOutput.accessExists(pRequestParms.userOrGroup());
      if(pRequestParms.rclass().equals("DATASET")) {
        ivClassExists = true;
      } else {
        ivClassExists = ivCommandOutput.classExists();
      }
      // The permitted name is checked both as a user and as a group, since it may be either.
      command = ivCommandBuilder.checkUserExistence(pRequestParms.userOrGroup());
      ivResourceAccess.issueCommand(command, ivCommandOutput);
      ivRefUserExists = ivCommandOutput.userExists(pRequestParms.userOrGroup());
      command = ivCommandBuilder.checkGroupExistence(pRequestParms.userOrGroup());
      ivResourceAccess.issueCommand(command, ivCommandOutput);
      ivRefGroupExists = ivCommandOutput.groupExists(pRequestParms.userOrGroup());

      if(pRequestParms.rclass().equals("DATASET")) {
        // The accessed profile is looked up as a dataset or as a resource of its class. When it is
        // missing, the generic profile covering its discrete form is looked up, and a null result
        // means none.
        command = ivCommandBuilder.checkDatasetExistence(pRequestParms.resource());
        ivResourceAccess.issueCommand(command, ivCommandOutput);
        ivAccessedObjectExists = ivCommandOutput.datasetExists(pRequestParms.resource());
        if(false == ivAccessedObjectExists) {
          command = ivCommandBuilder.checkGenericDatasetExistence
            (makeDiscreteProfile(pRequestParms.resource()));
          ivResourceAccess.issueCommand(command, ivCommandOutput);
          ivAccessedGenericProfile = ivCommandOutput.getGenericDataset();
        }
      } else {
        command = ivCommandBuilder.checkResourceExistence(pRequestParms.rclass(), pRequestParms.resource());
        ivResourceAccess.issueCommand(command, ivCommandOutput);
        ivAccessedObjectExists = ivCommandOutput.resourceExists(pRequestParms.rclass(), pRequestParms.resource());
        if(false == ivAccessedObjectExists) {
          command = ivCommandBuilder.checkGenericResourceExistence
            (pRequestParms.rclass(), makeDiscreteProfile(pRequestParms.resource()));
          ivResourceAccess.issueCommand(command, ivCommandOutput);
          ivAccessedGenericProfile = ivCommandOutput.getGenericResource(pRequestParms.rclass());
        }
      }
      if(null != ivAccessedGenericProfile) {
        ivAccessedGenericExists = true;
      }
    } else if (pRequestParms.objectType().equals("ASSURE_CONNECTION")) {
      // Read from the user-existence output issued above and keyed by group, meaning the user is
      // connected to that group.
      ivObjectExists = ivCommandOutput.connectionExists(pRequestParms.group());
      command = ivCommandBuilder.checkUserExistence(pRequestParms.user());
      ivResourceAccess.issueCommand(command, ivCommandOutput);
      ivRefUserExists = ivCommandOutput.userExists(pRequestParms.user());
      command = ivCommandBuilder.checkGroupExistence(pRequestParms.group());
      ivResourceAccess.issueCommand(command, ivCommandOutput);
      ivRefGroupExists = ivCommandOutput.groupExists(pRequestParms.group());
    }
    // Generic fallback for missing resource and dataset profiles only; its name later replaces the
    // request's profile name in finalizeRequestParms.
    if(false == ivObjectExists) {
      if(pRequestParms.objectType().equals("ASSURE_RESOURCE")) {
        command = ivCommandBuilder.checkGenericResourceExistence
          (pRequestParms.rclass(), makeDiscreteProfile(pRequestParms.resource()));
        ivResourceAccess.issueCommand(command, ivCommandOutput);
        ivGenericProfile = ivCommandOutput.getGenericResource(pRequestParms.rclass());
      }
      else if(pRequestParms.objectType().equals("ASSURE_DATASET")) {
        command = ivCommandBuilder.checkGenericDatasetExistence
          (makeDiscreteProfile(pRequestParms.dataset()));
        ivResourceAccess.issueCommand(command, ivCommandOutput);
        ivGenericProfile = ivCommandOutput.getGenericDataset();
      }
      if(null != ivGenericProfile) {
        ivGenericExists = true;
      }
    }

    if (CimExtendedTrace.cvTrcLvl) {
      // Dumps every flag in one trace entry, one indented line each.
      traceStr = CimTrace.getIndentString()+
                 "Object exists:                   "+ivObjectExists+CimTrace.getIndentString()+
                 "Generic profile exists:          "+ivGenericExists+CimTrace.getIndentString()+
                 "Generic profile:                 "+ivGenericProfile+CimTrace.getIndentString()+
                 "Accessed profile exists:         "+ivAccessedObjectExists+CimTrace.getIndentString()+
                 "Accessed generic profile exists: "+ivAccessedGenericExists+CimTrace.getIndentString()+
                 "Accessed generic profile:        "+ivAccessedGenericProfile+CimTrace.getIndentString()+
                 "Class exists:                    "+ivClassExists+CimTrace.getIndentString()+
                 "Referenced user exists:          "+ivRefUserExists+CimTrace.getIndentString()+
                 "Referenced group exists:         "+ivRefGroupExists;
      cvTrace.information(traceStr, CLASS, methodName);
    }
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, false, CLASS, methodName);
  }

  //-----------------------------------------------------------------
  private boolean checkUserAuthorization(String pUserID) throws
    RACFInconsistentOutput, RACFInternalError
  //-----------------------------------------------------------------
  {
    String command;
    String methodName = "checkUserAuthorization()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall("user ID: "+pUserID, true, CLASS, methodName);
    // One command, whose output answers whether the user ID holds the required authority; init
    // stores the result in ivUserIsAuthorized.
    command = ivCommandBuilder.checkAuthorization(pUserID);
    ivResourceAccess.issueCommand(command, ivCommandOutput);
    boolean result = ivCommandOutput.userIsAuthorized();
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall("Check result: "+result, false, CLASS, methodName);
    return result;
  }

  //-----------------------------------------------------------------
  private void finalizeRequestParms()
  //-----------------------------------------------------------------
  {
    String methodName = "finalizeRequestParms()";
    // Uses the flags from the checkObjectExistence call that prepareUpdate makes just before; the
    // blocks run in order on the mode each one leaves.
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, true, CLASS, methodName);

    // Overwrite ALTER_GENERIC:
    // Always --> change execution mode (-> ALTER)
    // If not exists and generic exists --> use generic profile name
    if(ivRequestParms.execMode().equals("ALTER_GENERIC")) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting execution mode "+
        ivRequestParms.execMode()+" with "+"ALTER", CLASS, methodName);
      // ALTER_GENERIC becomes ALTER here, so none of the later mode blocks match it.
      ivRequestParms.overwriteExecMode("ALTER");
      if(false == ivObjectExists && true == ivGenericExists) {
        if(ivRequestParms.requestedSupport().equals("ASSURE_RESOURCE")) {
          if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting resource profile name "+
            ivRequestParms.resource()+" with generic profile name "+ivGenericProfile, CLASS, methodName);
          ivRequestParms.overwriteResource(ivGenericProfile);
        }
        if(ivRequestParms.requestedSupport().equals("ASSURE_DATASET")) {
          if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting dataset profile name "+
            ivRequestParms.dataset()+" with generic profile name "+ivGenericProfile, CLASS, methodName);
          ivRequestParms.overwriteDataset(ivGenericProfile);
        }
      }
    }

    // Overwrite ASSURE_GENERIC:
    // If not exists and generic exists --> change execution mode (-> ALTER), use generic profile name
    // If not exists and generic not exists --> change execution mode (-> DEFINE(TENTATIVE))
    // If exists --> change execution mode (-> ALTER)
    if(ivRequestParms.execMode().equals("ASSURE_GENERIC")) {
      if(false == ivObjectExists && true == ivGenericExists) {
        if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting execution mode "+
          ivRequestParms.execMode()+" with "+"ALTER", CLASS, methodName);
        ivRequestParms.overwriteExecMode("ALTER");
        if(ivRequestParms.requestedSupport().equals("ASSURE_RESOURCE")) {
          if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting resource profile name "+
            ivRequestParms.resource()+" with generic profile name "+ivGenericProfile, CLASS, methodName);
          ivRequestParms.overwriteResource(ivGenericProfile);
        }
        if(ivRequestParms.requestedSupport().equals("ASSURE_DATASET")) {
          if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting dataset profile name "+
            ivRequestParms.dataset()+" with generic profile name "+ivGenericProfile, CLASS, methodName);
          ivRequestParms.overwriteDataset(ivGenericProfile);
        }
      }
      if(false == ivObjectExists && false == ivGenericExists) {
        if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting execution mode "+
          ivRequestParms.execMode()+" with "+"DEFINE(TENTATIVE)"+
          " (finally resolved during perform update)", CLASS, methodName);
        ivRequestParms.overwriteExecMode("DEFINE(TENTATIVE)");
      }
      if(true == ivObjectExists) {
        if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting execution mode "+
          ivRequestParms.execMode()+" with "+"ALTER", CLASS, methodName);
        ivRequestParms.overwriteExecMode("ALTER");
      }
    }

    // Overwrite ASSURE:
    // If exists --> change execution mode (-> ALTER)
    // If not exists --> change execution mode (-> DEFINE(TENTATIVE))
    if(ivRequestParms.execMode().equals("ASSURE")) {
      if(true == ivObjectExists) {
        if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting execution mode "+
          ivRequestParms.execMode()+" with "+"ALTER", CLASS, methodName);
        ivRequestParms.overwriteExecMode("ALTER");
      } else {
        if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting execution mode "+
          ivRequestParms.execMode()+" with "+"DEFINE(TENTATIVE)"+
          " (finally resolved during perform update)", CLASS, methodName);
        // The tentative mode is resolved later by checkPerformUpdate and commonUpdate from the
        // actual existence and the pending requests.
        ivRequestParms.overwriteExecMode("DEFINE(TENTATIVE)");
      }		
    }
    // Overwrite USE_GENERIC:
    // Always --> change to FAIL
    // If accessed profile does not exist but generic does --> use generic profile name
    if(ivRequestParms.resourceNotExists().equals("USE_GENERIC")) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting resource_not_exists USE_GENERIC with FAIL",
        CLASS, methodName);
      ivRequestParms.overwriteNotExists("FAIL");
      if(false == ivAccessedObjectExists && true == ivAccessedGenericExists) {
        if (CimExtendedTrace.cvTrcLvl) cvTrace.information("Overwriting name of accessed profile "+ivRequestParms.resource()+
          " with generic profile name "+ivAccessedGenericProfile, CLASS, methodName);
        // A changed resource name makes prepareUpdate build a new managed object for the child
        // request.
        ivRequestParms.overwriteResource(ivAccessedGenericProfile);
        if(ivRequestParms.execMode().equals("DEFINE(TENTATIVE)")) {
          if (CimExtendedTrace.cvTrcLvl) cvTrace.information("RE-Overwriting execution mode "+
            ivRequestParms.execMode()+" with "+"ALTER", CLASS, methodName);
          ivRequestParms.overwriteExecMode("ALTER");
        }
      }
    }
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, false, CLASS, methodName);
  }

  //-----------------------------------------------------------------
  private CimRequest createNewRequest(RACFBindRequestParms pRequestParms, 
    CimRequest pRequest, CimManagedObject pMo, boolean pBind) throws CimException
  //-----------------------------------------------------------------
  {
    String methodName = "createNewRequest()";
    if (CimExtendedTrace.cvTrcLvl) {
      cvTrace.internalCall("Requested support: "+
        pRequestParms.requestedSupport()+CimTrace.getIndentString()+
        "Managed object: "+pMo.getString(), true, CLASS, methodName);
    }
    // The size counts the object keywords plus commandParameters and execMode: 3 for user, dataset
    // and group, 4 for resource and connection, 6 for access. It is sized only for these six
    // ASSURE types, so callers must pass one of them.
    int arrSize = 0;
    if(pRequestParms.requestedSupport().equals("ASSURE_USER") || 
       pRequestParms.requestedSupport().equals("ASSURE_DATASET") ||
       pRequestParms.requestedSupport().equals("ASSURE_GROUP")) {
      arrSize = 3;
    } else if(pRequestParms.requestedSupport().equals("ASSURE_RESOURCE") ||
              pRequestParms.requestedSupport().equals("ASSURE_CONNECTION")) {
      arrSize = 4;
    } else if(pRequestParms.requestedSupport().equals("ASSURE_ACCESS")) {
      arrSize = 6;
    }
    CimKeywordValue[] kv = new CimKeywordValue[arrSize];
    // For ASSURE_ACCESS the slots fill as resource 0, class 1, userOrGroup 2, profileNotExists 3,
    // commandParameters 4, execMode 5.
    int i = 0;
    if(pRequestParms.requestedSupport().equals("ASSURE_USER") ||
       pRequestParms.requestedSupport().equals("ASSURE_CONNECTION")) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.verboseInfo("Adding keyword/value user = "+pRequestParms.user());
      kv[i] = new CimKeywordValue("user", pRequestParms.user());
      i++;
    }
    if(pRequestParms.requestedSupport().equals("ASSURE_GROUP") ||
       pRequestParms.requestedSupport().equals("ASSURE_CONNECTION")) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.verboseInfo("Adding keyword/value group = "+pRequestParms.group());
      kv[i] = new CimKeywordValue("group", pRequestParms.group());
      i++;
    }
    if(pRequestParms.requestedSupport().equals("ASSURE_RESOURCE") ||
       pRequestParms.requestedSupport().equals("ASSURE_ACCESS")) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.verboseInfo("Adding keyword/value resource = "+pRequestParms.resource());
      kv[i] = new CimKeywordValue("resource", pRequestParms.resource());
      i++;
      if (CimExtendedTrace.cvTrcLvl) cvTrace.verboseInfo("Adding keyword/value class = "+pRequestParms.rclass());
      kv[i] = new CimKeywordValue("class", pRequestParms.rclass());
      i++;
    }
    if(pRequestParms.requestedSupport().equals("ASSURE_DATASET")) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.verboseInfo("Adding keyword/value dataset = "+pRequestParms.dataset());
      kv[i] = new CimKeywordValue("dataset", pRequestParms.dataset());
      i++;
    }
    if(pRequestParms.requestedSupport().equals("ASSURE_ACCESS")) {
      if (CimExtendedTrace.cvTrcLvl) cvTrace.verboseInfo("Adding keyword/value userOrGroup = "+
        pRequestParms.userOrGroup());
      kv[i] = new CimKeywordValue("userOrGroup", pRequestParms.userOrGroup());
      i++;
      String pnv = pRequestParms.resourceNotExists();
      // An empty resourceNotExists is written as ACCEPT, so the child request always states it
      // explicitly.
      if(pnv.equals("")) {
        pnv = "ACCEPT";
      }
      if (CimExtendedTrace.cvTrcLvl) cvTrace.verboseInfo("Adding keyword/value profileNotExists = "+pnv);
      kv[i] = new CimKeywordValue("profileNotExists", pnv);
      i++;
    }
    if (CimExtendedTrace.cvTrcLvl) cvTrace.verboseInfo("Adding keyword/value commandParameters = "+
      pRequestParms.commandParameters());
    kv[i] = new CimKeywordValue("commandParameters", pRequestParms.commandParameters());
    i++;
    if (CimExtendedTrace.cvTrcLvl) cvTrace.verboseInfo("Adding keyword/value execMode = "+
      pRequestParms.execMode());
    kv[i] = new CimKeywordValue("execMode", pRequestParms.execMode());

    // IRRCHILD marks a rewritten bind request and IRRDELETE marks the undo request built during a
    // re-update.
    String msgIndicator = "IRRCHILD";
    if(false == pBind) {
      msgIndicator = "IRRDELETE";
    }
    cvNumReq++;
    // The child takes the supporter's current function and the parent's service name, uses the
    // requested support as its type and version 1.1.0, and is linked to its parent.
    CimRequest newReq = new CimRequest(super.ivSupporterObject.getFunction(),
      msgIndicator, pRequest.getRequestedServiceName(),
      pRequestParms.requestedSupport(), "1.1.0", kv, pRequest);
    // The managed object is set explicitly: the original one, a newly built one, or the old one
    // for an undo.
    newReq.setManagedObject(pMo);
    
    if (CimExtendedTrace.cvTrcLvl) {
      methodName = "createNewRequest()";
      cvTrace.information("New update request "+msgIndicator+" generated", CLASS, methodName);  
      cvTrace.internalCall(null, false, CLASS, methodName);
    }
    return newReq;
  }

  //-----------------------------------------------------------------
  private boolean assureParmlibHLQ()
    throws CimException, RACFInternalError, RACFInconsistentOutput
  //-----------------------------------------------------------------
  {
    // Returns true without issuing any command; only the entry and exit traces happen.
    boolean result = true;
    String msysParmlibName = "msysParmlib";
    String ieaParmlibName = "IeaParmlib";
    String parmlibHLQName = "parmlibHLQ";
    String methodName = "assureParmlibHLQ()";
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, true, CLASS, methodName);
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, false, CLASS, methodName);
    return result;
  }

  //-----------------------------------------------------------------
  private void logMessage(String msgID, String p1, String p2, String p3, String p4,
    CimRequest pRequest) throws CimException
  //-----------------------------------------------------------------
  {
    String methodName = "logMessage()";
    String inputStr = "Message key: "+msgID+CimTrace.getIndentString()+
      "Fill-in #1: "+p1+CimTrace.getIndentString()+
      "Fill-in #2: "+p2+CimTrace.getIndentString()+
      "Fill-in #3: "+p3+CimTrace.getIndentString()+
      "Fill-in #4: "+p4+CimTrace.getIndentString();
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(inputStr, true, CLASS, methodName);
    // Ten fill-in slots. The first four hold p1 to p4, which may be null, and the rest stay null.
    int MAX_PROVFILLINS = 10;
    String[] fill = new String[MAX_PROVFILLINS];
    String trcPath = "n/a";
    for(int i = 0; i < MAX_PROVFILLINS; i++) {fill[i] = null;};
    fill[0] = p1;
    fill[1] = p2;
    fill[2] = p3;
    fill[3] = p4;

    CimMessage msg = null;
    try {
      // If the key cannot be resolved, the message carried by the lookup exception is logged
      // instead, so a message is always logged.
      msg = ivMessageHandler.getCimMessage(msgID, fill);
    } catch(CimException ex) {
      msg = ex.getCimMessage();
    }

    if(null != pRequest) {
      // The request DN names the trace path; without a request the trace shows n/a.
      trcPath = pRequest.getRequestDN();
    }

    if (CimExtendedTrace.cvTrcLvl) cvTrace.logFileMessage(trcPath, msg.getKey(), msg.getText(true), msg.getExplanation(false),
      msg.getSystemAction(false), msg.getUserAction(false));
    // Written to the supporter log whatever the trace level, after the optional trace-file copy
    // above.
    super.ivSupporterObject.getSupporterLog().logMessage(msg);
    if (CimExtendedTrace.cvTrcLvl) cvTrace.internalCall(null, false, CLASS, methodName);
  }


}
