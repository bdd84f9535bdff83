// Stand-in for the dump viewer host's thread of a dump (com.ibm.jvm.dump.format, not in this
// program): its id (hex), whether it is a Java thread, its execenv address, its name and the
// index of the JVM it belongs to.
package com.ibm.jvm.dump.format;

public class DvThread {
  private final String id;
  private final boolean java;
  private final DvAddress ee;
  final String name;
  final int jvm;

  public DvThread(String id, boolean java, DvAddress ee, String name, int jvm) {
    this.id = id;
    this.java = java;
    this.ee = ee;
    this.name = name;
    this.jvm = jvm;
  }

  public String id() {
    return id;
  }

  public boolean isJava() {
    return java;
  }

  public DvAddress eeAddress() {
    return ee;
  }

  public String toString() {
    return "thread " + id + " \"" + name + "\"";
  }
}
