/*
 * Event whose dispatch runs native code on a peer's data pointer under the tree lock and then the
 * peer lock, and whose finalize frees that data. For window peers it also decides whether default
 * focus is granted.
 */
package sun.awt.os2;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;

class WActiveEvent extends AWTEvent implements ActiveEvent {
    private WObjectPeer peer;
    private long pData;

    public WActiveEvent(Object source, WObjectPeer peer, long pData) {
	super(source, 0);
	this.peer = peer;
	this.pData = pData;
	// Window peers record each new event as pending until it is dispatched.
	if (peer instanceof WWindowPeer) {
	    ((WWindowPeer) peer).pendingFocusEvents.addElement(this);
	}
    }

    private native void dispatchImpl(long pData);
    
    private native void finalizeImpl(long pData);

    public void dispatch() {
	// !!! WARNING: THIS CODE IS VERY SENSITIVE.
	// DO NOT ALTER THE ORDER OF LOCKING WITHOUT A THOROUGH
	// UNDERSTANDING OF THE IMPLICATIONS.
	    if (!peer.isDisposed()) {
		Component c = (Component) peer.target;
		synchronized (c.getTreeLock()) {
		    synchronized (peer) {
			// Checked again after locking, since the peer may have been disposed between the first
			// check and getting the locks.
			if (!peer.isDisposed()) {
			    if (peer instanceof WWindowPeer) {
				WWindowPeer wndPeer = (WWindowPeer) peer;
				if (wndPeer.pendingFocusEvents.contains(this)) {
				    wndPeer.grantDefaultFocus = true;
				    wndPeer.pendingFocusEvents.removeElement(this);
				} else {
				    wndPeer.grantDefaultFocus = false;
				}
			    }

			    dispatchImpl(pData);
			}
		    }
		}
	    }
	
    }

    protected void finalize() throws Throwable {
	finalizeImpl(pData);
	super.finalize();
    }
}
