package com.ea.common;

import com.gamecomb.gcframework.GcFramework;
import com.netease.htprotect.HTProtect;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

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
		GcFramework.getInstance().setAnswer("sdkInit", GcFramework.SUCCESS, INIT_OK);
		return Robolectric.buildActivity(Main.class).setup().get();
	}
}
