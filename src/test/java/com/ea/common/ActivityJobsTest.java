/*
 * Robolectric tests of the game activity as the native engine and the GC SDK see it: the hand-off
 * from the launcher, the init gate, duplicate launches, splash and logo overlays, deep links, the
 * install referrer, window focus and the old sound behaviour. Each test starts from Game.reset,
 * drives Main through Game.launch or an ActivityController, and wraps engine-side calls in
 * Game.engine. It then checks native calls with Engine.count and Engine.last, and SDK calls by
 * counting GcFramework log lines with sdk. GcChannelId selects a channel path and is cleared after
 * every test.
 */
package com.ea.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gamecomb.gcframework.GcFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest
{
	/**
	 * These are the immersive full-screen flags. Tests mask the decor visibility with FULL, so
	 * other bits the activity may set don't affect the comparison.
	 */
	static final int FULL = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	@Before
	public void setUp()
	{
		Game.reset();
	}

	@After
	public void tearDown()
	{
		// GcChannelId changes which init and sound paths the game takes, so a value left behind
		// would change the next test.
		System.clearProperty("GcChannelId");
	}

	/** How many calls the GC SDK logged whose log starts with text. */
	static long sdk(String text)
	{
		// This matches by prefix, so sdk("sdkOnActivityResult [7, -1]") also checks the logged
		// arguments, while sdk("sdkOnStart") would count any call whose log merely begins with
		// that text.
		return ShadowLog.getLogsForTag("GcFramework").stream().filter(l -> l.msg.startsWith(text)).count();
	}

	@Test
	public void launchStartsGameWithServiceReceiverGcInitSplashAndCallbacks() throws Exception
	{
		// The extra k=v is there to show that LaunchActivity passes the launcher intent's extras
		// on to Main.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("k", "v");
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
		Intent toMain = shadowOf(launch).getNextStartedActivity();
		// LaunchActivity finishes right after it starts getPackageName() + ".Main", which is
		// com.ea.common.Main under Robolectric.
		assertTrue(launch.isFinishing());
		assertEquals("com.ea.common.Main", toMain.getComponent().getClassName());
		assertEquals("v", toMain.getStringExtra("k"));
		// a launch without extras still goes on
		LaunchActivity bare = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// With no extras on the launch, the started intent has no bundle at all rather than an
		// empty one.
		assertNull(shadowOf(bare).getNextStartedActivity().getExtras());

		Main main = Game.launch(toMain).get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Creating Main both starts NetworkClientService and binds one connection to it, then puts
		// SplashActivity over the game.
		assertEquals(NetworkClientService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(1, app.getBoundServiceConnections().size());
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// 1 is the result once SDK init has succeeded, in contrast with 0 when init is never
		// answered and -1 while a listed channel waits for s3eGcSDKInitSDK.
		assertEquals(1, main.s3eGcSDKGetInitResoult());
		assertEquals(1, sdk("sdkInit"));
		// The service's status broadcast is turned into native_onFileRequestStatusUpdate. Extras
		// that are missing arrive as 0L and a trailing null. The receiver runs only once the main
		// looper is idled.
		main.sendBroadcast(new Intent("NetworkClientService_UpdateFileRequestStatus").putExtra("url", "u").putExtra("state", 2));
		shadowOf(getMainLooper()).idle();
		assertArrayEquals(new Object[] { "u", 2, 0L, 0L, 0L, null }, Engine.last("native_onFileRequestStatusUpdate"));
		// Each of create, start and resume reaches the SDK exactly once.
		assertEquals(List.of(1L, 1L, 1L), List.of(sdk("sdkOnCreate"), sdk("sdkOnStart"), sdk("sdkOnResume")));

		List<String> results = new ArrayList<>();
		// The callback joins request, result and extra into one string, so a single equality
		// checks all three; RESULT_OK is -1.
		main.registerActivityCallback((request, result, data) -> results.add(request + "/" + result + "/" + data.getStringExtra("r")));
		Intent pick = new Intent("pick");
		main.startActivityForResult(pick, 7);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("r", "x"));
		assertEquals(List.of("7/-1/x"), results);
		assertEquals(1, sdk("sdkOnActivityResult [7, -1]"));
		// Permission results are forwarded to the SDK too; the prefix pins request code 5.
		main.onRequestPermissionsResult(5, new String[] { "p" }, new int[] { 0 });
		assertEquals(1, sdk("sdkOnRequestPermissionsResult [5"));
	}

	@Test
	public void broughtToFrontFinishesAtOnceAndVivoLaunchIsMarked() throws Exception
	{
		// SDK init is set to succeed here, so any silence from the engine below can only come from
		// the brought-to-front path.
		GcFramework.getInstance().setAnswer("sdkInit", GcFramework.SUCCESS, Game.INIT_OK);
		Intent vivo = new Intent().putExtra("fromPackage", "com.vivo.game");
		// FLAG_ACTIVITY_BROUGHT_TO_FRONT makes this Main finish during create, before any engine
		// call can be raised.
		ActivityController<Main> front = Robolectric.buildActivity(Main.class, new Intent(vivo).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).create();
		Main gone = front.get();
		assertTrue(gone.isFinishing());
		gone.onWindowFocusChanged(true);
		Game.engine(() -> gone.s3eGcSDKShowAd("TestVivo", "p"));
		// Neither the focus change nor the ShowAd call of the finished instance reaches the
		// engine.
		assertEquals(0, Engine.count("native_onWindowFocusChanged") + Engine.count("native_onVivoCreateCallBack"));
		front.destroy();
		// Destroying this finishing duplicate must not kill the process; only destroying the real
		// game does, as the end of this test checks.
		assertFalse("the running game's process stays", ShadowProcess.wasKilled(Process.myPid()));

		// A normal launch carrying the same fromPackage extra reports native_onVivoCreateCallBack
		// once ShowAd runs.
		ActivityController<Main> c = Game.launch(vivo);
		assertFalse(c.get().isFinishing());
		Game.engine(() -> c.get().s3eGcSDKShowAd("TestVivo", "p"));
		assertEquals(1, Engine.count("native_onVivoCreateCallBack"));
		// Each new intent that carries the extra reports it again, so the count goes from 1 to 2.
		c.newIntent(new Intent(vivo));
		assertEquals(2, Engine.count("native_onVivoCreateCallBack"));
		c.destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void listedChannelWaitsForInitSdkCallOthersIgnoreIt() throws Exception
	{
		// With GcChannelId 1297 the test expects no sdkInit on create and an init result of -1
		// until the engine calls s3eGcSDKInitSDK.
		System.setProperty("GcChannelId", "1297");
		Main listed = Game.launch(null).get();
		assertEquals(0, sdk("sdkInit"));
		assertEquals(-1, listed.s3eGcSDKGetInitResoult());
		Game.engine(listed::s3eGcSDKInitSDK);
		assertEquals(1, listed.s3eGcSDKGetInitResoult());

		// Without the property, init happens on create and a later s3eGcSDKInitSDK adds no call.
		// That makes two sdkInit logs over both launches: one from each.
		System.clearProperty("GcChannelId");
		Main plain = Game.launch(null).get();
		Game.engine(plain::s3eGcSDKInitSDK);
		assertEquals(2, sdk("sdkInit"));
	}

	@Test
	public void nothingReachesEngineBeforeGcInitSucceeds() throws Exception
	{
		// A plain buildActivity with the SDK left unanswered keeps the init result at 0, the gated
		// state this test checks.
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main main = c.get();
		assertEquals(0, main.s3eGcSDKGetInitResoult());
		// Focus changes, an edit box that is typed into, confirmed and dismissed with back, and a
		// pause all take place, yet Engine records no call at all.
		c.windowFocusChanged(false).windowFocusChanged(true);
		Game.engine(() -> main.s3eShowEditText("a", 9, 0, 0, -1, 20, 0, false));
		EditBoxTest.edit(main).append("b");
		EditBoxTest.edit(main).onEditorAction(0);
		EditBoxTest.back(main, true);
		c.pause();
		assertEquals(List.of(), Engine.calls());
		// no pause splash either: the surface and the edit box only
		assertEquals(2, main.m_FrameLayout.getChildCount());
	}

	/**
	 * This checks the splash art shape shared by SplashActivity and the pause splash: a bitmap
	 * background and exactly two image children, each with a bitmap.
	 */
	static void assertArt(View art)
	{
		assertNotNull(((BitmapDrawable) art.getBackground()).getBitmap());
		ViewGroup group = (ViewGroup) art;
		assertEquals(2, group.getChildCount());
		for (int i = 0; i < 2; i++) assertNotNull(((BitmapDrawable) ((ImageView) group.getChildAt(i)).getDrawable()).getBitmap());
	}

	@Test
	public void splashShowsArtThenHandsBackAndPauseSplashCoversGame() throws Exception
	{
		ActivityController<Main> c = Game.launch(null);
		Main main = c.get();
		// The splash is built from the intent Main actually started, so it runs exactly as
		// launched.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertArt(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0));
		// SPLASH_MILLIS is 2000, so the splash is still open at 1900 ms and finishing once the
		// last 100 ms pass and the posted finish runs.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MILLIS - 100));
		assertFalse(splash.isFinishing());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());

		FrameLayout game = main.m_FrameLayout;
		// Pausing adds the pause splash as a second child over the surface; calling showSplash
		// again must not add a third.
		c.pause();
		assertEquals(2, game.getChildCount());
		assertArt(game.getChildAt(1));
		main.showSplash();
		assertEquals(2, game.getChildCount());
		// The splash is removed on resume only after the main looper runs, which leaves one child.
		c.resume();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, game.getChildCount());
	}

	@Test
	public void gcLogoShowsUntilTerminatedThenTellsEngine() throws Exception
	{
		Main main = Game.launch(null).get();
		FrameLayout game = main.m_FrameLayout;
		// Two s3eShowLogo calls still give a single white logo view above the surface.
		Game.engine(main::s3eShowLogo);
		Game.engine(main::s3eShowLogo);
		assertEquals(2, game.getChildCount());
		View logo = game.getChildAt(1);
		assertEquals(Color.WHITE, ((ColorDrawable) logo.getBackground()).getColor());
		// The engine hears nothing while the logo shows.
		assertEquals(0, Engine.count("native_onShowLogoCallback"));
		// terminateShowGCLogo removes the logo and sends native_onShowLogoCallback exactly once.
		Game.engine(main::terminateShowGCLogo);
		assertEquals(1, game.getChildCount());
		assertEquals(1, Engine.count("native_onShowLogoCallback"));
		Game.engine(main::s3eShowLogo);
		// A later show builds a new view rather than reusing the one it removed.
		assertNotSame(logo, game.getChildAt(1));
	}

	@Test
	public void surveyLinkOpensSurveyWithSynergyId() throws Exception
	{
		// The synergy id is set through the static s3eCustomURLSetSynergyId inside Game.engine,
		// reached by reflection.
		Game.engine(() -> ReflectionHelpers.callStaticMethod(CustomURLActivity.class, "s3eCustomURLSetSynergyId", ClassParameter.from(String.class, "S1")));
		Uri link = Uri.parse("eagame://x?survey=" + Uri.encode("https://s.example/q?id=3"));
		CustomURLActivity a = Robolectric.buildActivity(CustomURLActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://s.example/q?id=3&synergyId=S1", open.getDataString());

		// A link without a survey parameter opens nothing and logs an error tagged EAGame from
		// CustomURLActivity.onCreate.
		CustomURLActivity plain = Robolectric.buildActivity(CustomURLActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("eagame://x?id=3"))).setup().get();
		assertNull(shadowOf(plain).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag("EAGame").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.startsWith("CustomURLActivity.onCreate")));
	}

	@Test
	public void installReferrerIsKeptForTheEngine() throws Exception
	{
		Main main = Game.launch(null).get();
		// Before any broadcast, the engine receives ReferrerReceiver's default "".
		assertEquals("", Game.engine(main::s3eGetReferrer));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x"));
		// a broadcast without a referrer keeps the one kept
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		// Broadcast receivers run on the main looper, so it is idled before the stored value is
		// read back.
		shadowOf(getMainLooper()).idle();
		assertEquals("utm_source=x", Game.engine(main::s3eGetReferrer));
	}

	@Test
	public void focusReachesEngineAndOldSoundMutesSystemWhileInFront() throws Exception
	{
		ActivityController<Main> c = Game.launch(null);
		Main main = c.get();
		View decor = main.getWindow().getDecorView();
		// Focus is forwarded as its boolean. Regaining focus puts back the FULL flags that were
		// just cleared.
		c.windowFocusChanged(false);
		assertEquals(false, Engine.last("native_onWindowFocusChanged")[0]);
		decor.setSystemUiVisibility(0);
		c.windowFocusChanged(true);
		assertEquals(true, Engine.last("native_onWindowFocusChanged")[0]);
		assertEquals(FULL, decor.getSystemUiVisibility() & FULL);
		// the bars come back: full screen is put back
		decor.setSystemUiVisibility(0);
		// Dispatching a visibility change of 0 is how the test makes the bars reappear.
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(FULL, decor.getSystemUiVisibility() & FULL);

		AudioManager audio = main.getSystemService(AudioManager.class);
		// The system volume is 5 before the behaviour is enabled. The setting is kept as
		// enable_old_sound_bh in the "debug" preferences.
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
		Game.engine(() -> main.s3eSetOldSoundBehaviour(true));
		assertTrue(main.getSharedPreferences("debug", 0).getBoolean("enable_old_sound_bh", false));
		c.pause();
		c.resume();
		// While the game is in front the system stream is muted. Lowering it to 1 meanwhile
		// doesn't matter: pause unmutes and restores the 5 seen on resume.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 1, 0);
		c.pause();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
	}

	@Test
	public void oldSoundIsKeptAndSparesSilentRingerAndVivoSystemStream() throws Exception
	{
		// The flag is written to preferences before launch, so the launch alone must already mute.
		RuntimeEnvironment.getApplication().getSharedPreferences("debug", 0).edit().putBoolean("enable_old_sound_bh", true).commit();
		ActivityController<Main> c = Game.launch(null);
		Main main = c.get();
		AudioManager audio = main.getSystemService(AudioManager.class);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		c.pause();
		// When the ringer is silent at resume, nothing is muted, and pause leaves the ringer
		// silent.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		c.resume();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		c.pause();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		// With GcChannelId 1273 the system stream isn't muted, yet pause still restores the volume
		// seen at resume: 4, although it was set to 2 in between.
		System.setProperty("GcChannelId", "1273");
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 4, 0);
		c.resume();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
		c.pause();
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));

		System.clearProperty("GcChannelId");
		// Turning the behaviour off through the engine stops the muting and writes false to
		// preferences.
		Game.engine(() -> main.s3eSetOldSoundBehaviour(false));
		c.resume();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		assertFalse(main.getSharedPreferences("debug", 0).getBoolean("enable_old_sound_bh", true));
	}
}
