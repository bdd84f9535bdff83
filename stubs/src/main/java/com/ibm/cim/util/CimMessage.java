// Stand-in for the CIM configuration server's message (com.ibm.cim.util.CimMessage): a key with its
// text and the optional explanation, system action and user action. A true argument puts the key
// in front.
package com.ibm.cim.util;

public class CimMessage {
    private String ivKey;
    private String[] ivParts;

    public CimMessage(String key, String text, String explanation, String systemAction,
                      String userAction) {
        ivKey = key;
        ivParts = new String[] {text, explanation, systemAction, userAction};
    }
    public String getKey() {
        return ivKey;
    }
    public String getText(boolean withKey) {
        return part(0, withKey);
    }
    public String getExplanation(boolean withKey) {
        return part(1, withKey);
    }
    public String getSystemAction(boolean withKey) {
        return part(2, withKey);
    }
    public String getUserAction(boolean withKey) {
        return part(3, withKey);
    }
    private String part(int i, boolean withKey) {
        if (null == ivParts[i] || !withKey)
            return ivParts[i];
        return ivKey + " " + ivParts[i];
    }
}
