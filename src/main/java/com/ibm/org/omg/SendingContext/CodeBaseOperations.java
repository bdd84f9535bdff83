package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The operations of the IDL interface SendingContext::CodeBase: where the classes of value types
 * come from, and the full descriptions of value types the receiver does not know.
 */
public interface CodeBaseOperations extends org.omg.SendingContext.RunTimeOperations {

    org.omg.CORBA.Repository get_ir();

    String implementation(String x);

    String[] implementations(String[] x);

    FullValueDescription meta(String x);

    FullValueDescription[] metas(String[] x);

    String[] bases(String x);
}
