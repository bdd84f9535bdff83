// Stand-in for the dump viewer host's utilities (com.ibm.jvm.dump.format, not in this program):
// the members the plug-ins and the dump readers call. Trace lines go to java.util.logging (logger
// "com.ibm.jvm.dump.format"; FINEST for the entry/exit trace, FINE for events; all of them on
// standard error with -Ddv.trace=true); output goes to standard output, error messages to
// standard error.
package com.ibm.jvm.dump.format;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DvUtils {
  private static final Logger TRACE = Logger.getLogger("com.ibm.jvm.dump.format");

  static {
    if (Boolean.getBoolean("dv.trace")) { // -Ddv.trace=true: all of the trace on standard error
      ConsoleHandler all = new ConsoleHandler();
      all.setLevel(Level.ALL);
      TRACE.addHandler(all);
      TRACE.setLevel(Level.ALL);
    }
  }

  public static void writetoTrace(String line) {
    TRACE.finest(line);
  }

  /** Traces an event; shown also prints it to the user. */
  public static void trace(String text, int level, boolean shown) {
    TRACE.fine(text);
    if (shown) System.err.println(text);
  }

  public static void output(String text) {
    System.out.println(text);
  }

  public static void errorMsg(String text, int level) {
    System.err.println(text);
  }

  /** "A", "P" or "T": the current address space, process or thread of the dump. */
  public static Object getAPT(DvDump dump, String which) {
    DvAddressSpace as = dump.getAddressSpaces()[DvConsole.getCurrentAsIndex()];
    if ("A".equals(which)) return as;
    DvProcess p = as.getCurrentProcess();
    if ("P".equals(which)) return p;
    return p.getThreads()[DvConsole.getCurrentThreadIndex()];
  }

  /** A hint of the JVM of the current thread. */
  public static String getJVMHint(DvAddressSpace as, String key) {
    DvThread current = (DvThread) getAPT(DvConsole.theDump, "T");
    return getJVMHint(current.jvm, key);
  }

  public static String getJVMHint(int jvm, String key) {
    return DvConsole.theDump.getHint(jvm, key);
  }

  /** The JVM of the thread with that id, or -1 when the dump has no such thread. */
  public static int jvmFromThreadId(String id) {
    DvAddressSpace[] spaces = DvConsole.theDump.getAddressSpaces();
    for (int a = 0; a < spaces.length; a++) {
      DvProcess[] procs = spaces[a].getProcesses();
      for (int p = 0; p < procs.length; p++) {
        DvThread[] threads = procs[p].getThreads();
        for (int t = 0; t < threads.length; t++) {
          if (threads[t].id().equals(id)) return threads[t].jvm;
        }
      }
    }
    return -1;
  }

  public static boolean threadWithinCurrentJVM(DvThread thread) {
    return thread.jvm == ((DvThread) getAPT(DvConsole.theDump, "T")).jvm;
  }

  public static String getThreadName(DvThread thread, DvAddressSpace as) {
    return thread.name;
  }

  public static void safeClear(Collection c) {
    if (null != c) c.clear();
  }

  public static void safeClear(Map m) {
    if (null != m) m.clear();
  }

  public static boolean is64BitSystem(int architecture) {
    return 0 != (architecture & 2);
  }

  public static boolean isBigEndian(int architecture) {
    return 0 == (architecture & 8);
  }

  public static int pointerLength() {
    return is64BitSystem(DvConsole.theDump.getArchitecture()) ? 8 : 4;
  }

  public static boolean checkAddressInDump(DvAddress address, DvAddressSpace as) {
    try {
      as.readByte(address);
      return true;
    } catch (DvAddressException e) {
      return false;
    }
  }

  /**
   * Whether name passes the patterns: "*" takes all, "x*" names starting with x, "*x" names
   * ending with x, "*x*" names holding x, any other pattern the name itself; "!pattern" rejects
   * what the pattern takes. With only "!" patterns every other name passes; so does any name
   * with no patterns at all.
   */
  public static boolean filtrate(String name, Vector patterns) {
    if (null == name) return false;
    boolean anyPositive = false;
    boolean taken = false;
    for (int i = 0; null != patterns && i < patterns.size(); i++) {
      String p = ((String) patterns.get(i)).trim();
      if (p.startsWith("!")) {
        if (matches(name, p.substring(1))) return false;
      } else {
        anyPositive = true;
        taken = taken || matches(name, p);
      }
    }
    return taken || !anyPositive;
  }

  private static boolean matches(String name, String p) {
    boolean head = p.startsWith("*");
    boolean tail = p.endsWith("*") && p.length() > 1;
    String core = p.substring(head ? 1 : 0, p.length() - (tail ? 1 : 0));
    if (head && tail) return name.indexOf(core) >= 0;
    if (head) return name.endsWith(core);
    if (tail) return name.startsWith(core);
    return name.equals(core);
  }

  /** Hex text, with or without "0x"; 0 for none. */
  public static long hexToLong(String hex) {
    if (null == hex) return 0;
    hex = hex.trim();
    if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
    return Long.parseUnsignedLong(hex, 16);
  }

  /**
   * A setting of the viewer: "Dump" is the open dump's file; the others (SdffDir, DumpDir, LibDir,
   * WorkDir, Force) are the system properties of those names, null when not set.
   */
  public static String getValue(String key) {
    String value = (String) DvConsole.settings.get(key);
    return (null != value) ? value : System.getProperty(key);
  }

  public static String getProperty(String key) {
    return getValue(key);
  }

  /** Whether a file already extracted with another checksum is written over ("Force" true). */
  public static boolean isForce() {
    return Boolean.parseBoolean(getValue("Force"));
  }

  /** The text up to the first NUL. */
  public static String getStringFromBytes(byte[] bytes) {
    if (null == bytes) return "";
    int end = 0;
    while (end < bytes.length && 0 != bytes[end]) end++;
    return new String(bytes, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  /** base plus the offset of field[1] in struct field[0]; nothing is read. */
  public static long getFieldAddress(long base, String[] field, DvAddressSpace as) throws DvAddressException {
    CTypeObject f = new CTypeObject(field[0], base, as).getField(field[1]);
    if (null == f) throw new DvAddressException("no field " + field[1] + " in " + field[0]);
    return f.getAddr();
  }

  /** The pointer held at address. */
  public static long getPtrFromPtr(DvDump dump, DvAddressSpace as, long address) throws DvAddressException {
    return as.readPointer(as.createAddress(address)).getAddressAsLong();
  }

  /** The pointer held in the field. */
  public static long readPtrAsLong(CTypeObject field, DvAddressSpace as) throws DvAddressException {
    return as.readPointer(as.createAddress(field.getAddr())).getAddressAsLong();
  }

  public static String stripToFileName(String path) {
    return new File(path).getName();
  }

  /** The pieces of text between delimiters, trimmed. */
  public static Vector splitIntoPieces(String text, String delimiters) {
    Vector v = new Vector();
    for (StringTokenizer st = new StringTokenizer(text, delimiters); st.hasMoreTokens();) {
      String piece = st.nextToken().trim();
      if (0 != piece.length()) v.add(piece);
    }
    return v;
  }

  public static String getTime() {
    return new SimpleDateFormat("HH:mm:ss").format(new Date());
  }

  /**
   * A plug-in's response as text: its strings and, in order, the lines of the Vectors it holds
   * (nested ones too), each on a line of its own when newLines is set.
   */
  public static String convertResponse(Vector response, boolean newLines) {
    StringBuffer s = new StringBuffer();
    for (Iterator i = response.iterator(); i.hasNext();) {
      Object o = i.next();
      if (o instanceof Vector) {
        s.append(convertResponse((Vector) o, newLines));
      } else {
        s.append(o);
        if (newLines) s.append('\n');
      }
    }
    return s.toString();
  }

  /**
   * The values of key, and of key.1, key.2 ... in order, from a properties file on the class path;
   * none when the file is not there.
   */
  public static Vector getMultiplePropertyValues(String key, String propertiesFile) {
    Vector values = new Vector();
    Properties props = new Properties();
    try (InputStream in = DvUtils.class.getClassLoader().getResourceAsStream(propertiesFile)) {
      if (null == in) return values;
      props.load(in);
    } catch (IOException e) {
      trace("Unable to read " + propertiesFile + ": " + e.getMessage(), 0, true);
      return values;
    }
    TreeSet keys = new TreeSet();
    for (Iterator i = props.stringPropertyNames().iterator(); i.hasNext();) {
      String k = (String) i.next();
      if (k.equals(key) || k.startsWith(key + ".")) keys.add(k);
    }
    for (Iterator i = keys.iterator(); i.hasNext();) values.add(props.getProperty((String) i.next()));
    return values;
  }
}
