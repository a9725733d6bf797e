/*
 * Reads the "DO" extra from the intent that launched it, logs whether it asked for volume or stop,
 * then finishes at once without showing anything.
 */
package com.renmeria.top100;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AudioPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = (String)intent.getExtras().get("DO");
        if (action.equals("volume")) {
            Log.d("TOP100", "volume");
        } else if (action.equals("stop")) {
            Log.d("TOP100", "stop");
        }

        finish();
    }
}
