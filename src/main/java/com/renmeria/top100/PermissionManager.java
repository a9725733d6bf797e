/*
 * Runs a callback once a runtime permission is available, asking the user through the current
 * Activity when needed. request stores each pending callback under a new request code. The
 * Activity must forward results to onRequestPermissionsResult, which removes the callback and runs
 * it if the permission was granted.
 */
package com.renmeria.top100;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

public class PermissionManager
{
    private static PermissionManager instance;

    private Context context;
    private Map<Integer, IPermissionResponse> responses = new HashMap<>();
    /**
     * Incremented after each request, so each pending callback has its own code.
     */
    private int codeCounter = 0;

    private PermissionManager(Context context)
    {
        this.context = context;
    }

    public void request(String permission, IPermissionResponse response)
    {
        // Below Android 6.0 permissions are granted at install, so the action runs immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            {
                response.action();
            }
            else
            {
                responses.put(codeCounter, response);
                // The stored context must be an Activity here, or the cast fails.
                ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, codeCounter);
                ++codeCounter;
            }
        }
        else
        {
            response.action();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (!responses.containsKey(requestCode))
            return;

        // The callback is removed whether or not the permission was granted; a denial drops it
        // without calling it.
        IPermissionResponse response = responses.remove(requestCode);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            response.action();
    }

    /**
     * The latest context passed is kept, so a recreated Activity asks and gets the results.
     */
    public static PermissionManager getInstance(Context context)
    {
        if (instance == null)
            instance = new PermissionManager(context);
        else
            instance.context = context;

        return instance;
    }
}
