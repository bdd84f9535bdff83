package com.ibm.irr.bind;

import com.ibm.cim.util.CimExtendedTrace;
import com.ibm.cim.util.CimTrace;

/**
 * The RACFCommandOutput class stores the result of the
 * native routine that runs the RACF commands.
 */
class RACFCommandOutput {
    private static String ivCopyright =
        "\nLicensed Materials - Property of Sample Vendor\n5694-A01\n(C) Copyright " +
        "Sample Vendor 2000. All Rights Reserved\nUS Government Users Restricted " +
        "Rights - Use, duplication, or\ndisclosure restricted by GSA ADP Schedule " +
        "Contract with Sample\nVendor\n";

    /**
     * Name of this class.
     */
    private static String CLASS = "RACFCommandOutput";

    /**
     * Return value of the SAF interface.
     */
    private int ivSAFRC;

    /**
     * Return value of the SAF interface.
     */
    private int ivRACFRC;

    /**
     * Return value of the SAF interface.
     */
    private int ivReasonCode;

    /**
     * Return value of the native routine.
     */
    private int ivResultNative;

    /**
     * Last command that was parsed.
     */
    private String ivLastCommand;

    /**
     * Buffer containing the stdout produced by running
     * the command.
     */
    private String ivCommandResult;

    /**
     * Line where the pattern to be matched was found.
     */
    private int ivLocatedLine;

    /**
     * Constant containing the number of native RACF
     * messages parsed.
     */
    private final static int MAX_NUM_MESSAGE = 3;

    /**
     * Trace object used by CIM utilities.
     */
    private static CimExtendedTrace cvTrace =
        RACFResourceController.getExtendedTrace();

    /**
     * Constructor.
     */
    public RACFCommandOutput() {
        final String methodName = "RACFCommandOutput()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, true, CLASS, methodName);

        ivSAFRC = 0;
        ivRACFRC = 0;
        ivReasonCode = 0;
        ivResultNative = 0;
        // An empty command name makes every query method that checks the last command throw
        // RACFInconsistentOutput until setResult is called.
        ivLastCommand = "";
        // With no buffer, scanOutputBuffer finds nothing, so the scan-based checks see no match.
        ivCommandResult = null;

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, false, CLASS, methodName);
    }

    /**
     * Set the values resulting from the native routine
     * running the last command.
     *
     * @param   ivSAFRC         Return code of the SAF
     *              interface.
     * @param   ivRACFRC        Return code of the SAF
     *              interface.
     * @param   ivReasonCode        Return code of the SAF
     *              interface.
     * @param   ivResultNative      Return code of the native
     *              routine.
     * @param   ivLastCommand       Last command that was parsed.
     * @param   ivCommandResult     Buffer containing the stdout
     *              produced by running the command.
     */
    public void setResult(int ivSAFRC, 
                          int ivRACFRC, 
                          int ivReasonCode, 
                          int ivResultNative,
                          String ivLastCommand, 
                          String ivCommandResult) {
        final String methodName = "setResult()";
        // The trace flag is tested first so the StringBuffer message is built only when tracing is
        // on. Only the first 80 characters of the output are traced.
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("SAF rc: ")
                .append(ivSAFRC).append(CimTrace.getIndentString())
                .append("RACF rc: ")
                .append(ivRACFRC).append(CimTrace.getIndentString())
                .append("RACF reason code: ")
                .append(ivReasonCode).append(CimTrace.getIndentString())
                .append("Native method result: ")
                .append(ivResultNative).append(CimTrace.getIndentString())
                .append("Command result: ")
                .append(null == ivCommandResult ? null : ivCommandResult.substring(0, 
                    Math.min(ivCommandResult.length(), 80))).toString(), 
                    true, CLASS, methodName);

        // The parameters share the field names, so "this." is required; without it each assignment
        // would only write the parameter back to itself.
        this.ivSAFRC = ivSAFRC;
        this.ivRACFRC = ivRACFRC;
        this.ivReasonCode = ivReasonCode;
        this.ivResultNative = ivResultNative;
        this.ivLastCommand = ivLastCommand;
        this.ivCommandResult = ivCommandResult;

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, false, CLASS, methodName);
    }

    /**
     * Get the return code of the SAF interface.
     *
     * @return      Return code of the SAF
     *              interface.
     */
    public int getSAFRC() {
        return ivSAFRC;
    }

    /**
     * Get the return code of the SAF interface.
     *
     * @return      Return code of the SAF
     *              interface.
     */
    public int getRACFRC() {
        return ivRACFRC;
    }

    /**
     * Get the return code of the SAF interface.
     *
     * @return      Return code of the SAF
     *              interface.
     */
    public int getReasonCode() {
        return ivReasonCode;
    }

    /**
     * Get the return code of the native routine.
     *
     * @return      Return code of the native
     *              routine.
     */
    public int getResultNative() {
        return ivResultNative;
    }

    /**
     * Get the buffer containing the stdout
     * produced by running the command.
     *
     * @return      Buffer containing the stdout
     *              produced by running the command.
     */
    public String getCommandResult() {
        return ivCommandResult;
    }

    /**
     * Scan the first lines of the command output and retrieve
     * the RACF messages.
     *
     * @return      Array of strings containing the
     *              RACF messages. A null entry means
     *              that the corresponding line is
     *              missing or is not a RACF message.
     */
    public String[] getRACFErrorMessages() {
        final String methodName = "getRACFErrorMessages()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, true, CLASS, methodName);

        // One slot per leading line: only the first three lines of the output are examined, never
        // more.
        String[] messages = new String[MAX_NUM_MESSAGE];
        String messageSource = (null != ivCommandResult) ? ivCommandResult : "";

        // Scan the output in search of RACF messages
        for(int x = 0; x < MAX_NUM_MESSAGE; x++) {
            messages[x] = null;
            // A line counts only if a newline ends it. Text after the last newline is never
            // returned, so "ICH1 A\nX\nIRR2 B" yields ["ICH1 A", null, null].
            int index = messageSource.indexOf('\n');
            if(0 <= index) {
                String aMessage = messageSource.substring(0, index);
                // Drop the line just read so the next pass starts at the following line. When no
                // newline is left, the remaining slots stay null.
                messageSource = messageSource.substring(index + 1);
                // Only these three prefixes count as RACF messages. The test is on the start of
                // the line, not anywhere in it.
                if(aMessage.startsWith("ICH") ||
                    aMessage.startsWith("IKJ") ||
                    aMessage.startsWith("IRR")) {
                    messages[x] = aMessage;
                }
            }
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("First message: ")
                .append(messages[0]).toString(), false, CLASS, methodName);

        return messages;
    }

    /**
     * Verify that the querier has the SPECIAL attribute on the
     * <b>currently active security server</b> on the system where
     * the command LISTUSER has been run.
     *
     * <p>Two possibilities exist:</p>
     *
     * <ul>
     *   <li>The attribute line is present and the SPECIAL
     * attribute can be parsed from it.</li>
     * <li>The querier does not have enough privileges to run
     * LISTUSER.</li>
     * </ul>
     *
     * @return      True if querier has SPECIAL privileges.
     * @throws      RACFInconsistentOutput Output buffer inconsistent
     *              with command query. Tracing diagnostics.
     */
    public boolean userIsAuthorized() throws RACFInconsistentOutput {
        final String methodName = "userIsAuthorized()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, true, CLASS, methodName);

        // The checks below run in order, and a later match overrides an earlier one. If the first
        // line is ICH30002I with reason code 4, the result is false even if an ATTRIBUTES= line
        // was seen.
        boolean authorized = false, success = false;

        // The output must come from LISTUSER; the patterns below only make sense for its layout.
        if(false == ivLastCommand.equals("LISTUSER")) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("LISTUSER", ivLastCommand, this);
        }

        // Check for success message
        if(true == scanOutputBuffer(1, 0, "ATTRIBUTES=")) {
            // ivLocatedLine now holds the ATTRIBUTES= line. The next scan uses it as both bounds,
            // so SPECIAL is looked for on that line only. It must be read before any other scan
            // overwrites it.
            success = true;
            // Check for the SPECIAL attribute on the same line
            if(true == scanOutputBuffer(ivLocatedLine, ivLocatedLine, "SPECIAL")) {
                authorized = true;
            }
        }

        // Fail if querier does not have enough privileges
        if(true == scanOutputBuffer(1, 1, "ICH30002I ")) {
            // The message alone is not enough; reason code 4 must confirm it.
            if(4 == ivReasonCode) {
                authorized = false;
                success = true;
            }
        }

        // Throw exception if anything weird happened
        if((false == success) && (0 < ivReasonCode)) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            // Reached only when no rule matched and the reason code is positive. With reason code
            // 0 and no match, the method returns false without throwing.
            throw new RACFInconsistentOutput("LISTUSER", ivLastCommand, this);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(authorized).toString(), false, CLASS, methodName);

        return authorized;
    }

    /**
     * Determine whether or not RACF is active on the <b>currently
     * active security server</b> on the system where the last
     * command has been run.
     *
     * <p>RACF is considered inactive when the SAF return
     * code is 4.</p>
     *
     * @return      True if RACF is active.
     */
    public boolean isRACFActive() {
        final String methodName = "isRACFActive()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, true, CLASS, methodName);

        int spaNum = 0;
        // SAF return code 4 is the only value treated as inactive; every other code, including
        // failures, reports active.
        boolean status;

        // If RACF is not active the SAF
        // return value is 4
        if(4 == ivSAFRC) {
            status = false;
        }
        else {
            status = true;
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(status).toString(), false, CLASS, methodName);

        return status;
    }

    /**
     * Determine whether or not the RACF subsystem is active on the
     * system where the last command has been run.
     *
     * <p>The SAF and RACF RC are expected to be 8 and 12 in
     * case the subsystem is not active.</p>
     *
     * @return      True if RACF subsystem is active.
     */
    public boolean isRACFSubsystemActive() {
        final String methodName = "isRACFSubsystemActive()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, true, CLASS, methodName);

        int spaNum = 0;
        boolean status;

        // Both codes must match. SAF 8 with any RACF code other than 12 still reports the
        // subsystem as active.
        if((8 == ivSAFRC) && (12 == ivRACFRC)) {
            status = false;
        }
        else {
            status = true;
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(status).toString(), false, CLASS, methodName);

        return status;
    }
 
    /**
     * Check whether the class queried by the last command is active
     * on the <b>currently active security server</b>; the message
     * ICH14041I means that it is not.
     *
     * @return      True if the class is active, false otherwise.
     */
    public boolean isClassActive() {
        final String methodName = "isClassActive()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, true, CLASS, methodName);

        // Active unless the first line carries ICH14041I. The last command is not checked here.
        boolean status = true;
        // The trailing space keeps the message ID from matching a longer ID that shares its first
        // characters.
        if(true == scanOutputBuffer(1, 1, "ICH14041I ")) {
            status = false;
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(status).toString(), false, CLASS, methodName);

        return status;
    }

    /**
     * Verify that the parameter is a valid userid on the <b>currently
     * active security server</b> on the system where the command
     * LISTUSER has been run.
     *
     * <p>If the success line matches, true is returned; otherwise,
     * if one of the failure lines matches, false is returned.</p>
     *
     * <p>The reason code is also checked.</p>
     *
     * @param       userName Userid to be verified.
     * @return      True if user exists, false otherwise.
     * @throws      RACFInconsistentOutput Output buffer inconsistent
     *              with command query. Tracing diagnostics.
     */
    public boolean userExists(String userName) throws RACFInconsistentOutput {
        final String methodName = "userExists()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("User: ")
                .append(userName).toString(), true, CLASS, methodName);

        // All three checks run in order, and the last match wins. Success stays false, and the
        // method throws, when none of them matches.
        boolean existence = false, success = false;

        if(false == ivLastCommand.equals("LISTUSER")) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("LISTUSER", ivLastCommand, this);
        }

        // Check for success message
        if(true == scanOutputBuffer(1, 1,
            new StringBuffer()
                .append("USER=")
                .append(userName).append(" ").toString())) {
            // The pattern ends with a space, so "USER=AB " does not match a line for user ABC. It
            // is searched on the first line only.
            existence = true;
            success = true;
        }

        // Failure message, confirmed by the reason code
        if(true == scanOutputBuffer(1, 1, "ICH30001I ")) {
            // A failure message without its expected reason code leaves success false, which leads
            // to the exception below.
            if(4 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }

        // Failure message, confirmed by the reason code
        if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
            if(8 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }

        // Throw exception if anything weird happened
        if(false == success) {
            // Output that matches neither the success line nor a confirmed failure is treated as
            // inconsistent rather than as "does not exist".
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("LISTUSER", ivLastCommand, this);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(existence).toString(), false, CLASS, methodName);

        return existence;
    }

    /**
     * Verify that the parameter is a valid group on the <b>currently
     * active security server</b> on the system where the command
     * LISTGRP has been run.
     *
     * <p>If the success line matches, true is returned; otherwise,
     * if one of the failure lines matches, false is returned.</p>
     *
     * <p>The reason code is also checked.</p>
     *
     * @param       groupName Group to be verified.
     * @return      True if group exists, false otherwise.
     * @throws      RACFInconsistentOutput Output buffer inconsistent
     *              with command query. Tracing diagnostics.
     */
    public boolean groupExists(String groupName) throws RACFInconsistentOutput{
        final String methodName = "groupExists()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Group: ")
                .append(groupName).toString(), true, CLASS, methodName);

        // Same scheme as userExists: checks run in order, the last match wins, and the method
        // throws when nothing matches.
        boolean existence = false, success = false;

        if(false == ivLastCommand.equals("LISTGRP")) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("LISTGRP", ivLastCommand, this);
        }

        // Check for success message
        if(true == scanOutputBuffer(1, 1,
            new StringBuffer()
                .append("INFORMATION FOR GROUP ")
                .append(groupName).toString())) {
            // The pattern has no trailing space, so it matches the group name as a substring of
            // the first line.
            existence = true;
            success = true;
        }

        // Check for failure message, confirmed by the reason code
        if(true == scanOutputBuffer(1, 1, "ICH51003I ")) {
            // ICH51003I counts as "not found" only with reason code 4.
            if(4 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }

        // Failure message, confirmed by the reason code
        if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
            // IKJ56702I counts as "not found" only with reason code 8.
            if(8 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }

        // Throw exception if anything weird happened
        if(false == success) {
            // Neither the success line nor a confirmed failure was found on the first line.
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("LISTGRP", ivLastCommand, this);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(existence).toString(), false, CLASS, methodName);

        return existence;
    }

    /**
     * Verify whether or not a class exists <b>on the currently
     * active security server</b> on the system where the command
     * RLIST has been run.
     *
     * <p>The class is assumed to exist unless the message
     * IKJ56702I is found with reason code 8.</p>
     *
     * @return      Existence flag for the class.
     * @throws      RACFInconsistentOutput Output buffer inconsistent
     *              with command query. Tracing diagnostics.
     */
    public boolean classExists() throws RACFInconsistentOutput {
        final String methodName = "classExists()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, true, CLASS, methodName);

        // Starts as true and is only cleared by IKJ56702I with reason code 8. Any other output,
        // including other error messages, reports that the class exists.
        boolean existence = true;

        if(false == ivLastCommand.equals("RLIST")) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("RLIST", ivLastCommand, this);
        }

        // Scan buffer searching for error message
        if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
            // Reason code 8 must confirm the message; with another code the class is still
            // reported as existing.
            if(8 == ivReasonCode) {
                existence = false;
            }
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(existence).toString(), false, CLASS, methodName);

        return existence;
    }

    /**
     * Verify whether or not a class profile exists <b>on the
     * currently active security server</b> on the system
     * where the command RLIST has been run.
     *
     * <p>The third line of the command output is searched for the
     * class, padded to 8 columns, followed by the resource; if it
     * matches, true is returned.</p>
     *
     * <p>If the third line shows a generic entry (G), or one of the
     * failure lines matches, false is returned.</p>
     *
     * <p>The reason code is also checked.</p>
     *
     * @param       classType Class of the resource.
     * @param       resourceBase Resource to be verified.
     * @return      Existence flag for class profile.
     * @throws      RACFInconsistentOutput Output buffer inconsistent
     *              with command query. Tracing diagnostics.
     */
    public boolean resourceExists(String classType, 
                                  String resourceBase) 
                                      throws RACFInconsistentOutput {
        final String methodName = "resourceExists()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Class: ")
                .append(classType).append(CimTrace.getIndentString())
                .append("Resource: ")
                .append(resourceBase).toString(), true, CLASS, methodName);

        // The checks below run in order, and later matches override earlier ones. The "(G)" test
        // comes after the exact match, so a generic entry on line 3 reports false even if the
        // pattern also matched.
        boolean existence = false, success = false;
        String pattern;

        if(false == ivLastCommand.equals("RLIST")) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("RLIST", ivLastCommand, this);
        }

        // Format search pattern
        pattern = classType;
        // Pad the class with spaces to 8 characters. For "ABC" this adds 5 spaces; a class of 8 or
        // more characters gets none.
        for(int padding = classType.length() + 1; padding <= 8; padding++) {
            pattern = new StringBuffer()
                .append(pattern)
                .append(" ").toString();
        }
        // Three more spaces put the resource name at column 12. For example, "ABC" + 5 spaces + 3
        // spaces + "X.Y" gives "ABC        X.Y", 11 characters before the name. This matches the
        // offset used in getGenericResource.
        pattern = new StringBuffer()
            .append(pattern)
            .append("   ")
            .append(resourceBase).toString();

        // Item is found
        if(true == scanOutputBuffer(3, 3, pattern)) {
            // Only the third line is searched; RLIST output has the profile entry there.
            existence = true;
            success = true;
        }
        // Item is a generic resource
        if(true == scanOutputBuffer(3, 3, "(G)")) {
            // Any "(G)" on line 3 marks the profile as generic, and that counts as "does not
            // exist".
            existence = false;
            success = true;
        }
        // Item not found, confirmed by the reason code
        if(true == scanOutputBuffer(1, 1, "ICH13003I ")) {
            // ICH13003I needs reason code 4; IKJ56702I below needs reason code 8.
            if(4 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }

        // Failure message, confirmed by the reason code
        if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
            if(8 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }

        // Throw exception if anything weird happened
        if(false == success) {
            // None of the four rules matched, so the output does not fit an RLIST result.
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("RLIST", ivLastCommand, this);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(existence).toString(), false, CLASS, methodName);

        return existence;
    }

    /**
     * Return the generic resource name for a class from the output
     * of the command RLIST.
     *
     * <p>The first line must contain the column header and the third
     * line must contain the class name; the resource name starts at
     * column 12 of the third line.</p>
     *
     * @param       classType Class name.
     * @return      The resource name or null if error.
     */
    public String getGenericResource(String classType) {
        final String methodName = "getGenericResource()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Class: ")
                .append(classType).toString(), true, CLASS, methodName);

        // The last command is not checked here. The layout checks on lines 1 and 3 are the only
        // guard before the string slicing below.
        String result = null;
        boolean failure = false;

        // Check for success message
        if(false == scanOutputBuffer(1, 1, "CLASS      NAME")) {
            // Both checks always run; either one failing leaves the result null.
            result = null;
            failure = true;
        }

        // Check that the line is the expected one
        if(false == scanOutputBuffer(3, 3, classType)) {
            // The class name only has to appear somewhere in the third line.
            result = null;
            failure = true;
        }

        // If everything is fine
        if(false == failure) {
            // Reach in front of the searchable resource
            result = ivCommandResult;
            // Skip the first line; index + 1 starts the text right after its newline.
            int index = result.indexOf('\n');
            result = result.substring(index + 1);
            // Fly over the second line
            index = result.indexOf('\n');
            // Skip the second line, so result now begins at line 3. The next step drops the first
            // 11 characters, the 8-column padded class plus 3 spaces, landing on the profile name
            // at column 12.
            result = result.substring(index + 1);
            // Fly over the first 11 columns
            result = result.substring(11);
            // Get to the end of the resource profile name
            index = result.indexOf(' ');
            // The name ends at the first space after column 12. For "ABC        X.*  (G)" the
            // result is "X.*".
            result = result.substring(0, index);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Generic resource: ")
                .append(result).toString(), false, CLASS, methodName);

        return result;
    }

    /**
     * Verify whether or not a profile exists <b>on the
     * currently active security server</b> on the system
     * where the command LISTDSD has been run.
     *
     * <p>If the success line matches, true is returned; otherwise,
     * if one of the failure lines matches, false is returned.</p>
     *
     * <p>The reason code is also checked.</p>
     *
     * @param       resource Resource to be verified.
     * @return      Existence flag for dataset profile.
     * @throws      RACFInconsistentOutput Output buffer inconsistent
     *              with command query. Tracing diagnostics.
     */
    public boolean datasetExists(String resource) throws RACFInconsistentOutput {
        final String methodName = "datasetExists()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Dataset: ")
                .append(resource).toString(), true, CLASS, methodName);

        // Same order-based scheme as the other existence checks: the last match wins, and the
        // method throws when nothing matches.
        boolean existence = false, success = false;

        if(false == ivLastCommand.equals("LISTDSD")) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("LISTDSD", ivLastCommand, this);
        }

        // Item is found
        if(true == scanOutputBuffer(1, 1, new StringBuffer()
            .append("INFORMATION FOR DATASET ")
            .append(resource).toString())) {
            // The pattern is "INFORMATION FOR DATASET " plus the name, with no trailing space. It
            // is matched anywhere on the first line.
            existence = true;
            success = true;
        }
        // Item not found, confirmed by the reason code
        if(true == scanOutputBuffer(1, 1, "ICH35003I ")) {
            // ICH35003I means "not found" only with reason code 4.
            if(4 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }
        // Failure message, confirmed by the reason code
        if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
            // IKJ56702I means "not found" only with reason code 8.
            if(8 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }

        // Throw exception if anything weird happened
        if(false == success) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("LISTDSD", ivLastCommand, this);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(existence).toString(), false, CLASS, methodName);

        return existence;
    }

    /**
     * Return the generic dataset name from the output of the
     * command LISTDSD.
     *
     * <p>The command output is scanned according to the following
     * pattern:</p>
     *
     * <pre>
     * success INFORMATION FOR DATASET dataset (G)
     * </pre>
     *
     * @return      The dataset name or null if error.
     */
    public String getGenericDataset() {
        final String methodName = "getGenericDataset()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(null, true, CLASS, methodName);

        // The last command is not checked here; only the first line's prefix is.
        String result = null;
        boolean failure = false;

        // Check for success message
        if(false == scanOutputBuffer(1, 1, "INFORMATION FOR DATASET ")) {
            // The scan accepts the header anywhere on line 1, but the slicing below assumes it
            // starts at the very first character of the buffer.
            result = null;
            failure = true;
        }

        // If everything is fine
        if(false == failure) {
            // Get position of success search string
            int offset = "INFORMATION FOR DATASET ".length();
            // Reach front of the searchable resource
            result = ivCommandResult.substring(offset);
            // Get to the end of the resource profile name
            offset = result.indexOf(' ');
            // The offset is 24, the length of the header. For "INFORMATION FOR DATASET SYS1.A (G)"
            // the result is "SYS1.A", cut at the first space.
            result = result.substring(0, offset);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Generic dataset: ")
                .append(result).toString(), false, CLASS, methodName);

        return result;
    }

    /**
     * Verify whether or not a connection to a group exists <b>on the
     * currently active security server</b> on the system
     * where the command LISTUSER has been run.
     *
     * @param       groupName Group to be verified.
     * @return      Existence flag for the connection.
     * @throws      RACFInconsistentOutput Output buffer inconsistent
     *              with command query. Tracing diagnostics.
     */
    public boolean connectionExists(String groupName)
                                        throws RACFInconsistentOutput {
        final String methodName = "connectionExists()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Group: ")
                .append(groupName).toString(), true, CLASS, methodName);

        // Checks run in order. A confirmed failure message on line 1 overrides a connection found
        // earlier.
        boolean existence = false, success = false;

        if(false == ivLastCommand.equals("LISTUSER")) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("LISTUSER", ivLastCommand, this);
        }

        // Check for success message
        if(true == scanOutputBuffer(1, 0, "LOGON ALLOWED ")) {
            // LOGON ALLOWED may be on any line. Finding it alone makes the output consistent, even
            // if no matching group follows.
            success = true;
            // Check for connection
            if(true == scanOutputBuffer(ivLocatedLine + 2, 0,
                new StringBuffer()
                    .append("GROUP=")
                    .append(groupName).append(" ").toString())) {
                // The group search starts two lines after the LOGON ALLOWED line and runs to the
                // end of the buffer. The start is computed from ivLocatedLine before this scan
                // overwrites it. The trailing space in "GROUP=name " stops a longer group name
                // that starts with the same text from matching.
                existence = true;
            }
            else {
                existence = false;
            }
        }

        // ICH30001I on line 1 means "not found" only with reason code 4.
        if(true == scanOutputBuffer(1, 1, "ICH30001I ")) {
            if(4 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }

        // Failure message, confirmed by the reason code
        if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
            if(8 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }

        // Throw exception if anything weird happened
        if(false == success) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("LISTUSER", ivLastCommand, this);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(existence).toString(), false, CLASS, methodName);

        return existence;
    }

    /**
     * Verify whether or not an entry exists in the access list of a
     * resource <b>on the currently active security server</b> on the
     * system where the commands RLIST or LISTDSD have been run.
     *
     * <p>The command output is scanned according to the following
     * pattern:</p>
     *
     * <pre>
     * line                 header to search for (generic)
     * (blank) line         column identifiers
     * success line
     * </pre>
     *
     * @param       userOrGroup User or group to be matched.
     * @return      Existence flag for the access list entry.
     * @throws      RACFInconsistentOutput Output buffer inconsistent
     *              with command query. Tracing diagnostics.
     */
    public boolean accessExists(String userOrGroup) 
                                    throws RACFInconsistentOutput {
        final String methodName = "accessExists()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("User or group: ")
                .append(userOrGroup).toString(), true, CLASS, methodName);

        // Confirmed failure messages are tested first. The access list is parsed only when none of
        // them matched.
        boolean existence = false, success = false;
        String header, message;

        // Only RLIST and LISTDSD output is accepted; the headers and messages below differ between
        // the two.
        if(false == ivLastCommand.equals("RLIST") 
            && false == ivLastCommand.equals("LISTDSD")) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("RLIST,LISTDSD", 
                ivLastCommand, this);
        }

        // Failure message, confirmed by the reason code
        if(true == ivLastCommand.equals("RLIST")) {
            // Each command has its own "not found" message, always confirmed by reason code 4.
            message = "ICH13003I ";
        }
        else {
            message = "ICH35003I ";
        }
        if(true == scanOutputBuffer(1, 1, message)) {
            if(4 == ivReasonCode) {
                existence = false;
                success = true;
            }
        }
        // This message is only checked for RLIST
        if(true == ivLastCommand.equals("RLIST")) {
            // For LISTDSD, IKJ56702I is not a recognised outcome, so it leads to the exception
            // unless the access list is found.
            if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
                if(8 == ivReasonCode) {
                    existence = false;
                    success = true;
                }
            }
        }

        // If everything is OK
        if(false == success) {
            // First search for the header line
            if(true == ivLastCommand.equals("RLIST")) {
                // Column headers differ by command. This one is searched from line 1 to the end of
                // the buffer.
                header = "USER      ACCESS";
            }
            else {
                header = "   ID     ACCESS";
            }
            if(true == scanOutputBuffer(1, 0, header)) {
                // Entries are expected to start two lines below the header. The value is saved now
                // because the next scan overwrites ivLocatedLine.
                int localLine = ivLocatedLine + 2;
                // Now search for the first line
                if(true == ivLastCommand.equals("RLIST")) {
                    // This second header, again different per command, marks the end of the list.
                    // Searching for it from localLine sets ivLocatedLine to that line.
                    header = "   ID     ACCESS ";
                }
                else {
                    header = "   ID    ACCESS ";
                }
                if(true == scanOutputBuffer(localLine, 0, header)) {
                    // Finally search the ID field
                    if(true == scanOutputBuffer(localLine, 
                        ivLocatedLine - 1,
                        new StringBuffer()
                            .append(userOrGroup)
                            .append(" ").toString())) {
                        // The ID is searched only between localLine and the line before the second
                        // header. That end bound is at least 2, so it is never the 0 that would
                        // mean "to end of buffer". The trailing space stops a longer ID with the
                        // same prefix from matching.
                        existence = true;
                        success = true;
                    }
                    else {
                        // Finding both headers is enough for a consistent "no entry" answer. If
                        // either header is missing, success stays false and the method throws.
                        existence = false;
                        success = true;
                    }
                }
            }
        }

        // Throw exception if anything weird happened
        if(false == success) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput("RLIST,LISTDSD", 
                ivLastCommand, this);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(existence).toString(), false);

        return existence;
    }

    /**
     * Verify whether or not a deleted entity does not exist <b>on
     * the currently active security server</b> on the system
     * where the corresponding command has been run.
     *
     * <p>The deleted entity may be a user, a group, a resource
     * profile for a specified class, a connection to a group,
     * an access list entry in a profile or a dataset.</p>
     *
     * <p>Depending on the object indicator, the first line of the
     * command output is checked for the matching RACF messages,
     * each confirmed by its reason code.</p>
     *
     * @param       objectId Indicator of the object to be verified.
     * @return      True if the deleted object does not exist.
     * @throws      RACFInconsistentOutput Output buffer inconsistent
     *              with command query. Tracing diagnostics.
     */
    public boolean deletedObjectDoesNotExist(int objectId)
                                                throws RACFInconsistentOutput {
        final String methodName = "deletedObjectDoesNotExist()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Object indicator: ")
                .append(objectId).toString(), true, CLASS, methodName);

        // True here means the object is confirmed absent. Matches only ever set it, so the order
        // of checks inside a case has no effect.
        boolean existence = false;

        // Any of the six delete or remove commands is accepted for any indicator; the command is
        // not matched to the indicator.
        if(false == ivLastCommand.equals("DELUSER") 
            && false == ivLastCommand.equals("DELGROUP") 
            && false == ivLastCommand.equals("RDELETE") 
            && false == ivLastCommand.equals("DELDSD") 
            && false == ivLastCommand.equals("REMOVE") 
            && false == ivLastCommand.equals("PERMIT")) {
            if(CimExtendedTrace.cvTrcLvl)
                cvTrace.diagnostic("Throwing RACFInconsistentOutput exception");
            throw new RACFInconsistentOutput(
                "DELUSER,DELGROUP,RDELETE,DELDSD,REMOVE,PERMIT", 
                ivLastCommand, this);
        }

        // Every check looks at the first line only, and each message needs its own reason code. A
        // message with a different code leaves the result false.
        switch (objectId) {
            // Indicators 1 and 2 share one rule: IKJ56702I with reason code 8.
            case 1:
            case 2:
                if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
                    if(8 == ivReasonCode) {
                        existence = true;
                    }
                }
                break;
            // Either message confirms absence: ICH12102I with reason code 4, or IKJ56702I with
            // reason code 8.
            case 3:
                if(true == scanOutputBuffer(1, 1, "ICH12102I ")) {
                    if(4 == ivReasonCode) {
                        existence = true;
                    }
                }
                if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
                    if(8 == ivReasonCode) {
                        existence = true;
                    }
                }
                break;
            // Only ICH09020I with reason code 4 is accepted for this indicator.
            case 4:
                if(true == scanOutputBuffer(1, 1, "ICH09020I ")) {
                    if(4 == ivReasonCode) {
                        existence = true;
                    }
                }
                break;
            // Three messages are accepted: ICH03002I with reason code 4, and IKJ56702I or
            // ICH51003I with reason code 8.
            case 5:
                if(true == scanOutputBuffer(1, 1, "ICH03002I ")) {
                    if(4 == ivReasonCode) {
                        existence = true;
                    }
                }
                if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
                    if(8 == ivReasonCode) {
                        existence = true;
                    }
                }
                if(true == scanOutputBuffer(1, 1, "ICH51003I ")) {
                    if(8 == ivReasonCode) {
                        existence = true;
                    }
                }
                break;
            // ICH06002I needs reason code 4, while ICH06004I and IKJ56702I need reason code 8.
            case 6:
                if(true == scanOutputBuffer(1, 1, "ICH06002I ")) {
                    if(4 == ivReasonCode) {
                        existence = true;
                    }
                }
                if(true == scanOutputBuffer(1, 1, "ICH06004I ")) {
                    if(8 == ivReasonCode) {
                        existence = true;
                    }
                }
                if(true == scanOutputBuffer(1, 1, "IKJ56702I ")) {
                    if(8 == ivReasonCode) {
                        existence = true;
                    }
                }
                break;
            // An indicator outside 1 to 6 always throws, even when the command itself is valid.
            default:
                if(CimExtendedTrace.cvTrcLvl)
                    cvTrace.diagnostic("Throwing RACFInconsistentOutput "
                        + "exception");
                throw new RACFInconsistentOutput(
                    "DELUSER,DELGROUP,RDELETE,DELDSD,REMOVE,PERMIT", 
                    ivLastCommand, this);
        }

        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.externalCall(new StringBuffer()
                .append("Check result: ")
                .append(existence).toString(), false, CLASS, methodName);

        return existence;
    }

    /**
     * Report whether the pattern is found in the lines between
     * <strong>fromLine</strong> and <strong>toLine</strong> of the
     * native buffer. Lines are numbered from 1; a
     * <strong>toLine</strong> of 0 searches to the end of the buffer.
     * The line where the pattern is found is stored in
     * ivLocatedLine.
     *
     * @param       fromLine Beginning of search interval.
     * @param       toLine End of search interval.
     * @param       pattern Pattern to be searched for.
     * @return      True if the pattern is found.
     */
    private boolean scanOutputBuffer(int fromLine, int toLine, String pattern)
    {
        final String methodName = "scanOutputBuffer()";
        if(CimExtendedTrace.cvTrcLvl)
            cvTrace.internalCall(new StringBuffer()
                .append("From line: ")
                .append(fromLine).append(CimTrace.getIndentString())
                .append("To line: ")
                .append(toLine).append(CimTrace.getIndentString())
                .append("Argument: ")
                .append(pattern).toString(), true, CLASS, methodName);

        // ivLocatedLine changes only on a match. After a failed scan it still holds the line of an
        // earlier match.
        boolean found = false;
        // A null buffer or a null pattern is reported as "not found" instead of failing.
        if(null != ivCommandResult && null != pattern) {
            // The -1 limit keeps trailing empty strings, so "A\nB\n" gives three lines, the last
            // one empty.
            String[] lines = ivCommandResult.split("\n", -1);
            // A toLine of 0 means the last line. Larger values are clamped to the line count, so a
            // toLine of 9 on a 3-line buffer searches up to line 3.
            int lastLine = (0 == toLine) ? lines.length
                : Math.min(toLine, lines.length);
            // A fromLine below 1 is treated as 1. If fromLine is past lastLine, or toLine is below
            // fromLine, nothing is searched and the result is false.
            for(int line = Math.max(fromLine, 1); line <= lastLine; line++) {
                // The pattern may appear anywhere in the line, not only at its start.
                if(0 <= lines[line - 1].indexOf(pattern)) {
                    // Only the first matching line in the range is recorded, as a 1-based number.
                    ivLocatedLine = line;
                    found = true;
                    break;
                }
            }
        }

        return found;
	}
}
