package com.ibm.irr.bind;

import static org.junit.Assert.*;

import com.ibm.cim.bind.CimHistoryManager;
import com.ibm.cim.bind.CimManagedObject;
import com.ibm.cim.bind.CimSupporter;
import com.ibm.cim.bind.schema.CimSchema;
import com.ibm.cim.bind.schema.CimValueFolder;
import com.ibm.cim.bind.schema.CimValueFolderBasic;
import com.ibm.cim.bind.schema.CimValueFolderRecord;
import com.ibm.cim.bindscheduler.CimRequest;
import com.ibm.cim.common.CimTable;
import com.ibm.cim.directory.CimDirectoryAccess;
import com.ibm.cim.util.CimExtendedTrace;
import com.ibm.cim.util.CimKeywordValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Acts as the CIM configuration server: hands the controller a directory, schema, history and
 * supporter, then drives its entry points with requests. The RACF commands issued are read from
 * the trace; the native call is the code's own simulation, which answers every command with
 * "IRR0000 -ws simulated!" and zero codes.
 */
public class RACFResourceControllerTest {
    static final String CONFIG = "cn=RACF,cn=plugins,o=cim";
    static final String USER = System.getProperty("user.name").toUpperCase();

    CimDirectoryAccess directory = new CimDirectoryAccess();
    CimSupporter supporter = new CimSupporter(CONFIG, Locale.ENGLISH);
    CimHistoryManager history = new CimHistoryManager();
    RACFResourceController controller = new RACFResourceController();
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    PrintStream err = System.err;

    @Before public void traceOn() {
        CimExtendedTrace.cvTrcLvl = true;
        System.setErr(new PrintStream(trace, true));
    }
    @After public void traceOff() {
        CimExtendedTrace.cvTrcLvl = false;
        System.setErr(err);
        err.print(trace);
    }

    void start() throws Exception {
        CimSchema schema = new CimSchema();
        for (String name : new String[] {"ASSURE_USER", "ASSURE_GROUP", "ASSURE_RESOURCE",
                "ASSURE_DATASET", "ASSURE_ACCESS", "ASSURE_CONNECTION"})
            schema.defineRecord(name, new String[] {"exists"});
        controller.setHostObjects(supporter, directory, schema, history);
        supporter.setFunction(3);
        controller.init();
        trace.reset();
    }
    static CimKeywordValue[] kv(String... pairs) {
        CimKeywordValue[] kv = new CimKeywordValue[pairs.length / 2];
        for (int i = 0; i < kv.length; i++)
            kv[i] = new CimKeywordValue(pairs[2 * i], pairs[2 * i + 1]);
        return kv;
    }
    CimRequest request(CimManagedObject mo, String... pairs) {
        history.addValueRequest(mo);
        CimRequest r = new CimRequest(3, "R1", "RACFService", mo.getGlobalName(), "1.1.0",
            kv(pairs), null);
        r.setManagedObject(mo);
        return r;
    }
    List<String> issued() {
        List<String> commands = new ArrayList<String>();
        Matcher m = Pattern.compile("RACFResourceAccess.issueCommand\\(\\): Command: (.*)")
            .matcher(trace.toString());
        while (m.find())
            commands.add(m.group(1));
        return commands;
    }
    String lastLog() {
        return (String)supporter.getSupporterLog().getEntries().lastElement();
    }
    void policy(String name) {
        Hashtable entry = new Hashtable();
        entry.put(name, Boolean.TRUE);
        directory.write(CONFIG, entry);
    }

    static final CimManagedObject JOE = new CimManagedObject("ASSURE_USER", kv("user", "JOE"));

    @Test public void initAsksRACFStateAndAuthorityAndStoresPrimeData() throws Exception {
        CimSchema schema = new CimSchema();
        controller.setHostObjects(supporter, directory, schema, history);
        controller.init();
        assertEquals(Arrays.asList("SETROPTS LIST", "LISTUSER " + USER), issued());
        Hashtable stored = directory.read(CONFIG);
        assertEquals(Boolean.FALSE, stored.get("activeRACF"));
        assertTrue(stored.get("systemProfileSharing") instanceof CimTable);
        assertEquals(0, controller.refresh());
        assertEquals("0/0/0 TASK SUCCESSFULLY COMPLETED", supporter.getReturnInfo());
    }

    @Test public void actualValueOfUnauthorizedUserIsNotExisting() throws Exception {
        start();
        CimValueFolder[] vf = controller.getActualValue(JOE);
        CimValueFolderBasic exists =
            (CimValueFolderBasic)((CimValueFolderRecord)vf[0]).getElementByName("exists");
        assertEquals("false", exists.getValue());
        assertEquals(0, issued().size());
    }

    @Test public void prepareUpdateGates() throws Exception {
        start();
        CimRequest r = request(new CimManagedObject("ASSURE_USER", kv()), "execMode", "ASSURE");
        assertEquals(1, controller.prepareUpdate(r));
        assertEquals("3/1/12/33 ERROR/REQUEST_SYNTAX_ERROR", r.getReturnInfo());
        assertEquals("IRRY035 Request ASSURE_USER() is incomplete: keyword user is missing.", lastLog());
        r = request(JOE, "user", "JOE", "execMode", "MERGE");
        controller.prepareUpdate(r);
        assertEquals("IRRY036 Request ASSURE_USER(user=JOE): value \"MERGE\" of keyword execMode is not valid.",
            lastLog());
        r = request(JOE, "user", "JOE", "execMode", "IGNORE");
        assertEquals(4, controller.prepareUpdate(r));
        assertEquals("3/4/0/14 IGNORED/EXECMODE_IGNORE", r.getReturnInfo());
        r = request(JOE, "user", "JOE", "execMode", "ASSURE", "commandParameters", "NAME('JOE')");
        assertEquals(1, controller.prepareUpdate(r));
        assertEquals("3/1/12/24 NO_EVALUATION/NOT_AUTHORIZED", r.getReturnInfo());
        assertEquals("IRRY038 Request ASSURE_USER(user=JOE) not evaluated: user " + USER
            + " has no authority in Security Server (RACF).", lastLog());
        assertEquals(0, issued().size());
    }

    @Test public void checkPerformAndCheckUndoNeedAuthority() throws Exception {
        start();
        CimRequest r = request(JOE, "user", "JOE", "execMode", "DEFINE");
        assertEquals(2, controller.checkPerformUpdate(r, false, null));
        assertEquals("3/2/8/24 CHECK/NOT_AUTHORIZED", r.getReturnInfo());
        assertTrue(lastLog().startsWith("IRRY079 "));
        assertEquals(2, controller.checkUndoUpdate(r));
        assertTrue(lastLog().startsWith("IRRY141 "));
    }

    @Test public void performUpdateStopsOnInconsistentOutput() throws Exception {
        start();
        CimRequest r = request(JOE, "user", "JOE", "execMode", "DEFINE");
        assertEquals(1, controller.performUpdate(r, false, null));
        assertEquals(Arrays.asList("LISTUSER JOE"), issued());
        assertEquals("3/1/12/23 ERROR/RACF_OUTPUT", r.getReturnInfo());
        assertEquals("IRRY015 The output of RACF command LISTUSER is not one known for LISTUSER:"
            + " IRR0000 -ws simulated!", lastLog());
        CimRequest commit = (CimRequest)supporter.getChildRequests().lastElement();
        assertTrue(commit.toString().startsWith("request=DEMO_COMMIT_BIND,request=R1 COMMIT"));
    }

    @Test public void specialOperationIsRunOrSimulated() throws Exception {
        start();
        CimManagedObject mo = new CimManagedObject("SPECIAL_OPERATION",
            kv("commandParameters", "REFRESH RACLIST(FACILITY)"));
        CimRequest r = request(mo, "commandParameters", "REFRESH RACLIST(FACILITY)", "execMode", "ASSURE");
        assertEquals(0, controller.simulatePerformUpdate(r, false, null));
        assertEquals(0, issued().size());
        assertTrue(lastLog().startsWith("IRRY101 Simulation: command SETROPTS REFRESH RACLIST(FACILITY) "));
        assertEquals(0, supporter.getChildRequests().size());
        assertEquals(0, controller.performUpdate(r, false, null));
        assertEquals(Arrays.asList("SETROPTS REFRESH RACLIST(FACILITY)"), issued());
        assertEquals("3/0/0/0 TASK SUCCESSFULLY COMPLETED", r.getReturnInfo());
        assertTrue(lastLog().startsWith("IRRY100 Command SETROPTS REFRESH RACLIST(FACILITY) run"));
    }

    @Test public void undoDeletesWhatDidNotExistBefore() throws Exception {
        start();
        String[][] cases = {
            {"ASSURE_USER", "DELUSER JOE", "user", "JOE"},
            {"ASSURE_GROUP", "DELGROUP DEPT1", "group", "DEPT1"},
            {"ASSURE_RESOURCE", "RDELETE FACILITY MVSADMIN.LOGR", "class", "FACILITY", "resource", "MVSADMIN.LOGR"},
            {"ASSURE_DATASET", "DELDSD 'SYS1.PARMLIB'", "dataset", "SYS1.PARMLIB"},
            {"ASSURE_CONNECTION", "REMOVE JOE GROUP(DEPT1)", "user", "JOE", "group", "DEPT1"},
            {"ASSURE_ACCESS", "PERMIT MVSADMIN.LOGR CLASS(FACILITY) ID(JOE) DELETE",
                "class", "FACILITY", "resource", "MVSADMIN.LOGR", "userOrGroup", "JOE"}};
        for (String[] c : cases) {
            String[] keys = Arrays.copyOfRange(c, 2, c.length);
            CimManagedObject mo = new CimManagedObject(c[0], kv(keys));
            history.setValue(mo, controller.getActualValue(mo)[0]);
            trace.reset();
            CimRequest r = request(mo, keys);
            assertEquals(0, controller.undoUpdate(r));
            assertEquals(Arrays.asList(c[1]), issued());
            assertEquals("IRRY130 Delete command " + c[1] + " run for " + mo + ".", lastLog());
        }
        CimRequest r = request(JOE, "user", "JOE");
        trace.reset();
        controller.simulateUndoUpdate(r);
        assertEquals(0, issued().size());
        assertEquals("IRRY131 Simulation: delete command DELUSER JOE would be run for ASSURE_USER(user=JOE).",
            lastLog());
    }

    @Test public void undoKeepsWhatExistedBefore() throws Exception {
        start();
        assertEquals(0, controller.undoUpdate(request(JOE, "user", "JOE")));
        assertEquals(Arrays.asList(
            "IRRY127 No value was recorded for managed object ASSURE_USER(user=JOE); it is kept.",
            "IRRY123 Undo of ASSURE_USER(user=JOE) not run: the object existed before the update."),
            supporter.getSupporterLog().getEntries().subList(0, 2));
        assertEquals(0, issued().size());
    }

    @Test public void policiesFromTheDirectoryStopUpdateAndDeletion() throws Exception {
        policy("noDeletePolicy");
        start();
        CimRequest r = request(JOE, "user", "JOE");
        history.setValue(JOE, controller.getActualValue(JOE)[0]);
        controller.undoUpdate(r);
        assertEquals("3/0/0/12 NO_EXECUTION/NODELETE_POLICY", r.getReturnInfo());
        assertEquals(0, issued().size());

        controller = new RACFResourceController();
        policy("noUpdatePolicy");
        start();
        r = request(JOE, "user", "JOE", "execMode", "ASSURE");
        assertEquals(0, controller.prepareUpdate(r));
        assertEquals("3/0/0/0 TASK SUCCESSFULLY COMPLETED", r.getReturnInfo());
        controller.performUpdate(r, false, null);
        assertEquals("3/0/0/11 NO_EXECUTION/NOUPDATE_POLICY", r.getReturnInfo());
        assertEquals(0, issued().size());
    }

    @Test public void outputParsingRules() throws Exception {
        RACFCommandOutput out = new RACFCommandOutput();
        out.setResult(0, 0, 0, 0, "LISTUSER", "USER=JOE  NAME=JOE  OWNER=SYS1\nATTRIBUTES=SPECIAL OPERATIONS\n");
        assertTrue(out.userExists("JOE"));
        assertTrue(out.userIsAuthorized());
        out.setResult(4, 4, 4, 0, "LISTUSER", "ICH30001I UNABLE TO LOCATE USER ENTRY BOB\n");
        assertFalse(out.userExists("BOB"));
        out.setResult(0, 0, 0, 0, "RLIST", "CLASS      NAME\n-----      ----\nFACILITY   MVSADMIN.*  (G)\n");
        assertFalse(out.resourceExists("FACILITY", "MVSADMIN.LOGR"));
        assertEquals("MVSADMIN.*", out.getGenericResource("FACILITY"));
        try {
            out.groupExists("DEPT1");
            fail("RLIST output taken for LISTGRP");
        } catch (RACFInconsistentOutput expected) {}
        out.setResult(0, 0, 4, 0, "DELUSER", "ICH30001I X\n");
        try {
            out.deletedObjectDoesNotExist(new RACFBindRequestParms().objectIndicator("SPECIAL_OPERATION"));
            fail("no indicator for special operations");
        } catch (RACFInconsistentOutput expected) {}
    }
}
