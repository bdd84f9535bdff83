// Stand-in for the dump viewer host's process of a dump (com.ibm.jvm.dump.format, not in this
// program).
package com.ibm.jvm.dump.format;

public class DvProcess {
  private final DvThread[] threads;

  public DvProcess(DvThread[] threads) {
    this.threads = threads;
  }

  public DvThread[] getThreads() {
    return threads;
  }
}
