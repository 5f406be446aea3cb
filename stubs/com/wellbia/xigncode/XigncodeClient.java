/*
 * Stand-in for the anti-cheat client, which is licence keyed and cannot be had here. Its
 * initialize always refuses (a non-zero code, and no session is opened), so getCookie2 has no
 * cookie to give; the other calls do nothing.
 */
package com.wellbia.xigncode;

import android.app.Activity;

public class XigncodeClient {
    /** The code initialize answers with: the licence cannot be checked here. */
    public static final int E_LICENSE_REFUSED = 0xE0010001;

    private static final XigncodeClient instance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Activity activity, String licenseKey, String param, XigncodeClientSystem.Callback callback) {
        return E_LICENSE_REFUSED;
    }

    public String getCookie2(String key) {
        return "";
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void cleanup() {
    }
}
