package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * INS utilities for stringified names and corbaname URLs.
 */

public final class INSUtil {
	
public static final String corbanamePrefix = "corbaname:";
public static final String corbalocPrefix = "corbaloc:";
public static final int    defaultPort = 2809;

private static final String className = "INSUtil";
// Punctuation for stringified names.
private static final String ncFieldSeparator = "."; // also name-to-string field separator
private static final String ncArraySeparator = "/"; // name-to-string component separator

/**
 * These are the characters escapedStringOf prefixes with '\', and the only ones unescapedStringOf
 * treats as escaped.
 */
private static final String charsToEscape = "\\/.";

// ------------ RFC 2396 --------------
// Characters allowed unescaped in a URI.
private static final String RFC2396 =
 "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" +
 ";/:?@&=+$,-_.!~*'()";

// Reserved characters include ;/:?@&=+$,
// Unreserved characters include alphanum and -_.!~*'()

private static final String thisClassName = "com.ibm.CORBA.iiop.INSUtil";

private INSUtil() {}; // no instances permitted

//-------------------------------------------------------
// Decode %XX escapes in a stringified string portion.
// Characters outside RFC 2396 are rejected.
//-------------------------------------------------------

public static String decode2936(String portion)
{
  if (portion == null)
    return null;

  // Use a StringBuffer for character assignment.
  StringBuffer sb = new StringBuffer( portion );
  for (int i=0 ; i < sb.length(); i++) {
    char c = sb.charAt(i);

    // A % begins an 8-bit %XX encoding at the current position.
    if (c == '%') {
      // Check for a valid % sequence.
      if (i+2 >= sb.length())
        throw new BAD_PARAM("incomplete key_string escape sequence",
				1330446346,
				CompletionStatus.COMPLETED_NO);
      int digit;
      try {
        digit = (Utility.hexOf(sb.charAt(i+1)) * 16) +
                  Utility.hexOf(sb.charAt(i+2));
      }
      catch (DATA_CONVERSION e) {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(
          8208L, className,
          "decode2936:129", e.toString());
        // hexOf's DATA_CONVERSION is turned into BAD_PARAM so any malformed escape surfaces as one
        // exception type.
        throw new BAD_PARAM("Bad hex digit",
						1330446346,
						CompletionStatus.COMPLETED_NO);
      }

      // Insert the replacement char and remove the %XX positions.
      sb.setCharAt(i, (char) digit);
      // The decoded character is not rechecked or decoded again, so "%2541" yields "%41", not "A".
      // For example "a%41b" becomes "aAb", and decoded values range from 0 to 255.
      sb.delete(i+1, i+3);
    
    } else {
      // Disallow all chars not in RFC 2396, which allows optional escapes.
      if (RFC2396.indexOf(c) == -1)
        throw new BAD_PARAM("invalid key_string character '" + c + "'",
						1330446346,
						CompletionStatus.COMPLETED_NO);
    }
  }
  return sb.toString();
}


//------------------------------------------------------------
// Escape characters in a stringified string portion.
// Assumes that the string has not been canonically escaped.
//------------------------------------------------------------

public static String encode2936(String portion)
{
  if (portion == null)
    return null;

  // Use a StringBuffer for character assignment.
  StringBuffer sb = new StringBuffer( portion );
  for (int i=0 ; i < sb.length(); i++) {
    char c = sb.charAt(i);

    // A character not allowed by RFC 2396 is replaced
    // by a %XX encoding.
    if (RFC2396.indexOf(c) == -1) {

      // Convert the character to take the % encoding position.
      sb.setCharAt(i, '%');
      // toHexString gives one digit below 0x10, two up to 0xFF, and three or more above, so only
      // 8-bit characters can be encoded. A space becomes "%20", a tab "%09", and '%' itself "%25".
      char cc[] = Integer.toHexString(c).toCharArray();

      if (cc.length == 2) {
        // Both digits are inserted after the % position.
        sb.insert(i+1, cc);
      }
      else if (cc.length == 1) {
        // A single digit is padded with a leading zero.
        sb.insert(i+1, '0');
        sb.insert(i+2, cc[0]);
      }
      else {
        throw new BAD_PARAM("invalid character '" + c + "' in \"" + portion + "\"",
						1330446346,
						CompletionStatus.COMPLETED_NO);
      }

      // Advance past the encoded characters.
      i += 2;
    }
  }

  return sb.toString();
}

//---------------------------------------------------
/* 
 * Canonicalize a string portion from stringToName.  Does not throw any
 *   other exceptions besides InvalidName, corresponding to CosNaming.
 */
//---------------------------------------------------

private static String unescapedStringOf(String portion)
  throws InvalidName
{
  // Trivially don't need to look for escapes.
  if (portion == null || portion.length() == 0 || portion.indexOf('\\') == -1)
    return portion;

  // Use a StringBuffer for character deletion.
  StringBuffer sb = new StringBuffer( portion );
  for (int i=0; i < sb.length(); i++) {
    char c = sb.charAt(i);
    if (c == '\\') {
    
      // If the '\' is the last character, that's trouble.
      if (i+1 == sb.length())
        throw new InvalidName(portion); // canonical escape violation

      // Only a legal escape drops the '\'.
      if (charsToEscape.indexOf(sb.charAt(i+1)) != -1) {
        // After the delete, the escaped character sits at i and the loop step moves past it. So
        // two backslashes give one '\' that is not read as a new escape. A '\' before any other
        // character is kept as it is.
        sb.deleteCharAt(i);
      }
    }
  }
  return sb.toString();
}

//-----------------------------------------------------------
/**
 * Escape a string portion from nameToString or stringToName.
 * Does not throw any exceptions.
 */
//-----------------------------------------------------------

private static String escapedStringOf(String portion)
{
  // Trivially don't need to look for escapes.
  if (portion == null || portion.length() == 0 ||
      (portion.indexOf('/') == -1 && portion.indexOf('\\') == -1 &&
                                portion.indexOf('.') == -1))
    return portion;

  // Use a StringBuffer since character insertion can occur.
  StringBuffer sb = new StringBuffer( portion );
  for (int i=0; i < sb.length(); i++) {
    char c = sb.charAt(i);
    if (charsToEscape.indexOf(c) != -1) {
      sb.insert(i, '\\');
      // Steps over the original character, which now sits at i+1. Without this, the same character
      // would be seen again and escaped without end.
      i++;
    }
  }

  return sb.toString();
}


//------------------------------------------
/**
 * Find the first legal occurrence of a separator character,
 * according to the rules for escapes in INS.
 * If none, return -1.
 */
//------------------------------------------

private static int firstOccurrence(String text, char separator)
{
  int i = text.indexOf(separator);

  // Loop for each intervening \ contiguous to the separator.
  // An odd run escapes the separator, which leaves escaped false
  // and continues the search.
  boolean escaped = false;
  while (i != -1 && escaped == false) {
    escaped = true;
    // Each '\' directly before the separator flips the flag, so escaped ends true when the run is
    // even and the separator counts. For "a\/b" one '\' makes it false and the search moves on.
    // For "a\\/b" two leave it true and index 3 is returned.
    for (int j=i-1; (j >= 0 && text.charAt(j) == '\\'); j--)
      escaped = (escaped == false) ? true : false;
    
    // Keep looking for a separator.
    if (!escaped)
      i = text.indexOf(separator, i+1);
  }
  return i;
}

//-----------------------------------------------------
/**
 * Stringify a name.
 * Components are joined by the component separator, and separator
 * and escape characters within each field are escaped.
 */
//-----------------------------------------------------

public static String nameToString(NameComponent[] name)
{
  // A zero-length array is a null string, not an empty string.
  if (name.length == 0)
    return null;

  // Reference the first NameComponent on the array.
  StringBuilder sb = new StringBuilder( nameComponentToString(name[0]) );
  for (int i=1; i < name.length; i++) {
    sb.append( ncArraySeparator );
    sb.append( nameComponentToString(name[i]) );
  }

  return sb.toString();
}

private static String nameComponentToString(NameComponent component)
{
  // Only a valid id or kind is considered in stringification.
  boolean idValid = (component.id != null && component.id.length() > 0);
  boolean kindValid = (component.kind != null && component.kind.length() > 0);

  // The syntax requires a field separator even if attributes are empty.
  if (!idValid && !kindValid)
    return ncFieldSeparator;

  // An id without a kind needs no field separator.
  if (!kindValid)
    return escapedStringOf(component.id);

  // A kind without an id is written as ".kind".
  if (!idValid)
    return ncFieldSeparator + escapedStringOf(component.kind);

  // Both id and kind are valid, with a field separator in between.
  return escapedStringOf(component.id) + ncFieldSeparator +
    escapedStringOf(component.kind);
}


//----------------------------------------------------
/**
 * Input for resolve_str.
 * Handle escape sequences along with field and component separators.
 * Scan for characters that were escaped on their way to getting here.
 */
//----------------------------------------------------

public static NameComponent[] stringToName(String stringName)
  throws InvalidName
{
  // Loop through a simple state machine.
  List nc = new ArrayList<NameComponent>();

  // An empty string gives an empty array, and null throws NullPointerException. A leading
  // separator or two in a row create an empty component and throw InvalidName. A single trailing
  // separator just ends the loop, so "a/" parses like "a".
  while (stringName.length() > 0)
  {
    // Scan for the next component separator.  All contiguous '\' have
    // been taken into account in order to preserve literal '\'.
    int separator = firstOccurrence(stringName, ncArraySeparator.charAt(0));
    if (separator == -1) {
      // One last NameComponent.
      nc.add(stringToNameComponent(stringName));
      stringName = "";
    }
    else {
      nc.add(stringToNameComponent(stringName.substring(0, separator)));
      stringName = stringName.substring(separator+1);
    }
  }

  // Reuse the List to make the NameComponent array for return.
  return (NameComponent[]) nc.toArray(new NameComponent[nc.size()]);
}

//-------------------------------------------------------
/**
 * Parse a NameComponent for stringToName().
 * This code does not deal with whole names.
 */
//-------------------------------------------------------

private static NameComponent stringToNameComponent(String stringComponent)
  throws InvalidName
{
  // A legal string must have content.
  if (stringComponent == null || stringComponent.length() == 0)
    throw new InvalidName("null or empty NameComponent");

  // Scan for field separator.  All '\' have been taken into account
  // in order to preserve literal '\'.
  String sId, sKind;
  int fieldSeparator = firstOccurrence(stringComponent, ncFieldSeparator.charAt(0));

  // A trailing field separator after an id leaves the kind missing.
  if (fieldSeparator > 0 && fieldSeparator+1 == stringComponent.length())
    throw new InvalidName(stringComponent + ": missing kind");

  // A second unescaped field separator in the kind is rejected.
  if (fieldSeparator == -1) {
    sId = stringComponent;
    sKind = "";
  }
  else {
    // Escapes are still in place here so escaped separators survive the split; unescapedStringOf
    // removes them only when the NameComponent is built.
    sId = stringComponent.substring(0, fieldSeparator);
    sKind = stringComponent.substring(fieldSeparator+1);
    if (firstOccurrence(sKind, ncFieldSeparator.charAt(0)) != -1)
      throw new InvalidName(stringComponent + ": cannot parse kind");
  }

  // Return the NameComponent after removing the escape sequences.
  return new NameComponent( unescapedStringOf(sId),
    unescapedStringOf(sKind) );
}

//-------------------------------------------------------
/**
 * Programmatic utility for name string creation.
 * Escapes a string reference portion and a name string portion
 * and builds a corbaname URL from them.
 */

public static String encodeCorbaname(String corbaloc, String name)
  throws InvalidName, InvalidAddress
{
  // Do a very basic corbaloc check.
  // Fall through to escaping the characters.
  if (corbaloc == null || corbaloc.length() == 0)
    throw new InvalidAddress("null or empty");
  String corbaname = corbanamePrefix;

  // A name cannot be specified without a reference, so don't handle that case.
  int delimiter = corbaloc.indexOf('/');
  // Only the first '/' splits the address from the key string. Everything up to and including it
  // is copied unchanged and only the key string is escaped. For example "iiop:host:2809/a b"
  // becomes "corbaname:iiop:host:2809/a%20b".
  if (delimiter == 0) {
    // The syntax expects either another / or the protocol string.
    throw new InvalidAddress(corbaloc);
  }

  // Process any address portion and any key string.  A reference without
  // a key string is used as it is.
  if (delimiter == -1 || delimiter+1 == corbaloc.length()) {
    corbaname += corbaloc;
  }
  else {
    try {
      corbaname += corbaloc.substring(0, delimiter+1) +
        encode2936(corbaloc.substring(delimiter+1));
    }
    catch (BAD_PARAM e) {
      // A key string that cannot be escaped is an invalid address.
      ORBRas.orbTrcLogger.exception(4104L,
        className, "encodeCorbaname:424", e);
      throw new InvalidAddress(corbaloc);
    }
  }

  // Escape the name portion.
  if (name != null && name.length() != 0) {
    try {
      // '/' and '.' are in RFC 2396 and stay as they are, so name separators keep their meaning,
      // while '\' and other characters outside the set become %XX.
      corbaname += "#" + encode2936(name);
    }
    catch (BAD_PARAM e) {
      // A name that cannot be escaped is an invalid name.
      ORBRas.orbTrcLogger.exception(4104L,
        className, "encodeCorbaname:439", e);
      throw new InvalidName(name);
    }
  }

  return corbaname;
}


//-------------------------------------------------------
// Process the stringified name and return an object reference.
// Content of corbaname and corbaloc have identical formats.
//-------------------------------------------------------

public static final org.omg.CORBA.Object resolveStr(String name,
	org.omg.CORBA.Object firstObj)
{
  // The object that was passed in must be a NamingContext.
  if (firstObj._is_a(NamingContextHelper.id()) == false) {
    // This check runs before the empty-name return, so an object that is not a NamingContext is
    // rejected even when no name is given.
    throw new BAD_PARAM("located object is not a NameService",
         1330446345,
	 CompletionStatus.COMPLETED_NO);
  }

  // If there is no name, return the NamingContext that was passed in.
  if (name == null || name.length() == 0)
    return firstObj;

  // Otherwise, resolve the name and return the result.
  NamingContextExt nc;
  try {
    nc = NamingContextExtHelper.narrow(firstObj);
  }
  catch (Exception e) {
    // A context that cannot be narrowed to NamingContextExt is reported as BAD_PARAM, with the
    // original exception kept as its cause.
    BAD_PARAM notINS = new BAD_PARAM("located object does not support INS",
         1330446345,
	 CompletionStatus.COMPLETED_NO);
    notINS.initCause(e);
    throw notINS;
  }
  try {
    return nc.resolve_str(name);
  }
  catch (CannotProceed e) {
    // Report the naming exception as a BAD_PARAM.
    ORBRas.orbTrcLogger.exception(4104L,
      thisClassName, "resolveStr:498", e);
    // Each naming exception becomes BAD_PARAM carrying the name and the cause, so callers only
    // ever see system exceptions from here.
    BAD_PARAM cannotProceed = new BAD_PARAM(name + ": " + e.toString(),
        1330446346,
	CompletionStatus.COMPLETED_NO);
    cannotProceed.initCause(e);
    throw cannotProceed;
  }
  catch (InvalidName e) {
    ORBRas.orbTrcLogger.exception(4104L,
      thisClassName, "resolveStr:507", e);
    BAD_PARAM invalidName = new BAD_PARAM(name + ": " + e.toString(),
        1330446346,
	CompletionStatus.COMPLETED_NO);
    invalidName.initCause(e);
    throw invalidName;
  }
  catch (NotFound e) {
    ORBRas.orbTrcLogger.exception(4104L,
      thisClassName, "resolveStr:516", e);
    BAD_PARAM bpNotFound = new BAD_PARAM(name + ": " + e.toString(),
        1330446346,
	CompletionStatus.COMPLETED_NO);
    bpNotFound.initCause(e);
    throw bpNotFound;
  }
}


}
