/*
 * Fetches a list of purchasable items from a billing server, downloads each item's picture in the
 * background, then shows the items in an endless view pager with one indicator dot per item.
 * onCreate builds the query from the "item" value in LoginActivity.facextra and the G_channel
 * extra, then sends it through GFUtil with mHandler as the reply target. The handler reads the
 * reply from the shared GFUtil.retTemp, fills imageList, and starts one MyTask per item. Each
 * finished task marks its item done; once every item is done, the pager and dots are built. Most
 * failure branches show a toast and close the activity.
 */
package com.telvinex.gfpb;

import EvneLia.Mycarditemskind;
import EvneLia.ReturnObj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvinex.gfpb.ui.InfiniteViewPager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MycardonlineActivity extends Activity {
	private static String TAG = "MycardonlineActivity";

    private InfiniteViewPager viewPager =null;
    private LinearLayout sliderDotspanel=null;
    private ImageView[]  dots   =null;
    private List<Mycarditemskind> imageList=null;
    
	public boolean _runningActive=false;
	/**
	 * Request code sent with the server request and checked again in the handler and in
	 * onActivityResult.
	 */
	public final int RC_INNER_REQUEST=1;
	
	/**
	 * Created in the constructor so that it exists before onCreate sends the request that replies
	 * to it.
	 */
	private final MyHandler mHandler;

	public MycardonlineActivity(){
		this.mHandler = new MyHandler(this);
	}

	private static class MyHandler extends Handler {
        /**
         * A weak reference lets a reply that arrives after the activity is gone be dropped instead
         * of keeping the activity in memory.
         */
        private final WeakReference<MycardonlineActivity> mActivity;

        private MyHandler(MycardonlineActivity activity) {
            mActivity = new WeakReference<MycardonlineActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MycardonlineActivity activity = mActivity.get();
			
            if (activity != null) {				
				Bundle d=msg.getData();
				// Bundle.getInt returns 0 for a missing key, so a message without "kind" ends in
				// the "(4)" branch and closes the activity.
				int kind=d.getInt("kind");
				int caseType=d.getInt("caseType");

				if(kind==1){
					//取得商品列表                        
					if(caseType==activity.RC_INNER_REQUEST){
						try{
							// The reply body comes from the static GFUtil.retTemp, not from the
							// message, so it must hold this request's response when the message
							// arrives.
							if(GFUtil.retTemp.has("result")){
								if(GFUtil.retTemp.getJSONObject("result").getInt("Code")==1){
									Log.d(MycardonlineActivity.TAG, "Billing open:" + GFUtil.retTemp.getJSONObject("result").getString("Message"));
									
									int progressBarExitID = activity.getResources().getIdentifier("progressBar", "id", activity.getPackageName());
									View bar1=activity.findViewById(progressBarExitID);
									// The progress bar is hidden only on a Code of 1; on every
									// other path it stays visible or the activity closes.
									bar1.setVisibility(View.GONE);
									
									JSONArray de=GFUtil.retTemp.getJSONArray("data");

									// The list is rebuilt from scratch each time a success reply
									// is handled.
									activity.imageList=new ArrayList<Mycarditemskind>();

									for (int i = 0; i < de.length(); i++) {
										String name=de.getJSONObject(i).getString("G_Name");

										String picUrl=de.getJSONObject(i).getString("G_PicUrl");

										Mycarditemskind m=new Mycarditemskind();
										m.setName(name);
										m.setPicUrl(picUrl);
										
										activity.imageList.add(m);

										// One download per item, even when two items share a URL;
										// downloads may finish in any order.
										new MyTask(activity).execute(picUrl);
									}
								}
								else{
									// Unlike the other failure branches, this one shows the
									// server's message but leaves the activity open.
									Toast.makeText(activity.getApplicationContext(), GFUtil.retTemp.getJSONObject("result").getString("Message"),Toast.LENGTH_LONG).show();
								}
							}
							else{
								Toast.makeText(activity, "很抱歉,沒有品項(1)",Toast.LENGTH_LONG).show();
								activity.finish();
							}
						}catch(Exception ex){
							Log.e("G+", ex.toString());
							Toast.makeText(activity, "很抱歉,沒有品項(2)",Toast.LENGTH_LONG).show();
							activity.finish();
						}

					}
					else{
						Toast.makeText(activity, "很抱歉,沒有品項(3)",Toast.LENGTH_LONG).show();
						activity.finish();
					}
				}
				else{
					Toast.makeText(activity, "很抱歉,沒有品項(4)",Toast.LENGTH_LONG).show();
					activity.finish();
				}
			}
        }
    }

	private static class MyTask extends AsyncTask<String, Void, ReturnObj> {
        private WeakReference<MycardonlineActivity> activityReference;

		MyTask(MycardonlineActivity context) {
             activityReference = new WeakReference<MycardonlineActivity>(context);
        }

        protected ReturnObj doInBackground(String... param) {
            // Only the first argument is used, so each task downloads exactly one URL.
            return getBitmapFromURL(param[0]);
        }

		protected void onPostExecute(final ReturnObj result) {
            final MycardonlineActivity activity = activityReference.get();
            if (activity != null) {
            	if(result!=null){
					int allcount=0;
					// Every entry whose URL matches is filled, so items sharing a URL complete
					// together. Example: with 3 items and 2 already done, the third result brings
					// allcount to 3, which equals the size and triggers the setup below.
					for(int k=0;k<activity.imageList.size();k++){
						if(activity.imageList.get(k).getPicUrl().equals(result._url)){
							// A failed download still returns an object carrying its URL, so that
							// item is still marked done and counts toward completion.
							activity.imageList.get(k).setImg(result.getImg());
							activity.imageList.get(k).setDone();
						}
						if(activity.imageList.get(k).getDone()){
							allcount++;
						}
					}
					//如果陣列所有資料都下載完成,關係才正確
					// (once only: a duplicate URL's download can finish after completion)
					if(allcount==activity.imageList.size() && activity.dots==null){
						int count = activity.imageList.size();
						int activeDotsID = activity.getResources().getIdentifier("SliderDots", "id", activity.getPackageName());
						activity.sliderDotspanel =  (LinearLayout)activity.findViewById(activeDotsID);

						//搜尋Viewpager控制項
						int viewPagerID = activity.getResources().getIdentifier("infinite_viewpager", "id", activity.getPackageName());
						activity.viewPager = (InfiniteViewPager) activity.findViewById(viewPagerID);
						// The launching intent must carry both the "G_channel" and "kind" extras;
						// they are passed on to the adapter.
						String G_channel=activity.getIntent().getExtras().getString("G_channel");
						String kind=activity.getIntent().getExtras().getString("kind");		
						InfiniteViewPagerAdapter infiniteViewPagerAdapter = new InfiniteViewPagerAdapter(activity, activity.imageList,G_channel,kind);
						// Keeps two pages on each side of the current one built.
						activity.viewPager.setOffscreenPageLimit(2);
						activity.viewPager.setPageTransformer(false, new ViewPagerScaleTransformer());
						activity.viewPager.setAdapter(infiniteViewPagerAdapter);

						// One dot per item; dots becoming non-null also blocks this setup from
						// running a second time.
						activity.dots = new ImageView[count];

						for (int i = 0; i < count; i++) {
							activity.dots[i] = new ImageView(activity);
							int disabledID = activity.getResources().getIdentifier("non_active_dot", "drawable", activity.getPackageName());
							activity.dots[i].setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), disabledID));

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT
							);

							params.setMargins(8, 0, 8, 0);
							activity.sliderDotspanel.addView(activity.dots[i], params);
						}

						int activeID = activity.getResources().getIdentifier("active_dot", "drawable", activity.getPackageName());
						// The first dot starts active to match the pager's first page.
						activity.dots[0].setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), activeID));

						activity.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageSelected(int position) {

								for (int i = 0; i < activity.imageList.size(); i++) {
									// Every dot is reset to inactive before one is lit, so exactly
									// one stays active.
									int disabledID = activity.getResources().getIdentifier("non_active_dot", "drawable", activity.getPackageName());
									activity.dots[i].setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), disabledID));
								}
								int activeID = activity.getResources().getIdentifier("active_dot", "drawable", activity.getPackageName());
								// Maps the pager's endless position to an item index; for example,
								// position 7 with 3 items lights dot 1.
								int currentPage = position % activity.imageList.size();
								activity.dots[currentPage].setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), activeID));

							}

							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

							}

							@Override
							public void onPageScrollStateChanged(int state) {

							}
						});
					}
				}
				super.onPostExecute(result);
			}
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_runningActive=true;

		int layoutID = this.getResources().getIdentifier("layout_mycardonline", "layout", this.getPackageName());
		setContentView(layoutID);
		
		int buttonID = this.getResources().getIdentifier("backbtn", "id", this.getPackageName());
		Button button = (Button) this.findViewById(buttonID);
		button.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				MycardonlineActivity.this.finish();
			}
		});
	
		try {
			// If facextra lacks "item" or the extras are missing, the exception is only logged, no
			// request is sent, and the screen stays open.
			JSONObject facextra=new JSONObject(LoginActivity.facextra);
			String type=facextra.getString("item");
			String G_channel=this.getIntent().getExtras().getString("G_channel");

			// The item value is URL-encoded as UTF-8 before it goes into the query string.
			String httpargs = String.format("G_Game=%s&G_channel=%s&G_ItemId=%s",	LoginActivity.G_Game,G_channel,URLEncoder.encode(type,"utf-8"));

			// The reply is later delivered to mHandler with caseType set to RC_INNER_REQUEST.
			GFUtil.makeRequestToServer(this.mHandler,LoginActivity.billingKindUrl,httpargs,this.RC_INNER_REQUEST);	
			
		}catch(Exception ex){
			Log.e(TAG, ex.toString());
		}
	}
	
	/**
	 * Runs on the task's worker thread. It stores the URL first so a result can be matched to its
	 * item even when the download fails. On an IOException the error is printed and the object is
	 * returned without an image.
	 */
	private static ReturnObj getBitmapFromURL(String httpImage) {
        ReturnObj result=new ReturnObj();
		result.setUrl(httpImage);
		try {
            URL url = new URL(httpImage);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
			Log.d("CATCHIMG",httpImage);
			// decodeStream returns null when the data is not a decodable image.
			result.setImg(BitmapFactory.decodeStream(input));
			input.close();
			connection.disconnect();
		} catch (IOException e) {
            e.printStackTrace();
        }
		return result;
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
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 1 and -99 are passed up to the caller and close this screen; any other code
		// leaves it open.
		if(requestCode==this.RC_INNER_REQUEST){
			if(resultCode==1){
				this.setResult(1);
				this.finish();
			}
			if(resultCode==-99){
				this.setResult(-99);
				this.finish();
			}
		}
	}
}
