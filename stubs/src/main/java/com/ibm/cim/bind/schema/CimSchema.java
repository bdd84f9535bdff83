// Stand-in for the CIM configuration server's schema of a plug-in's managed objects: the server
// defines a record of single values for each global name, and createValueFolder makes an empty one.
package com.ibm.cim.bind.schema;

import com.ibm.cim.common.CimException;
import com.ibm.cim.util.CimMessage;

import java.util.Hashtable;

public class CimSchema {
    private Hashtable ivRecords = new Hashtable();

    public void defineRecord(String name, String[] elementNames) {
        ivRecords.put(name, elementNames);
    }
    public CimValueFolder createValueFolder(String name) throws CimException {
        String[] names = (String[])ivRecords.get(name);
        if (null == names)
            throw new CimException(new CimMessage(name, "No record " + name + " in the schema",
                null, null, null));
        CimValueFolder[] elements = new CimValueFolder[names.length];
        for (int i = 0; i < names.length; i++)
            elements[i] = new CimValueFolderBasic(names[i]);
        return new CimValueFolderRecord(name, elements);
    }
}
