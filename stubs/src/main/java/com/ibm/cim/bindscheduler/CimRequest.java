// Stand-in for the CIM bind scheduler's request (com.ibm.cim.bindscheduler.CimRequest): the
// function, the request name, the service and the support it asks for with its version and keyword
// values, its parent request, the managed object it binds and the return information set on it.
// Its DN is built from its name under its parent's DN.
package com.ibm.cim.bindscheduler;

import com.ibm.cim.bind.CimManagedObject;
import com.ibm.cim.common.CimException;
import com.ibm.cim.util.CimKeywordValue;

public class CimRequest {
    private int ivFunction;
    private String ivName;
    private String ivServiceName;
    private String ivSupport;
    private String ivVersion;
    private CimKeywordValue[] ivKeywordValues;
    private CimRequest ivParent;
    private CimManagedObject ivManagedObject;
    private String ivReturnInfo;

    public CimRequest(int function, String name, String serviceName, String support,
                      String version, CimKeywordValue[] keywordValues, CimRequest parent) {
        ivFunction = function;
        ivName = name;
        ivServiceName = serviceName;
        ivSupport = support;
        ivVersion = version;
        ivKeywordValues = keywordValues;
        ivParent = parent;
    }
    public Object getManagedObject() {
        return ivManagedObject;
    }
    public void setManagedObject(CimManagedObject mo) {
        ivManagedObject = mo;
    }
    public String getRequestDN() {
        return "request=" + ivName + (null == ivParent ? "" : "," + ivParent.getRequestDN());
    }
    public String getRequestedServiceName() {
        return ivServiceName;
    }
    public String getRequestedSupport() {
        return ivSupport;
    }
    public CimKeywordValue[] getKeywordValues() {
        return ivKeywordValues;
    }
    public void setReturnInfo(int function, int cc, int rc, int rsn, String text) throws CimException {
        ivReturnInfo = function + "/" + cc + "/" + rc + "/" + rsn + " " + text;
    }
    public String getReturnInfo() {
        return ivReturnInfo;
    }
    public String toString() {
        return getRequestDN() + " " + ivSupport + " " + ivVersion + " function " + ivFunction;
    }
}
