/*
 * Exercises NetworkClientService, which downloads files and posts data for the game, against a
 * local HTTP server. setUp starts the server on a free loopback port, builds the service and
 * registers its binder so that binding from Main is answered with it, then starts Main. Requests
 * are Messages with string, byte and long fields. Progress reaches the game as
 * native_onFileRequestStatusUpdate calls recorded by Engine and through the notification, both
 * driven by a one-second status timer that tick advances on the main looper. The gate latch holds
 * the slow server paths partway through the body, so a test can look at partial progress or stop
 * or destroy the service, and then lets them finish.
 */
package com.ea.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientServiceTest
{
	/**
	 * Body size and the point where the gated paths pause. BODY holds the same pseudo-random bytes
	 * on every run (seed 1), so file contents can be compared exactly.
	 */
	static final int LEN = 20000, HALF = 10000;
	static final byte[] BODY = new byte[LEN];
	static { new Random(1).nextBytes(BODY); }

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each request as its method, URI and either its Range header or its body, e.g. "GET /g?b
	 * bytes=5000-" or "POST /ok?1 hello"; synchronized because server threads add to it.
	 */
	final List<String> hits = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Opened once per test, by the test or by tearDown, which lets every waiting server thread
	 * finish.
	 */
	final CountDownLatch gate = new CountDownLatch(1);
	final ExecutorService pool = Executors.newCachedThreadPool();
	HttpServer server;
	ServiceController<NetworkClientService> svc;
	Messenger service;
	Main main;

	/** /f serves BODY with Range, /fn without; /g and /d send up to HALF and wait for the gate, then /g
	 * sends the rest and /d breaks off; /h waits for the gate before its headers, then serves as /g;
	 * /cut closes without a reply; /ok answers 200, /NNN answers status NNN. */
	void serve(HttpExchange x) throws IOException, InterruptedException
	{
		String p = x.getRequestURI().getPath(), r = x.getRequestHeaders().getFirst("Range");
		hits.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + (r != null ? r : new String(x.getRequestBody().readAllBytes(), UTF_8)));
		if (p.equals("/cut")) throw new IOException("cut");
		if (p.matches("/\\d+")) { x.sendResponseHeaders(Integer.parseInt(p.substring(1)), -1); x.close(); return; }
		if (p.equals("/ok")) { x.sendResponseHeaders(200, 2); x.getResponseBody().write("ok".getBytes()); x.close(); return; }
		// Start offset from a header like "bytes=5000-": removing every non-digit leaves 5000. /fn
		// ignores Range and always starts at 0.
		int from = r == null || p.equals("/fn") ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
		// A Range at or past the end gets 416, which is what the already complete /f?full file
		// receives.
		if (from >= LEN) { x.sendResponseHeaders(416, -1); x.close(); return; }
		if (p.equals("/h")) gate.await(10, TimeUnit.SECONDS);
		x.getResponseHeaders().set("ETag", "\"v1\"");
		// 206 with the remaining length for a resumed request, 200 with the full length otherwise.
		x.sendResponseHeaders(from > 0 ? 206 : 200, LEN - from);
		OutputStream o = x.getResponseBody();
		// Only the gated paths (/g, /d, /h) stop at HALF; a resume that starts at or past HALF
		// skips the wait.
		if (from < HALF && !p.startsWith("/f")) {
			o.write(BODY, from, HALF - from);
			o.flush();
			gate.await(10, TimeUnit.SECONDS);
			// Throwing here breaks the connection partway through the body, so the client gets a
			// short read.
			if (p.equals("/d")) throw new IOException("broken off");
			from = HALF;
		}
		o.write(BODY, from, LEN - from);
		x.close();
	}

	@Before
	public void setUp() throws Exception
	{
		// Port 0 picks a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets several handlers wait on the gate at once without holding up other
		// requests.
		server.setExecutor(pool);
		// The handler may only throw IOException, so the interrupt is wrapped in one.
		server.createContext("/", x -> { try { serve(x); } catch (InterruptedException e) { throw new IOException(e); } });
		server.start();
		Game.reset();
		svc = Robolectric.buildService(NetworkClientService.class).create();
		Intent bind = new Intent(app, NetworkClientService.class);
		// The test sends to this binder directly and also registers it for bindService, so its
		// messages and Main's reach one service instance.
		IBinder binder = svc.get().onBind(bind);
		service = new Messenger(binder);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
		main = Game.start();
		idle();
	}

	@After
	public void tearDown()
	{
		// Opens the gate first so handlers blocked on it can end before the server stops.
		gate.countDown();
		svc.destroy();
		server.stop(0);
		pool.shutdownNow();
	}

	String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

	File file(String name) { return new File(app.getFilesDir(), "dl/" + name); }

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** One status-timer period. */
	static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

	/**
	 * Advances the status timer one period per round and sleeps 20 ms so worker threads can move
	 * on too; fails after 100 rounds.
	 */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 100);
			tick();
			Thread.sleep(20);
		}
	}

	/**
	 * Main holds its messages for the service until it pauses, as the "held until pause" checks
	 * show, so tests call this to let them through.
	 */
	void pause(Main m) { InstrumentationRegistry.getInstrumentation().callActivityOnPause(m); idle(); }

	/**
	 * Puts strings under _textData, bytes under _data and the long under _longData, then idles so
	 * the service's main-thread handler takes the message.
	 */
	void msg(int what, long size, byte[] data, String... text) throws Exception
	{
		Message m = Message.obtain(null, what);
		m.getData().putStringArray("_textData", text);
		m.getData().putByteArray("_data", data);
		m.getData().putLong("_longData", size);
		service.send(m);
		idle();
	}

	/**
	 * Message 5 starts a download of url(path) into file(path), with size as the expected length.
	 */
	void download(String path, long size) throws Exception { msg(5, size, null, url(path), file(path).getPath()); }

	Bundle flags() throws Exception
	{
		// Message 3 asks for the stored flags. The reply goes to a handler on the main looper, so
		// idle delivers it before the bundle is returned; it stays null if no reply came.
		Bundle[] reply = {null};
		Message m = Message.obtain(null, 3);
		m.replyTo = new Messenger(new Handler(Looper.getMainLooper(), r -> { reply[0] = r.getData(); return true; }));
		service.send(m);
		idle();
		return reply[0];
	}

	/** The last native_onFileRequestStatusUpdate arguments for url. */
	static Object[] status(String url)
	{
		List<Object[]> calls = Engine.calls();
		for (int i = calls.size() - 1; i >= 0; i--) {
			Object[] c = calls.get(i);
			if (c[0].equals("native_onFileRequestStatusUpdate") && c[1].equals(url)) return Arrays.copyOfRange(c, 1, c.length);
		}
		// No update yet: state -1, zero counts and no ETag, which the tests take to mean nothing
		// is stored for the url.
		return new Object[] {url, -1, 0L, 0L, 0L, null};
	}

	/**
	 * After the url come state, expected, received, offset and ETag, in that order.
	 */
	int state(String path) { return (int) status(url(path))[1]; }

	long received(String path) { return (long) status(url(path))[3]; }

	String notification()
	{
		// Title and text of the service's notification joined with '|', e.g. "Loading|50%", or
		// null when none is posted.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NetworkClientService.NOTIFICATION_ID);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/**
	 * Copies the list first so counting doesn't race with server threads adding to it.
	 */
	long count(String prefix) { return new ArrayList<>(hits).stream().filter(h -> h.startsWith(prefix)).count(); }

	@Test
	public void downloadThroughGameActivity() throws Exception
	{
		// Two requests to the same gated path, told apart by their query.
		String u = url("/g?a"), v = url("/g?b");
		// b was stopped after 5000 bytes
		Files.createDirectories(file("b").getParentFile().toPath());
		// A partial earlier download, which the service is expected to resume with Range
		// bytes=5000-.
		Files.write(file("b").toPath(), Arrays.copyOf(BODY, 5000));
		Game.engine(() -> {
			// Message 9 sets the notification texts: a progress format in which %VALUE3% becomes
			// the number, giving "50%", the title used while loading, the one used when everything
			// is done, and a fourth.
			main.s3eNetworkClientServiceSendMessage(9, new String[] {"%VALUE3%%", "Loading", "All done", "Broken"}, null);
			main.s3eNetworkClientServiceSendMessage(5, new String[] {u, file("a").getPath()}, null);
			// a second start for a request under way is refused
			main.s3eNetworkClientServiceSendMessage(5, new String[] {u, file("a").getPath()}, null);
			main.s3eNetworkClientServiceSendMessage(5, new String[] {v, file("b").getPath()}, null);
		});
		tick();
		assertEquals("held until pause", 0, Engine.count("native_onFileRequestStatusUpdate"));

		pause(main);
		await(() -> received("/g?a") == HALF && received("/g?b") == 5000);
		tick();
		assertEquals("whole files: 10000 + 5000 + 5000 of 2 x 20000", "Loading|50%", notification());
		gate.countDown();
		await(() -> state("/g?a") == NetworkClientService.FILE_REQUEST_FINISHED && state("/g?b") == 3);
		// For b, expected and received count only the 15000 bytes fetched now, and the 5000 bytes
		// already on disk show as the offset.
		assertArrayEquals(new Object[] {u, 3, 20000L, 20000L, 0L, "\"v1\""}, status(u));
		assertArrayEquals(new Object[] {v, 3, 15000L, 15000L, 5000L, "\"v1\""}, status(v));
		assertArrayEquals(BODY, Files.readAllBytes(file("a").toPath()));
		assertArrayEquals(BODY, Files.readAllBytes(file("b").toPath()));
		// a had no file yet, so it sent no Range. Sorted because the two requests race.
		assertEquals(List.of("GET /g?a ", "GET /g?b bytes=5000-"), hits.stream().sorted().toList());
		assertEquals("All done|", notification());
	}

	@Test
	public void endingsStopAndResume() throws Exception
	{
		Files.createDirectories(file("x").getParentFile().toPath());
		// An already complete file: its request asks for bytes=20000-, gets 416 and still ends in
		// state 3, as a normal finish does.
		Files.write(file("/f?full").toPath(), BODY);
		// a server that ignores Range sends the whole file again
		Files.write(file("/fn").toPath(), Arrays.copyOf(BODY, 5000));
		for (String p : new String[] {"/f?full", "/500", "/cut", "/g?s", "/fn"}) download(p, 0);
		// /500 and /cut both end in state 4.
		await(() -> received("/g?s") == HALF && state("/f?full") == 3 && state("/500") == 4 && state("/cut") == 4 && state("/fn") == 3);
		assertArrayEquals(BODY, Files.readAllBytes(file("/fn").toPath()));
		assertEquals(List.of("GET /f?full bytes=20000-"), hits.stream().filter(h -> h.contains("/f?")).toList());
		// A 500 is not tried again.
		assertEquals(1, count("GET /500"));
		// 3 trials, each of which the JDK repeats once after an empty reply
		assertEquals(6, count("GET /cut"));

		// Message 6 stops /g?s while its server thread is still held at HALF.
		msg(6, 0, null, url("/g?s"));
		Engine.clear();
		gate.countDown();
		// once its worker has stopped, the game hears the request once more as not enqueued, with
		// zero counts, and then no more of it, as nothing is stored for it
		await(() -> state("/g?s") == 0);
		assertArrayEquals(new Object[] {url("/g?s"), 0, 0L, 0L, 0L, ""}, status(url("/g?s")));
		// Clears before each tick so only that tick's updates are seen, until the request no
		// longer appears at all.
		await(() -> { Engine.clear(); tick(); return state("/g?s") == -1; });
		// The partial file stays on disk for a later resume.
		long kept = file("/g?s").length();
		assertTrue(kept > HALF && kept < LEN);

		download("/g?s", 0);
		await(() -> state("/g?s") == 3);
		// The restart resumes from exactly the kept length.
		assertTrue(hits.contains("GET /g?s bytes=" + kept + "-"));
		assertArrayEquals(BODY, Files.readAllBytes(file("/g?s").toPath()));
		tick();
		// Without message 9 the default texts apply; with /500 and /cut failed in this batch, the
		// end notification reads "Download failed".
		assertEquals("Download failed|", notification());
	}

	@Test
	public void stopHoldsWhileConnectingAndWhileProgressIsStored() throws Exception
	{
		// copied opens when the worker reaches the hook; stopped opens when the test has sent the
		// stops, or the hook gives up after 500 ms.
		CountDownLatch copied = new CountDownLatch(1), stopped = new CountDownLatch(1);
		// holds the worker between its copy of the entry with HALF received and storing it
		ReflectionHelpers.setField(svc.get(), "fileRequests", new ConcurrentHashMap<String, NetworkClientService.FileRequest>() {
			@Override
			public NetworkClientService.FileRequest put(String u, NetworkClientService.FileRequest r)
			{
				if (u.endsWith("/g?w") && r.received == HALF && copied.getCount() > 0) {
					copied.countDown();
					try { stopped.await(500, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { }
				}
				return super.put(u, r);
			}
		});
		download("/g?w", 0);
		download("/h", 0);
		assertTrue(copied.await(10, TimeUnit.SECONDS));
		// /h has sent its request but is held before its headers, so it is still connecting.
		await(() -> count("GET /h") == 1);
		msg(6, 0, null, url("/g?w"));
		msg(6, 0, null, url("/h"));
		stopped.countDown();
		gate.countDown();
		// Both stopped requests drop out of the updates, even though /g?w was storing progress
		// when it was stopped.
		await(() -> { Engine.clear(); tick(); return state("/g?w") == -1 && state("/h") == -1; });
		// /g?w keeps only part of the body, and /h wrote nothing because its headers never came
		// before the stop.
		assertTrue(file("/g?w").length() < LEN);
		assertEquals(0, file("/h").length());
	}

	@Test
	public void progressSavedOnDestroyAndResumedOnStart() throws Exception
	{
		// /f?done finishes while /d is held at HALF; destroying the service then ends /d partway
		// through.
		download("/f?done", 0);
		download("/d", 0);
		await(() -> received("/d") == HALF && state("/f?done") == 3);

		// The new service picks up the stored requests on create: /d resumes at 10000 without the
		// game asking.
		svc.destroy();
		Engine.clear();
		svc = Robolectric.buildService(NetworkClientService.class).create();
		await(() -> state("/d") == 3 && state("/f?done") == 3);
		// After the resume the counts cover only the second half: 10000 expected and received, at
		// offset 10000.
		assertArrayEquals(new Object[] {url("/d"), 3, 10000L, 10000L, 10000L, "\"v1\""}, status(url("/d")));
		assertTrue(hits.contains("GET /d bytes=10000-"));
		assertArrayEquals(BODY, Files.readAllBytes(file("/d").toPath()));
		assertEquals("a finished file is not fetched again", 1, count("GET /f?done"));
	}

	@Test
	public void notificationStringsSwitchingAndFourAtOnce() throws Exception
	{
		// Five downloads, each with expected size LEN, so the total is 100000 bytes.
		msg(9, 0, null, "%VALUE3%%", "Loading", "All done", "Broken");
		for (int i = 1; i <= 5; i++) download("/g?" + i, LEN);
		// Only four requests run at once: this waits for four GETs and four distinct urls
		// reporting HALF received, while the fifth stays connecting.
		await(() -> count("GET") == 4 && Engine.calls().stream().filter(c -> c.length > 4 && c[4].equals((long) HALF)).map(c -> c[1]).distinct().count() == 4);
		tick();
		assertEquals(4, count("GET"));
		assertEquals(NetworkClientService.FILE_REQUEST_CONNECTING, state("/g?5"));
		// 4 x 10000 of 5 x 20000 bytes gives 40%.
		assertEquals("Loading|40%", notification());

		// Message 8 turns notification updates off and removes the notification; message 7 turns
		// them back on, and the next tick posts it again.
		msg(8, 0, null);
		assertNull(notification());
		tick();
		assertNull(notification());
		msg(7, 0, null);
		tick();
		assertEquals("Loading|40%", notification());

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9);
		// Firing the delete intent does what a user dismissing the notification would.
		n.deleteIntent.send();
		idle();
		tick();
		assertNull("dismissed: updates stay off", notification());

		gate.countDown();
		await(() -> { for (int i = 1; i <= 5; i++) if (state("/g?" + i) != 3) return false; return true; });
		tick();
		assertEquals("updates come back for the result", "All done|", notification());
	}

	@Test
	public void postToUrlListThroughGameActivity() throws Exception
	{
		Game.engine(() -> {
			// Message 1 posts the bytes to each URL in turn; the test expects it to stop at the
			// first success, so /ok?2 is never hit.
			main.s3eNetworkClientServiceSendMessage(1, new String[] {url("/500"), url("/ok?1"), url("/ok?2")}, "hello".getBytes());
			ReflectionHelpers.callInstanceMethod(main, "s3eNetworkClientServiceSetPostSuccess",
					ClassParameter.from(int.class, 7), ClassParameter.from(boolean.class, true));
			// only a first byte of 1 means true
			main.s3eNetworkClientServiceSendMessage(4, new String[] {"postSuccess_8"}, new byte[] {2});
		});
		// Main answers flag 7 at once, while the service receives it only after the pause.
		assertTrue(main.s3eNetworkClientServiceCheckPostSuccess(7));
		assertFalse("held until pause", flags().containsKey("postSuccess_7"));

		pause(main);
		// postSuccess_0 is set once the post list succeeds.
		await(() -> { try { return flags().getBoolean("postSuccess_0"); } catch (Exception e) { throw new AssertionError(e); } });
		assertEquals(List.of("POST /500 hello", "POST /ok?1 hello"), hits);

		// A fresh Main reads the flags back from the service: 0 and 7 are set, 8 was sent with a
		// first byte of 2 and reads false, and 9 was never set.
		Main next = Game.start();
		idle();
		assertTrue(next.s3eNetworkClientServiceCheckPostSuccess(0));
		assertTrue(next.s3eNetworkClientServiceCheckPostSuccess(7));
		assertFalse(next.s3eNetworkClientServiceCheckPostSuccess(8));
		assertFalse(next.s3eNetworkClientServiceCheckPostSuccess(9));
	}

	@Test
	public void postRules() throws Exception
	{
		// A 204 is not counted as success, so neither post sets postSuccess_0; the flag named
		// "other", which lacks the postSuccess_ form, is not stored either.
		msg(1, 0, "x".getBytes(), url("/500"), url("/204"));
		msg(4, 0, new byte[] {1}, "other");
		await(() -> hits.size() == 2);
		assertEquals(Set.of(), flags().keySet());

		// Message 2 sends a GET with no body instead of a POST, and its success sets the same
		// postSuccess_0 flag.
		msg(2, 0, null, url("/ok"));
		await(() -> { try { return flags().getBoolean("postSuccess_0"); } catch (Exception e) { throw new AssertionError(e); } });
		assertEquals(List.of("POST /500 x", "POST /204 x", "GET /ok "), hits);
		assertEquals(Set.of("postSuccess_0"), flags().keySet());
	}
}
