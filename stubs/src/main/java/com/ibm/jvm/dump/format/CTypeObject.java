// Stand-in for the dump viewer host's typed view of dump memory (com.ibm.jvm.dump.format, not in
// this program): a C struct or field of a type in CType's table, at an address.
package com.ibm.jvm.dump.format;

public class CTypeObject {
  private final String type;
  private final long address;
  private final DvAddressSpace space;

  public CTypeObject(String type, DvAddress address, DvAddressSpace space) {
    this(type, address.getAddressAsLong(), space);
  }

  public CTypeObject(String type, long address, DvAddressSpace space) {
    this.type = type;
    this.address = address;
    this.space = space;
  }

  public long getAddr() {
    return address;
  }

  /**
   * The field at a dotted path such as "lk_thread_local.lk.flc" or "obj.name", through embedded
   * structs; null when a part names no field.
   */
  public CTypeObject getField(String path) {
    String fieldType = type;
    long at = address;
    String[] parts = path.split("\\.");
    int done = 0;
    while (done < parts.length) {
      CType t = CType.find(fieldType);
      if (null == t) return null;
      CType.Field f = null;
      int upTo = parts.length;
      // the longest run of parts that the struct holds as one field name
      for (; upTo > done && null == f; upTo--) {
        f = t.field(String.join(".", java.util.Arrays.copyOfRange(parts, done, upTo)));
      }
      if (null == f) return null;
      at += f.offset;
      fieldType = f.type;
      done = upTo + 1;
    }
    return new CTypeObject(fieldType, at, space);
  }

  /** The scalar held here, read with its type's size; a pointer for any other type. */
  public long getValue() throws DvAddressException {
    DvAddress here = space.createAddress(address);
    switch (CType.sizeOf(type)) {
      case 1: return space.readByte(here);
      case 4: return space.readInt(here);
      case 8: return space.readLong(here);
      default: return space.readPointer(here).getAddressAsLong();
    }
  }

  /** The struct this pointer points at, or null for a null pointer. */
  public CTypeObject deReference() throws DvAddressException {
    long target = space.readPointer(space.createAddress(address)).getAddressAsLong();
    if (0 == target) return null;
    String targetType = type.endsWith("*") ? type.substring(0, type.length() - 1).trim() : type;
    return new CTypeObject(targetType, target, space);
  }
}
