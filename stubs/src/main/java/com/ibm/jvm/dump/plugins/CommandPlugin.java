// Stand-in for the dump viewer host's plug-in base class (not in this program). The console
// (com.ibm.jvm.dump.format.DvConsole) sets paramString (the text in parentheses) and enhancers
// (the words after the command, null when none) and cpr before it calls a command method that a
// getSyntax() row names.
package com.ibm.jvm.dump.plugins;

import java.util.Vector;

public abstract class CommandPlugin {
  public String paramString;
  public Vector enhancers;
  public CommandPluginResponse cpr;
  /** Set by a plug-in when its command has ended. */
  public boolean forcedEnd;

  /** Rows "VERB,VERBABBR,NOUN,nounabbr,method,Y|N,Y|N"; NOUN "*" takes any other noun or none. */
  public abstract String[] getSyntax();

  public abstract String pluginName();

  /** Readies the plug-in for a newly opened dump. */
  public void reset() {
    paramString = null;
    enhancers = null;
    forcedEnd = false;
  }

  /** Whether every enhancer given is one of these (case ignored). */
  public boolean enhancersCheck(String[] allowed) {
    for (int i = 0; null != enhancers && i < enhancers.size(); i++) {
      boolean known = false;
      for (int j = 0; j < allowed.length; j++) known = known || allowed[j].equalsIgnoreCase((String) enhancers.get(i));
      if (!known) return false;
    }
    return true;
  }

  public boolean enhancerIsPresent(String enhancer) {
    for (int i = 0; null != enhancers && i < enhancers.size(); i++) {
      if (enhancer.equalsIgnoreCase((String) enhancers.get(i))) return true;
    }
    return false;
  }
}
