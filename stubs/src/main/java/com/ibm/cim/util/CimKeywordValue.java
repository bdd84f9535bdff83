// Stand-in for the CIM configuration server's keyword/value pair of a bind request
// (com.ibm.cim.util.CimKeywordValue).
package com.ibm.cim.util;

public class CimKeywordValue {
    private String ivKeyword;
    private String ivValue;

    public CimKeywordValue(String keyword, String value) {
        ivKeyword = keyword;
        ivValue = value;
    }
    public String getKeyword() {
        return ivKeyword;
    }
    public String getValue() {
        return ivValue;
    }
}
