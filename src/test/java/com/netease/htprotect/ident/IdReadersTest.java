/*
 * Checks that three ident readers give null under Robolectric, using a context that counts
 * getPackageManager calls. On the main thread none of them asks for the package manager.
 * ServiceIdReader run on another thread asks exactly once and still gives null.
 */
package com.netease.htprotect.ident;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class IdReadersTest
{
	@Test
	public void hiddenReadersAnswerNull() throws Exception
	{
		int[] lookups = new int[1];
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public PackageManager getPackageManager()
			{
				lookups[0]++;
				return super.getPackageManager();
			}
		};
		assertNull(ReflectIdReader.getId(context));
		assertNull(DeclaredReflectIdReader.getId(context));
		assertNull(ServiceIdReader.getId(context));
		assertEquals(0, lookups[0]);

		// Run off the main thread, the service reader does its single lookup, so its
		// package-manager path depends on the calling thread.
		FutureTask<String> offMain = new FutureTask<>(() -> ServiceIdReader.getId(context));
		new Thread(offMain).start();
		assertNull(offMain.get(10, SECONDS));
		assertEquals(1, lookups[0]);
	}
}
