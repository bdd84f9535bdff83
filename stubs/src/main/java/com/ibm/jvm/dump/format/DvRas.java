// Stand-in for the dump viewer host's RAS data of a dump (com.ibm.jvm.dump.format, not in this
// program): where the JVM's RAS structure (jvm_ras_t) lies; a dump reader such as SDFFRas adds
// what its format holds.
package com.ibm.jvm.dump.format;

public class DvRas {
  public long jvmRas;

  public DvRas() {
  }

  public DvRas(long jvmRas) {
    this.jvmRas = jvmRas;
  }
}
