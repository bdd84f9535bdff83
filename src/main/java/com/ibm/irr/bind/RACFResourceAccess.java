/*
 * Runs a command string as the user ID given to the constructor, copies the return codes and
 * output text into a caller's RACFCommandOutput, and sorts failures by the native code. The output
 * comes from issueCommandNative. Minor failures make issueCommand return false, while severe ones
 * throw RACFInternalError carrying the filled output object.
 */
package com.ibm.irr.bind;

import com.ibm.cim.util.CimExtendedTrace;
import com.ibm.cim.util.CimTrace;

 class RACFResourceAccess
{	private static String ivCopyright =
 "\n"+
 "Licensed Materials - Property of Acme Systems\n"+
 "5694-A01\n"+
 "(C) Copyright Acme Systems 2000. All Rights Reserved\n"+
 "US Government Users Restricted Rights - Use, duplication, or\n"+
 "disclosure restricted by GSA ADP Schedule Contract with Acme\n"+
 "Systems.\n";

	private static String CLASS = "RACFResourceAccess";

	private static CimExtendedTrace cvTrace =
	RACFResourceController.getExtendedTrace();

	/**
	 * Result codes of the latest command, reset to zero at the start of each issueCommand call.
	 */
	int ivResultSAFRC, ivResultRACFRC, ivResultReasonCode, ivResultNative;
	String ivUserID;

	public RACFResourceAccess(String userID)
	{	String id = "RACFResourceAccess()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall("User ID: "+userID,true,CLASS,id);
		ivUserID = userID;
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall(null,false,CLASS,id);
	}
	public boolean issueCommand(String racfCommand,
								RACFCommandOutput commandOutput)
	throws RACFInternalError
	{	String id = "issueCommand()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall("Command: "+racfCommand,true,CLASS,id);
		String serviceName = new String ();
		String racfCommandOutput = new String ();
		String command = racfCommand;
		String token = null;
		boolean commandResult = true;
		// Resetting first keeps codes from an earlier command out of this result.
		ivResultSAFRC =
		ivResultRACFRC=
		ivResultReasonCode=
		ivResultNative=0;
		// The service name is the first word of the command
		serviceName = command.substring(0,command.indexOf(' '));
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.resourceAccess(serviceName,
				  "Issue RACF command (native method call)"+
				  CimTrace.getIndentString(),
				  "Command: "+racfCommand+
				  CimTrace.getIndentString()+
				  "User ID: "+ivUserID);
		racfCommandOutput = issueCommandNative (racfCommand, ivUserID);
		// Null output is marked as native code 2, which is always thrown below.
		if (null == racfCommandOutput)
			ivResultNative = 2;
		// The output is filled before the failure check, so a thrown RACFInternalError carries
		// these codes.
		commandOutput.setResult(ivResultSAFRC,
								ivResultRACFRC,
								ivResultReasonCode,
								ivResultNative,
								serviceName,
								racfCommandOutput);
		if (0 < ivResultNative)
		{	commandResult = false;
			// Native codes 2, 3 and 4 always throw; code 1 throws only when the reason code is 500
			// or more, so code 1 with reason 499 returns false, as does any other positive code.
			if ((2 == ivResultNative)||(3 == ivResultNative)||
				(4 == ivResultNative)||
				((1 == ivResultNative)&&(500 <= ivResultReasonCode)))
			{	if (CimExtendedTrace.cvTrcLvl)
					cvTrace.diagnostic("Throwing RACFInternalError exception");
				throw new RACFInternalError(commandOutput,racfCommand);
			}
		}
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall("Command result: "+commandResult,false,CLASS,id);
		return commandResult;
	}
	// Simulated native call: always returns a fixed message
	private String issueCommandNative(String racfCommand,
									  String userID)
	{	String racfCommandOutput = "IRR0000 -ws " + "simulated!";
		return racfCommandOutput;
	}
}
