// Stand-in for the CIM configuration server's single-valued schema value
// (com.ibm.cim.bind.schema.CimValueFolderBasic); null until a value is set.
package com.ibm.cim.bind.schema;

public class CimValueFolderBasic extends CimValueFolder {
    private String ivValue;

    public CimValueFolderBasic(String name) {
        super(name);
    }
    public String getValue() {
        return ivValue;
    }
    public void setValue(String value) {
        ivValue = value;
    }
}
