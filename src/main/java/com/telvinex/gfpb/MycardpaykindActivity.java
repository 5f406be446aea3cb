/*
 * Lets the user choose between two payment kinds and forwards the outcome to its own caller. Each
 * button starts BillingActivity for a result, with kind "point" or "month" and direct set to
 * false. Results 1, -97 and -99 are copied into this activity's own result, and the screen then
 * closes. The back button simply finishes.
 */
package com.telvinex.gfpb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MycardpaykindActivity extends Activity implements View.OnClickListener {

	/**
	 * Self reference used as the context for launching BillingActivity and for runOnUiThread.
	 */
	private Activity _mycardpaykindactivity=null;
	private final int RC_INNER_REQUEST=1;
	/**
	 * Cleared when BillingActivity is launched and set again in onResume.
	 */
	private boolean _runningActive=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_mycardpaykindactivity=this;

		int layoutID = this.getResources().getIdentifier("layout_mycardpaykind", "layout", this.getPackageName());
  		setContentView(layoutID);
 		
 		int buttonID = this.getResources().getIdentifier("backbtn", "id", this.getPackageName());
		Button button = (Button) this.findViewById(buttonID);
		button.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				MycardpaykindActivity.this.finish();
			}
		});

 		int payButton1ID=MycardpaykindActivity.this.getResources().getIdentifier("button1", "id", MycardpaykindActivity.this.getPackageName());
 		Button payButton1 = (Button) this.findViewById(payButton1ID);
 		// Both pay buttons share the activity's onClick, which tells them apart by view ID.
 		payButton1.setOnClickListener(this);
		
 		int payButton2ID=MycardpaykindActivity.this.getResources().getIdentifier("button2", "id", MycardpaykindActivity.this.getPackageName());
 		Button payButton2 = (Button) this.findViewById(payButton2ID);
 		payButton2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
        // The IDs are looked up again on each click so they can be compared with the clicked
        // view's ID.
        int payButton1ID = MycardpaykindActivity.this.getResources().getIdentifier("button1", "id", MycardpaykindActivity.this.getPackageName());
        int payButton2ID = MycardpaykindActivity.this.getResources().getIdentifier("button2", "id", MycardpaykindActivity.this.getPackageName());

        if (v.getId() == payButton1ID) {
            // onClick already runs on the UI thread, so runOnUiThread runs the block right away.
            _mycardpaykindactivity.runOnUiThread(new Runnable() {
                public void run() {
                    _runningActive = false;

                    Intent i = new Intent(_mycardpaykindactivity, BillingActivity.class);
                    i.putExtra("kind", "point");
                    i.putExtra("direct", false);
                    _mycardpaykindactivity.startActivityForResult(i, RC_INNER_REQUEST);
                }
            });
        }
        // The two buttons have separate IDs, so at most one of these branches runs per click.
        if (v.getId() == payButton2ID) {
            _mycardpaykindactivity.runOnUiThread(new Runnable() {
                public void run() {
                    _runningActive = false;

                    Intent i = new Intent(_mycardpaykindactivity, BillingActivity.class);
                    i.putExtra("kind", "month");
                    i.putExtra("direct", false);
                    _mycardpaykindactivity.startActivityForResult(i, RC_INNER_REQUEST);
                }
            });
        }
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a cancelled billing screen, leaves the choice screen open
		// for another try.
		if(requestCode==this.RC_INNER_REQUEST){
			if(resultCode==1){
				_runningActive=false;
				this.setResult(1);
				this.finish();			
			}	
			if(resultCode==-97){
				this.setResult(-97);
				this.finish();
			}
			if(resultCode==-99){
				this.setResult(-99);
				this.finish();
			}
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();

		_runningActive=true;
    }
	@Override
	public void onPause() {
		super.onPause();
	}
	
}
