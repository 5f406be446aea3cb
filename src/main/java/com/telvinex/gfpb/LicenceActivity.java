/*
 * Shows two licence pages in web views and lets the user past this screen only once both consent
 * checkboxes are ticked. Views and layouts are found by name at runtime, so the resource names
 * used here must exist in the app. On confirm, it writes one row to the licenseread table holding
 * the game code and the local time, then finishes. The two page URLs are also stored in static
 * fields on LoginActivity.
 */
package com.telvinex.gfpb;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenceActivity extends Activity {

	/**
	 * Static handle to the current instance, set in onCreate; the click listener uses it to find
	 * the checkboxes and as the toast context.
	 */
	private static Activity _licenceActivity=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

  		// A transparent window background lets whatever lies behind the activity show around the
  		// layout.
  		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		_licenceActivity=this;

  		int layoutID = this.getResources().getIdentifier("layout_licence", "layout", this.getPackageName());
 		this.setContentView(layoutID);

 		int licenceUrl1ID = this.getResources().getIdentifier("license_1_Url", "string", this.getPackageName());
 		// This overwrites the shared LoginActivity fields before the pages load, so other code
 		// reading them sees the resource values.
 		LoginActivity.license_1_Url = this.getResources().getString(licenceUrl1ID);
 		int licenceUrl2ID = this.getResources().getIdentifier("license_2_Url", "string", this.getPackageName());
		LoginActivity.license_2_Url = this.getResources().getString(licenceUrl2ID);
		
		
 		int webView1ID = this.getResources().getIdentifier("webView1", "id", this.getPackageName());
 		WebView webView1=(WebView)findViewById(webView1ID);
 		
 		int webView2ID = this.getResources().getIdentifier("webView2", "id", this.getPackageName());
 		WebView webView2=(WebView)findViewById(webView2ID);

 		webView1.loadUrl(LoginActivity.license_1_Url);
 		webView2.loadUrl(LoginActivity.license_2_Url);
 		
 		int buttonID = this.getResources().getIdentifier("button1", "id", this.getPackageName());
		Button button1 = (Button) findViewById(buttonID);
		button1.setEnabled(true);
		
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int check01ID = LicenceActivity.this.getResources().getIdentifier("check01", "id", LicenceActivity.this.getPackageName());
				// The checkboxes are looked up on each click rather than cached, so their current
				// state is read at that moment.
				CheckBox v1=(CheckBox)_licenceActivity.findViewById(check01ID);
				int check02ID = LicenceActivity.this.getResources().getIdentifier("check02", "id", LicenceActivity.this.getPackageName());
				CheckBox v2=(CheckBox)_licenceActivity.findViewById(check02ID);

				// The first box is checked first, so if neither is ticked only its message shows.
				if(!v1.isChecked()){
					Toast.makeText(_licenceActivity, "請閱讀完會員服務條款後,勾選同意", Toast.LENGTH_SHORT).show();
				}else if(!v2.isChecked()){
					Toast.makeText(_licenceActivity, "請閱讀完隱私權政策後,勾選同意", Toast.LENGTH_SHORT).show();
				}else{
					
					//記錄License Read
					SQLObj sql=new SQLObj(_licenceActivity);
					SQLiteDatabase db=sql.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("_G_Game", LoginActivity.G_Game);

					// The pattern gives a 19-character 24-hour timestamp in the device's default
					// time zone.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
							Locale.TAIWAN);
					Date date = new Date();
					String mystrtime = formatter.format(date);

					values.put("_Logtime", mystrtime);
					// Both columns are always set, so the row is never empty; the insert's return
					// value is not checked.
					db.insert("licenseread", "", values);
					db.close();
				    
					// Launcher.Login, still waiting for the licence, opens the login screen now.
					LicenceActivity.this.finish();
				}
			}
		});
	}
	@Override
	public void onBackPressed() {
		// Going back closes the screen without writing any licenseread row.
		super.onBackPressed();
	}
}
