// Stand-in for the dump viewer host's Java stack frame (com.ibm.jvm.dump.format, not in this
// program): the frame id (frame address with the state in its low two bits) and its methodblock.
package com.ibm.jvm.dump.format;

public class DvJavaFrame {
  private final long frameid;
  private final long mb;

  public DvJavaFrame(long frameid, long mb) {
    this.frameid = frameid;
    this.mb = mb;
  }

  public long frameid() {
    return frameid;
  }

  public long getMb() {
    return mb;
  }
}
