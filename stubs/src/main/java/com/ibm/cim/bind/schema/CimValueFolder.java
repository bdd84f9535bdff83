// Stand-in for the CIM configuration server's schema value (com.ibm.cim.bind.schema.CimValueFolder):
// a named value of a managed object.
package com.ibm.cim.bind.schema;

public abstract class CimValueFolder {
    private String ivName;

    protected CimValueFolder(String name) {
        ivName = name;
    }
    public String getName() {
        return ivName;
    }
}
