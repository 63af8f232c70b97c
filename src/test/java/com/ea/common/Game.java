package com.ea.common;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.gamecomb.gcframework.GcFramework;
import com.netease.htprotect.HTProtect;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Test support: puts the stand-ins and the game's static state back as on a new start, and
 * starts the game activity as Android does.
 */
final class Game
{
	/** What the GC SDK answers to init: success, official channel. */
	static final String INIT_OK = "{\"code\":0,\"data\":\"{\\\"isOfficial\\\":1}\"}";

	static void reset()
	{
		Engine.clear();
		GcFramework.getInstance().clearAnswers();
		HTProtect.setAnswer(HTProtect.UNREACHABLE, null);
		ReflectionHelpers.setStaticField(AndroidGcActivity.class, "isPlatformInitialized", false);
		ReflectionHelpers.setStaticField(AndroidGcActivity.class, "successGetInitState", false);
		ReflectionHelpers.setStaticField(AndroidGcActivity.class, "gcLoginStatus", -1);
		NetworkClientService.setNotificationUpdatesEnabled(true);
	}

	/** Starts Main (created, started, resumed, visible) after GC SDK init answers success. */
	static Main start()
	{
		reset();
		return launch(null).get();
	}

	/** Starts Main with that launch intent after GC SDK init answers success. */
	static ActivityController<Main> launch(Intent intent)
	{
		GcFramework.getInstance().setAnswer("sdkInit", GcFramework.SUCCESS, INIT_OK);
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	/** Runs the call on an engine thread while the main looper turns (10 s at most). */
	static <T> T engine(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		for (long end = System.currentTimeMillis() + 10000; !task.isDone() && System.currentTimeMillis() < end; Thread.sleep(2))
			shadowOf(getMainLooper()).idle();
		shadowOf(getMainLooper()).idle();
		return task.get(1, TimeUnit.SECONDS);
	}

	static void engine(Runnable call) throws Exception
	{
		engine(() -> { call.run(); return null; });
	}
}
