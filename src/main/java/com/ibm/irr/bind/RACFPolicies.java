package com.ibm.irr.bind;

import com.ibm.cim.common.CimDirectoryData;
import com.ibm.cim.common.CimException;
import com.ibm.cim.directory.CimDirectoryAccess;
import com.ibm.cim.util.CimExtendedTrace;

/**
 * The update and deletion policies kept in the directory entry of the persistent configuration,
 * beside the data of RACFPrimeData. They are read once, when the controller is initialized. The
 * attributes "noUpdatePolicy" and "noDeletePolicy" forbid; without them, or without the entry,
 * updates and deletions are allowed.
 */
class RACFPolicies
{
    private static String CLASS = "RACFPolicies";

    private static CimExtendedTrace cvTrace = RACFResourceController.getExtendedTrace();

    private boolean ivUpdateAllowed = true;
    private boolean ivDeletionAllowed = true;

    public RACFPolicies(CimDirectoryAccess ldapAccess, String persistentConfiguration)
    throws CimException
    {   CimDirectoryData policies = new CimDirectoryData();
        if (policies.readFromDirectory(ldapAccess, persistentConfiguration))
        {   ivUpdateAllowed = !policies.getBoolean("noUpdatePolicy");
            ivDeletionAllowed = !policies.getBoolean("noDeletePolicy");
        }
        if (CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall("Update allowed: "+ivUpdateAllowed+", deletion allowed: "+
                                 ivDeletionAllowed, false, CLASS, "RACFPolicies()");
    }
    public boolean isUpdateAllowed() { return ivUpdateAllowed; }
    public boolean isDeletionAllowed() { return ivDeletionAllowed; }
}
