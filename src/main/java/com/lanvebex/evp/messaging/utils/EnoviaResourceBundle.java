/*
 * Looks up localized strings. getProperty first asks Tenant for a tenant-specific page named from
 * the base name, language and tenant. It retries in English, then falls back to a classpath
 * ResourceBundle, and returns the key itself when that lookup fails. appendMxIfEnabled prefixes
 * results with a per-language test string from the parallel lists userLanguages and
 * userLanguageValues, only while automationTest is true.
 */
package com.lanvebex.evp.messaging.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;
import matrix.util.StringList;

public class EnoviaResourceBundle {

  public static final String  COMPANY_SPECIFIC_PROPERTY_IDENTIFIER = "COMPANY_SPECIFIC_PROPERTY_IDENTIFIER";
  private static boolean      automationTest                       = false;
  private static StringList   userLanguages                        = new StringList();
  private static StringList   userLanguageValues                   = new StringList();

  /**
   * Examples: ("emxFrameworkStringResource", false, "globalUser", "fr-FR") gives
   * "emxFrameworkStringResource.fr_globalUser", and "en-US" is cut to "en" by the dash branch.
   * "zh_cn" becomes ".zh-CN". An empty language or a true printCount gives
   * "emxFrameworkStringResource_globalUser".
   */
  private static String getTenantIdWithBaseNameAndLoc(String baseName,boolean printCount,String tenant,String displayLanguage) {
	if(UIUtil.isNotNullAndNotEmpty(displayLanguage) && !printCount){
	  if(displayLanguage.equalsIgnoreCase("zh-cn") || displayLanguage.equalsIgnoreCase("zh_cn")) {
		displayLanguage="zh-CN";
	  }else if(displayLanguage.contains("-")) {
		displayLanguage=displayLanguage.substring(0,displayLanguage.indexOf("-"));
	  }else if(displayLanguage.equalsIgnoreCase("mx") || displayLanguage.equalsIgnoreCase("mo") || displayLanguage.equalsIgnoreCase("qq") || displayLanguage.startsWith("en") ) {
		displayLanguage="en";
	  }
	  baseName+="."+displayLanguage;
	}
	return baseName+"_"+tenant;
  }


  /**
   * This method is to load the building block specific properties
   * Method to accept the locale directly instead of accepting the language string
   *
   * @param context
   * @param defaultStringResource
   * @param locale
   * @param resourceKey
   * @return
   */
  public static String getProperty(Context context,String defaultStringResource,Locale locale, String resourceKey){
	String stringResource="";
	String stringValue="";
	if(UIUtil.isNullOrEmpty(defaultStringResource))
	  defaultStringResource="emxFrameworkStringResource";
	String displayLanguage = UIUtil.getLanguage(locale.getLanguage());
	if(context!=null){
	  String tenant = context.getTenant();
	  // A context without a tenant reads the shared globalUser pages.
	  if(UIUtil.isNullOrEmpty(tenant))
		tenant=Tenant.GLOBALUSER;
	  stringValue = Tenant.getStringResourceProperties(context, getTenantIdWithBaseNameAndLoc(defaultStringResource, false, tenant, displayLanguage), tenant, resourceKey);
	  // The English retry happens only when the first lookup returns null; an empty-string value
	  // counts as found.
	  if(stringValue==null && !(displayLanguage.startsWith("en"))){
		stringValue = Tenant.getStringResourceProperties(context, getTenantIdWithBaseNameAndLoc(defaultStringResource, false, tenant,"en"), tenant, resourceKey);
	  }
	  if(stringValue!=null)
		return appendMxIfEnabled(resourceKey, stringValue,displayLanguage);
	}
	String str;
	try {
	  // Maps the zh_CN locale to "zh-cn" so processLanguageAndCountry yields Locale("zh", "cn").
	  if("zh_CN".equalsIgnoreCase(locale.toString()))
		displayLanguage="zh-cn";
	  ResourceBundle bundle = ResourceBundle.getBundle(defaultStringResource, processLanguageAndCountry(displayLanguage));
	  str = new String(bundle.getString(resourceKey).getBytes("UTF8"),"UTF8");
	}  catch (Exception e) {
	  // A missing bundle or key throws here, and the key itself becomes the displayed text.
	  return resourceKey;
	}

	// An empty bundle value yields "" rather than the key.
	if (UIUtil.isNotNullAndNotEmpty(str)) {
	  stringResource = appendMxIfEnabled(resourceKey,str,displayLanguage);
	}

	return stringResource;
  }

  private static String appendMxIfEnabled(String resourceKey,String stringResource,String displayLanguage){
	// Hong Kong Chinese uses the test prefix stored under "mx".
	if(displayLanguage.equalsIgnoreCase("zh-hk"))
	  displayLanguage="mx";
	return automationTest ? getAutoTestString(displayLanguage,resourceKey).append(stringResource).toString():stringResource;
  }

  /**
   * Returns an empty buffer when automationTest is false, the language is not in userLanguages, or
   * the key is emxFramework.HelpDirectory; otherwise it holds the value at the same index in
   * userLanguageValues.
   */
  public static StringBuffer getAutoTestString(String displayLanguage,String resourceKey){
	StringBuffer autoTestStr = new StringBuffer();
	int lastIndex = -1;
	String str = "";
	if(automationTest) {
	  try{
		lastIndex = userLanguages.indexOf(displayLanguage);
		if(lastIndex != -1) {
		  str = (String)userLanguageValues.get(lastIndex);
		  if(str != null && resourceKey != null && resourceKey.equalsIgnoreCase("emxFramework.HelpDirectory")) {
			str = "";
		  }
		  else if(str == null){
			str = "";
		  }
		}
		if(resourceKey != null && resourceKey.equalsIgnoreCase("emxFramework.HelpDirectory")) {
		  str = "";
		}
	  }catch(Exception ex) {
		//NOOP
	  }
	}
	if(!str.equals("")) {
	  autoTestStr.append(str);
	}
	return autoTestStr;
  }

  /**
   * Example: "en-US;q=0.8" gives language "en" and country "US" once the ";" part is dropped. A
   * value with two dashes such as "a-b-c" has three parts, so its country stays empty and only
   * Locale("a") is built.
   */
  private  static Locale processLanguageAndCountry(String displayLanguage){
	String[] code =null;
	code = displayLanguage.split("-");
	String country = "";
	String language = "";
	if(code[0]!=null){
	  language = code[0];
	}
	if(code.length==2){
	  country = code[1];
	}
	int index = country.indexOf(',');
	if(index != -1)
	  // drop anything after a comma
	  country = country.substring(0,index);

	index = country.indexOf(';');
	if(index != -1)
	  // drop anything after a semicolon
	  country = country.substring(0,index);
	Locale locale = null;
	if (UIUtil.isNotNullAndNotEmpty(country)) {
	  locale = new Locale(language, country);
	}
	else {
	  locale = new Locale(language);
	}
	return locale;
  }
}
