package com.ibm.rmi.util;

import com.ibm.oti.vm.ORBVMHelpers;
import com.ibm.rmi.io.ObjectStreamClass;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;

/**
 * The DeepCopier object for copying through VMDeepCopy
 */
public class VMDeepCopier extends DeepCopier
{    
  // This is required when making a VMCall to VMDeepCopy.
  static class ClassPairInfoForUnsafe
  {
    /**
     * Each node pairs an original class with a copy class. Nodes for one copy class form a singly
     * linked list through next. destOffsets stays null until the slot map is built.
     */
    Class targetClazz;
    int destOffsets[];
    Class declared_type[];
    boolean serialVersionUidSame;
    boolean diffClassVersions;
    ClassPairInfoForUnsafe next;

    ClassPairInfoForUnsafe(Class targetClazz, boolean serialVersionUidSame, boolean diffClassVersions, ClassPairInfoForUnsafe next)
    {
      this.targetClazz = targetClazz;
      this.serialVersionUidSame = serialVersionUidSame;
      this.diffClassVersions = diffClassVersions;
      this.next = next;
    }
  }

 /**
  * map from copy class to one or more ClassPairInfoForUnsafe objects, one for
  * each original class supported
  */
  private final static HashMap classPairInfoForUnsafeMap = new HashMap();

  /**
   * Returns the ClassPairInfoForUnsafe object corresponding to this classes src and target.
   */
  static ClassPairInfoForUnsafe getClassPairInfoForUnsafe(Class originalClazz, Class copyClass, HashMap classPairInfoForUnsafeMap)
  {
    // Matching is on targetClazz along the list found under the map key. The result is null if the
    // key is absent or no node matches.
    return getClassPairInfoForUnsafe(getFirstClassPairInfoForUnsafe(originalClazz, classPairInfoForUnsafeMap),copyClass);      
  }
  
 /**
  * Returns the ClassPairInfoForUnsafe object corresponding to this clazzs src and target.
  * start searching from the given classPairInformation
  */
  static ClassPairInfoForUnsafe getClassPairInfoForUnsafe(ClassPairInfoForUnsafe classPairInfo, Class copyTargetClass)
  {
    ClassPairInfoForUnsafe result = classPairInfo;
    // Classes are compared by identity, so a class of the same name from another loader needs its
    // own node.
    while ((result != null) && (result.targetClazz != copyTargetClass))
    {
      result = result.next;
    }
    return result;
  }
  
 /**
  * Returns the head of the ClassPairInfoForUnsafe list for the given class.
  */
  private static ClassPairInfoForUnsafe getFirstClassPairInfoForUnsafe(Class originalClazz, HashMap classPairInfoForUnsafeMap)
  {
    return (ClassPairInfoForUnsafe) classPairInfoForUnsafeMap.get(originalClazz);
  }
  
 /**
  * Performs a deep copy using VMDeepCopy
  */
  Object performDeepCopy(Object orig, Object copy, ClassLoader loader,
            ORB orb, IdentityHashMap originalToCopy, Class declaringClass,
            ObjectStreamClass origOSC, ObjectStreamClass copyOSC)
  throws IOException
  {
    Class origClazz = origOSC.getType();
    Class copyClazz = copyOSC.getType();
    ClassPairInfoForUnsafe classPairInfoForUnsafe;
    synchronized (classPairInfoForUnsafeMap)
    {

    // The map key is the copy class and targetClazz holds the original class, so one copy class
    // can pair with several original classes.
    ClassPairInfoForUnsafe classPairInfo = getFirstClassPairInfoForUnsafe(copyClazz, classPairInfoForUnsafeMap);
    classPairInfoForUnsafe = getClassPairInfoForUnsafe(classPairInfo, origClazz);
    boolean differentVersions = false;
    
    if (classPairInfoForUnsafe != null)
    {  
      differentVersions = classPairInfoForUnsafe.diffClassVersions;
    }
    else
    {
      // No entry for this pair of classes yet, so add one (destOffsets == null).
      differentVersions = this.areDifferentVersionsOfClasses(origOSC,copyOSC);
          
      ClassPairInfoForUnsafe tmpEntry = null;

      // There is no list yet for copyClazz, so the new node becomes its head.
      if (classPairInfo == null)
      {
        tmpEntry = (ClassPairInfoForUnsafe) classPairInfoForUnsafeMap.get(copyClazz);

        if (null == tmpEntry)
        {
          tmpEntry = new ClassPairInfoForUnsafe(origClazz, 
                        true, 
                        differentVersions,
                        null); 
          classPairInfoForUnsafeMap.put(copyClazz, tmpEntry);
        }
      }
      else
      {
        // need to add a new ClassPairInfoForUnsafe to the linked list (not the head).
        ClassPairInfoForUnsafe nextTarget = classPairInfo.next;
        // The new node goes in just after the head, so the map entry itself never needs replacing.
        tmpEntry = new ClassPairInfoForUnsafe(origClazz, true, 
                          differentVersions,nextTarget);
        classPairInfo.next = tmpEntry;
       }             

      classPairInfoForUnsafe = tmpEntry;
    }
       
        
    boolean useVMDeepCopy = false;

    // The slot map is built only on the first copy for a pair, while destOffsets is still null.
    // Later copies reuse the cached arrays.
    if (FastPathForCollocated.isVMDeepCopySupported()
          && (classPairInfoForUnsafe.destOffsets == null))
    {
      useVMDeepCopy = true;
    }
    
    if (useVMDeepCopy)
    {
      Object origField[] = origOSC.getReflectFields();
      Object copyField[] = copyOSC.getReflectFields();

      // if classPairInfoForUnsafe.destOffsets is not null, a previous deep copy
      // with these classes has already set the number of slots of the object.              
      if (classPairInfoForUnsafe.destOffsets == null)
      {
        // getNumSlotsInObject returns -1 if it
        // can't get the number of slots so vmDeepCopy not used
         int numSlots = ORBVMHelpers.getNumSlotsInObject(origClazz);
        
         // With -1, destOffsets stays null and the field loop below records no slots.
         if (numSlots == -1)
         {
           useVMDeepCopy = false;
         }
        
         if (useVMDeepCopy)
         {
           classPairInfoForUnsafe.destOffsets = new int[numSlots];
           classPairInfoForUnsafe.declared_type = new Class[classPairInfoForUnsafe.destOffsets.length];
            
           for (int i = 0; i < numSlots; i++)
           {
             // -1 marks a slot with no destination; only matched fields overwrite it below.
             classPairInfoForUnsafe.destOffsets[i] = -1;
           }
          }
        }
      // Map each field of the original class to its slot in the copy.
      for (int i = 0; i < origField.length; i++)
      {
        Field currentClassOrigField = (Field) origField[i];
        Class origClassAttribute = currentClassOrigField.getType();

        Field currentClassCopyField = null;
        Class copyClassAttribute = null;
 
        // If the versions of the classes differ, attempt to find the corresponding field.
        if (differentVersions)
        {
          Object obj = null;
           
          if (i < copyField.length)
          {
            obj = copyField[i];
            copyClassAttribute = ((Field) obj).getType();
          }
          currentClassCopyField = returnDestField(currentClassOrigField, (Field) obj, copyField);
          
          // If the field is not found, skip it i.e. dont deep copy this field.
          if (currentClassCopyField == null)
          {
            if (useVMDeepCopy)
            { 
              int slotIndex = ORBVMHelpers.getSlotIndex(currentClassOrigField);
              classPairInfoForUnsafe.destOffsets[slotIndex] = -1;
              // declared_type gets the type of the copy field at the same position, or null when i
              // is past the end of copyField.
              classPairInfoForUnsafe.declared_type[slotIndex] = copyClassAttribute;
    
              // long and double are 2 slots so make sure end up in same slot in dest
              if (((origClassAttribute == long.class) || (origClassAttribute == double.class))
                   && ((slotIndex + 1) < classPairInfoForUnsafe.destOffsets.length))
              {
                classPairInfoForUnsafe.destOffsets[slotIndex+1] = classPairInfoForUnsafe.destOffsets[slotIndex] + 1;
              }
            }
            continue;
          }           
          else
          {
            if (useVMDeepCopy)
            {
               int slotIndex = ORBVMHelpers.getSlotIndex(currentClassOrigField);
               classPairInfoForUnsafe.destOffsets[slotIndex] = ORBVMHelpers.getSlotIndex(currentClassCopyField);
               // Save the declared field type for passing to VMDeepCopy.
               classPairInfoForUnsafe.declared_type[slotIndex] = currentClassCopyField.getType();
        
               // long and double are 2 slots so make sure end up in same slot in dest
               if (((origClassAttribute == long.class) || (origClassAttribute == double.class))
                     && ((slotIndex + 1) < classPairInfoForUnsafe.destOffsets.length))
               {
                  // A long or double covers two slots. For example, orig slot 3 mapped to copy
                  // slot 5 sets destOffsets[3]=5 and destOffsets[4]=6.
                  classPairInfoForUnsafe.destOffsets[slotIndex+1] = classPairInfoForUnsafe.destOffsets[slotIndex] + 1;
               }
            }
          }
        }
        else
        {
         // The versions of the classes match, so get the Field in the same position.
          currentClassCopyField = (Field) copyField[i];
          copyClassAttribute = currentClassCopyField.getType();
          if (useVMDeepCopy)
          {
            int slotIndex = ORBVMHelpers.getSlotIndex(currentClassOrigField);
          
            classPairInfoForUnsafe.destOffsets[slotIndex] = ORBVMHelpers.getSlotIndex(currentClassCopyField);
          
            // Save the declared field type for passing to VMDeepCopy.
            classPairInfoForUnsafe.declared_type[slotIndex] = copyClassAttribute;
          
            // long and double are 2 slots so make sure end up in same slot in dest
            if (((origClassAttribute == long.class) || (origClassAttribute == double.class))
                  && ((slotIndex + 1) < classPairInfoForUnsafe.destOffsets.length))
            { 
              classPairInfoForUnsafe.destOffsets[slotIndex+1] = classPairInfoForUnsafe.destOffsets[slotIndex] + 1;
            }
          }        
        }                
      }
    }
    }


    // helper object for copying
    ORBVM vmdc = new ORBVM();
    // vmDeepCopy is given this helper, which carries the ORB for its collection and object copies.
    vmdc.setORB(orb);
    
    try  {
     ORBVMHelpers.vmDeepCopy(orig, copy, origClazz, loader, 
                             classPairInfoForUnsafe.destOffsets,
                             classPairInfoForUnsafe.declared_type,
                             vmdc,originalToCopy, declaringClass);
    }
    catch(Exception e)
    {
     e.printStackTrace();
     // Any failure from vmDeepCopy is rethrown as a CORBA MARSHAL with COMPLETED_NO, keeping the
     // original exception as the cause.
     MARSHAL marshal = new MARSHAL(e.getMessage(), 1229125809,
                 CompletionStatus.COMPLETED_NO);
     marshal.initCause( e );
     throw marshal;
    }
    return copy;
  }
}
