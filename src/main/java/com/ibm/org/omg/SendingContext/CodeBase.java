package com.ibm.org.omg.SendingContext;

/**
 * SendingContext::CodeBase, the RunTime object a sender offers in the SendingContextRunTime
 * service context.
 */
public interface CodeBase extends CodeBaseOperations, org.omg.SendingContext.RunTime,
                                  org.omg.CORBA.portable.IDLEntity {
}
