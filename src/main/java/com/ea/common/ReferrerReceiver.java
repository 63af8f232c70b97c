/*
 * Stores the referrer extra of each broadcast it receives in the private SharedPreferences file
 * "referrer", and getReferrer reads that value back. A broadcast without the extra is logged and
 * leaves the stored value as it was.
 */
package com.ea.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the "referrer" extra of the install-referrer broadcast for s3eGetReferrer.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
	private static final String PREFERENCES = "referrer";
	private static final String KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getStringExtra(KEY_REFERRER);
		Logger.v("ReferrerReceiver.onReceive referrer='" + referrer + "'");
		if (referrer != null) {
			// apply changes the in-memory preferences at once and writes to disk later, so a
			// getReferrer call right after this already sees the new value.
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).apply();
		}
	}

	/**
	 * The kept referrer, or "" before any broadcast.
	 */
	public static String getReferrer(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REFERRER, "");
	}
}
