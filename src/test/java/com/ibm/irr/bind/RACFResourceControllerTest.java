/*
 * Tests the RACF resource controller end to end by sending text requests (init, actual, prepare,
 * check, checkUndo, perform, undo and the simulate forms) to a CimServer host. Each test compares
 * the host's text answer, the newest supporter log entry and the child requests it queued. start
 * builds a fresh host and can write a policy flag into the persistent configuration before init
 * runs, so the flag is already stored when init is called. lastLog reads only the newest log
 * entry, so it must be called right after the request whose message is checked. The last test
 * calls RACFCommandOutput directly to pin its parsing rules.
 */
package com.ibm.irr.bind;

import static org.junit.Assert.*;

import com.ibm.cim.common.CimTable;
import com.ibm.cim.host.CimServer;

import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Test;

/**
 * Drives the controller through the CIM server stand-in's host (CimServer), one request line at a
 * time. Its answer ends with the RACF commands issued, read from the trace; the native call is the
 * code's own simulation, which answers every command with "IRR0000 -ws simulated!" and zero codes.
 */
public class RACFResourceControllerTest {
    /**
     * Upper-cased JVM user name. init lists this user, and the not-authorized messages name it, so
     * expected strings are built from it rather than from a fixed id.
     */
    static final String USER = System.getProperty("user.name").toUpperCase();
    /**
     * Answer text of a request that returns 0 with a completed task; when commands are issued,
     * trace lines follow it after a newline.
     */
    static final String OK = "returned 0: 3/0/0/0 TASK SUCCESSFULLY COMPLETED";

    /**
     * Host of the current test, set by start or directly; lastLog reads it, so a test must create
     * it first.
     */
    CimServer host;

    /** A host whose configuration entry holds the policy, if one is given, with init called. */
    CimServer start(String... policy) throws Exception {
        // Every call replaces the host, so a second start in one test begins with an empty log and
        // no recorded values.
        host = new CimServer();
        // With no argument nothing is written; only the first argument is ever used.
        if (0 < policy.length) {
            // For example, start("noDeletePolicy") stores {noDeletePolicy=TRUE} under the
            // persistent configuration key.
            Hashtable entry = new Hashtable();
            entry.put(policy[0], Boolean.TRUE);
            host.directory.write(host.supporter.getPersistentConfiguration(), entry);
        }
        host.run("init");
        return host;
    }
    String lastLog() {
        // The cast assumes that log entries are strings.
        return (String)host.supporter.getSupporterLog().getEntries().lastElement();
    }

    @Test public void initAsksRACFStateAndAuthorityAndStoresPrimeData() throws Exception {
        // A bare host is used here instead of start, because the test checks init's own answer.
        host = new CimServer();
        // init issues SETROPTS LIST first and then LISTUSER for the current user, in that order.
        assertEquals("initialized\nRACF command: SETROPTS LIST\nRACF command: LISTUSER " + USER,
            host.run("init"));
        Hashtable stored = host.directory.read(host.supporter.getPersistentConfiguration());
        assertEquals(Boolean.FALSE, stored.get("activeRACF"));
        assertTrue(stored.get("systemProfileSharing") instanceof CimTable);
        // After init, refresh returns 0 and leaves a successful return info.
        assertEquals(0, host.controller.refresh());
        assertEquals("0/0/0 TASK SUCCESSFULLY COMPLETED", host.supporter.getReturnInfo());
    }

    @Test public void actualValueOfUnauthorizedUserIsNotExisting() throws Exception {
        // JOE was never recorded, so actual reports exists=false for him.
        assertEquals("ASSURE_USER(user=JOE): exists=false", start().run("actual ASSURE_USER user=JOE"));
    }

    @Test public void prepareUpdateGates() throws Exception {
        start();
        // A request without the user keyword is rejected as a syntax error before any other check.
        assertEquals("returned 1: 3/1/12/33 ERROR/REQUEST_SYNTAX_ERROR",
            host.run("prepare ASSURE_USER execMode=ASSURE"));
        // The object prints with empty parentheses because the request gave no keywords.
        assertEquals("IRRY035 Request ASSURE_USER() is incomplete: keyword user is missing.", lastLog());
        host.run("prepare ASSURE_USER user=JOE execMode=MERGE");
        assertEquals("IRRY036 Request ASSURE_USER(user=JOE): value \"MERGE\" of keyword execMode is not valid.",
            lastLog());
        // execMode IGNORE is accepted but answered as ignored, with return 4.
        assertEquals("returned 4: 3/4/0/14 IGNORED/EXECMODE_IGNORE",
            host.run("prepare ASSURE_USER user=JOE execMode=IGNORE"));
        // A well-formed ASSURE request still stops, because the current user has no authority.
        assertEquals("returned 1: 3/1/12/24 NO_EVALUATION/NOT_AUTHORIZED",
            host.run("prepare ASSURE_USER user=JOE execMode=ASSURE commandParameters=NAME('JOE')"));
        assertEquals("IRRY038 Request ASSURE_USER(user=JOE) not evaluated: user " + USER
            + " has no authority in Security Server (RACF).", lastLog());
    }

    @Test public void checkPerformAndCheckUndoNeedAuthority() throws Exception {
        start();
        // check and checkUndo give the same answer but log different message numbers, which tells
        // them apart.
        assertEquals("returned 2: 3/2/8/24 CHECK/NOT_AUTHORIZED",
            host.run("check ASSURE_USER user=JOE execMode=DEFINE"));
        assertTrue(lastLog().startsWith("IRRY079 "));
        assertEquals("returned 2: 3/2/8/24 CHECK/NOT_AUTHORIZED",
            host.run("checkUndo ASSURE_USER user=JOE execMode=DEFINE"));
        assertTrue(lastLog().startsWith("IRRY141 "));
    }

    @Test public void performUpdateStopsOnInconsistentOutput() throws Exception {
        // The simulated reply is not text that is known for LISTUSER, so perform stops with an
        // output error after issuing just that one command.
        assertEquals("returned 1: 3/1/12/23 ERROR/RACF_OUTPUT\nRACF command: LISTUSER JOE",
            start().run("perform ASSURE_USER user=JOE execMode=DEFINE"));
        assertEquals("IRRY015 The output of RACF command LISTUSER is not one known for LISTUSER:"
            + " IRR0000 -ws simulated!", lastLog());
        // A commit child request is queued even though the update failed.
        Object commit = host.supporter.getChildRequests().lastElement();
        assertTrue(commit.toString().startsWith("request=DEMO_COMMIT_BIND,request=R1 COMMIT"));
    }

    @Test public void specialOperationIsRunOrSimulated() throws Exception {
        String op = " SPECIAL_OPERATION commandParameters=\"REFRESH RACLIST(FACILITY)\" execMode=ASSURE";
        // The simulate form logs the command it would run; the answer has no trace line and no
        // child request is queued.
        assertEquals(OK, start().run("simulate" + op));
        assertTrue(lastLog().startsWith("IRRY101 Simulation: command SETROPTS REFRESH RACLIST(FACILITY) "));
        assertEquals(0, host.supporter.getChildRequests().size());
        // perform prefixes the commandParameters with SETROPTS and issues the result.
        assertEquals(OK + "\nRACF command: SETROPTS REFRESH RACLIST(FACILITY)", host.run("perform" + op));
        assertTrue(lastLog().startsWith("IRRY100 Command SETROPTS REFRESH RACLIST(FACILITY) run"));
    }

    @Test public void undoDeletesWhatDidNotExistBefore() throws Exception {
        start();
        String[][] cases = {
            {"ASSURE_USER user=JOE", "DELUSER JOE"},
            {"ASSURE_GROUP group=DEPT1", "DELGROUP DEPT1"},
            {"ASSURE_RESOURCE class=FACILITY resource=MVSADMIN.LOGR", "RDELETE FACILITY MVSADMIN.LOGR"},
            {"ASSURE_DATASET dataset=SYS1.PARMLIB", "DELDSD 'SYS1.PARMLIB'"},
            {"ASSURE_CONNECTION user=JOE group=DEPT1", "REMOVE JOE GROUP(DEPT1)"},
            {"ASSURE_ACCESS class=FACILITY resource=MVSADMIN.LOGR userOrGroup=JOE",
                "PERMIT MVSADMIN.LOGR CLASS(FACILITY) ID(JOE) DELETE"}};
        // For each kind of object, actual first records that it does not exist, so undo may delete
        // it.
        for (String[] c : cases) {
            // mo is the object's printed form, e.g. "ASSURE_USER(user=JOE)" taken from
            // "ASSURE_USER(user=JOE): exists=false".
            String mo = host.run("actual " + c[0]).replace(": exists=false", "");
            assertEquals(OK + "\nRACF command: " + c[1], host.run("undo " + c[0]));
            assertEquals("IRRY130 Delete command " + c[1] + " run for " + mo + ".", lastLog());
        }
        // simulateUndo logs the delete command without issuing it, so the answer is OK with no
        // trace line.
        assertEquals(OK, host.run("simulateUndo ASSURE_USER user=JOE"));
        assertEquals("IRRY131 Simulation: delete command DELUSER JOE would be run for ASSURE_USER(user=JOE).",
            lastLog());
    }

    @Test public void undoKeepsWhatExistedBefore() throws Exception {
        // With no earlier actual call, nothing was recorded, so undo keeps the object and returns
        // 0.
        assertEquals("returned 0: 3/0/0/16 NO_EXECUTION/EXISTED_BEFORE_UPDATE",
            start().run("undo ASSURE_USER user=JOE"));
        // The two reasons are logged in this order as the first two entries.
        assertEquals(Arrays.asList(
            "IRRY127 No value was recorded for managed object ASSURE_USER(user=JOE); it is kept.",
            "IRRY123 Undo of ASSURE_USER(user=JOE) not run: the object existed before the update."),
            host.supporter.getSupporterLog().getEntries().subList(0, 2));
    }

    @Test public void policiesFromTheDirectoryStopUpdateAndDeletion() throws Exception {
        // actual runs first so that undo would otherwise delete JOE; the policy alone blocks the
        // deletion.
        start("noDeletePolicy").run("actual ASSURE_USER user=JOE");
        assertEquals("returned 0: 3/0/0/12 NO_EXECUTION/NODELETE_POLICY", host.run("undo ASSURE_USER user=JOE"));

        // Under noUpdatePolicy, prepare still succeeds; only perform is stopped.
        assertEquals(OK, start("noUpdatePolicy").run("prepare ASSURE_USER user=JOE execMode=ASSURE"));
        assertEquals("returned 0: 3/0/0/11 NO_EXECUTION/NOUPDATE_POLICY",
            host.run("perform ASSURE_USER user=JOE execMode=ASSURE"));
    }

    @Test public void outputParsingRules() throws Exception {
        RACFCommandOutput out = new RACFCommandOutput();
        // setResult takes four codes, the command name and its output text; listing SPECIAL among
        // the attributes makes the user count as authorized.
        out.setResult(0, 0, 0, 0, "LISTUSER", "USER=JOE  NAME=JOE  OWNER=SYS1\nATTRIBUTES=SPECIAL OPERATIONS\n");
        assertTrue(out.userExists("JOE"));
        assertTrue(out.userIsAuthorized());
        // An ICH30001I line means that the user entry was not found.
        out.setResult(4, 4, 4, 0, "LISTUSER", "ICH30001I UNABLE TO LOCATE USER ENTRY BOB\n");
        assertFalse(out.userExists("BOB"));
        // Only a generic profile, marked (G), matches, so the discrete resource does not exist but
        // the generic name is returned.
        out.setResult(0, 0, 0, 0, "RLIST", "CLASS      NAME\n-----      ----\nFACILITY   MVSADMIN.*  (G)\n");
        assertFalse(out.resourceExists("FACILITY", "MVSADMIN.LOGR"));
        assertEquals("MVSADMIN.*", out.getGenericResource("FACILITY"));
        // The output belongs to RLIST, so asking it a LISTGRP question throws.
        try {
            out.groupExists("DEPT1");
            fail("RLIST output taken for LISTGRP");
        } catch (RACFInconsistentOutput expected) {}
        // SPECIAL_OPERATION has no object indicator, so deletedObjectDoesNotExist throws.
        out.setResult(0, 0, 4, 0, "DELUSER", "ICH30001I X\n");
        try {
            out.deletedObjectDoesNotExist(new RACFBindRequestParms().objectIndicator("SPECIAL_OPERATION"));
            fail("no indicator for special operations");
        } catch (RACFInconsistentOutput expected) {}
    }
}
