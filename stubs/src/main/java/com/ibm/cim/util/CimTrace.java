// Stand-in for the CIM configuration server's trace base class (com.ibm.cim.util.CimTrace):
// only the indent string that callers put between the items of one trace entry.
package com.ibm.cim.util;

public class CimTrace {
    public static String getIndentString() {
        return "\n      ";
    }
}
