/*
 * Signs in with a typed account and password. The click handler checks both fields, disables the
 * button and sends a URL-encoded form to LoginActivity.loginUrl; MyHandler then reads the outcome
 * from a Message's Bundle. A reply with kind 1 reports success to LoginActivity and closes the
 * screen with result 1. Any other reply re-enables the button and toasts the reply's Message. The
 * _runningActive flag is set on resume and cleared only on success, so onPause closes the screen
 * with -99 or -97 when the user leaves mid-login, but never overwrites the 1.
 */
package com.telvinex.gfpb;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

/**
 * Logs in with an existing account and password; closes with 1 once logged in.
 */
public class ExistsActivity extends BaseActivity {
    private static final String TAG = "ExistsActivity";

    /**
     * Holds the activity only weakly, so the handler does not keep a closed screen alive; a
     * message arriving after that finds null and is dropped.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private boolean _runningActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("layout_exists", "layout", getPackageName()));
        findViewById(getResources().getIdentifier("button_login", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn((Button) v);
            }
        });
    }

    private void signIn(Button loginButton) {
        // Only the account is trimmed; spaces typed in the password are sent as they are.
        String account = ((EditText) findViewById(getResources().getIdentifier("account", "id", getPackageName()))).getText().toString().trim();
        String password = ((EditText) findViewById(getResources().getIdentifier("password", "id", getPackageName()))).getText().toString();
        if (account.length() == 0 || password.length() == 0) {
            showToast("請輸入帳號及密碼");
            return;
        }
        // Stays disabled until a reply or an exception turns it back on, so one tap sends one
        // request.
        loginButton.setEnabled(false);
        try {
            // Account and password are URL-encoded so an '&' or '=' in them cannot split the form,
            // e.g. "a&b" goes as "a%26b"; ts is whole seconds, e.g. 5,999 ms gives 5.
            String info = String.format(Locale.TAIWAN, "G_ACC=%s&G_PWD=%s&G_Game=%s&G_Device=1&G_unique=%s&ts=%d",
                    URLEncoder.encode(account, "utf-8"), URLEncoder.encode(password, "utf-8"), LoginActivity.G_Game,
                    LoginActivity.getUniqueID(this), (new Date()).getTime() / 1000);
            GFUtil.makeRequestToServer(mHandler, LoginActivity.loginUrl, info, 1);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            loginButton.setEnabled(true);
        }
    }

    private static class MyHandler extends Handler {
        private final WeakReference<ExistsActivity> mActivity;

        private MyHandler(ExistsActivity activity) {
            mActivity = new WeakReference<ExistsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ExistsActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            Bundle data = msg.getData();
            if (data.getInt("kind") == 1) {
                LoginActivity.onLocalCallback(activity, 1);
                activity._runningActive = false;
                activity.setResult(1);
                activity.finish();
            } else {
                activity.findViewById(activity.getResources().getIdentifier("button_login", "id", activity.getPackageName())).setEnabled(true);
                activity.showToast(data.getString("Message"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _runningActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_runningActive) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            setResult(pm.isInteractive() ? -99 : -97);
            finish();
        }
    }
}
