package com.ibm.irr.bind;

import com.ibm.cim.bind.CimSupporter;
import com.ibm.cim.util.CimMessageHandler;

/**
 * The output of the last RACF command does not fit the question asked of it: it comes from another
 * command than the expected one(s), or none of the outcomes known for that command matches it.
 */
class RACFInconsistentOutput extends Exception
{
    private String ivExpectedCommand;
    private String ivLastCommand;
    private String ivFirstLine;

    public RACFInconsistentOutput(String expectedCommand, String lastCommand,
                                  RACFCommandOutput commandOutput)
    {   super("Output of RACF command "+lastCommand+" is inconsistent, expected "+expectedCommand);
        ivExpectedCommand = expectedCommand;
        ivLastCommand = lastCommand;
        // Kept now: the shared output is replaced by the next command.
        String output = commandOutput.getCommandResult();
        ivFirstLine = (null == output) ? "" : output.split("\n", 2)[0];
    }

    /** Logs IRRY015 with the expected and the last command and the first line of the output. */
    public void logTheError(CimMessageHandler messageHandler, CimSupporter supporter)
    {   RACFInternalError.logMessage(messageHandler, supporter, "IRRY015",
            new String[] {ivExpectedCommand, ivLastCommand, ivFirstLine});
    }
}
