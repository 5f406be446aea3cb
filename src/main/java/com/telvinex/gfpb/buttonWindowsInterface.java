/*
 * Bridges JavaScript in the floating menu page to its FloatWebActivity host: back navigation,
 * closing or hiding the menu, opening sub-pages, starting the pay-kind screen, storing a platform
 * token, forwarding a key to Unity and toggling auto-login. Methods called from JavaScript run off
 * the UI thread, so anything that touches views or starts activities is posted with runOnUiThread.
 * Closing actions broadcast a numeric code through the shared ObservableObject under the tag
 * "FloatWindowActivity". The auto-login toggle is saved to the auto_login table, keyed by
 * LoginActivity.G_Game.
 */
package com.telvinex.gfpb;

import EvneLia.DataMessage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

class buttonWindowsInterface {
	private WebView _mWebView = null;
	private FloatWebActivity _activity = null;

	public buttonWindowsInterface(FloatWebActivity activity,WebView aWebView) {
		_mWebView = aWebView;
		_activity = activity;
	}

	@JavascriptInterface
	public void goBack() {
		// The previous URL comes from the activity's own goBack rather than WebView history; it is
		// loaded and passed to addUrl. A null URL means there is nowhere to go back to, and
		// nothing happens.
		_mWebView.post(new Runnable() {
			@Override
			public void run() {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Stuff that updates the UI
						String url = _activity.goBack();
						if (url != null) {
							_mWebView.loadUrl(url);
							_activity.addUrl(url);
						}
					}
				});
			}
		});
	}

	@JavascriptInterface
	public void logOut() {
		// Codes passed to closeMenu: 3 for log out, 1 for close and 2 for hide. Observers tell the
		// actions apart only by this number.
		closeMenu(3);
	}

	@JavascriptInterface
	public void closeWindows() {
		closeMenu(1);
	}

	@JavascriptInterface
	public void hideButton() {
		closeMenu(2);
	}

	/** Closes the menu page on the UI thread and tells the floating button what to do next. */
	private void closeMenu(final int buttonMessage) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_activity.finish();
				FloatWindowActivity.bShowWebViewed = false;

				// The id is resolved by name at runtime, so the host layout must contain a view
				// called progressBar1.
				int resID =  _activity.getResources().getIdentifier("progressBar1", "id", _activity.getPackageName());
				ProgressBar progressBar1 = _activity.findViewById(resID);
				progressBar1.setVisibility(View.GONE);

				// The close code travels as the message data, so one message type serves all three
				// close actions.
				DataMessage aMsg = new DataMessage();
				aMsg.setTag("FloatWindowActivity");
				aMsg.setData(buttonMessage);
				ObservableObject.getInstance().updateValue(aMsg);
			}
		});
	}

	@JavascriptInterface
	public void openNewWebView(final String url)
	{
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The "parent" extra makes embedWebActivity finish itself whenever it pauses, and
				// makes it report its closes with the "FloatWebActivity" tag.
				Intent f_intent = new Intent(_activity, embedWebActivity.class);
				f_intent.putExtra("url", url);
				f_intent.putExtra("parent", "FloatWebActivity");
				_activity.startActivity(f_intent);
			}
		});

	}

	@JavascriptInterface
	public void mycardBilling()
	{

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Clears the static LoginActivity.facextra before the pay-kind screen opens.
                LoginActivity.facextra = "";

                Intent f_intent = new Intent(_activity, MycardpaykindActivity.class);
                _activity.startActivity(f_intent);
            }
        });

	}

    @JavascriptInterface
    public void addPlatformToken(String Platform_Token) {
        // Written straight from the JavaScript thread into a static field shared across the
        // process.
        LoginActivity.G_Platform_token = Platform_Token;
    }

    @JavascriptInterface
    public void sendToUnityCDKEY(String CDKEY) {
        // Delivers the key string to the Unity object GFGameObject through its RegistCdkeyCallback
        // method.
        UnityPlayer.UnitySendMessage("GFGameObject", "RegistCdkeyCallback", CDKEY);
    }

    @JavascriptInterface
    public void setAutoLogin( ) {
        // The in-memory flag flips first and the new value is then saved, so two calls restore the
        // original setting.
        LoginActivity.bAutoLogin = !LoginActivity.bAutoLogin;
        changeAutoLoginSetting();
    }

    private void changeAutoLoginSetting(){

        SQLObj sqlobj = new SQLObj(_activity);
        SQLiteDatabase sd = sqlobj.getWritableDatabase();
        // Keeps one row per game: with no row yet it inserts one, otherwise it updates _AutoLogin.
        // The value is stored as 1 for on and 0 for off.
        Cursor cs= sd.rawQuery("select _AutoLogin from auto_login where _G_Game=?", new String[]{LoginActivity.G_Game});
        if (cs.getCount()<=0){
            cs.close();

            ContentValues value = new ContentValues();
            value.put("_G_Game",LoginActivity.G_Game);
            value.put("_AutoLogin",(LoginActivity.bAutoLogin?1:0));
            sd.insert("auto_login", "", value);
            sd.close();
        }
        else{
            cs.close();

            //将属性变换成需要更新的
            ContentValues cv2 = new ContentValues();

            cv2.put("_AutoLogin",(LoginActivity.bAutoLogin?1:0));

            sd.update("auto_login",cv2,"_G_Game=?",new String[] {LoginActivity.G_Game});
            sd.close();
        }
    }
}
