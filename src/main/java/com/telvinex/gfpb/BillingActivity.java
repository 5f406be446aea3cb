/*
 * Top-up screen that closes at once unless LoginActivity holds a game id. Three buttons each open
 * a payment screen, MycardwalletActivity for the first two and MycardonlineActivity for the third.
 * Each passes a channel code chosen from the button and from whether the launching intent's kind
 * extra contains point or month. A result of 1 or -99 from that screen closes this one with result
 * 1. getIpAddressString reports the device's first non-loopback IPv4 address.
 */
package com.telvinex.gfpb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class BillingActivity extends Activity implements OnClickListener
{
	
	 private Activity _billingActivity = null;

	 /**
	  * Request code for every payment screen started here; onActivityResult only reacts to this
	  * code.
	  */
	 private static final int RC_INNER_REQUEST = 1;
	 /**
	  * Set true in onCreate and onResume, and set false when a payment button is pressed.
	  */
	 private boolean _runningActive=false;
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		  super.onCreate(savedInstanceState);
		  
		  _runningActive = true;
		  // The literal string "null" counts as logged out, like a null or empty id.
		  if(LoginActivity.UserGameId == null || LoginActivity.UserGameId.length() <=0 || "null".equals(LoginActivity.UserGameId))
		  {
			   Toast.makeText(getApplicationContext(), "尚未登入無法使用儲值功能", Toast.LENGTH_SHORT).show();
			   // Finishing here skips the layout, so no button is ever wired.
			   finish();
		  }
		  else
		  {
			  _billingActivity = this;
			  // The layout and view ids are resolved by name, so they must exist in the package's
			  // resources.
			  this.setContentView(this.getResources().getIdentifier("layout_billing", "layout", this.getPackageName()));

			  Button btn = (Button)this.findViewById(this.getResources().getIdentifier("backbtn", "id", this.getPackageName()) );
			  btn.setOnClickListener(new OnClickListener()
			  {
				  public void onClick(View v)
				  {
					  BillingActivity.this.finish();
				  }
			  });
			  
			  btn = (Button)this.findViewById(this.getResources().getIdentifier("button", "id", this.getPackageName()) );
			  // The three payment buttons share this activity as their listener; onClick tells
			  // them apart by id.
			  btn.setOnClickListener(this);

			  btn = (Button)this.findViewById(this.getResources().getIdentifier("button2", "id", this.getPackageName()) );
			  btn.setOnClickListener(this);
			  
			  btn = (Button)this.findViewById(this.getResources().getIdentifier("button3", "id", this.getPackageName()) );
			  btn.setOnClickListener(this);
		  }
	 }
	 
	 @Override
	 public void onClick(View v)
	 {
		 
		 // Ids are looked up again on each click rather than stored.
		 int id_btn00 = this.getResources().getIdentifier("button", "id", this.getPackageName());
		 int id_btn01 = this.getResources().getIdentifier("button2", "id", this.getPackageName());
		 int id_btn02 = this.getResources().getIdentifier("button3", "id", this.getPackageName());
		 
		 Bundle bb = this.getIntent().getExtras();
		 
		 // Needs the launching intent to carry extras with a kind string; a missing bundle or kind
		 // throws here or at the contains checks.
		 final String kind = this.getIntent().getExtras().getString("kind");
		 // Unless direct is true, the shared facextra in LoginActivity is cleared before any
		 // payment starts; a missing direct reads as false.
		 if(!bb.getBoolean("direct")){
				LoginActivity.facextra="";
			}
		 if (v.getId() == id_btn00) 
		 {
			 _runningActive = false;
			 // point is tested before month, so a kind containing both takes the point channel,
			 // and one containing neither starts nothing. For example, kind "month" on this button
			 // sends G_channel 4.
			 if(kind.contains("point")){
				 // onClick already runs on the UI thread, so runOnUiThread runs the block
				 // immediately.
				 _billingActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(_billingActivity, MycardwalletActivity.class);
						intent.putExtra("G_channel", "1");
						intent.putExtra("G_type", "0");
						intent.putExtra("kind",kind);
						_billingActivity.startActivityForResult(intent, RC_INNER_REQUEST);
					}
				});
			 }else if(kind.contains("month")){
				 _billingActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(_billingActivity, MycardwalletActivity.class);
						intent.putExtra("G_channel", "4");
						intent.putExtra("G_type", "0");
						intent.putExtra("kind",kind);
						_billingActivity.startActivityForResult(intent, RC_INNER_REQUEST);
					}
				});
			 }
		 } 
		 else if (v.getId() == id_btn01) 
		 {
			 _runningActive = false;
			 if(kind.contains("point")){
				 _billingActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(_billingActivity, MycardwalletActivity.class);
							intent.putExtra("G_channel", "2");
							intent.putExtra("G_type", "0");
							intent.putExtra("kind",kind);
							_billingActivity.startActivityForResult(intent, RC_INNER_REQUEST);
						}
				 });
			 }else if(kind.contains("month")){
				 _billingActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(_billingActivity, MycardwalletActivity.class);
						intent.putExtra("G_channel", "5");
						intent.putExtra("G_type", "0");
						intent.putExtra("kind",kind);
						_billingActivity.startActivityForResult(intent, RC_INNER_REQUEST);
					}
			    });
			 }
		 } 
		 else if (v.getId() == id_btn02) 
		 {
			 // The third button opens the online screen, which gets no G_type extra.
			 _runningActive = false;	
			 if(kind.contains("point")){	
				 _billingActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(_billingActivity, MycardonlineActivity.class);
						intent.putExtra("G_channel", "3");
						intent.putExtra("kind",kind);
						_billingActivity.startActivityForResult(intent, RC_INNER_REQUEST);
					}
				});
			 }else if(kind.contains("month")){
				 _billingActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(_billingActivity, MycardonlineActivity.class);
						intent.putExtra("G_channel", "6");
						intent.putExtra("kind",kind);
						_billingActivity.startActivityForResult(intent, RC_INNER_REQUEST);
					}
				});
			 }
		 } 
	 }

	 @Override
	 protected void onResume()
	 {
		 super.onResume();
		 _runningActive = true;
	 }
	 
	 @Override
	 public void onPause()
	 {
		 super.onPause();
	 }
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == RC_INNER_REQUEST) 
		{
			// Both 1 and -99 close this screen with result 1; any other code leaves it open.
			if (resultCode == 1) 
			{
				this.setResult(1);
				this.finish(); 
			}
			if (resultCode == -99) 
			{
				this.setResult(1);
				this.finish(); 
			}
		}
		
	}
	
	public static String getIpAddressString()
	{
	    try
	    {
	        for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements();) 
	        {
	            NetworkInterface netI = enNetI.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements();) 
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress())
	                {
	                    return inetAddress.getHostAddress();
	                }
	            }
	        }
	    }
	    catch (SocketException e) 
	    { 
	    	e.printStackTrace(); 
	    }

	    // Empty string when no such address exists or the interfaces cannot be listed.
	    return "";
	}

}
