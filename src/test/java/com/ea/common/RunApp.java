/*
 * Follows the launch one activity at a time. Each intent is turned into its activity class, built
 * and taken to resumed by Robolectric, and its content tree is printed. The intent that activity
 * started then becomes the next one. Game is reset first, and the size of Engine.calls() is
 * printed last.
 */
package com.ea.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the launcher does (README: mvn test -Dtest=RunApp) and
 * prints what each activity shows. Not one of the tests: surefire's default names leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
	@Test
	public void run()
	{
		Game.reset();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.ea.common", LaunchActivity.class.getName());
		// Stops when an activity starts nothing more, where getNextStartedActivity gives null, or
		// after five activities, so two activities that start each other can't loop forever.
		for (int i = 0; intent != null && i < 5; i++) {
			// The intent must name a component, because classOf reads the class from it; setup()
			// runs create, start and resume before the view tree is read.
			Activity activity = (Activity) Robolectric.buildActivity(classOf(intent), intent).setup().get();
			System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
			print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
			intent = shadowOf(activity).getNextStartedActivity();
		}
		System.out.println("== engine calls: " + Engine.calls().size());
	}

	private static Class<? extends Activity> classOf(Intent intent)
	{
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view, String indent)
	{
		// Prints one line per view, depth first, with two more spaces for each level, e.g.
		// "FrameLayout 480x800"; " hidden" marks INVISIBLE and GONE alike.
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
		}
	}
}
