// Stand-in for the Marmalade engine's activity-result listener.
package com.cytelor.marmalade.event;

public interface ActivityResultListener
{
	void onActivityResultEvent(ActivityResultEvent event);
}
