/*
 * Bridge exposed to the embedded page as "Android", letting the page close its activity and report
 * a completed point purchase. closeWindows acts according to the activity's "parent" extra.
 * addPoint parses a JSON description of the purchase, forwards it to Unity and then ends the
 * activity.
 */
package com.telvinex.gfpb;

import EvneLia.DataMessage;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class embedwebInterface {
	private embedWebActivity _activity = null;
	public embedwebInterface(embedWebActivity activity) {
		_activity = activity;
	}

	@JavascriptInterface
	public void closeWindows()
	{
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stuff that updates the UI
				if(_activity.getIntent().getExtras().getString("parent").contains("FloatWebActivity"))
				{
					_activity.finish();
					FloatWindowActivity.bShowWebViewed = false;

                    DataMessage aMsg = new DataMessage();
                    aMsg.setTag("FloatWebActivity");
                    aMsg.setData(1);
                    ObservableObject.getInstance().updateValue(aMsg);

				}
				else if(_activity.getIntent().getExtras().getString("parent").contains("MycardwalletActivity"))
				{
					_activity.finish();
				}
			}
		});

	}

	@JavascriptInterface
	public void addPoint(String Pay, int Serv, String reUrl, String reId, String Info) {
		try {
			// Purchase details come only from the Info JSON: its Pay, Serv and Point fields and
			// the item of the first element in its Info array. reId becomes the transaction id.
			JSONObject info = new JSONObject(Info);
			String paykind = info.getString("Pay");
			String Servname = info.getString("Serv");
			String point = info.getString("Point");
			JSONArray infodetial = info.getJSONArray("Info");
			if (infodetial.length() > 0) {
				JSONObject infoobj = infodetial.getJSONObject(0);
				String item = infoobj.getString("item");

				// Built by string formatting, and price is unquoted, so Point must be numeric
				// text. Example: Pay "A", Point "150", item "X", reId "T1" gives
				// {"Paykind":"A","GameId":<UserGameId>,"item":"X","price":150,"TransationId":"T1"}.
				UnityPlayer.UnitySendMessage("GFGameObject", "MycardCallback", String.format(Locale.TAIWAN,"{\"Paykind\":\"%s\",\"GameId\":\"%s\",\"item\":\"%s\",\"price\":%s,\"TransationId\":\"%s\"}",paykind, LoginActivity.UserGameId,item,point,reId));

                Toast.makeText(_activity, "恭喜您，儲值成功。", Toast.LENGTH_SHORT).show();
			} else {
				// An empty array jumps to the catch, which logs the error and still ends the
				// activity without messaging Unity.
				throw new Exception("no item found");
			}
			// Result -99 is set on success and on failure alike.
			_activity.setResult(-99);
			_activity.finish();
		} catch (Exception e) {
			Log.e("embedWebActivity", e.toString());
			_activity.setResult(-99);
			_activity.finish();
		}
	}

}
