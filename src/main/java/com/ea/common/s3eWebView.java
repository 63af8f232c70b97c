/*
 * Manages native-facing web views on Android, each identified by an integer handle that maps to a
 * WebView in m_Handles. Create allocates the handle on the calling thread and builds the view
 * later on the OS thread, and most other calls also post their work there through runOnOSThread.
 * Page events go back to native code through AccessWebClient and the native hooks. Scripts can
 * call back through the exposed "s3e" object. Navigate prefers a Custom Tab and falls back to
 * loading the WebView. A single modal view blocks its caller until the back key releases it.
 */
package com.ea.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import com.cytelor.marmalade.LoaderAPI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as both the touch listener of each WebView and, during a modal, the pushed key
 * listener, so focus and back-key handling live here.
 */
class s3eWebView implements View.OnKeyListener, View.OnTouchListener
{
    final static int    S3E_WEBVIEW_WIDTH = 1;
	final static int	S3E_WEBVIEW_HEIGHT = 2;
	final static int	S3E_WEBVIEW_LEFT = 3;
	final static int	S3E_WEBVIEW_TOP = 4;
    final static int    S3E_WEBVIEW_SCROLLING = 11;
    final static int    S3E_WEBVIEW_ZOOMING = 12;
    final static int    S3E_WEBVIEW_FOCUSABLE = 13;

	/**
	 * Pixel floor applied by Show and Resize; shorter requests are grown and re-centred
	 * vertically.
	 */
	private static final int MIN_HEIGHT = 100;

	private static final int S3E_RESULT_SUCCESS = 0;
	private static final int S3E_RESULT_ERROR = 1;
	private static final int S3E_TRUE = 1;
	private static final int S3E_FALSE = 0;
	private static final int S3E_WEBVIEW_PROPERTY_DONT_EXISTS = -1;
	
	private InputHack m_InputHack;
	/**
	 * A released handle keeps its key with a null value, so lookups on it return null just like an
	 * unknown handle.
	 */
	private Map<Integer, WebView> m_Handles = Collections.synchronizedMap(new HashMap<Integer, WebView>()); // handle maps to a webview 
	/**
	 * Handles start at 1 and only ever increase, so a released handle is never handed out again.
	 */
	private int m_LastHandle = 1;
	/**
	 * -1 means no modal is open; CreateModal polls this field and onKey resets it to end the
	 * modal.
	 */
	private int m_ModalHandle = -1;
	private RelativeLayout m_Container;
	/**
	 * Shared by every handle, not stored per view; read by onKey, onTouch and the focusable
	 * property.
	 */
	private boolean m_focusable = true;
	private String m_UAString;
	
	/**
	 * Runs on the OS thread. The view is fully configured before it is put in m_Handles, so
	 * findWebView returns null until this finishes.
	 */
	private void s3eWebViewCreate_real(int handle, boolean transparent) {
		WebView webView = new WebView(LoaderAPI.getActivity());
		
		// Zoom controls default to on (1) unless the config value is 0.
		boolean useBuiltInZoomControls = LoaderAPI.s3eConfigGet("AndroidWebViewZoomControlsEnable", 1) != 0;
    	webView.getSettings().setBuiltInZoomControls(useBuiltInZoomControls);
    	webView.getSettings().setJavaScriptEnabled(true);

    	if (transparent) {
	    	setSmallFontSize(webView.getSettings());
	        webView.setVerticalScrollBarEnabled(false);
	        webView.setHorizontalScrollBarEnabled(false);
    	}
    	
    	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    	webView.setWebViewClient(new AccessWebClient());
    	// Storage, geolocation and database features are only turned on when this config value is
    	// non-zero; it defaults to 0.
    	boolean useWebViewAPI = LoaderAPI.s3eConfigGet("AndroidWebViewAPIEnable", 0) != 0;
    	if (useWebViewAPI) {
        	webView.getSettings().setGeolocationEnabled(true);
        	webView.getSettings().setDomStorageEnabled(true);
        	webView.getSettings().setDatabaseEnabled(true);
        	
        	Context context = LoaderAPI.getActivity().getApplicationContext();
    		String dir = context.getDir("database", Context.MODE_PRIVATE).getPath();
        	webView.getSettings().setDatabasePath(dir);
        	
        	// Default quota is 2*1024*1024 = 2097152 bytes, granted whenever a page exceeds its
        	// database quota.
        	final int dbQuota = LoaderAPI.s3eConfigGet("WebViewSQLDatabaseQuota", 2*1024*1024);
            webView.setWebChromeClient(new s3eWebChromeClient() {
            	
            	// Shows a non-cancelable dialog with allow and deny buttons, so the page waits
            	// until one is pressed.
            	@Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            		// The user answers for each page; nothing is remembered.
            		new AlertDialog.Builder(LoaderAPI.getActivity())
            		.setMessage(origin + "\n允许此网页获取您的位置?")
            		.setPositiveButton("允许", new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				// The third argument false means the answer is not retained, so the
            				// prompt appears again for the next request.
            				callback.invoke(origin, true, false);
            			}
            		})
            		.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				callback.invoke(origin, false, false);
            			}
            		})
            		.setCancelable(false)
            		.show();
            	}
            	
            	@Override
        		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, 
        				long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        			quotaUpdater.updateQuota(dbQuota);
        		}
        	});
		}
		if (transparent)
		{
	    	webView.setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
	    	webView.setBackgroundColor(Color.WHITE);
		}
            	
    	// Lets onTouch move focus to the view or swallow touches, depending on m_focusable.
    	webView.setOnTouchListener(this);
    	
        synchronized (m_Handles)
        {
            m_Handles.put(handle, webView); // allocate this handle
        }
    	WMJavaScriptInterface wmjsi = new WMJavaScriptInterface(handle);
    	// Replaced on each create, so every handle's SendJavaScript uses the InputHack of the most
    	// recently created view.
    	m_InputHack = new InputHack();
        webView.addJavascriptInterface(wmjsi, "s3e");//Expose a 's3e' object to JavaScript.
	}
    
    private int s3eWebViewCreate(final boolean transparent)
    {
        // allocate the next handle
        final int handle = m_LastHandle++;

        // The handle is returned straight away while the view is built on the OS thread, so
        // callers may get null lookups until that runs.
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        {
			@Override
			public void run() {
				s3eWebViewCreate_real(handle, transparent);
			}
        });
        return handle;
    } 

    
    
	/**
	 * Only repositions a view that is currently shown; a hidden or unknown handle returns
	 * S3E_RESULT_ERROR.
	 */
	public int s3eWebViewResize_real(int handle, int left, int top, int width, int height)
    {
		WebView webView = findWebView(handle);
        if (webView == null)
            return S3E_RESULT_ERROR;
        
        if (webView.isShown())
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)webView.getLayoutParams();
            params.leftMargin = left;
            params.topMargin = top;
            params.width = width;
            params.height = height;
            // if the height of the webview is below MIN_HEIGHT, centre it on the
            // requested area and give it the height of MIN_HEIGHT
            if(params.height < MIN_HEIGHT)
            {
                // Example: top 200 and height 60 give topMargin 200 - (100-60)/2 = 180 and height
                // 100, keeping the centre at 230. Integer division drops the half for odd gaps.
                params.topMargin -= (MIN_HEIGHT - params.height) / 2;
                params.height = MIN_HEIGHT;
            }
            webView.setLayoutParams(params);
            webView.requestLayout();
            return S3E_RESULT_SUCCESS;
        }
        return S3E_RESULT_ERROR;
    }  
	
    // Webview - Object Interface
    public int s3eWebViewResize(final int handle, final int left, final int top, final int width, final int height)
    {
    	// The result is passed back from the OS-thread runnable through this one-element array.
    	final int[] returnValue = new int[1];   		
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
			@Override
			public void run()
			{
				returnValue[0] = s3eWebViewResize_real(handle, left, top, width, height);
		}});
		return returnValue[0];
    }

    

    /**
     * A width or height of 0 means full screen: the view is added straight to the activity content
     * instead of the shared container.
     */
    public int s3eWebViewShow_real(int handle, int left, int top, int width, int height)
    {
    	WebView webView = findWebView(handle);
        if (webView == null)
            return S3E_RESULT_ERROR;
        
        // detach from the current parent
        if (webView.isShown())
            s3eWebViewHide(handle);
        
        // if fullscreen - don't use container
        if (width != 0 && height != 0)
        {
        	// if no webview container - create it
        	if (m_Container == null)
        	{
        		// The container is created once, fills the activity, and is reused for every sized
        		// view afterwards.
        		m_Container = new RelativeLayout(LoaderAPI.getActivity());
        		LoaderAPI.getActivity().addContentView(m_Container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        	}
        	
        	// Margins inside the full-size RelativeLayout place the view at left and top in its
        	// coordinates.
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = left;
            params.topMargin = top;
            if(params.height < MIN_HEIGHT)
            {
                // see previous comment about min height
                params.topMargin -= (MIN_HEIGHT - params.height) / 2;
                params.height = MIN_HEIGHT;
            }
            
            m_Container.addView(webView, params);
            m_Container.requestLayout();
        }
        else
        {
        	// Full-screen views get FILL_PARENT on both axes; the left and top arguments are
        	// ignored here.
        	LoaderAPI.getActivity().addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
        
        return S3E_RESULT_SUCCESS;
    }
	
    // Webview - Object Interface
    public int s3eWebViewShow(final int handle, final int left, final int top, final int width, final int height)
    {
        final int[] returnValue = new int[1];   		
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
			@Override
			public void run()
			{
				returnValue[0] = s3eWebViewShow_real(handle, left, top, width, height);
		}});
		return returnValue[0];
    }


    /**
     * Detaching is posted to the OS thread and success is returned without waiting. The same code
     * removes the view from the container or the activity content.
     */
    public int s3eWebViewHide(final int handle)
    {
    	final WebView webView = findWebView(handle);
        if (webView == null)
            return S3E_RESULT_ERROR;

        
        final Runnable hideRunnable = new Runnable() {
        	@Override
        	public void run() {
        		// Whichever parent holds the view is used. A view with no parent is left as is, so
        		// hiding twice is harmless.
        		ViewGroup container = (ViewGroup)webView.getParent();
                if (container != null)
                {
                	container.removeView(webView);
                }
        	}
        };
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(hideRunnable);
        
        return S3E_RESULT_SUCCESS;
    }

  

    /**
     * The script is run as a "javascript:" URL on the OS thread. The call returns before it
     * executes and no result is passed back.
     */
    public int s3eWebViewSendJavaScript(int handle, final String javaScript)
    {
    	final WebView webView = findWebView(handle);
        if (webView == null)
            return S3E_RESULT_ERROR;
        
        
        // execute javascript in webview, on the UI thread
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
			@Override
			public void run() {
        // The input manager's static instance is removed for the duration of loadUrl and put back
        // right after. This only happens when keyboard protection is enabled.
        m_InputHack.DisableInputHandler();
        webView.loadUrl("javascript:" + javaScript);
        m_InputHack.EnableInputHandler();
            }
        });
        
        return S3E_RESULT_SUCCESS;
    }
    
    
    // Webview - Object Interface
    public int s3eWebViewGetHandleProperty(int handle, int s3eWebViewHandleProp) {
        // Left, top, width and height are the view's current layout position and size. They are
        // not the values last requested.
        WebView webView = findWebView(handle);
        
        switch (s3eWebViewHandleProp)
        {
        case S3E_WEBVIEW_LEFT:
        	return webView.getLeft();
        case S3E_WEBVIEW_TOP:
        	return webView.getTop();
        case S3E_WEBVIEW_WIDTH:
        	return webView.getWidth();
        case S3E_WEBVIEW_HEIGHT:
        	return webView.getHeight();
        case S3E_WEBVIEW_ZOOMING:
        	return webView.getSettings().getBuiltInZoomControls() ? S3E_TRUE : S3E_FALSE;
        case S3E_WEBVIEW_FOCUSABLE:
        	return m_focusable ? S3E_TRUE : S3E_FALSE;
        }

        // Returned for SCROLLING and any unknown property id.
        return -1;
    }
    
    /**
     * Returns the property id when it was applied, or S3E_WEBVIEW_PROPERTY_DONT_EXISTS for
     * scrolling and unknown ids.
     */
    public int s3eWebViewSetHandleProperty(int handle, int s3eWebViewHandleProp, int value) {
        int ret = S3E_WEBVIEW_PROPERTY_DONT_EXISTS;
        WebView webView = findWebView(handle);
        switch (s3eWebViewHandleProp)
        {
        case S3E_WEBVIEW_SCROLLING:
        	ret = S3E_WEBVIEW_PROPERTY_DONT_EXISTS;
        	break;
            case S3E_WEBVIEW_ZOOMING:
            {
            	ret = S3E_WEBVIEW_ZOOMING;
            	if (value == 0)
            		webView.getSettings().setBuiltInZoomControls(false);
            	else
            		webView.getSettings().setBuiltInZoomControls(true);
            	break;	
        	}
            case S3E_WEBVIEW_FOCUSABLE:
            {
            	ret = S3E_WEBVIEW_FOCUSABLE;
            	if (value == 0)
            		m_focusable = false;
            	else
            		m_focusable = true;
            	break;
        	}
            
        }
        return ret;
    }

    
    /**
     * The lookup happens inside the runnable, so the result depends on the view as it is on the OS
     * thread.
     */
    public int s3eWebViewClearCache(final int handle)
    {
        final int[] returnValue = new int[1];
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
			@Override
			public void run() {
        WebView webView = findWebView(handle);
                if (webView == null) { returnValue[0] = S3E_RESULT_ERROR; return; }
        
        // true also deletes the disk-cached files, not just the in-memory cache.
        webView.clearCache(true);
                returnValue[0] = S3E_RESULT_SUCCESS;
            }
        });
        return returnValue[0];
    }


    
    /**
     * Hides the view, then nulls its map entry. Later calls on this handle get S3E_RESULT_ERROR,
     * and findHandle no longer matches the view.
     */
    public int s3eWebViewRelease(int handle)
    {
    	WebView webView = findWebView(handle);
        if (webView == null)
        	return S3E_RESULT_ERROR;
        
        // clear up the webview
        s3eWebViewHide(handle);
    	
        // set webview handle to null
        synchronized ( m_Handles ) {
            // The entry is set to null, not removed, so the handle number stays reserved.
            m_Handles.put(handle, null);
        }
        
        return S3E_RESULT_SUCCESS;
    }
    
    
    /**
     * Returns 2 if a modal is already open. Otherwise it blocks the caller, yielding 20 ms at a
     * time, until onKey clears m_ModalHandle on the back key.
     */
    public int s3eWebViewCreateModal(String url)
    {
    	// if there's already a modal
    	if (m_ModalHandle != -1)
    		return 2;
    	
    	// create a webview at the user's url
    	m_ModalHandle = s3eWebViewCreate(true);
    	// The modal uses the transparent style and is shown full screen by passing zeros for its
    	// size.
    	s3eWebViewNavigate(m_ModalHandle, url);
    	   	
    	// open the web view in fullscreen mode and forcing UI back (no containing dialog)
    	s3eWebViewShow(m_ModalHandle, 0, 0, 0, 0);
    	
    	// check if web view was opened
    	WebView webView = findWebView(m_ModalHandle);
    	if (webView == null)
    		return S3E_RESULT_ERROR;
    	
    	// take over the system key listener
    	LoaderAPI.pushKeyListener(this);

    	// loop until modal is gone
    	while (m_ModalHandle != -1)
    		LoaderAPI.s3eDeviceYield(20);
    	
    	// return to original key listener
    	LoaderAPI.popKeyListener();
    	
    	return S3E_RESULT_SUCCESS;
    }
    

    /**
     * Decides whether to open a Custom Tab by finding which installed web-viewing activities also
     * resolve the Custom Tabs service action.
     */
    public static boolean isChromeCustomTabsSupported(Context context) {
        final PackageManager pm = context.getPackageManager();

        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo webHandler = pm.resolveActivity(browserIntent, 0);
        String webPackage = null;
        if (webHandler != null) {
            webPackage = webHandler.activityInfo.packageName;
        }

        // Lists every activity that can view a web URL; the default handler found above is one of
        // these when it exists.
        List<ResolveInfo> servicesList = pm.queryIntentActivities(browserIntent, 0);

        // List of the names of the packages that support Custom Tabs.
        List<String> customTabsPackages = new ArrayList<>();

        // For each installed browser package, check if there is a Service for Custom Tabs.
        for (ResolveInfo info : servicesList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                customTabsPackages.add(info.activityInfo.packageName);
            }
        }

        // No package offers the service, so Navigate falls back to the WebView.
        if (customTabsPackages.isEmpty()) {
            return false;
        }

        // A single capable package is used without checking the default browser.
        if (customTabsPackages.size() == 1) {
            return true;
        }

        // When several packages qualify, the user's default web handler wins if it is one of them.
        if (!TextUtils.isEmpty(webPackage) && customTabsPackages.contains(webPackage)) {
            return true;
        }

        // Otherwise support depends only on the fixed package name in CHROME_PACKAGE.
        return customTabsPackages.contains(CHROME_PACKAGE);
    }

    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
    private static final String CHROME_PACKAGE = "com.android.chrome";
    // Webview - Object Interface
  public int s3eWebViewNavigate(final int handle, String url)
  {
      // The view lookup happens on the calling thread, so a handle whose creation is still pending
      // returns S3E_RESULT_ERROR.
      final WebView webView = findWebView(handle);
      if (webView == null) {
        return S3E_RESULT_ERROR;
    }

    final String correctUrl;
    // map ROM resources to the app's assets
    if (url.startsWith("rom://"))
    {
    	String asset = url.substring(6);
    	correctUrl = "file:///android_asset/" + asset;
    }
    else if (url.startsWith("ram://"))
    {
        // map RAM resources to the app's files directory
        String asset = url.substring(6);
        correctUrl = "file:///data/data/" + LoaderAPI.getActivity().getPackageName() + "/files/" + asset;
    }
    else
    {
        correctUrl = url;
    }

    if (m_UAString != null) {
      webView.getSettings().setUserAgentString(m_UAString);
    }

      LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
          @Override
          public void run() {
              try {
                  // Throwing here sends control to the catch block, which loads the page in the
                  // WebView instead.
                  if (!isChromeCustomTabsSupported(LoaderAPI.getActivity())) {
                      throw new Exception();
                  }
                  final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                  builder.setShowTitle(false);
                  builder.enableUrlBarHiding();

                  final CustomTabsIntent customTabsIntent = builder.build();
                  // NO_HISTORY replaces any earlier flags and CLEAR_TOP is added, so the tab is
                  // not kept in the back stack.
                  customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                  customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  customTabsIntent.launchUrl(LoaderAPI.getActivity(), Uri.parse(correctUrl));
                  // Once the tab is launched, native code is told at once that the URL both loaded
                  // and closed; the tab's own page events are not tracked.
                  s3eWebViewLoaded(handle, correctUrl);
                  s3eWebViewClosed(handle, correctUrl);
              } catch (Exception e) {
                  e.printStackTrace();
                  // Reached when Custom Tabs are unsupported or launching throws; the page then
                  // loads in the WebView and reports events through AccessWebClient.
                  webView.loadUrl(correctUrl);
              }
          }
      });

      return S3E_RESULT_SUCCESS;
  }

	public boolean s3eWebViewIsVisible(int handle) {
    	WebView webView = findWebView(handle);
        if (webView == null)
        	return false;
        
        return webView.isShown();
	}
    
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// if it's the back button, release the modal, and consume the event
		if (keyCode == KeyEvent.KEYCODE_BACK && m_ModalHandle != -1) {
			// The field is cleared before releasing, which ends the wait loop in CreateModal; that
			// loop then pops this key listener.
			int modalHandle = m_ModalHandle;
			m_ModalHandle = -1;
			s3eWebViewRelease(modalHandle);
			return true;
		}
		// When not focusable, every other key is consumed here and never reaches the web view.
		return !m_focusable;
	}
	@Override
	public boolean onTouch(View view, MotionEvent me) {
		int action = me.getAction();
		// if this webview is supposed to be focusable and our view is not explicitly focused - focus to it
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && m_focusable && !view.hasFocus()) {
			// Focus is requested on both press and release, so a tap on an unfocused view gives it
			// keyboard focus.
			view.requestFocus();
		} 
		// Returning true when not focusable swallows the touch, so the page never sees it.
		return !m_focusable;
	}
		
	
    
    /* Helpers*/

	
	
	private WebView findWebView(int handle)
	{
		// Returns null both for handles never issued and for released ones.
		synchronized ( m_Handles ) {
			return m_Handles.get(handle);
		}
	}

    /**
     * Reverse lookup by identity with a linear scan. Returns -1 when the view is not registered,
     * and the callers then skip the native callback.
     */
    private int findHandle(WebView webView) {
        synchronized (m_Handles) {
            for (Integer key : m_Handles.keySet())
            {
                if (m_Handles.get(key) == webView)
                    return key;
            }
            return -1;
        }
    }

    
	/**
	 * Scales each font size by 0.4, truncating toward zero; for example, a size of 16 becomes 6.
	 */
	private void setSmallFontSize(WebSettings settings)
	{
	    float fontMod = 0.4f;
	    settings.setDefaultFontSize((int)(settings.getDefaultFontSize() * fontMod));
	    settings.setDefaultFixedFontSize((int)(settings.getDefaultFixedFontSize() * fontMod));
	    settings.setMinimumFontSize((int)(settings.getMinimumFontSize() * fontMod));
	    settings.setMinimumLogicalFontSize((int)(settings.getMinimumLogicalFontSize() * fontMod));
	    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	}
	
	// native hooks
	private native void s3eWebViewClosed(int handle, String url);
    private native boolean s3eWebViewLoading(int handle, String url);
    private native boolean s3eWebViewLoaded(int handle, String url);
	private native void s3eWebViewFailed(int handle, String url);
    private native void s3eWebViewExec(int handle, String str);
   
    
    //web view client
    private class AccessWebClient extends WebViewClient
    {
    	/**
    	 * Reports every finished page to native code under the handle that owns this view.
    	 */
    	@Override
    	public void onPageFinished(WebView view, String url){

            int handle = findHandle(view);
            if (handle != -1)
                s3eWebViewLoaded(handle, url);
    	}
        
        /**
         * Returning true stops the WebView from loading the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Store links open in an external activity and are always consumed.
            if (url.startsWith("market://"))
            {
                Context context = view.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;
            }         
            else if (url.startsWith("mailto:"))
            {
            	Context context = view.getContext();
            	
            	MailTo mt = MailTo.parse(url);
            	Intent intent = newEmailIntent(context, mt.getTo(), mt.getSubject(), 
            			mt.getBody(), mt.getCc());
            	context.startActivity(intent);
				
                return true;
            }             
            
            int handle = findHandle(view);
            if (handle == -1)
                return false;
            
            boolean ret = s3eWebViewLoading(handle, url);
            // always consume app URLs
            if (!ret && url.startsWith("app://"))
                ret = true;
            
            return ret;
        }
        
        /**
         * Reports the failing URL, not the error code or description, to native code.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
        		String description, String failingUrl) {
            int handle = findHandle(view);
            if (handle != -1)
                s3eWebViewFailed(handle, failingUrl);
        }
        
        /**
         * Builds a send intent typed message/rfc822 so mail apps handle it. The single recipient
         * is wrapped in an array.
         */
        private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // A missing Cc becomes a null extra rather than an array holding null.
            intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
            intent.setType("message/rfc822");
            return intent;
        }
    }
    
    /**
     * Exposed to page scripts as "s3e". A call to s3e.exec(str) forwards the string to native code
     * under the handle captured at creation.
     */
    public class WMJavaScriptInterface
    {
        private int m_Handle;
        public WMJavaScriptInterface(int handle) {
            m_Handle = handle;
        }

        /**
         * The annotation is required on API 17 and above for the method to be callable from
         * JavaScript.
         */
        @JavascriptInterface
        public void exec(String str){
            s3eWebViewExec(m_Handle, str);
        }
    }
    
	// private class to allow us to force close keyboard in webviews.
	// heavily dependent on internal classes and members in the android SDK, though should only be enabled if we have protected against the keyboard
	// prematurely closing in other ways. For this we use a s3e configuration string property: AndroidWebViewKeyboardProtect=1 (default is 0)
	private class InputHack
	{
		/**
		 * Read once at construction from AndroidWebViewKeyboardProtect; when false, both methods
		 * return at once.
		 */
		boolean				m_Enabled;
		private Field 		m_Field = null;
		private InputMethodManager	m_InputMethodManager = null;
		
		public InputHack()
		{
			m_Enabled = LoaderAPI.s3eConfigGet("AndroidWebViewKeyboardProtect", 0) != 0;
		}
		
		public void DisableInputHandler()
		{
			if (!m_Enabled)
			{
				return;
			}
			
			// we tightly bind to an internal variable in InputMethodManager
			m_Field = null;
			m_InputMethodManager = null;
	        try {
	        	// Looks up the private static "mInstance" field by reflection. Any failure is
	        	// swallowed, leaving m_Field or m_InputMethodManager null.
	        	m_Field = InputMethodManager.class.getDeclaredField("mInstance");
	        	if (m_Field != null)
	        	{
					m_Field.setAccessible(true);
	        	}
	        	// The current instance is saved before the static field is set to null, so
	        	// EnableInputHandler can restore it.
	        	m_InputMethodManager = (InputMethodManager)m_Field.get(null);
				m_Field.set(null, null);
	        } catch (Exception e) { }
		}
		
		/**
		 * Must follow DisableInputHandler. It only writes back when both the field and a saved
		 * instance exist, so a failed disable leaves nothing to restore.
		 */
		public void EnableInputHandler()
		{
			if (!m_Enabled)
			{
				return;
			}
			
			if (m_Field != null && m_InputMethodManager != null)
			{
				try {
					m_Field.set(null, m_InputMethodManager);
	            } catch (Exception e)  { }
			}
		}
		
	}
	


    
}
