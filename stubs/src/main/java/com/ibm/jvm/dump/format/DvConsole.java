// Stand-in for the dump viewer host's console (com.ibm.jvm.dump.format, not in this program).
// It opens a dump as the viewer does, through the first dump reader that takes the file: SDFFDump
// (an SDFF dump, flat or archived; its typedefs and JVM hints are not read here), else
// DvTextDump's text format. It loads the command plug-ins and reads commands from standard
// input, one a line, until "quit" or the end:
//   VERB NOUN(parameter) enhancer...   as a plug-in's getSyntax() rows give them, e.g.
//                                      "dis obj(java/lang/String)", "dis os i a", "dl v"
//   whatis 0xADDRESS                   what each plug-in's whatIs hook says of the address
// Each command's output, as the plug-in sends it to its CommandPluginResponse, is printed.
// Usage: java com.ibm.jvm.dump.format.DvConsole DUMPFILE
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPlugin;
import com.ibm.jvm.dump.plugins.CommandPluginResponse;
import com.ibm.jvm.dump.sdff.SDFFDump;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DvConsole {
  public static DvDump theDump;
  public static boolean bHeapTraversalInprogress = false;
  public static boolean bGuiRequested = false;
  static final Map settings = new HashMap();
  private static int currentAs = 0;
  private static int currentProcess = 0;
  private static int currentThread = 0;

  private static final String[] pluginClasses = {
    "com.ibm.jvm.dump.plugins.DvObjectsCommands",
    "com.ibm.jvm.dump.plugins.DvClassCommands",
    "com.ibm.jvm.dump.plugins.DvXeCommands"};
  private final Vector plugins = new Vector();

  public static DvDump getCurrentDump() {
    return theDump;
  }

  public static int getCurrentAsIndex() {
    return currentAs;
  }

  public static int getCurrentProcessIndex() {
    return currentProcess;
  }

  public static int getCurrentThreadIndex() {
    return currentThread;
  }

  /** Opens the dump and readies the plug-ins for it. */
  public DvConsole(String dumpFile) throws IOException, ReflectiveOperationException {
    theDump = openDump(dumpFile);
    settings.put("Dump", dumpFile);
    for (int i = 0; i < pluginClasses.length; i++) {
      CommandPlugin p = (CommandPlugin) Class.forName(pluginClasses[i]).getDeclaredConstructor().newInstance();
      p.cpr = new CommandPluginResponse(new Vector());
      p.reset();
      plugins.add(p);
    }
  }

  private static DvDump openDump(String dumpFile) throws IOException {
    if (SDFFDump.isSupportedSource(dumpFile).booleanValue()) {
      DvDump dump = new SDFFDump();
      CType.clear(); // the last dump's types are not this one's (its typedefs are not read)
      DvAddressSpace[] spaces = dump.getAddressSpaces();
      // the memory ranges, which SDFFAddressSpace reads through, are loaded on their first call
      for (int i = 0; null != spaces && i < spaces.length; i++) spaces[i].getMemRanges();
      return dump;
    }
    return DvTextDump.read(dumpFile);
  }

  /** Runs one command line; returns its output. */
  public String execute(String line) {
    Vector response = new Vector();
    String[] words = line.trim().split("\\s+", 2);
    if (words[0].equalsIgnoreCase("whatis") && words.length > 1) {
      whatIs(words[1].trim(), response);
      return DvUtils.convertResponse(response, true);
    }
    // VERB, then NOUN, then (parameter), then enhancers
    String rest = line.trim();
    String verb = firstWord(rest);
    rest = rest.substring(verb.length()).trim();
    String noun = rest.startsWith("(") ? "" : firstWord(rest);
    rest = rest.substring(noun.length()).trim();
    String param = null;
    if (rest.startsWith("(") && rest.indexOf(')') > 0) {
      param = rest.substring(1, rest.lastIndexOf(')')).trim();
      rest = rest.substring(rest.lastIndexOf(')') + 1).trim();
    }
    Vector enhancers = DvUtils.splitIntoPieces(rest, " ");
    // a row naming the noun wins over the first "*" row of the verb, which takes the noun as an enhancer
    CommandPlugin plugin = null;
    String method = null;
    CommandPlugin anyNounPlugin = null;
    String anyNounMethod = null;
    for (int i = 0; i < plugins.size() && null == method; i++) {
      CommandPlugin p = (CommandPlugin) plugins.get(i);
      String[] rows = p.getSyntax();
      for (int r = 0; r < rows.length && null == method; r++) {
        String[] f = rows[r].split(",");
        if (!verb.equalsIgnoreCase(f[0]) && !verb.equalsIgnoreCase(f[1])) continue;
        if (noun.equalsIgnoreCase(f[2]) || noun.equalsIgnoreCase(f[3])) {
          plugin = p;
          method = f[4];
        } else if (f[2].equals("*") && null == anyNounMethod) {
          anyNounPlugin = p;
          anyNounMethod = f[4];
        }
      }
    }
    if (null == method && null != anyNounMethod) {
      plugin = anyNounPlugin;
      method = anyNounMethod;
      if (0 != noun.length()) enhancers.add(0, noun);
    }
    if (null == method) {
      return "Unknown command: " + line.trim() + "\n";
    }
    plugin.paramString = (null == param || 0 == param.length()) ? null : param;
    plugin.enhancers = enhancers.isEmpty() ? null : enhancers;
    plugin.forcedEnd = false;
    plugin.cpr = new CommandPluginResponse(response);
    try {
      plugin.getClass().getMethod(method).invoke(plugin);
    } catch (InvocationTargetException e) {
      response.add("*** " + plugin.pluginName() + " failed: " + e.getCause());
    } catch (ReflectiveOperationException e) {
      response.add("*** " + e);
    }
    return DvUtils.convertResponse(response, true);
  }

  private static String firstWord(String text) {
    int end = 0;
    while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && '(' != text.charAt(end)) end++;
    return text.substring(0, end);
  }

  private void whatIs(String addressText, Vector response) {
    long address = DvUtils.hexToLong(addressText);
    DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
    for (int i = 0; i < plugins.size(); i++) {
      CommandPlugin p = (CommandPlugin) plugins.get(i);
      try {
        Method m = p.getClass().getMethod("whatIs", DvAddress.class, String.class, DvDump.class);
        String said = (String) m.invoke(p, as.createAddress(address), addressText, theDump);
        if (null != said && 0 != said.trim().length()) response.add(p.pluginName() + ":" + said);
      } catch (NoSuchMethodException e) {
        // this plug-in has no whatis hook
      } catch (ReflectiveOperationException e) {
        response.add("*** " + p.pluginName() + " failed: " + e);
      }
    }
    if (response.isEmpty()) response.add("Nothing known of " + addressText);
  }

  public static void main(String[] args) throws Exception {
    if (1 != args.length) {
      System.err.println("Usage: java com.ibm.jvm.dump.format.DvConsole DUMPFILE   (commands on standard input)");
      System.exit(2);
    }
    DvConsole console = new DvConsole(args[0]);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); null != line; line = in.readLine()) {
      if (0 == line.trim().length()) continue;
      if (line.trim().equalsIgnoreCase("quit") || line.trim().equalsIgnoreCase("exit")) break;
      System.out.println("> " + line.trim());
      System.out.print(console.execute(line));
      System.out.flush();
    }
  }
}
