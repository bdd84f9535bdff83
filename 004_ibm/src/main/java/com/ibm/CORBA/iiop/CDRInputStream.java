package com.ibm.CORBA.iiop;

public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
}
