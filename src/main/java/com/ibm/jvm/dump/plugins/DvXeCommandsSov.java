/*
 * Formats JIT-related dump details: the arguments and locals of a Java frame, the list of
 * JIT-compiled methods with their code ranges, and the method that owns a given address. JIT'd
 * methods live in a tree of committed_code nodes, whose root findAvlTreeRoot reaches through the
 * JVM RAS structure. displayCC walks that tree and accumulates size and count totals in static
 * fields; getTotalJitMemUtilization reports those totals and then resets them, so it belongs after
 * a displayCC walk. whatIs and findJitMethod search the same tree for the node whose start and end
 * bracket an address.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvUtils;

import java.util.Vector;

public class DvXeCommandsSov extends DvXeCommands {
	
	/**
	 * Static, so it holds whichever instance was constructed most recently.
	 */
	private static DvXeCommandsSov selfRef;
    /**
     * Starts at 4 and is replaced by DvUtils.pointerLength() each time an instance is constructed;
     * the value is shared by all instances.
     */
    private static int ptrLength = 4;
    /*
     *This method shows JIT memory utilization 
     */
    
    private static long total =0;
    /**
     * Running totals shared by every displayCC call; total is the sum of end minus start over
     * every listed method.
     */
    private static long count_jittd = 0, count_recompiled =0;
    
    public static void getTotalJitMemUtilization(Vector addToThis)
    {
    	addToThis.add("Total memory utilized by JIT'd methods  "+total+" bytes ");
    	addToThis.add("Total number of JIT'd methods including recompiled methods "+count_jittd);
    	addToThis.add("Total number of recompiled methods "+count_recompiled);
    	// Resetting after the report lets the next tree walk start from zero instead of adding to
    	// an earlier listing.
    	total = 0;
    	count_jittd =0;
    	count_recompiled = 0;
    }
    	
    private static String[] commandsSupported = {
    };
    
    private static String []mySuffixes = {"sov"};
    
    public DvXeCommandsSov() {
    	selfRef = this;
    	ptrLength = DvUtils.pointerLength();
    }
    
    public String [] getSuffixes() {
    	return mySuffixes;
    }
    
    public String pluginName() {
    	return "General plugin supporting trace format commands (for sov)";
    }
    
    public String [] getSyntax() {
    	return commandsSupported;
    }
    
    public String [] guiPopupSyntax() {
    	return null;
    }
    
    public static void showJavaFrameDetails(Vector addToThis, DvAddressSpace thisAPT, DvJavaFrame jf){
    	
    	long STATE_INTERP = 0x0;
    	long STATE_COMPILED = 0x1;
    	long STATE_MASK = 0x3;
		
		int state = 0x0;

    	// The low two bits of the frame id hold the frame state and the rest holds the frame
    	// address; for example, frameid 0x1005 gives state 1 (compiled) and address 0x1004.
    	state = (int) (jf.frameid() & STATE_MASK);
    	long javaFr_ = jf.frameid() & ~STATE_MASK;
    	if(!showDetail)
    		return;
    	if(javaFr_ == 0)
    		return;
    	// Nothing is shown when there is no frame address or no method block.
    	if(jf.getMb() == 0)
    		return;
    	try{
	    	CTypeObject mb = new CTypeObject("methodblock", jf.getMb(), thisAPT);
	    	
	    	addToThis.add("\t\tMethod signature: " + getMethodSignature(mb, thisAPT));
	    	if (state == STATE_INTERP)
	    	{
		    	CTypeObject javaFr = new CTypeObject("JavaFrame", javaFr_, thisAPT);
		    	// In an interpreted frame, vars points at a slot array holding the arguments first
		    	// and then the remaining locals, one pointer-sized slot each.
		    	long varAddrVal = javaFr.getField("vars").getValue();
		    	long args_size = mb.getField("args_size").getValue();
		    	DvAddress varAddr = new DvAddress(varAddrVal);
		    	
		    	addToThis.add("\t\tJavaFrame = 0x"+Long.toHexString(javaFr_));
		    	addToThis.add("\t\targuments @ 0x"+Long.toHexString(varAddrVal));
		    	
		    	if(varAddrVal == 0) return;
		    	
		    	if(args_size > 0){
			    	String stringval = "\t\tArguments = ";
			    	// varAddr advances past each argument and is not reset, so the locals loop
			    	// below resumes at the first slot after the arguments.
			    	for(int index=0; index < args_size; index ++){
			    		stringval = stringval+"0x"+Long.toHexString((thisAPT.readPointer(varAddr)).getAddressAsLong())+" ";
			    		varAddr.offsetBy(thisAPT.pointerSize());
			    	}
			    	
			    	addToThis.add(stringval);
		    	}else{
		    		addToThis.add("\t\tArguments : None");
		    	}
		    	
		    	
//		    	 Now moving on to locals 	
		    	addToThis.add("\t\tlocals    @ 0x"+Long.toHexString(varAddrVal+args_size*thisAPT.pointerSize()));
		    	
		    	// nlocals also counts the argument slots, so with nlocals 5 and args_size 2, three
		    	// further locals are read.
		    	long size_nonarg_slots =  mb.getField("nlocals").getValue()-args_size;
		    	
		    	if(size_nonarg_slots > 0){
			    	String locstringVal = "\t\tLocals    = ";
			    	
			    	for(int index = 0; index < size_nonarg_slots; index ++){
			    		locstringVal = locstringVal+"0x"+Long.toHexString(thisAPT.readPointer(varAddr).getAddressAsLong())+" ";
			    		varAddr.offsetBy(thisAPT.pointerSize());
			    	
			    	}
			    	
			    	
			    	addToThis.add(locstringVal);
		    	}else{
		    		addToThis.add("\t\tLocals    : None");
		    	}
	    	}else if((DvConsole.theDump.getProcessor() == 1) && state == STATE_COMPILED && thisAPT.pointerSize() == 4){
	    		/*
	    		 * 32-bit x86 compiled frame: the locals start 36 bytes into
	    		 * the frame and the arguments lie above the locals; both are
	    		 * read downwards from their start addresses.
	    		 */
	    		long argSize   = mb.getField("args_size").getValue(); 
	    		// Nine 4-byte words past the frame; with a frame at 0x1000 and nlocals 3, the
	    		// locals start at 0x1024 and the arguments at 0x1024 + 3*4 = 0x1030.
	    		long localsAddr = javaFr_ + 9*4;
	    		long methodLocalSize = mb.getField("nlocals").getValue();
	    		long argvAddr = localsAddr + methodLocalSize * thisAPT.pointerSize();
	    		// Arguments are followed by locals
	    		
	    		addToThis.add("\t\tMmiFrame  = 0x"+Integer.toHexString((int)javaFr_));
		    	// Addresses here are printed through an int cast, which fits the 4-byte pointer
		    	// size this branch requires.
		    	addToThis.add("\t\targuments @ 0x"+Integer.toHexString((int)argvAddr));
		    	
	    		DvAddress argsPtr = new DvAddress(argvAddr);
	    		if(argSize > 0){
			    	String stringval = "\t\tArguments = ";
			    	for(int index=0; index < argSize; index ++){
			    		stringval = stringval+"0x"+Long.toHexString((thisAPT.readPointer(argsPtr)).getAddressAsLong())+" ";
			    		// Each read moves the pointer down one slot, towards the locals.
			    		argsPtr.offsetBy(-thisAPT.pointerSize());
			    	}
			    	addToThis.add(stringval);
		    	}else{
		    		addToThis.add("\t\tArguments : None");
		    	}
	    		// Write out the local variables
	    		addToThis.add("\t\tlocals    @ 0x"+Integer.toHexString((int)localsAddr));
		    	
		    	// As in the interpreted case, only the slots beyond the arguments are listed as
		    	// locals.
		    	long size_nonarg_slots =  methodLocalSize-argSize;
		    	DvAddress localsPtr = new DvAddress(localsAddr);
		    	if(size_nonarg_slots > 0){
			    	String locstringVal = "\t\tLocals    = ";
			    	for(int index = 0; index < size_nonarg_slots; index ++){
			    		locstringVal = locstringVal+"0x"+(Long.toHexString(thisAPT.readPointer(localsPtr).getAddressAsLong()))+" ";
			    		localsPtr.offsetBy(-thisAPT.pointerSize());
			    	
			    	}
				    	
			    	addToThis.add(locstringVal);
		    	}else{
		    		addToThis.add("\t\tLocals    : None");
		    	}
	    	}
    	}catch(Exception e){}
    }
    /*
     *This method shows getMethodSignature 
     */
    private static String getMethodSignature(CTypeObject MethodBlock, DvAddressSpace addressSpace) throws DvAddressException{
		// Reads a fixed 1024 bytes starting at the member.signature pointer and lets
		// DvUtils.getStringFromBytes turn them into the string.
		return  DvUtils.getStringFromBytes(addressSpace.readBytes(MethodBlock.getField("member.signature").getValue(), 1024));
    }
    
    
    /*
     *Walks the committed code tree and adds a line for every JIT'd method
     *that passes the filter, accumulating the memory totals
     */
    public static void displayCC(CTypeObject cc, DvAddressSpace addressSpace, Vector addToThis){
		long start = 0; 
		long end = 0; 
		long length = 0;
		String methodName;
    	
		if (cc == null) {
		    return; 
		}
		
		try {
		    
		    CTypeObject mb2 = null;
		    
		    // This is for filtering out method names
		    int mynum = 8;
		    // Hex start and end addresses are left-padded with zeros to 8 digits, or to 16 when
		    // the dump's architecture is 64-bit.
		    String zeros16 = "0000000000000000";
			String zeros8 =     "00000000";
	    	if(DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())){
	    		mynum = 16;
	    	}
		    
		    mb2 = cc.getField("mb").deReference();
		    methodName = getMethodName(mb2, addressSpace);
		    
		    String val1 = "", val2 = "";
		    String val;
		    
		    // Only methods whose class/name passes filter are listed and counted, but the walk
		    // below descends into both subtrees either way.
		    if (DvUtils.filtrate(methodName, filter)) {
		    	      
		    start = DvUtils.readPtrAsLong(cc.getField("start"), addressSpace);
		    
		    end = DvUtils.readPtrAsLong(cc.getField("end"), addressSpace);
		    val = Long.toHexString(start);
		    // Prepends the missing number of zeros: start 0x1a2b on a 32-bit dump has 4 digits, so
		    // zeros8.substring(4) adds four zeros, giving 0x00001a2b.
		    int len = val.length();
		    if((8 == mynum)&& len < mynum)
    		{
    		  val = zeros8.substring(len)+val;;
    		}
    		if((16 == mynum) && len < mynum)
    		{
    			val = zeros16.substring(len)+val;;
    		}
		    
		    val1 = "0x"+val;
		    val = Long.toHexString(end);
		    len = val.length();
		    if((8 == mynum)&& len < mynum)
    		{
    		  val = zeros8.substring(len)+val;;
    		}
    		if((16 == mynum) && len < mynum)
    		{
    			val = zeros16.substring(len)+val;;
    		}
			
		    val2 = "0x"+val;
		    
			// The length comes from the raw start and end field values, while the printed
			// addresses come from DvUtils.readPtrAsLong.
			long start_long = (Long)((cc.getField("start")).getValue());
			long end_long   = (Long)((cc.getField("end")).getValue());
			
			 length = end_long-start_long;
				total=total + length;
				count_jittd++;
				int flg = 0;
				try{
					// flg is the top byte of the int read at the JITProfilingInfo field; if that
					// read fails, flg stays 0 and the method is not counted as recompiled.
					DvAddress rmAddr = addressSpace.createAddress(mb2.getField("xe.jit_data.JITProfilingInfo").getAddr());
					int val_int = addressSpace.readInt(rmAddr);
					flg = val_int>>>24;
				}catch(DvAddressException e){}
				
			//JIT Profiling recompilation flag should be set and address range should be as below
				String recompile = null;
			// A method counts as recompiled only when bit 0x80 of flg is set and its CompiledCode
			// value lies within this node's start and end, inclusive.
			if(((flg&0x80)==0x80) &&  ( start_long<= (Long)(mb2.getField("xe.jit_data.CompiledCode")).getValue()) && 
					        ( (Long)(mb2.getField("xe.jit_data.CompiledCode")).getValue()<= end_long))
			{
				recompile = "[Recompiled]"; //while other case display blank line
				count_recompiled++;       //recompiled count
			}
			else
	        {
	        	recompile  =" "; //blank line for non recompiled methods
	        }
			
		    
		    		    
		    // Each line reads class/name signature : (0x… - 0x…)=length bytes, followed by the
		    // marker, with the zero-padded hex addresses.
		    addToThis.add(methodName+" "+getMethodSignature(mb2, addressSpace)+" : ("+val1+" - "+val2+")"+ "="+ length+" bytes"+recompile);
	    
		}
		    
		    
		    //recurse into the left and right subtrees
		    
		    displayCC(cc.getField("left").deReference(), addressSpace, addToThis);
		    // A failure while reading this node's fields is caught below and silently ends the
		    // walk at this node, so its remaining subtrees are skipped.
		    displayCC(cc.getField("right").deReference(), addressSpace, addToThis);
		    
		} catch (Exception e) {
	    
		}
    }
  /*
  * Identifies the JIT'd Java method containing the given address
  */
  public String whatIs(DvAddress addr, String segName, DvDump dump)
  {
    try{
    	// The address space named "A" is searched; any failure, or an address inside no node,
    	// yields null.
    	DvAddressSpace thisAPT = (DvAddressSpace)DvUtils.getAPT(dump, "A");
		CTypeObject root = findAvlTreeRoot (thisAPT, dump);
		CTypeObject cl = findJitMethod(root, addr.getAddressAsLong()); 
    
		if(cl == null) return null;
		CTypeObject mb2 = cl.getField("mb").deReference();
	    String methodName = getMethodName(mb2, thisAPT);
	    
	    return "Address is in JITed code for method " + methodName + " " + getMethodSignature(mb2, thisAPT);
	}catch(Exception e){
		return null;
	}
  }
    
    
    /* 
     *This method finds AVL root node for JIT Java methods
     * 
    */
		
    	
	public static CTypeObject findAvlTreeRoot (DvAddressSpace addressSpace, DvDump dump) {
		try{
			DvRas ras = dump.getRas();
			// Follows the ras.data.jitRas pointer to a jit_ras_t, then its ras.data.avl_tree_root
			// pointer to the root committed_code node.
			CTypeObject jvm_ras_t = new CTypeObject("jvm_ras_t", ras.jvmRas, addressSpace);
			DvAddress avlroot = new DvAddress(DvUtils.readPtrAsLong(jvm_ras_t.getField("ras.data.jitRas"), addressSpace));
			
			CTypeObject jit_ras_t = null;
			// When jitRas is zero, jit_ras_t stays null, the next getField call throws, and the
			// catch returns null.
			if (avlroot.getAddressAsLong() != 0)
			{
			jit_ras_t = new CTypeObject("jit_ras_t", addressSpace.readPointer(avlroot), addressSpace);
			}
			
			avlroot = new DvAddress(DvUtils.readPtrAsLong(jit_ras_t.getField("ras.data.avl_tree_root"), addressSpace));
			return new CTypeObject("committed_code", addressSpace.readPointer(avlroot), addressSpace);
		}catch(Exception e){
			return null;
		}
	}
	
    /*
     *This method gets Method names for Java methods 
     */
    private static String getMethodName(CTypeObject MethodBlock, DvAddressSpace addressSpace) throws DvAddressException{
		String mbName = DvUtils.getStringFromBytes(addressSpace.readBytes(MethodBlock.getField("member.name").getValue(),  1024));
		String classname = DvUtils.getStringFromBytes(addressSpace.readBytes(MethodBlock.getField("member.clazz").deReference().getField("obj.name").getValue(), 1024));

		// Joins the class name and method name with a slash, for example java/lang/String and
		// length give java/lang/String/length.
		return  classname+"/"+mbName;
    }

    public static CTypeObject findJitMethod(CTypeObject cl, long addr) throws DvAddressException{
		// A null child ends the recursion at the edge of the tree.
		if (cl == null){
			return null;
		}else{
			DvAddress startAddr = new DvAddress(cl.getField("start").getValue());
			DvAddress endAddr = new DvAddress(cl.getField("end").getValue());
			DvAddress addrThr = new DvAddress(addr);
    	
			// A node matches when its compare results against start and end have these signs;
			// otherwise the whole left subtree is searched before the right, so the tree's
			// ordering does not prune the search.
			if(addrThr.compare(startAddr)<=0 && addrThr.compare(endAddr)>=0){
				return cl;
			}else{
				CTypeObject leftcl = null;
				CTypeObject rightcl = null;
				leftcl = findJitMethod(cl.getField("left").deReference(), addr);
				if(leftcl != null){
					return leftcl;
				}else{
					rightcl = findJitMethod(cl.getField("right").deReference(), addr);
					if(rightcl != null){
						return rightcl;
					}else{
						return null;
					}
				}
			}
		}
    }
    
}
