// Stand-in for the CIM configuration server's history manager: per managed object (by its ID), the
// actual value recorded before an update, and how many requests of the current run name it.
package com.ibm.cim.bind;

import com.ibm.cim.bind.schema.CimValueFolder;

import java.util.Hashtable;

public class CimHistoryManager {
    private Hashtable ivValues = new Hashtable();
    private Hashtable ivRequestCounts = new Hashtable();

    public void setValue(CimManagedObject mo, CimValueFolder value) {
        ivValues.put(mo.getString(), value);
    }
    public CimValueFolder getValue(CimManagedObject mo) {
        return (CimValueFolder)ivValues.get(mo.getString());
    }
    public void addValueRequest(CimManagedObject mo) {
        ivRequestCounts.put(mo.getString(), Integer.valueOf(getValueRequestSetSize(mo) + 1));
    }
    public int getValueRequestSetSize(CimManagedObject mo) {
        Integer count = (Integer)ivRequestCounts.get(mo.getString());
        return null == count ? 0 : count.intValue();
    }
}
