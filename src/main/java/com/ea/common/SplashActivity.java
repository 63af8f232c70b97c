package com.ea.common;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

/**
 * Started by AndroidGcActivity.onCreate over the game: shows the splash art (the same assets as
 * the pause splash) for SPLASH_MILLIS, then finishes and so hands back to the game.
 */
public class SplashActivity extends Activity
{
	static final long SPLASH_MILLIS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackground(new BitmapDrawable(getResources(), asset("blue_bg.png")));
		for (String name : new String[] { "game_logo.png", "city_overlay.png" }) {
			ImageView image = new ImageView(this);
			image.setImageDrawable(new BitmapDrawable(getResources(), asset(name)));
			layout.addView(image);
		}
		setContentView(layout);

		new Handler(Looper.getMainLooper()).postDelayed(this::finish, SPLASH_MILLIS);
	}

	private InputStream asset(String name)
	{
		try {
			return getAssets().open(name);
		} catch (Exception e) {
			Logger.e("SplashActivity: no asset " + name, e);
			return null;
		}
	}
}
