/*
 * Holds five register-like values of one thread (ee, pc, lr, sp, bp), which are set through the
 * constructor or setters and printed as hex by toString.
 */
package com.ibm.jvm.dump.extract;

/*
 * Wrapper class to hold a thread context.
 */
public class ThreadContext {
	/**
	 * All five default to zero when the no-argument constructor is used.
	 */
	long ee, pc, lr, sp, bp;
	
	public ThreadContext() {
		
	}
	
	public ThreadContext(long ee, long pc, long lr, long sp, long bp) {
		this.ee = ee;
		this.pc = pc;
		this.lr = lr;
		this.sp = sp;
		this.bp = bp;
	}
	
	public void setEE(long ee) {
		this.ee = ee;
	}
	
	public void setPc(long pc) {
		this.pc = pc;
	}
	
	public void setLr(long lr) {
		this.lr = lr;
	}
	
	public void setSp(long sp) {
		this.sp = sp;
	}
	
	public void setBp(long bp) {
		this.bp = bp;
	}
	
	public long getEE() {
		return this.ee;
	}
	
	public long getPc() {
		return this.pc;
	}
	
	public long getLr() {
		return this.lr;
	}
	
	public long getSp() {
		return this.sp;
	}
	
	public long getBp() {
		return this.bp;
	}
	
	/**
	 * Builds a header line, then one tab-indented "name : 0x<hex>" line per field;
	 * Long.toHexString prints negatives as two's complement, so -1 shows as 0xffffffffffffffff.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Thread Context:\n");
		buf.append("\tee : 0x" + Long.toHexString(this.ee) + "\n");
		buf.append("\tpc : 0x" + Long.toHexString(this.pc) + "\n");
		buf.append("\tlr : 0x" + Long.toHexString(this.lr) + "\n");
		buf.append("\tsp : 0x" + Long.toHexString(this.sp) + "\n");
		buf.append("\tbp : 0x" + Long.toHexString(this.bp) + "\n");
		return buf.toString();
	}

}
