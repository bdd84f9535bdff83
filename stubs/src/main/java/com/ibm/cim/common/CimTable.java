// Stand-in for the CIM configuration server's table value (com.ibm.cim.common.CimTable): named
// columns and the rows added to it, as kept in a directory entry.
package com.ibm.cim.common;

import java.util.Vector;

public class CimTable {
    private String[] ivColumns;
    private String ivName;
    private Vector ivRows = new Vector();

    public CimTable(String[] columns) {
        ivColumns = columns;
    }
    public void setName(String name) {
        ivName = name;
    }
    public void addRow(Object[] row) {
        ivRows.addElement(row);
    }
}
