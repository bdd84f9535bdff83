// Stand-in for the CIM configuration server's managed object (com.ibm.cim.bind.CimManagedObject):
// a global name (the kind of object) and the keyword values that name one object of that kind.
// getString() is its ID.
package com.ibm.cim.bind;

import com.ibm.cim.util.CimKeywordValue;

public class CimManagedObject {
    private String ivGlobalName;
    private CimKeywordValue[] ivKeys;

    public CimManagedObject(String globalName, CimKeywordValue[] keys) {
        ivGlobalName = globalName;
        ivKeys = keys;
    }
    public String getGlobalName() {
        return ivGlobalName;
    }
    public CimKeywordValue[] getKeywordValues() {
        return ivKeys;
    }
    public String getString() {
        StringBuffer id = new StringBuffer(ivGlobalName).append('(');
        for (int i = 0; i < ivKeys.length; i++)
            id.append(0 == i ? "" : ",").append(ivKeys[i].getKeyword()).append('=')
              .append(ivKeys[i].getValue());
        return id.append(')').toString();
    }
    public String toString() {
        return getString();
    }
}
