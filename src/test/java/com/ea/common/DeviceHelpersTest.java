/*
 * Checks, under Robolectric, the device helpers the engine calls on Main: clipboard, toast, view
 * and install intents, moving the task back, settings screens, resource and version lookups, free
 * disk space, external storage state and two system settings. Main comes from Game.start, which
 * resets the shared static state first. Calls the engine would make run through Game.engine on
 * their own thread while the main looper is idled, so work the helpers post to the main thread is
 * done before the asserts read the shadows.
 */
package com.ea.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest
{
	/**
	 * Main under test, created again before each test; its shadow is read for started activities
	 * and task state.
	 */
	private Main a;

	@Before public void setUp() { a = Game.start(); }

	/**
	 * Takes the next intent from the shadow's queue of started activities and removes it, or gives
	 * null when the queue is empty.
	 */
	private Intent started() { return shadowOf(a).getNextStartedActivity(); }

	@Test
	public void helpersServeTheEngine() throws Exception
	{
		// Drops intents queued while Main was being started, so only starts made by the helpers
		// below are checked.
		shadowOf(a).clearNextStartedActivities();
		// Filled inside the engine call and read after it: index 0 gets the id for a drawable that
		// exists, index 1 the id for one that doesn't, which is expected to be 0.
		int[] ids = new int[2];
		Game.engine(() -> {
			a.s3eClipboard("code-42");
			a.shotToast("saved");
			a.openUriView("https://example.com/news");
			a.s3eInstallApk("update.apk");
			a.minimizeApp();
			a.openDeviceSettings(0);
			ids[0] = AndroidGcActivity.getResourceId(a, "R.drawable.pn_icon");
			ids[1] = AndroidGcActivity.getResourceId(a, "R.drawable.no_such_icon");
		});
		ClipboardManager cm = a.getSystemService(ClipboardManager.class);
		assertEquals("code-42", cm.getPrimaryClip().getItemAt(0).getText().toString());
		// The toast is posted from the engine thread and may land late, so the looper is idled up
		// to 200 times, 5 ms apart (about a second), until one shows.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		Intent apk = started();
		assertEquals("application/vnd.android.package-archive", apk.getType());
		// The install intent is expected to point at downloads/update.apk under the external cache
		// directory, not at the bare name passed in.
		assertEquals(new File(a.getExternalCacheDir(), "downloads/update.apk").getPath(), apk.getData().getPath());
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/news"), view.getData());
		// Only two activities were started: in this run minimizeApp and openDeviceSettings(0)
		// start none.
		assertNull(started());
		// minimizeApp is expected to move the task to the back.
		assertTrue(shadowOf(a).isTaskMovedToBack());
		assertEquals(R.drawable.pn_icon, ids[0]);
		assertEquals(0, ids[1]);
		assertEquals("1.0", AndroidGcActivity.getAppVersionName(a));
	}

	@Test
	public void installPackPathIsTheInstallPackSplit()
	{
		// With no split APKs the path is empty.
		assertEquals("", a.s3eGetInstallPackPath());
		String[] splits = { "/data/app/base_Assets.apk", "/data/app/base_InstallPack.apk" };
		// The package info now holds this very array, so the change to splits[1] below reaches it
		// without a second assignment.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.splitSourceDirs = splits;
		assertEquals(splits[1], a.s3eGetInstallPackPath());
		// A name with text after the InstallPack.apk suffix no longer matches, so the path is
		// empty again.
		splits[1] = "/data/app/base_InstallPack.apk.tmp";
		assertEquals("", a.s3eGetInstallPackPath());
	}

	@Test
	public void deviceSettingsByType() throws Exception
	{
		shadowOf(a).clearNextStartedActivities();
		Game.engine(() -> { a.openDeviceSettings(1); a.openDeviceSettings(2); a.openDeviceSettings(3); });
		assertEquals(Settings.ACTION_ADD_ACCOUNT, started().getAction());
		Intent details = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals(Uri.parse("package:com.ea.common"), details.getData());
		assertNull(started());
	}

	@Test
	public void storageFacts()
	{
		// Registers 1000 blocks in total, 300 free and 250 available for the data directory; the
		// expected space is 250 times the shadow's block size, so free blocks that are not
		// available don't count.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250);
		assertEquals(250L * ShadowStatFs.BLOCK_SIZE, a.s3eGetFreeDiskSpace());
		// Only MEDIA_MOUNTED counts as mounted; a read-only mount reads false.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(a.s3eIsExternalStorageStateMounted());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(a.s3eIsExternalStorageStateMounted());
	}

	@Test
	public void settingsReads()
	{
		// With nothing stored the lock reads false; accelerometer_rotation 0 reads as locked and 1
		// as unlocked.
		assertFalse(a.s3eGetLockRotation());
		Settings.System.putInt(a.getContentResolver(), "accelerometer_rotation", 0);
		assertTrue(a.s3eGetLockRotation());
		Settings.System.putInt(a.getContentResolver(), "accelerometer_rotation", 1);
		assertFalse(a.s3eGetLockRotation());
		// Expected false with no default input method and with the platform's LatinIME, and true
		// with a keyboard from another package.
		assertFalse(a.s3eHasCustomInput());
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.touchtype.swiftkey/.KeyboardService");
		assertTrue(a.s3eHasCustomInput());
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
		assertFalse(a.s3eHasCustomInput());
	}
}
