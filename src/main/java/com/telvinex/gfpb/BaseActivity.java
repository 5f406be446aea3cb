/*
 * Base for the other screens, giving them a single tracked progress dialog, long toasts and a
 * one-button alert.
 */
package com.telvinex.gfpb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Defines common Methods and Fields for Other Activities.
 */
public abstract class BaseActivity extends FragmentActivity {
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void showProgress(String message) {
		// Only one dialog is tracked, so a visible one is dismissed before its reference is
		// replaced.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			dismissProgress();
		}

		mProgressDialog = ProgressDialog.show(this, "", message);
		// Non-cancelable, so only dismissProgress closes it.
		mProgressDialog.setCancelable(false);
	}

	protected void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the reference makes a second call a no-op.
			mProgressDialog = null;
		}
	}

	protected void showToast(String message) {
		Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
	}

	protected void showAlert( String message ) {
		// The icon is looked up by resource name at runtime; the alert cannot be cancelled with
		// back, only closed by its OK button.
		int id = this.getResources().getIdentifier("app_name", "drawable", this.getPackageName());
		new AlertDialog.Builder(this).setTitle("提醒").setMessage(message) 
		.setCancelable(false)
		.setIcon(id)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
			}
        })
		.create()
		.show();
		
	}
	
}
