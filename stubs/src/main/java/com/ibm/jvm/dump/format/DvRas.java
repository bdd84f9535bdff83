// Stand-in for the dump viewer host's RAS data of a dump (com.ibm.jvm.dump.format, not in this
// program): where the JVM's RAS structure (jvm_ras_t) lies.
package com.ibm.jvm.dump.format;

public class DvRas {
  public long jvmRas;

  public DvRas(long jvmRas) {
    this.jvmRas = jvmRas;
  }
}
