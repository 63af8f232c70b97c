/*
 * Robolectric tests of s3eCommon, the engine's device bridge, each run against a freshly started
 * game activity. They cover licence checks, reachability, functions called by name, the download
 * notification, display cutout insets, root checks, device names, screenshots saved or shared,
 * permission prompts and vibration support. Robolectric shadows set the platform state, and
 * Engine.last and Engine.count read back what reached the engine.
 */
package com.ea.common;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.VIBRATE;
import static android.os.Looper.getMainLooper;
import static android.os.VibrationEffect.Composition.PRIMITIVE_CLICK;
import static android.os.VibrationEffect.Composition.PRIMITIVE_THUD;
import static android.provider.MediaStore.Images.Media.IS_PENDING;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest
{
	private Main game;
	private s3eCommon common;

	@Before
	public void setUp()
	{
		game = Game.start();
		common = new s3eCommon();
	}

	/**
	 * This reads FLAG_KEEP_SCREEN_ON from the game window, which the passing licence check sets
	 * and s3eCommonSetKeepScreenOn(false) clears.
	 */
	private boolean keepsScreenOn()
	{
		return (game.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void engineChecksLicenceAndUsesDeviceHelpers() throws Exception
	{
		// Run through Game.engine, the check is expected to report 1 and turn keep-screen-on on.
		Game.engine(() -> common.s3eCommonCheckLicense("publicKey"));
		assertTrue(keepsScreenOn());
		assertArrayEquals(new Object[] {1}, Engine.last("native_licenseResult"));
		ShadowConnectivityManager network = shadowOf(game.getApplication().getSystemService(ConnectivityManager.class));
		// An active connected Wi-Fi network reads as "W", and no active network reads as "N".
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("W", common.s3eCommonGetReachability());
		network.setActiveNetworkInfo(null);
		assertEquals("N", common.s3eCommonGetReachability());
		// An unknown function name returns -1 rather than throwing.
		assertEquals(-1, common.s3eCommonCallFunction("noSuchFunction"));
		common.s3eCommonOpenAppSettings();
		Intent settings = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen is opened for this package via a package: URI.
		assertEquals(Uri.parse("package:com.ea.common"), settings.getData());
		assertTrue(common.s3eCommonSetKeepScreenOn(false));
		assertFalse(keepsScreenOn());
	}

	@Test
	public void licenceRefusalAndCallFunctions()
	{
		// Called outside Game.engine, the check is expected to report a nonzero result, unlike the
		// engine path.
		common.s3eCommonCheckLicense("publicKey");
		assertNotEquals(0, Engine.last("native_licenseResult")[0]);
		// After that refused check the expansion URL and file name are null and the size is 0.
		assertNull(common.s3eCommonGetApkExpansionURL());
		assertNull(common.s3eCommonGetApkExpansionFileName());
		assertEquals(0, common.s3eCommonGetApkExpansionFileSize());
		// Once the activity is finishing, a further check sends no second result, so the count
		// stays at 1.
		game.finish();
		common.s3eCommonCheckLicense("publicKey");
		assertEquals(1, Engine.count("native_licenseResult"));

		// requestReview and a null name both return -1, while crashApp throws a RuntimeException.
		assertEquals(-1, common.s3eCommonCallFunction("requestReview"));
		assertEquals(-1, common.s3eCommonCallFunction(null));
		assertThrows(RuntimeException.class, () -> common.s3eCommonCallFunction("crashApp"));
	}

	@Test
	public void downloadStatusNotification()
	{
		common.s3eCommonInitialize();
		NotificationManager nm = game.getSystemService(NotificationManager.class);
		// Status 1 posts notification 100 as ongoing, with progress 40 and the title "Game".
		common.s3eCommonSetAPKExtensionDownloadStatus(1, 40, "Downloading");
		Notification n = shadowOf(nm).getNotification(100);
		assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals("Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Status 3 makes it no longer ongoing, with the text "Done". The unknown status 5 that
		// follows must leave it untouched.
		common.s3eCommonSetAPKExtensionDownloadStatus(3, 100, "Done");
		common.s3eCommonSetAPKExtensionDownloadStatus(5, 0, "Unknown status");
		n = shadowOf(nm).getNotification(100);
		assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("Done", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Status 4 cancels notification 100.
		common.s3eCommonSetAPKExtensionDownloadStatus(4, 0, "");
		assertNull(shadowOf(nm).getNotification(100));
	}

	private static List<Integer> insets(s3eCommon c)
	{
		// Insets are listed in the order left, top, right, bottom.
		return List.of(c.s3eCommonGetDispSafeInsetLeft(), c.s3eCommonGetDispSafeInsetTop(),
				c.s3eCommonGetDispSafeInsetRight(), c.s3eCommonGetDispSafeInsetBottom());
	}

	@Test
	public void cutoutInsetsPreferPlatformThenModelTable()
	{
		// The default model has no cutout, so all four insets are 0.
		common.s3eCommonInitialize();
		assertFalse(common.s3eCommonIsDispCutoutsPresent());
		assertEquals(List.of(0, 0, 0, 0), insets(common));
		// A model in the bridge's table only takes effect for an s3eCommon initialized after it is
		// set, here with insets 20, 10, 20, 10.
		ShadowBuild.setModel("Pixel 3 XL");
		s3eCommon pixel = new s3eCommon();
		pixel.s3eCommonInitialize();
		assertTrue(pixel.s3eCommonIsDispCutoutsPresent());
		assertEquals(List.of(20, 10, 20, 10), insets(pixel));
		// Once the window reports a DisplayCutout with insets 1, 2, 3, 4, those replace the table
		// values.
		game.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
				.setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null)).build());
		assertEquals(List.of(1, 2, 3, 4), insets(pixel));
	}

	@Test
	public void rootCheckAndDeviceName()
	{
		ShadowBuild.setTags("release-keys");
		assertFalse(common.s3eCommonIsJailbroken());
		// The instance built in setUp keeps its earlier answer after the tags change, while a new
		// instance sees the new tags and reports true.
		ShadowBuild.setTags("dev-keys,Test-Keys");
		assertFalse(common.s3eCommonIsJailbroken());
		assertTrue(new s3eCommon().s3eCommonIsJailbroken());
		ShadowBuild.setTags("release-keys");
		// With release tags again, an installed package from the checked list also makes a new
		// instance report true.
		shadowOf(game.getPackageManager()).addPackage("idv.aqua.bulldog");
		assertTrue(new s3eCommon().s3eCommonIsJailbroken());

		// The expected name is the capitalized manufacturer followed by the model, without
		// repeating the manufacturer when the model already starts with it. The last case expects
		// the manufacturer in capitals.
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G960F");
		assertEquals("Samsung SM-G960F", common.s3eCommonGetDeviceName());
		ShadowBuild.setModel("samsung galaxy");
		assertEquals("Samsung galaxy", common.s3eCommonGetDeviceName());
		ShadowBuild.setManufacturer("htc");
		ShadowBuild.setModel("One");
		assertEquals("HTC One", common.s3eCommonGetDeviceName());
	}

	@Test
	public void screenshotSavedToGalleryAndShared() throws Exception
	{
		common.s3eCommonInitialize();
		// The screenshot name is looked up in the external files directory, so an asset is copied
		// there as shot.png.
		File shot = new File(game.getExternalFilesDir(null), "shot.png");
		try (InputStream in = game.getAssets().open("game_logo.png")) {
			Files.copy(in, shot.toPath());
		}
		ShadowContentResolver resolver = shadowOf(game.getContentResolver());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A stream is registered for the row URI ending in 1, the expected first insert, so the
		// written JPEG bytes can be measured.
		resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg);
		common.s3eCommonSaveScreenshot("onSaved", "shot.png", 64, 64);
		assertArrayEquals(new Object[] {"savedToGallery"}, Engine.last("native_screenshotSaved"));
		// The row is inserted as image/jpeg with IS_PENDING 1 and then updated to 0 once the bytes
		// are written.
		ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(1, (int) row.getAsInteger(IS_PENDING));
		assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(IS_PENDING));
		assertTrue(jpeg.size() > 0);
		// A missing file makes native_screenshotSaved receive null.
		common.s3eCommonSaveScreenshot("onSaved", "missing.png", 64, 64);
		assertArrayEquals(new Object[] {null}, Engine.last("native_screenshotSaved"));

		shadowOf(game.getApplication()).clearNextStartedActivities();
		// Empty text with a null file starts no activity.
		common.s3eCommonShareScreenshot("", null, 0, 0);
		assertNull(shadowOf(game.getApplication()).peekNextStartedActivity());
		// Sharing opens a chooser around a send intent that carries the text and a stream URI.
		common.s3eCommonShareScreenshot("My city", "shot.png", 64, 64);
		Intent chooser = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("My city", send.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
		// The chooser's result sender is fired with Main as the chosen component. After the looper
		// runs, native_screenshotShared receives "Game".
		chosen.sendIntent(game, -1, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(game, Main.class)), null, null);
		shadowOf(getMainLooper()).idle();
		assertArrayEquals(new Object[] {"Game"}, Engine.last("native_screenshotShared"));
	}

	/** The permission dialog's answer, as Android hands it back to the activity. */
	private void answer(int requestCode, Intent data)
	{
		// "@android:requestPermissions:" is the target under which Activity routes permission
		// answers, so this reaches onRequestPermissionsResult with the names and results held in
		// the extras.
		shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, -1, data);
	}

	@Test
	public void permissionRequestsReportAndKeepRationale()
	{
		common.s3eCommonInitialize();
		// Notification permission starts out not granted, and a rationale is expected.
		assertFalse(common.s3eCommonIsNotificationPermissionGranted());
		assertTrue(common.s3eCommonShouldShowNotificationPermissionRationale());
		common.s3eCommonRequestNotificationPermission();
		assertArrayEquals(new String[] {POST_NOTIFICATIONS}, shadowOf(game).getLastRequestedPermission().requestedPermissions);
		shadowOf(game.getApplication()).grantPermissions(POST_NOTIFICATIONS);
		// Answering request code 8493 as granted sends true to
		// native_notificationPermissionResult. Denying afterwards turns the rationale off.
		answer(8493, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {POST_NOTIFICATIONS})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
		assertArrayEquals(new Object[] {true}, Engine.last("native_notificationPermissionResult"));
		shadowOf(game.getApplication()).denyPermissions(POST_NOTIFICATIONS);
		assertFalse(common.s3eCommonShouldShowNotificationPermissionRationale());

		// The saving permission reads as granted, and its rationale stays true after the request
		// until request code 8492 is answered with no data.
		assertTrue(common.s3eCommonIsSavingPermissionGranted());
		assertTrue(common.s3eCommonShouldShowRequestPermissionRationale());
		common.s3eCommonRequestSavingPermission();
		assertTrue(common.s3eCommonShouldShowRequestPermissionRationale());
		answer(8492, null);
		assertFalse(common.s3eCommonShouldShowRequestPermissionRationale());
		// The saving answer raises no notification callback, so that count stays at 1.
		assertEquals(1, Engine.count("native_notificationPermissionResult"));
	}

	@Test
	public void vibrationNeedsPermission()
	{
		shadowOf(game.getSystemService(Vibrator.class)).setSupportedPrimitives(List.of(PRIMITIVE_CLICK));
		common.s3eCommonVibrationDispose();
		// Supported primitives are read at initialize, and only while VIBRATE is granted, so the
		// first initialize reports nothing.
		common.s3eCommonVibrationInitialize();
		assertFalse(common.s3eCommonIsPrimitiveSupported(PRIMITIVE_CLICK));
		shadowOf(game.getApplication()).grantPermissions(VIBRATE);
		common.s3eCommonVibrationInitialize();
		assertTrue(common.s3eCommonIsPrimitiveSupported(PRIMITIVE_CLICK));
		assertFalse(common.s3eCommonIsPrimitiveSupported(PRIMITIVE_THUD));
		// Dispose clears what initialize read, so even a supported primitive then reads as
		// unsupported.
		common.s3eCommonVibrationDispose();
		assertFalse(common.s3eCommonIsPrimitiveSupported(PRIMITIVE_CLICK));
	}
}
