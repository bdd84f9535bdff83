package com.ibm.rmi.io;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import org.omg.CORBA.ORB;

/**
 * The DeepCopier object for copying through reflection.
 */
class ReflectionDeepCopier extends DeepCopier
{
 
  /**
   * Fills the already-allocated copy field by field from orig and returns copy. When the two class
   * descriptions differ in version, fields are matched by returnDestField, and copy fields with no
   * match keep their current values.
   */
  Object performDeepCopy(Object orig, Object copy, ClassLoader loader,
         ORB orb, IdentityHashMap originalToCopy, Class declaringClass,
         ObjectStreamClass origOSC,  ObjectStreamClass copyOSC)
  throws IOException, IllegalArgumentException, IllegalAccessException,ClassNotFoundException, Exception
  {        
    Object origField[] = origOSC.getReflectFields();
    Object copyField[] = copyOSC.getReflectFields();
          
    boolean differentVersions = this.areDifferentVersionsOfClasses(origOSC,copyOSC);
   
    // Deep copy each of the fields individually and set it on the copied object.
    // Take care of changes to the fields of the class.
    for(int i = 0; i < origField.length; i++)
    {
      Field currentClassOrigField = (Field) origField[i];
      Object copyValue = null;
          
      Field currentClassCopyField;

      // If the versions of the classes differ, attempt to find the corresponding field.
      if (differentVersions)
      {
        Object obj = null;
           
        // Initially get the field in the same position if it exists.
        if (i < copyField.length)
        {
          obj = copyField[i];
        }
        
        // The same-position field is only a first guess, and it is null past the end of copyField.
        // The whole copyField array is also passed so a match can be found elsewhere.
        currentClassCopyField = returnDestField(currentClassOrigField, (Field) obj, copyField);
        // If the field is not found, skip it i.e. dont deep copy this field.
        if (currentClassCopyField == null)
        {
          continue;
        }
      }
      else
      {
       // The versions of the classes match, so get the Field in the same position.
       currentClassCopyField = (Field) copyField[i];
      }

      // Field.get boxes primitive values, so a primitive field arrives here as a wrapper and is
      // never null.
      Object o = currentClassOrigField.get(orig);

      // If the field is null, there is no need to deep copy it.
      if (o == null)
      {
        currentClassCopyField.set(copy, null);
      }
      else
      {
        Class origObjClazz = o.getClass();
        Class declaredFieldClass = currentClassCopyField.getType();
      
        /*
         * If the class is one of the following collections, set the cloned collection:
         *     java.util.LinkedList,ArrayList,HashMap,Hashtable,LinkedHashMap,HashSet,LinkedHashSet
         * (cloneAList copies no TreeMap or TreeSet: those take the general path below).
         */
        if ((origObjClazz == LinkedList.class) 
            || (origObjClazz == ArrayList.class)
            || (origObjClazz == HashMap.class) 
            || (origObjClazz == Hashtable.class) 
            || (origObjClazz == LinkedHashMap.class)
            || (origObjClazz == HashSet.class) 
            || (origObjClazz == LinkedHashSet.class))
        {
          // The class test is exact, so subclasses of these collections take the general path
          // below.
          copyValue = FastPathForCollocated.cloneAList(o, loader, orb, originalToCopy, origObjClazz);
          currentClassCopyField.set(copy, copyValue);
        }
        else
        {
          // Check whether the field was already copied as part of the object graph.
          copyValue = originalToCopy.get(o);
          if (copyValue != null)
          {
            currentClassCopyField.set(copy,copyValue);
          }
          else if (declaredFieldClass.isPrimitive())
          {
            // type is primitive, like int
            currentClassCopyField.set(copy, o);
          }
          else if ((origObjClazz == String.class)
                  || (origObjClazz == Integer.class)
                  || (origObjClazz == Character.class)
                  || (origObjClazz == Float.class)
                  || (origObjClazz == Byte.class)
                  || (origObjClazz == Long.class)
                  || (origObjClazz == Double.class)
                  || (origObjClazz == Short.class)
                  || (origObjClazz == Boolean.class)
                  || (origObjClazz == BigDecimal.class)
                  || (origObjClazz == BigInteger.class))
          {
            // These types are immutable, so the copy shares the same instance.
            currentClassCopyField.set(copy, o);
          }
          else
          {
            // Deep copy this field.
            // The declaredFieldClass is passed in because the field type
            // may differ between source and dest, so we need to tell
            // FastPathForCollocated what we think the revised field type is.
            copyValue = FastPathForCollocated.deepCopy(o,loader,orb,originalToCopy, declaredFieldClass, false);
            currentClassCopyField.set(copy, copyValue);
          }
        }             
      }
    }
    
    return copy;
  }

}
