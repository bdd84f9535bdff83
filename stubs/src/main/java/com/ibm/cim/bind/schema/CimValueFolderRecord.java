// Stand-in for the CIM configuration server's record value (com.ibm.cim.bind.schema.CimValueFolderRecord):
// named elements; getElementByName gives null for a name the record does not hold.
package com.ibm.cim.bind.schema;

public class CimValueFolderRecord extends CimValueFolder {
    private CimValueFolder[] ivElements;

    public CimValueFolderRecord(String name, CimValueFolder[] elements) {
        super(name);
        ivElements = elements;
    }
    public CimValueFolder getElementByName(String name) {
        for (int i = 0; i < ivElements.length; i++)
            if (ivElements[i].getName().equals(name))
                return ivElements[i];
        return null;
    }
}
