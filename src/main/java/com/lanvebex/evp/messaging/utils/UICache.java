/*
 * Keeps per-tenant UI data in two shared static maps keyed by tenant, and clears a context's
 * tenant from both at once.
 */
package com.lanvebex.evp.messaging.utils;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

public final class UICache {
	public static ConcurrentHashMap<String, ConcurrentHashMap<String, Properties>> _tenantContent = new ConcurrentHashMap<>(
			8, 0.9f, 1);

	public static ConcurrentHashMap<String, HashMap<String, String[]>> _tenantPageNames = new ConcurrentHashMap<>(8,
			0.9f, 1);

	public static void clearTenantCache(Context ctx) {
		String sTenant = ctx.getTenant();
		// Null, blank or "null" tenants fall back to Tenant.GLOBALUSER.
		if (UIUtil.isNullOrEmpty(sTenant)) {
			sTenant = Tenant.GLOBALUSER;
		}
		_tenantContent.remove(sTenant);
		_tenantPageNames.remove(sTenant);
	}
}
