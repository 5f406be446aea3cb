package com.telvinex.gfpb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Hears the screen going on and off and the user coming back while the login screen is up.
 */
public class ScreenActionReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenActionReceiver";

    /**
     * For registering in code; the screen on and off broadcasts reach only receivers registered
     * this way, not ones declared in the manifest.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs the action; nothing else reacts to it.
        Log.d(TAG, "screen action: " + intent.getAction());
    }
}
