/*
 * Builds the MyCard billing URL from LoginActivity's session fields and this intent's G_channel,
 * G_type and kind extras. It opens that URL in embedWebActivity, then passes the page's result
 * code up unchanged and finishes.
 */
package com.telvinex.gfpb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Opens the MyCard billing page for the chosen channel and item type, and hands its result up.
 */
public class MycardwalletActivity extends Activity {
    private static final String TAG = "MycardwalletActivity";
    private static final int RC_INNER_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // URLEncoder throws on a null value, so a missing extra or an unset session field lands in
        // the catch and the screen closes with the default cancelled result.
        try {
            String url = String.format(Locale.TAIWAN,
                    "%s?G_Game=%s&G_GameId=%s&G_AcceptToken=%s&G_serverid=%s&G_RoleId=%s&facextra=%s&G_channel=%s&G_type=%s&kind=%s&mycardAppid=%s",
                    LoginActivity.billingPointUrl, encode(LoginActivity.G_Game), encode(LoginActivity.UserGameId),
                    encode(LoginActivity.G_AcceptToken), encode(LoginActivity.serverid), encode(LoginActivity.roleid),
                    encode(LoginActivity.facextra), encode(extras.getString("G_channel")), encode(extras.getString("G_type")),
                    encode(extras.getString("kind")), encode(LoginActivity.mycardAppid));
            Intent intent = new Intent(this, embedWebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("parent", TAG);
            startActivityForResult(intent, RC_INNER_REQUEST);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            finish();
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "utf-8");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_INNER_REQUEST) {
            // Relays the page's code as it is, e.g. a -99 from the page goes straight to the
            // screen that started this one.
            setResult(resultCode);
            finish();
        }
    }
}
