/*
 * Opens a survey link for a deep-link intent. It reads the URL in the intent's "survey" query
 * parameter, appends a "synergyId" parameter holding the id native code last stored, and opens the
 * result with ACTION_VIEW. The id lives in a static AtomicReference, so the native setter and
 * onCreate can run on different threads.
 */
package com.ea.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicReference;

public class CustomURLActivity extends Activity 
{
	private static AtomicReference<String> sSynergyId   = new AtomicReference<String> ();

    /** Called when the activity is created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        
        try 
        {
            Logger.v("CustomURLActivity.onCreate");
            Uri data = getIntent().getData();
            // A missing intent URI or a missing survey parameter makes parsing throw; the catch
            // below only logs it, and no browser is opened.
            String survey = data.getQueryParameter("survey");
            Uri uri = Uri.parse(survey);
            Logger.v("CustomURLActivity.onCreate uri='" + uri + "'");
            Uri uriWithSynergyId = uri.buildUpon().appendQueryParameter("synergyId", sSynergyId.get()).build();

            Logger.v("CustomURLReceiver", "Survey url='" + uriWithSynergyId + "'");
            Intent intent = new Intent(Intent.ACTION_VIEW, uriWithSynergyId);
            startActivity(intent);
        }
        catch (Exception e)
        {
            Logger.e("CustomURLActivity.onCreate " +  e.getMessage());
        }
    }
    
    // Executed by native code
    @SuppressWarnings("unused")
    private static void s3eCustomURLSetSynergyId(String synergyId)
    {
       Logger.v("CustomURLReceiver.s3eCustomURLSetSynergyId '" + synergyId );
       // Only links opened after this call carry the id.
       sSynergyId.set(synergyId);
    }
}
