// Stand-in for the CIM configuration server's supporter object that a resource controller is
// handed: the function the server is running, the NLS locale, the DN of the plug-in's persistent
// configuration, the log, the child requests the plug-in adds and the return information of calls
// that have no request.
package com.ibm.cim.bind;

import com.ibm.cim.bindscheduler.CimRequest;

import java.util.Locale;
import java.util.Vector;

public class CimSupporter {
    private int ivFunction;
    private Locale ivNls;
    private String ivPersistentConfiguration;
    private CimSupporterLog ivLog = new CimSupporterLog();
    private Vector ivChildRequests = new Vector();
    private String ivReturnInfo;

    public CimSupporter(String persistentConfiguration, Locale nls) {
        ivPersistentConfiguration = persistentConfiguration;
        ivNls = nls;
    }
    public void setFunction(int function) {
        ivFunction = function;
    }
    public int getFunction() {
        return ivFunction;
    }
    public Locale getNls() {
        return ivNls;
    }
    public String getPersistentConfiguration() {
        return ivPersistentConfiguration;
    }
    public CimSupporterLog getSupporterLog() {
        return ivLog;
    }
    /** The child is scheduled after its parent; the host runs the requests in this list. */
    public void addChildRequest(CimRequest parent, CimRequest child) {
        ivChildRequests.addElement(child);
    }
    public Vector getChildRequests() {
        return ivChildRequests;
    }
    public void setReturnInfo(int cc, int rc, int rsn, String text) {
        ivReturnInfo = cc + "/" + rc + "/" + rsn + " " + text;
    }
    public String getReturnInfo() {
        return ivReturnInfo;
    }
}
