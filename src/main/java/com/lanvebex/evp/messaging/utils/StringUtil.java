/*
 * Splits delimited strings into StringLists and keeps empty fields between and after separators.
 */
package com.lanvebex.evp.messaging.utils;

import java.util.StringTokenizer;

import matrix.util.StringList;

public abstract
class StringUtil
{
  private static final String FIELD_SEPARATOR		= "~";
  private static final String RECORD_SEPARATOR		= ";";

  StringUtil()
  {
  }

  public static final StringList split(String args, String sTokenSeparator)
  {
	if (args == null) 
	{
	  return new StringList(0);
	}
	if (sTokenSeparator == null) 
	{
	  sTokenSeparator = FIELD_SEPARATOR;
	}
	
	// Separators are returned as tokens so that empty fields can be detected. For example, "a~~b~"
	// gives ["a", "", "b", ""], while a leading "~" adds nothing. Null input gives an empty list,
	// and a null separator means "~".
	StringTokenizer st = new StringTokenizer(args, sTokenSeparator, true);
	StringList strlist = new StringList(st.countTokens());
	String str = null;
	String prevStr = null;
	while(st.hasMoreTokens()) 
	{
	  str = st.nextToken();

	  if (sTokenSeparator.equals(str)) 
	  {
		if (sTokenSeparator.equals(prevStr)) 
		{
		  strlist.addElement("");
		}
	  } 
	  else 
	  {
		strlist.addElement(str);
	  }
	  prevStr = str;
	}
	if (sTokenSeparator.equals(prevStr)) 
	{
	  strlist.addElement("");
	}
	return strlist;
  }
}
