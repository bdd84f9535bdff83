// Stand-in for a dump reader of the dump viewer host (com.ibm.jvm.dump.format, not in this
// program). It reads a small text dump of its own, one directive a line ("#" starts a comment;
// numbers are 0x hex or decimal):
//   arch 32|64 big|little      word length and byte order (before any values)
//   system N | processor N | suffix TEXT | ras ADDR (the jvm_ras_t)
//   jvm N                      the JVM that later hint and thread lines belong to (default 0)
//   hint KEY HEXTEXT           a JVM hint, e.g. "hint LKGLOBALPTR 100200"
//   struct NAME                a C typedef; its fields follow on indented lines:
//     OFFSET TYPE FIELD        TYPE: byte, int, long, ptr, a struct name, or "name*"
//   memory START LENGTH        a range of the dump, zero-filled
//   int ADDR V...  |  ptr ADDR V...   4-byte or pointer-size values from ADDR on
//   string ADDR TEXT           TEXT and a NUL
//   process                    starts a process of the (single) address space
//   thread ID java|native EE NAME...   a thread of the last process, with its execenv address
package com.ibm.jvm.dump.format;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DvTextDump extends DvDump {
  private int architecture = -1;
  private int system;
  private int processor;
  private String suffix;
  private DvRas ras;
  private final Space space = new Space();

  private class Space extends DvAddressSpace {
    private final TreeMap ranges = new TreeMap();
    private final Vector processes = new Vector();

    public String id() {
      return "0";
    }

    public DvProcess[] getProcesses() {
      return (DvProcess[]) processes.toArray(new DvProcess[0]);
    }

    public DvMemRanges[] getMemRanges() {
      Vector v = new Vector();
      for (Iterator i = ranges.entrySet().iterator(); i.hasNext();) {
        final Map.Entry range = (Map.Entry) i.next();
        v.add(new DvMemRanges() {
          public DvAddress addressStart() {
            return new DvAddress(((Long) range.getKey()).longValue());
          }

          public long length() {
            return ((byte[]) range.getValue()).length;
          }
        });
      }
      return (DvMemRanges[]) v.toArray(new DvMemRanges[0]);
    }

    public byte[] readBytes(DvAddress address, long length) throws DvAddressException {
      long at = address.getAddressAsLong();
      Map.Entry range = ranges.floorEntry(Long.valueOf(at));
      byte[] bytes = (null == range) ? null : (byte[]) range.getValue();
      long from = (null == range) ? 0 : at - ((Long) range.getKey()).longValue();
      if (null == bytes || from >= bytes.length) {
        throw new DvAddressException("0x" + Long.toHexString(at) + " is not in the dump");
      }
      return Arrays.copyOfRange(bytes, (int) from, (int) Math.min(bytes.length, from + length));
    }

    void put(long at, long value, int size) throws DvAddressException {
      byte[] bytes = range(at, size);
      int from = (int) (at - ((Long) ranges.floorKey(Long.valueOf(at))).longValue());
      for (int i = 0; i < size; i++) {
        int shift = 8 * (DvUtils.isBigEndian(architecture) ? size - 1 - i : i);
        bytes[from + i] = (byte) (value >>> shift);
      }
    }

    byte[] range(long at, int size) throws DvAddressException {
      if (readBytes(createAddress(at), size).length < size) {
        throw new DvAddressException("0x" + Long.toHexString(at + size - 1) + " is not in the dump");
      }
      return (byte[]) ranges.floorEntry(Long.valueOf(at)).getValue();
    }
  }

  public int getArchitecture() {
    return architecture;
  }

  public int getSystemType() {
    return system;
  }

  public int getProcessor() {
    return processor;
  }

  public DvRas getRas() {
    return ras;
  }

  public String getSuffix() {
    return suffix;
  }

  public DvAddressSpace[] getAddressSpaces() {
    return new DvAddressSpace[] {space};
  }

  private static long number(String text) {
    return text.startsWith("0x") ? Long.parseUnsignedLong(text.substring(2), 16) : Long.parseLong(text);
  }

  /** Reads the dump; the type table is replaced by the dump's typedefs. */
  public static DvTextDump read(String fileName) throws IOException {
    DvTextDump dump = new DvTextDump();
    DvDump previous = DvConsole.theDump;
    DvConsole.theDump = dump; // value sizes and byte order come from this dump
    CType.clear();
    CType struct = null;
    int jvm = 0;
    Vector threads = null;
    int lineNo = 0;
    try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
      for (String line = in.readLine(); null != line; line = in.readLine()) {
        lineNo++;
        int hash = line.indexOf('#');
        String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
        if (0 == text.length()) continue;
        String[] w = text.split("\\s+");
        if (Character.isWhitespace(line.charAt(0)) && null != struct) {
          struct.addField(w[2], number(w[0]), w[1]);
          continue;
        }
        struct = null;
        String d = w[0];
        if (d.equals("arch")) {
          dump.architecture = (w[1].equals("64") ? 2 : 1) + (w[2].equals("little") ? 8 : 4);
        } else if (d.equals("system")) {
          dump.system = (int) number(w[1]);
        } else if (d.equals("processor")) {
          dump.processor = (int) number(w[1]);
        } else if (d.equals("suffix")) {
          dump.suffix = w[1];
        } else if (d.equals("ras")) {
          dump.ras = new DvRas(number(w[1]));
        } else if (d.equals("jvm")) {
          jvm = (int) number(w[1]);
        } else if (d.equals("hint")) {
          dump.setHint(jvm, w[1], w[2]);
        } else if (d.equals("struct")) {
          struct = CType.define(w[1]);
        } else if (d.equals("memory")) {
          dump.space.ranges.put(Long.valueOf(number(w[1])), new byte[(int) number(w[2])]);
        } else if (d.equals("int") || d.equals("ptr")) {
          int size = d.equals("int") ? 4 : DvUtils.pointerLength();
          for (int i = 2; i < w.length; i++) dump.space.put(number(w[1]) + (i - 2) * size, number(w[i]), size);
        } else if (d.equals("string")) {
          byte[] s = text.split("\\s+", 3)[2].getBytes("ISO-8859-1");
          long at = number(w[1]);
          System.arraycopy(s, 0, dump.space.range(at, s.length + 1), (int) (at - ((Long) dump.space.ranges.floorKey(Long.valueOf(at))).longValue()), s.length);
        } else if (d.equals("process")) {
          threads = new Vector();
          dump.space.processes.add(threads);
        } else if (d.equals("thread")) {
          String[] t = text.split("\\s+", 5);
          threads.add(new DvThread(t[1], t[2].equals("java"), new DvAddress(number(t[3])), t.length > 4 ? t[4] : "", jvm));
        } else {
          throw new IOException(fileName + ":" + lineNo + ": unknown directive " + d);
        }
      }
    } catch (DvAddressException | RuntimeException e) {
      DvConsole.theDump = previous;
      throw new IOException(fileName + ":" + lineNo + ": " + e.getMessage(), e);
    }
    // the processes were gathered as thread lists
    Vector procs = dump.space.processes;
    for (int i = 0; i < procs.size(); i++) {
      Vector t = (Vector) procs.get(i);
      procs.set(i, new DvProcess((DvThread[]) t.toArray(new DvThread[0])));
    }
    return dump;
  }
}
