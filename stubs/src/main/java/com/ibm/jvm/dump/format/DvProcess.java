// Stand-in for the dump viewer host's process of a dump (com.ibm.jvm.dump.format, not in this
// program). A dump reader that reads no threads (SDFFProcess) gives a process with none.
package com.ibm.jvm.dump.format;

public class DvProcess {
  private final DvThread[] threads;

  public DvProcess() {
    this(new DvThread[0]);
  }

  public DvProcess(DvThread[] threads) {
    this.threads = threads;
  }

  public DvThread[] getThreads() {
    return threads;
  }
}
