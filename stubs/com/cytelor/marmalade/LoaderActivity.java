// Stand-in for the Java layer of the Marmalade engine's loader (com.cytelor.marmalade), which
// the game activity extends. It holds only what the project calls; the engine itself is not here.
package com.cytelor.marmalade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cytelor.marmalade.event.ActivityResultEvent;
import com.cytelor.marmalade.event.RequestPermissionsResultEvent;

public class LoaderActivity extends Activity
{
	public static LoaderActivity m_Activity;

	/** The content view; it holds m_View, the game's surface. */
	public FrameLayout m_FrameLayout;
	public View m_View;

	private final LoaderThread m_LoaderThread = new LoaderThread();
	private boolean m_LockedForSuspend;
	private boolean m_IgnoreFocusLoss;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;
		m_View = new View(this);
		m_View.setFocusable(true);
		m_View.setFocusableInTouchMode(true);
		m_FrameLayout = new FrameLayout(this);
		m_FrameLayout.addView(m_View);
		setContentView(m_FrameLayout);
	}

	public LoaderThread LoaderThread()
	{
		return m_LoaderThread;
	}

	/** Asks the engine to keep its thread suspended until it has started. */
	public void setLockedForSuspend()
	{
		m_LockedForSuspend = true;
	}

	/** While set, the engine does not pause when an SDK screen takes the focus. */
	public void setIgnoreFocusLoss(boolean ignore)
	{
		m_IgnoreFocusLoss = ignore;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		View.OnKeyListener listener = LoaderAPI.topKeyListener();
		if (listener != null && listener.onKey(m_View, keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		LoaderAPI.dispatch(new ActivityResultEvent(requestCode, resultCode, data));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LoaderAPI.dispatch(new RequestPermissionsResultEvent(requestCode, permissions, grantResults));
	}
}
