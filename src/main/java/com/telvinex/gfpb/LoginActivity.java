/*
 * Runs the game's sign-in screen, with Google, Facebook and device-bound quick login, and an
 * automatic re-login when a saved acceptance token exists. Each path builds a form-encoded request
 * with a truncated MD5 signature and passes it, with a case code, to GFUtil.makeRequestToServer.
 * Replies arrive in MyHandler. Successful replies go through onLocalCallback, which reads
 * GFUtil.retTemp, stores the session in the game_login table through insertAcceptToken and
 * notifies the Unity object GFGameObject. Session data lives in public static fields shared with
 * other screens, so the most recent login overwrites it. The _runningActive flag decides whether
 * onPause closes the screen, so it must be cleared before opening any screen that should not end
 * the login.
 */
package com.telvinex.gfpb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.kochava.base.Tracker;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";



    /**
     * Request code for the Google sign-in intent; onActivityResult matches it to route the
     * returned intent to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for ExistsActivity; its result codes 1, -97 and -99 are passed through to this
     * screen's own caller.
     */
    private static final int RC_EXIST_CODE = 8052;
    private static Bitmap bitmap;

    /**
     * Receives server replies for every login request made here; it holds this activity only
     * through a weak reference.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Picture address sent with third-party logins and saved with the session row; onCreate and
     * the quick-login reply reset it to default.png.
     */
    public static String UserPic="";
    /**
     * Current game account id and acceptance token, set by onLocalCallback, insertAcceptToken or
     * getAlreadyLoginInfo, and cleared when the server rejects a login.
     */
    public static String UserGameId,G_AcceptToken;
    /**
     * Account way saved with the session: the server's G_Regular for most paths, but fixed at 2
     * for Facebook and 3 for Google replies.
     */
    public static int _AccWay;
    public static JSONArray chargeData;
    public static String kochavaGUID="";
    public static String mycardAppid="";

    public static String G_Game = "PB";
    public static String G_Game_name = "絕對領域";
    /**
     * Selects, in onCreate, both the Tracker app GUID and the {VERSION} segment written into
     * menuBarUrl.
     */
    public static boolean G_MYCARD_VERSION = false;
    /**
     * Set when the user cancels a pending auto login; the delayed login task and onCreate both
     * check it, and a successful server reply resets it to false.
     */
    public static boolean bAutoLoginQuit = false;
    public static boolean bOpenupPopWindowed = false;
    public static String G_Platform_token;

    public static String EventUrl = "https://sdk.example/Account/Event";
    public static String EventUrl2 = "https://sdk.example/Account/Event2";
    public static String loginUrl = "https://sdk.example/Account/Login";
    public static String loginpfUrl = "https://portal.example/api/login/func";
    public static String quickUrl = "https://sdk.example/Account/Quick_regist";
    public static String googleUrl = "https://sdk.example/Account/Google_regist";
    public static String facebookUrl = "https://sdk.example/Account/Facebook_regist";
    public static String billingPointUrl = "https://billing.example/mobileLicenseUrl/";
    public static String googleBillingUrl = "https://billing.example/googlePurchases/";
    public static String billingConfigUrl = "https://sdk.example/Account/BillingConfig";
    public static String billingKindUrl =   "https://sdk.example/Account/GetPointKind2";
    public static String billinglistUrl =   "https://sdk.example/Account/GetPointList2";
    /**
     * onCreate fills the {GAME} and {VERSION} placeholders; since the field is static, later
     * instances find no placeholders left and keep the values from the first replacement.
     */
    public static String menuBarUrl = "https://portal.example/fbtn/{GAME}/{VERSION}/Dashboard.html";
    public static String RevenueUrl  =  "https://sdk.example/Account/Revenue";
    public static String logintokenUrl  = "https://sdk.example/Account/LoginAcceptToken";
    public static String packageUrl  = "https://portal.example/api/PackResponse/func";
    public static String profilepicUrl  = "https://sdk.example/Account/GetProfilePic";
    public static String notifyRegist = "https://sdk.example/Account/RegistNotifyToken";
    public static String gcm_fcm_token;
    public static String userNewsUrl = "https://portal.example/api/broadcast/func";
    public static String license_1_Url = "https://policies.google.com/privacy?hl=zh-TW";
    public static String license_2_Url = "https://policies.google.com/privacy?hl=zh-TW";

    /**
     * Quick-login credentials and the third-party account id, filled from a server reply or from
     * the last saved session.
     */
    public static String G_ACC,G_PWD,G_ThirdPartyId="";
    /**
     * Auto-login switch; it stays true unless the auto_login table holds a zero for this game.
     */
    public static boolean bAutoLogin = true;

    public static String serverid = "";
    public static String roleid = "";
    public static String rolename="";
    public static String facextra="";
    public static int signalStrenth=100;

    /**
     * Reference to this activity used inside anonymous listeners and SDK callbacks, where this
     * would name the inner object.
     */
    private Activity _loginActivity = null;
    /**
     * Facebook callback manager; onActivityResult forwards every result to it so the LoginManager
     * callback registered in signInFacebook fires.
     */
    private CallbackManager callbackManager = null;
    GoogleSignInClient mGoogleSignInClient = null;


    private static String storefilename;
    /**
     * Device identifier sent as G_unique and mixed into every signature: the prefix GFA followed
     * by the ANDROID_ID, so an id abc becomes GFAabc.
     */
    public static String getUniqueID(Context context)
    {
        String androidId= Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        return "GFA"+androidId;
    }

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so both calls stay paired
     * for each instance.
     */
    final ScreenActionReceiver screenactionreceiver = new ScreenActionReceiver();
    /**
     * Looks up the game name and MyCard id in string resources found by name, configures the
     * Tracker, the Facebook callback manager and the Google client, then chooses between the
     * auto-login and manual screens.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the screen as active, so that leaving it through onPause ends it with a result
        // code.
        _runningActive = true;
        _loginActivity = this;

        //initial resource
        int gamename_res = getResources().getIdentifier("G_Game", "string", getPackageName());
        G_Game = getResources().getString(gamename_res);
        int game_title_res = getResources().getIdentifier("G_Game_name", "string", getPackageName());
        G_Game_name = getResources().getString(game_title_res);
        int mycardId_res = getResources().getIdentifier("mycardAppid", "string", getPackageName());
        mycardAppid = getResources().getString(mycardId_res);


        if(G_MYCARD_VERSION) {
            menuBarUrl = menuBarUrl.replace("{VERSION}","mycard");
            kochavaGUID = "YOUR_KOCHAVA_APP_GUID_MYCARD";
            Log.d(TAG,"login in google version");
        }else{
            menuBarUrl = menuBarUrl.replace("{VERSION}","normal");
            kochavaGUID = "YOUR_KOCHAVA_APP_GUID";
            Log.d(TAG,"login in google version");
        }
        menuBarUrl = menuBarUrl.replace("{GAME}",G_Game);

        // The Tracker is configured only after kochavaGUID has been chosen by the version branch
        // above.
        Tracker.configure(new Tracker.Configuration(getApplicationContext())
                .setAppGuid(kochavaGUID)
                .setLogLevel(5));

        callbackManager = CallbackManager.Factory.create();
        //google
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        UserPic="default.png";

        // An intent carrying a relogin extra always gets the manual screen. Otherwise the stored
        // switch and the last session decide; for example, a saved token with bAutoLogin true and
        // bAutoLoginQuit false leads to onInitializeAutoLogin.
        String relogin = getIntent().getExtras().getString("relogin");
        if(relogin == null) {  //check is need to change user
            getAutoLoginSwitch();
            String already_acc_token = getAlreadyLoginInfo();
            if(bAutoLogin == false){
                onInitialize();
            }else if(already_acc_token!=null && bAutoLoginQuit==false){
                onInitializeAutoLogin();
            }else {
                onInitialize();
            }

        }else{
            onInitialize();
        }

        registerReceiver(screenactionreceiver,screenactionreceiver.getFilter());
    }

    /**
     * Shows a spinner with the saved game id. After three seconds it signs in with the saved
     * acceptance token, unless the user taps the button to switch accounts first.
     */
    private void onInitializeAutoLogin(){
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(getResources().getIdentifier("layout_autologin", "layout", getPackageName()));

        final ImageView img = (ImageView)findViewById(getResources().getIdentifier("circle", "id", getPackageName()));
        final Handler h = new Handler();
        // Spins the circle by 20 degrees every 50 ms. At 340 the next value is 360, and the
        // following tick resets it to 0 before adding 20. Rescheduling stops once the activity is
        // finishing.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // rotate
                float rot = img.getRotation();
                if(rot>=360)
                    rot = 0;
                img.setRotation(rot+20);
                if (!isFinishing())
                    h.postDelayed(this, 50);
            }
        }, 50);
        // Displays the game id that getAlreadyLoginInfo loaded into UserGameId.
        TextView textView = (TextView)findViewById(getResources().getIdentifier("text01", "id", getPackageName()));
        textView.setText(String.format(Locale.TAIWAN,"%s 登入中",LoginActivity.UserGameId));

        Button btn = (Button)findViewById(getResources().getIdentifier("btn01", "id", getPackageName()));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag makes the delayed login task return without sending anything. Because
                // the flag is static, it also keeps the new instance from auto-login.
                bAutoLoginQuit = true; //stop timer task login action
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        int curr_rotate = _loginActivity.getWindowManager().getDefaultDisplay().getRotation();
                        // The new instance has no relogin extra, so its onCreate checks the switch
                        // again; with bAutoLoginQuit true it falls through to onInitialize and
                        // shows the manual screen.
                        Intent intent = new Intent(_loginActivity, LoginActivity.class);
                        intent.putExtra("extra", "login");
                        intent.putExtra("orientation",curr_rotate);
                        startActivity(intent);
                    }
                });

                finish();
            }
        });

        //login_action
        final Handler  autoAction = new Handler();
        // The three-second delay gives the user time to cancel before the token request goes out.
        autoAction.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(bAutoLoginQuit) //check if callback stop call login
                    return;

                try {
                    // ts is in milliseconds here, unlike the second-based ts of the signed logins.
                    // The token is URL-encoded because it travels in a form body.
                    String info = String.format(Locale.TAIWAN, "G_Game=%s&G_AcceptToken=%s&ts=%d&hash=1234",
                            G_Game,
                            URLEncoder.encode(G_AcceptToken, "utf-8"),
                            (new Date()).getTime());
                    // Case code 6 matches the auto-login branches in MyHandler and
                    // onLocalCallback.
                    GFUtil.makeRequestToServer(mHandler, logintokenUrl, info, 6);
                } catch (Exception ex) {
                    // Any failure while building the request ends the screen with result -98, the
                    // same code MyHandler uses when the server rejects an auto login.
                    Log.e(TAG,ex.toString());
                    Toast.makeText(_loginActivity, "自動登入失敗,請重新登入", Toast.LENGTH_SHORT).show();
                    setResult(-98);
                    finish();
                }
            }
        },3000);

    }
    /**
     * Manual login screen; initLogin wires up its buttons and hides the progress bar.
     */
    private void onInitialize(){
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(getResources().getIdentifier("layout_login", "layout", getPackageName()));
        initLogin();
    }
    /**
     * Each login button is disabled and the progress bar shown, so a second tap cannot start
     * another request; the failure paths re-enable the button. _runningActive is cleared because
     * the Google and Facebook flows open other screens, and the pause they cause would otherwise
     * finish this one.
     */
    public void onClick(View v) {
        int googleid = getResources().getIdentifier("button_login_google", "id", getPackageName());
        int fbid = getResources().getIdentifier("button_login_fb", "id", getPackageName());
        int quickid = getResources().getIdentifier("button_quick", "id", getPackageName());
        ProgressBar progress = (ProgressBar)findViewById(getResources().getIdentifier("progressBar1", "id", getPackageName()));
        if(v.getId()==googleid) {
            v.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            _runningActive = false;
            signInGoogle();
        }
        if(v.getId()==fbid) {
            v.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            _runningActive = false;
            signInFacebook();                         }

        if(v.getId()==quickid) {
            v.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            _runningActive = false;
            signInQuickLogin();                         }
    }
    /**
     * Signs out first so the account chooser appears again instead of reusing the last account; a
     * sign-out that throws is ignored.
     */
    private void signInGoogle() {
        try{ mGoogleSignInClient.signOut(); }catch(Exception e){}
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    /**
     * Clears any Facebook session and starts a read-permission login for public_profile and email.
     * On success it asks the Graph API for the user's id and email, then calls the server with
     * case code 3.
     */
    private void signInFacebook(){

        LoginManager.getInstance().logOut();

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("Success", "Login");
                Log.d("FB", "access token got.");
                // 送出 request 取得 user 資訊
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            String G_id = object.optString("id");
                            String G_email = object.optString("email");

                            G_ThirdPartyId = G_id;

                            //開始login流程
                            StringBuilder hex2 = new StringBuilder();
                            long ts = (new Date()).getTime()/1000;
                            // Signature input, for example: id 42, game PB, device GFAabc, ts 1000
                            // and email a@b give 42x1xPBxnullxGFAabc=1000a@b.
                            String pre_sign = String.format(Locale.TAIWAN,"%sx1x%sx%sx%s=%d%s",G_id,G_Game,"null",getUniqueID(_loginActivity),ts,G_email);
                            // MD5 yields 16 bytes, printed below as 32 uppercase hex characters;
                            // the hash field keeps only characters 3 through 12, ten in all.
                            byte[] bSign = MessageDigest.getInstance("md5").digest(pre_sign.getBytes("utf-8"));
                            for (int j = 0; j < bSign.length; j++) {
                                hex2.append(String.format("%02X", bSign[j]));
                            }
                            String info = String.format(Locale.TAIWAN,"G_ACC=%s&G_PWD=%s&G_Game=%s&G_Device=1&G_unique=%s&ts=%d&hash=%s&email=%s&pic=%s",
                                    G_id, "null", G_Game, getUniqueID(_loginActivity), ts, hex2.toString().substring(3, 13), URLEncoder.encode(G_email, "utf-8"), URLEncoder.encode("https://graph.facebook.com/" + G_id + "/picture?type=square","utf-8"));



                            // UserPic keeps the URL-encoded picture address, and insertAcceptToken
                            // saves it in that form once the server accepts the login.
                            UserPic = URLEncoder.encode("https://graph.facebook.com/" + G_id + "/picture?type=square");
                            GFUtil.makeRequestToServer(mHandler,facebookUrl,info,3);

                        } catch (Exception ex) {
                            //資訊取得失敗,釋放按鈕
                            int fbbtn_id = getResources().getIdentifier("button_login_fb", "id", getPackageName());
                            Button fb_btn = (Button)findViewById(fbbtn_id);
                            fb_btn.setEnabled(true);
                            int potbar_id = getResources().getIdentifier("progressBar1", "id", getPackageName());
                            ProgressBar potbar = (ProgressBar)findViewById(potbar_id);
                            potbar.setVisibility(View.GONE);

                            Log.e("G+",ex.toString());
                        }
                    }
                });

                // Only these fields are requested; the callback above reads just id and email.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email,link,name");
                request.setParameters(parameters);
                request.executeAsync();
            }
            @Override
            public void onCancel() {
                Toast.makeText(_loginActivity, "Login Cancel", Toast.LENGTH_LONG).show();
                //資訊取得失敗,釋放按鈕
                int fbbtn_id = getResources().getIdentifier("button_login_fb", "id", getPackageName());
                Button fb_btn = (Button)findViewById(fbbtn_id);
                fb_btn.setEnabled(true);
                int potbar_id = getResources().getIdentifier("progressBar1", "id", getPackageName());
                ProgressBar potbar = (ProgressBar)findViewById(potbar_id);
                potbar.setVisibility(View.GONE);
            }
            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(_loginActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
                //資訊取得失敗,釋放按鈕
                int fbbtn_id = getResources().getIdentifier("button_login_fb", "id", getPackageName());
                Button fb_btn = (Button)findViewById(fbbtn_id);
                fb_btn.setEnabled(true);
                int potbar_id = getResources().getIdentifier("progressBar1", "id", getPackageName());
                ProgressBar potbar = (ProgressBar)findViewById(potbar_id);
                potbar.setVisibility(View.GONE);

                // On an authorization error, a remaining access token is logged out so the next
                // attempt starts clean; any other error is also shown a second time through
                // showToast.
                if (exception instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                } else {
                    showToast(exception.toString());
                    Log.d("FB", exception.toString());
                }
            }
        });

    }
    /**
     * Signs a device-only login whose input is 1x, game, x, device id, = and ts, for example
     * 1xPBxGFAabc=1000. The input is hashed and truncated like the third-party logins and sent
     * with case code 5.
     */
    private void signInQuickLogin(){

        try {
            long ts = (new Date()).getTime() / 1000;

            String pre_sign = String.format(Locale.TAIWAN,"1x%sx%s=%d",G_Game,getUniqueID(_loginActivity),ts);

            StringBuilder hex2 = new StringBuilder();
            byte[] bSign = MessageDigest.getInstance("md5").digest(pre_sign.getBytes("utf-8"));
            for (byte b : bSign) {
                hex2.append(String.format("%02X", b));
            }
            String info = String.format(Locale.TAIWAN,"G_Game=%s&G_Device=1&G_unique=%s&ts=%d&hash=%s",
                    G_Game, getUniqueID(_loginActivity), ts, hex2.toString().substring(3, 13));

            Log.e("G+",info);

            GFUtil.makeRequestToServer(mHandler, quickUrl, info, 5);

        } catch (Exception ex) {
            // On failure the quick button is re-enabled and the progress bar hidden, so the user
            // can retry.
            Log.e("G+",ex.toString());

            int quickbtn_id = getResources().getIdentifier("button_quick", "id", getPackageName());
            Button quick_btn = (Button)_loginActivity.findViewById(quickbtn_id);
            quick_btn.setEnabled(true);
            int potbar_id = getResources().getIdentifier("progressBar1", "id", getPackageName());
            ProgressBar potbar = (ProgressBar)findViewById(potbar_id);
            potbar.setVisibility(View.GONE);
        }


    }

    /**
     * Static nested class holding only a weak reference, so queued replies do not keep a finished
     * activity alive; replies that arrive after the activity is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<LoginActivity> mActivity;
        private MyHandler(LoginActivity activity) {
            mActivity =new WeakReference<LoginActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            LoginActivity activity = mActivity.get();
            if (activity != null) {
                Bundle data =msg.getData();
                // kind 1 marks a successful reply and kind 2 a failure; the progress dialog is
                // dismissed in both cases.
                int kind = data.getInt("kind");
                activity.dismissProgress();
                // On success the session is saved and Unity notified before the screen closes.
                // Clearing _runningActive before finish keeps onPause from overriding the result,
                // and bAutoLoginQuit is reset so a later start may auto login again.
                if(kind==1){
                    activity.onLocalCallback(activity,data.getInt("caseType"));
                    activity._runningActive = false;

                    activity.finish();
                    bAutoLoginQuit = false;
                    return;
                }
                if(kind==2){
                    int caseType = data.getInt("caseType");
                    String msgs = data.getString("Message");

                    // For caseType 2, a message containing java.net means a connection problem.
                    // Any other message clears the account statics and is shown to the user as is.
                    if(caseType==2){
                        Log.d("G+2",msgs);
                        if(msgs.contains("java.net.")){
                            activity.showToast("網路連線有些問題,請重新登");
                        }
                        else {
                            _AccWay = 0;
                            G_AcceptToken = null;
                            UserGameId = null;

                            activity.showToast(msgs);
                        }

                    }else if(caseType==200){
                        activity.dismissProgress();
                        try {
                            if (GFUtil.retTemp.has("code")) {
                                int ret_code = GFUtil.retTemp.getInt("code");
                                String ret_message = GFUtil.retTemp.getString("message");
                                Log.d(TAG, ret_message);
                            }
                        }catch(Exception ex)
                        {
                            Log.e(TAG,ex.toString());
                        }
                    }
                    else {
                        // For other failures, the button of the failing path is found by caseType
                        // and re-enabled. Case 6, the auto login, has no button and ends the
                        // screen with -98 instead.
                        int ctrlid=0;
                        switch(caseType) {

                            case 1: //normal login
                                ctrlid = activity.getResources().getIdentifier("button_login", "id", activity.getPackageName());
                                break;
                            case 3: //fb login
                                ctrlid = activity.getResources().getIdentifier("button_login_fb", "id", activity.getPackageName());
                                break;
                            case 4: //google login
                                ctrlid = activity.getResources().getIdentifier("button_login_google", "id", activity.getPackageName());
                                break;
                            case 5: //quick login
                                ctrlid = activity.getResources().getIdentifier("button_quick", "id", activity.getPackageName());
                                break;
                            case 6: //auto login
                                Toast.makeText(activity, "自動登入失敗,請重新登入", Toast.LENGTH_SHORT).show();
                                activity.setResult(-98);
                                activity.finish();
                                return;
                            default:
                                break;
                        }

                        Log.d(TAG,String.format(Locale.TAIWAN,"with caseTypeRes:%d",caseType));
                        Button btnID = ((Button) activity.findViewById(ctrlid));
                        btnID.setEnabled(true);
                        activity.showToast(msgs);

                    }

                }
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Tells Unity the login was cancelled before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG,"user cancel UI");
        UnityPlayer.UnitySendMessage("GFGameObject","LoginCancelCallback","cancel");

        super.onBackPressed();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Results go to the Facebook callback manager first, and Google results are then handled by
     * request code. ExistsActivity's codes 1, -97 and -99 are passed on to the caller before
     * finishing; any other code leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult","onActivityResult:"+requestCode+":"+resultCode+":"+data);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        if (requestCode == RC_EXIST_CODE) {
            if(resultCode==1){
                _runningActive = false;
                setResult(1);
                finish();
            }
            if(resultCode==-97){
                setResult(-97);
                finish();
            }
            if(resultCode==-99){
                setResult(-99);
                finish();
            }
        }


    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenactionreceiver);
    }
    /**
     * Coming back from Google, Facebook or ExistsActivity re-arms the pause check in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        _runningActive = true;

    }
    /**
     * True while the screen is shown and not waiting on a screen it opened; while true, onPause
     * closes the login.
     */
    private boolean _runningActive = false;

    /**
     * Leaving the visible screen ends it with -97 when the display went off, or -99 otherwise, for
     * example after the Home button.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(_runningActive) {
            Log.d(TAG,"pause the LoginAcitivy...");
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            boolean _isScreenOn;
            // isInteractive exists from API 20 onward; older devices fall back to isScreenOn.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            {
                _isScreenOn = pm.isInteractive(); //Screen is off,Home button push
            }else
            {
                _isScreenOn = pm.isScreenOn(); //Screen is off,Home button push
            }
            if(_isScreenOn == false){
                setResult(-97);
            }else{
                setResult(-99);
            }
            finish();
        }
    }
    /**
     * Hit test in screen coordinates with inclusive edges; for example, a 50 by 40 view at 100,200
     * contains 150,240 but not 151,240.
     */
    private boolean isViewContains(View view, float rx, float ry) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int w = view.getWidth();
        int h = view.getHeight();
        if (rx < x || rx > x + w || ry < y || ry > y + h) {
            return false;
        }
        return true;
    }
    /**
     * Hides the progress bar, routes the Google, Facebook and quick buttons to onClick, and opens
     * ExistsActivity from the exist button.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initLogin() {


        ProgressBar potbar = (ProgressBar)findViewById(getResources().getIdentifier("progressBar1", "id", getPackageName()));
        potbar.setVisibility(View.GONE);

        int googleid = getResources().getIdentifier("button_login_google", "id", getPackageName());
        Button google_btn = (Button)_loginActivity.findViewById(googleid);
        // A touch that lands on the logo1 image is consumed here, so the Google button never sees
        // it; touches elsewhere fall through to the normal click handling.
        google_btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int logo_id = getResources().getIdentifier("logo1", "id", getPackageName());
                final ImageView logo = (ImageView)findViewById(logo_id);
                if(isViewContains(logo, event.getRawX(), event.getRawY())) {
                    Log.d(TAG,String.format("x:%f,y:%f",event.getRawX(), event.getRawY()));
                    Log.d(TAG,"inside logo...");
                    return true;
                }
                else {
                    Log.d(TAG,"outside logo...");
                    return false;
                }
            }
        });
        google_btn.setOnClickListener(this);

        int fbid = getResources().getIdentifier("button_login_fb", "id", getPackageName());
        Button fb_btn = (Button)_loginActivity.findViewById(fbid);
        // Applies the same logo check to the Facebook button.
        fb_btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int logo_id = getResources().getIdentifier("logo1", "id", getPackageName());
                final ImageView logo = (ImageView)findViewById(logo_id);
                if(isViewContains(logo, event.getRawX(), event.getRawY())) {
                    Log.d(TAG,String.format("x:%f,y:%f",event.getRawX(), event.getRawY()));
                    Log.d(TAG,"inside logo...");
                    return true;
                }
                else {
                    Log.d(TAG,"outside logo...");
                    return false;
                }
            }
        });
        fb_btn.setOnClickListener(this);

        int existid = getResources().getIdentifier("button_login_exist", "id", getPackageName());
        Button exist_btn = (Button)_loginActivity.findViewById(existid);
        exist_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so the pause caused by opening ExistsActivity does not end this screen;
                // the result comes back under RC_EXIST_CODE.
                _runningActive = false;
                Intent intent = new Intent(_loginActivity,ExistsActivity.class);
                _loginActivity.startActivityForResult(intent,RC_EXIST_CODE);
            }
        });

        int quickid = getResources().getIdentifier("button_quick", "id", getPackageName());
        Button quick_btn = (Button)_loginActivity.findViewById(quickid);
        quick_btn.setOnClickListener(this);

    }

    /**
     * Turns a successful reply held in GFUtil.retTemp into the session. It sets the static account
     * fields, saves them with insertAcceptToken and sends LoginCallback with the game id and token
     * to GFGameObject. A missing field makes the JSON getter throw before insertAcceptToken runs,
     * so that reply is neither saved nor reported to Unity.
     */
    public static void onLocalCallback(Activity activity,int caseId) {
        if (caseId == 1 || caseId == 2) {
            try {
                G_ThirdPartyId =GFUtil.retTemp.getString("G_ACC");
                UserGameId =GFUtil.retTemp.getString("G_GameId");
                G_AcceptToken =GFUtil.retTemp.getString("G_AcceptToken");

                if(caseId==1) //normal
                    insertAcceptToken(activity,GFUtil.retTemp.getLong("G_SID"), GFUtil.retTemp.getString("G_ACC"),
                            G_AcceptToken, UserGameId ,G_Game,GFUtil.retTemp.getInt("G_Regular"),GFUtil.retTemp.getString("G_PWD"),UserPic,G_ThirdPartyId);
                else{ //created
                    insertAcceptToken(activity,GFUtil.retTemp.getLong("G_SID"), GFUtil.retTemp.getString("G_ACC"),
                            G_AcceptToken, UserGameId, G_Game,GFUtil.retTemp.getInt("G_Regular"),GFUtil.retTemp.getString("G_PWD"),UserPic,G_ThirdPartyId);
                }

                UnityPlayer.UnitySendMessage("GFGameObject","LoginCallback",String.format("{\"G_GameId\":\"%s\",\"G_AcceptToken\":\"%s\"}",UserGameId, G_AcceptToken));

            }catch(Exception ex){
                Log.e("G+",ex.toString());

            }
        }
        // Third-party replies must contain a result object. The account way is fixed at 2 for
        // Facebook, case 3, and 3 for Google, case 4, instead of being read from G_Regular.
        if (caseId == 3 || caseId == 4) {

            try {

                JSONObject result_values = GFUtil.retTemp.getJSONObject("result");

                UserGameId =GFUtil.retTemp.getString("G_GameId");
                G_AcceptToken =GFUtil.retTemp.getString("G_AcceptToken");
                insertAcceptToken(activity,GFUtil.retTemp.getLong("G_SID"), GFUtil.retTemp.getString("G_ACC"),
                        G_AcceptToken, UserGameId,G_Game,caseId == 3?2:3,GFUtil.retTemp.getString("G_PWD"),UserPic,G_ThirdPartyId);

                UnityPlayer.UnitySendMessage("GFGameObject","LoginCallback",String.format("{\"G_GameId\":\"%s\",\"G_AcceptToken\":\"%s\"}",UserGameId,G_AcceptToken));

            } catch (Exception ex) {
                Log.e("G+",ex.toString());

            }

        }
        // Quick login keeps the server-generated credentials in G_ACC and G_PWD. After notifying
        // Unity, it opens PhotoActivity with those credentials.
        if (caseId == 5) {
            try {
                UserPic = "default.png";
                G_ThirdPartyId = GFUtil.retTemp.getString("G_ACC");

                G_ACC =GFUtil.retTemp.getString("G_ACC");
                G_PWD =GFUtil.retTemp.getString("G_PWD");
                UserGameId =GFUtil.retTemp.getString("G_GameId");
                G_AcceptToken =GFUtil.retTemp.getString("G_AcceptToken");
                insertAcceptToken(activity,GFUtil.retTemp.getLong("G_SID"), GFUtil.retTemp.getString("G_ACC"),
                        G_AcceptToken,UserGameId,G_Game,GFUtil.retTemp.getInt("G_Regular"),GFUtil.retTemp.getString("G_PWD"),UserPic,G_ThirdPartyId);

                UnityPlayer.UnitySendMessage("GFGameObject","LoginCallback",String.format("{\"G_GameId\":\"%s\",\"G_AcceptToken\":\"%s\"}",UserGameId,G_AcceptToken));

                Intent intent = new Intent(activity, PhotoActivity.class);
                intent.putExtra("G_ACC",G_ACC);
                intent.putExtra("G_PWD",G_PWD);
                activity.startActivity(intent);

            } catch (Exception ex) {
                Log.e("G+",ex.toString());
            }

        }
        // Auto login shows a failure as a toast as well as logging it.
        if (caseId == 6) {
            try {

                G_ThirdPartyId = GFUtil.retTemp.getString("G_ACC");

                UserGameId =GFUtil.retTemp.getString("G_GameId");
                G_AcceptToken =GFUtil.retTemp.getString("G_AcceptToken");
                insertAcceptToken(activity,GFUtil.retTemp.getLong("G_SID"), GFUtil.retTemp.getString("G_ACC"),
                        G_AcceptToken,UserGameId,G_Game,GFUtil.retTemp.getInt("G_Regular"),GFUtil.retTemp.getString("G_PWD"),UserPic,G_ThirdPartyId);

                UnityPlayer.UnitySendMessage("GFGameObject","LoginCallback",String.format("{\"G_GameId\":\"%s\",\"G_AcceptToken\":\"%s\"}",UserGameId,G_AcceptToken));
            } catch (Exception ex) {
                Toast.makeText(activity, ex.toString(), Toast.LENGTH_SHORT).show();
                Log.e("G+",ex.toString());
            }

        }

    }
    /**
     * Completes Google sign-in. On success it builds the picture address, signs id, game, device,
     * time and email like the Facebook path, and sends case code 4. Every failure branch
     * re-enables the Google button and hides the progress bar.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        int googlebtn_id = getResources().getIdentifier("button_login_google", "id", getPackageName());
        Button google_btn = (Button)findViewById(googlebtn_id);

        ProgressBar potbar = (ProgressBar)findViewById(getResources().getIdentifier("progressBar1", "id", getPackageName()));

        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            try {
                account.getDisplayName();
                // The picture address keeps only the encoded path of the account photo on a fixed
                // host; an account without a photo gets a fixed icon.
                final Uri account_picture = account.getPhotoUrl();
                if (account_picture != null) {
                    UserPic = "https://lh6.googleusercontent.com" + account_picture.getEncodedPath();
                } else {
                    UserPic = "http://www.gstatic.com/identity/accountsettingsui/welcome_category_icon_privacy_36x36_22b35ad8ff3cc53918636eee58df0058.png";
                }
                String G_email = account.getEmail();
                G_ThirdPartyId = account.getId();


                Log.e(TAG,"GooldId:"+G_ThirdPartyId);

                try {
                    StringBuilder hex2 = new StringBuilder();
                    long ts = (new Date()).getTime()/1000;
                    String pre_sign = String.format(Locale.TAIWAN,"%sx1x%sx%sx%s=%d%s",G_ThirdPartyId,G_Game,"null",getUniqueID(_loginActivity),ts,G_email);
                    byte[] bSign = MessageDigest.getInstance("md5").digest(pre_sign.getBytes("utf-8"));
                    for (int j = 0; j < bSign.length; j++) {
                        hex2.append(String.format("%02X", bSign[j]));
                    }
                    String info = String.format(Locale.TAIWAN,"G_ACC=%s&G_PWD=%s&G_Game=%s&G_Device=1&G_unique=%s&ts=%d&hash=%s&email=%s&pic=%s",
                            G_ThirdPartyId,"null",G_Game, getUniqueID(_loginActivity), ts, hex2.toString().substring(3, 13), URLEncoder.encode(G_email, "utf-8"), URLEncoder.encode(UserPic,"utf-8"));

                    GFUtil.makeRequestToServer(mHandler, googleUrl, info, 4);

                }catch (Exception ex){
                    Log.e("G+",ex.toString());

                    google_btn.setEnabled(true);
                    potbar.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                dismissProgress();
                showToast(ex.toString());

                google_btn.setEnabled(true);

                potbar.setVisibility(View.GONE);
            }


        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.

            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            google_btn.setEnabled(true);

            potbar.setVisibility(View.GONE);
        }
    }

    /**
     * Saves or refreshes the session row keyed by game id, game and account way, and mirrors the
     * way, token and id into the statics. A new key inserts every column, while an existing key
     * updates only Logtime and UserPic.
     */
    public static void insertAcceptToken(Activity activity, long sid ,String g_acc,String _acc,String _gameId,String _game,int _accWay,String _pwd ,String _userPic,String _G_ThirdPartyId) {

        _AccWay = _accWay;
        G_AcceptToken = _acc;
        UserGameId = _gameId;

        SQLiteDatabase dba = new SQLObj(activity).getWritableDatabase();
        // The account way is bound as decimal text, so 3 becomes "3", in both this lookup and the
        // update below.
        Cursor cursor = dba.rawQuery("select * from game_login where G_GameId=? and G_Game=? and G_AccWay=?", new String[]{_gameId,_game, String.format(Locale.TAIWAN,"%d",_accWay)});
        // This format sorts as text in time order, which lets getAlreadyLoginInfo find the latest
        // row with order by Logtime.
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        Date curdate = new Date();

        ContentValues insert_value = new ContentValues();
        if(cursor.getCount() <= 0) {
            cursor.close();

            insert_value.put("G_SID", sid);
            insert_value.put("G_ACC", g_acc);
            insert_value.put("G_AcceptToken", G_AcceptToken);
            insert_value.put("G_GameId", _gameId);
            insert_value.put("G_AccWay", _AccWay);
            insert_value.put("G_Game", _game);
            insert_value.put("G_PWD", _pwd);
            insert_value.put("UserPic", _userPic);
            insert_value.put("G_ThirdPartyId", _G_ThirdPartyId);

            insert_value.put("Logtime", sFormat.format(curdate));
            dba.insert("game_login", "", insert_value);
            dba.close();
        }
        else{
            cursor.close();
            insert_value.put("Logtime", sFormat.format(curdate));
            insert_value.put("UserPic", _userPic);
            dba.update("game_login",insert_value,"G_GameId=? AND G_Game=? AND G_AccWay=?",new String[]{_gameId,_game, String.format(Locale.TAIWAN,"%d",_accWay)});
            dba.close();
        }
    }
    /**
     * Reads this game's auto-login switch: any nonzero value means on, and when there are several
     * rows the last one read wins. With no row, bAutoLogin keeps its current value, true by
     * default.
     */
    private void getAutoLoginSwitch() {

        SQLiteDatabase dba = new SQLObj(this).getWritableDatabase();
        Cursor cursor = dba.rawQuery("select _AutoLogin from auto_login where _G_Game=?",
                new String[]{G_Game});
        int cursor_count = cursor.getCount();
        if (cursor_count <= 0) {
            cursor.close();
            dba.close();
        }
        else{
            cursor.moveToFirst();
            for(int i=0;i<cursor_count;i++) {
                bAutoLogin = cursor.getInt(0) != 0;
                cursor.moveToNext();
            }
        }
        cursor.close();
        dba.close();

    }

    /**
     * Loads the most recent session for this game into the statics and returns its token, or null
     * when none is saved; with limit 1 the loop runs only once.
     */
    private String getAlreadyLoginInfo() {

        SQLiteDatabase dba = new SQLObj(this).getWritableDatabase();
        Cursor cursor = dba.rawQuery("select G_AcceptToken,G_AccWay,G_GameId,G_ACC,G_PWD,UserPic,G_ThirdPartyId from game_login where G_Game=? order by Logtime desc limit 1",
                new String[]{G_Game});
        int cursor_count = cursor.getCount();
        if (cursor_count <= 0) {
            cursor.close();
            dba.close();
            return null;
        }
        else{
            cursor.moveToFirst();
            for(int i=0;i<cursor_count;i++) {
                G_AcceptToken = cursor.getString(0);
                _AccWay = cursor.getInt(1);
                UserGameId = cursor.getString(2);
                G_ACC = cursor.getString(3);
                G_PWD = cursor.getString(4);
                UserPic = cursor.getString(5);
                G_ThirdPartyId = cursor.getString(6);
                cursor.moveToNext();
            }
            cursor.close();
            dba.close();
            return G_AcceptToken;
        }
    }
}
