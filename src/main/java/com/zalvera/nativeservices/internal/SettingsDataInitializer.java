/*
 * Looks a text up as a string resource name in the app's own package and falls back to the text
 * itself.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;

public abstract class SettingsDataInitializer {
	/**
	 * @return the app's string resource named by the settings, else the text itself
	 */
	public static String getStringByResourceId(Context context, String name) {
		// getIdentifier gives 0 when no such resource exists, so "Hello" with no match returns
		// "Hello".
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : name;
	}
}
