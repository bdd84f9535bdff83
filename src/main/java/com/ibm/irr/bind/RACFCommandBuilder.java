package com.ibm.irr.bind;

import com.ibm.cim.util.CimExtendedTrace;

/**
 * Builds the RACF commands that RACFResourceAccess issues. The first word of each command is the
 * service name that RACFResourceAccess splits off at the first blank and that RACFCommandOutput
 * checks before it parses the output, so every command holds at least one blank. Dataset names are
 * quoted, so RACF takes them as fully qualified.
 */
class RACFCommandBuilder
{
    private static String CLASS = "RACFCommandBuilder";

    private static CimExtendedTrace cvTrace = RACFResourceController.getExtendedTrace();

    /** Only the SAF return code of this command is read: 4 means that RACF is not active. */
    public String checkSecurityManager() { return build("SETROPTS", "LIST", null); }
    /** The ATTRIBUTES= line of LISTUSER shows whether the user has SPECIAL. */
    public String checkAuthorization(String userID) { return build("LISTUSER", userID, null); }
    public String checkUserExistence(String user) { return build("LISTUSER", user, null); }
    public String checkGroupExistence(String group) { return build("LISTGRP", group, null); }
    public String checkResourceExistence(String rclass, String resource)
    { return build("RLIST", rclass+" "+resource, null); }
    /** With GENERIC, RLIST lists the generic profile that covers the name. */
    public String checkGenericResourceExistence(String rclass, String resource)
    { return build("RLIST", rclass+" "+resource, "GENERIC"); }
    public String checkDatasetExistence(String dataset)
    { return build("LISTDSD", "DATASET("+quoted(dataset)+")", null); }
    public String checkGenericDatasetExistence(String dataset)
    { return build("LISTDSD", "DATASET("+quoted(dataset)+")", "GENERIC"); }
    /** AUTHUSER adds the access list; profiles of the DATASET class are listed by LISTDSD. */
    public String checkAccessExistence(String rclass, String resource)
    {   if (rclass.equals("DATASET"))
            return build("LISTDSD", "DATASET("+quoted(resource)+")", "AUTHUSER");
        return build("RLIST", rclass+" "+resource, "AUTHUSER");
    }
    public String addUser(String user, String parms) { return build("ADDUSER", user, parms); }
    public String alterUser(String user, String parms) { return build("ALTUSER", user, parms); }
    public String deleteUser(String user) { return build("DELUSER", user, null); }
    public String addGroup(String group, String parms) { return build("ADDGROUP", group, parms); }
    public String alterGroup(String group, String parms) { return build("ALTGROUP", group, parms); }
    public String deleteGroup(String group) { return build("DELGROUP", group, null); }
    public String addResource(String rclass, String resource, String parms)
    { return build("RDEFINE", rclass+" "+resource, parms); }
    public String alterResource(String rclass, String resource, String parms)
    { return build("RALTER", rclass+" "+resource, parms); }
    public String deleteResource(String rclass, String resource)
    { return build("RDELETE", rclass+" "+resource, null); }
    public String addDataset(String dataset, String parms) { return build("ADDSD", quoted(dataset), parms); }
    public String alterDataset(String dataset, String parms) { return build("ALTDSD", quoted(dataset), parms); }
    public String deleteDataset(String dataset) { return build("DELDSD", quoted(dataset), null); }
    /** PERMIT both adds and changes an entry of the access list. */
    public String addAlterAccess(String rclass, String resource, String userOrGroup, String parms)
    { return build("PERMIT", permitOperands(rclass, resource, userOrGroup), parms); }
    public String deleteAccess(String rclass, String resource, String userOrGroup)
    { return build("PERMIT", permitOperands(rclass, resource, userOrGroup), "DELETE"); }
    /** CONNECT both adds and changes a connection. */
    public String addAlterConnection(String user, String group, String parms)
    { return build("CONNECT", user+" GROUP("+group+")", parms); }
    public String deleteConnection(String user, String group)
    { return build("REMOVE", user+" GROUP("+group+")", null); }
    /** The operands of a special operation are those of SETROPTS, e.g. "REFRESH RACLIST(FACILITY)". */
    public String specialOperation(String parms) { return build("SETROPTS", parms, null); }

    private static String quoted(String dataset) { return "'"+dataset+"'"; }

    private static String permitOperands(String rclass, String resource, String userOrGroup)
    {   String profile = resource+" CLASS("+rclass+")";
        if (rclass.equals("DATASET"))
            profile = quoted(resource);
        return profile+" ID("+userOrGroup+")";
    }

    /** Service name, operands and, when given, the further parameters, blank-separated. */
    private static String build(String service, String operands, String parms)
    {   String command = service+" "+operands.trim();
        if (null != parms && 0 < parms.trim().length())
            command = command+" "+parms.trim();
        if (CimExtendedTrace.cvTrcLvl)
            cvTrace.internalCall("Command: "+command, false, CLASS, "build()");
        return command;
    }
}
