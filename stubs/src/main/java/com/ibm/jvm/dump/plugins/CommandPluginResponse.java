// Stand-in for the dump viewer host's plug-in output channel (not in this program): it gathers
// what a plug-in sends into the Vector it was made with, a sent Vector as one element (copied,
// as plug-ins clear theirs after sending).
package com.ibm.jvm.dump.plugins;

import java.util.Vector;

public class CommandPluginResponse {
  private final Vector response;

  public CommandPluginResponse(Vector response) {
    this.response = response;
  }

  public void output(Vector lines) {
    if (!lines.isEmpty()) response.add(new Vector(lines));
  }

  public void output(String line) {
    response.add(line);
  }
}
