package com.ea.common;

import android.content.Intent;

/**
 * Receives the game activity's results; added through AndroidGcActivity.registerActivityCallback.
 */
public interface IActivityCallback
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
