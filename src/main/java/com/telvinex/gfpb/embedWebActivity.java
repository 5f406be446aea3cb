package com.telvinex.gfpb;

import EvneLia.DataMessage;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.List;

public class embedWebActivity extends Activity {
	private Activity _embedwebactivity = null;
	private String TAG = "embedWebActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same object as this; onPause reads the launching intent through it.
		_embedwebactivity = this;

		// Layout and view ids are resolved by name, so the layout must be called layout_embed_web
		// and contain webView1, back, close and progressBar1.
		this.setContentView(getResources().getIdentifier("layout_embed_web","layout",getPackageName()));
		Intent pushedIntent = getIntent();
		// Callers must supply both the "url" and "parent" extras; onPause, handleUri and
		// onCloseWindow all call methods on "parent" directly.
		Bundle data = pushedIntent.getExtras();
		String url = data.getString("url");
		final WebView mWebView = (WebView) this.findViewById( getResources().getIdentifier("webView1","id",getPackageName()));

		ImageButton BackButton = (ImageButton)this.findViewById(getResources().getIdentifier("back","id",getPackageName()));

		BackButton.setOnClickListener(new View.OnClickListener( ){

			@Override
			public void onClick(View view) {
				// The on-screen back button steps through WebView history first; with no history
				// left it stops loading and finishes without notifying anyone.
				if (mWebView.canGoBack())
					mWebView.goBack();
				else {
					mWebView.stopLoading();
					finish();
				}
			}
		});

		ImageButton CloseButton = (ImageButton)this.findViewById(getResources().getIdentifier("close","id",getPackageName()));
		CloseButton.setOnClickListener(new View.OnClickListener( ){

			@Override
			public void onClick(View view) {
				mWebView.stopLoading();
				finish();
			}
		});

		mWebView.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some http subresources load inside https pages on Lollipop
            // and later.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // scroll to top
        ObjectAnimator animator = ObjectAnimator.ofInt(mWebView, "scrollY", mWebView.getScrollY(), 0);
        animator.setDuration(500);
        animator.start();

		WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);

		// Page scripts reach embedwebInterface as window.Android, which works only because
		// JavaScript is enabled just above.
		mWebView.addJavascriptInterface( new embedwebInterface(this), "Android" );

		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(true);

		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The cache is bypassed, so every load goes to the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // From Lollipop on, third-party cookies are enabled per WebView; earlier versions only
        // have the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        else
            CookieManager.getInstance().setAcceptCookie(true);


        mWebView.setWebChromeClient( new myWebChromeClient(this) );
        mWebView.setWebViewClient(new myWebViewClient(this));

		mWebView.loadUrl(url);
	}

	@Override
	public void onPause() {
		super.onPause();
		Intent pushedIntent = _embedwebactivity.getIntent();
		Bundle data = pushedIntent.getExtras();
		String parent = data.getString("parent");
		// A page opened from the floating menu does not outlive the foreground: leaving it, even
		// to an outside app, finishes it with result -99.
		if(parent.contains("FloatWebActivity"))
		{
			this.setResult(-99);
			this.finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final WebView mWebView = (WebView) this.findViewById( getResources().getIdentifier("webView1","id",getPackageName()));
		mWebView.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onBackPressed() {
		final WebView mWebView = (WebView) this.findViewById(getResources().getIdentifier("webView1","id",getPackageName()));
		// With no history, system back also posts code 99 tagged "FloatWindowActivity" before
		// finishing, unlike the on-screen back button.
		if (mWebView.canGoBack())
			mWebView.goBack();
		else {
			mWebView.stopLoading();
            DataMessage aMsg = new DataMessage();
            aMsg.setTag("FloatWindowActivity");
            aMsg.setData(99);
            ObservableObject.getInstance().updateValue(aMsg);
			finish();
		}
	}

	private class myWebViewClient extends WebViewClient {

		private embedWebActivity _parent = null;

		private myWebViewClient(embedWebActivity aParent) {
			_parent = aParent;
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUri(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(view, request.getUrl());
		}

		/**
		 * Returns true when the link is consumed here and the WebView must not load it, and false
		 * to let the WebView load it.
		 */
		private boolean handleUri(WebView view, Uri uri) {
			if (uri.toString().startsWith("intent://")) {
				Log.d(TAG, "scheme-->" + uri.toString());
				Intent intent;
				try {
					// Clearing the component and selector and adding BROWSABLE means the intent
					// can resolve only through an intent filter that accepts browsable links.
					intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
					intent.addCategory("android.intent.category.BROWSABLE");
					intent.setComponent(null);
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intent.setSelector(null);
					}
					// 语句执行后，查找是否有能够唤醒此intent的Activity，如果有，大多情况下，是已安装了此app。
					List<ResolveInfo> resolves = _parent.getPackageManager().queryIntentActivities(intent, 0);
					// The activity starts only if something resolves the intent, but the link is
					// consumed either way. If parsing fails, the URI still does not start with
					// "http", so it falls through to the ACTION_VIEW branch below.
					if (resolves.size() > 0) {
						startActivityIfNeeded(intent, -1);
					}
					return true;
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			// Any other scheme not starting with "http", such as mailto: or market:, becomes an
			// ACTION_VIEW intent. If no app handles it, the exception is caught and a short toast
			// is shown, and the link is still consumed.
			if (!uri.toString().startsWith("http")) {
				Log.d(TAG, "scheme-->" + uri.toString());
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					embedWebActivity.this.startActivity(intent);
				} catch (Exception e) {
					// 没有安装对应app
					e.printStackTrace();
					Toast.makeText(_parent, "您尚未安裝此APP!", Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			// Only when "parent" equals FloatWebActivity exactly do these close URLs end the
			// activity and post code 1. For any other parent they load normally.
			if(_parent.getIntent().getExtras().getString("parent").equals("FloatWebActivity")){
				if(uri.toString().contains("https://m.facebook.com/plugins/close_popup.php")
                        || uri.toString().contains("https://www.facebook.com/plugins/close_popup.php")
                        || uri.toString().contains("https://m.facebook.com/dialog/return/close")
						|| uri.toString().contains("https://www.facebook.com/dialog/return/close")) {
					//for facebook call back
					_parent.finish();
					FloatWindowActivity.bShowWebViewed = false;

					DataMessage aMsg = new DataMessage();
					aMsg.setTag("FloatWebActivity");
					aMsg.setData(1);
					ObservableObject.getInstance().updateValue(aMsg);

					return true;
				}
			}

			return false;
		}

		@Override
		public void onReceivedSslError(WebView view,
									   SslErrorHandler handler, SslError error) {
			Log.d("onReceivedSslError","onReceivedSslError");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The progress bar is shown at each page start and hidden at each finish, with its id
			// looked up by name on every call.
			final int progressId = getResources().getIdentifier("progressBar1", "id", getPackageName());
			final ProgressBar progressBar1 = (ProgressBar) embedWebActivity.this.findViewById(progressId);
			progressBar1.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			final int progressId = getResources().getIdentifier("progressBar1", "id", getPackageName());
			final ProgressBar progressBar1 = (ProgressBar) embedWebActivity.this.findViewById(progressId);
			progressBar1.setVisibility(View.GONE);
		}
	}

	private class myWebChromeClient extends WebChromeClient{
		private embedWebActivity _parent = null;

		private myWebChromeClient (embedWebActivity aParent) {
			_parent = aParent;
		}
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
								 JsResult result) {
			// Returning false leaves alert and confirm dialogs to the WebView's default handling.
			return false;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
								   JsResult result) {
			return false;
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			Log.d(TAG, "Window close");
			// When the page calls window.close() with a FloatWebActivity parent, this clears the
			// shown flag and posts code 1, as the close-URL path does. Any other parent just
			// finishes.
			if(_parent.getIntent().getExtras().getString("parent").contains("FloatWebActivity"))
			{
				_parent.finish();
				FloatWindowActivity.bShowWebViewed = false;

                DataMessage aMsg = new DataMessage();
                aMsg.setTag("FloatWebActivity");
                aMsg.setData(1);
                ObservableObject.getInstance().updateValue(aMsg);
			}
			else {
				_parent.finish();
			}
		}
	}
}
