/*
 * Serializes java.util.TreeMap values as an entry count followed by alternating keys and values,
 * each sent as an abstract interface value through the loops inherited from ObjectSerializer.
 * write and read handle the whole map themselves, so the field-level methods of the parent are
 * never reached and throw NO_IMPLEMENT. The class is used through its shared instance.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.omg.CORBA.NO_IMPLEMENT;

public class TreeMapSerializer extends ObjectSerializer 
{
    /**
     * Shared instance, created eagerly; the private constructor leaves getInstance as the only way
     * to obtain one.
     */
    private static final TreeMapSerializer instance = new TreeMapSerializer();
    
    private TreeMapSerializer ()
    {
        vTag = 85;
    }
    
    public static final TreeMapSerializer getInstance()
    {
        return instance;
    }  
    
    public final Object write(EncoderOutputStream stream,Object object,ObjectStreamClass osc)
    throws java.io.IOException
    {
        TreeMap treeMap = (TreeMap) object;
        // Layout: entry count as a varint, then key and value pairs in the map's iteration order,
        // which for a TreeMap is ascending key order. An empty map writes only a count of 0.
        stream.write_longInVarint(treeMap.size());
        Map.Entry entry;

        for (Iterator i = treeMap.entrySet().iterator();i.hasNext();) {
            entry = (Map.Entry)i.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Key before value for each entry; read depends on this order.
            writeToLoop(stream,key);
            writeToLoop(stream,value);
        }

        return null;
    }

    public final Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc)
    throws java.io.IOException
    {
        // For a count of 3, six abstract interface values follow: key, value, key, value, key,
        // value.
        int treeMapSize = stream.read_longInVarint();
        Object treeMap;
        
        // A new map is built with no comparator and placed in the value cache before any entry is
        // read.
        if(object==null) {             
            treeMap = new TreeMap();
            stream.addToValueCache(treeMap);
        } else {
            treeMap = object;
        }    
        
        for(int i=0; i<treeMapSize; i++) {
            ((TreeMap) treeMap).put(readFromLoop(stream),readFromLoop(stream));   
        }
        
        return treeMap;
    }
    
    /**
     * The field and Fn methods below are overridden only to throw, since write and read never call
     * them.
     */
    public final Object writeFields(EncoderOutputStream stream, Object object, ObjectStreamClass osc)
    throws IOException
    {
        // Not required since we are handling all the fixed and write object streaming ourselves
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName() + "Serializer");
    }
    
    public final Object readFields(EncoderInputStream stream, Object object, ObjectStreamClass osc)
    throws IOException
    {
        // Not required since we are handling all the fixed and read object streaming ourselves
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName() + "Serializer");
    }
    
    public final Object writeReferenceFields(EncoderOutputStream stream,Object object, ObjectStreamClass osc,int referenceFieldsStart) 
    {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName() + "Serializer");
    }
     
    public final Object readReferenceFields(EncoderInputStream stream, Object object, ObjectStreamClass osc,  int referenceFieldsStart) 
    {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName() + "Serializer");
    }
    
    // Not used since write and read handle the whole map themselves
    public final Object writeFn(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException
    {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName() + "Serializer");
    }
     
    public final Object readFn(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException
    {
        throw new NO_IMPLEMENT("Not implemented for " + getClass().getName() + "Serializer");
    }
    
}
