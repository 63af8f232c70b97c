// Stand-in for the GC SDK's ad callback.
package com.gamecomb.gcframework.callback;

public interface GCADFrameworkCallback
{
	void onAdShown();

	void onRewarded();

	void onAdClicked();

	void onAdCompleted();

	void onAdVideoNoCompleteClosed();

	void onAdError(int code, String msg);
}
