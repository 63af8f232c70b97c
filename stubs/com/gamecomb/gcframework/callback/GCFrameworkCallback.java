// Stand-in for the GC SDK's result callback.
package com.gamecomb.gcframework.callback;

public interface GCFrameworkCallback
{
	void onSuccess(String json);

	void onCancel(String json);

	void onFailed(String json);
}
