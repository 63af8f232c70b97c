/*
 * Runs the game's main activity on top of LoaderActivity, passing each lifecycle event to
 * GcFramework and offering public s3e-prefixed methods for SDK init, login, ads, event reporting,
 * text entry and device queries, while the native_ methods carry results back. SDK results arrive
 * in GCFrameworkCallback objects that fill fields such as mInitState, mIsOfficial and
 * gcLoginStatus, and the getters report those fields. A successful init sets
 * isPlatformInitialized, which gates the native calls made from focus and text-entry events.
 * Messages for NetworkClientService are queued and then flushed to the bound service's Messenger
 * on each pause, and file request status comes back through a broadcast receiver. A splash view is
 * shown on pause and hidden on resume, and onDestroy ends the whole process unless the launch only
 * brought an existing task to front.
 */
package com.ea.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gamecomb.gcframework.GcFramework;
import com.gamecomb.gcframework.callback.GCADFrameworkCallback;
import com.gamecomb.gcframework.callback.GCFrameworkCallback;
import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidGcActivity extends LoaderActivity {

	private static final String TAG = "AndroidGcActivity";
	
	/**
	 * Static handle to the latest instance, set in onCreate. getResourceId and s3eShowPayingText
	 * reach the activity through it, so it is null before the first onCreate.
	 */
	private static AndroidGcActivity current;
	/**
	 * Set only by gcInitCallback.onSuccess. Until then showSplash returns without building or
	 * adding the splash.
	 */
	private static boolean successGetInitState;
	public static TextView loadingText;
	private static ImageView logoImage;
	private static ImageView overlayImage;
	private static ImageView gcLogoImage;
	private LinearLayout mSplashScreen;
	private LinearLayout mGclogoScreen;

	private FrameLayout mFrameLayout = null;
	/**
	 * True while the splash added by onPause is expected to be on screen. onResume hides it and
	 * clears the flag.
	 */
	boolean mIsPausedSplash = false;
	/**
	 * Receivers of onActivityResult, filled by registerActivityCallback. Because this is a
	 * HashSet, registering the same callback twice keeps one entry, and call order is not fixed.
	 */
	Set<IActivityCallback> activityCallbacks = new HashSet<>();
	/**
	 * Set by finish(). Once it is true, onWindowFocusChanged and the splash and queue steps of
	 * onPause do nothing.
	 */
	private boolean isFinished = false;
	/**
	 * Ringer mode and system stream volume are captured in onCreate and again by
	 * saveSoundSettings. loadSoundSettings restores them only when mSystemAudioMuted shows that
	 * the save muted the system stream.
	 */
	private int mRingerMode = 0;
	private int mSystemVolume = 0;
	private boolean mSystemAudioMuted = false;
	/**
	 * Pairs saveSoundSettings with loadSoundSettings. A second save before a load is ignored, and
	 * so is a load with no save before it.
	 */
	private boolean mSoundSettingsSaved = false;	
    /**
     * Messenger to the bound NetworkClientService. It is null until onServiceConnected and again
     * after a disconnect; while it is null, sendMessageToNetworkClientService skips the send.
     */
    private Messenger mClientMessenger = null;
	/**
	 * Non-null while a bind is pending or held. maybeConnectToNetworkClientService checks it so
	 * that it never binds twice.
	 */
	private ServiceConnection mConnection;
	/**
	 * Bundles waiting for the service, added by s3eNetworkClientServiceSendMessage and drained in
	 * onPause. A ConcurrentLinkedQueue, so adds and polls need no external lock.
	 */
	private ConcurrentLinkedQueue<Bundle> mNetworkClientServiceMessagesQueue = new ConcurrentLinkedQueue<Bundle>();
    /**
     * Post success flags keyed as postSuccess_<requestId>. They are filled from the service's
     * reply after connecting and by s3eNetworkClientServiceSetPostSuccess.
     */
    private HashMap<String, Boolean> mNetworkClientServicePostSuccess = new HashMap<String, Boolean>();
    private FileRequestStatusReceiver mFileRequestStatusReceiver = null;
	/**
	 * When false, saveSoundSettings and loadSoundSettings do nothing. The value is read from the
	 * debug preferences at the end of onCreate and changed by s3eSetOldSoundBehaviour.
	 */
	private boolean mIsOldSoundBehaviourEnabled = false;
	
	/**
	 * Event codes for native_onSdkAdsCallBack. The ad callbacks in s3eGcSDKShowAd send
	 * VIDEO_AD_OPENED, VIDEO_AD_CLOSED and VIDEO_REWARDED.
	 */
	public static final int INIT_SUCCESS = 1;
	public static final int INIT_FAIL = 2;
	public static final int VIDEO_AD_OPENED = 3;
	public static final int VIDEO_AD_CLOSED = 4;
	public static final int VIDEO_START = 5;
	public static final int VIDEO_STOP = 6;
	public static final int VIDEO_AVAILABLE = 7;
	public static final int VIDEO_NOT_AVAILABLE = 8;
	public static final int VIDEO_REWARDED = 9;

	private static final int RC_ACHIEVEMENT_UI = 9003;
	private static final int SHOW_SHARING_FRIENDS_CONSENT = 9004;
	private static final int PAGE_SIZE = 200;
	private static final boolean DEBUG = false;
	
    public static enum InitializationStatus { INITIALIZING, SERVICE_CONNECTED, SERVICE_FAILED, SERVICE_YARRRR }

	/**
	 * Init result string returned by s3eGcSDKGetInitData. It is null before any init callback,
	 * unknown-0 after a cancel or failure, and unknown-1 after success.
	 */
	private static String mInitParamData;
	private boolean mEditTextVisible = false;//editbox
	/**
	 * Init outcome returned by s3eGcSDKGetInitResoult: -1 before any callback, 0 after a cancel or
	 * failure, 1 after success.
	 */
	private int mInitState = -1;//init state:not init
	/**
	 * Filled from GameConfigInfo by gcSDKGetServerInfoCallback.onSuccess. These stay empty if the
	 * server info lacks the key or never arrives.
	 */
	private String mUpdateUrl = new String();//update url
	private String mNoticeUrl = new String();
	/**
	 * Server info request state: -1 not finished, 1 success, 2 cancelled, 3 failed, as set by
	 * gcSDKGetServerInfoCallback.
	 */
	private int mInitServerInfoStatus = -1 ;
	/**
	 * True only when the init data carries isOfficial equal to 1. s3eUserCenter opens the user
	 * centre only when it is true.
	 */
	private boolean mIsOfficial = false;
	private static boolean mIsPayNeedLogin = true;
	/**
	 * Last data passed to s3eSubmitExtendData. It is handed to the SDK logout and exit calls.
	 */
	private String mJsonUserData = new String();
	/**
	 * Stays -1 until the server info provides IsSdkGameUpate, then holds that integer.
	 */
	private int mIsSdkGameUpate = -1;
	private AudioManager mAudioManager;//audiomanager

	private EditText mEditText;
	private LinearLayout mEditTextLayout;
	private TextWatcher mEditTextTextWatcher;

	protected AndroidGcActivity() {
		Log.v(TAG, "AndroidGcActivity constructor - Loading bass library");
	}

	public static AndroidGcActivity current() {
		return current;
	}

	/**
	 * Looks through the installed package's split APK paths and returns the first one ending in
	 * _InstallPack.apk. It returns an empty string when there are no splits, when none matches, or
	 * when the lookup throws.
	 */
	public String s3eGetInstallPackPath() {
		String packageName = getPackageName();
		PackageManager packageManager = getPackageManager();
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			String[] splitSourceDirs = applicationInfo.splitSourceDirs;
			if (splitSourceDirs != null) {
				for (String sourceDir : splitSourceDirs) {
					if (sourceDir.endsWith("_InstallPack.apk")) {
						Logger.d("s3eGetInstallPackPath: " + sourceDir);
						return sourceDir;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "=====AndroidGcActivity onNewIntent(Intent intent) start");
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent() calls see this intent rather than the
		// launch intent.
		setIntent(intent);
		Log.i(TAG, "=====setIntent(intent) end");
		GcFramework.getInstance().sdkOnNewIntent(this, intent);
		// A new intent whose fromPackage extra equals this fixed package name reaches native code
		// at once. A launch carrying the same extra only sets vivoGameCenter in onCreate.
		if (intent != null && "com.vivo.game".equals(intent.getStringExtra("fromPackage"))) {
			Log.i(TAG, "=====AndroidGcActivity.onCreate. onVivoCreateCallBack");
			native_onVivoCreateCallBack();
		}
		Log.i(TAG, "=====AndroidGcActivity onNewIntent(Intent intent) return");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "AndroidGcActivity.onCreate");
		Log.i(TAG, "=====AndroidGcActivity.onCreate");

		//崩溃组件注册
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", DEBUG);
		Log.v(TAG, "onCreate Bugly init");

		// Volume keys adjust the music stream while this activity is in front. onResume sets this
		// again.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ringer mode and system volume are captured here, before anything is muted, and
		// refreshed later in saveSoundSettings.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mRingerMode = mAudioManager.getRingerMode();
		mSystemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);//get sound volume

		super.onCreate(savedInstanceState);
		// m_FrameLayout comes from LoaderActivity and is read after super.onCreate. The splash,
		// logo and edit-text views are all added to this layout.
		mFrameLayout = m_FrameLayout;
		// Publishes this instance through current() before the service and SDK setup that follows.
		current = this;

		//Initialize network client service after creating the activity
		maybeRunService();
		// The service is started only when it is not already running, and then bound. Binding
		// returns early if a connection object already exists.
		maybeConnectToNetworkClientService();

		//Register the receiver for the status of the file requests
		fileRequest_enableNativeStatusUpdates(true);


		//getScreenOrientation.
		mCurrentOrientation = getResources().getConfiguration().orientation;

		// From API 28 the window lays out into the display cutout on its short edges, so the game
		// can use the whole screen.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
		Log.i(TAG, "=====AndroidGcActivity.onCreate s3eGcSDKInitSDK");
		// For the six channels checked here, SDK init waits until s3eGcSDKInitSDK is called and
		// then runs on the UI thread. Every other channel inits at once, on this thread, during
		// onCreate.
		if(isHuaweiChannel() || isTxChannel() || isMomoyuChannel() ||  isOppoChannel() || isBilBilChannel() || isXiaoQiChannel())
		{

		}
		else
		{
			s3eGcSDKInitSDKThread(false);
		}
		Log.i(TAG, "=====AndroidGcActivity.onCreate startActivity SplashActivity");
		// SplashActivity is started before the SDK's sdkOnCreate and before the brought-to-front
		// check below.
		Intent splashIntent = new Intent(this, SplashActivity.class);
		this.startActivity(splashIntent);

		Log.i(TAG, "=====AndroidGcActivity.onCreate end");

		Log.i(TAG, "=====GcFramework.getInstance().sdkOnCreate(AndroidGcActivity.this)");
		GcFramework.getInstance().sdkOnCreate(AndroidGcActivity.this);
		Log.i(TAG, "=====GcFramework.getInstance().sdkOnCreate(AndroidGcActivity.this) end");

		Intent intent=getIntent();
		Log.i(TAG, "=====Intent intent = sIntent end");
		if (intent == null) {
			Log.i(TAG, "=====pintent == null");
		}
		Log.i(TAG, "=====if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)");
		Log.i(TAG, "=====getIntent())");
		if (getIntent() == null) {
			Log.i(TAG, "=====getIntent() == nullptr)");
		}
		Log.i(TAG, "=====Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)");
		// A launch that only brought an existing task to front finishes right away. The return
		// skips the vivoGameCenter flag and the sound preference load. finish() also sets
		// isFinished, which silences later focus and pause handling, and isBroughtToFront keeps
		// its onDestroy from ending the process that the running game shares.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			Log.i(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
			isBroughtToFront = true;
			finish();
			return;
		} else {
			if (intent != null && "com.vivo.game".equals(intent.getStringExtra("fromPackage"))) {
				Log.i(TAG, "=====AndroidGcActivity.onCreate.onVivoCreateCallBack");
				vivoGameCenter = true;
			}
		}
		Log.i(TAG, "=====AndroidGcActivity onCreate return");

		// Reached only when the activity was not brought to front. The saved flag decides whether
		// onResume and onPause mute and restore system sounds.
		SharedPreferences settings = getSharedPreferences("debug", Context.MODE_PRIVATE);
		mIsOldSoundBehaviourEnabled = settings.getBoolean("enable_old_sound_bh", false);
	}
	
	/**
	 * With show true, creates the shared loadingText once with a fixed style and a Y offset of 15%
	 * of the screen height upward; on a 1920 px tall display that is -288 px. With show false
	 * nothing happens.
	 */
	void s3eShowPayingText( boolean show){
		if( show ){
			if( loadingText == null ) {
				loadingText = new TextView(current());
				loadingText.setTextColor( Color.WHITE );
				loadingText.setGravity( Gravity.CENTER );
				loadingText.setTextSize( 15f );	
				loadingText.setText( "waiting..." );
				LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParamsText.gravity = Gravity.CENTER;
				loadingText.setLayoutParams(layoutParamsText);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				loadingText.setY(-dm.heightPixels * 0.15f);
			}
		}
	}
	
	/**
	 * Cleared by s3eShowLogo and set by terminateShowGCLogo.
	 */
	private boolean finishloadGCLogo = false;
	private final int InitShowGCMsgCode = 1;
	private final int LoopShowGCMsgCode = 2;
	/**
	 * Set once showGcLogo has added the logo layout to the frame.
	 */
	private boolean finishShowGCLogo = false;
	/**
	 * Construction time in milliseconds. The first onPause compares against it and then sets it to
	 * 0, so the check runs once per instance.
	 */
	private long m_tStart = System.currentTimeMillis();
	private int _offset = -1;
	private boolean isPaused = true;
	/**
	 * Lets setFullScreenMode install its visibility listener on its first call only.
	 */
	private boolean visibilityListenerSet = false;
	/**
	 * Set in onCreate when the launch intent's fromPackage extra matches. The TestVivo branch of
	 * s3eGcSDKShowAd checks it.
	 */
	private boolean vivoGameCenter = false;
	/**
	 * Set by the brought-to-front branch of onCreate. It stops onDestroy from killing the process.
	 */
	private boolean isBroughtToFront = false;

	public void showSplash() {

		// Nothing is shown until successGetInitState is true. The splash is built on first use.
		if( successGetInitState == false ) return;
		createSplash();

		if( mSplashScreen != null )
		{
			// Views may only be added on the UI thread. The child check keeps a second call from
			// adding the same layout twice, which would throw because the view already has a
			// parent.
			runOnUiThread(new Runnable() {
				public void run()
				{
					if(mFrameLayout.indexOfChild(mSplashScreen) == -1 )
					{
						mFrameLayout.addView(mSplashScreen);
						mSplashScreen.requestLayout();
						Log.d("showSplash", "showSplash"+ mSplashScreen);
					}
				}
			});
		}
	}
	
	/**
	 * Removes the splash on the UI thread if it is attached. The layout stays in mSplashScreen, so
	 * the next showSplash reuses it without rebuilding.
	 */
	public void hideSplash() {
		runOnUiThread( () -> {
			if (mSplashScreen != null) {
				try {
					if(mFrameLayout.indexOfChild(mSplashScreen) != -1 )
					{
						mFrameLayout.removeView( mSplashScreen );
						Log.d("hideSplash", "hideSplash:" + mSplashScreen);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Expects createGcLogo to have run first, as s3eShowLogo arranges. The child check prevents a
	 * second add.
	 */
	public void showGcLogo() {
		runOnUiThread(new Runnable() {
			public void run()
			{
				if(mFrameLayout.indexOfChild(mGclogoScreen) == -1 )
				{
					mFrameLayout.addView(mGclogoScreen);
					mGclogoScreen.requestLayout();
					finishShowGCLogo = true;
				}
			}
		});
	}

	/**
	 * Empties and detaches the logo layout and clears mGclogoScreen, so the next s3eShowLogo
	 * builds a fresh one through createGcLogo.
	 */
	public void hideGcLogo() {
		runOnUiThread(new Runnable() {
			public void run()
			{
				if(mGclogoScreen != null)
				{
					try {
						if(mFrameLayout.indexOfChild(mGclogoScreen) != -1 )
						{
							mGclogoScreen.removeAllViews();
							mFrameLayout.removeView( mGclogoScreen );
							mGclogoScreen = null;
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Set only by gcInitCallback.onSuccess. Every native_ call made from focus and text-entry
	 * events checks it first.
	 */
	private static boolean isPlatformInitialized = false;//mInitSuccessState

	/**
	 * Runs from onResume. When the ringer is in normal mode, it mutes the system stream (except
	 * where isVivoChannel is true), unmutes the voice call, DTMF and notification streams, and
	 * records the mute in mSystemAudioMuted. In silent or vibrate mode nothing is changed, so
	 * nothing is restored later. Any AudioManager error is swallowed.
	 */
	private void saveSoundSettings()
	{
		if (mIsOldSoundBehaviourEnabled)
		{
			try {
				if (!mSoundSettingsSaved) {
					mSoundSettingsSaved = true;

					mRingerMode = mAudioManager.getRingerMode();
					mSystemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

					if (mRingerMode != AudioManager.RINGER_MODE_SILENT &&
							mRingerMode != AudioManager.RINGER_MODE_VIBRATE) {

						mSystemAudioMuted = true;
						if (!isVivoChannel()) {
							mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
						}
						mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
						mAudioManager.setStreamMute(AudioManager.STREAM_DTMF, false);
						mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
					}
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Runs from onPause and undoes saveSoundSettings. It unmutes the system stream, restores the
	 * saved system volume with no UI flags and restores the ringer mode, but only if the save had
	 * muted.
	 */
	private void loadSoundSettings()
	{
		if (mIsOldSoundBehaviourEnabled)
		{
			try {
				if (mSoundSettingsSaved) {
					mSoundSettingsSaved = false;

					if (mSystemAudioMuted) {
						mSystemAudioMuted = false;

						//restore muting, volume and ringer mode
						mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
						mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, mSystemVolume, 0);//0 means no flags
						mAudioManager.setRingerMode(mRingerMode);
					}
				}

			} catch (Throwable t)
			{

			}
		}
	}

	private int mCurrentOrientation;

	public enum GooglePlayAuthenticationStatus { UNKNOWN, SIGNED_IN, SIGNED_OUT } //google play

	public GooglePlayAuthenticationStatus mGooglePlayAuthenticationStatus = GooglePlayAuthenticationStatus.UNKNOWN;

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.v(TAG, "AndroidGcActivity.onRestoreInstanceState");
	}

	/**
	 * Scans every running service that ActivityManager reports, looking for NetworkClientService's
	 * class name. Any exception is logged and counts as not running, which leads maybeRunService
	 * to try starting the service.
	 */
	public static boolean isServiceRunning(Context context)
	{
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (NetworkClientService.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch(Throwable t) {
			Log.e(TAG, "isServiceRunning " + t.getMessage(), t);
		}
		return false;
	}

	/**
	 * Starts NetworkClientService when isServiceRunning reports it absent, and keeps the start
	 * intent in sIntent. A failure to start is logged, not thrown.
	 */
	private void maybeRunService()
	{
		Log.i(TAG, "maybeRunService");
		try {
			if(!isServiceRunning(this)) {
				Log.i(TAG, "starting service...");
				Intent intent = new Intent(this, NetworkClientService.class);
				startService(intent);
				sIntent = intent;
			}
		} catch(Throwable t) {
			Log.e(TAG, "maybeRunService " + t.getMessage(), t);
		}
	}

	private static Intent sIntent;

    private void maybeConnectToNetworkClientService()
    {
        Log.i(TAG, "maybeConnectToNetworkClientService");
		// Only one connection at a time: a non-null mConnection, whether still binding or already
		// bound, makes this a no-op. onServiceDisconnected clears it, so the next onResume binds
		// again.
		if (mConnection != null) {
			return;
		}
		try {
			mConnection = new ServiceConnection() {

				// Runs on the main thread once the bind completes, so the Handler built below for
				// the reply uses the main looper.
				public void onServiceConnected(ComponentName className, IBinder service) {    
					try {
						mClientMessenger = new Messenger(service);
					}
					catch(Throwable t) {
					}

					// register for the post success states kept by the service
					networkClientServiceSendMessageWithReply(NetworkClientService.MSG_GET_POST_SUCCESS, new Messenger(new Handler(msg -> {
						// The reply bundle maps each postSuccess key to a Boolean. Each entry is
						// merged into the local map and replaces any local value under the same
						// key.
						Bundle data = msg.getData();
						for (String key : data.keySet()) {
							mNetworkClientServicePostSuccess.put(key, (Boolean) data.get(key));
						}
						return true;
					})));
				}

				// After an unexpected disconnect, the connection is unbound and both references
				// are cleared, so the next onResume starts and binds the service again.
				public void onServiceDisconnected(ComponentName className) {
					try {
						Log.i(TAG, "onServiceDisconnected");
						disconnectFromNetworkClientService();                        
						mConnection = null;
						mClientMessenger = null;
					} catch(Throwable t) {
						Log.e(TAG, "onServiceConnected " + t.getMessage());
					}
				}
			};
			// BIND_AUTO_CREATE creates the service for this binding if it is not already running.
			bindService(new Intent(this, NetworkClientService.class), mConnection, Context.BIND_AUTO_CREATE);
		} catch(Throwable t) {
			Log.e(TAG, "maybeConnectToNetworkClientService " + t.getMessage());
		}
	}

    /**
     * Unbinds only when a connection exists, then clears both references. Errors from
     * unbindService are logged.
     */
    private void disconnectFromNetworkClientService()
    {

        Log.i(TAG, "disconnectFromNetworkClientService");
		try {
			if (mConnection != null) {
				unbindService(mConnection);
				mConnection = null;
				mClientMessenger = null;
			}
		} catch (Throwable t) {
			Log.e(TAG, "disconnectFromNetworkClientService " + t.getMessage());
		}
	}

	/**
	 * Drains the queue in order and sends each bundle with no reply messenger. Each polled bundle
	 * leaves the queue whether or not a messenger is connected.
	 */
	private void processNetworkClientServiceQueue() {
		try {
			while(!mNetworkClientServiceMessagesQueue.isEmpty()) {
				Bundle bundle = mNetworkClientServiceMessagesQueue.poll();
				if (bundle != null) {
					sendMessageToNetworkClientService(bundle, null);
				}
			}
		} catch(Throwable throwable) {
		}
	}

    /**
     * The message's what field comes from the bundle's _messageType entry, and the whole bundle
     * travels as its data. The send is skipped when no messenger is connected.
     */
    private void sendMessageToNetworkClientService(Bundle bundle, Messenger replyMessenger)
    {
        Log.i(TAG, "sendMessageToNetworkClientService");
		try {
			Message msg = Message.obtain(null, bundle.getInt("_messageType"), 0, 0);
			msg.setData(bundle);
			msg.replyTo = replyMessenger;
			if (mClientMessenger != null) {
				mClientMessenger.send(msg);
			}
		} catch(Throwable t) {
			Log.e(TAG, "sendMessageToNetworkClientService " + t.getMessage());
		}
	}

	/**
	 * true registers the receiver for the service's status broadcasts, marked not exported from
	 * API 33 so other apps cannot deliver to it. false unregisters it. onCreate enables it and
	 * onDestroy disables it.
	 */
	private void fileRequest_enableNativeStatusUpdates(boolean enabled)
	{
		try {
			if (enabled) {
				if (mFileRequestStatusReceiver == null) {
					mFileRequestStatusReceiver = new FileRequestStatusReceiver();
				}
				IntentFilter filter = new IntentFilter("NetworkClientService_UpdateFileRequestStatus");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(mFileRequestStatusReceiver, filter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(mFileRequestStatusReceiver, filter);
				}
			} else if (mFileRequestStatusReceiver != null) {
				unregisterReceiver(mFileRequestStatusReceiver);
			}
		} catch(Throwable t) {
		}
	}

	
	@Override
	protected void onStart()
	{
		Log.v(TAG, "AndroidGcActivity.onStart");
		
		super.onStart();

		try {
			GcFramework.getInstance().sdkOnStart(this);
		} catch (Exception e) {
			Log.e(TAG, "GcFramework onStart " + e.getMessage());
		}
		isPaused = false;
	}
	
	@Override
	protected void onResume()
	{
		Log.v(TAG, "AndroidGcActivity.onResume");

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The service is checked and bound again on each resume. This restores the link after
		// onServiceDisconnected has cleared it.
		maybeRunService();
		maybeConnectToNetworkClientService();
		
		super.onResume();

		// Take down the splash that the last pause put up, and mute system sounds while in front.
		if (mIsPausedSplash) {
			hideSplash();
			mIsPausedSplash = false;
		}
		saveSoundSettings();

		try {
			GcFramework.getInstance().sdkOnResume(this);
		} catch (Exception e) {
			Log.e(TAG, "GcFramework onResume " + e.getMessage());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

        // Nothing here runs after finish(). Regaining focus re-applies immersive mode, and native
        // code hears of focus changes only after SDK init has succeeded.
        if (!isFinished) {
			if (hasFocus) {
				setFullScreenMode();
			}

			if (isPlatformInitialized) {
				native_onWindowFocusChanged(hasFocus);
			}
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only logs. mCurrentOrientation keeps the value read in onCreate, and that value is what
		// sdkInit receives.
		Log.d(TAG, "onConfigurationChanged orientation old:new " + mCurrentOrientation + ":" + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {

		Log.v(TAG, "AndroidGcActivity.onPause");

		// The keyboard is hidden first. Then an open edit box loses focus and, once init has
		// succeeded, native code is told that the keyboard closed.
		hideKeyboard();

		try {
			if (mEditTextVisible && (mEditText != null)) {
				Log.v(TAG, "onPause mEditText clearFocus");
				mEditText.clearFocus();
				// close keyboard on native code
				if (isPlatformInitialized) {
					native_onEditTextBecameInactive(true);
				}

			}
		} catch (Throwable t) {
			Log.e(TAG, "onPause mEditText clearFocus");
		}
		Log.v(TAG, "AndroidGcActivity.onPause 1");
		// Only the first pause checks the time. A pause less than 1000 ms after this instance was
		// built, for example at 600 ms, asks the loader to lock for suspend; in either case
		// m_tStart becomes 0.
		if( m_tStart > 0){
			if(System.currentTimeMillis()-m_tStart<1000) { // need to wait
				Log.v(TAG, "setLockedForSuspend as LoaderThread has not initialized yet");
				LoaderAPI.getActivity().setLockedForSuspend();
			}
			m_tStart = 0;
		}
		Log.v(TAG, "AndroidGcActivity.onPause 1.5 ");
		// Restores system sounds before super.onPause, pairing with saveSoundSettings in onResume.
		loadSoundSettings();
		super.onPause();

		Log.v(TAG, "AndroidGcActivity.onPause 2");

		Log.v(TAG, "AndroidGcActivity.onPause 3");
		// While the activity is still running, queued service messages are flushed and the splash
		// is requested. Before SDK init succeeds showSplash does nothing, but the flag is set
		// anyway, so the next onResume calls hideSplash with no effect.
		if(!isFinished)
		{
			Log.v(TAG, "AndroidGcActivity.onPause 4");
			processNetworkClientServiceQueue();
			Log.v(TAG, "AndroidGcActivity.onPause 5");
			showSplash();
			mIsPausedSplash = true;
		}
		Log.v(TAG, "AndroidGcActivity.onPause 6");

		GcFramework.getInstance().sdkOnPause(this);
		Log.v(TAG, "AndroidGcActivity.onPause end");
	}

	/**
	 * For each task returned by getRunningTasks, logs its id, description, the short class name of
	 * its top activity and its activity count.
	 */
	private void printActivityInfo()
	{
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> mRunningTaskInfo = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo info : mRunningTaskInfo) {
			int id = info.id;
			CharSequence desc = info.description;
			String activity = info.topActivity.getShortClassName();
			int num = info.numActivities;
			Log.d(TAG, "printActivityInfo,id:" + id + "desc" + (desc != null ? desc.toString() : " ") + ",topActivity:" + activity + ",num:" + num);
		}
	}
	
	@Override
	protected void onStop() 
	{
		Log.v(TAG, "AndroidGcActivity.onStop");
	
		super.onStop();
		GcFramework.getInstance().sdkOnStop(this);
		isPaused = true;
	}
	
	@Override
	protected void onDestroy()
	{
		Log.v(TAG, "AndroidGcActivity.onDestroy");

		// The file status receiver is unregistered before super.onDestroy.
		fileRequest_enableNativeStatusUpdates(false);

		super.onDestroy();

		GcFramework.getInstance().sdkOnDestroy(this);
		System.gc();
		// The whole process ends here, so static state such as current, the login status and the
		// init data never survives into a new activity instance. A brought-to-front duplicate
		// leaves it to the game that is running.
		if (!isBroughtToFront)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Marks the activity as finishing before the base finish runs, so focus and pause callbacks
	 * that follow skip their work.
	 */
	@Override
	public void finish()
	{
		Log.v(TAG, "AndroidGcActivity.finish");
		isFinished = true;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registered callbacks see the result first, then the base class, then the SDK.
		for (IActivityCallback cb : activityCallbacks)
			cb.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);

		GcFramework.getInstance().sdkOnActivityResult(this, requestCode, resultCode, data);
	}
			/**
			 * Hides the navigation and status bars in sticky immersive mode by OR-ing five flags
			 * into the current visibility. The listener, added once, calls this method again
			 * whenever the system clears any of the five, for example after the user swipes the
			 * bars in.
			 */
			private void setFullScreenMode() {
		try {
			View view = getWindow().getDecorView();
			if (!visibilityListenerSet) {
				visibilityListenerSet = true;
				view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ||
								(visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
								(visibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == 0 ||
								(visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0 ||
								(visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0) {
							// re-apply the flags if any of them was cleared
							setFullScreenMode();
						}
					}
				});
			}
			int flags = view.getSystemUiVisibility();
			flags |= (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			view.setSystemUiVisibility(flags);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{	
		// The search key never reaches the base class. For that key each of these key handlers
		// returns false at once.
		return keyCode != KeyEvent.KEYCODE_SEARCH && super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){
		return keyCode != KeyEvent.KEYCODE_SEARCH && super.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
		// On one device model, matched by Build.MODEL, the menu key opens the options menu and is
		// consumed. Every other case follows the search-key rule.
		if (keyCode == KeyEvent.KEYCODE_MENU &&
			Build.MODEL.equals("LG-E980")) {

			openOptionsMenu();
			return true;
		} else {
			return keyCode != KeyEvent.KEYCODE_SEARCH && super.onKeyDown(keyCode, event);
		}
	}
	
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{	
		return keyCode != KeyEvent.KEYCODE_SEARCH && super.onKeyUp(keyCode, event);
	}

	public void registerActivityCallback(IActivityCallback cb) {
		activityCallbacks.add(cb);
	}

	public void unregisterActivityCallback(IActivityCallback cb) {
		activityCallbacks.remove(cb);
	}

	
	//////////////////////EXTENSIONS/////////////////////////////
	
	protected boolean s3eGetLockRotation() {
		// Starts at 1, so a missing or unreadable setting reports rotation as unlocked. Only an
		// explicit 0 returns true.
		int autoRotate = 1;
		try {
			autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception ex) {}

		return autoRotate == 0;
	}
	
	protected String s3eGetReferrer() {
		try {
			// Any exception becomes an empty string.
			return ReferrerReceiver.getReferrer(current());
		} catch (Exception e) {
			Log.e(TAG, "s3eGetReferrer failed");
			return "";
		}
	}
	
	public long s3eGetFreeDiskSpace() {
		long space = -1;
		try {
			String path = Environment.getDataDirectory().getPath();
			StatFs stat = new StatFs(path);
			// Free bytes on the data partition are block size times available blocks; for example
			// 4096 × 250000 = 1,024,000,000. The method returns -1 if StatFs fails.
			space = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		} catch (Exception e) {
			Log.e(TAG, "s3eGetFreeDiskSpace " + e.getMessage());
		}
		return space;
	}
	
	public boolean s3eHasCustomInput() {
		try {
			// True only when the default input method id contains the fixed substring. A null id
			// throws inside the try, and the method returns false.
			String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
			Log.v(TAG, "s3eHasCustomInput " + id);
            return id.contains("swiftkey");
		} catch (Throwable t) {

		}
		return false;
	}
	
	public void hideKeyboard() {
		Log.v(TAG, "AndroidGcActivity.hideKeyboard");
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// m_View comes from LoaderActivity. Its window token tells the input method manager
			// which window's keyboard to hide.
			imm.hideSoftInputFromWindow(m_View.getWindowToken(), 0);
		} catch (Throwable t) {
			Log.e(TAG, "AndroidGcActivity.hideKeyboard", t);
		}
		Log.v(TAG, "AndroidGcActivity.hideKeyboard end");
	}
	
	/**
	 * Builds a one-line text box over the game, on the UI thread, only if none is visible. tag is
	 * the maximum length, h the text size in pixels, x and y the left and top margins, and w the
	 * width in pixels or -1 to fill the row. For example, tag 12 with w -1 makes a full-width box
	 * that accepts 12 characters.
	 */
	public void s3eShowEditText(String text, int tag, int x, int y, int w, int h, int color, boolean allCaps){
		Log.v(TAG, "==HIO4==s3eShowEditText x=" + x + " y=" + y + " w=" + w + " h=" + h + "==\n");
		runOnUiThread(new Runnable(){
			public void run() {
				try {
					if (!mEditTextVisible) {
						if (isPlatformInitialized) {
							// Native code is told the box is active, with the keyboard open,
							// before the view exists.
							native_onEditTextBecameInactive(false);
						}
						mEditTextLayout = new LinearLayout(AndroidGcActivity.this);
						mEditTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						mEditTextLayout.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
						mEditText = new EditText(AndroidGcActivity.this)
						{
							@Override
							public boolean onKeyPreIme(int keyCode, KeyEvent event) {
								// Releasing Back while this box has the keyboard is reported to
								// native code as keyboard closed. Returning super keeps the normal
								// handling.
								if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
									// notify native code so to close keyboard
									if (isPlatformInitialized) native_onEditTextBecameInactive(true);
								}
								return super.onKeyPreIme(keyCode, event);
							}
						};

						int densityDpi = getResources().getDisplayMetrics().densityDpi;
						Log.i(TAG, "densityDpi="+densityDpi);

						// The text size equals the requested box height in raw pixels, with no
						// density scaling.
						mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h);

						mEditText.setGravity(Gravity.CENTER_HORIZONTAL);
						mEditText.setTextColor(color);
						mEditText.setBackgroundColor(Color.TRANSPARENT);
						// No full-screen extract editor is used, and the IME shows a Done action
						// that triggers the editor action listener below.
						mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
						mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						mEditText.setTransformationMethod(new SingleLineTransformationMethod());
						if (allCaps) {
							// Filters run in order: the input is cut to tag characters, input
							// containing emoji is dropped, and the text is upper-cased when
							// allCaps is set.
							mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(tag), new EmojiExcludeFilter(), new InputFilter.AllCaps()});
						} else {
							mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(tag), new EmojiExcludeFilter()});
						}
						// Gaining focus forces the soft keyboard up. Losing focus hides it through
						// hideKeyboard.
						mEditText.setOnFocusChangeListener((view, hasFocus) -> {
							Log.i(TAG, "EditText onFocusChange mEditText==null==" + (mEditText == null) + " hasFocus=" + hasFocus);
							try {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								if (hasFocus) {
									imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
								} else {
									hideKeyboard();
								}
							} catch (Throwable t) {
								Log.e(TAG, "EditText onFocusChange: " + t.getMessage());
							}
						});
						mEditTextTextWatcher = new TextWatcher(){
							@Override
							public void afterTextChanged(Editable text) {}
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								// On every change, including the setText below, sends the full
								// current text and its length as the cursor position to native
								// code once init has succeeded. A change after the box was torn
								// down is ignored.
								try {
									if (mEditText == null) {
										return;
									}
									String text = mEditText.getText().toString();
									if (isPlatformInitialized) {
										native_updateEditText(text, text.length());
									}
								} catch (Throwable t) {
									Log.e(TAG, "EditText onTextChanged", t);
								}
							}
						};
						mEditText.addTextChangedListener(mEditTextTextWatcher);
						// Set after the watcher is attached, so native code receives the initial
						// text.
						mEditText.setText(text);
						// Any editor action, not only Done, reaches native code and is consumed.
						mEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
							if (isPlatformInitialized) {
								native_onEditTextPressedDone();
							}
							return true;
						});
						LinearLayout.LayoutParams layoutParamsEdit = new LinearLayout.LayoutParams(w == -1 ? LinearLayout.LayoutParams.MATCH_PARENT : w, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParamsEdit.leftMargin = x;
						layoutParamsEdit.topMargin = y;
						mEditText.setLayoutParams(layoutParamsEdit);
						mEditTextLayout.addView(mEditText);
						// The box layout is added to the loader's frame layout, on top of the game
						// view.
						m_FrameLayout.addView(mEditTextLayout);
						Log.v(TAG, "==HIO4==mEditText was added to layout===\n");
						m_FrameLayout.requestLayout();
						mEditText.requestFocus();
					}
				} catch (Throwable t) {
					Log.e(TAG, "s3eShowEditText: " + t.getMessage());
				} finally {
					// Runs even if building threw. The box then still counts as visible, and
					// further show calls do nothing until s3eHideEditText runs.
					mEditTextVisible = true;
				}
			}
		});
	}
	/**
	 * Removes the box and its watcher on the UI thread and drops the references. The flag is
	 * cleared in finally whatever happened.
	 */
	public void s3eHideEditText(){
		Log.i(TAG, "s3eHideEditText");
		runOnUiThread(() -> {
			try {
				if (mEditTextVisible) {
					mEditText.clearFocus();
					mEditText.removeTextChangedListener(mEditTextTextWatcher);
					m_FrameLayout.removeView(mEditTextLayout);
					m_FrameLayout.requestLayout();

					mEditText = null;
					mEditTextLayout = null;
					mEditTextTextWatcher = null;
				}
			} catch (Throwable t) {
				Log.e(TAG, "s3eHideEditText: " + t.getMessage());
			} finally {
				mEditTextVisible = false;
			}
		});
	}
	/**
	 * Only queues the message, which reaches the service when the next onPause drains the queue.
	 * _data and _textData are stored unchanged with the message id.
	 */
	void s3eNetworkClientServiceSendMessage(int msgId, String textData[], byte[] data) {
		Log.i(TAG, "s3eNetworkClientServiceSendMessage");
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("_messageType", msgId);
			bundle.putByteArray("_data", data);
			bundle.putStringArray("_textData", textData);
			mNetworkClientServiceMessagesQueue.add(bundle);
		} catch(Throwable t) {
			Log.e(TAG, "s3eNetworkClientServiceSendMessage");
		}
	}

	/**
	 * Sends at once rather than through the queue, with empty data and text, and asks the service
	 * to answer on messenger.
	 */
	void networkClientServiceSendMessageWithReply(int msgId, Messenger messenger) {
		Log.i(TAG, "networkClientServiceSendMessageWithReply " + msgId);
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("_messageType", msgId);
			bundle.putByteArray("_data", new byte[0]);
			bundle.putStringArray("_textData", new String[0]);
			sendMessageToNetworkClientService(bundle, messenger);
		} catch(Throwable t) {
			Log.e(TAG, "networkClientServiceSendMessageWithReply");
		}
	}

	/**
	 * A request id that was never stored gives null from the map, and unboxing that null throws.
	 * The catch logs it and the method returns false.
	 */
	boolean s3eNetworkClientServiceCheckPostSuccess(int requestId) {
		Log.i(TAG, "s3eNetworkClientServiceCheckPostSuccess " + requestId);
		try {
			return mNetworkClientServicePostSuccess.get("postSuccess_" + requestId);
		} catch(Throwable t) {
			Log.e(TAG, "s3eNetworkClientServiceCheckPostSuccess");
		}
		return false;
	}

	/**
	 * Records the flag locally at once and queues it for the service as one byte, 1 for success
	 * and 0 otherwise. For request 42 the key is postSuccess_42.
	 */
	private void s3eNetworkClientServiceSetPostSuccess(int requestId, boolean succeeded) {

		Log.i(TAG, "networkClientServiceSetPostSuccess " + requestId);
		try {
			String key = "postSuccess_" + requestId;
			mNetworkClientServicePostSuccess.put(key, succeeded);

			byte[] data = new byte[1];
			if (succeeded) data[0] = 1;
			s3eNetworkClientServiceSendMessage(NetworkClientService.MSG_SET_POST_SUCCESS, new String[] { key }, data);

		} catch(Throwable t) {
			Log.e(TAG, "networkClientServiceSetPostSuccess " + requestId);
		}
	}

	/**
	 * True only when the primary external storage state equals MEDIA_MOUNTED. A read-only mount or
	 * an error gives false.
	 */
	boolean s3eIsExternalStorageStateMounted() {
		Log.i(TAG, "s3eIsExternalStorageStateMounted");
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return true;
			}
		} catch (Throwable t) {
			Log.e(TAG, "s3eIsExternalStorageStateMounted", t);
		}
		return false;
	}

	/**
	 * Forwards the file request progress that the service broadcasts to native code. Missing
	 * numeric extras become 0 and missing strings become null.
	 */
	private class FileRequestStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				String action = intent.getAction();
				if (action.equals("NetworkClientService_UpdateFileRequestStatus")) {
					String url = intent.getStringExtra("url");
					int externalState = intent.getIntExtra("state", 0);
					long expected = intent.getLongExtra("expected", 0);
					long received = intent.getLongExtra("received", 0);
					long offset = intent.getLongExtra("offset", 0);
					String etag = intent.getStringExtra("etag");
					Logger.i("ACTION_UPDATE_FILE_REQUEST_STATUS externalState=" + externalState +
							" received=" + received + " expected=" + expected + " offset=" + offset + " etag=" + etag + " url=" + url);

					native_onFileRequestStatusUpdate(url, externalState, expected, received, offset, etag);
				}
			} catch (Throwable t) {
				Logger.e("FileRequestStatusReceiver.onReceive", t);
			}
		}
	}

	/**
	 * Removes the logo, tells native code that the logo phase is over, and marks it finished.
	 */
	void terminateShowGCLogo()
	{
		Log.d("GC_SHOWLOGO", "No more Splash to display!");
		this.hideGcLogo();
		native_onShowLogoCallback();
		finishloadGCLogo = true;
	}
	
	/**
	 * Builds the logo layout if needed and adds it on the UI thread.
	 */
	void s3eShowLogo() {
		isPaused = false;
		finishloadGCLogo = false;
		createGcLogo();
		showGcLogo();
	}
	
	/**
	 * Shows a dialog that cannot be cancelled, whose only button starts login again. A failed or
	 * cancelled login therefore loops back here until a login succeeds.
	 */
	public void s3eShowMustLogin()
	{
		new AlertDialog.Builder(this)
		.setMessage("必须登录才能进入游戏!")
		.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.v("s3eShowMustLogin", "click button");
				s3eGcSDKLogin();
			}
		})
		.setCancelable(false)
		.show();
	}
	
	/**
	 * The same dialog as s3eShowMustLogin with a different button label. Its button calls SDKLogin
	 * directly.
	 */
	public void s3eShowSureLogin()
	{
		new AlertDialog.Builder(this)
		.setMessage("必须登录才能进入游戏!")
		.setPositiveButton("登录",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.v("s3eShowSureLogin", "click button");
				SDKLogin();
			}
		})
		.setCancelable(false)
		.show();
	}

	
	//////////////////////PLATFORM////////////////////////////////////////	
	
	public void createSplash(){
		// Builds the splash once: a background from blue_bg.png that fills the layout, then the
		// overlay and the logo stacked in the centre. Later calls keep the existing layout.
		if( mSplashScreen == null)
		{
					try {
						mSplashScreen = new LinearLayout(this);
						mSplashScreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						mSplashScreen.setGravity(Gravity.CENTER);
						mSplashScreen.setOrientation(LinearLayout.VERTICAL);

						Bitmap bmp = getBitmap("blue_bg.png");
						BitmapDrawable newDraw = new BitmapDrawable(getResources(), bmp);
						newDraw.setGravity(Gravity.FILL);

						if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN){
							mSplashScreen.setBackground(newDraw);
						}else{
							mSplashScreen.setBackgroundDrawable(newDraw);
						}

						Bitmap logo = getBitmap("game_logo.png");
						logoImage = new ImageView(this);
						logoImage.setScaleType(ImageView.ScaleType.FIT_XY);

						LinearLayout.LayoutParams layoutParamslogo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParamslogo.gravity = Gravity.CENTER;
						logoImage.setLayoutParams(layoutParamslogo);
						logoImage.setImageBitmap(logo);

						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						float display_w = dm.widthPixels;
						float display_h = dm.heightPixels;
						//for logo image

						float logo_w = logo.getWidth();
						float logo_h = logo.getHeight();

						float scale = 0.26f;

						// Each image is scaled by a single factor so it fits within 26% of the
						// screen in both directions. For example, on 1080×1920 with a 500×200
						// logo: min(0.26×1080/500, 0.26×1920/200) = min(0.5616, 2.496) = 0.5616,
						// which gives 280×112 px.
						scale = Math.min(scale * display_w / logo_w, scale * display_h / logo_h);

						logo_w *= scale;
						logo_h *= scale;

						logoImage.getLayoutParams().width = (int)logo_w;
						logoImage.getLayoutParams().height = (int)logo_h;

						logoImage.requestLayout();

						// The logo is moved up by 1.3 times its scaled height, about 146 px in
						// that example. The overlay is moved down by 0.2 times the same height.
						logoImage.setY(-logo_h * 1.3f);

						Bitmap overlay = getBitmap("city_overlay.png");
						overlayImage = new ImageView(this);
						overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
						LinearLayout.LayoutParams layoutParamsOverlay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParamsOverlay.gravity = Gravity.CENTER;
						overlayImage.setLayoutParams(layoutParamsOverlay);
						overlayImage.setImageBitmap(overlay);

						overlayImage.setY(logo_h * 0.2f);

						//for overlay image
						float overlay_w = overlay.getWidth();
						float overlay_h = overlay.getHeight();

						scale = 0.73f;

						// The overlay uses the same rule with 73% of the screen. A 1000×1000
						// overlay on 1080×1920 gets min(0.7884, 1.4016) = 0.7884 and becomes
						// 788×788 px.
						scale = Math.min(scale * display_w / overlay_w, scale * display_h / overlay_h);

						overlay_w *= scale;
						overlay_h *= scale;

						overlayImage.getLayoutParams().width = (int)overlay_w;
						overlayImage.getLayoutParams().height = (int)overlay_h;

						overlayImage.requestLayout();


						// Below API 14 the layout is given the display size in pixels explicitly.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
							mSplashScreen.getLayoutParams().width = (int)display_w;
							mSplashScreen.getLayoutParams().height = (int)display_h;
						}
						// The overlay is added before the logo, so it comes first in the vertical
						// stack.
						mSplashScreen.addView(overlayImage);
						mSplashScreen.addView(logoImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
		}
	}
	/**
	 * Builds the white logo layout with one centred image view, only when none exists.
	 */
	public void createGcLogo() {

		if( mGclogoScreen == null)
		{
					try{
						mGclogoScreen = new LinearLayout(this);
						mGclogoScreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						mGclogoScreen.setGravity(Gravity.CENTER);
						mGclogoScreen.setOrientation(LinearLayout.VERTICAL);
						mGclogoScreen.setBackgroundColor(Color.WHITE);
						
						gcLogoImage = new ImageView(this);
						gcLogoImage.setScaleType(ImageView.ScaleType.FIT_XY);
						LinearLayout.LayoutParams layoutParamslogo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParamslogo.gravity = Gravity.CENTER;
						gcLogoImage.setLayoutParams(layoutParamslogo);
						mGclogoScreen.addView(gcLogoImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
		}
	}

	/**
	 * Decodes an asset into a bitmap. A missing asset is logged and gives null.
	 */
	private Bitmap getBitmap(String path) {
		Bitmap bitmap = null;
		try {
			InputStream picStream = getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(picStream);
			picStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void minimizeApp() {
		try {
			// true moves the task to the back whether or not this is its root activity.
			moveTaskToBack(true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the URI with ACTION_VIEW. If no app can handle it, the exception is logged.
	 */
	public void openUriView(String uri) {
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(uri));
			startActivity(i);
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		GcFramework.getInstance().sdkOnRestart(this);
	}

	//////////////////////////////////CHANNEL//////////////////////////////////


	public boolean isVivoChannel() {
		// Each channel check compares the SDK's channel id with one fixed string.
		return GcFramework.getInstance().sdkGetChannelId().equals("1273");
	}

	public boolean isHuaweiChannel() {
		return GcFramework.getInstance().sdkGetChannelId().equals("1297");
	}
	
	public boolean isTxChannel() {
		return GcFramework.getInstance().sdkGetChannelId().equals("1324");
	}


	public boolean isMomoyuChannel( ) {
		return GcFramework.getInstance().sdkGetChannelId().equals("2030400203");
	}

	public boolean isOppoChannel( ) {
		return GcFramework.getInstance().sdkGetChannelId().equals("1159");
	}
	
	public boolean isJinliChannel( ) {
		return GcFramework.getInstance().sdkGetChannelId().equals("1307");
	}

	public boolean isBilBilChannel( ) {
		return GcFramework.getInstance().sdkGetChannelId().equals("1399");
	}

	public boolean isXiaoQiChannel( ) {
		return GcFramework.getInstance().sdkGetChannelId().equals("1356");
	}

	/**
	 * Reads this package's versionName. An unknown package is logged and yields an empty string.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("", e.getMessage());
		}
		return versionName;
	}
	/**
	 * Splits a dotted name into at most three parts and uses the second part as the resource type
	 * and the third as the name in this package. R.drawable.icon looks up drawable icon, and
	 * a.b.c.d gives the name c.d. Resources are read through current(), and 0 comes back when no
	 * resource matches.
	 */
	public static int getResourceId(Context context,String var) {
		String parts[] = var.split("\\.",3);
		Resources res = current().getResources();
		return res.getIdentifier(parts[2], parts[1], current().getPackageName());
	}
	/**
	 * Completes the deferred init for the six channels that onCreate skipped. For other channels
	 * it does nothing, because their init already ran.
	 */
	public void s3eGcSDKInitSDK()
	{
		if(isHuaweiChannel() || isTxChannel() || isMomoyuChannel() ||  isOppoChannel()||  isBilBilChannel() || isXiaoQiChannel())
		{
			s3eGcSDKInitSDKThread(true);
		}

	}
	/**
	 * Posts sdkGameUpdate to the loader activity's UI thread. gcUpdateCallback handles the
	 * outcome.
	 */
	public void s3eGcsdkGameUpdate(){
		try {
			Log.i(TAG, "GCFrameWork s3eGcFrameworkSDKUpdateSDK sdkInit");
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					try {
						Log.i(TAG, "GCFrameWork s3eGcFrameworkSDKUpdateSDK sdkInit uithread");
						GcFramework.getInstance().sdkGameUpdate(AndroidGcActivity.this, gcUpdateCallback);
						Log.i(TAG, "GCFrameWork s3eGcFrameworkSDKUpdateSDK sdkInit uithread end");
					}catch(Exception e){
						Log.d(TAG,"Run on UIThread get Exception" + e.toString());
					}
				}});
			Log.i(TAG, "GCFrameWork s3eGcFrameworkSDKUpdateSDK sdkInit end");
		} catch (Throwable t) {
			Log.e(TAG, "s3eGcSDKUpdateSDK: " + t.getMessage());
		}
	}
	/**
	 * With isSplash true, sdkInit is posted to the loader activity's UI thread; otherwise it runs
	 * on the calling thread. Both paths pass the app version, the orientation read in onCreate,
	 * and gcInitCallback.
	 */
	public void s3eGcSDKInitSDKThread(boolean isSplash) {

		Log.i(TAG, "s3eGcSDKInitSDK");
		try {
			final String gameVersion = getAppVersionName(this);
			Log.i(TAG, "GCFrameWork s3eGcFrameworkSDKInitSDK sdkInit");
			if(isSplash == true){

				LoaderAPI.getActivity().runOnUiThread(new Runnable() {
					public void run()
					{
						try {
							Log.i(TAG, "GCFrameWork s3eGcFrameworkSDKInitSDK sdkInit uithread");
							GcFramework.getInstance().sdkInit(AndroidGcActivity.this, "YOUR_GC_GAME_ID", gameVersion, mCurrentOrientation, "zh-cn", gcInitCallback);
							Log.i(TAG, "GCFrameWork s3eGcFrameworkSDKInitSDK sdkInit uithread end");
						}catch(Exception e){
							Log.d(TAG,"Run on UIThread get Exception" + e.toString());
						}
					}});

			}
			else
			{
				GcFramework.getInstance().sdkInit(this, "YOUR_GC_GAME_ID", gameVersion, mCurrentOrientation, "zh-cn", gcInitCallback);
			}
			Log.i(TAG, "GCFrameWork s3eGcFrameworkSDKInitSDK sdkInit end");
		} catch (Throwable t) {
			Log.e(TAG, "s3eGcSDKInitSDK: " + t.getMessage());
		}
	}

	public void s3eGcSDKShowAd(final String adType, final String gamepositionsId)
	{
		Log.i(TAG, "=== Activity public void s3eGcSDKShowAd(final String adType, final String gamepositionsId)");
		// TestVivo in either argument shows no ad. It calls native_onVivoCreateCallBack only when
		// vivoGameCenter was set in onCreate.
		if (adType.equals("TestVivo") || gamepositionsId.equals("TestVivo")) {

			Log.i(TAG, "=== Activity onVivoCreateCallBack() TestVivo");
			if (vivoGameCenter) {
				try {
					Log.e(TAG, "AndroidGcActivity.this.onVivoCreateCallBack(): begin ");
					native_onVivoCreateCallBack();
				} catch (Throwable t) {
					Log.e(TAG, "AndroidGcActivity.this.onVivoCreateCallBack(): " + t.getMessage());
				}
			}
		} else {
			Log.i(TAG, "GCFrameWork s3eGcSDKShowAd gamepositionsId:" + gamepositionsId);
			try {
				// setIgnoreFocusLoss(true) is called before the SDK's screen is opened, as most of
				// the SDK calls below also do.
				LoaderAPI.getActivity().setIgnoreFocusLoss(true);
				LoaderAPI.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							GcFramework
									.getInstance()
									.showAd(
											AndroidGcActivity.this,
											adType,
											gamepositionsId,
											new GCADFrameworkCallback() {
												// Rewarded sends VIDEO_REWARDED (9) and shown sends
												// VIDEO_AD_OPENED (3). Completion, an early close
												// and an error each send VIDEO_AD_CLOSED (4), and a
												// click sends nothing.
												public void onRewarded() {
													Log.i(TAG,
															"GCFrameWork showAdCallback onRewarded");
													native_onSdkAdsCallBack(VIDEO_REWARDED);
												}

												public void onAdShown() {
													Log.i(TAG,
															"GCFrameWork showAdCallback onAdShown");
													native_onSdkAdsCallBack(VIDEO_AD_OPENED);
												}

												public void onAdClicked() {
													Log.i(TAG,
															"GCFrameWork showAdCallback onAdClicked");
												}

												public void onAdCompleted() {
													Log.i(TAG,
															"GCFrameWork showAdCallback onAdCompleted");
													native_onSdkAdsCallBack(VIDEO_AD_CLOSED);
												}

												public void onAdVideoNoCompleteClosed() {
													Log.i(TAG,
															"GCFrameWork showAdCallback onAdVideoNoCompleteClosed");
													native_onSdkAdsCallBack(VIDEO_AD_CLOSED);
												}

												public void onAdError(int code,
																	  String msg) {
													Log.i(TAG,
															"GCFrameWork showAdCallback onAdError"
																	+ " code:"
																	+ code
																	+ ",msg:"
																	+ msg);
													native_onSdkAdsCallBack(VIDEO_AD_CLOSED);
												}
											});
						} catch (Exception e) {
							Log.i("s3eGcSKDShowAd",
									"Run on UIThread get Exception" + e.toString());
						}
					}
				});
			} catch (Exception e) {
				Log.i("s3eGcSDKShowAd", "get Exception" + e.toString());
			}
		}
	}

	private static boolean isNeedLogin = true;

	public boolean s3eGcSDKGetIsNeedLogin() {
		return isNeedLogin;
	}

	public boolean s3eGcSDKGetIsPayNeedLogin() {
		return mIsPayNeedLogin;
	}

	public String s3eGcSDKGetUpdateUrl( ){

		return mUpdateUrl;
	}

	public int s3eGcSDKGetIsSdkGameUpate( ){

		return mIsSdkGameUpate;
	}
	
	public String s3eGcSDKGetNoticeUrl( ){

		return mNoticeUrl;
	}
	
	public int s3eGcSDKGetInitServerInfo( ){

		return mInitServerInfoStatus;
	}
	
	public boolean s3eGcSDKGetIsOfficial( ){

		return mIsOfficial;
	}
	public String s3eGcSDKGetLastestJsonUserData( ){

		return mJsonUserData;
	}
	public int s3eGcSDKGetInitResoult( ){

		return mInitState;
	}
	
	public String s3eGcSDKGetDeviceId( )
	{
		return "";
	}
	public String s3eGcSDKGetIMEI( )
	{
		return "";
	}
	public String s3eGcSDKGetInitData(){ return mInitParamData; }

	public void  s3eGcSDKStartPayment (final String cporder, int cpprice, int paytype, final String extra1,final String simOperator) {


	}
	/**
	 * Posts sdkDeviceLogout with the last submitted user data. Success reports 1 to
	 * native_onExitGame; cancel and failure report 0.
	 */
	public void  s3eGcSDKOpenExit (){
		try
		{
			LoaderAPI.getActivity().setIgnoreFocusLoss(true);
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					try {						
						GcFramework.getInstance().sdkDeviceLogout(LoaderAPI.getActivity(),mJsonUserData, new GCFrameworkCallback(){

							@Override
							public void onCancel(String json) {
								native_onExitGame(0);
							}

							@Override
							public void onFailed(String json) {
								native_onExitGame(0);
							}

							@Override
							public void onSuccess(String json) {
								native_onExitGame(1);
							}});		
					}catch(Exception e){
						Log.i("s3eGcSDKOpenForum","Run on UIThread get Exception" + e.toString());
					}
				}});
		} catch(Exception e) {
			Log.v("s3eGcSDKOpenExit", "Got exception: " + e.toString());
		}
	}
	/**
	 * -1 until a login succeeds (1) or a logout succeeds (0).
	 */
	private static int gcLoginStatus = -1;//login status: unknown
	public int s3eGcSDKGetLoginStatus(){
		Log.d("s3eGcSDKGetLoginStatus", "call" + gcLoginStatus);
		return gcLoginStatus;
	}
	public void  s3eGcSDKLogin (){
		Log.d("loginCallback", "start call s3eGcSDKLogin");
		SDKLogin();
	}
	/**
	 * Posts sdkLogin on the loader activity's UI thread. Cancel and failure show the must-login
	 * dialog. Success sets gcLoginStatus to 1 and hands fields from the data object to native
	 * code.
	 */
	public void  SDKLogin (){
		Log.d("loginCallback", "start call SDKLogin");
		try
		{
			LoaderAPI.getActivity().setIgnoreFocusLoss(true);
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					try {
						GcFramework.getInstance().sdkLogin(AndroidGcActivity.this, "DEFAULT", new GCFrameworkCallback(){

							@Override
							public void onCancel(String json) {
								Log.v("GcSDKLoginJava", "====HIO5 Login SDK Callback onCancel===\n");
								s3eShowMustLogin();
							}

							@Override
							public void onFailed(String json) {
								Log.v("GcSDKLoginJava", "====HIO5 Login SDK Callback onFailed===\n");
								s3eShowMustLogin();
							}

							@Override
							public void onSuccess(String json) {
								Log.v("GcSDKLoginJava", "====HIO5 Login SDK Callback onSuccess===\n");
								gcLoginStatus = 1;

								String gameCombId = "";
								String oldUserId = "";
								String extra1 = "";
								String userCreateTime = "";
								String channelType = "";
								String ageInfo = "";
								try {
									Log.v("GcSDKLoginJava", "====HIO5 Login SDK Callback data received===\n");
									// Fields missing from data, or a missing data object, leave
									// the values empty. A JSON error is logged, and the native
									// call still runs with whatever was read before it.
									JSONObject jsStrRoot = new JSONObject(json);
									if (jsStrRoot.has("data")) {
										JSONObject data = new JSONObject(jsStrRoot.getString("data"));

										gameCombId = "";
										if(data.has("channelOpenId"))
										{
											gameCombId = data.getString("channelOpenId");
										}
										Log.v("GcSDKLoginJava", "====HIO5 Login SDK Callback gameCombId is: "+ gameCombId +"===\n");
										extra1 = "";
										if(data.has("extra1"))
										{
											extra1 = data.getString("extra1");
										}
										Log.v("GcSDKLoginJava", "====HIO5 Login SDK Callback extra1 is: "+ extra1 +"===\n");
										userCreateTime = "";
										if(data.has("userCreateTime"))
										{
											// userCreateTime is read as a long and passed on as
											// its decimal string.
											userCreateTime = Long.toString( data.getLong("userCreateTime"));
										}
										Log.v("GcSDKLoginJava", "====HIO5 Login SDK Callback userCreateTime is: "+ userCreateTime +"===\n");
										channelType = "";
										if(data.has("channelType"))
										{
											channelType = data.getString("channelType");
										}
										Log.v("GcSDKLoginJava", "====HIO5 Login SDK Callback channelType is: "+ channelType +"===\n");
										oldUserId = "";

										if (data.has("oldUserId")) {
											oldUserId = data.getString("oldUserId");
										}

										// ageInfo joins age, qiweiSwitch and qiweiImageUrl with |,
										// and each part is appended only if present. Age 18,
										// switch 1 and an image URL give 18|1|<url>, while a
										// missing age with switch 1 gives |1.
										ageInfo = "";
										if (data.has("age")) {
											ageInfo = data.getString("age");
										}
										if (data.has("qiweiSwitch")) {
											ageInfo += "|" + data.getString("qiweiSwitch");
										}
										if (data.has("qiweiImageUrl")) {
											ageInfo += "|" + data.getString("qiweiImageUrl");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								Log.v("GcSDKLoginJava", "====HIO5 Login SDK Callback call onGCSDKLoginSucceed===\n");
								native_onGCSDKLoginSucceed( ageInfo,gameCombId,oldUserId,extra1,userCreateTime,channelType);
							}		
						});
					}catch(Exception e){
						Log.d("loginCallback", "Run on UIThread get Exception" + e.toString());
					}
				}});
		} catch(Exception e) {
		Log.d("loginCallback", "get Exception" + e.toString());
	}
	}

	/**
	 * Opens the APK at <external cache>/downloads/<path> through a file URI, using the package
	 * installer MIME type.
	 */
	public void s3eInstallApk(String path) {
		Log.v(TAG, "s3eInstallApk t: " + getExternalCacheDir() + "/downloads/" + path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri myUri = Uri.fromFile(new File(getExternalCacheDir() + "/downloads/" + path));
		intent.setDataAndType(myUri, "application/vnd.android.package-archive");
		startActivity(intent);
	}
	//clipboard
	public void s3eClipboard(String str) {
		// Puts str on the clipboard as plain text with no label.
		Log.v(TAG, "s3eClipboard str : " + str);
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData data = ClipData.newPlainText(null,str);
		cmb.setPrimaryClip(data);
	}

	/**
	 * 1 opens this app's details screen and 2 opens the add-account screen. Any other value opens
	 * nothing.
	 */
	public void openDeviceSettings(int type){
		Intent intent;
		switch(type){
			case 1:
				//Open Application Details
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getBaseContext().getPackageName()));
			break;
			case 2:
				//Open Account Settings
				intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
			break;
			default:
				intent = null;
			break;
		}
		if(intent != null) startActivity(intent);
	}
	/**
	 * Starts a thread only to post the toast back to the UI thread, so the method can be called
	 * from any thread.
	 */
	public void shotToast(final String title) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(AndroidGcActivity.this, title, Toast.LENGTH_SHORT).show();
					}});
			}
		}).start();
	}

	/**
	 * Changes the sound flag only when the new value differs, and persists it to the debug
	 * preferences with apply so the next onCreate reads it. The new value takes effect at the next
	 * resume and pause.
	 */
	public void s3eSetOldSoundBehaviour(boolean isEnabled)
	{
		if (mIsOldSoundBehaviourEnabled != isEnabled)
		{
			mIsOldSoundBehaviourEnabled = isEnabled;

			try {
				SharedPreferences settings = getSharedPreferences("debug", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("enable_old_sound_bh", isEnabled);
				editor.apply();

				Logger.d("s3eSetOldSoundBehaviour: " + isEnabled);

			} catch(Exception ex) {
				Logger.e("s3eSetOldSoundBehaviour", ex);
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Let SDK handle request result
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The SDK receives the permission result after the base class has handled it.
		GcFramework.getInstance().sdkOnRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	public void s3eRequestGroupingApiToken(final String clientId) {
	}

	public void s3eGcSDKOpenForum(){
		Log.v(TAG,"s3eGcSDKOpenForum");
		try
		{
			LoaderAPI.getActivity().setIgnoreFocusLoss(true);
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					try {

						GcFramework.getInstance().openForum(LoaderAPI.getActivity());
					}catch(Exception e){
						Log.i("s3eGcSDKOpenForum","Run on UIThread get Exception" + e.toString());
					}
				}});
		} catch(Exception e) {
			Log.v("s3eGcSDKOpenForum", "Got exception: " + e.toString());
		}
	}

	/**
	 * Passes the payment event fields to the SDK on the calling thread, without
	 * setIgnoreFocusLoss.
	 */
	public void s3eGcSdkDataEvent(String payType, String payStatus, String orderID,int paySum,int payAmount){
		Log.d("s3eGcSdkDataEvent","sdkDataEvent");
		GcFramework.getInstance().sdkDataEvent(payType, payStatus, orderID, paySum,payAmount);
	}
	/**
	 * When the SDK reports a successful logout, gcLoginStatus becomes 0 and native code is told.
	 * Cancel and failure only log.
	 */
	public void s3eGcSDKLogout(){

		Log.d("logoutCallback", "start call s3eGcSDKLogout");
		try
		{
			LoaderAPI.getActivity().setIgnoreFocusLoss(true);
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					try {
						GcFramework.getInstance().sdkLogout(AndroidGcActivity.this, mJsonUserData, new GCFrameworkCallback(){

							@Override
							public void onCancel(String json) {
								Log.i(TAG,"GCFrameWork logoutCallback onCancel");
							}
							@Override
							public void onFailed(String json) {
								Log.i(TAG,"GCFrameWork logoutCallback onFailed");
							}
							@Override
							public void onSuccess(String json) {
								gcLoginStatus = 0;
								native_onGCSDKLogoutSucceed();
							}		
						});
					}catch(Exception e){
						Log.d("loginCallback", "Run on UIThread get Exception" + e.toString());
					}
				}});
		} catch(Exception e) {
			Log.d("logoutCallback", "get Exception" + e.toString());
		}

	}

	/**
	 * Rejects a whole inserted chunk if any of its chars is a surrogate or an OTHER_SYMBOL:
	 * returning an empty string drops the chunk, and returning null keeps it. Emoji outside the
	 * basic plane are surrogate pairs, so pasting ab followed by one emoji inserts nothing.
	 */
	static private class EmojiExcludeFilter implements InputFilter
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
							Spanned dest, int dstart, int dend)
		{
			for (int i = start; i < end; i++)
			{
				int type = Character.getType(source.charAt(i));
				if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL)
				{
					return "";
				}
			}
			return null;
		}
	}




	/**
	 * sellidChar and hwidChar are sent as their numeric char codes; for example 'A' becomes 65.
	 * param[13] is replaced by the number of entries in the events array, and the SDK call runs
	 * only when param holds exactly 14 strings.
	 */
	public void s3eSimCityEvent(String[] param,char sellidChar,char hwidChar,String eventsJson,int vipLevel,String roleName,String playerId) {
		try {
			LoaderAPI.getActivity().setIgnoreFocusLoss(true);
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						String sellid = String.valueOf((long)sellidChar);
						String hwid = String.valueOf((long)hwidChar);
						int eventsJsonLength=eventsJson.length();
						Log.v("s3eSimCityEvent", "sellid:" + sellid);
						Log.v("s3eSimCityEvent", "hwid:" + hwid);
						Log.v("s3eSimCityEvent", "eventsJson:" + eventsJson);
						Log.v("s3eSimCityEvent", "playerId:" + playerId);
						for (int i=0;i<param.length;i++)
							Log.v("s3eSimCityEvent", "param [" +String.valueOf(i)+"]:" + param[i]+"/"+eventsJsonLength);
						JSONArray simcityJson= new JSONArray(eventsJson);
						param[13]=Integer.toString(simcityJson.length());
						if(param.length==14) {
							GcFramework.getInstance().simcityEvent(AndroidGcActivity.this,param[0],playerId, param[1], param[2], param[3], param[4], sellid, param[5], param[6], param[7], param[8], param[9], param[10],
									hwid, param[11], param[12], param[13], simcityJson, vipLevel,roleName);
						}
						Log.i("s3eSimCityEvent","JSONArraysize"+simcityJson.length());
						Log.i("s3eSimCityEvent","params[13] is"+param[13]);
					} catch (Exception e) {
						Log.i("s3eSimCityEvent", "Run on UIThread get Exception" + e.toString());
					}
				}
			});
		} catch (Exception e) {
			Log.v("s3eSimCityEvent", "get Exception" + e.toString());
		}
	}

	/**
	 * An empty uid is skipped. virtualCurrency must parse as a long; otherwise the exception is
	 * logged and no archive call is made.
	 */
	public void s3eSimCityArchiv(String uid,String virtualCurrency,int level,int vipLevel,String playerId)
	{
		if (!"".equals(uid)) {
			try {
				LoaderAPI.getActivity().setIgnoreFocusLoss(true);
				LoaderAPI.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							Long nvirtualCurrency = Long.parseLong(virtualCurrency);
							Log.v("s3eSimCityArchiv","uid:"+uid);
							Log.v("s3eSimCityArchiv","playerId:"+playerId);
							GcFramework.getInstance().simcityArchiv(AndroidGcActivity.this,uid,playerId,nvirtualCurrency,level,vipLevel);
						} catch (Exception e) {
							Log.i("s3eSimCityArchiv", "Run on UIThread get Exception" + e.toString());
						}
					}
				});
			} catch (Exception e) {
				Log.v("s3eSimCityArchiv", "get Exception" + e.toString());
			}
		}
	}

	/**
	 * Stores data as mJsonUserData for later logout and exit calls. It is then sent as a role
	 * login when type is login, and as a user info update for any other type.
	 */
	public void s3eSubmitExtendData(final String type, final String data) {
		try
		{
			LoaderAPI.getActivity().setIgnoreFocusLoss(true);
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					try {
						Log.i("s3eSubmitExtendData","type:"+type);
						Log.i("s3eSubmitExtendData","data:"+data);
						mJsonUserData = data;
						if(type.equals("login"))
							GcFramework.getInstance().sdkGameRoleLogin(data);
						else
							GcFramework.getInstance().sdkFlushGameUserInfo(type,data);

					}catch(Exception e){
						Log.i("s3eSubmitExtendData","Run on UIThread get Exception" + e.toString());
					}
				}});
		} catch(Exception e) {
			Log.i("s3eSubmitExtendData", "get Exception" + e.toString());
		}
	}
	
	/**
	 * On success, only the data member of the reply, as a string, goes to native code. A reply
	 * without data sends nothing.
	 */
	public void s3eQueryGift(final String roleId, final String serverId, final String extra){
		

		try
		{
			LoaderAPI.getActivity().setIgnoreFocusLoss(true);
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					try {
						GcFramework.getInstance().queryGift(AndroidGcActivity.this,roleId,serverId,extra, new GCFrameworkCallback(){

							@Override
							public void onCancel(String json) {
								Log.i(TAG,"GCFrameWork queryGiftCallback onCancel");
							}
							@Override
							public void onFailed(String json) {
								Log.i(TAG,"GCFrameWork queryGiftCallback onFailed");
							}
							@Override
							public void onSuccess(String json) {
								try {
									JSONObject jsStrRoot = new JSONObject(json);
									if (jsStrRoot.has("data")) {
										String strGiftInfo = jsStrRoot.getString("data");
										native_onQueryGiftCallBack(strGiftInfo);
									}
								} catch(Exception e) {
									Log.d("s3eQueryGiftCallback","Run on UIThread get Exception" + e.toString());
								}
							}		
						});
					}catch(Exception e){
						Log.i("s3eQueryGift","Run on UIThread get Exception" + e.toString());
					}
				}});
		} catch(Exception e) {
			Log.i("s3eQueryGift", "get Exception" + e.toString());
		}
	}
	/**
	 * Opens the user centre only when init marked the build as official.
	 */
	public  void  s3eUserCenter (){

        try
        {
            LoaderAPI.getActivity().setIgnoreFocusLoss(true);
            LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
                    try {
                        if (mIsOfficial == true) {
                            GcFramework.getInstance().userCenter(AndroidGcActivity.this);
                        }
                    }catch(Exception e){
						Log.i("s3eUserCenter","Run on UIThread get Exception" + e.toString());
					}
				}});
		} catch(Exception e) {
			Log.i("s3eUserCenter", "get Exception" + e.toString());
		}
	}

	public boolean s3eIsOfficial(){

		try
		{
			return mIsOfficial;
		} catch(Exception e) {
			Log.i("s3eIsOfficial", "get Exception" + e.toString());
		}
		return false;
	}

	private static native void native_onQueryGiftCallBack( String incomming );
	private static native void native_onEditTextBecameInactive( boolean keyboardClosed );
	private static native void native_onEditTextPressedDone();
	public  static native void native_onWindowFocusChanged( boolean hasFocus );
	private static native void native_onSdkAdsCallBack( int eventType );
	private static native void native_onInitCallback( int arg0, String arg1,String Argc);
	private static native void native_onResponseCodeCallback( int arg0, String arg1,String arg2 );
	private static native void native_onRequestGroupingApiToken( String token, boolean success );
	private static native void native_onVivoCreateCallBack();
	private static native void native_onExitGame( int result );
	private static native void native_onGCSDKLoginSucceed(String ageInfo,String gameCombId, String oldUserId, String extra1, String userCreateTime, String channelType );
	private static native void native_onGCSDKLogoutSucceed();
	private static native void native_updateEditText( String text, int cursorPos );
	private static native void native_onFileRequestStatusUpdate( String url, int externalState, long expected, long received, long offset, String eTag );
	private static native void native_onShowLogoCallback();

	public void s3eGPGDeInitialize() {

	}

	public void s3eGPGUnlockAchievement(final String achievementId) {
	}

	public void s3eGPGSetAchievementSteps(final String achievementId, final int numSteps) {
	}

	public void s3eGPGShowAchievementsUI() {

	}

	public boolean s3eGPGIsSignedIn() {
		return false;
	}

	public int s3eGPGInitialize() {

		return 0;
	}

	public void s3eGPGGetPlayerInfo() {
	}

	public void s3eGPGRefreshConnectedPlayers() {
	}

	public void s3eRequestPermission() {
	}
//gc code callback start
GCFrameworkCallback gcSDKGetServerInfoCallback = new GCFrameworkCallback(){
		
		// Registered by gcInitCallback.onSuccess through sdkGetServerList. The status codes set
		// here are what s3eGcSDKGetInitServerInfo returns.
		public  void onCancel(String json)
		{
			mInitServerInfoStatus = 2;  
			Log.i(TAG,"GCFrameWork gcSDKGetServerInfoCallback onCancel");
		}
		public  void onFailed(String json)
		{
			mInitServerInfoStatus = 3;  
			Log.i(TAG,"GCFrameWork gcSDKGetServerInfoCallback onFailed");
		}
		// The status is set to 1 before parsing, so a malformed reply still reads as success, with
		// the URLs left unchanged.
		public  void onSuccess(String json)
		{
			mInitServerInfoStatus = 1;  
			Log.i(TAG,"GCFrameWork gcSDKGetServerInfoCallback onSuccess");
			try {
				JSONObject jsStrRoot = new JSONObject(json);
				if (jsStrRoot.has("data"))
				{
					JSONObject data = new JSONObject(jsStrRoot.getString("data"));
					if (data.has("GameConfigInfo"))
					{
						JSONObject gameData = new JSONObject(data.getString("GameConfigInfo"));
						if (gameData.has("UpdateUrl")) //update url
						{
							mUpdateUrl = gameData.getString("UpdateUrl");
							Log.i(TAG,"GCFrameWork gcSDKGetServerInfoCallback onSuccess mUpdateUrl:"+mUpdateUrl );
						}

						if (gameData.has("NoticeUrl")) //notice url
						{
							mNoticeUrl = gameData.getString("NoticeUrl");
							Log.i(TAG,"GCFrameWork gcSDKGetServerInfoCallback onSuccess mNoticeUrl:"+mNoticeUrl );
						}
						if (gameData.has("IsSdkGameUpate"))
						{
							mIsSdkGameUpate = gameData.getInt("IsSdkGameUpate");
							Log.i(TAG,"GCFrameWork gcSDKGetServerInfoCallback onSuccess mIsSdkGameUpate:"+mIsSdkGameUpate );
						}
						
					}					
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	GCFrameworkCallback gcFloatLogoutCallback = new GCFrameworkCallback(){

		@Override
		public void onCancel(String json) {
			Log.i(TAG,"GCFrameWork gcFloatLogoutCallback onCancel");
		}

		@Override
		public void onFailed(String json) {
			Log.i(TAG,"GCFrameWork gcFloatLogoutCallback onFailed");
		}

		@Override
		public void onSuccess(String json) {
			Log.i(TAG,"GCFrameWork gcFloatLogoutCallback onSuccess");
			// After a logout from the SDK's floating UI, a dialog that cannot be cancelled makes
			// the player confirm, and then native code is told to exit with 1.
			new AlertDialog.Builder(AndroidGcActivity.this)
			.setMessage("注销成功，需要重启游戏!")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.v("FloatLogoutCallback", "click button");
					native_onExitGame(1);
				}
			})
			.setCancelable(false)
			.show();
		}
		
	};
	GCFrameworkCallback gcFloatAccountChangeCallback = new GCFrameworkCallback(){

		@Override
		public void onCancel(String json) {
			Log.i(TAG,"GCFrameWork gcFloatAccountChangeCallback onCancel");
		}

		@Override
		public void onFailed(String json) {
			Log.i(TAG,"GCFrameWork gcFloatAccountChangeCallback onFailed");
		}

		@Override
		public void onSuccess(String json) {
			Log.i(TAG,"GCFrameWork gcFloatAccountChangeCallback onSuccess");
			// The same flow as gcFloatLogoutCallback, run after an account switch.
			new AlertDialog.Builder(AndroidGcActivity.this)
			.setMessage("切换成功，需要重启游戏!")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.v("FloatAccountChangeCallback", "click button");
					native_onExitGame(1);
				}
			})
			.setCancelable(false)
			.show();
		}
		
	};
	
    GCFrameworkCallback gcUpdateCallback = new GCFrameworkCallback() {
		// Cancelling the update tells native code to exit with 2, finishes the activity and ends
		// the process with System.exit. Failure and success only log.
		public  void onCancel(String json)
		{
			Log.i(TAG,"GCFrameWork s3eGcFrameworkSDKUpdateSDK onCancel");
			native_onExitGame(2);
			Log.i(TAG,"GCFrameWork s3eGcFrameworkSDKUpdateSDK finish exit");
			finish();
			System.exit(0);
			Log.i(TAG,"GCFrameWork s3eGcFrameworkSDKUpdateSDK onCancel complete");
		}
		public  void onFailed(String json)
		{
			Log.i(TAG,"GCFrameWork s3eGcFrameworkSDKUpdateSDK onFailed");
		}
		public  void onSuccess(String json)
		{
			Log.i(TAG,"GCFrameWork s3eGcFrameworkSDKUpdateSDK onSuccess");
		}
    };
    /**
     * Cancel and failure leave isPlatformInitialized false, so native focus and text-entry calls
     * stay off.
     */
    GCFrameworkCallback gcInitCallback = new GCFrameworkCallback() {
		public  void onCancel(String json)
		{
			Log.i(TAG,"GCFrameWork s3eGcFrameworkSDKInitSDK onCancel");
			mInitState = 0;  //fail
			mInitParamData = "unknown" + "-" + "0";//default login code and fail
		}
		public  void onFailed(String json)
		{
			Log.i(TAG,"GCFrameWork s3eGcFrameworkSDKInitSDK onFailed");
			mInitState = 0;  //fail
			mInitParamData =  "unknown" + "-" + "0";//default login code and fail
		}
		// Success marks the platform ready before parsing. It then requests the server list and
		// registers the floating logout and account change callbacks. A JSON error skips only the
		// isOfficial read.
		public  void onSuccess(String json)
		{
			Log.i(TAG,"GCFrameWork s3eGcFrameworkSDKInitSDK onSuccess");
			mInitState = 1;  //success
			isPlatformInitialized = true;
			successGetInitState = true;
			mInitParamData =  "unknown" + "-" + "1";//default login code
			try {
				JSONObject jsStrRoot = new JSONObject(json);
				if (jsStrRoot.has("data"))
				{
					JSONObject data = new JSONObject(jsStrRoot.getString("data"));
					if (data.has("isOfficial"))
					{
						mIsOfficial = (data.getInt("isOfficial") == 1);  
						if(mIsOfficial == true)
						{
							Log.i(TAG,"GCFrameWork gcInitCallback onSuccess mIsOfficial true");
						}
						else
						{

							Log.i(TAG,"GCFrameWork gcInitCallback onSuccess mIsOfficial false");
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Log.i(TAG,"GCFrameWork gcInitCallback onSuccess sdkGetServerList");
	
			GcFramework.getInstance().sdkGetServerList(AndroidGcActivity.this, gcSDKGetServerInfoCallback);
			Log.i(TAG,"GCFrameWork gcInitCallback onSuccess sdkGetServerList end");

			Log.i(TAG,"GCFrameWork gcInitCallback onSuccess sdkSetFloatLogoutCallback");
			GcFramework.getInstance().sdkSetFloatLogoutCallback(gcFloatLogoutCallback);
			Log.i(TAG,"GCFrameWork gcInitCallback onSuccess sdkSetFloatLogoutCallback end");
			Log.i(TAG,"GCFrameWork gcInitCallback onSuccess sdkSetFloatAccountChangeCallback");
			GcFramework.getInstance().sdkSetFloatAccountChangeCallback(gcFloatAccountChangeCallback);
			Log.i(TAG,"GCFrameWork gcInitCallback onSuccess sdkSetFloatAccountChangeCallback end");

		}
    };
    //gc code callback

}
