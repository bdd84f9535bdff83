// Stand-in for the CIM configuration server's LDAP directory connection
// (com.ibm.cim.directory.CimDirectoryAccess): entries are kept in memory, by DN. Reads and writes
// copy the attributes, as a directory round trip would.
package com.ibm.cim.directory;

import java.util.Hashtable;

public class CimDirectoryAccess {
    private Hashtable ivEntries = new Hashtable();

    public Hashtable read(String dn) {
        Hashtable entry = (Hashtable)ivEntries.get(dn);
        return null == entry ? null : (Hashtable)entry.clone();
    }
    public void write(String dn, Hashtable attributes) {
        ivEntries.put(dn, attributes.clone());
    }
}
