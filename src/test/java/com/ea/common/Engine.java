/*
 * Records every native callback the game's Java classes make, so tests can check what would reach
 * the engine. Robolectric shadows replace the natives of AndroidGcActivity, s3eCommon, s3eWebView,
 * s3eHTProtect and the billing class. Each replacement appends its name and arguments to one
 * shared list, which the static query methods read. Every access takes the class lock because
 * callbacks come from worker threads as well as the main looper. The list lasts as long as the
 * JVM, so a test clears it (Game.reset does) before relying on counts.
 */
package com.ea.common;

import com.cytelor.marmalade.s3eAndroidGameCombBilling.s3eAndroidGameCombBilling;
import com.cytelor.marmalade.s3eAndroidGameCombBilling.s3eAndroidGameCombBilling.S3EBillingPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's native side for runs and tests: a shadow of each class that holds natives
 * receives every native call and records it with its arguments.
 */
public final class Engine
{
	/**
	 * Calls in the order they were recorded; element 0 of each entry is the call name and the rest
	 * are its arguments.
	 */
	private static final List<Object[]> sCalls = new ArrayList<>();

	/**
	 * Stores the varargs array itself; each shadow builds a fresh one per call, so no two entries
	 * share an array.
	 */
	static synchronized void record(Object... nameAndArgs)
	{
		sCalls.add(nameAndArgs);
	}

	public static synchronized void clear()
	{
		sCalls.clear();
	}

	/** Every call made so far, each as its name followed by its arguments. */
	public static synchronized List<Object[]> calls()
	{
		// Returns a copy, so callers can iterate while worker threads keep recording.
		return new ArrayList<>(sCalls);
	}

	/** The arguments of the last call of that name, or null when there was none. */
	public static synchronized Object[] last(String name)
	{
		// Scans from the end so the newest match wins. The name is stripped off, so a call with no
		// arguments gives an empty array, which tells it apart from null for no call at all.
		for (int i = sCalls.size() - 1; i >= 0; i--) {
			if (sCalls.get(i)[0].equals(name)) {
				Object[] call = sCalls.get(i);
				Object[] args = new Object[call.length - 1];
				System.arraycopy(call, 1, args, 0, args.length);
				return args;
			}
		}
		return null;
	}

	/**
	 * Counts the recorded calls with that name; 0 when there are none.
	 */
	public static synchronized int count(String name)
	{
		int n = 0;
		for (Object[] call : sCalls) if (call[0].equals(name)) n++;
		return n;
	}

	/**
	 * Extends ShadowActivity so the activity keeps Robolectric's usual shadow behaviour while its
	 * static natives record instead of calling into the engine.
	 */
	@Implements(AndroidGcActivity.class)
	public static class GcActivityNatives extends ShadowActivity
	{
		@Implementation protected static void native_onQueryGiftCallBack(String gift) { record("native_onQueryGiftCallBack", gift); }
		@Implementation protected static void native_onEditTextBecameInactive(boolean keyboardClosed) { record("native_onEditTextBecameInactive", keyboardClosed); }
		@Implementation protected static void native_onEditTextPressedDone() { record("native_onEditTextPressedDone"); }
		@Implementation protected static void native_onWindowFocusChanged(boolean hasFocus) { record("native_onWindowFocusChanged", hasFocus); }
		@Implementation protected static void native_onSdkAdsCallBack(int event) { record("native_onSdkAdsCallBack", event); }
		@Implementation protected static void native_onVivoCreateCallBack() { record("native_onVivoCreateCallBack"); }
		@Implementation protected static void native_onExitGame(int code) { record("native_onExitGame", code); }
		@Implementation protected static void native_onGCSDKLoginSucceed(String ageInfo, String a0, String a1, String a2, String a3, String a4) { record("native_onGCSDKLoginSucceed", ageInfo, a0, a1, a2, a3, a4); }
		@Implementation protected static void native_onGCSDKLogoutSucceed() { record("native_onGCSDKLogoutSucceed"); }
		@Implementation protected static void native_updateEditText(String text, int cursor) { record("native_updateEditText", text, cursor); }
		@Implementation protected static void native_onFileRequestStatusUpdate(String url, int state, long expected, long received, long offset, String eTag) { record("native_onFileRequestStatusUpdate", url, state, expected, received, offset, eTag); }
		@Implementation protected static void native_onShowLogoCallback() { record("native_onShowLogoCallback"); }
	}

	@Implements(s3eCommon.class)
	public static class CommonNatives
	{
		@Implementation protected static void native_licenseResult(int result) { record("native_licenseResult", result); }
		@Implementation protected static void native_notificationPermissionResult(boolean granted) { record("native_notificationPermissionResult", granted); }
		@Implementation protected static void native_screenshotSaved(String name) { record("native_screenshotSaved", name); }
		@Implementation protected static void native_screenshotShared(String app) { record("native_screenshotShared", app); }
	}

	/**
	 * These callbacks are instance methods; the loading and loaded ones answer false after
	 * recording.
	 */
	@Implements(s3eWebView.class)
	public static class WebViewNatives
	{
		@Implementation protected void s3eWebViewClosed(int handle, String url) { record("s3eWebViewClosed", handle, url); }
		@Implementation protected boolean s3eWebViewLoading(int handle, String url) { record("s3eWebViewLoading", handle, url); return false; }
		@Implementation protected boolean s3eWebViewLoaded(int handle, String url) { record("s3eWebViewLoaded", handle, url); return false; }
		@Implementation protected void s3eWebViewFailed(int handle, String url) { record("s3eWebViewFailed", handle, url); }
		@Implementation protected void s3eWebViewExec(int handle, String str) { record("s3eWebViewExec", handle, str); }
	}

	/**
	 * Bound by class name because the class sits in the default package, which code in a named
	 * package cannot refer to by class literal.
	 */
	@Implements(className = "s3eHTProtect")
	public static class HTProtectNatives
	{
		@Implementation protected static void native_onSdkHTInitCallBack(boolean success, int code, String msg) { record("native_onSdkHTInitCallBack", success, code, msg); }
		@Implementation protected static void native_onSdkHTGetTokenCallBack(String token, int code) { record("native_onSdkHTGetTokenCallBack", token, code); }
	}

	/**
	 * The purchase objects are stored by reference as passed.
	 */
	@Implements(s3eAndroidGameCombBilling.class)
	public static class BillingNatives
	{
		@Implementation protected static void native_PURCHASE_CALLBACK(int status, String message, S3EBillingPurchase purchase) { record("native_PURCHASE_CALLBACK", status, message, purchase); }
		@Implementation protected static void native_RESTORE_CALLBACK(int status, String message, S3EBillingPurchase[] purchases) { record("native_RESTORE_CALLBACK", status, message, purchases); }
	}
}
