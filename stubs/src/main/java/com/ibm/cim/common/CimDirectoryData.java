// Stand-in for the CIM configuration server's directory entry data (com.ibm.cim.common.CimDirectoryData):
// named attribute values, read from and written to one entry of a CimDirectoryAccess. An attribute
// that is not there reads as false.
package com.ibm.cim.common;

import com.ibm.cim.directory.CimDirectoryAccess;

import java.util.Hashtable;

public class CimDirectoryData {
    private Hashtable ivAttributes = new Hashtable();

    public boolean readFromDirectory(CimDirectoryAccess access, String dn) throws CimException {
        Hashtable entry = access.read(dn);
        if (null == entry)
            return false;
        ivAttributes = entry;
        return true;
    }
    public void writeToDirectory(CimDirectoryAccess access, String dn) throws CimException {
        access.write(dn, ivAttributes);
    }
    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(ivAttributes.get(name));
    }
    public void setBoolean(String name, boolean value) {
        ivAttributes.put(name, Boolean.valueOf(value));
    }
    public void setTable(String name, CimTable table) {
        ivAttributes.put(name, table);
    }
}
