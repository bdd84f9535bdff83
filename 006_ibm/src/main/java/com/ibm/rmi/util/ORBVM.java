package com.ibm.rmi.util;

import com.ibm.oti.vm.ORBBase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.omg.CORBA.ORB;

/**
 * IBM-specific class providing methods specific to fast path serialization for collocated calls.
 */
public class ORBVM extends ORBBase
{
  private ORB orb = null;

  /**
   * Sets the ORB used when copying.
   */
  public void setORB(ORB orb)
  {
    this.orb = orb;
  }

  /**
   * This method creates a copy of a LinkedList, ArrayList, HashMap, TreeMap, Hashtable, HashSet, TreeSet, LinkedHashSet.
   * 
   */
  public Object quickCopyIfPossible(Object orig, Class origClazz, ClassLoader loader, Map originalToCopy, Class declaredType) throws Exception
  {
    Object result = null;
    Class orgClass = null;

    // A null orig leaves orgClass null, so none of the class tests match and null is returned.
    if (orig != null)
      orgClass = orig.getClass();

    // Only these exact classes match; a subclass of any of them, or any other type, gets null back
    // from this method.
    if ((orgClass == LinkedList.class) || (orgClass == ArrayList.class) || (orgClass == HashMap.class) || (orgClass == Hashtable.class) || (orgClass == TreeMap.class) || (orgClass == HashSet.class) || (orgClass == TreeSet.class) || (orgClass == LinkedHashSet.class))
    {
      // The cast requires originalToCopy to be an IdentityHashMap; any other Map type throws
      // ClassCastException here.
      result = FastPathForCollocated.cloneAList(orig, loader, orb, (IdentityHashMap) originalToCopy, declaredType);
    }

    return result;
  }

  /**
   * This method creates a deep copy of java.lang.Object. Deep copy of the primitive wrappers, String and BigDecimal/BigInteger, is not performed
   * since these are immutable objects.
   * 
   */
  public Object deepCopyIfRequired(Object orig, Class origClazz, ClassLoader loader, Map originalToCopy, Class declaredType)
  {
    // Immutable values are shared, not copied. A null orig is none of these types, so it goes on
    // to deepCopy.
    Object copy = orig;

    // Immutable objects are returned as they are.
    if (!(orig instanceof String)
        && !(orig instanceof Integer)
        && !(orig instanceof Float)
        && !(orig instanceof Byte)
        && !(orig instanceof Long)
        && !(orig instanceof Double)
        && !(orig instanceof Short)
        && !(orig instanceof BigDecimal)
        && !(orig instanceof BigInteger))
    {
      // origClazz, not declaredType, is passed as the type to copy against.
      copy = FastPathForCollocated.deepCopy(orig, loader, orb, (IdentityHashMap) originalToCopy, origClazz);
    }

    return copy;
  }
}
