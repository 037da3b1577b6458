/*
 * Checks the order of text lookup in EnoviaResourceBundle. The tenant's page for the asked locale
 * comes first, then the English page, then the bundle itself, and last the key is answered as
 * given. Tenant.getConfigProperty falls back to a second key read from a page. Pages stay cached
 * per tenant until UICache.clearTenantCache is called.
 */
package com.lanvebex.evp.messaging.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;

class EnoviaResourceBundleTest {
	private static final String BUNDLE = "emxEventPublishStringResource";

	@Test
	void tenantPagesComeBeforeTheBundleAndAreCachedUntilCleared(@TempDir Path pages) throws Exception {
		Files.write(pages.resolve(BUNDLE + "_fr.properties"), "emxEventPublish.NoTenantInfo=\"Pas de tenant\"\n".getBytes());
		Files.write(pages.resolve(BUNDLE + "_en.properties"), "emxEventPublish.InputStreamNull=\"English page\"\n".getBytes());
		Files.write(pages.resolve("emxEventPublish.properties"), "evp.fallback=from page\n".getBytes());
		// Clearing the cache before any lookup keeps pages cached by earlier tests from answering.
		Context context = new MessagePublishUtil().getGlobalUser();
		System.setProperty("stubs.pages", pages.toString());
		try {
			UICache.clearTenantCache(context);
			assertEquals("\"Pas de tenant\"", EnoviaResourceBundle.getProperty(context, BUNDLE, Locale.FRENCH, "emxEventPublish.NoTenantInfo"));
			assertEquals("\"English page\"", EnoviaResourceBundle.getProperty(context, BUNDLE, Locale.FRENCH, "emxEventPublish.InputStreamNull"));
			// Neither page holds this key, so the text comes from the bundle itself, quotes
			// included.
			assertEquals("\"The tenant is not valid.\"", EnoviaResourceBundle.getProperty(context, BUNDLE, Locale.FRENCH, "emxEventPublish.InValidTenant"));
			assertEquals("emxEventPublish.Unknown", EnoviaResourceBundle.getProperty(context, BUNDLE, Locale.FRENCH, "emxEventPublish.Unknown"));
			// evp.missing is in no page, so the answer is the value of evp.fallback from the page
			// emxEventPublish.properties.
			assertEquals("from page", Tenant.getConfigProperty(context, "globalUser", "globalUser", "evp.missing", "evp.fallback"));

			Files.write(pages.resolve(BUNDLE + "_fr.properties"), "emxEventPublish.NoTenantInfo=\"Aucun tenant\"\n".getBytes());
			// The French page was rewritten on disk, yet the old text still comes back from the
			// cache.
			assertEquals("\"Pas de tenant\"", EnoviaResourceBundle.getProperty(context, BUNDLE, Locale.FRENCH, "emxEventPublish.NoTenantInfo"));
			UICache.clearTenantCache(context);
			assertEquals("\"Aucun tenant\"", EnoviaResourceBundle.getProperty(context, BUNDLE, Locale.FRENCH, "emxEventPublish.NoTenantInfo"));
		} finally {
			System.clearProperty("stubs.pages");
			// Clears again so later tests do not get these temporary pages from the cache.
			UICache.clearTenantCache(context);
		}
	}
}
