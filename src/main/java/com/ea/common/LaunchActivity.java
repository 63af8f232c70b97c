package com.ea.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LaunchActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // Create the intent for the main activity and pass on the intent data from this activity.
        try {
            final String mainClassName = getPackageName() + ".Main";
            final Class mainClass = Class.forName(mainClassName);
            final Bundle incomingIntentExtras = getIntent() != null ? getIntent().getExtras() : null;
            final Intent intent = new Intent(this, mainClass);
            if (incomingIntentExtras != null) {
                intent.putExtras(incomingIntentExtras);
            }
            startActivity(intent);
        }catch( Throwable e) {
            // Ignored; this activity finishes either way.
        }
        finish();
    }
}
