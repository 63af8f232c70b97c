// Stand-in for the GC SDK (com.gamecomb.gcframework), a sign-in, ads and billing service that
// is not rebuilt here. It holds only the calls the project makes. Calls without a callback are
// only logged (tag "GcFramework"). A call with a callback is answered at once with the outcome
// that a run or test has set for that call through setAnswer; with none set, it answers as a
// service that can't be reached: onFailed, or onAdError for showAd. So sdkPayment answers unpaid
// unless a test's own call has set it.
package com.gamecomb.gcframework;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.gamecomb.gcframework.callback.GCADFrameworkCallback;
import com.gamecomb.gcframework.callback.GCFrameworkCallback;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GcFramework
{
	public static final String SUCCESS = "success";
	public static final String CANCEL = "cancel";
	public static final String FAILED = "failed";

	private static final String TAG = "GcFramework";
	private static final String UNREACHABLE = "{\"code\":-1,\"msg\":\"service unreachable\"}";
	private static final GcFramework sInstance = new GcFramework();

	private final Map<String, String[]> mAnswers = new ConcurrentHashMap<>();
	private GCFrameworkCallback mFloatLogoutCallback;
	private GCFrameworkCallback mFloatAccountChangeCallback;

	public static GcFramework getInstance()
	{
		return sInstance;
	}

	/**
	 * Sets the answer to the named call (its method name): SUCCESS, CANCEL or FAILED with the
	 * JSON that the callback gets. A null outcome takes the answer back.
	 */
	public void setAnswer(String call, String outcome, String json)
	{
		if (outcome == null) {
			mAnswers.remove(call);
		} else {
			mAnswers.put(call, new String[] { outcome, json });
		}
	}

	/** Takes back every answer set. */
	public void clearAnswers()
	{
		mAnswers.clear();
	}

	/** Fires the float window's logout, as the SDK's own screen would. */
	public void fireFloatLogout(String json)
	{
		if (mFloatLogoutCallback != null) mFloatLogoutCallback.onSuccess(json);
	}

	/** Fires the float window's account change, as the SDK's own screen would. */
	public void fireFloatAccountChange(String json)
	{
		if (mFloatAccountChangeCallback != null) mFloatAccountChangeCallback.onSuccess(json);
	}

	private void answer(String call, GCFrameworkCallback callback)
	{
		String[] answer = mAnswers.get(call);
		log(call, answer == null ? "unreachable" : answer[0]);
		if (answer == null) {
			callback.onFailed(UNREACHABLE);
		} else if (SUCCESS.equals(answer[0])) {
			callback.onSuccess(answer[1]);
		} else if (CANCEL.equals(answer[0])) {
			callback.onCancel(answer[1]);
		} else {
			callback.onFailed(answer[1]);
		}
	}

	private void log(String call, Object... args)
	{
		Log.i(TAG, call + " " + Arrays.deepToString(args));
	}

	/** The channel: the JVM system property GcChannelId, by default none of the listed channels. */
	public String sdkGetChannelId()
	{
		return System.getProperty("GcChannelId", "0");
	}

	public void sdkOnCreate(Activity activity) { log("sdkOnCreate"); }
	public void sdkOnNewIntent(Activity activity, Intent intent) { log("sdkOnNewIntent"); }
	public void sdkOnStart(Activity activity) { log("sdkOnStart"); }
	public void sdkOnRestart(Activity activity) { log("sdkOnRestart"); }
	public void sdkOnResume(Activity activity) { log("sdkOnResume"); }
	public void sdkOnPause(Activity activity) { log("sdkOnPause"); }
	public void sdkOnStop(Activity activity) { log("sdkOnStop"); }
	public void sdkOnDestroy(Activity activity) { log("sdkOnDestroy"); }

	public void sdkOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		log("sdkOnActivityResult", requestCode, resultCode);
	}

	public void sdkOnRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
	{
		log("sdkOnRequestPermissionsResult", requestCode, permissions);
	}

	public void sdkInit(Activity activity, String gameId, String gameVersion, int orientation, String language, GCFrameworkCallback callback)
	{
		answer("sdkInit", callback);
	}

	public void sdkGetServerList(Activity activity, GCFrameworkCallback callback)
	{
		answer("sdkGetServerList", callback);
	}

	public void sdkSetFloatLogoutCallback(GCFrameworkCallback callback)
	{
		mFloatLogoutCallback = callback;
	}

	public void sdkSetFloatAccountChangeCallback(GCFrameworkCallback callback)
	{
		mFloatAccountChangeCallback = callback;
	}

	public void sdkGameUpdate(Activity activity, GCFrameworkCallback callback)
	{
		answer("sdkGameUpdate", callback);
	}

	public void sdkLogin(Activity activity, String loginType, GCFrameworkCallback callback)
	{
		answer("sdkLogin", callback);
	}

	public void sdkLogout(Activity activity, String userData, GCFrameworkCallback callback)
	{
		answer("sdkLogout", callback);
	}

	public void sdkDeviceLogout(Activity activity, String userData, GCFrameworkCallback callback)
	{
		answer("sdkDeviceLogout", callback);
	}

	public void queryGift(Activity activity, String roleId, String serverId, String extra, GCFrameworkCallback callback)
	{
		answer("queryGift", callback);
	}

	public void sdkPayment(Activity activity, String payType, int amount, String productName, String productId,
			String cpData, String userData, GCFrameworkCallback callback)
	{
		answer("sdkPayment", callback);
	}

	/**
	 * SUCCESS: shown, rewarded, completed; CANCEL: shown, closed before the end; otherwise an
	 * error.
	 */
	public void showAd(Activity activity, String adType, String positionId, GCADFrameworkCallback callback)
	{
		String[] answer = mAnswers.get("showAd");
		log("showAd", adType, positionId, answer == null ? "unreachable" : answer[0]);
		if (answer != null && SUCCESS.equals(answer[0])) {
			callback.onAdShown();
			callback.onRewarded();
			callback.onAdCompleted();
		} else if (answer != null && CANCEL.equals(answer[0])) {
			callback.onAdShown();
			callback.onAdVideoNoCompleteClosed();
		} else {
			callback.onAdError(-1, answer == null ? UNREACHABLE : answer[1]);
		}
	}

	public void openForum(Activity activity) { log("openForum"); }
	public void userCenter(Activity activity) { log("userCenter"); }

	public void sdkDataEvent(String payType, String payStatus, String orderId, int paySum, int payAmount)
	{
		log("sdkDataEvent", payType, payStatus, orderId, paySum, payAmount);
	}

	public void sdkGameRoleLogin(String data) { log("sdkGameRoleLogin", data); }

	public void sdkFlushGameUserInfo(String type, String data) { log("sdkFlushGameUserInfo", type, data); }

	public void simcityEvent(Activity activity, String p0, String playerId, String p1, String p2, String p3, String p4,
			String sellId, String p5, String p6, String p7, String p8, String p9, String p10, String hwId,
			String p11, String p12, String eventCount, JSONArray events, int vipLevel, String roleName)
	{
		log("simcityEvent", playerId, sellId, hwId, eventCount, events.length(), vipLevel, roleName);
	}

	public void simcityArchiv(Activity activity, String uid, String playerId, long virtualCurrency, int level, int vipLevel)
	{
		log("simcityArchiv", uid, playerId, virtualCurrency, level, vipLevel);
	}
}
