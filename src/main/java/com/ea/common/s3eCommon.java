/*
 * Bridges native engine calls to Android services: device and network queries, Play licensing with
 * expansion-file lookup, the download notification, root checks, storage and notification
 * permission prompts, screenshot save and share, display-cutout insets and vibration.
 * s3eCommonInitialize should run first, because s3eCommonSetKeepScreenOn stores the current
 * activity in mActivity, which the licence, notification and cutout code read later. Results that
 * arrive asynchronously (the licence verdict, the screenshot save and share outcome, the
 * notification permission answer) go back through the static native_* methods. Permission prompts
 * share one SharedPreferences file, which records whether each request has been answered before.
 */
package com.ea.common;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.VIBRATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.Context.RECEIVER_NOT_EXPORTED;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.Environment;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.Stack;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.event.ActivityResultEvent;
import com.cytelor.marmalade.event.ActivityResultListener;
import com.cytelor.marmalade.event.RequestPermissionsResultEvent;
import com.cytelor.marmalade.event.RequestPermissionsResultListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives activity results only when s3eCommonInitialize registers it below API 22, where sharing
 * goes through an activity picker.
 */
class s3eCommon implements ActivityResultListener
{
	public s3eCommon() {}

	/**
	 * Cutout reported by the platform on API 28+, refreshed by the insets listener; it takes
	 * precedence over the manual rectangle in every inset getter.
	 */
	private DisplayCutout mDisplayCutout;

	/**
	 * Per-model fallback insets, held as left, top, right and bottom; null when the model matches
	 * no entry.
	 */
	private Rect mManualDisplayCutouts;

	/**
	 * The licensed app id is cleared so the next licence check recomputes it. Manual cutouts are
	 * set before the platform cutout, and each getter prefers the platform value when both exist.
	 */
	public void s3eCommonInitialize() {
		mLicensedAppId = null;
		s3eCommonSetKeepScreenOn(true);
		setManualDisplayCutouts();
		setDisplayCutout();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			LoaderAPI.addActivityResultListener(this);
		}
	}
	public String s3eCommonGetMacAddress() 
	{
		// Returns null when the Wi-Fi service has no connection info; otherwise the platform
		// decides what address string is reported.
		WifiInfo w = ((android.net.wifi.WifiManager) LoaderActivity.m_Activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		if (w == null)
			return null;
		return w.getMacAddress();
	}
	
	public String s3eCommonGetFirmwareVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Returns "N" when there is no context, service or active network, or the network is neither
	 * connected nor connecting. It returns "W" for Wi-Fi or Ethernet and "G" for any other
	 * connected type, such as mobile data.
	 */
	public String s3eCommonGetReachability()
	{
		Context context = LoaderActivity.m_Activity.getApplicationContext();
		if(context == null)
		 return "N";
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		
		if(connectivityManager == null)
		 return "N";

		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

		if (ni == null)
			return "N";
				
		boolean reachable = ni.isConnectedOrConnecting();
		
		if (!reachable)
		{
			return "N";
		}
		
		
		int networkType = ni.getType();
		
		if ((networkType == ConnectivityManager.TYPE_WIFI) || (networkType == ConnectivityManager.TYPE_ETHERNET))
			return "W";
			
		return "G";
	}

	public String s3eCommonGetNetworkOperator() {
		Context appContext = LoaderActivity.m_Activity.getApplicationContext();
		if(appContext == null) return null;
		TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator string comes straight from the telephony service, with no null check on the
		// service.
		return telephonyManager.getNetworkOperator();
	}
	
	public String s3eCommonGetExternalStorageDirectory() 
	{
		String state = Environment.getExternalStorageState();
        // A null result means the storage is not in the MEDIA_MOUNTED state, for example when it
        // is unmounted or read-only.
        if (!Environment.MEDIA_MOUNTED.equals(state) ) 
        	return null;
		File f = Environment.getExternalStorageDirectory();
		
		if(f != null)
			return f.getAbsolutePath();
		
		return null;
	}
	
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private String mLicensedAppId;
	private Activity mActivity;
	
	private APKExpansionPolicy mPolicy;
	/**
	 * Main expansion file details, filled only by a successful licence check; before that they are
	 * null or 0.
	 */
	private String mApkURL;
	private String mApkFileName;
	private long mApkFileSize;
	
	public static native void native_licenseResult(int result);
		
    /**
     * Each outcome returns a code to native: 0 on allow, the policy reason on deny, and the error
     * code on an application error. All three do nothing if the activity is finishing, so in that
     * case native gets no result.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback 
	{
        public void allow(int reason) 
		{
            if (mActivity.isFinishing())
			{
                // Don't update UI if Activity is finishing.
                return;
            }
			
			
			// index 0 is the main expansion file
			mApkURL = mPolicy.getExpansionURL(0);
			// The stored URL, file name and size are what the s3eCommonGetApkExpansion* getters
			// return later.
			mApkFileName = mPolicy.getExpansionFileName(0);
			mApkFileSize = mPolicy.getExpansionFileSize(0);
			
			String apkURL = mApkURL;
			String apkFileName = mApkFileName;
			long apkFileSize = mApkFileSize;
			native_licenseResult(0);
			
        }

        public void dontAllow(int reason) 
		{
            if (mActivity.isFinishing()) 
			{
                // Don't update UI if Activity is finishing.
                return;
            }
			
			
            native_licenseResult(reason);
        }

        public void applicationError(int errorCode)
		{
            if (mActivity.isFinishing())
			{
                // Don't update UI if Activity is finishing.
                return;
            }
			native_licenseResult(errorCode);
        }
    }

    /**
     * Builds a new callback, APKExpansionPolicy and LicenseChecker on every call. The policy's
     * cache is encrypted with a key derived from the salt, the package name and the device id. The
     * answer arrives asynchronously through MyLicenseCheckerCallback, not as a return value.
     */
    public void s3eCommonCheckLicense(String base64PublicKey) 
	{	
		// If mActivity is null, initialising sets it through s3eCommonSetKeepScreenOn, because the
		// calls below need a non-null activity.
		if (mActivity == null) // if we are just starting, Activity is not available, just initialize it now from loader
			s3eCommonInitialize();
		if (mLicensedAppId == null) // device id used as the obfuscator seed
			mLicensedAppId = Stack.secureGetString(mActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mPolicy = new APKExpansionPolicy(
                mActivity.getApplicationContext(),
                new AESObfuscator(SALT, mActivity.getPackageName(), mLicensedAppId));
        // Construct the LicenseChecker with a Policy.
        mChecker = new LicenseChecker(
            mActivity, mPolicy,
            base64PublicKey);
        mChecker.checkAccess(mLicenseCheckerCallback);
	}

	public String s3eCommonGetApkExpansionURL()
	{
		return mApkURL;
	}

	public String s3eCommonGetApkExpansionFileName()
	{
		return mApkFileName;
	}

	public long s3eCommonGetApkExpansionFileSize()
	{
		return mApkFileSize;
	}

	/**
	 * Returns the name of the first Google account, or an empty string when there is none or the
	 * lookup throws, for example when account access is refused.
	 */
	public String s3eCommonGetEmail()
	{
		AccountManager accountManager = AccountManager.get(LoaderAPI.getActivity());
		String email="";
		try
		{
			Account account = getAccount(accountManager);
			if (account != null)
			{
				email = account.name;
			}
		}
		catch(Exception e){}
		return email;
	}

	/**
	 * Each call replaces the notification with id 100. A status below 3 shows an ongoing progress
	 * bar (percentage 40 fills 40 of 100). Status 3 cancels it and posts a dismissible
	 * notification with the final message, status 4 only cancels it, and any other status does
	 * nothing. mActivity must already be set.
	 */
	public void s3eCommonSetAPKExtensionDownloadStatus(int status, int percentage, String message) 
	{
		Context context = LoaderActivity.m_Activity.getApplicationContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Tapping the notification relaunches the activity with its current intent.
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that has the same request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mActivity.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		if(status < APK_EXT_STATUS_COMPLETED)
		{
			 notificationManager.notify(apkExtensionNotificationId, new Notification.Builder(mActivity)
						.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentText(message)
						.setOngoing(true)
						.setProgress(100, percentage, false)
						.setContentIntent(contentIntent)
						.getNotification());
		}
		else if (status == APK_EXT_STATUS_COMPLETED) 
		{
			 notificationManager.cancel(apkExtensionNotificationId);
			 Notification notification =new Notification.Builder(mActivity)
					 .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
					 .setSmallIcon(android.R.drawable.stat_sys_download)
					 .setContentText(message)
					 .setOngoing(false)
					 .setContentIntent(contentIntent)
					 .getNotification();
					 
			notificationManager.notify(apkExtensionNotificationId, notification);
		}
		else if(status == APK_EXT_STATUS_CLEAR)
		{
			notificationManager.cancel(apkExtensionNotificationId);
		}			
	}

	/**
	 * Picks the first account of type "com.google" in the order the platform returns them, or null
	 * when there are none.
	 */
	private static Account getAccount(AccountManager accountManager) 
	{
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) 
		{
            account = accounts[0];
        }
		else
		{
            account = null;
        }
        return account;
    }
    
	/**
	 * Status codes match the values native passes to s3eCommonSetAPKExtensionDownloadStatus;
	 * anything below COMPLETED counts as in progress.
	 */
	private static final int apkExtensionNotificationId = 100;
	private static final int APK_EXT_STATUS_CLEAR = 4;
	private static final int APK_EXT_STATUS_COMPLETED = 3;

	/**
	 * Indexes passed to determineRootedDevice, tried in order from 0 up to ATTEMPT_MAX - 1.
	 */
	private static final int ATTEMPT_BUILDTAGS = 0;
	private static final int ATTEMPT_SUPERUSER = 1;
	private static final int ATTEMPT_SEARCH_SU = 2;
	private static final int ATTEMPT_MALICIOUS_SW = 3;
	
	private static final int ATTEMPT_MAX = 4;
	
	/**
	 * Cached tri-state, so the root checks run at most once per instance; UNKNOWN means they have
	 * not run yet.
	 */
	private static final int ROOT_UNKNOWN = 0;
	private static final int ROOT_NOT_FOUND = 1;
	private static final int ROOT_FOUND = 2;
	
	private int rootCheckState = ROOT_UNKNOWN;

	/**
	 * Returns the locale string of the last used input method subtype, or null when the manager or
	 * subtype is missing or any Throwable is raised.
	 */
	public String s3eCommonGetLanguage() {
		try 
		{
			InputMethodManager mgr  = (InputMethodManager) LoaderActivity.m_Activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mgr == null)
				return null;
		
			InputMethodSubtype ims = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				ims = mgr.getLastInputMethodSubtype();
			}
			
			if (ims == null)
				return null;
			
			return ims.getLocale();
		} catch (Throwable ex) {}
		
		return null;
	}

	/**
	 * On the first call it runs the checks in order, stops at the first positive result and caches
	 * FOUND or NOT_FOUND. Later calls return the cached result without checking again, even if the
	 * device changes.
	 */
	public boolean s3eCommonIsJailbroken() {
		if( rootCheckState == ROOT_UNKNOWN )
		{
			rootCheckState = ROOT_NOT_FOUND;
			for( int i = 0; i < ATTEMPT_MAX; i++ )
			{
				if( determineRootedDevice(i) )
				{
					rootCheckState = ROOT_FOUND;
					break;
				}
			}
		}
		return rootCheckState == ROOT_FOUND;
	}
	
	/**
	 * Returns the first directory in list order that contains the named file, e.g.
	 * "/system/xbin/su" when only that copy exists. It returns an empty string when none exists or
	 * a Throwable is raised while checking.
	 */
	private String getPathToExecutable( String exe )
	{
		String[] dirList = {
				"/sbin/",
				"/system/bin/",
				"/system/xbin/",
				"/data/local/xbin/",
				"/data/local/bin/",
				"/system/sd/xbin/",
				"/system/bin/failsafe/",
				"/data/local/"
		};

		try {
			for( String path : dirList )
			{
				String fullPath = path + exe;
				File f = new File( fullPath );
				if( f.exists() )
				{
					return fullPath;
				}
			}
		} catch (Throwable t) {
		}
		return "";
	}
	
	/**
	 * Attempt 0 returns only the build-tags result. Attempt 1 returns whether the fixed system app
	 * file exists, unless checking throws. Attempts that leave the switch through a break, and
	 * attempt 1 after an exception, end with the installed-package scan below. An unknown attempt
	 * returns false.
	 */
	private boolean determineRootedDevice( int attempt )
	{
		switch( attempt ) 
		{
		case ATTEMPT_BUILDTAGS:
			{
				String tags = android.os.Build.TAGS;
				return tags != null && tags.toLowerCase().contains("test-keys");
			}
			
		case ATTEMPT_SUPERUSER:
			{
				try {
					File f = new File("/system/app/Superuser.apk");
					return f.exists();
				} catch (Exception e) {}
			}
			// if the check failed, falls through to the su search
		
		case ATTEMPT_SEARCH_SU:
			{
				if( !getPathToExecutable("su").isEmpty() )
					return true;
					
				// try running WHICH to get SU path 
				String pathToWhich = getPathToExecutable("which");
				// When no su file is found, the located "which" is run with "su". Any line of
				// output counts as found, and an exception while running it returns false at once,
				// skipping the package scan.
				if( !pathToWhich.isEmpty() )
				{								
					Process process = null;
					try {
						process = Runtime.getRuntime().exec(new String[] { pathToWhich, "su" });				
						BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));							
						if( in.readLine() != null )
							return true;
					} catch (Exception e) {
						return false;
					} 
					finally { if( process != null ) process.destroy(); }
				}
			}				
			break;

		case ATTEMPT_MALICIOUS_SW:
			break;

		default:
			return false;
		}
		
		// list of known package names 
		final String packages[] = { "cc.cz.madkite.freedom", "cn.mc1.sq", "com.cih.game_cih", "idv.aqua.bulldog" };
		PackageManager pm = LoaderActivity.m_Activity.getPackageManager();
		// A package that is not installed makes getPackageInfo throw, which the catch turns into
		// "try the next name"; any installed match returns true.
		for( String pName : packages) 
		{
			try {
				if( pm.getPackageInfo(pName, 0) != null )
					return true;
			} catch (Exception e) { continue; }
		}
		
		return false;
	}

	public String s3eCommonGetDeviceBrand() 
	{
		return Build.MANUFACTURER;
	}

	/**
	 * Upper-cases only the first character, so "acme" becomes "Acme" and "ACME" is returned
	 * unchanged; null or empty input returns "".
	 */
	private String capitalize(String s) 
	{
		if ( s == null || s.length() == 0 ) 
			return "";
		
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) 
		{
	        return s;
	    } 
		else
		{
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 
	
	/**
	 * The prefix test is case-sensitive, so manufacturer "acme" with model "acme X1" gives "Acme
	 * X1", while "Acme" with "X1" gives "Acme X1" through the last line. One manufacturer, matched
	 * case-insensitively, always gets its upper-case name prepended.
	 */
	public String s3eCommonGetDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) 
		{
			return capitalize(model);
		}
		else if (manufacturer.equalsIgnoreCase("HTC"))
		{		
			return "HTC " + model;
		}
		return capitalize(manufacturer) + " " + model;
	}
	
	public int s3eCommonGetUptimeSeconds() {
		// Uses elapsed realtime, which includes deep sleep, in whole seconds, so 90,500 ms gives
		// 90.
		return (int)(SystemClock.elapsedRealtime() / 1000);
	}
	
	public String s3eCommonGetTimezoneName() {
		return TimeZone.getDefault().getID();
	}


	public String s3eCommonGetFullLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Also stores the current activity in mActivity; this is the only place that field is set. It
	 * returns false and leaves the flag unchanged if any step throws.
	 */
	public boolean s3eCommonSetKeepScreenOn(boolean keepScreenOn) {
		try {
			Activity activity = LoaderAPI.getActivity(); 
			mActivity = activity;
			if (keepScreenOn)
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean s3eCommonIsSavingSupported() {
		// Saving is reported as unsupported only for API 19 to 22; every earlier or later level
		// returns true.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public boolean s3eCommonIsSavingPermissionGranted() {
		// From API 33 on, saving needs no runtime permission check here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		return isPermissionGranted(WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Returns true before the first request has ever been answered, because the preference key is
	 * written only by the listener in s3eCommonRequestSavingPermission. After that it defers to
	 * the platform's rationale flag. It returns false when the permission is held or the API is
	 * below 23.
	 */
	public boolean s3eCommonShouldShowRequestPermissionRationale() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}

		if (!isPermissionGranted(WRITE_EXTERNAL_STORAGE)) {
			try {
				SharedPreferences pref = LoaderAPI.getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (!pref.contains(PERMISSION_WAS_REQUESTED)) {
					return true;
				}
			} catch (Throwable tr) {}

			return ActivityCompat.shouldShowRequestPermissionRationale(LoaderAPI.getActivity(), WRITE_EXTERNAL_STORAGE);
		}
		return false;
	}

	public void s3eCommonRequestSavingPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		if (!isPermissionGranted(WRITE_EXTERNAL_STORAGE)) {
			// The listener is registered before the request so the result cannot arrive unheard.
			// It removes itself on its own request code, so results for other requests pass
			// through untouched.
			LoaderAPI.addRequestPermissionsResultListener(new RequestPermissionsResultListener() {
				@Override
				public void onRequestPermissionsResultEvent(RequestPermissionsResultEvent event) {
					if (event.m_requestCode == SAVE_TO_GALLERY_REQUEST_WRITE_EXTERNAL_STORAGE) {
						LoaderAPI.removeRequestPermissionsResultListener(this);
						boolean allowed = false;
						if (event.m_grantResults.length > 0) {
							allowed = event.m_grantResults[0] == PackageManager.PERMISSION_GRANTED;
						}
						try {
							SharedPreferences pref = LoaderAPI.getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							// Marks that a request has been answered; this is the key the
							// rationale check looks for.
							edit.putBoolean(PERMISSION_WAS_REQUESTED, true);
							edit.commit();
						} catch (Throwable tr) {}
					}
				}
			});
			ActivityCompat.requestPermissions(LoaderAPI.getActivity(), new String[]{WRITE_EXTERNAL_STORAGE}, SAVE_TO_GALLERY_REQUEST_WRITE_EXTERNAL_STORAGE);
		}
	}

	/**
	 * NEW_TASK is required because the settings screen is started from the application context.
	 * NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen off the back stack and out of recents.
	 */
	public void s3eCommonOpenAppSettings() {
		Application app = (Application) LoaderActivity.m_Activity.getApplicationContext();
		if (app == null) {
			return;
		}

		final Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + app.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		app.startActivity(intent);
	}

	/**
	 * Checked against the application context; returns false when no application context is
	 * available.
	 */
	private boolean isPermissionGranted(String permissionName) {
		Application app = (Application) LoaderActivity.m_Activity.getApplicationContext();
		if (app == null) {
			return false;
		}
		return ContextCompat.checkSelfPermission(app, permissionName) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The source image is read from a relative path under the app's external files directory
	 * through its FileProvider URI. If the app context or URI is null, it returns without calling
	 * native. Otherwise native always receives kSavedToGalleryTag on success or null on failure,
	 * including when permission is missing.
	 */
	public void s3eCommonSaveScreenshot(String onSaveCallbackName, String pathToImg, int screenWidth, int screenHeight){
		boolean saved = false;
		try{
			Application app = (android.app.Application) LoaderActivity.m_Activity.getApplicationContext();
			if(app == null) return;

			Uri uriResolver = FileProvider.getUriForFile(app, "com.ea.game.simcitymobile.fileprovider", new File(app.getExternalFilesDir(null), pathToImg));
			if(uriResolver == null) return;

			if (s3eCommonIsSavingPermissionGranted()) {
				try {
					android.content.ContentResolver resolver = app.getContentResolver();

					java.util.Date date = new java.util.Date(System.currentTimeMillis());
					java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

					// Saving the bitmap
					String name = "scbi-screenshot-" + dateFormat.format(date);

					ContentValues nvps = new ContentValues();
					nvps.put(MediaStore.Images.Media.TITLE, name);
					nvps.put(MediaStore.Images.Media.DISPLAY_NAME, name);
					nvps.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					nvps.put(MediaStore.Images.Media.DATE_ADDED, date.getTime());
					nvps.put(MediaStore.Images.Media.DATE_TAKEN, date.getTime());

					// On API 29+ the row is marked pending while it is written and placed in a
					// fixed subfolder of Pictures; the pending flag is cleared after the data is
					// written.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
					{
						nvps.put(MediaStore.Images.Media.IS_PENDING, 1);
						nvps.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/SimCityBuildIt");
					}

					Uri uri = resolver.insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							nvps);

					// The bitmap is decoded from the FileProvider copy and written as JPEG at
					// quality 50 into the new MediaStore row.
					Bitmap bmp = MediaStore.Images.Media.getBitmap(resolver, uriResolver);

					OutputStream outImage = resolver.openOutputStream(uri);
					try {
						bmp.compress(Bitmap.CompressFormat.JPEG, 50, outImage);
					} finally {
						outImage.flush();
						outImage.close();
					}
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
					{
						nvps.clear();
						nvps.put(MediaStore.Images.Media.IS_PENDING, 0);
						resolver.update(uri, nvps, null, null);
					}

					if (uri != null)
					{
						saved = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			s3eCommon.native_screenshotSaved(saved ? kSavedToGalleryTag : null);
		}
		catch(Exception e){
			e.printStackTrace();
			s3eCommon.native_screenshotSaved(saved ? kSavedToGalleryTag : null);
		}
	}
	/**
	 * Distinct request codes let each one-shot permission listener ignore results meant for the
	 * other.
	 */
	static final int SAVE_TO_GALLERY_REQUEST_WRITE_EXTERNAL_STORAGE = 8492;
	private static final String SHARED_PREFERENCES_NAME = "s3eCommon";
	private static final String PERMISSION_WAS_REQUESTED = "IsPermissionWasRequested";
	static final String kSavedToGalleryTag = "savedToGallery";

	public static native void native_screenshotSaved(String onCompleteName);

	public static native void native_screenshotShared(String selectedApp);

	/**
	 * Unregisters itself first, so each registration handles one choice. The reported name starts
	 * as "not defined", then becomes the component string, then the app label if lookup succeeds;
	 * on failure native receives the latest value.
	 */
	BroadcastReceiver mSharedToReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.unregisterReceiver(mSharedToReceiver);
			String app = "not defined";
			try{
				ComponentName componentName = intent.getParcelableExtra( Intent.EXTRA_CHOSEN_COMPONENT);
				app = String.valueOf(intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT));
				//gets service name from intent
				final PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(componentName.getPackageName(), PackageManager.GET_META_DATA);
				app = (String) pm.getApplicationLabel(ai);
			}
			catch (Exception e){
				e.printStackTrace();
			}
			s3eCommon.native_screenshotShared(app);
		}
	};

	/**
	 * Request code for the activity-picker path used below API 22 and checked in
	 * onActivityResultEvent.
	 */
	public static final int REQUEST_CODE_MY_PICK = 0x01;

	@Override
	public void onActivityResultEvent(ActivityResultEvent event) {
		if (event.m_requestCode == REQUEST_CODE_MY_PICK) {
			if (event.m_intent == null || event.m_intent.getComponent() == null || TextUtils.isEmpty(event.m_intent.getComponent().flattenToShortString())) {
				return;
			}
			String app = event.m_intent.getComponent().flattenToShortString();
			ComponentName componentName = event.m_intent.getComponent();
			try{

				//gets service name from intent
				final PackageManager pm = LoaderAPI.getActivity().getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(componentName.getPackageName(), PackageManager.GET_META_DATA);
				app = (String) pm.getApplicationLabel(ai);
			}
			catch (Exception e){
				e.printStackTrace();
			}
			LoaderAPI.getActivity().startActivity(event.m_intent);
			s3eCommon.native_screenshotShared(app);
		}
	}

	public void s3eCommonShareScreenshot(String msg, String pathToImg, int screenWidth, int screenHeight) {
		if (pathToImg == null || pathToImg.isEmpty()) {
			Application app = (android.app.Application) LoaderActivity.m_Activity.getApplicationContext();
			if (app == null || msg == null || msg.isEmpty())
				return;
			try {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				shareIntent.setType("text/plain");
				Intent chooser = Intent.createChooser(shareIntent, null);
				chooser.addFlags(FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(chooser);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		try{
			Application app = (android.app.Application) LoaderActivity.m_Activity.getApplicationContext();
			if(app == null) return;
			Uri uriResolver = FileProvider.getUriForFile(app, "com.ea.game.simcitymobile.fileprovider", new File(app.getExternalFilesDir(null), pathToImg));
			if(uriResolver == null) return;
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			String type = app.getContentResolver().getType(uriResolver);
			intent.setType(type);
			intent.putExtra(Intent.EXTRA_STREAM, uriResolver);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
			// Below API 22 the chooser has no IntentSender callback, so an activity picker with
			// result code 1 is used. Each target's intent takes the resolver's MIME type and a
			// lower-cased package name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				List<ResolveInfo> resInfos = LoaderAPI.getActivity().getPackageManager().queryIntentActivities(intent, 0);

				if (!resInfos.isEmpty()) {
					List<Intent> serviceTargetedIntents = new ArrayList<>();

					for (ResolveInfo resInfo : resInfos) {
						Intent serviceIntent = new Intent(Intent.ACTION_SEND);
						serviceIntent.setType(type);
						serviceIntent.setPackage(resInfo.activityInfo.packageName.toLowerCase());
						serviceTargetedIntents.add(serviceIntent);
					}

					Intent pickerIntent = new Intent();
					pickerIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
					pickerIntent.putExtra(Intent.EXTRA_INTENT, intent);
					pickerIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, serviceTargetedIntents.toArray(new Intent[0]));

					LoaderAPI.getActivity().startActivityForResult(pickerIntent, REQUEST_CODE_MY_PICK);
				} else {
					// With no matching activity, the send intent is started directly and native
					// gets null at once.
					app.startActivity(intent);
					s3eCommon.native_screenshotShared(null);
				}
			} else {
				// The broadcast uses the EXTRA_CHOSEN_COMPONENT constant string as its action and
				// is limited to this package. FLAG_MUTABLE lets the system add the chosen
				// component to it.
				PendingIntent pi = PendingIntent.getBroadcast(LoaderAPI.getActivity(), 0,
						new Intent(Intent.EXTRA_CHOSEN_COMPONENT).setPackage(LoaderAPI.getActivity().getPackageName()),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
				);
				Intent chooser = Intent.createChooser(intent, null, pi.getIntentSender());
				for (ResolveInfo resolveInfo : LoaderAPI.getActivity().getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY)) {
					final String packageName = resolveInfo.activityInfo.packageName;
					// Read and write are granted to every activity that can handle the chooser.
					LoaderAPI.getActivity().grantUriPermission(packageName, uriResolver, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Registered just before the chooser starts. From API 33 RECEIVER_NOT_EXPORTED limits
				// delivery to this app.
				IntentFilter chosenFilter = new IntentFilter(Intent.EXTRA_CHOSEN_COMPONENT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					LoaderAPI.getActivity().registerReceiver(mSharedToReceiver, chosenFilter, RECEIVER_NOT_EXPORTED);
				} else {
					LoaderAPI.getActivity().registerReceiver(mSharedToReceiver, chosenFilter);
				}
				app.startActivity(chooser);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			s3eCommon.native_screenshotShared(null);
		}

	}

	/**
	 * True when either source of insets exists; the getters below then return the platform value
	 * first, the manual rectangle second, and 0 otherwise.
	 */
	public boolean s3eCommonIsDispCutoutsPresent()
	{
		return ((mDisplayCutout != null) || (mManualDisplayCutouts != null));
	}

	public int s3eCommonGetDispSafeInsetBottom()
	{
		if (mDisplayCutout != null)
			return mDisplayCutout.getSafeInsetBottom();
		else if (mManualDisplayCutouts != null)
			return mManualDisplayCutouts.bottom;
		else
			return 0;
	}

	public int s3eCommonGetDispSafeInsetLeft()
	{
		if (mDisplayCutout != null)
			return mDisplayCutout.getSafeInsetLeft();
		else if (mManualDisplayCutouts != null)
			return mManualDisplayCutouts.left;
		else
			return 0;
	}

	public int s3eCommonGetDispSafeInsetRight()
	{
		if (mDisplayCutout != null)
			return mDisplayCutout.getSafeInsetRight();
		else if (mManualDisplayCutouts != null)
			return mManualDisplayCutouts.right;
		else
			return 0;
	}

	public int s3eCommonGetDispSafeInsetTop()
	{
		if (mDisplayCutout != null)
			return mDisplayCutout.getSafeInsetTop();
		else if (mManualDisplayCutouts != null)
			return mManualDisplayCutouts.top;
		else
			return 0;
	}

	/**
	 * Reads the cutout once, then replaces the decor view's insets listener so later inset changes
	 * update the field. Any exception, such as one raised while the view has no attached insets
	 * yet, is only logged and leaves the field unchanged.
	 */
	private void setDisplayCutout() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				final View decorView = LoaderAPI.getActivity().getWindow().getDecorView();
				mDisplayCutout = decorView.getRootWindowInsets().getDisplayCutout();

				decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public android.view.WindowInsets onApplyWindowInsets(View view, android.view.WindowInsets windowInsets) {
						mDisplayCutout = windowInsets.getDisplayCutout();
						return windowInsets;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first matching substring wins, so order matters, and a model name containing "Pixel 3"
	 * also matches a longer variant name. For example, a model matching the Rect(35, 0, 35, 0)
	 * branch with no platform cutout reports left 35, top 0, right 35 and bottom 0.
	 */
	private void setManualDisplayCutouts() {
		// manual cutout data for specific device models
		if (Build.MODEL.contains("SM-G96")) {
			mManualDisplayCutouts = new Rect(20,  10,  20,  10);
		} else if(Build.MODEL.contains("Pixel 2")) {
			mManualDisplayCutouts = new Rect(20,  10,  20,  10);
		} else if(Build.MODEL.contains("Pixel 3")) {
			mManualDisplayCutouts = new Rect(20,  10,  20,  10);
		} else if(Build.MODEL.contains("SM-G95")) {
			mManualDisplayCutouts = new Rect(20,  20,  20,  20);
		} else if(Build.MODEL.contains("SM-M")) {
			mManualDisplayCutouts = new Rect(35,  0,  35,  0);
		} else if(Build.MODEL.contains("SM-A805")) {
			mManualDisplayCutouts = new Rect(38,  0,  38,  0);
		} else if(Build.MODEL.contains("Redmi K20 Pro")) {
			mManualDisplayCutouts = new Rect(10,  10,  10,  10);
		} else if(Build.MODEL.contains("CPH2551")) {
			mManualDisplayCutouts = new Rect(90,  90,  90,  90);
		}
	}

	/**
	 * Returns -1 for null and for every name except "crashApp", which throws a RuntimeException on
	 * purpose to test crash reporting.
	 */
	public int s3eCommonCallFunction(String fName) {
		if( fName == null ) return -1;
		if (fName.equals("requestReview")) {
			return -1;
		} else if (fName.equals("crashApp")) {
			throw new RuntimeException("Test Crash");
		}
		return -1;
	}

	private void requestReview() {
	}

	public boolean s3eCommonIsPirated() {
		return false;
	}

	public String s3eCommonGetVendorId() {
		return null;
	}

	public String s3eCommonGetAdvertisingId() {
		return null;
	}

	public int s3eCommonGetGooglePlayServicesVersion()
	{
		return -1;
	}

	public boolean s3eCommonIsNotificationPermissionGranted()
	{
		// Below API 33 notifications need no runtime permission, so the permission always counts
		// as granted there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		return isPermissionGranted(POST_NOTIFICATIONS);
	}

	/**
	 * Same pattern as the saving rationale: true until a request has been answered once, then the
	 * platform flag; false when already granted, which covers every level below 33.
	 */
	public boolean s3eCommonShouldShowNotificationPermissionRationale()
	{
		if (!s3eCommonIsNotificationPermissionGranted()) {
			try {
				SharedPreferences pref = LoaderAPI.getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (!pref.contains(NOTIFICATION_PERMISSION_WAS_REQUESTED)) {
					return true;
				}
			} catch (Throwable tr) {}

			return ActivityCompat.shouldShowRequestPermissionRationale(LoaderAPI.getActivity(), POST_NOTIFICATIONS);
		}
		return false;
	}

	public void s3eCommonRequestNotificationPermission()
	{
		if (!s3eCommonIsNotificationPermissionGranted()) {
			// The result sent to native is read from the live permission state, not from the grant
			// array. The one-shot listener then records that a request has been answered.
			LoaderAPI.addRequestPermissionsResultListener(new RequestPermissionsResultListener() {
				@Override
				public void onRequestPermissionsResultEvent(RequestPermissionsResultEvent event) {
					if (event.m_requestCode == POST_NOTIFICATIONS_PERMISSION_REQUEST) {
						LoaderAPI.removeRequestPermissionsResultListener(this);
						if(s3eCommonIsNotificationPermissionGranted())
						{
							s3eCommon.native_notificationPermissionResult(true);
						}
						else
						{
							s3eCommon.native_notificationPermissionResult(false);
						}
						try {
							SharedPreferences pref = LoaderAPI.getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							edit.putBoolean(NOTIFICATION_PERMISSION_WAS_REQUESTED, true);
							edit.commit();
						} catch (Throwable tr) {}
					}
				}
			});
			ActivityCompat.requestPermissions(LoaderAPI.getActivity(), new String[]{POST_NOTIFICATIONS}, POST_NOTIFICATIONS_PERMISSION_REQUEST);
		}
	}

	public static native void native_notificationPermissionResult(boolean granted);

	static final int POST_NOTIFICATIONS_PERMISSION_REQUEST = 8493;
	private static final String NOTIFICATION_PERMISSION_WAS_REQUESTED = "IsNotificatonPermissionWasRequested";

	/**
	 * Static, so every instance shares them; exactly one is set by initialise, depending on the
	 * API level, and both stay null when the VIBRATE permission is missing.
	 */
	private static Vibrator vibrator;
	private static VibratorManager vibratorManager;
	public void s3eCommonVibrationInitialize()
	{
		Context context = LoaderAPI.getActivity();
		if (context == null) {
			return;
		}

		if (ContextCompat.checkSelfPermission(context, VIBRATE) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
		} else {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	/**
	 * After dispose, every playback call returns silently until s3eCommonVibrationInitialize runs
	 * again.
	 */
	public void s3eCommonVibrationDispose()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if (vibratorManager != null) {
				vibratorManager.cancel();
				vibratorManager = null;
			}
		} else {
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}
		}
	}

	/**
	 * duration is in milliseconds; on API 26+ amplitude must be 1 to 255 or the platform default
	 * of -1, otherwise VibrationEffect throws. On API 31+ the vibrator-presence check is skipped.
	 */
	public void s3eCommonVibrationOneShot(int duration, int amplitude){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if (vibratorManager == null) {
				return;
			}

			vibratorManager.vibrate(
					CombinedVibration.createParallel(
							VibrationEffect.createOneShot(duration, amplitude)
					)
			);
		} else {
			if (vibrator == null || !vibrator.hasVibrator()) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
			} else {
				vibrator.vibrate(duration); // amplitude needs API 26
			}
		}
	}

	/**
	 * Timings are widened to long, and -1 plays the waveform once. With timings {0, 100, 50, 200}
	 * and amplitudes {0, 255, 0, 128}, it waits 0 ms, vibrates 100 ms at full strength, pauses 50
	 * ms, then vibrates 200 ms at about half strength. The arrays must be the same length for
	 * createWaveform.
	 */
	public void s3eCommonVibrationPattern(int[] timings, int[] amplitudes){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if (vibratorManager == null) {
				return;
			}
			long[] pattern = new long[timings.length];

			for (int i = 0; i < timings.length; i++) {
				pattern[i] = timings[i];
			}

			vibratorManager.vibrate(
					CombinedVibration.createParallel(
							VibrationEffect.createWaveform(pattern, amplitudes, -1)
					)
			);
		} else {
			if (vibrator == null || !vibrator.hasVibrator()) {
				return;
			}

			long[] pattern = new long[timings.length];

			for (int i = 0; i < timings.length; i++) {
				pattern[i] = timings[i];
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1));
			} else {
				vibrator.vibrate(pattern, -1); // played as alternating off and on times, without amplitudes
			}
		}
	}

	/**
	 * Available only on API 31+. The three arrays must be non-null and the same length, and every
	 * primitive must be supported, or nothing plays. Each scale is narrowed to float, and each
	 * delay is the pause in milliseconds before its primitive.
	 */
	public void s3eCommonVibrationPredefined(int[] primitiveIds, double[] scales, int[] delays){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if (vibratorManager == null) {
				return;
			}

			if (primitiveIds == null || scales == null || delays == null || (primitiveIds.length != scales.length) || primitiveIds.length != delays.length) {
				return;
			}

			Vibrator vibrator = vibratorManager.getDefaultVibrator();
			if (vibrator == null) {
				return;
			}

			if (!vibrator.areAllPrimitivesSupported(primitiveIds)) {
				return;
			}

			VibrationEffect.Composition composition = VibrationEffect.startComposition();

			for (int i = 0; i < primitiveIds.length; i++) {
				composition.addPrimitive(primitiveIds[i], (float)scales[i], delays[i]);
			}

			vibratorManager.vibrate(
					CombinedVibration.createParallel(
							composition.compose()
					)
			);
		}
	}

	/**
	 * Always false below API 31, or when the vibrator manager or its default vibrator is missing.
	 */
	public boolean s3eCommonIsPrimitiveSupported(int primitiveId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if (vibratorManager == null) {
				return false;
			}

			Vibrator vibrator = vibratorManager.getDefaultVibrator();
			if (vibrator == null) {
				return false;
			}

			return vibrator.areAllPrimitivesSupported(primitiveId);
		}

		return false;
	}
}
