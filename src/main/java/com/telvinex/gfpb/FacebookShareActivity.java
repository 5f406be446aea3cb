/*
 * Shows the Facebook share dialog for a link, several image files or one encoded image, chosen by
 * the mode extra, and reports the outcome to Unity. Each callback sends a JSON string to
 * FbshareCallback on GFGameObject and finishes the activity: onSuccess with the post id, onCancel
 * with an empty one, and onError through shareFailed. shareFailed also handles exceptions from
 * building photo content. Results come back through onActivityResult, which hands them to the
 * callback manager registered in onCreate.
 */
package com.telvinex.gfpb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookShareActivity extends Activity {

	private String TAG = "FacebookShareActivity";
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward the registered callback never fires and Unity gets no result.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Reports a failed share to Unity and closes. */
	private void shareFailed(String message)
	{
		// quote escapes the message into a JSON string, so quotes or newlines in it keep the
		// payload valid.
		String str = String.format("{\"status\":\"onError\",\"message\":%s}", JSONObject.quote(message));
		UnityPlayer.UnitySendMessage("GFGameObject", "FbshareCallback", str);

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		
		shareDialog.registerCallback(
		    callbackManager,
		    new FacebookCallback<Sharer.Result>() {
		        @Override
		        public void onSuccess(Sharer.Result result) {
		        	// A post id of 42 gives {"status":"onSuccess","PostId":"42"}.
		        	String str = String.format("{\"status\":\"onSuccess\",\"PostId\":%s}", JSONObject.quote(result.getPostId()));
		        	UnityPlayer.UnitySendMessage("GFGameObject", "FbshareCallback", str);
		        	
		        	finish();
		        }

				@Override
				public void onCancel() {
		        	String str = "{\"status\":\"onCancel\",\"PostId\":\"\"}";
		        	UnityPlayer.UnitySendMessage("GFGameObject", "FbshareCallback", str);
		        	
				    finish();						
				}

				@Override
				public void onError(FacebookException error) {
		        	shareFailed(error.toString());
				}
		    });
		
		// All three modes depend on this check; if it fails, or the mode matches none below,
		// nothing is shown and the activity stays open without telling Unity.
		if (ShareDialog.canShow(ShareLinkContent.class)) 
		{	
			// The launching intent must carry extras with a mode string, compared
			// case-sensitively.
			String mode = this.getIntent().getExtras().getString("mode");
			
			if(mode.equals("Link"))
			{
				String share_url = this.getIntent().getExtras().getString("share_url");
				
				// share_url is parsed as given, with no check that it is a valid URL.
				ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(share_url)).build();
	
				shareDialog.show(linkContent);
			}
			else if(mode.equals("Photos"))
			{
				try
				{
					List<SharePhoto> photos = new ArrayList<SharePhoto>();
					
					// In this mode img_url holds file paths, one photo per path, kept in list
					// order.
					ArrayList<String> img_url = this.getIntent().getExtras().getStringArrayList("img_url");  
					for(int i=0;i< img_url.size();i++)
					{
						// decodeFile returns null for an unreadable path. The exception from
						// building the share then fails the whole share.
						Bitmap bitmap = BitmapFactory.decodeFile(img_url.get(i));
						photos.add(new SharePhoto.Builder().setBitmap(bitmap).build());
					}
	            	
	            	SharePhotoContent content = new SharePhotoContent.Builder().setPhotos(photos).build();
	            	
	            	shareDialog.show(content);				
				}
	        	catch(Exception e)
	        	{
	        		Log.e(TAG, e.toString());
	        		shareFailed(e.toString());
	        	}
			}
			else if(mode.equals("Photo"))
			{
				try 
				{						
					// get raw image bytes from Unity message
					byte[] byteArray = this.getIntent().getExtras().getByteArray("img_url");
					        	
				    // Logs the byte count before decoding.
				    Log.d(TAG, String.format("Fb photo mode: img:%d", byteArray.length));        	
					// decodeByteArray returns null for bytes it cannot decode.
					Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray , 0, byteArray .length); 	
									
					SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
					SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
	            	
	            	shareDialog.show(content);	        
				} 
				catch(Exception e)
				{
					// A failure is reported to Unity as an error and closes the activity.
					Log.e(TAG, e.toString());
					shareFailed(e.toString());
				}			
			}
		}
	}
}
