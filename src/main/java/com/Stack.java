package com;

import android.content.ContentResolver;
import android.provider.Settings;

public final class Stack
{
	/**
	 * Reads one secure system setting, such as ANDROID_ID or DEFAULT_INPUT_METHOD; null when unset.
	 */
	public static String secureGetString(ContentResolver resolver, String name)
	{
		return Settings.Secure.getString(resolver, name);
	}
}
