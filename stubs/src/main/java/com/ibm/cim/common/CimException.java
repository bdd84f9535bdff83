// Stand-in for the CIM configuration server's checked exception (com.ibm.cim.common.CimException),
// which carries a CimMessage.
package com.ibm.cim.common;

import com.ibm.cim.util.CimMessage;

public class CimException extends Exception {
    private CimMessage ivMessage;

    public CimException(CimMessage message) {
        super(message.getText(true));
        ivMessage = message;
    }
    public CimMessage getCimMessage() {
        return ivMessage;
    }
}
