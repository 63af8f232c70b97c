// Stand-in for the Marmalade engine's permission-result listener.
package com.cytelor.marmalade.event;

public interface RequestPermissionsResultListener
{
	void onRequestPermissionsResultEvent(RequestPermissionsResultEvent event);
}
