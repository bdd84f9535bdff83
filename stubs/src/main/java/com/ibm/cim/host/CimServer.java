// Part of the CIM configuration server stand-in: the server's part for the RACF plug-in, outside
// the tests. It reads the plug-in's record (cim/racf.properties: controller class, configuration DN,
// function, service, schema records), hands the controller a directory, supporter, schema and
// history, calls its init, then runs requests from the file named on the command line (or standard
// input), one a line ("#" starts a comment):
//   ENTRY KIND keyword=value ...   (a value with blanks in double quotes)
// ENTRY: actual, prepare, check, perform, simulate, checkUndo, undo or simulateUndo. KIND is a
// record of the schema; the pairs that are its keys name the managed object, and all pairs are
// the request's keyword values. actual records the value in the history, as the server does
// before an update. Each call runs with the trace on; the trace goes on to standard error, and the
// RACF commands it shows are printed with the answer.
// Usage: java com.ibm.cim.host.CimServer [REQUESTFILE]
package com.ibm.cim.host;

import com.ibm.cim.bind.CimHistoryManager;
import com.ibm.cim.bind.CimManagedObject;
import com.ibm.cim.bind.CimResourceController;
import com.ibm.cim.bind.CimSupporter;
import com.ibm.cim.bind.schema.CimSchema;
import com.ibm.cim.bind.schema.CimValueFolderBasic;
import com.ibm.cim.bind.schema.CimValueFolderRecord;
import com.ibm.cim.bindscheduler.CimRequest;
import com.ibm.cim.common.CimException;
import com.ibm.cim.directory.CimDirectoryAccess;
import com.ibm.cim.util.CimExtendedTrace;
import com.ibm.cim.util.CimKeywordValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CimServer {
    private static final List ENTRIES = Arrays.asList("actual", "prepare", "check", "perform",
        "simulate", "checkUndo", "undo", "simulateUndo");
    private static final Pattern PAIR = Pattern.compile("\\G\\s+(\\w+)=(\"[^\"]*\"|[^\\s\"]*)");
    private static final Pattern COMMAND = Pattern.compile("issueCommand\\(\\): Command: (.*)");

    public final CimDirectoryAccess directory = new CimDirectoryAccess();
    public final CimHistoryManager history = new CimHistoryManager();
    public final CimSupporter supporter;
    public final CimResourceController controller;
    private Properties data = new Properties();
    private int requests;

    /** Sets the host objects up; run("init") then calls the plug-in's init. */
    public CimServer() throws Exception {
        try (InputStream in = CimServer.class.getResourceAsStream("/cim/racf.properties")) {
            data.load(in);
        }
        supporter = new CimSupporter(data.getProperty("configuration"), Locale.ENGLISH);
        supporter.setFunction(Integer.parseInt(data.getProperty("function")));
        CimSchema schema = new CimSchema();
        for (String name : data.stringPropertyNames())
            if (name.startsWith("record."))
                schema.defineRecord(name.substring(7), part(name.substring(7), 1));
        controller = (CimResourceController)Class.forName(data.getProperty("controller"))
            .getDeclaredConstructor().newInstance();
        controller.setHostObjects(supporter, directory, schema, history);
    }

    /** The plug-in's answer to one request line, then the RACF commands it issued. */
    public String run(String line) {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        StringBuffer answer = new StringBuffer();
        System.setErr(new PrintStream(trace, true));
        CimExtendedTrace.cvTrcLvl = true;
        try {
            answer.append(call(line.trim().split("\\s+", 3)));
        } catch (CimException ex) {
            answer.append("CimException: ").append(ex.getMessage());
        } finally {
            CimExtendedTrace.cvTrcLvl = false;
            System.setErr(err);
            err.print(trace);
        }
        Matcher m = COMMAND.matcher(trace.toString());
        while (m.find())
            answer.append("\nRACF command: ").append(m.group(1));
        return answer.toString();
    }

    private String call(String[] words) throws CimException {
        if (words[0].equals("init")) {
            controller.init();
            return "initialized";
        }
        if (!ENTRIES.contains(words[0]))
            return "malformed line: no entry point " + words[0];
        if (words.length < 2 || null == data.getProperty("record." + words[1]))
            return "malformed line: no object kind " + (words.length < 2 ? "" : words[1]);
        List<CimKeywordValue> pairs = new ArrayList<CimKeywordValue>();
        String rest = words.length < 3 ? "" : " " + words[2];
        Matcher m = PAIR.matcher(rest);
        int end = 0;
        for (; m.find(); end = m.end())
            pairs.add(new CimKeywordValue(m.group(1), m.group(2).replace("\"", "")));
        if (end < rest.length())
            return "malformed line: not keyword=value: " + rest.substring(end).trim();
        List<CimKeywordValue> keys = new ArrayList<CimKeywordValue>();
        for (String key : part(words[1], 0))
            for (CimKeywordValue kv : pairs)
                if (kv.getKeyword().equals(key))
                    keys.add(kv);
        CimManagedObject mo = new CimManagedObject(words[1], keys.toArray(new CimKeywordValue[0]));
        if (words[0].equals("actual")) {
            CimValueFolderRecord value = (CimValueFolderRecord)controller.getActualValue(mo)[0];
            history.setValue(mo, value);
            StringBuffer text = new StringBuffer(mo.getString()).append(':');
            for (String name : part(words[1], 1))
                text.append(' ').append(name).append('=')
                    .append(((CimValueFolderBasic)value.getElementByName(name)).getValue());
            return text.toString();
        }
        history.addValueRequest(mo);
        CimRequest r = new CimRequest(supporter.getFunction(), "R" + ++requests,
            data.getProperty("service"), words[1], "1.1.0", pairs.toArray(new CimKeywordValue[0]), null);
        r.setManagedObject(mo);
        int cc = switch (words[0]) {
            case "prepare" -> controller.prepareUpdate(r);
            case "check" -> controller.checkPerformUpdate(r, false, null);
            case "perform" -> controller.performUpdate(r, false, null);
            case "simulate" -> controller.simulatePerformUpdate(r, false, null);
            case "checkUndo" -> controller.checkUndoUpdate(r);
            case "undo" -> controller.undoUpdate(r);
            default -> controller.simulateUndoUpdate(r);
        };
        return "returned " + cc + ": " + r.getReturnInfo();
    }

    /** Part 0 of a schema record: the keys that name an object of the kind; part 1: its values. */
    private String[] part(String kind, int i) {
        String names = data.getProperty("record." + kind).split("/", -1)[i].trim();
        return names.isEmpty() ? new String[0] : names.split("\\s+");
    }

    public static void main(String[] args) throws Exception {
        CimServer server = new CimServer();
        System.out.println("> init");
        System.out.println(server.run("init"));
        BufferedReader in = new BufferedReader(0 < args.length ? new FileReader(args[0])
            : new InputStreamReader(System.in));
        for (String line; null != (line = in.readLine()); )
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                System.out.println(server.run(line));
            }
    }
}
