/*
 * Runs the dump console once over a copy of the example dump, with a script of object, lock,
 * deadlock and JIT commands fed through System.in and the output captured from System.out. The
 * output is split at each "> " prompt line and stored in a shared map under the command text. The
 * test methods only read that map, so they depend on session having run first. One test opens the
 * same dump with a new console instance, to check that lock data is built again for it.
 */
package com.ibm.jvm.dump.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.dump.format.DvConsole;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The object, lock and JIT commands, typed into the console on the example dump. */
public class DvObjectsCommandsTest {
  /**
   * A ClassRule keeps the folder for the whole class, as the static session needs.
   */
  @ClassRule public static TemporaryFolder dir = new TemporaryFolder();
  /**
   * Maps each command text to all lines printed after its prompt line and before the next one.
   */
  private static final Map<String, String> out = new HashMap<>();

  @BeforeClass
  public static void session() throws Exception {
    File dump = new File(dir.getRoot(), "example.dump");
    // The source path is relative to the working directory; the console then reads the copy in the
    // temporary folder.
    Files.copy(new File("stubs/src/main/resources/dump/example.dump").toPath(), dump.toPath());
    // The script ends with quit so that the console leaves its command loop.
    String commands = "dis os\ndis os i n\ndis obj(java/lang/String)\ndis obj(0x200040)\ndis obj(0x200044)\n"
        + "dis obj(no/such/Class)\ndis loc(demo/Account)\ndis loc(0x200058)\ndis ls\ndis lo\ndis lo(0x200008)\n"
        + "dis lt\ndis lr\ndl\ndl v\ndis jm\nwhatis 0x5ff080\nquit\n";
    // The original streams are saved and restored in finally, so a failing main does not leave
    // JUnit writing into the buffer.
    InputStream in = System.in;
    PrintStream stdout = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream(commands.getBytes()));
    // Autoflush makes sure each printed line reaches the buffer before it is split.
    System.setOut(new PrintStream(bytes, true));
    try {
      DvConsole.main(new String[] {dump.getPath()});
    } finally {
      System.setIn(in);
      System.setOut(stdout);
    }
    // Lines printed before the first prompt are stored under the null key, which no test reads.
    String command = null;
    for (String line : bytes.toString().split("\n")) {
      // A line like "> dis ls" starts the entry "dis ls" with empty text; the lines after it are
      // appended, each with a newline.
      if (line.startsWith("> ")) out.put(command = line.substring(2), "");
      else out.put(command, out.get(command) + line + "\n");
    }
  }

  @Test
  public void objectSummaryCountsEachHeap() {
    String os = out.get("dis os");
    // The per-heap counts add up to the total: 2 + 5 + 4 + 1 = 12.
    assertTrue(os, os.contains("Thread Local Heap   = 2"));
    assertTrue(os, os.contains("Middleware Heap     = 5"));
    assertTrue(os, os.contains("System Heap         = 4"));
    assertTrue(os, os.contains("ACS Classes Heap    = 1"));
    assertTrue(os, os.contains("all Heaps     = 12"));
    // Two demo/Resource instances take 32 bytes in all.
    assertTrue(os, os.contains("demo/Resource  : 2 (= 32 bytes)"));
    assertTrue(os, os.contains("Number of Locked objects  = 3"));
    // Giving both the i and the n enhancer is rejected.
    assertTrue(out.get("dis os i n").contains("Invalid combination of command enhancers; [i, n]"));
  }

  @Test
  public void objectsByClassAndByAddress() {
    String s = out.get("dis obj(java/lang/String)");
    assertTrue(s, s.contains("@ 0x200098 (java/lang/String)   (heap: TLH for thread a001)"));
    assertTrue(s, s.contains("@ 0x200008 (java/lang/String)   (heap: MiddleWare)"));
    assertTrue(out.get("dis obj(0x200040)").contains("@ 0x200040 (demo/Account)   (heap: MiddleWare)   (LOCKED)"));
    // 0x200044 lies 4 bytes inside the Account at 0x200040, so it is not an object start.
    assertEquals("@ 0x200044 not the start of an object in the heap\n", out.get("dis obj(0x200044)"));
    // A class with no instances prints nothing at all.
    assertEquals("", out.get("dis obj(no/such/Class)"));
  }

  @Test
  public void lockStateOfObjects() {
    String flat = out.get("dis loc(demo/Account)");
    assertTrue(flat, flat.contains("flat locked by     0xa001 \"main\", entry count 1"));
    // (?s) lets .* span line breaks between the heading and the waiting thread.
    assertTrue(flat, flat.matches("(?s).*Waiting to be notified:\\s+0xa002 \"Waiter\".*"));
    String inflated = out.get("dis loc(0x200058)");
    assertTrue(inflated, inflated.contains("inflated lock owned by     0xa003 \"Deadlock-1\", entry count 1"));
    assertTrue(inflated, inflated.matches("(?s).*Waiting to enter:\\s+0xa004 \"Deadlock-2\".*"));
    String lo = out.get("dis lo");
    // The three locked objects match the count of 3 in the object summary.
    assertTrue(lo, lo.contains("(0x200040) demo/Account") && lo.contains("(0x200058) demo/Resource") && lo.contains("(0x200068) demo/Resource"));
    // 0x200008 is the unlocked String from the MiddleWare heap.
    assertEquals("Object is not locked\n", out.get("dis lo(0x200008)"));
  }

  @Test
  public void lockSummary() {
    String ls = out.get("dis ls");
    assertTrue(ls, ls.contains("format 0x100100 as _lkgldata"));
    assertTrue(ls, ls.contains("(0x100200) Thread queue lock\n    owned by thread     0xa001 \"main\""));
    assertTrue(ls, ls.contains("Flat & Inflated Object-Monitors:\n\n    (0x200040) demo/Account \n        flat locked by 0xa001 \"main\""));
    assertTrue(ls, ls.contains("Deadlock(s) detected !!!"));
    // The summary runs to the end of its report, which closes with this line.
    assertTrue(ls, ls.endsWith("Finished..\n"));
  }

  @Test
  public void threadsAndRegisteredMonitors() {
    String lt = out.get("dis lt");
    assertTrue(lt, lt.contains("0xa001 \"main\"\n        Owns Objects:\n          flat lock on (0x200040) demo/Account , entry count 1"));
    assertTrue(lt, lt.contains("lock on (0x100200) Thread queue lock , entry count 1"));
    assertTrue(lt, lt.contains("0xa002 \"Waiter\"\n    waiting on: (0x200040) demo/Account"));
    assertTrue(lt, lt.contains("infl lock on (0x200068) demo/Resource , entry count 1"));
    String lr = out.get("dis lr");
    assertTrue(lr, lr.contains("(0x100200) Thread queue lock\n    owned by thread     0xa001 \"main\""));
    assertTrue(lr, lr.contains("(0x100210) JIT compile lock\n\n"));
  }

  /** A dump opened again in the same session: the lock commands see its locked objects afresh. */
  @Test
  public void locksOfASecondDumpOpened() throws Exception {
    // A second console on the same file; dis os runs before dis lt, as in the main session.
    DvConsole console = new DvConsole(new File(dir.getRoot(), "example.dump").getPath());
    console.execute("dis os");
    String lt = console.execute("dis lt");
    assertTrue(lt, lt.contains("flat lock on (0x200040) demo/Account , entry count 1"));
  }

  @Test
  public void deadlockCycleOnly() {
    for (String command : new String[] {"dl", "dl v"}) {
      // Whitespace is collapsed so the chain matches however the output breaks its lines.
      String dl = out.get(command).replaceAll("\\s+", " ");
      assertTrue(dl, dl.contains("Thread 0xa003 \"Deadlock-1\" is waiting to enter: (0x200068) \"demo/Resource\" which is owned by:"
          + " Thread 0xa004 \"Deadlock-2\" which is waiting to enter: (0x200058) \"demo/Resource\" which is owned by:"
          + " Thread 0xa003 \"Deadlock-1\""));
      // Only threads in the cycle are reported: main and Waiter hold or wait on locks but are not
      // part of the cycle.
      assertFalse(dl, dl.contains("main") || dl.contains("Waiter"));
    }
  }

  @Test
  public void jitMethodsOfTheCodeTree() {
    // Sizes are end minus start: 0x380 = 896, 0x100 = 256 and 0x80 = 128, giving a total of 1280.
    // Three methods are listed and one of them is recompiled.
    assertEquals("java/lang/String/hashCode ()I : (0x00600000 - 0x00600380)=896 bytes \n"
        + "demo/Account/deposit (I)V : (0x005ff000 - 0x005ff100)=256 bytes[Recompiled]\n"
        + "demo/Resource/acquire ()V : (0x00600400 - 0x00600480)=128 bytes \n"
        + "Total memory utilized by JIT'd methods  1280 bytes \n"
        + "Total number of JIT'd methods including recompiled methods 3\n"
        + "Total number of recompiled methods 1\n", out.get("dis jm"));
    // 0x5ff080 lies within deposit's range from 0x5ff000 to 0x5ff100.
    assertTrue(out.get("whatis 0x5ff080").contains("Address is in JITed code for method demo/Account/deposit (I)V"));
  }
}
