/*
 * Keeps one lazily built pool of ValueHandlerImpl objects, created with size 50, and one facade
 * ValueHandler handed out by createValueHandler. Each facade call borrows an impl through
 * getValueHandler and gives it back through returnValueHandler, which resets it first. readValue
 * and writeValue also record the borrowed impl in a table keyed by stream, so a nested call on the
 * same stream reuses it and only the outermost call returns it. ibmJVMTidyUp drops both statics;
 * the pool is rebuilt on the next request.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.ObjectPool;

import javax.rmi.CORBA.ValueHandler;

import org.omg.SendingContext.RunTime;

/**
 * A pool of value handlers; a thin wrapper around the ObjectPool class.
 * createValueHandler() returns a shared ValueHandler that delegates each call
 * to a ValueHandlerImpl borrowed from the pool.
 */
public class ValueHandlerPool extends ObjectPool{

    /**
     * Read and written only inside createValueHandler's class lock, and by ibmJVMTidyUp.
     */
    private static ValueHandlerSingleton valueHandlerSingleton = null;
    /**
     * Volatile so the unlocked read in getValueHandler sees a fully built pool or null, never a
     * half-published one.
     */
    private static volatile ValueHandlerPool valueHandlerPool = null;

    private ValueHandlerPool(int size){
        super("ValueHandlerPool", size);
    }

    /**
     * Factory override that gives the pool a fresh ValueHandlerImpl whenever it needs a new
     * element.
     */
    public Object createObject(){
        return new ValueHandlerImpl();
    }

    public static synchronized ValueHandler createValueHandler(){
        // The pool is only checked when the facade is missing; if getValueHandler already built a
        // pool, that pool is kept rather than replaced.
        if (valueHandlerSingleton == null){
            valueHandlerSingleton = new ValueHandlerSingleton();
            if (valueHandlerPool == null){
                valueHandlerPool = new ValueHandlerPool(50);
            }
        }
        return valueHandlerSingleton;
    }

    /**
     * Synchronized only while building the pool. Builds the pool on demand if createValueHandler has not run yet or the
     * pool was cleared.
     */
    public static ValueHandlerImpl getValueHandler(){
        // A local copy keeps the null check and the getObject call on the same pool even if
        // ibmJVMTidyUp clears the field in between.
        ValueHandlerPool pool = valueHandlerPool;
        if (pool == null){
            synchronized (ValueHandlerPool.class){
                if (valueHandlerPool == null){
                    valueHandlerPool = new ValueHandlerPool(50);
                }
                pool = valueHandlerPool;
            }
        }
        return (ValueHandlerImpl)pool.getObject();
    }
    
    public static void returnValueHandler(ValueHandlerImpl vh){
        // Reset happens before the pool check, so a handler is cleared even when it is dropped
        // because the pool no longer exists.
        vh.reset();
        if (valueHandlerPool != null){ //the pool may have been cleared by ibmJVMTidyUp
            valueHandlerPool.releaseObject(vh);
        }
    }

    private final static class ValueHandlerSingleton implements ValueHandler
    {
        /**
         * Maps a stream to the impl currently serving it; Hashtable rejects null keys, so
         * readValue and writeValue need a non-null stream.
         */
        private java.util.Hashtable valueHandlerTable = new java.util.Hashtable();

        public String getRMIRepositoryID (java.lang.Class clz) {
            ValueHandlerImpl vhi = null;
            String repositoryID = null;
            try{
                // These one-shot methods borrow an impl for a single delegate call, and the
                // finally returns it even when the delegate throws.
                vhi = ValueHandlerPool.getValueHandler();
                repositoryID = vhi.getRMIRepositoryID( clz );
            }finally{
                ValueHandlerPool.returnValueHandler(vhi);
            }
            return repositoryID;
        }

        public java.io.Serializable readValue(org.omg.CORBA.portable.InputStream input, 
                                              int offset, 
                                              java.lang.Class clz,
                                              java.lang.String repositoryID,
                                              org.omg.SendingContext.RunTime sender)
        {
            Object vhi = null;
            //true if the handler was taken from the pool for this call and must be returned
            boolean isSingleton = false;
            java.io.Serializable value = null;
            if (valueHandlerTable == null){
                valueHandlerTable = new java.util.Hashtable();
            }
            // Finding an entry means an outer readValue on this same input owns the impl; this
            // call then uses it without returning it.
            vhi = valueHandlerTable.get(input);
            if (vhi == null){
                vhi = ValueHandlerPool.getValueHandler();
                valueHandlerTable.put(input, vhi);
                isSingleton = true;
            }
            try{
                value = ((ValueHandlerImpl)vhi).readValue(input, offset, clz, repositoryID, sender);
            }finally{
                if (isSingleton){
                    valueHandlerTable.remove(input);
                    ValueHandlerPool.returnValueHandler((ValueHandlerImpl)vhi);
                }
            }
            return value;
        }
    
        public void writeValue(org.omg.CORBA.portable.OutputStream output, 
                               java.io.Serializable value)
        {  
            // The two-argument form writes with ValueHandlerImpl.kFormatVersion1.
            writeValue(output, value, ValueHandlerImpl.kFormatVersion1);
        }
        
        public void writeValue(org.omg.CORBA.portable.OutputStream output, 
                               java.io.Serializable value,
                               byte formatVersion)
        {
            ValueHandlerImpl vhi = null;
            //true if the handler was taken from the pool for this call and must be returned
            boolean isSingleton = false;
            if (valueHandlerTable == null){
                valueHandlerTable = new java.util.Hashtable();
            }
            // Example: writeValue(out, a) finds no entry, borrows impl X and maps out to X; if
            // writing a reaches writeValue(out, b) on this facade, the lookup finds X and reuses
            // it with isSingleton false, so X is removed and returned only when the outer call
            // ends.
            vhi = (ValueHandlerImpl)valueHandlerTable.get(output);
            if (vhi == null){
                vhi = ValueHandlerPool.getValueHandler();
                valueHandlerTable.put(output, vhi);
                isSingleton = true;
            }
            try{
                vhi.writeValue(output, value, formatVersion);
            }finally{
                if (isSingleton){
                    valueHandlerTable.remove(output);
                    ValueHandlerPool.returnValueHandler(vhi);
                }
            }
        }
    
        public boolean isCustomMarshaled (java.lang.Class clz)
        {
            ValueHandlerImpl vhi = null;
            boolean returnVal = false;
            try{
                vhi = ValueHandlerPool.getValueHandler();
                returnVal = vhi.isCustomMarshaled( clz );
            }finally{
                ValueHandlerPool.returnValueHandler(vhi);
            }
            return returnVal;
        }
    
        public org.omg.SendingContext.RunTime getRunTimeCodeBase ()
        {
            ValueHandlerImpl vhi = null;
            RunTime returnVal = null;
            try{
                vhi = ValueHandlerPool.getValueHandler();
                returnVal = vhi.getRunTimeCodeBase();
            }finally{
                ValueHandlerPool.returnValueHandler(vhi);
            }
            return returnVal;
        }
    
        public java.io.Serializable writeReplace (java.io.Serializable value)
        {
            ValueHandlerImpl vhi = null;
            java.io.Serializable returnVal = null;
            try{
                vhi = ValueHandlerPool.getValueHandler();
                returnVal = vhi.writeReplace(value);
            }finally{
                ValueHandlerPool.returnValueHandler(vhi);
            }
            return returnVal;
        }
    
        public byte getMaximumStreamFormatVersion()
        {
            ValueHandlerImpl vhi = null;
            byte returnVal = 0;
            try{
                vhi = ValueHandlerPool.getValueHandler();
                returnVal = vhi.getMaximumStreamFormatVersion();
            }finally{
                ValueHandlerPool.returnValueHandler(vhi);
            }
            return returnVal;
        }
    }
    
    /**
     * Clears both statics and returns true; impls borrowed before the clear are still reset by
     * returnValueHandler but then dropped instead of released, and the next request builds a new
     * pool.
     */
    private static boolean ibmJVMTidyUp() {
        valueHandlerPool = null;
        valueHandlerSingleton = null;
        return true;
    }
}
