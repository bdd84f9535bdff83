package com.ibm.CORBA.iiop;

/**
 * The servant object of a collocated call (ClientDelegate.servant_preinvoke): the servant the stub
 * calls, and how the call runs. byProxy marks a servant reached through a dynamic proxy, which
 * copies values between class loaders when typeMismatch is set (ClientDelegate.invoke0). The ORB
 * keeps, per thread, the servant object of the proxy call under way; previousProxy is the one this
 * call displaced, restored by servant_postinvoke.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {

	public ORB orb;
	/** The object the servant is exported as: the tie, or the servant itself. */
	public Object tie;
	/** The interceptor request of the call, when local interceptors run. */
	public Request localRequest;
	public boolean byProxy;
	public boolean typeMismatch;
	public ServantObject previousProxy;
	/** The servant object of the reference, which this call's servant object was made from. */
	private ServantObject localServantObject;

	public ServantObject(ORB orb) {
		this.orb = orb;
	}

	public ServantObject getLocalServantObject() {
		return localServantObject;
	}

	public void setLocalServantObject(ServantObject localServantObject) {
		this.localServantObject = localServantObject;
	}
}
