/* Stand-in for Google's GoogleSignInClient: its sign-in intent opens SignInActivity. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInActivity.class).putExtra("requestEmail", options.requestEmail);
    }

    /**
     * Does nothing and returns void; the public signOut returns a Task.
     */
    public void signOut() {
    }
}
