/*
 * Stand-in for Facebook's sign-in and share screen (Facebook's SDK cannot be had here).
 * LoginManager and ShareDialog start it for a result; what it hands back decides: RESULT_OK with the
 * account's extras "id" and "email" (login) or "post_id" (share) is a success, an "error" extra is an
 * error, anything else is a cancel. Nobody is signed in unless such a result says so.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class FacebookActivity extends Activity {
    /**
     * Never sets a result itself, unlike Facebook's screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Facebook (stand-in): " + (getIntent().hasExtra("link") || getIntent().hasExtra("photo_count") ? "share" : "sign in"));
        setContentView(text);
    }
}
