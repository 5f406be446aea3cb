package com.telvinex.gfpb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.telvinex.addbattleleague.UnityPlayerActivity;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What every job's test starts from: the game-server stand-in on 127.0.0.1 with LoginActivity's
 * URL fields pointed at it, the app's statics as a fresh start leaves them, and the running game
 * activity that the game's scripts hand to Launcher.
 */
public abstract class GameTest {
    protected GameServer server;
    protected UnityPlayerActivity game;

    @Before
    public void startGame() throws Exception {
        // Started first, because every URL below is built from this server's address.
        server = GameServer.start();
        // These URL fields are statics that outlive a test, so each one is pointed at the local
        // server again before every test.
        LoginActivity.quickUrl = server.url("Account/Quick_regist");
        LoginActivity.loginUrl = server.url("Account/Login");
        LoginActivity.googleUrl = server.url("Account/Google_regist");
        LoginActivity.facebookUrl = server.url("Account/Facebook_regist");
        LoginActivity.logintokenUrl = server.url("Account/LoginAcceptToken");
        LoginActivity.billingConfigUrl = server.url("Account/BillingConfig");
        LoginActivity.billingKindUrl = server.url("Account/GetPointKind2");
        LoginActivity.billingPointUrl = server.url("mobileLicenseUrl/");
        LoginActivity.RevenueUrl = server.url("Account/Revenue");
        LoginActivity.EventUrl2 = server.url("Account/Event2");
        LoginActivity.packageUrl = server.url("api/PackResponse/func");
        LoginActivity.profilepicUrl = server.url("Account/GetProfilePic");
        LoginActivity.menuBarUrl = server.url("fbtn/{GAME}/{VERSION}/Dashboard.html");
        // Login state and flags are statics too. Without this reset, a token, an account way or an
        // auto-login flag left by an earlier test would carry into the next one.
        LoginActivity.G_AcceptToken = null;
        LoginActivity.UserGameId = null;
        LoginActivity._AccWay = 0;
        LoginActivity.G_MYCARD_VERSION = false;
        LoginActivity.bAutoLogin = true;
        LoginActivity.bAutoLoginQuit = false;
        LoginActivity.bOpenupPopWindowed = false;
        LoginActivity.facextra = "";
        FloatWindowActivity.bShowWebViewed = false;
        // Observers that activities registered in earlier tests would otherwise still be notified.
        ObservableObject.getInstance().deleteObservers();
        // Built last, so its setup already sees the reset statics.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Runs even when the test fails, so no server outlives its test.
        server.stop();
    }

    /** Runs the main looper until the condition holds; server replies come from other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms each, about 5 seconds, before giving up.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle delivers a reply that arrived during the final sleep before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The messages the game object got through UnityPlayer.UnitySendMessage. */
    protected static List<String> unity() {
        List<String> messages = new ArrayList<String>();
        // Only messages logged under tag "Unity" so far are returned, so call this after awaiting
        // the reply.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Creates and shows the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must be explicit. An intent
        // without one fails here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static <T extends View> T view(Activity activity, String id) {
        // Looks the id up by name. An unknown name gives 0, which matches no view.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    protected static void click(Activity activity, String id) {
        // performClick runs the listener even on a disabled view, so this check stops a test from
        // pressing a button a user could not.
        assertTrue(id + " is enabled", view(activity, id).isEnabled());
        view(activity, id).performClick();
        // Runs whatever the click posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The licence as LicenceActivity records it once both boxes are ticked. */
    protected void readLicence() {
        ContentValues values = new ContentValues();
        values.put("_G_Game", LoginActivity.G_Game);
        // The time is fixed; tests only rely on a row existing for the game.
        values.put("_Logtime", "2026-01-01 00:00:00");
        SQLiteDatabase db = new SQLObj(game).getWritableDatabase();
        db.insert("licenseread", "", values);
        db.close();
    }

    /** The game's Launcher.Login with the licence read: the login screen it opens, shown. */
    protected ActivityController<LoginActivity> openLogin() throws Exception {
        // With the licence row in place, Login skips LicenceActivity and opens the login screen
        // directly.
        readLicence();
        Launcher.Login(game);
        // Lets the start be recorded before started() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return open(started(game));
    }

    /** A quick (guest) login from the game's Launcher.Login; returns the account the server made. */
    protected GameServer.Account quickLogin() throws Exception {
        LoginActivity login = openLogin().get();
        click(login, "button_quick");
        await(() -> login.isFinishing());
        // Takes the picture screen's intent off the queue, so later started() calls see the next
        // one.
        started(login); // the account picture screen, not wanted here
        return server.accounts().get(server.accounts().size() - 1);
    }

    /** The next activity the given one started. */
    protected static Intent started(Activity activity) {
        // Each call removes the intent it returns, and gives null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
