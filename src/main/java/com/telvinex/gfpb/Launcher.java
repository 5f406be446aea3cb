/*
 * Static entry points, each taking the calling Activity, that start the SDK's screens, send server
 * reports and log analytics. Shared login state lives in static fields of LoginActivity.
 * Initialgoogleversion and Initialmycardversion set the G_MYCARD_VERSION switch that both billing
 * methods check. BillingConfig stores the server and role ids, and Logout clears the account
 * fields. UI work is posted with runOnUiThread, BillingConfig's HTTP call runs on a new thread,
 * and getUserProfilepic blocks its caller on the network. Purchases and events go both to the
 * Kochava Tracker and, as form-encoded strings, to URLs held in LoginActivity.
 */
package com.telvinex.gfpb;

import EvneLia.DataMessage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.FrameLayout;

import com.kochava.base.Tracker;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Launcher
{
    private static final String TAG = "Launcher";

    private int reStartLoginUI;


    public Launcher()
    {
        reStartLoginUI = 0;
    }

    /**
     * Holds the floating window added by InitBtn. Logout sets it back to null.
     */
    public static FloatWindowActivity popWindow = null;

    /**
     * Request code for the LoginActivity screens, so the caller's onActivityResult can recognise
     * their results.
     */
    public static final int RQ_STARTDAEMON = 39911;

    /**
     * Returns true when the licenseread table has at least one row for the current
     * LoginActivity.G_Game. Only the row count matters, so the ordering has no effect. The
     * database is opened and closed on every call, and Login polls this every 500 ms.
     */
    private static boolean getReadedLicense(final Activity activity)
    {

        SQLObj dHelper = new SQLObj(activity);
        SQLiteDatabase db =dHelper.getWritableDatabase();
        Cursor list = db.rawQuery("select _ID from licenseread where _G_Game=? order by _Logtime desc",new String[]{LoginActivity.G_Game});
        int cursorCount = list.getCount();
        list.close();
        db.close();
        if (cursorCount <= 0)
        {
            return false;
        }
        return true;
    }

    public static void reLogin(final Activity activity)
    {
        /*
         * 重新登入
         */
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Log.e("G+", String.format("==> %d", rotation));
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("extra", "login");
                // The relogin extra is what distinguishes this entry from Login, which otherwise
                // sends the same extras.
                intent.putExtra("relogin", "true");
                intent.putExtra("orientation",rotation);
                activity.startActivityForResult(intent, Launcher.RQ_STARTDAEMON);
            }
        });

    }

    public static void Login(final Activity activity)
    {

        /*
        * 登入
        */
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Log.e("G+", String.format("==> %d", rotation));
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // When the license is unread, LicenceActivity opens first and the login screen
                // waits for its row to appear.
                if ( !getReadedLicense(activity))
                {
                    Intent intent = new Intent(activity, LicenceActivity.class);
                    activity.startActivity(intent);

                    // 每 500ms 檢查一次，條款已讀後才開啟登入畫面
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if (getReadedLicense(activity))
                            {
                                Intent intent = new Intent(activity, LoginActivity.class);
                                intent.putExtra("extra", "login");
                                intent.putExtra("orientation", rotation);
                                activity.startActivityForResult(intent, Launcher.RQ_STARTDAEMON);
                            }  else{
                                new Handler().postDelayed(this, 500);
                            }
                        }
                    }, 500);
                }  else
                {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("extra", "login");
                    intent.putExtra("orientation", rotation);
                    activity.startActivityForResult(intent, Launcher.RQ_STARTDAEMON);
                }

            }
        });

    }



    public static void Initialgoogleversion(final Activity activity)
    {
        /*
          * switch 遊戲內版本
         */
        LoginActivity.G_MYCARD_VERSION = false;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The explanation dialog appears only when the permission is missing. It cannot be
                // cancelled, so the user must press the button that requests the permission with
                // code 25. The answer arrives in the activity's onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle("提醒")
                            .setMessage("許可權要求:\n為了更好的遊戲體驗，請您開啟以下許可權:\n" +
                                    "啟動讀寫文件權限:\n" +
                                    "1.遊戲內容更新，需要該權限來啟動讀取更新資源。\n" +
                                    "2.快速登入會產生一組帳號密碼於圖片內，需要該權限。")
                            .setCancelable(false)
                            .setPositiveButton("好，我瞭解了!", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }


    /**
     * Request code passed with the storage-permission request by both version initialisers.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 25;
    public static void Initialmycardversion(final Activity activity)
    {

        /*
          * switch 遊戲內版本
         */
        LoginActivity.G_MYCARD_VERSION = true;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle("提醒")
                            .setMessage("許可權要求:\n為了更好的遊戲體驗，請您開啟以下許可權:\n" +
                                    "啟動讀寫文件權限:\n" +
                                    "1.遊戲內容更新，需要該權限來啟動讀取更新資源。\n" +
                                    "2.快速登入會產生一組帳號密碼於圖片內，需要該權限。")
                            .setCancelable(false)
                            .setPositiveButton("好，我瞭解了!", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    public static void BillingConfig(final Activity activity, String serverid, String roleid, String rolename)
    {
        /*
         * 認知支付 config
         */
        LoginActivity.serverid = serverid;
        LoginActivity.roleid = roleid;
        LoginActivity.rolename = rolename;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Only the role id and role name are URL-encoded. The game code, token and
                    // server id are inserted as they are.
                    String content = String.format(Locale.TAIWAN, "G_Game=%s&G_AcceptToken=%s&G_serverid=%s&G_RoleId=%s&G_RoleName=%s",
                            LoginActivity.G_Game,
                            LoginActivity.G_AcceptToken,
                            LoginActivity.serverid,
                            URLEncoder.encode(LoginActivity.roleid, "utf-8"),
                            URLEncoder.encode(LoginActivity.rolename, "utf-8"));

                    URL url = new URL(LoginActivity.billingConfigUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Accept-Charset", "UTF-8");
                    connection.setRequestProperty("contentType", "UTF-8");
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.connect();

                    //寫出請求內容
                    OutputStream out = connection.getOutputStream();
                    // The body is written as UTF-8 form data.
                    out.write(content.getBytes("utf-8"));

                    // On HTTP 200 the whole response is read and only logged; nothing is returned
                    // to the caller. Other codes and any exception are logged, and the request is
                    // not retried.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        BufferedReader bd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String tempStr;
                        while ((tempStr = bd.readLine()) != null)
                        {
                            sb.append(tempStr);
                        }
                        bd.close();
                        connection.disconnect();
                        String result = sb.toString();
                        Log.e(TAG, "BillingConf: " + result);

                    } else
                    {
                        Log.e(TAG, String.format("BillingConf: %d", connection.getResponseCode()));
                        connection.disconnect();
                    }

                } catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                }
            }
        }).start();

    }

    public static void Billingdirectpay(final Activity activity, final String paykind, final String serverid, final String facextra)
    {

        /*
          * billing
         */
        if ( !LoginActivity.G_MYCARD_VERSION )
        {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The extra data and server id are left in static fields for BillingActivity to
                // read. The direct flag and the pay kind are passed in the intent.
                LoginActivity.facextra = facextra;
                LoginActivity.serverid = serverid ;
                Intent intent = new Intent(activity, BillingActivity.class);
                intent.putExtra("kind", paykind);
                intent.putExtra("direct", true);
                activity.startActivity(intent);
            }
        });
    }

    public static void Billing(final Activity activity)
    {
        /*
        * billing
        */
        if ( !LoginActivity.G_MYCARD_VERSION )
        {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The extra data is cleared so this pay-kind menu flow does not reuse a value left
                // by Billingdirectpay.
                LoginActivity.facextra = "";
                Intent intent = new Intent(activity, MycardpaykindActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    public static void copyToClipboard(Activity activity, String text)
    {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("simple text", text);
        clipboard.setPrimaryClip(clip);
    }

    public static void InitBtn(final Activity activity)
    {

        // Skipped while LoginActivity marks the pop window as already opened.
        if (LoginActivity.bOpenupPopWindowed == true)
            return;

        Log.d("G+", "init btn");
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A full-screen transparent FloatWindowActivity is laid over the activity's
                // content.
                popWindow = new FloatWindowActivity(activity);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                popWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));//for show mask
                activity.addContentView(popWindow, lp);
            }
        });
    }


    public static void Logout(final Activity activity)
    {
        /*
         * 登出
         */

        LoginActivity.G_ACC = null;
        LoginActivity.G_PWD = null;
        LoginActivity.G_Platform_token = null;
        LoginActivity.facextra = null;
        LoginActivity.G_AcceptToken = null;
        LoginActivity.serverid = "";
        LoginActivity._AccWay = 0;
        LoginActivity.UserGameId = null;
        LoginActivity.G_ThirdPartyId="";
        LoginActivity.UserPic="";

        // 通知浮動視窗已登出
        DataMessage dataMessage = new DataMessage();
        // The tag sends the message to FloatWindowActivity observers.
        dataMessage.setTag("FloatWindowActivity");
        dataMessage.setData(3);
        ObservableObject.getInstance().updateValue(dataMessage);

        // Dropping the static reference lets the window be collected.
        popWindow = null;
        System.gc(); // 强制调用gc方法

        // Unity is told last, after the SDK state is cleared and the window has been notified.
        UnityPlayer.UnitySendMessage("GFGameObject", "LogoutCallback", "success");
    }

    public static void showFacebookShareLink(final Activity activity, final String share_url)
    {
        /*
         * show FB
         */
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(activity, FacebookShareActivity.class);
                intent.putExtra("share_url", share_url);
                intent.putExtra("mode", "Link");
                activity.startActivity(intent);

            }
        });
    }

    public static void showFacebookSharePhotos(final Activity activity, final String[] img_url)
    {
        /*
         * show FB
         */
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(activity, FacebookShareActivity.class);

                // The array is copied into an ArrayList so the extra is stored as a serializable
                // list.
                List<String> list = new ArrayList<String>();
                for(String img : img_url)
                {
                    list.add(img);
                }
                intent.putExtra("img_url", (ArrayList)list);
                intent.putExtra("mode", "Photos");
                activity.startActivity(intent);

            }
        });

    }

    public static void showFacebookSharePhoto(final Activity activity, final byte[] img)
    {
        /*
         * show FB
         */
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(activity, FacebookShareActivity.class);
                // The raw bytes go under the same img_url key used by the Photos mode; the mode
                // extra tells FacebookShareActivity which type to read.
                intent.putExtra("img_url", img);
                intent.putExtra("mode", "Photo");
                activity.startActivity(intent);

            }
        });
    }

    public static void setcdkeyResponse(final Activity activity,final String cdkey,final int retcode,final String message)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String content = null;
                try
                {
                    // cdkey, message and token are URL-encoded and the game code is not. If any
                    // argument is null, encode throws, the error is logged and no request is made.
                    content = String.format(Locale.TAIWAN, "cdkey=%s&ret=%d&message=%s&token=%s&Game=%s",
                            URLEncoder.encode(cdkey, "utf-8"),
                            retcode,
                            URLEncoder.encode(message, "utf-8"),
                            URLEncoder.encode(LoginActivity.G_Platform_token, "utf-8"),
                            LoginActivity.G_Game);
                    GFUtil.makeRequestToServer(null, LoginActivity.packageUrl, content, 1);
                } catch (Exception e)
                {
                    Log.d("Launcher", e.toString());
                }
            }
        });
    }

    public static boolean getAccountGuestOrNot(final Activity activity)
    {
        // 0 is the account-way value Logout restores, read here as a guest account.
        return (LoginActivity._AccWay == 0);

    }

    public static void sendPurchase(final Activity activity, String product_id, String currency, float price)
    {
        // The Tracker event is sent before the server report, so it goes out even when building
        // the report fails.
        Tracker.Event event = new Tracker.Event(Tracker.EVENT_TYPE_PURCHASE)
                .setName(product_id)
                .setCurrency(currency)
                .setPrice(price);
        Tracker.sendEvent(event);
        try
        {
            // In this overload G_Id and G_detail are empty; the receipt overload fills them with
            // receipt and signature. The amount is always 1. Price is printed with %f, so 4.99
            // becomes "4.990000".
            String content = String.format(Locale.TAIWAN,"G_unique=%s&G_GameId=%s&G_Game=%s&G_AcceptToken=%s&G_Device=1&G_Id=%s&G_name=%s&G_detail=%s&G_money_kind=%s&G_amount=%d&G_money=%f",
                    LoginActivity.getUniqueID(activity),
                    LoginActivity.UserGameId,
                    LoginActivity.G_Game,
                    URLEncoder.encode(LoginActivity.G_AcceptToken, "utf-8"),
                    URLEncoder.encode("", "utf-8"),
                    URLEncoder.encode(product_id, "utf-8"),
                    URLEncoder.encode("", "utf-8"),
                    URLEncoder.encode(currency, "utf-8"),
                    1,
                    price);

            // The regex masks everything after G_AcceptToken= up to the next '&', so the token
            // never reaches the log.
            Log.e("G+revenue", content.replaceAll("G_AcceptToken=[^&]*", "G_AcceptToken=***"));
            GFUtil.makeRequestToServer(null, LoginActivity.RevenueUrl, content, 100);
        } catch (Exception e)
        {
            Log.e("G+", e.toString());
        }
    }

    public static void sendPurchase(final Activity activity, String product_id, String currency, float price, String receipt, String signature)
    {
        /*
        setGooglePlayReceipt(String receipt, String signature)
         */
        Tracker.Event event = new Tracker.Event(Tracker.EVENT_TYPE_PURCHASE)
                .setName(product_id)
                .setCurrency(currency)
                .setGooglePlayReceipt(receipt, signature)
                .setPrice(price);
        Tracker.sendEvent(event);
        try
        {
            String content = String.format(Locale.TAIWAN,"G_unique=%s&G_GameId=%s&G_Game=%s&G_AcceptToken=%s&G_Device=1&G_Id=%s&G_name=%s&G_detail=%s&G_money_kind=%s&G_amount=%d&G_money=%f",
                    LoginActivity.getUniqueID(activity),
                    LoginActivity.UserGameId,
                    LoginActivity.G_Game,
                    URLEncoder.encode(LoginActivity.G_AcceptToken, "utf-8"),
                    URLEncoder.encode(receipt, "utf-8"),
                    URLEncoder.encode(product_id, "utf-8"),
                    URLEncoder.encode(signature, "utf-8"),
                    URLEncoder.encode(currency, "utf-8"),
                    1,
                    price);

            Log.e("G+revenue", content.replaceAll("G_AcceptToken=[^&]*", "G_AcceptToken=***"));
            GFUtil.makeRequestToServer(null, LoginActivity.RevenueUrl, content, 100);
        } catch (Exception e)
        {
            Log.e("G+", e.toString());
        }
    }

    public static void sendEvent(final Activity activity, String eventname , final String [] keys, final String [] values)
    {
        // Keys and values are paired by index. This loop sits outside the try, so a values array
        // shorter than keys throws to the caller.
        Tracker.Event event = new Tracker.Event(eventname);
        for(int i=0; i < keys.length; i++)
        {
            event.addCustom(keys[i], values[i]);
        }

        Tracker.sendEvent(event);
        try
        {
            // The trailing '&' lets the pairs be appended directly. With no keys, the content ends
            // in '&'.
            String content = String.format("G_unique=%s&G_GameId=%s&G_Game=%s&G_AcceptToken=%s&G_Device=1&name=%s&",
                    LoginActivity.getUniqueID(activity),
                    LoginActivity.UserGameId,
                    LoginActivity.G_Game,
                    URLEncoder.encode(LoginActivity.G_AcceptToken, "utf-8"),
                    URLEncoder.encode(eventname, "utf-8")
                    );

            for(int i=0; i < keys.length; i++)
            {
                // Each pair adds repeated key= and value= parameters, e.g. keys {"lv"} and values
                // {"5"} give "...&name=x&key=lv&value=5".
                content += String.format("key=%s&value=%s",
                        URLEncoder.encode(keys[i], "utf-8"),
                        URLEncoder.encode(values[i], "utf-8"));
                if(i != keys.length -1)
                    content += "&";
            }


            Log.e("G+event", content.replaceAll("G_AcceptToken=[^&]*", "G_AcceptToken=***"));
            GFUtil.makeRequestToServer(null, LoginActivity.EventUrl2, content, 100);
        } catch (Exception e)
        {
            Log.e("G+", e.toString());
        }

    }

    public static String getUserProfilepic(final Activity activity, String gameId)
    {

        String str = "";
        try
        {
            URL url = new URL(LoginActivity.profilepicUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The request runs on the caller's thread, which waits up to 3 s to connect and 10 s
            // to read.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            // Seconds since the epoch, sent as ts and also mixed into the hash.
            long ts = (new Date()).getTime() / 1000; //获取当前的时间戳（秒）
            // The hash input joins game id, game code and seconds; gameId "A", game "G" and ts 100
            // give "A+Gx100".
            String hash_str = String.format(Locale.TAIWAN, "%s+%sx%d",gameId, LoginActivity.G_Game, ts);
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] bytes = md.digest(hash_str.getBytes("utf-8"));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++)
                builder.append(String.format("%02X", bytes[i]));

            // Only ten characters of the 32-character upper-case MD5 hex are sent, those at
            // indices 3 through 12. The gameId is inserted without URL encoding.
            String content = String.format(Locale.TAIWAN, "GameId=%s&Game_Code=%s&hash=%s&ts=%d",gameId, LoginActivity.G_Game, builder.toString().substring(3, 13), ts);

            OutputStream out = connection.getOutputStream();
            out.write(content.getBytes("utf-8"));

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                BufferedReader bd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                StringBuilder sb = new StringBuilder();
                String tempStr;
                while ((tempStr = bd.readLine()) != null)
                {
                    sb.append(tempStr);
                }
                bd.close();
                JSONObject json = new JSONObject(sb.toString());
                connection.disconnect();
                // Message is returned only when Code is 1. Any other code, non-200 status, parse
                // error or exception makes the method return an empty string.
                int Code = json.getInt("Code");
                String Message = json.getString("Message");
                if ( Code == 1 )
                    str = Message;
                else
                {
                    Log.e("G+", Message);
                    str = "";
                }
            } else
            {
                Log.e("G+", connection.getResponseMessage());
                str = "";
            }
        } catch (Exception e)
        {
            Log.e("G+", e.toString());
            str = "";
        }

        return str;
    }
}
