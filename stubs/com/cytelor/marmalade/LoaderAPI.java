// Stand-in for the Marmalade engine's LoaderAPI: the activity, the engine's settings, the key
// listener stack and the activity-result and permission-result listeners.
package com.cytelor.marmalade;

import android.view.View;

import com.cytelor.marmalade.event.ActivityResultEvent;
import com.cytelor.marmalade.event.ActivityResultListener;
import com.cytelor.marmalade.event.RequestPermissionsResultEvent;
import com.cytelor.marmalade.event.RequestPermissionsResultListener;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoaderAPI
{
	private static final Deque<View.OnKeyListener> s_KeyListeners = new ArrayDeque<>();
	private static final List<ActivityResultListener> s_ActivityResultListeners = new CopyOnWriteArrayList<>();
	private static final List<RequestPermissionsResultListener> s_PermissionsListeners = new CopyOnWriteArrayList<>();

	public static LoaderActivity getActivity()
	{
		return LoaderActivity.m_Activity;
	}

	/**
	 * An engine setting: the JVM system property of that name when it is set, else the default.
	 */
	public static int s3eConfigGet(String name, int defaultValue)
	{
		return Integer.getInteger(name, defaultValue);
	}

	public static synchronized void pushKeyListener(View.OnKeyListener listener)
	{
		s_KeyListeners.push(listener);
	}

	public static synchronized void popKeyListener()
	{
		s_KeyListeners.poll();
	}

	static synchronized View.OnKeyListener topKeyListener()
	{
		return s_KeyListeners.peek();
	}

	/** The engine thread waits this long. */
	public static void s3eDeviceYield(int ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void addActivityResultListener(ActivityResultListener listener)
	{
		s_ActivityResultListeners.add(listener);
	}

	public static void addRequestPermissionsResultListener(RequestPermissionsResultListener listener)
	{
		s_PermissionsListeners.add(listener);
	}

	public static void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener)
	{
		s_PermissionsListeners.remove(listener);
	}

	static void dispatch(ActivityResultEvent event)
	{
		for (ActivityResultListener listener : s_ActivityResultListeners) {
			listener.onActivityResultEvent(event);
		}
	}

	static void dispatch(RequestPermissionsResultEvent event)
	{
		for (RequestPermissionsResultListener listener : s_PermissionsListeners) {
			listener.onRequestPermissionsResultEvent(event);
		}
	}
}
