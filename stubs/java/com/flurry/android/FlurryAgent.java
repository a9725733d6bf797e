// Stand-in for the Flurry analytics SDK, written for this project: no served version has the
// calls the app makes. It only logs them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
        Log.d("FlurryAgent", "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d("FlurryAgent", "onEndSession");
    }
}
