/*
 * Hosts a full-screen WebView that loads a menu page whose URL is built from static login fields
 * in LoginActivity, then positions the page's button through an injected startpos call once each
 * page finishes. Links that leave the allowed host, or match listed facebook.com patterns, are
 * opened in embedWebActivity instead. Back navigation uses a URL stack held by MyWebViewClient
 * rather than the WebView's own history, which is cleared after every page. The activity observes
 * ObservableObject: it takes SMS codes and reload requests tagged with its TAG, and tells
 * FloatWindowActivity when it stops (data 1) or when a page times out (data 5).
 */
package com.telvinex.gfpb;

import EvneLia.DataMessage;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

public class FloatWebActivity extends Activity implements Observer{
    private static String TAG = "FloatWebActivity";
    /**
     * Self reference used by the inner clients and posted runnables to reach this activity's
     * views, intent and WebView.
     */
    private FloatWebActivity _myselfactivity = null;
    private MyWebViewClient myWebViewClient = null;
    private WebView mWebView = null;
    private String firstMenuUrl = null;
    /**
     * Request code passed to startActivityForResult for embedWebActivity and matched in
     * onActivityResult.
     */
    private final int RC_EXTENSION_WEB = 3012;
    /**
     * Divides by display density; for example 300 px at density 2.0 gives 150 dp. onPageFinished
     * truncates the result to int.
     */
    public static float convertPixelToDp(float px, Context context) {
        float density=getDensity(context);
        return px/density;
    }
    public static float convertDpToPixel(float dp, Context context) {
        float density=getDensity(context);
        return dp*density;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "onActivityResult:" +requestCode +":" +resultCode+ ":" +data);

        // Only returns from embedWebActivity reach the cookie lookups for the two facebook.com
        // hosts.
        if (requestCode == RC_EXTENSION_WEB){
            CookieManager.getInstance().getCookie("https://www.facebook.com");
            CookieManager.getInstance().getCookie("https://m.facebook.com");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObservableObject.getInstance().addObserver(this);
        _myselfactivity = this;
        // The layout is looked up by name in the host package at runtime. It must also contain a
        // view with id progressBar1, which onPageFinished and the timeout both hide.
        setContentView(_myselfactivity.getResources().getIdentifier("layout_float_web","layout", _myselfactivity.getPackageName()));

        try {
            // Only the token is URL-encoded; the other values are inserted as they are. auto
            // becomes 1 or 0, and ts is the current epoch milliseconds, so each built URL differs.
            // If encoding throws, firstMenuUrl stays null and that null is what gets loaded and
            // pushed below.
            firstMenuUrl = String.format(Locale.TAIWAN,
                    "%s?G_AcceptToken=%s&G_Game=%s&G_Accway=%d&G_GameId=%s&pic=%s&3id=%s&auto=%d&ts=%d"
                    ,LoginActivity.menuBarUrl
                    ,URLEncoder.encode(LoginActivity.G_AcceptToken,"utf-8")
                    ,LoginActivity.G_Game
                    ,LoginActivity._AccWay
                    ,LoginActivity.UserGameId
                    ,LoginActivity.UserPic
                    ,LoginActivity.G_ThirdPartyId
                    ,LoginActivity.bAutoLogin ? 1 :0
                    , new Date().getTime());
        }
        catch (Exception ex){
            ex.toString();
        }

        mWebView = new WebView(this);

        // Full-size parameters, because the WebView is added on top of the inflated layout through
        // addContentView rather than placed inside it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Animates scrollY from the view's current value to 0 over 500 ms.
        ObjectAnimator initialAnimator = ObjectAnimator.ofInt(mWebView,
                "scrollY", mWebView.getScrollY(), 0);
        initialAnimator.setDuration(500).start();

        // JavaScript is needed because the page calls the Android bridge and because this class
        // injects javascript: URLs (startpos, setSmsCode).
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // No-cache mode, together with the ts parameter, makes each open fetch the menu from the
        // network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Third-party cookies can only be allowed per WebView from Lollipop onward; older versions
        // get the global accept flag instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        else
            CookieManager.getInstance().setAcceptCookie(true);

        myWebViewClient = new MyWebViewClient(this);
        mWebView.setWebViewClient(myWebViewClient);
        // Exposes buttonWindowsInterface to page scripts under the name Android.
        buttonWindowsInterface bwi = new buttonWindowsInterface(this, mWebView);
        mWebView.addJavascriptInterface(bwi, "Android");
        addContentView(mWebView, lp);
        Log.d(TAG, "Init FloatWebActivity..");
        // The first URL is pushed right after loading, so it sits at the bottom of the back stack.
        mWebView.loadUrl(firstMenuUrl);
        addUrl(firstMenuUrl);
        mWebView.setFocusableInTouchMode(true);
        mWebView.requestFocus();
        MyWebChromeClient myWebChromeClient = new MyWebChromeClient(this);
        mWebView.setWebChromeClient(myWebChromeClient);

        // Only ACTION_DOWN of the back key is handled, and it is always consumed, even when the
        // stack gives nothing to load, so back never closes the activity while the WebView has
        // focus.
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // goBack pops twice. With a stack of [A, B], it returns A, which is
                            // loaded and pushed again, leaving [A].
                            String lastUrl = goBack();
                            if (lastUrl != null){
                                webView.loadUrl(lastUrl);
                                addUrl(lastUrl);
                            }
                            return true;
                    }

                }
                return false;
            }
        });
    }

    /**
     * Owns the back-navigation stack and the per-page timeout handler, and decides which links
     * leave this WebView.
     */
    private class MyWebViewClient extends WebViewClient{

        /**
         * Filled only through the outer addUrl, that is, the first URL and back-key loads. Link
         * navigation inside the WebView is not pushed here.
         */
        private Stack<String> urlStorer;
        private Handler myTimeoutHandler = null;
        private FloatWebActivity _parent = null;
        private MyWebViewClient(FloatWebActivity parent){
           urlStorer = new Stack<String>();
            _parent = parent;
        }

        /**
         * Both overloads route to handleUri; the WebResourceRequest form is the one called from
         * API 24.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }
        /**
         * Matching uses contains on the whole URL, so a facebook.com login, confirm, post, photo,
         * hashtag or share URL that carries the own host anywhere (for example in a query
         * parameter) still fails the test and is sent out.
         */
        private boolean handleUri(final WebView view, Uri uri) {
            final String url = uri.toString();

            // Own pages stay in this WebView; everything else opens in the embedded web activity
            if (url.contains("94gf.telvinex.com") && !url.contains("https://m.facebook.com/login.php")
                            && !url.contains("https://www.facebook.com/login.php")
                            && !url.contains("https://m.facebook.com/plugins/error/confirm/page")
                            && !url.contains("https://www.facebook.com/plugins/error/confirm/page")
                            && !url.contains("https://www.facebook.com/plugins/confirm/post/like/popup/")
                            && !(url.contains("/posts/") && (url.contains("www.facebook.com") || url.contains("m.facebook.com")))
                            && !(url.contains("/photos/") && (url.contains("www.facebook.com") || url.contains("m.facebook.com")))
                            && !(url.contains("/hashtag/") && (url.contains("www.facebook.com") || url.contains("m.facebook.com")))
                            && !(url.contains("/sharer/sharer.php") && (url.contains("www.facebook.com") || url.contains("m.facebook.com")))
            ) {
                return false;
            }

            // Starting the activity is posted to the UI thread.
            _parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String navnext = url;
                    String navstr = "";
                    // A like-confirm popup URL is rewritten into a direct post URL. It is built
                    // from the href found inside iframe_referer and the third %3A-separated part
                    // of token.
                    if (url.contains("https://www.facebook.com/plugins/confirm/post/like/popup/")){
                        String [] query = navnext.split("\\?");
                        String [] params = query.length > 1 ? query[1].split("&") : new String[0];
                        String tokenpost = "";
                        for (int i=0; i<params.length; i++){
                            String [] nos = params[i].split("=");
                            // The token value is still percent-encoded. For "a%3Ab%3Ac", splitting
                            // gives [a, b, c] and tokenpost becomes "c".
                            if (nos[0].equals("token") && nos.length > 1 && nos[1].split("%3A").length > 2){
                                tokenpost = nos[1].split("%3A")[2];
                            }

                            if (nos[0].equals("iframe_referer") && nos.length > 1) {
                                // Example: "x%3Fhref%3Dy" splits into [x, href%3Dy], then [href,
                                // y], so navstr becomes "y". A later href pair overwrites an
                                // earlier one.
                                String [] refs = nos[1].split("%3F");
                                for(int j=0; j < refs.length; j++) {
                                    String [] pair = refs[j].split("%3D");
                                    if (pair[0].equals("href") && pair.length > 1) {
                                        navstr = pair[1];
                                    }
                                }
                            }
                        }

                        try {
                            // Decodes the href, keeps the text before the first '&', turns any
                            // remaining %2F and %3A into '/' and ':', then appends "posts/" and
                            // the token.
                            String base = URLDecoder.decode(navstr, "utf-8").split("&")[0].replace("%2F", "/").replace("%3A", ":");
                            navnext = String.format(Locale.TAIWAN, "%sposts/%s", base, tokenpost);

                        } catch (Exception ex){
                            // On failure the error text is toasted, and navnext keeps the original
                            // URL, which is still opened.
                            Toast.makeText(view.getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Passes the target URL and this activity's TAG. The result comes back to
                    // onActivityResult under RC_EXTENSION_WEB.
                    _parent.startActivityForResult(new Intent(MyWebViewClient.this._parent, embedWebActivity.class)
                            .putExtra("url", navnext)
                            .putExtra("parent", TAG),RC_EXTENSION_WEB);

                }
            });
            return true;
        }


        /**
         * Starts a 10-second timer for each page start. The timer compares hash codes of the
         * started URL, and of the WebView URL at start, with the WebView URL when it fires. If
         * either matches, the page is treated as stuck: the activity finishes and
         * FloatWindowActivity is sent 5.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            final FloatWebActivity web = this._parent;
            final String pageStartedUrl = url;
            final String currentUrl = view.getUrl();

            // A new Handler replaces the field on every page start; onPageFinished cancels only
            // the one currently held.
            myTimeoutHandler = new Handler();
            myTimeoutHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    String thisUrl = view.getUrl();
                    if(pageStartedUrl.hashCode() == thisUrl.hashCode() || currentUrl.hashCode() == thisUrl.hashCode()) {
                        Toast.makeText(web, "連線速度過慢，無法成功開啟視窗\n請再試試，如果還是有問題請洽客服人員。",Toast.LENGTH_SHORT).show();
                        web.finish();
                        FloatWindowActivity.bShowWebViewed =false;
                        int layoutProgressB =  web.getResources().getIdentifier("progressBar1","id",web.getPackageName());
                        ProgressBar progressBar = (ProgressBar) web.findViewById(layoutProgressB);
                        progressBar.setVisibility(View.GONE);

                        DataMessage dataMessage = new DataMessage();
                        dataMessage.setTag("FloatWindowActivity");
                        dataMessage.setData(5);
                        ObservableObject.getInstance().updateValue(dataMessage);
                    }
                }
            },10000);
        }

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            // Cancels the timeout posted by the matching onPageStarted and drops the handler.
            if(myTimeoutHandler != null) myTimeoutHandler.removeMessages(0);
            myTimeoutHandler = null;
            // Clears the WebView's own history, so only urlStorer drives back navigation.
            view.clearHistory();
            int layoutProgressB = getResources().getIdentifier("progressBar1", "id", getPackageName());
            ProgressBar progressBar = (ProgressBar) _myselfactivity.findViewById(layoutProgressB);
            progressBar.setVisibility(View.GONE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                flushCookies();
            }
            else {
                CookieSyncManager.getInstance().sync();
            }

            // The starting intent must carry _x, _y, _btnw and _btnh in pixels. Example at density
            // 2: _x=500, _y=400, 120, 120 gives "javascript:startpos('right',200,60,60)". An _x of
            // 0 or 1 selects 'left'.
            int _x = _myselfactivity.getIntent().getExtras().getInt("_x");
            int _y = _myselfactivity.getIntent().getExtras().getInt("_y");
            int btnw = _myselfactivity.getIntent().getExtras().getInt("_btnw");
            int btnh = _myselfactivity.getIntent().getExtras().getInt("_btnh");
            url = (_x > 1 ?
                    "javascript:startpos('"+"right',"
                    :
                    "javascript:startpos('"+"left',")
                    + String.format(Locale.TAIWAN,"%d,%d,%d)"
                    ,(int)convertPixelToDp(_y,_myselfactivity)
                    ,(int)convertPixelToDp(btnw,_myselfactivity)
                    ,(int)convertPixelToDp(btnh, _myselfactivity));

            view.loadUrl(url);
       }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void flushCookies() {
            CookieManager.getInstance().flush();
        }

        private void clearHistory(){
            urlStorer.clear();
        }

        /**
         * Returns null instead of throwing when the stack is empty.
         */
        private String goBack(){
            return (urlStorer.size() > 0)? urlStorer.pop(): null;
        }

        private void addUrl(String url){
            urlStorer.push(url);
        }
    }

    /**
     * Returning false from onJsAlert and onJsConfirm leaves the dialogs to WebView's default
     * handling. Console lines containing "load content error" show a toast.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private FloatWebActivity _parent = null;
        private MyWebChromeClient(FloatWebActivity parent){
            _parent = parent;
        }
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return false;
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return false;
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage.message().contains("load content error")) {
                Toast.makeText(_parent,"網路狀態可能不穩定,請稍後重試",Toast.LENGTH_SHORT).show();
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops ObservableObject from delivering messages to a destroyed activity.
        ObservableObject.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any stop, such as going to the background, finishes the activity, clears
        // FloatWindowActivity.bShowWebViewed and sends 1 to FloatWindowActivity.
        finish();
        FloatWindowActivity.bShowWebViewed =false;
        DataMessage dataMessage = new DataMessage();
        dataMessage.setTag("FloatWindowActivity");
        dataMessage.setData(1);
        ObservableObject.getInstance().updateValue(dataMessage);
    }
    /**
     * Called on the notifying thread, so WebView work is posted to the UI thread. Only messages
     * tagged with this TAG are handled; String data is an SMS code and Integer 1 means reload.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        DataMessage dataMessage =(DataMessage)data;
        // get message
        if( dataMessage.getTag().equals(TAG) ){

            // A String is the verification code from IncomingSms, handed to the page
            if( dataMessage.getData() instanceof String){
                final String code = (String)dataMessage.getData();
                _myselfactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The code is placed between single quotes in the injected script.
                        _myselfactivity.mWebView.loadUrl("javascript:setSmsCode('" + code + "')");
                    }
                });
            }
            else if( ((Integer)dataMessage.getData()).intValue() == 1){
                _myselfactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _myselfactivity.mWebView.reload();
                    }
                });
            }
        }
    }

    /**
     * Delegates to the client's stack; none of these wrappers touch WebView history.
     */
    public void clearHistory(){
        myWebViewClient.clearHistory();
    }
    public void addUrl(String url){
        myWebViewClient.addUrl(url);
    }

    // Drops the current page and returns the one before it
    public String goBack(){
        // The first pop discards the top entry, which is the current page. With only [A] left, A
        // is discarded and null is returned.
        myWebViewClient.goBack();
        return myWebViewClient.goBack();
    }
}
