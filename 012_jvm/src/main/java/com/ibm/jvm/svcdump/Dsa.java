/*
 * Models one save area in a dump's address space and derives names and offsets for it. The
 * constructor copies the saved registers, and previous() lazily follows the back pointer at +4, so
 * frames form a chain toward older calls. Function, program and service names all start from
 * entryPoint(), which is taken from the previous frame's register 15, and the word at entryPoint +
 * 4 selects the name layout. Computed names and counts are cached in fields. findStack and findTop
 * locate the newest frame of a chain and keep the longest chain found.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.util.SvcdumpProperties;

import java.util.Hashtable;

public class Dsa extends Base {
  int address;
  Dsa previous;
  AddressSpace space;
  Tcb tcb;

  // registers as read from the save area
  int[] registers = new int[16];
  /**
   * Cached result of function(), null until first computed; simpleFunction, program and service
   * are cached the same way by their own methods.
   */
  String function;
  String simpleFunction;
  String program;
  String service;
  static int micb = 0;
  /**
   * Set on the first previous() call so the back pointer is read once, even when the result is
   * null.
   */
  boolean foundPrevious;

  /**
   * Starts at -1 because prevCount() also counts this frame, so a frame with no predecessor yields
   * 0 and a chain of three frames yields 2.
   */
  int prevCount = -1;
  boolean foundPrevCount;

  boolean is118;

  /**
   * Number of argument words appended by function() when Dump.printArgs is on; default 4.
   */
  static int numArgs = SvcdumpProperties.getIntProperty("svcdump.numargs", 4);
  static boolean derefArgs = SvcdumpProperties.getBooleanProperty("svcdump.deref.args", false);

  public int stackPointer() { return address; }
  public String functionName() { return function(); }

  /**
   * Register 14 is at +12, register 15 at +16 and registers 0 to 13 follow from +20 at 4 bytes
   * each, so register 3 is at +32; a failed read makes the constructor throw.
   */
  Dsa(Tcb tcb, int address) throws Exception {
    this.tcb = tcb;
    this.space = tcb.space;
    this.address = address;
    registers[14] = space.readInt(address + 12);
    registers[15] = space.readInt(address + 16);
    for (int i = 0; i < 14; i++) {
      registers[i] = space.readInt(address + 20 + 4 * i);
    }
  }

  /**
   * A zero back pointer or one pointing at this frame ends the chain, and a read failure also
   * leaves it null.
   */
  public Dsa previous() {
    if (!foundPrevious) {
      foundPrevious = true;
      try {
        int previous = space.readInt(address + 4);
        if (previous != 0 && previous != address) {
          this.previous = new Dsa(tcb, previous);
        }
      } catch (Exception e) {
      }
    }
    return previous;
  }

  /**
   * Clears the high bit of register 4 to get a 31-bit address.
   */
  public int getMdata() {
    return registers[4] & 0x7fffffff;
  }

  public boolean isJitFrame() throws Exception {
    return space.readInt(getMdata()) != 0;
  }

  public boolean isMmiFrame() throws Exception {
    return tcb.jvm.isMmiFrame(this);
  }

  /**
   * Walks back to the nearest earlier frame whose first byte is 0x10, or null if the chain ends
   * first.
   */
  public Dsa jitFramePrevious() throws Exception {
    Dsa previous = previous();
    while (previous != null && space.readByte(previous.address) != 0x10) previous = previous.previous();
    return previous;
  }

  /** @return address of bytecode location where this method was invoked */
  public int prevJavaFrame() throws Exception {
    return space.readInt(address + 188);
  }

  /**
   * Reads the name either from a descriptor found through the offset at entryPoint + 12, from an
   * offset held in the top byte of the word at entryPoint + 4, or from a length byte at +4
   * followed by bytes at +5. A known name gets its description appended, so "CEEHDSP" becomes
   * "CEEHDSP    (exception dispatcher)", while entries described as "java" stay unchanged.
   */
  public static String function(AddressSpace space, int entryPoint) throws Exception {
    String function = null;
    try {
      int magic = space.readInt(entryPoint + 4);
      if (magic == 0xc3c5c5 || magic == 0x1c3c5c5) {
        // descriptor located via offset at entry point + 12
        int descriptor = entryPoint + space.readInt(entryPoint + 12);
        // The descriptor's first byte is the name offset passed to readFunctionName, doubled for
        // the second magic value.
        int length = space.readUnsignedByte(descriptor);
        if (magic == 0x01c3c5c5) {
          length *= 2;
        }
        function = readFunctionName(space, descriptor, length);
      } else if ((magic & 0xff0000) == 0xce0000) {
        // name offset held in the high byte of the magic word
        function = readFunctionName(space, entryPoint, magic >>> 24);
      } else if ((space.readInt(entryPoint) & 0xfffff000) == 0x47f0f000) {
        // or, try to deduce if this is some kind of assembler style name
        int length = space.readUnsignedByte(entryPoint + 4);
        byte[] nameBytes = new byte[length];
        for (int i = 0; i < length; i++) {
          nameBytes[i] = (byte)space.readUnsignedByte(entryPoint + 5 + i);
        }
        function = Dump.getEbcdicString(nameBytes);
        // Any character that is not a letter or digit rejects the whole name.
        for (int i = 0; i < function.length(); i++) {
          if (!Character.isLetterOrDigit(function.charAt(i))) {
            function = "(unknown)";
            break;
          }
        }
      } else {
        function = "(unknown)";
      }
    } catch (Exception e) {
      throw e;
    }
    String desc = (String)knownFunctionsTable.get(function);
    if (desc != null && !desc.equals("java")) {
      function += "    (" + desc + ")";
    }
    return function;
  }

  /**
   * If function(space, entryPoint) throws, the result stays "(unknown)". Argument words are read
   * from the list addressed by the previous frame's register 1, and a failed read shows as "?".
   */
  public String function() {
    if (function != null) return function;
    function = "(unknown)";
    int entryPoint = entryPoint();
    if (entryPoint == 0) return function;
    try {
      function = function(space, entryPoint);
      if (Dump.printArgs) {
        int argv = previous().registers[1];
        function += "(";
        for (int i = 0; i < numArgs; i++) {
          try {
            int p = space.readInt(argv + (i << 2)); // XXX 64 bit
            function += hex(p);
            if (derefArgs) {
              try {
                p = space.readInt(p);
                function += "(->" + hex(p) + ")";
              } catch (Exception e) {
                function += "(->?)";
              }
            }
          } catch (Exception e) {
            function += "?";
          }
          // With numArgs 2 the text ends as "name(1a, 2b) ".
          if (i == numArgs - 1) { function += ") "; } else { function += ", "; }
        }
      }
      if (Dump.debug) {
        function += " (ep = " + hex(entryPoint) + ")";
      }
    } catch (Exception e) {
    }
    // The exact comparison only matches when nothing was appended above, that is with argument
    // printing and debug off and no known description.
    if (function.equals("clInitClass")) {
      try {
        int argv = previous().registers[1];
        int cb = space.readInt(argv + 4); // XXX 64 bit
        String clazz = tcb.jvm.cbName(cb);
        function += " (class = " + clazz + ")";
      } catch (Exception e) {
        function += " (error reading class: " + e + ")";
      }
    }

    return function;
  }

  /**
   * Same name as function() but without arguments or debug text, and cached separately.
   */
  public String simpleFunction() {
    if (simpleFunction != null) return simpleFunction;
    simpleFunction = "(unknown)";
    int entryPoint = entryPoint();
    if (entryPoint == 0) return simpleFunction;
    try {
      simpleFunction = function(space, entryPoint);
    } catch (Exception e) {
    }
    return simpleFunction;
  }

  // return program string or empty
  public String program() {
    if (program != null) return program;
    program = "";
    try {
      int entryPoint = this.entryPoint();
      int magic = space.readInt(entryPoint + 4);
      // With the second magic value, the module is found relative to the entry point and the
      // module descriptor relative to the module. With the first, both are absolute pointers. In
      // both cases the name length is a halfword at +12 and the name starts at +14.
      if (magic == 0xc3c5c5 || magic == 0x1c3c5c5) {
        int descriptor = entryPoint + space.readInt(entryPoint + 12);
        if (magic == 0x1c3c5c5) {
          int module = entryPoint + space.readInt(descriptor + 4);
          int moduleDesc = space.readInt(module + 8);
          if (moduleDesc != 0) {
            moduleDesc = module + moduleDesc;
            int moduleNameLen = space.readShort(moduleDesc + 12);
            // A length over 1000 is treated as corrupt, and the catch below leaves the empty
            // string.
            if (moduleNameLen > 1000) throw new Exception("bad length: " + moduleNameLen);
            program = space.getString(moduleDesc + 14, moduleNameLen);
          }
        } else {
            int pointer_to_xplink_flags = space.readInt(descriptor + 4);
            int pointer_to_module_descriptor = space.readInt(pointer_to_xplink_flags + 8);
            if (pointer_to_module_descriptor != 0) {
              int moduleNameLen = space.readShort(pointer_to_module_descriptor + 12);
              Assert(moduleNameLen < 1000);
              program = space.getString(pointer_to_module_descriptor + 14, moduleNameLen);
            }
        }
      }
    } catch (Exception e) {
    }
    return program;
  }

  /**
   * Every path and any read failure sets service, so the cache check returns it on later calls.
   */
  public String service() {
    if (service != null)
      return service;

    try {
      int entryPoint = entryPoint();
      int magic = space.readInt(entryPoint + 4);
      if (magic == 0xc3c5c5 || magic == 0x1c3c5c5) {
        int descriptor = entryPoint + space.readInt(entryPoint + 12);
        if (magic == 0x1c3c5c5) {
          int module = entryPoint + space.readInt(descriptor + 4);
          // The entity directory has a halfword name length at +20 and EBCDIC name bytes from +22.
          int entityDir = module + space.readInt(module + 12);
          int nameLen = space.readShort(entityDir + 20);
          byte[] name = new byte[nameLen];
          for (int i = 0; i < nameLen; i++) {
            name[i] = (byte) space.readUnsignedByte(entityDir + 22 + i);
          }
          service = Dump.getEbcdicString(name);
        } else {
          int pointer_to_xplink_flags = space.readInt(descriptor + 4);
          space.readInt(pointer_to_xplink_flags + 12);
          service = "(unknown)";
        }
      } else if ((magic & 0xff0000) == 0xce0000) {
        //This makes the assumption that pointer to csect descriptor is at entry point + 4
        int pointer_to_csect_descriptor = space.readInt(entryPoint + 4);
        int pointer_to_options_table = space.readInt(pointer_to_csect_descriptor + 16);
        // Reuses the name decoding of function() on the options-table address instead of an entry
        // point.
        service = function(space, pointer_to_options_table);
      } else {
        service = "(unknown)";
      }
    } catch (Exception e) {
      service = "(unknown)";
    }
    return service;
  }

  /**
   * Follows the forward word at +76 while the area it names points back to the current one through
   * its word at +4, and stops at the first mismatch or read failure.
   */
  public static Dsa findTop(Tcb tcb, int address) throws Exception {
    int top = address;
    try {
      while (true) {
        int tcb_fail_dsa = tcb.space.readInt(top + 76);
        int last_dsa_chain = tcb.space.readInt(tcb_fail_dsa + 4);
        if (last_dsa_chain != top) break;
        top = tcb_fail_dsa;
      }
    } catch (Exception e) {
    }
    return new Dsa(tcb, top);
  }


  /**
   * Tries each word-aligned address in the 4096 bytes below dsaEnd, 1024 candidates in all. A
   * candidate qualifies when its forward link points back to it. Among qualifying candidates, the
   * top with the largest prevCount wins, ties keep the earlier one, and the result is null when
   * none qualify.
   */
  public static Dsa findStack(Tcb tcb, int dsaEnd) {
    Dsa goodTop = null;
    for (int dsa = dsaEnd; dsa > dsaEnd - 4096; dsa -= 4) {
      try {
        int tcb_fail_dsa = tcb.space.readInt(dsa + 76);
        int last_dsa_chain = tcb.space.readInt(tcb_fail_dsa + 4);
        if (last_dsa_chain == dsa) {
          Dsa top = Dsa.findTop(tcb, dsa);
          if (goodTop == null || goodTop.prevCount() < top.prevCount()) {
            goodTop = top;
          }
        }
      } catch (Exception e) {
      }
    }
    return goodTop;
  }

  /**
   * The count is computed once; a walk of more than 1000 frames is taken as a loop and stored as
   * -1.
   */
  public int prevCount() {
    if (Dump.debug) System.out.println("prevCount begin");
    if (!foundPrevCount) {
      foundPrevCount = true;
      Dsa dsa = this;
      while (dsa != null) {
        prevCount++;
        if (prevCount > 1000) {
          if (Dump.debug) System.out.println("bad prevCount, probably loop");
          prevCount = -1;
          break;
        }
        dsa = dsa.previous();
      }
    }
    if (Dump.debug) System.out.println("prevCount end");
    return prevCount;
  }

  /**
   * Name and description pairs, loaded two at a time into knownFunctionsTable by the static block.
   */
  static String[] knownFunctions = {
    "CEEOPEF", "pthread exit forced",
    "CEEHSGL", "raise a condition",
    "CEEOSIGG", "deliver signal",
    "CEEOPCT", "pthread_cond_timedwait",
    "CEEOPML2", "pthread_mutex_lock",
    "CEEOPMU2", "pthread_mutex_unlock",
    "CEEPMDEL", "delete a load module",
    "CEEVGSTR", "get main storage",
    "CEEOPGS", "pthread_getspecific",
    "CEECZLOD", "process level load under CICS",
    "CEEPVDEL", "delete a module",
    "CEEVGQP", "get heap pool storage",
    "CEEOPCS", "pthread_cond_signal",
    "CEEOPMI", "pthread_mutex_init",
    "CEEPVLOD", "load module",
    "CEEVFQP", "free heap pool storage",
    "CEEVSTLO", "get heap latch",
    "CEEVCZST", "realloc",
    "CEEHDSP", "exception dispatcher",
    "CEEOPMD", "pthread_mutex_destroy",
    "CEEHHDLR", "register user condition handler",
    "CEEVGTST", "get heap storage",
    "CEEVGTSI", "extend stack",
    "CEEVFSTR", "free main storage",
    "CEEPTLC", "load dll",
    "CEEBTERM", "batch termination",
    "CEEM@MOU", "output MVS message",
    "CEEV#GTS", "get heap storage",
    "CEEOGLAT", "get contended latch",
    "CEEORLAT", "release contended latch",
    "CEEBBEXT", "bootstrap routine",
    "CEEOTERM", "posix termination",
    "CEEZRET", "thread termination",
    "EDCZMINV", "main invocation event handler",
    "CEEHSFXS", "stack frame exit schedule",
    "mmipSelectInvokeJavaMethod", "java",
    "mmipSelectInvokeSynchronizedJavaMethod", "java",
    "mmipInvokeJavaMethod", "java",
    "mmipInvokeSynchronizedJavaMethod", "java",
  };
  static Hashtable knownFunctionsTable = new Hashtable();
  static {
    for (int i = 0; i < knownFunctions.length; i += 2) {
      knownFunctionsTable.put(knownFunctions[i], knownFunctions[i + 1]);
    }
  }

  /**
   * Rejects "." (both parts empty) or a name containing an identifier-ignorable character.
   */
  boolean badName(String name) {
    if (name.equals(".")) return true;
    for (int i = 0; i < name.length(); i++) {
      if (Character.isIdentifierIgnorable(name.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  // for frames with descriptor - return method name if we can find it
  public String method() {
    function();
    String class_dot_method = "";
    try {
      if (function.startsWith("mmipInvoke") || function.startsWith("mmisInvoke") || function.startsWith("mmipSelectInvoke")) {
        // our method
        class_dot_method =
          cbName(false) + "." +
          mbName(false);
      }
      else if (function.equals("EXECJAVA")) {
        // compiled
        class_dot_method =
          cbName(false) + "." +
          mbName(false);
        if (badName(class_dot_method)) {
          class_dot_method =
            cbName(true) + "." +
            mbName(true);
          if (badName(class_dot_method))
            class_dot_method = "";
        }
      }
    } catch (Exception e) {
    }
    return class_dot_method;
  }

  /**
   * The name is a halfword length at descriptor + offset followed by that many EBCDIC bytes; a
   * length over 500 is rejected.
   */
  public static String readFunctionName(AddressSpace space, int descriptor, int offset) throws Exception {
    int length = space.readShort(descriptor + offset);
    // XXX -- sometime we get a really bad length
    if (length > 500) {
      throw new Exception("Impossibly long name: " + length);
    }
    byte[] nameBytes = new byte[length];
    for (int i = 0; i < length; i++) {
      nameBytes[i] = (byte)space.readUnsignedByte(descriptor + offset + 2 + i);
    }
    return Dump.getEbcdicString(nameBytes);
  }

  /**
   * The method block word is at +172, and zero means none; a failed read becomes an Error.
   */
  HeapMethod mb() {
    try {
      int mb = space.readInt(address + 172);
      if (mb == 0) return null;
      Assert(mb == previous().registers[6]);
      try {
        return new HeapMethod(tcb.jvm, mb);
      } catch (Exception e) {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new Error("bad read " + e);
    }
  }

  /**
   * Word at +192; a failed read becomes an Error rather than a checked exception.
   */
  int last_pc() {
    try {
      return space.readInt(address + 192);
    } catch (Exception e) {
      throw new Error("bad read " + e);
    }
  }

  /**
   * The method block comes from the previous frame's register 6, or through four pointer reads
   * from its register 1. The name pointer is at method + 8, and bytes are read up to a zero byte,
   * each cast straight to a char.
   */
  String mbName(boolean fromCB) {
    String name = "";
    try {
      int method = 0;
      if (!fromCB) {
        method = previous().registers[6];
      } else {
        method = previous().registers[1];
        method = space.readInt(method);
        method = space.readInt(method + 8);
        method = space.readInt(method + 0);
        method = space.readInt(method + 4);
      }
      int id = space.readInt(method + 8);
      StringBuffer buf = new StringBuffer();
      int c;
      while ((c = space.readUnsignedByte(id++)) != 0) {
        buf.append((char)c);
      }
      return buf.toString();
    } catch (Exception e) {
    }
    return name;

  }

  /**
   * Uses the same method-block lookup as mbName and passes the word at its start to jvm.cbName;
   * failures give "".
   */
  String cbName(boolean fromCB) {
    String name = "";
    try {
      int method = 0;
      if (!fromCB) {
        method = previous().registers[6];
      } else {
        method = previous().registers[1];
        method = space.readInt(method);
        method = space.readInt(method + 8);
        method = space.readInt(method + 0);
        method = space.readInt(method + 4);
      }
      int cb = space.readInt(method);
      name = tcb.jvm.cbName(cb);
    } catch (Exception e) {
    }
    return name;
  }

  /**
   * Returns 0 when there is no previous frame. When the previous frame is the TCB's failing DSA,
   * the word at +16 of the area named at its +76 is used, falling back to register 15 on a read
   * failure.
   */
  public int entryPoint() {
    if (previous() == null) return 0;
    if (previous().address != tcb.failingDsa()) {
      return previous().registers[15] & 0x7fffffff;
    } else {
      // XXX tcb fail dsa
      try {
        int tcb_fail_dsa = space.readInt(previous().address + 76);
        return space.readInt(tcb_fail_dsa + 16) & 0x7fffffff;
      } catch (Exception e) {
        return previous().registers[15] & 0x7fffffff;
      }
    }
  }

  public int address() {
    return address;
  }

  public int returnAddress() {
    return registers[14] & 0x7fffffff;  // mask off high bit
  }

  /**
   * With return address 0x1020 and entry 0x1000 the offset is 0x1e. For the failing DSA with a
   * nonzero PSW, it is PSW minus entry without the 2.
   */
  public int offset() {
    if (address != tcb.failingDsa()) {
      return returnAddress() - entryPoint() - 2;
    } else {
      int failingPsw = tcb.failingPsw();
      if (failingPsw != 0) {
        return failingPsw - entryPoint();
      } else {
        return returnAddress() - entryPoint() - 2;
      }
    }
  }

  public int reg(int num) {
    return registers[num];
  }

  /**
   * Lowercase hex with no padding or prefix.
   */
  static String hex(int n) { return Integer.toHexString(n); }

}
