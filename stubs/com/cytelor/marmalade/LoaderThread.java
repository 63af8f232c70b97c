// Stand-in for the Marmalade engine's loader thread: only the hand-over to the UI thread.
package com.cytelor.marmalade;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class LoaderThread
{
	/**
	 * Runs r on the UI thread and returns once it has run, so callers can read its result.
	 */
	public void runOnOSThread(Runnable r)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
