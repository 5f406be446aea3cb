/*
 * Exposes methods that page JavaScript in a WebView can call to show a toast, close the host
 * activity, or hand a login result back to whoever started that activity. Every call works through
 * the one Activity given at construction, and closeUI and setLogin both finish it.
 */
package com.telvinex.gfpb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

// WebView - Unity Plug-in Interface (Android Version)
class WebViewPluginInterface {
	/**
	 * Host activity, used as the toast context, as the target of setResult and as the activity to
	 * finish.
	 */
	private Activity _Parent; 

	private String _Price = "";
    public WebViewPluginInterface( Activity aParent ) {
    	_Parent = aParent;
    }
    
    @JavascriptInterface
    public void showAlert( String message ) {
    	Toast.makeText( _Parent.getApplicationContext(), message, Toast.LENGTH_LONG).show();        
    }
    
    @JavascriptInterface
    public void closeUI () {
    	// Result code 1 with no data intent, so the caller sees the success code but no login
    	// extras.
    	_Parent.setResult( 1 );
    	_Parent.finish();
    }
    @JavascriptInterface
    public void setLogin(int resultcode, String message, long sid, String account, String UserGameId, String Email, String AcceptToken) {

        // Codes 1 and 2 both count as success: the login fields go into a Bundle under the extra
        // "data", with result code 1. Any other code only logs and shows the message, leaving
        // whatever result was already set.
        if (resultcode == 1 || resultcode == 2) {
            Bundle bundle = new Bundle();

            bundle.putString("G_ACC", account);
            bundle.putLong("G_SID", sid);
            bundle.putString("UserGameId", UserGameId);
            bundle.putString("G_AcceptToken", AcceptToken);
            bundle.putInt("Code", resultcode);
            bundle.putString("Message", message);

            Intent intent = new Intent();
            intent.putExtra("data", bundle);

            _Parent.setResult(1, intent);
        }
        else {
            Log.d("Get setLogin Callback",String.format("resultcode=>%d",resultcode));
            Toast.makeText( _Parent.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

        // Finishes on both paths, so the login page closes even when the login failed.
        _Parent.finish();
    }

}
