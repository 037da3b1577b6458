package com.lanvebex.evp.messaging.utils;

import java.io.Reader;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Loads properties pages for each tenant from the database and caches them in UICache. It stores
 * page names per tenant, then merged Properties per tenant and bundle.
 */
public class Tenant {

	private static final String CONFIGURATION = "Conf";
	private static final String STRINGRESOURCE = "StringRes";
	public static final String GLOBALUSER="globalUser";
	private static final Pattern patConfig = Pattern.compile(".*_[a-zA-Z]{3}.properties");
	private static final Pattern patStringRes = Pattern.compile(".*_.*_[a-zA-Z]{3}.properties");

	
	/**
	 * The page list is built on first use. The returned array is null when no page of that kind
	 * exists or when listing failed.
	 */
	private synchronized static String [] getCachedPages (Context context, boolean isConfigFile, String tenant) {

		// Get the cached tenant specific pages
		HashMap<String, String[]> pages = UICache._tenantPageNames.get(tenant);
		if (pages == null) {
			//Build the cache
			buildTenantPageCache(context, tenant);
			pages = UICache._tenantPageNames.get(tenant);
		}
		String[] cachedPages = null;
		if(isConfigFile) {
			cachedPages = pages.get(CONFIGURATION);
		}else {
			cachedPages = pages.get(STRINGRESOURCE);
		}
		return cachedPages;
	}
  
	private static Properties getConfigPagesOfTenant(Context context,String tenant,String garbageTenant,
			boolean isConfigFile) {
		// Configuration properties are cached under garbageTenant with the fixed bundle name
		// "Conf".
		Properties p  =getCache(context,garbageTenant,CONFIGURATION);

		if (p==null)
		{
			//if the cache is empty for the tenant, build it now
			buildTenantPropertyCache(context,garbageTenant,CONFIGURATION,isConfigFile);
			p = getCache(context,garbageTenant,CONFIGURATION);
		}
		return p;
	}
	
	private static Properties getStringResourcePagesOfTenant(Context context,String pageId,String tenant,
			boolean isConfigFile) {
	    
		// For example, "base.fr_t1" gives "base_fr". A pageId without "_" throws. "zh-CN" is
		// rewritten to "zh_CN" to match page names.
		String bundleNameWithParticularLoc = pageId.substring(0,pageId.indexOf("_")).replace(".", "_");
		String resourceBundleWithParticularLoc=bundleNameWithParticularLoc.contains("zh-CN")? bundleNameWithParticularLoc.replace("zh-CN", "zh_CN"):bundleNameWithParticularLoc;
		Properties p = getCache(context,tenant,resourceBundleWithParticularLoc);

		if (p==null)
		{
			//if the cache is empty for the tenant, build it now
			buildTenantPropertyCache(context,tenant,resourceBundleWithParticularLoc,isConfigFile);
			
			p = getCache(context,tenant,resourceBundleWithParticularLoc);
		}
		return p;
	}
	
	/**
	 * Returns null when the tenant or the bundle is not cached yet; callers then build the entry
	 * and read again.
	 */
	private static Properties getCache(Context context,String tenant, String bundleName) { 

		ConcurrentHashMap<String, Properties> tenantProperties = null;

		if (UICache._tenantContent != null)
		{
			//Get the tenant specific pages
			tenantProperties = UICache._tenantContent.get(tenant);
			if (tenantProperties != null) {
					//Get the properties in the specific bundle
					Properties properties = tenantProperties.get(bundleName);
					return properties;
				}
		}
		return null;

	}
	/**
	 * The check is repeated under the lock so that concurrent first calls build the list only
	 * once. A failed listing stores an empty map, and the tenant is not listed again. Names
	 * containing "StringResource" are filed under StringRes and all others under Conf; an empty
	 * group is stored as null.
	 */
	private synchronized static void buildTenantPageCache(Context context, String tenant) {
		if (UICache._tenantPageNames.get(tenant) == null) {
			HashMap<String, String[]> pageGroups = new HashMap<String, String[]>();

			//Get list of pages for the tenant.
			String output = "";
			String cmd ="list page *.properties";
			try (Reader isr = MQLCommand.runCommandStream(context, cmd)) {
				StringBuilder out = new StringBuilder();
				int ch = isr.read();
				while (ch != -1) {
					out.append((char)ch);
					ch = isr.read();
				}
				output = out.toString();
			} catch(Exception excep) {
				UICache._tenantPageNames.put(tenant, pageGroups);
				return;
			}

			// Split the page list to separate pages in the StringResource
			// and other pages.
			String[] pageNames = output.split("\n");
			int size = pageNames.length;
			StringList ConfigTypeList = new StringList();
			StringList StringResourceTypeList = new StringList();
			for (int i = 0; i < size; i++) {
				String propertyFile = pageNames[i];
				if (propertyFile.contains("StringResource"))
					StringResourceTypeList.add(propertyFile);
				else
					ConfigTypeList.add(propertyFile);
			}
			String [] recType = null;
			if (! ConfigTypeList.isEmpty()) {
				recType = new String[ConfigTypeList.size()];
				recType = (String[])ConfigTypeList.toArray(recType);
			}
			
			String [] strRes = null;
			if (! StringResourceTypeList.isEmpty()) {
				strRes = new String[StringResourceTypeList.size()];
				strRes = (String[])StringResourceTypeList.toArray(strRes);
			}
			
			//Put the page list into the UICache
			pageGroups.put(CONFIGURATION, recType);
			pageGroups.put(STRINGRESOURCE, strRes);
			UICache._tenantPageNames.put(tenant, pageGroups);

		}
	}
	
	/**
	 * Returns early when the bundle is already cached. String resources read only pages whose name
	 * contains the bundle name as a substring. Pages that fail to load are skipped without an
	 * error. Within each group, later pages in list order override earlier ones.
	 */
	private synchronized static void buildTenantPropertyCache(Context context,String tenant,String bundleName,
			boolean isConfigFile) {

		//Getting the list of cached pages from the Cache.
		String[] cachedPages = getCachedPages(context, isConfigFile, tenant);

		ConcurrentHashMap<String, Properties> tenantBundles = UICache._tenantContent.get(tenant);
		if(tenantBundles==null)
			tenantBundles = new ConcurrentHashMap<String, Properties>();
		else
		{
			//Check if the cache for the bundle already exists, if it does, then no need to build it.
			if (tenantBundles.containsKey(bundleName))
				return;
		}
		//Properties for configuration and string resources are filtered and stored separately
		//in the cache; values of non-matching pages are applied last.
		Properties properties = new Properties();
		Properties strPropValues = new Properties();
		Properties existingProp = new Properties();
		if (cachedPages != null) {
			//Fetch pages and load in order.
			for (int pagePos = 0; pagePos < cachedPages.length; pagePos++) {

				Properties pageProperty = new Properties();
				String fileName = cachedPages[pagePos];

				if (UIUtil.isNotNullAndNotEmpty(fileName)) {
					if (isConfigFile) {
						try (Reader stream = getPageStream(context,fileName)) {
							if(stream!=null)
								pageProperty.load(stream);
						} catch (Exception e) {}
						Matcher mConfig= patConfig.matcher(fileName);
						//Handling config tenant properties and Garbage Tenant Separately
						if (mConfig.matches()) {
							if(pageProperty!=null && pageProperty.size()!=0)
								properties.putAll(pageProperty);
						}
						else
						{
							if(pageProperty!=null && pageProperty.size()!=0)
								existingProp.putAll(pageProperty);
						}
					} else {
						if(fileName.contains(bundleName))
						{   
							try (Reader stream = getPageStream(context,fileName)) {
								if(stream!=null)
									pageProperty.load(stream);
							} catch (Exception e) {}
							Matcher mStringResource= patStringRes.matcher(fileName);
							//Handling StringResource tenant properties and Garbage Tenant Separately
							if(pageProperty!=null && pageProperty.size()!=0)
							{
								if (mStringResource.matches())
									strPropValues.putAll(pageProperty);
								else
									existingProp.putAll(pageProperty);
							}
						}
					}
				}
			}
		}
		// The order of these calls is the precedence, and the last one wins. Values from pages
		// that do not match the pattern override tenant pages.
		strPropValues.putAll(properties);
		strPropValues.putAll(existingProp);
		tenantBundles.put(bundleName, strPropValues);
		UICache._tenantContent.put(tenant, tenantBundles);
		return;
	}
	
	/************************************************************************
	 * Get page stream from the database
	 * @param pageName - name of the page
	 * @return reader for the page content
	 * @throws MatrixException - errors on page retrieval
	 ***********************************************************************/
	private static Reader getPageStream(Context context , String pageName) throws MatrixException
	{
		// The page name is inserted between single quotes in the MQL command.
		String cmd = "print page '" + pageName + "' select content dump";
		Reader stream = MQLCommand.runCommandStream(context, cmd);

		return stream;
	}
	
	/**
	 * Tries key first, then fallbackKey, and returns null when neither is present.
	 */
	protected static String getConfigProperty(Context context, String tenant, String garbageTenant, String key, String fallbackKey) {

		String keyValue = null;
		Properties propValues = getConfigPagesOfTenant(context,tenant,garbageTenant,true);
		keyValue = propValues.getProperty(key);
		if(keyValue==null) {
			keyValue=propValues.getProperty(fallbackKey);
		}
		return keyValue;
	}
	
	protected static String getStringResourceProperties(Context context, String pageId, String tenant, String resourceKey) {

		String keyValue = null; 
		Properties propValues = getStringResourcePagesOfTenant(context,pageId,tenant,false);
		keyValue = propValues.getProperty(resourceKey);
		return keyValue;
	}
}
