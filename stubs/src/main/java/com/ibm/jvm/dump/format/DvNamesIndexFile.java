// Stand-in for the dump viewer host's names index file (com.ibm.jvm.dump.format, not in this
// program): the objects of a dump's heaps by class name, as a heap walk writes them, kept in a
// text file beside the dump. The first line holds the magic once the walk is complete
// (updateMagic); then one line per object: name, header address (hex), heap band, length.
// Bands: 0 thread local heap, -1 middleware, -2 ACS classes, -3 transient, -4-n system extent n.
package com.ibm.jvm.dump.format;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DvNamesIndexFile {
  private static final String EYE = "NIDX ";
  private final long magic;
  private RandomAccessFile file;
  /** name -> Vector of long[] {header address, band, length} */
  private final TreeMap byName = new TreeMap();

  /**
   * Mode "r" reads a complete index and fails when it is missing or was not completed; "rw" starts
   * an empty one. The three sizes are the slots the viewer's own file format reserves; this text
   * file grows as needed.
   */
  public DvNamesIndexFile(String fileName, String mode, int nameSlots, int instanceSlots, int bandSlots, long magic) throws IOException {
    this.magic = magic;
    if ("r".equals(mode)) {
      try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
        if (!(EYE + hex16(magic)).equals(in.readLine())) {
          throw new IOException(fileName + " is not a complete names index");
        }
        for (String line = in.readLine(); null != line; line = in.readLine()) {
          String[] f = line.split("\t");
          add(f[0], Long.parseUnsignedLong(f[1], 16), Long.parseLong(f[2]), Long.parseLong(f[3]));
        }
      }
    } else {
      file = new RandomAccessFile(fileName, "rw");
      file.setLength(0);
      file.writeBytes(EYE + hex16(0) + "\n");
    }
  }

  private static String hex16(long value) {
    String h = Long.toHexString(value);
    return "0000000000000000".substring(h.length()) + h;
  }

  private void add(String name, long address, long band, long length) {
    Vector v = (Vector) byName.get(name);
    if (null == v) byName.put(name, v = new Vector());
    v.add(new long[] {address, band, length});
  }

  public void write(String name, long address, short band, long length) {
    add(name, address, band, length);
    try {
      file.writeBytes(name + "\t" + Long.toHexString(address) + "\t" + band + "\t" + length + "\n");
    } catch (IOException e) {
      DvUtils.trace("Unable to write the names index: " + e.getMessage(), 0, true);
    }
  }

  /** Marks the index complete, so later opens in mode "r" accept it. */
  public void updateMagic() {
    if (null == file) return; // opened complete, read only
    try {
      file.seek(EYE.length());
      file.writeBytes(hex16(magic));
      file.getFD().sync();
    } catch (IOException e) {
      DvUtils.trace("Unable to complete the names index: " + e.getMessage(), 0, true);
    }
  }

  /** The class names, sorted. */
  public Vector getAllClassNames() {
    return new Vector(byName.keySet());
  }

  /** Header addresses of the objects of that name, or null when there are none. */
  public long[] getInstancesForClass(String name) {
    Vector v = (Vector) byName.get(name);
    if (null == v) return null;
    long[] addresses = new long[v.size()];
    for (int i = 0; i < addresses.length; i++) addresses[i] = ((long[]) v.get(i))[0];
    return addresses;
  }

  private static String bandName(long band) {
    if (0 == band) return "Thread Local Heap";
    if (-1 == band) return "Middleware Heap";
    if (-2 == band) return "ACS Classes Heap";
    if (-3 == band) return "Transient Heap";
    return "System Heap extent " + (-4 - band);
  }

  /**
   * Names lists the class names; instances counts the objects of each class; threads (heaps)
   * counts the objects of each heap. Allocs adds the bytes to each count; without it (details)
   * each object is listed under its count.
   */
  public String summary(boolean showInstances, boolean showThreads, boolean showNames, boolean showAllocs) {
    StringBuffer s = new StringBuffer();
    if (showNames) {
      s.append("\n Object names (" + byName.size() + "):\n");
      for (Iterator i = byName.keySet().iterator(); i.hasNext();) s.append("   " + i.next() + "\n");
    }
    if (showInstances) {
      s.append("\n Objects by class:\n");
      for (Iterator i = byName.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        countLine(s, (String) e.getKey(), (Vector) e.getValue(), showAllocs);
      }
    }
    if (showThreads) {
      TreeMap byBand = new TreeMap();
      for (Iterator i = byName.values().iterator(); i.hasNext();) {
        for (Iterator j = ((Vector) i.next()).iterator(); j.hasNext();) {
          long[] r = (long[]) j.next();
          Vector v = (Vector) byBand.get(Long.valueOf(-r[1]));
          if (null == v) byBand.put(Long.valueOf(-r[1]), v = new Vector());
          v.add(r);
        }
      }
      s.append("\n Objects by heap:\n");
      for (Iterator i = byBand.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        countLine(s, bandName(-((Long) e.getKey()).longValue()), (Vector) e.getValue(), showAllocs);
      }
    }
    return s.toString();
  }

  private void countLine(StringBuffer s, String name, Vector records, boolean showAllocs) {
    long bytes = 0;
    for (Iterator i = records.iterator(); i.hasNext();) bytes += ((long[]) i.next())[2];
    s.append("   " + name + "  : " + records.size() + (showAllocs ? " (= " + bytes + " bytes)" : "") + "\n");
    if (!showAllocs) {
      for (Iterator i = records.iterator(); i.hasNext();) {
        long[] r = (long[]) i.next();
        s.append("        @ 0x" + Long.toHexString(r[0] + DvUtils.pointerLength()) + "  " + r[2] + " bytes, " + bandName(r[1]) + "\n");
      }
    }
  }
}
