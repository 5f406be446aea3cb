/*
 * Stand-in for Google's sign-in screen (Google Play services cannot be had here). GoogleSignInClient
 * starts it for a result; GoogleSignIn.getSignedInAccountFromIntent reads what it hands back: the
 * account's extras "id", "email", "displayName" and "photoUrl" mean signed in, anything else is an
 * ApiException. Nobody is signed in unless such a result says so.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SignInActivity extends Activity {
    /**
     * Never sets a result itself, unlike Google's screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Google sign-in (stand-in)");
        setContentView(text);
    }
}
