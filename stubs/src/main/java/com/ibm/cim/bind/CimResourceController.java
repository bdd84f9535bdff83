// Stand-in for the CIM configuration server's base class of resource-controller plug-ins
// (com.ibm.cim.bind.CimResourceController): the objects the server hands a plug-in, and the entry
// points it calls on it.
package com.ibm.cim.bind;

import com.ibm.cim.bind.schema.CimSchema;
import com.ibm.cim.bind.schema.CimValueFolder;
import com.ibm.cim.bindscheduler.CimRequest;
import com.ibm.cim.common.CimException;
import com.ibm.cim.directory.CimDirectoryAccess;
import com.ibm.cim.util.CimExtendedTrace;

public abstract class CimResourceController {
    protected static CimExtendedTrace cvTrace = new CimExtendedTrace();
    protected CimSupporter ivSupporterObject;
    protected CimDirectoryAccess ivLDAPAccess;
    protected CimSchema ivSchema;
    protected CimHistoryManager ivHistoryManager;

    /** The server hands these over before it calls init(). */
    public void setHostObjects(CimSupporter supporter, CimDirectoryAccess ldapAccess,
                               CimSchema schema, CimHistoryManager historyManager) {
        ivSupporterObject = supporter;
        ivLDAPAccess = ldapAccess;
        ivSchema = schema;
        ivHistoryManager = historyManager;
    }

    public abstract void init() throws CimException;
    public abstract String getSharedResourceID(CimManagedObject mo) throws CimException;
    public abstract CimValueFolder[] getActualValue(CimManagedObject mo) throws CimException;
    public abstract int refresh() throws CimException;
    public abstract int prepareUpdate(CimRequest request) throws CimException;
    public abstract int checkPerformUpdate(CimRequest request, boolean reUpdate,
                                           CimManagedObject oldMo) throws CimException;
    public abstract int performUpdate(CimRequest request, boolean reUpdate,
                                      CimManagedObject oldMo) throws CimException;
    public abstract int simulatePerformUpdate(CimRequest request, boolean reUpdate,
                                              CimManagedObject oldMo) throws CimException;
    public abstract int checkUndoUpdate(CimRequest request) throws CimException;
    public abstract int undoUpdate(CimRequest request) throws CimException;
    public abstract int simulateUndoUpdate(CimRequest request) throws CimException;
    public abstract int checkCommitUpdate(CimRequest request) throws CimException;
    public abstract int commitUpdate(CimRequest request) throws CimException;
}
