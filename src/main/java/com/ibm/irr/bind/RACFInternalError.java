package com.ibm.irr.bind;

import com.ibm.cim.bind.CimSupporter;
import com.ibm.cim.common.CimException;
import com.ibm.cim.util.CimMessage;
import com.ibm.cim.util.CimMessageHandler;

/**
 * A RACF command that could not be run: the native call failed (results 2 to 4, or 1 with a reason
 * code of 500 or more). It keeps the command and the output that holds the codes.
 */
class RACFInternalError extends Exception
{
    private RACFCommandOutput ivCommandOutput;
    private String ivCommand;

    public RACFInternalError(RACFCommandOutput commandOutput, String command)
    {   super("RACF command "+command+" failed, native result "+commandOutput.getResultNative()+
              ", reason code "+commandOutput.getReasonCode());
        ivCommandOutput = commandOutput;
        ivCommand = command;
    }

    /** Logs IRRY013 with the command and its codes, then IRRY012 with the RACF messages. */
    public void logTheError(CimMessageHandler messageHandler, CimSupporter supporter)
    {   logMessage(messageHandler, supporter, "IRRY013", new String[] {ivCommand,
            Integer.toString(ivCommandOutput.getResultNative()),
            Integer.toString(ivCommandOutput.getSAFRC()),
            Integer.toString(ivCommandOutput.getRACFRC()),
            Integer.toString(ivCommandOutput.getReasonCode())});
        if (null != ivCommandOutput.getCommandResult())
            logMessage(messageHandler, supporter, "IRRY012",
                       ivCommandOutput.getRACFErrorMessages());
    }

    /** As the controller does, a message that cannot be found is logged as the one carried by
     * the exception. */
    static void logMessage(CimMessageHandler messageHandler, CimSupporter supporter, String key,
                           String[] fillIns)
    {   CimMessage msg;
        try {
            msg = messageHandler.getCimMessage(key, fillIns);
        } catch (CimException ex) { msg = ex.getCimMessage(); }
        supporter.getSupporterLog().logMessage(msg);
    }
}
