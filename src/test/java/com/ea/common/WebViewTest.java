/*
 * Drives s3eWebView under Robolectric against the activity that Game.start() gives. The tests call
 * its s3eWebView* methods, mostly through Game.engine. They then check the WebView kept in its
 * m_Handles map, the intents the activity started, and what Engine.last reports for each engine
 * callback. Each test gets a fresh activity and bridge, and settings are passed as JVM system
 * properties. Helpers reach private members by reflection and pump the main looper while another
 * thread waits.
 */
package com.ea.common;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
	private Main game;
	private s3eWebView web;

	@Before
	public void setUp()
	{
		game = Game.start();
		web = new s3eWebView();
	}

	/**
	 * System properties last for the whole JVM, so the two that
	 * propertiesAndWebViewApiChromeClient sets are removed after every test; otherwise later tests
	 * would create views with the WebView API on and a 5000 quota.
	 */
	@After
	public void clearConfig()
	{
		System.clearProperty("AndroidWebViewAPIEnable");
		System.clearProperty("WebViewSQLDatabaseQuota");
	}

	private static void idleUntil(Callable<Boolean> done) throws Exception
	{
		// Runs queued main-looper tasks every 2 ms until done answers true or 10 seconds pass. It
		// returns quietly on timeout, so the asserts that follow are what fail. The pumping is
		// needed because Robolectric's main looper runs posted work only when the test idles it.
		for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(2))
			shadowOf(getMainLooper()).idle();
	}

	private int create(boolean transparent) throws Exception
	{
		// Calls the private s3eWebViewCreate by reflection, passing the transparent flag as a
		// primitive boolean, and returns the new view's handle.
		return Game.engine(() -> ReflectionHelpers.callInstanceMethod(web, "s3eWebViewCreate", ClassParameter.from(boolean.class, transparent)));
	}

	private WebView view(int handle)
	{
		// An unknown or released handle gives null, as Map.get does for a missing key.
		return ((Map<Integer, WebView>) ReflectionHelpers.getField(web, "m_Handles")).get(handle);
	}

	private String loaded(int handle)
	{
		// Robolectric records the last URL given to loadUrl, so javascript: URLs count as loads
		// too.
		return shadowOf(view(handle)).getLastLoadedUrl();
	}

	@Test
	public void modalShowsRomPageUntilBackClosesIt() throws Exception
	{
		// s3eWebViewCreateModal keeps its caller until the view is closed, so it runs on a daemon
		// thread that can't keep the JVM alive if the test fails before Back is pressed.
		FutureTask<Integer> modal = new FutureTask<>(() -> web.s3eWebViewCreateModal("rom://help/index.html"));
		Thread thread = new Thread(modal);
		thread.setDaemon(true);
		thread.start();
		// TIMED_WAITING shows that the modal call has reached a timed wait; the UI work it posted
		// runs only as this loop idles the looper.
		idleUntil(() -> thread.getState() == Thread.State.TIMED_WAITING);
		WebView view = view(1);
		assertTrue(view.isShown());
		assertEquals("file:///android_asset/help/index.html", loaded(1));
		// A second modal call while one is open returns 2 on this thread without blocking.
		assertEquals(2, web.s3eWebViewCreateModal("rom://again.html"));
		// 1 is the failure code throughout these tests, here for an unknown handle, and 0 means
		// success.
		assertEquals(1, web.s3eWebViewNavigate(7, "rom://no-such-handle.html"));

		// Back must be consumed by the modal: onKeyDown returns true, the modal call ends with 0,
		// its view is detached and the activity does not finish.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idleUntil(() -> !thread.isAlive());
		assertEquals(0, (int) modal.get(1, SECONDS));
		assertNull(view.getParent());
		assertFalse(game.isFinishing());
	}

	@Test
	public void navigateMapsRamAndUsesCustomTabsOnlyWithTheirService() throws Exception
	{
		int h = create(false);
		assertEquals(0, (int) Game.engine(() -> web.s3eWebViewNavigate(h, "ram://news/page.html")));
		assertEquals("file:///data/data/com.ea.common/files/news/page.html", loaded(h));

		// Robolectric's package manager starts empty, so a browser for http and, later, a Custom
		// Tabs service are registered by hand to switch the path navigate takes.
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		ComponentName browser = new ComponentName("com.android.chrome", "Browser");
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addDataScheme("http");
		pm.addActivityIfNotPresent(browser);
		pm.addIntentFilterForActivity(browser, http);
		Game.engine(() -> web.s3eWebViewNavigate(h, "https://ea.com/a"));
		// With a browser but no Custom Tabs service, https loads in the WebView itself.
		assertEquals("https://ea.com/a", loaded(h));

		ComponentName tabs = new ComponentName("com.android.chrome", "Tabs");
		pm.addServiceIfNotPresent(tabs);
		pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
		// Once a service answers the CustomTabsService action, https opens as a Custom Tab: an
		// activity intent with the URL and a session extra, while the WebView keeps its old page.
		Game.engine(() -> web.s3eWebViewNavigate(h, "https://ea.com/b"));
		Intent tab = shadowOf(game).getNextStartedActivity();
		assertEquals(Uri.parse("https://ea.com/b"), tab.getData());
		assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
		assertEquals("https://ea.com/a", loaded(h));
		// For the tab's URL the engine gets both a loaded and a closed callback with this view's
		// handle.
		assertArrayEquals(new Object[] {h, "https://ea.com/b"}, Engine.last("s3eWebViewLoaded"));
		assertArrayEquals(new Object[] {h, "https://ea.com/b"}, Engine.last("s3eWebViewClosed"));
	}

	@Test
	public void javaScriptInAndOut() throws Exception
	{
		int h = create(false);
		// The page sees the bridge object under the name s3e. On API 17 and up, only methods
		// annotated with @JavascriptInterface are visible to JavaScript.
		Object s3e = shadowOf(view(h)).getJavascriptInterface("s3e");
		assertNotNull(s3e.getClass().getMethod("exec", String.class).getAnnotation(JavascriptInterface.class));
		// Calling exec as a page script would forwards the string, with the view's handle, to
		// s3eWebViewExec.
		s3e.getClass().getMethod("exec", String.class).invoke(s3e, "buy:42");
		assertArrayEquals(new Object[] {h, "buy:42"}, Engine.last("s3eWebViewExec"));

		// Script runs by loading a javascript: URL; the unknown handle 9 gives 1.
		assertEquals(0, (int) Game.engine(() -> web.s3eWebViewSendJavaScript(h, "go()")));
		assertEquals("javascript:go()", loaded(h));
		assertEquals(1, (int) Game.engine(() -> web.s3eWebViewSendJavaScript(9, "go()")));
	}

	@Test
	public void clientStartsMarketAndMailAndReportsPages() throws Exception
	{
		int h = create(false);
		WebView v = view(h);
		WebViewClient client = shadowOf(v).getWebViewClient();
		// market: links become an ACTION_VIEW intent, and returning true keeps the WebView from
		// loading them.
		assertTrue(client.shouldOverrideUrlLoading(v, "market://details?id=com.ea.game"));
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.ea.game"), market.getData());

		// mailto: becomes an ACTION_SEND email intent: the address as EXTRA_EMAIL, the subject
		// from the query and the type message/rfc822.
		assertTrue(client.shouldOverrideUrlLoading(v, "mailto:help@ea.com?subject=Hi&body=Text"));
		Intent mail = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"help@ea.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("message/rfc822", mail.getType());

		// Other URLs return false, so the WebView loads them itself after s3eWebViewLoading has
		// been sent.
		assertFalse(client.shouldOverrideUrlLoading(v, "https://ea.com"));
		assertArrayEquals(new Object[] {h, "https://ea.com"}, Engine.last("s3eWebViewLoading"));
		assertTrue(client.shouldOverrideUrlLoading(v, "app://close"));
		client.onPageFinished(v, "https://ea.com");
		assertArrayEquals(new Object[] {h, "https://ea.com"}, Engine.last("s3eWebViewLoaded"));
		// The engine gets only the handle and the failing URL, not the error code or text.
		client.onReceivedError(v, -2, "offline", "https://ea.com/x");
		assertArrayEquals(new Object[] {h, "https://ea.com/x"}, Engine.last("s3eWebViewFailed"));
	}

	@Test
	public void propertiesAndWebViewApiChromeClient() throws Exception
	{
		// Without AndroidWebViewAPIEnable no WebChromeClient is set; the settings take effect only
		// for views created after they are set.
		assertNull(shadowOf(view(create(false))).getWebChromeClient());
		System.setProperty("AndroidWebViewAPIEnable", "1");
		System.setProperty("WebViewSQLDatabaseQuota", "5000");
		int h = create(true);
		// Expected trace: property 12 reads 1, setting it returns 12 and it then reads 0; 13
		// returns 13 on set and reads 0; 11 gives -1 to both calls.
		List<Integer> props = Game.engine(() -> List.of(web.s3eWebViewGetHandleProperty(h, 12),
				web.s3eWebViewSetHandleProperty(h, 12, 0), web.s3eWebViewGetHandleProperty(h, 12),
				web.s3eWebViewSetHandleProperty(h, 13, 0), web.s3eWebViewGetHandleProperty(h, 13),
				web.s3eWebViewSetHandleProperty(h, 11, 1), web.s3eWebViewGetHandleProperty(h, 11)));
		assertEquals(List.of(1, 12, 0, 13, 0, -1, -1), props);

		WebChromeClient chrome = shadowOf(view(h)).getWebChromeClient();
		assertTrue(chrome instanceof s3eWebChromeClient);
		List<Object> answers = new ArrayList<>();
		// Records origin, allow and retain in order, so answers shows each reply.
		GeolocationPermissions.Callback answer = (origin, allow, retain) -> answers.addAll(List.of(origin, allow, retain));
		chrome.onGeolocationPermissionsShowPrompt("https://ea.com", answer);
		assertEquals("the user is asked first", List.of(), answers);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		chrome.onGeolocationPermissionsShowPrompt("https://ea.com/map", answer);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// The quota asked for is answered with WebViewSQLDatabaseQuota as a long, 5000, not any of
		// the 1, 2 or 3 passed in.
		chrome.onExceededDatabaseQuota("https://ea.com", "db", 1, 2, 3, answers::add);
		assertEquals(List.of("https://ea.com", false, false, "https://ea.com/map", true, false, 5000L), answers);
	}

	@Test
	public void showResizeClearCacheAndRelease() throws Exception
	{
		int h = create(false);
		// Resize fails with 1 while the view has not yet been shown.
		assertEquals(1, (int) Game.engine(() -> web.s3eWebViewResize(h, 0, 0, 200, 200)));
		assertEquals(0, (int) Game.engine(() -> web.s3eWebViewShow(h, 10, 20, 300, 40)));
		WebView v = view(h);
		assertTrue(Game.engine(() -> web.s3eWebViewIsVisible(h)));
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		// Show(10, 20, 300, 40) yields top -10 and height 100, so the bridge moves the top by -30
		// and the height by +60 rather than using them as given.
		assertEquals(List.of(10, -10, 300, 100), List.of(p.leftMargin, p.topMargin, p.width, p.height));
		// Resize applies its numbers unchanged, to the same LayoutParams object.
		assertEquals(0, (int) Game.engine(() -> web.s3eWebViewResize(h, 5, 6, 200, 300)));
		assertEquals(List.of(5, 6, 200, 300), List.of(p.leftMargin, p.topMargin, p.width, p.height));
		assertEquals(0, (int) Game.engine(() -> web.s3eWebViewHide(h)));
		assertFalse(Game.engine(() -> web.s3eWebViewIsVisible(h)));
		assertEquals(0, (int) Game.engine(() -> web.s3eWebViewShow(h, 0, 0, 0, 0)));
		assertTrue(v.isShown());

		assertEquals(0, (int) Game.engine(() -> web.s3eWebViewClearCache(h)));
		assertTrue(shadowOf(v).wasClearCacheCalled());
		// Release detaches the view, and any later call on that handle, including a second
		// release, returns 1.
		assertEquals(0, (int) Game.engine(() -> web.s3eWebViewRelease(h)));
		assertNull(v.getParent());
		assertEquals(1, (int) Game.engine(() -> web.s3eWebViewRelease(h)));
		assertEquals(1, (int) Game.engine(() -> web.s3eWebViewClearCache(h)));
	}
}
