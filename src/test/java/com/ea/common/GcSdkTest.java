/*
 * Checks how Main talks to the GcFramework SDK: init, login and logout, ads, gift queries, exit,
 * forum, update, server info and data events, and what each answer becomes for the engine. Each
 * test resets the shared state and sets answers per SDK method name with gc.setAnswer, then makes
 * its calls on an engine thread through Game.engine. Results are read in three places: the engine
 * natives recorded by Engine, the getters on Main, and the GcFramework log tag, where each SDK
 * call appears as its name and argument list. Dialogs that force a retry or an exit are answered
 * with clickOk.
 */
package com.ea.common;

import static com.gamecomb.gcframework.GcFramework.CANCEL;
import static com.gamecomb.gcframework.GcFramework.FAILED;
import static com.gamecomb.gcframework.GcFramework.SUCCESS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.gamecomb.gcframework.GcFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcSdkTest
{
	/**
	 * The singleton Main also uses, so answers set here are what Main's calls receive.
	 */
	private final GcFramework gc = GcFramework.getInstance();

	@Before public void setUp() { Game.reset(); }
	/**
	 * The channel id is a JVM-wide system property, so it is cleared to keep it away from later
	 * tests.
	 */
	@After public void tearDown() { System.clearProperty("GcChannelId"); }

	/**
	 * SDK calls logged under the GcFramework tag, oldest first, each written like "openForum []".
	 */
	private static List<String> sdk()
	{
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GcFramework")) calls.add(item.msg);
		return calls;
	}

	/**
	 * Codes of every native_onSdkAdsCallBack in order, so a test can compare the whole sequence of
	 * ad events.
	 */
	private static List<Object> ads()
	{
		List<Object> codes = new ArrayList<>();
		for (Object[] c : Engine.calls()) if (c[0].equals("native_onSdkAdsCallBack")) codes.add(c[1]);
		return codes;
	}

	/**
	 * Asserts that the newest alert dialog is showing and cannot be cancelled, presses its
	 * positive button, then idles the main looper so the button's follow-up runs before the caller
	 * checks.
	 */
	private static void clickOk()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertFalse(shadowOf(d).isCancelable());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gameTalksToGcSdk() throws Exception
	{
		Main a = Game.start();
		// With no channel property set, init already ran during start with the success answer from
		// Game.launch, so the result is 1.
		assertEquals(1, a.s3eGcSDKGetInitResoult());
		gc.setAnswer("sdkLogin", SUCCESS, "{'data':{'channelOpenId':'open1','oldUserId':'old1','extra1':'x1',"
				+ "'userCreateTime':1700000000,'channelType':'qq','age':'18','qiweiSwitch':'1','qiweiImageUrl':'url'}}");
		gc.setAnswer("showAd", SUCCESS, null);
		gc.setAnswer("sdkDeviceLogout", SUCCESS, "{}");
		gc.setAnswer("sdkLogout", SUCCESS, "{}");
		gc.setAnswer("queryGift", SUCCESS, "{'data':'gift7'}");
		Game.engine(() -> {
			a.s3eGcSDKLogin();
			a.s3eGcSDKShowAd("video", "pos1");
			a.s3eQueryGift("role", "server", "");
			a.s3eSimCityEvent(new String[13], 'A', 'B', "[]", 1, "mayor", "p1");
			a.s3eGcSDKOpenExit();
			a.s3eGcSDKOpenForum();
			a.s3eGcsdkGameUpdate();
		});
		// The first argument joins age, qiweiSwitch and qiweiImageUrl with '|', giving "18|1|url";
		// then come the open id, old user id, extra1, the creation time as text and the channel
		// type.
		assertArrayEquals(new Object[] { "18|1|url", "open1", "old1", "x1", "1700000000", "qq" }, Engine.last("native_onGCSDKLoginSucceed"));
		assertEquals(1, a.s3eGcSDKGetLoginStatus());
		// One successful showAd gives ad events 3, 9 and 4, in that order.
		assertEquals(List.of(3, 9, 4), ads());
		assertArrayEquals(new Object[] { "gift7" }, Engine.last("native_onQueryGiftCallBack"));
		assertArrayEquals(new Object[] { 1 }, Engine.last("native_onExitGame"));
		Game.engine(a::s3eGcSDKLogout);
		assertEquals(1, Engine.count("native_onGCSDKLogoutSucceed"));
		assertEquals(0, a.s3eGcSDKGetLoginStatus());
		// openForum is logged with no arguments and sdkGameUpdate with the single argument
		// "unreachable".
		assertTrue(sdk().containsAll(List.of("openForum []", "sdkGameUpdate [unreachable]")));
		// The 13-entry params array never reaches the SDK as simcityEvent, and the reported exit
		// leaves the activity running.
		assertTrue(sdk().stream().noneMatch(s -> s.startsWith("simcityEvent")));
		assertFalse(a.isFinishing());
	}

	@Test
	public void loginReplyMissingFieldsStayEmpty() throws Exception
	{
		Main a = Game.start();
		gc.setAnswer("sdkLogin", SUCCESS, "{'data':{'channelOpenId':'open1','qiweiSwitch':'0'}}");
		Game.engine(a::s3eGcSDKLogin);
		// Missing fields turn into empty strings: age is empty before "|0". With no data object at
		// all, even the separator and the switch are gone, so all six are empty.
		assertArrayEquals(new Object[] { "|0", "open1", "", "", "", "" }, Engine.last("native_onGCSDKLoginSucceed"));
		gc.setAnswer("sdkLogin", SUCCESS, "{'code':0}");
		Game.engine(a::s3eGcSDKLogin);
		assertArrayEquals(new Object[] { "", "", "", "", "", "" }, Engine.last("native_onGCSDKLoginSucceed"));
	}

	@Test
	public void loginCancelOrFailureMustLoginAgain() throws Exception
	{
		Main a = Game.start();
		// A cancelled login reports nothing to the engine and shows a dialog; its OK button
		// retries the login with whatever answer is set by then.
		gc.setAnswer("sdkLogin", CANCEL, "{}");
		Game.engine(a::s3eGcSDKLogin);
		assertNull(Engine.last("native_onGCSDKLoginSucceed"));
		// With no answer the retry fails: status stays -1 and the next clickOk finds a new dialog
		// showing.
		gc.setAnswer("sdkLogin", null, null);
		clickOk();
		assertEquals(-1, a.s3eGcSDKGetLoginStatus());
		gc.setAnswer("sdkLogin", SUCCESS, "{}");
		clickOk();
		assertEquals(1, Engine.count("native_onGCSDKLoginSucceed"));
		assertEquals(1, a.s3eGcSDKGetLoginStatus());
	}

	@Test
	public void listedChannelInitWaitsForEngineAndSetsGetters() throws Exception
	{
		// With this channel id set before start, init is not run at launch and the result stays -1
		// until the engine calls s3eGcSDKInitSDK.
		System.setProperty("GcChannelId", "1297");
		Main a = Game.start();
		assertEquals(-1, a.s3eGcSDKGetInitResoult());
		gc.setAnswer("sdkInit", CANCEL, "{}");
		Game.engine(a::s3eGcSDKInitSDK);
		assertEquals(0, a.s3eGcSDKGetInitResoult());
		// The test expects "unknown-0" after a cancelled init and "unknown-1" after a successful
		// one.
		assertEquals("unknown-0", a.s3eGcSDKGetInitData());
		gc.setAnswer("sdkInit", SUCCESS, "{'data':{'isOfficial':2}}");
		Game.engine(() -> { a.s3eGcSDKInitSDK(); a.s3eUserCenter(); });
		assertEquals(1, a.s3eGcSDKGetInitResoult());
		assertEquals("unknown-1", a.s3eGcSDKGetInitData());
		// isOfficial 2 reads as not official; the later answer with 1 reads as official.
		assertFalse(a.s3eIsOfficial());
		gc.setAnswer("sdkInit", SUCCESS, "{'data':{'isOfficial':1}}");
		Game.engine(() -> { a.s3eGcSDKInitSDK(); a.s3eUserCenter(); });
		assertTrue(a.s3eGcSDKGetIsOfficial());
		// Only one of the two s3eUserCenter calls reaches the SDK.
		assertEquals(1, sdk().stream().filter(s -> s.startsWith("userCenter")).count());
	}

	@Test
	public void serverInfoStatusAndUrls() throws Exception
	{
		System.setProperty("GcChannelId", "1324");
		Main a = Game.start();
		// Server info status starts at -1. The server list answer sets it to 1 on success, 2 on
		// cancel and 3 on failure, and a failed fetch keeps the URLs from the earlier success.
		assertEquals(-1, a.s3eGcSDKGetInitServerInfo());
		gc.setAnswer("sdkGetServerList", SUCCESS,
				"{'data':{'GameConfigInfo':{'UpdateUrl':'http://u','NoticeUrl':'http://n','IsSdkGameUpate':1}}}");
		Game.engine(a::s3eGcSDKInitSDK);
		assertEquals(1, a.s3eGcSDKGetInitServerInfo());
		assertEquals("http://u", a.s3eGcSDKGetUpdateUrl());
		assertEquals("http://n", a.s3eGcSDKGetNoticeUrl());
		assertEquals(1, a.s3eGcSDKGetIsSdkGameUpate());
		gc.setAnswer("sdkGetServerList", CANCEL, "{}");
		Game.engine(a::s3eGcSDKInitSDK);
		assertEquals(2, a.s3eGcSDKGetInitServerInfo());
		gc.setAnswer("sdkGetServerList", FAILED, "{}");
		Game.engine(a::s3eGcSDKInitSDK);
		assertEquals(3, a.s3eGcSDKGetInitServerInfo());
		assertEquals("http://u", a.s3eGcSDKGetUpdateUrl());
	}

	@Test
	public void adEndingsAndTestVivo() throws Exception
	{
		Main a = Game.start();
		// A cancelled ad gives events 3 then 4. The two calls below with no answer add only one
		// more 4 between them, and the TestVivo position does not fire
		// native_onVivoCreateCallBack.
		gc.setAnswer("showAd", CANCEL, null);
		Game.engine(() -> a.s3eGcSDKShowAd("video", "pos1"));
		assertEquals(List.of(3, 4), ads());
		gc.setAnswer("showAd", null, null);
		Game.engine(() -> { a.s3eGcSDKShowAd("video", "pos1"); a.s3eGcSDKShowAd("video", "TestVivo"); });
		assertEquals(List.of(3, 4, 4), ads());
		assertEquals(0, Engine.count("native_onVivoCreateCallBack"));
		Game.reset();
		gc.setAnswer("sdkInit", SUCCESS, Game.INIT_OK);
		// Launched with a fromPackage extra, the activity still doesn't fire the callback when it
		// is created; showing ad type TestVivo then fires it once.
		Main vivo = Robolectric.buildActivity(Main.class, new Intent().putExtra("fromPackage", "com.vivo.game")).setup().get();
		assertEquals(0, Engine.count("native_onVivoCreateCallBack"));
		Game.engine(() -> vivo.s3eGcSDKShowAd("TestVivo", "pos1"));
		assertEquals(1, Engine.count("native_onVivoCreateCallBack"));
		// Of the four ad calls in this test, only two reach the SDK log.
		assertEquals(2, sdk().stream().filter(s -> s.startsWith("showAd")).count());
	}

	@Test
	public void exitAnswersZeroUnlessSucceeded() throws Exception
	{
		Main a = Game.start();
		// The exit report is 0 for a cancelled device logout and also when there is no answer; the
		// success case in gameTalksToGcSdk reports 1.
		gc.setAnswer("sdkDeviceLogout", CANCEL, "{}");
		Game.engine(a::s3eGcSDKOpenExit);
		assertArrayEquals(new Object[] { 0 }, Engine.last("native_onExitGame"));
		gc.setAnswer("sdkDeviceLogout", null, null);
		Game.engine(a::s3eGcSDKOpenExit);
		assertEquals(2, Engine.count("native_onExitGame"));
		assertArrayEquals(new Object[] { 0 }, Engine.last("native_onExitGame"));
	}

	@Test
	public void reportsGiftsAndSimcityEvents() throws Exception
	{
		Main a = Game.start();
		gc.setAnswer("queryGift", SUCCESS, "{'code':0}");
		// s3eSimCityEvent writes into the array it is given. For the 14-entry array, index 13 is
		// set to the number of objects in the JSON list, "2" for "[{},{}]"; the 15-entry array is
		// not passed on to the SDK.
		String[] p = new String[14], longer = new String[15];
		Game.engine(() -> {
			a.s3eQueryGift("role", "server", "");
			a.s3eSimCityEvent(p, 'A', 'B', "[{},{}]", 3, "mayor", "p1");
			a.s3eSimCityEvent(longer, 'A', 'B', "[{}]", 3, "mayor", "p1");
			a.s3eSubmitExtendData("login", "{\"role\":1}");
			a.s3eSubmitExtendData("levelup", "{\"role\":2}");
		});
		Game.engine(() -> a.s3eGcSdkDataEvent("DEFAULT", "paid", "o1", 6, 1));
		// A gift answer with no data does not call native_onQueryGiftCallBack.
		assertEquals(0, Engine.count("native_onQueryGiftCallBack"));
		assertEquals("2", p[13]);
		// The chars 'A' and 'B' reach the SDK as 65 and 66. Extend data of type "login" goes to
		// sdkGameRoleLogin with only the JSON, and "levelup" goes to sdkFlushGameUserInfo with
		// both type and JSON.
		assertEquals(List.of("simcityEvent [p1, 65, 66, 2, 2, 3, mayor]", "sdkGameRoleLogin [{\"role\":1}]",
				"sdkFlushGameUserInfo [levelup, {\"role\":2}]", "sdkDataEvent [DEFAULT, paid, o1, 6, 1]"),
				sdk().subList(sdk().size() - 4, sdk().size()));
		// The JSON last sent through s3eSubmitExtendData is kept and returned here.
		assertEquals("{\"role\":2}", a.s3eGcSDKGetLastestJsonUserData());
	}

	@Test
	public void floatLogoutAndAccountChangeExitGame() throws Exception
	{
		Game.start();
		// A logout from the float window only shows a dialog; exit is reported as 1 once its OK is
		// pressed, and an account change goes the same way.
		gc.fireFloatLogout("{}");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Engine.last("native_onExitGame"));
		clickOk();
		assertArrayEquals(new Object[] { 1 }, Engine.last("native_onExitGame"));
		gc.fireFloatAccountChange("{}");
		clickOk();
		assertEquals(2, Engine.count("native_onExitGame"));
	}
}
