package com.ea.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the delete intent of NetworkClientService's download notification: once the user has
 * dismissed it, its updates stay off, as with the service's message 8.
 */
public class NetworkClientNotificationBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("notification_cancelled".equals(intent.getAction())) {
			Logger.i("NetworkClientNotificationBroadcastReceiver: notification dismissed");
			NetworkClientService.setNotificationUpdatesEnabled(false);
		}
	}
}
