// Stand-in for the dump viewer host's C type table (com.ibm.jvm.dump.format, not in this
// program): the struct layouts of the dumped JVM, as the dump's typedefs give them. A field has
// an offset and a type: byte, int, long, ptr, a struct name (embedded) or "name*" (pointer).
// A field name may hold dots ("alloc_cache.c.tc") where the typedefs flatten nested structs.
package com.ibm.jvm.dump.format;

import java.util.HashMap;
import java.util.Map;

public class CType {
  private static final Map types = new HashMap();

  private final Map fields = new HashMap();

  static class Field {
    final long offset;
    final String type;

    Field(long offset, String type) {
      this.offset = offset;
      this.type = type;
    }
  }

  /** The struct of that name, or null. */
  public static CType find(String name) {
    return (CType) types.get(name);
  }

  static void clear() {
    types.clear();
  }

  static CType define(String name) {
    CType t = new CType();
    types.put(name, t);
    return t;
  }

  void addField(String name, long offset, String type) {
    fields.put(name, new Field(offset, type));
  }

  Field field(String name) {
    return (Field) fields.get(name);
  }

  /** Bytes of a scalar or pointer type; 0 for a struct. */
  static int sizeOf(String type) {
    if (type.endsWith("*") || type.equals("ptr")) return DvUtils.pointerLength();
    if (type.equals("byte")) return 1;
    if (type.equals("int")) return 4;
    if (type.equals("long")) return 8;
    return 0;
  }
}
