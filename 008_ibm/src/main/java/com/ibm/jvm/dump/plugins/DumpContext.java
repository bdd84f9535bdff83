/*
 * Builds ThreadContext values for a dumped thread in two ways: from the signal or suspend context
 * stored in the thread's execenv structure, or from the thread's saved register set. Both builders
 * pass the instruction pointer second and the backing store pointer fourth, with zero in the other
 * register slots. getHpiContext can return null, while getDumpContext always returns a context.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.frame.ThreadContext;

import java.io.File;

class DumpContext
{
	static File getJvmMapFile(LoadMap thisMap[]){
		return null;
	}
	
    //This is a special case to handle hpi threads.
    static ThreadContext getHpiContext(DvThread oneThread, DvAddressSpace addressSpace)
    {
    	// Without an ee address there is no execenv structure to read, so no context can be
    	// derived.
    	if (oneThread.eeAddress() == null) {
    	    return null;
    	}
    	try{
    	    CTypeObject ee = new CTypeObject(CType.find("execenv"), oneThread.eeAddress(), addressSpace);
    	    CTypeObject sys_thr = ee.getField("sys_thr").cast(CType.find("sys_thread"));
    	    CTypeObject derivedPtr = null;
        
	    	CTypeObject fsc = sys_thr.getField("first_signal_context");
	    	CTypeObject sc = sys_thr.getField("suspend_context");
    
	    	// Contexts are tried in priority order: a set first_signal_context, then a set
	    	// suspend_context, then whichever still holds a nonzero instruction pointer; if none
	    	// qualifies, the thread gets no context.
	    	if (fsc.getField("is_set").getValue() != 0)
	    	    derivedPtr = fsc;
	    	else if (sc.getField("is_set").getValue() != 0)
	    	    derivedPtr = sc;
	    	else if (fsc.getField("mc.i.ip").getValue() != 0)
	    	    derivedPtr = fsc;
	    	else if (sc.getField("mc.i.ip").getValue() != 0)
	    	    derivedPtr = sc;
	    	else
	    	    return null;
	    	    
	    	
    	  	long gr1 = 0,gr2 = 0,gr3 = 0, gr4 = 0;
    	    
    	    long eeAddr = oneThread.eeAddress().getAddressAsLong();
    	    // mc.i.ip goes in the second constructor slot and mc.i.ar.bsp in the fourth, the same
    	    // slots getDumpContext fills from cr_iip and ar_bpsto.
    	    long bsp = derivedPtr.getField("mc.i.ip").getValue();
    	    long snsp= derivedPtr.getField("mc.i.ar.bsp").getValue();
    	    
    	    return new ThreadContext(eeAddr, bsp, gr1,snsp, gr4);
    	}catch(Exception e){
    		// Any failure while reading the structures is printed and ends in a null result.
    		e.printStackTrace();
    	}
	    return null;
    }
    
    
    // Builds a ThreadContext from the thread's ee address and its
    // ar_bpsto and cr_iip registers; any value that is not available
    // in the dump is left as zero.
    static ThreadContext getDumpContext(DvThread oneThread) 
    {
	long eeAddr = 0, gr1 = 0,gr2 = 0,gr3 = 0, gr4 = 0;
    
	if (oneThread.eeAddress() != null)
	    eeAddr = oneThread.eeAddress().getAddressAsLong();
    
	// Find the registers that we care about (ar_bpsto and cr_iip)
	DvRegister[] regs = oneThread.getRegisters();
	if(regs != null && regs.length > 0){
		// Only the first register set is scanned, and names match by prefix, so a later register
		// with the same prefix overwrites an earlier value.
		for(int index = 0; index < regs[0].getCount(); index ++){
		    if (regs[0].getName(index).startsWith("ar_bpsto",0))
		    	gr2 = regs[0].getValue(index);
		    else if(regs[0].getName(index).startsWith("cr_iip",0))
		    	gr3 = regs[0].getValue(index);
		}
	}
	
	// The cr_iip value goes in the second slot and ar_bpsto in the fourth, matching the positions
	// used by getHpiContext.
	return new ThreadContext(eeAddr, gr3, gr1, gr2, gr4);
    }

}
