package com.ibm.tools.rmic.iiop;

/**
 * This class is used to report information about the currently running build
 * of the IBM RMIC for IIOP ORB compiler tool and runtime.
 * <p>
 * There are a couple of methods in this (tools) package as well as in the
 * com.ibm.rmi.util.Version class, they help us know if the runtime and tools
 * are compatible or are the same. <p>
 * Be aware that the current method of calculating compatibility is extremely
 * weak, it only checks that runtime's VersionMajor is the same as tools' version
 * major. <p>
 */
public class Version
{
  public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";

  public static final String BUILD = "ca131-20031021";

  // Defines what the build level, etc. is for the whole component.
  // This is a combination of the above two fields.
  public static final String FULL = PROJECT_NAME + " build " + BUILD;

  //
  // The following code deals with runtime/tool compatibility.
  // See the class javadoc comments.
  //

  private static String runtimeBuildLevel; // stores runtime's build level, if present
  private static short runtimeVersionMajor = 0; // stores runtime's notion of compatibility

  /**
   * Compatibility is plain equality with the runtime's value, so this must stay nonzero, or a
   * runtime whose version could not be read would report as compatible.
   */
  private static short inlineVersionMajor = 0x1310; // stores this jar's notion of compatibility


  /*
   * Here we try to get information about the runtime.
   */
  static
  {
    try {
      // Probing by name first turns a missing runtime into a ClassNotFoundException caught below,
      // before the direct calls are reached.
      Class.forName("com.ibm.rmi.util.Version");
      try {
        runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
      } catch (NoSuchMethodError nsme) {
        // A non-null placeholder keeps runtimeIsLoadable true for an older runtime that lacks
        // getBuildLevel.
        runtimeBuildLevel = "unknown"; // We know it is not null, so we can
        // continue.
      }
      try {
        runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
      } catch (NoSuchMethodError nsme) {
        // Older runtimes cannot be versioned in this way; the version major
        // stays 0 and the runtime is treated as incompatible.
      }
    } catch (ClassNotFoundException cnfe) {
      // Null is the only signal runtimeIsLoadable checks.
      runtimeBuildLevel = null; // The runtime is not on the classpath.
    }
  }


  /**
   * Will always return a not null String containing Product name and
   * build id information. <p>
   */
  public static String asString()
  {
    return FULL;
  }


  /**
   * Will always return a not null String containing build id string. <p>
   */
  public static String getBuildLevel()
  {
    return BUILD;
  }


  /**
   * Returns the build level of the currently loaded com.ibm.rmi.* classes. <p>
   */
  public static String getRuntimeBuildLevel()
  {
    // Null when the runtime is absent, "unknown" when it lacks getBuildLevel.
    return runtimeBuildLevel;
  }


  /**
   * Returns true if the com.ibm.rmi.* classes can be loaded at run time.
   */
  public static boolean runtimeIsLoadable()
  {
    return (runtimeBuildLevel != null);
  }


  /**
   * Returns true if the run-time version and tool (inline) versions are compatible.
   * The run-time version number comes from the com.ibm.rmi.util.Version class. <p>
   * If it can't be obtained, a false is returned. <p>
   */
  public static boolean runtimeAndToolsAreCompatible()
  {
    // Only an exact match counts. The default 0 never equals the inline value, so an absent or
    // older runtime yields false.
    return (runtimeVersionMajor == inlineVersionMajor);
  }


  /**
   * Returns this tool's (inline) version major value. <p>
   */
  public static short getVersionMajor()
  {
    return inlineVersionMajor;
  }


  /**
   * Returns the version major reported by com.ibm.rmi.util.Version, or 0 if
   * it could not be obtained. <p>
   */
  public static short getRuntimeVersionMajor()
  {
    return runtimeVersionMajor;
  }

  /**
   * Prints the compiler's product name and build level to System.out.
   */
  public static void main(String args[])
  {
    System.out.println(FULL);
  }
}
