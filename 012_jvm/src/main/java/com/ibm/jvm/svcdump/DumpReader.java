/*
 * Reads a dump in fixed 4160-byte records, through RandomAccessFile when the path exists as a file
 * and otherwise through a native library opened with a quoted dataset name. The constructor checks
 * the first word of record 0 against two magic values and then rewinds. seek and read pick the
 * backend by whether raf is null. Each thread can get its own MvsDumpReader through a ThreadLocal.
 */
package com.ibm.jvm.svcdump;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

// XXX set file ASIS
class DumpReader {
  static final int HEADERSIZE = 64;
  // FIXME - should be blocksize
  static final int BLOCKSIZE = 4160;
  static final boolean USE_JRIO = false;

  String filename;

  RandomAccessFile raf;

  Object rarf;
  Method seekMethod;
  Method readMethod;
  Method closeMethod;


  int fp;
  int[] fpos = new int[8];

  int blockSize;
  int recordsPerBlock;
  int lowerLimit;

  boolean debug = false;

  ThreadLocalMvsDumpReader mvsDumpReaderWrapper = new ThreadLocalMvsDumpReader(this);

  static Class stringClass;
    
  /**
   * When the file is not found, the native library is loaded from the svcdump.libpath directory if
   * that is set, else by System.loadLibrary. After open, the asserts require recordsPerBlock to
   * equal blockSize / 4160 and lowerLimit to be positive.
   */
  DumpReader(String filename) throws Exception {    
    try {
      raf = new RandomAccessFile(filename, "r");
    } catch (FileNotFoundException e) {
      String libpath = System.getProperty("svcdump.libpath");
      if (libpath == null) {
        try {
          System.loadLibrary("svcdump");
        } catch (UnsatisfiedLinkError ee) {
          if (System.getProperty("os.arch").equals("390")) {
            throw new Exception("file " + filename + " not found in HFS and no svcdump.libpath set");
          } else {
            throw new Exception("file " + filename + " not found");
          }
        }
      } else {
        System.load(libpath + System.getProperty("file.separator") + "libsvcdump.so");
      }

      open("//'" + filename + "'");
      Dump.Assert(recordsPerBlock == blockSize / BLOCKSIZE);
      Dump.Assert(lowerLimit > 0);
    }
    int magic;
    try {
      // Reads all of record 0 and keeps its first word; the reader is closed before any failure is
      // rethrown.
      magic = readInt();
    } catch (IOException e) {
      close();
      throw e;
    }
    if (magic != 0xc4d9f140 && magic != 0xc4d9f240) {
      close();
      throw new Exception("bad magic: " + Dump.hex(magic));
    }
    // Rewinds so the next read returns record 0 again.
    seek(0);
  }

  DumpReader(File file) throws Exception {
    this(file.getPath());
  }

  /**
   * The long cast keeps record * 4160 from overflowing int past about 516,000 records; the native
   * path takes the record number itself.
   */
  void seek(int record) throws IOException {
    if (debug) System.out.println("enter seek: " + record);
    if (raf != null) {
      raf.seek((long) record * BLOCKSIZE);
    } else {
      setpos(record);
    }
    if (debug) System.out.println("exit seek: " + record);
  }

  /**
   * The buffer must hold exactly one record; a native read returning zero or less raises
   * EOFException.
   */
  void read(byte[] buf) throws IOException {
    Dump.Assert(buf.length == BLOCKSIZE);
    if (debug) System.out.println("enter read");
    if (raf != null) {
      raf.readFully(buf);
    } else {
      if (fread(buf) <= 0) {
        throw new EOFException();
      }
    }
    if (debug) System.out.println("exit read");
  }

  int readInt() throws IOException {
    byte[] buf = new byte[BLOCKSIZE];
    read(buf);
    return getInt(buf, 0);
  }

  /**
   * Offset counts 4-byte words, so offset 1 reads bytes 4 to 7 big-endian; the masks drop sign
   * extension from the lower bytes.
   */
  static int getInt(byte[] buf, int offset) {
    offset <<= 2;
    return
      buf[offset] << 24 |
      buf[offset + 1] << 16 & 0xffffff |
      buf[offset + 2] << 8 & 0xffff  |
      buf[offset + 3] & 0xff;
  }

  void close() throws IOException {
    if (raf != null) raf.close();
  }

  public native void open(String filename);
  public native void setpos(int position);
  public native int fread(byte[] n);

  // loads a class by name, rethrowing a missing class as NoClassDefFoundError
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  class MvsDumpReader {
    MvsDumpReader(String filename) {

    }
    

  }

  /**
   * initialValue runs on each thread's first get(), giving that thread its own MvsDumpReader bound
   * to the outer reader's filename.
   */
  static class ThreadLocalMvsDumpReader extends ThreadLocal  {
    private final DumpReader r;
    ThreadLocalMvsDumpReader(DumpReader r) { this.r = r; }
    protected Object initialValue() {
      return r.new MvsDumpReader(r.filename);
    }
  }
}
