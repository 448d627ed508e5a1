/*
 * Null- and whitespace-aware string helpers: trimToNull optionally trims and turns empty results
 * into null, and the stringsEqual overloads and emptiness checks build on that or on trim plus
 * length.
 */
package com.selnotia.util;

public class StringUtils
{
	  public static String trimToNull(String theStr, boolean classic)
	  {
		  if (theStr != null)
		  {
			  if (classic)
			  {
				  theStr = theStr.trim();
			  }
			  if (theStr.length() < 1)
			  {
				  theStr = null;
			  }
		  }
		  return theStr;
	  }
	  
	  /**
	   * With emptyNullAllowed, null and empty (after the optional trim) count as equal, e.g.
	   * (null, "  ", true, false, true) gives true; without it, null only equals null.
	   */
	  public static boolean stringsEqual(String s1, String s2, boolean useIntlTrim, boolean ignoreCase, boolean emptyNullAllowed)
	  {
		  if (s1 == s2)
		  {
			  return true;
		  }
		  if (emptyNullAllowed)
		  {
			  s1 = trimToNull(s1, useIntlTrim);
			  s2 = trimToNull(s2, useIntlTrim);
			  if (s1 == s2)
			  {
				  return true;
			  }
		  }
		  if ((s1 == null) || (s2 == null))
		  {
			  return false;
		  }
		  if (useIntlTrim && (!emptyNullAllowed))
		  {
			  s1 = s1.trim();
			  s2 = s2.trim();
		  }
		  boolean isEqual = ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
		  return isEqual;
	  }
	  
	  public static boolean stringsEqual(String s1, String s2, boolean useIntlTrim, boolean ignoreCase)
	  {
		  return stringsEqual(s1, s2, useIntlTrim, ignoreCase, false);
	  }
	  
	  public static boolean stringsEqual(String s1, String s2)
	  {
		  return stringsEqual(s1, s2, false, false);
	  }
	  
	  public static boolean isNotEmpty(String s, boolean useIntlTrim)
	  {
		  return !isEmpty(s, useIntlTrim);
	  }
	  
	  /**
	   * Empty means null or length zero; with useIntlTrim, whitespace-only strings count as empty
	   * too.
	   */
	  public static boolean isEmpty(String s, boolean useIntlTrim)
	  {
		  return (lengthOf(s, useIntlTrim) < 1);
	  }
	  
	  public static int lengthOf(String s, boolean useIntlTrim)
	  {
		  if (s == null)
		  {
			  return 0;
		  }
		  if (useIntlTrim)
		  {
			  s = s.trim();
		  }
		  return s.length();
	  }
}
