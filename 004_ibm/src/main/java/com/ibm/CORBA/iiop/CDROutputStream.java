package com.ibm.CORBA.iiop;

public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
}
