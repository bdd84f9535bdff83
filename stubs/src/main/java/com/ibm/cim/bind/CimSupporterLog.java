// Stand-in for the CIM configuration server's log of one supporter (resource-controller) run:
// each message and additional text is kept, in order, and printed to System.out.
package com.ibm.cim.bind;

import com.ibm.cim.util.CimMessage;

import java.util.Vector;

public class CimSupporterLog {
    private Vector ivEntries = new Vector();

    public void logMessage(CimMessage message) {
        add(message.getText(true));
    }
    public void logAdditionalInfo(String text) {
        add(text);
    }
    public Vector getEntries() {
        return ivEntries;
    }
    private void add(String entry) {
        ivEntries.addElement(entry);
        System.out.println("CIMLOG " + entry);
    }
}
