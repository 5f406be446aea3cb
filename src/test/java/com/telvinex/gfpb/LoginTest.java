/*
 * Walks the login flows the game starts through Launcher: the licence screen, quick, Google,
 * Facebook and existing-account login, automatic login with a stored token, re-login, logout and
 * the version switch that asks for storage. Each test opens the activity the previous step
 * started, drives its views by resource name, answers sign-in activities with receiveResult, and
 * uses await wherever the reply comes from the server's thread. Outcomes are read from messages to
 * the game object, the server's posts and accounts, the app's SQLite tables, toasts, result codes
 * and LoginActivity statics.
 */
package com.telvinex.gfpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInActivity;

import gameserver.GameServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends GameTest {

    /**
     * Builds the exact LoginCallback message expected for an account; tests compare whole strings,
     * so the field order must match what the app sends.
     */
    private String loginCallback(GameServer.Account account) {
        return "GFGameObject.LoginCallback({\"G_GameId\":\"" + account.gameId + "\",\"G_AcceptToken\":\"" + account.token + "\"})";
    }

    /**
     * Counts the rows a query returns from the app's own database through SQLObj, and closes the
     * cursor and the database after each call.
     */
    private int count(String sql, String... args) {
        SQLiteDatabase db = new SQLObj(game).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        int n = cursor.getCount();
        cursor.close();
        db.close();
        return n;
    }

    @Test
    public void licenceNeedsBothBoxesThenLoginOpens() throws Exception {
        // No licenseread row exists yet, so Login opens LicenceActivity rather than the login
        // screen.
        Launcher.Login(game);
        LicenceActivity licence = GameTest.<LicenceActivity>open(started(game)).get();
        // Takes the colour behind check01 from its parent's background and requires each box's
        // text colour to differ from it, so the labels stay readable; the cast assumes a
        // ColorDrawable background.
        int page = ((ColorDrawable) ((View) view(licence, "check01").getParent()).getBackground()).getColor();
        for (String box : new String[]{"check01", "check02"}) {
            assertNotEquals(box + " reads on the page", page, ((CheckBox) view(licence, box)).getCurrentTextColor());
        }

        // With no box ticked, the toast asks for the first document; with only check01 ticked, it
        // asks for the second, and no row is written while the screen stays open.
        click(licence, "button1");
        assertEquals("請閱讀完會員服務條款後,勾選同意", ShadowToast.getTextOfLatestToast());
        ((CheckBox) view(licence, "check01")).setChecked(true);
        click(licence, "button1");
        assertEquals("請閱讀完隱私權政策後,勾選同意", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select * from licenseread"));
        assertFalse(licence.isFinishing());

        ((CheckBox) view(licence, "check02")).setChecked(true);
        click(licence, "button1");
        assertTrue(licence.isFinishing());
        // With both boxes ticked, the screen closes and exactly one licenseread row is stored for
        // game PB.
        assertEquals(1, count("select * from licenseread where _G_Game=?", "PB"));

        // The login screen starts after a delay, so the looper runs one second ahead; it must be
        // started for a result with RQ_STARTDAEMON.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(Launcher.RQ_STARTDAEMON, login.requestCode);
        // The same intent also appears as a plain started activity, and the next call returns
        // null, so the login screen was started only once.
        assertEquals(login.intent, started(game));
        assertNull("the login screen opens once", started(game));
    }

    @Test
    public void quickLoginStoresTheTokenAndSavesTheAccountPicture() throws Exception {
        // Granting storage lets the picture screen write into the public Pictures directory.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = openLogin().get();
        click(login, "button_quick");
        await(login::isFinishing);

        GameServer.Account account = server.accounts().get(0);
        assertTrue(unity().contains(loginCallback(account)));
        // One game_login row with this token, game id and G_AccWay 0 marks a guest, which
        // getAccountGuestOrNot then reports.
        assertEquals(1, count("select * from game_login where G_AcceptToken=? and G_GameId=? and G_AccWay=0", account.token, account.gameId));
        assertTrue(Launcher.getAccountGuestOrNot(game));

        // The picture screen is started with the new account's acc and pwd; opening it saves
        // PB_<acc>.png, which must be non-empty.
        Intent photo = started(login);
        assertEquals(account.acc, photo.getStringExtra("G_ACC"));
        assertEquals(account.pwd, photo.getStringExtra("G_PWD"));
        open(photo);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PB_" + account.acc + ".png");
        assertTrue(saved.length() > 0);
    }

    @Test
    public void googleLoginRegistersTheAccountOrIsCancelled() throws Exception {
        LoginActivity login = openLogin().get();
        click(login, "button_login_google");
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());

        // A cancelled sign-in re-enables the button and hides the progress bar, so the player can
        // try again.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(view(login, "button_login_google").isEnabled());
        assertEquals(View.GONE, view(login, "progressBar1").getVisibility());

        click(login, "button_login_google");
        signIn = shadowOf(login).getNextStartedActivityForResult();
        // The id extra is posted as G_ACC and the email extra as email.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", "g-1001")
                .putExtra("email", "player+1@example.com").putExtra("displayName", "Player").putExtra("photoUrl", "https://example.com/a/photo.jpg"));
        await(login::isFinishing);

        assertEquals("g-1001", server.posts("Google_regist").get(0).get("G_ACC"));
        assertEquals("player+1@example.com", server.posts("Google_regist").get(0).get("email"));
        assertTrue(unity().contains(loginCallback(server.accounts().get(0))));
        // _AccWay records the way of login: 3 after Google here, 2 after Facebook in the next
        // test.
        assertEquals(3, LoginActivity._AccWay);
    }

    @Test
    public void facebookLoginRegistersTheAccountOrIsCancelled() throws Exception {
        LoginActivity login = openLogin().get();
        click(login, "button_login_fb");
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), signIn.intent.getComponent().getClassName());

        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // A Facebook cancel also shows a toast, unlike the Google cancel above.
        assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());
        assertTrue(view(login, "button_login_fb").isEnabled());
        assertEquals(View.GONE, view(login, "progressBar1").getVisibility());

        click(login, "button_login_fb");
        signIn = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", "fb-2002").putExtra("email", "fb+1@example.com"));
        await(login::isFinishing);

        assertEquals("fb+1@example.com", server.posts("Facebook_regist").get(0).get("email"));
        assertTrue(unity().contains(loginCallback(server.accounts().get(0))));
        assertEquals(2, LoginActivity._AccWay);
    }

    @Test
    public void existingAccountLogsInAndBothScreensClose() throws Exception {
        // The account exists on the server first; ExistsActivity comes from the login screen's
        // for-result request.
        GameServer.Account account = server.addAccount("player1", "secret");
        LoginActivity login = openLogin().get();
        click(login, "button_login_exist");
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        ExistsActivity exists = GameTest.<ExistsActivity>open(request.intent).get();

        // Empty fields are refused with a toast before any Login post is sent.
        click(exists, "button_login");
        assertEquals("請輸入帳號及密碼", ShadowToast.getTextOfLatestToast());
        assertTrue(server.posts("Login").isEmpty());

        ((EditText) view(exists, "account")).setText("player1");
        ((EditText) view(exists, "password")).setText("wrong");
        // A wrong password waits for the refusal toast, then leaves the button enabled and the
        // screen open for another try.
        click(exists, "button_login");
        await(() -> "帳號或密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(exists, "button_login").isEnabled());
        assertFalse(exists.isFinishing());

        ((EditText) view(exists, "password")).setText("secret");
        click(exists, "button_login");
        await(exists::isFinishing);
        // Success finishes ExistsActivity with code 1; passing that code back to the login screen
        // makes it finish with 1 as well, so both screens close.
        assertEquals(1, shadowOf(exists).getResultCode());
        assertTrue(unity().contains(loginCallback(account)));

        shadowOf(login).receiveResult(request.intent, 1, null);
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void autoLoginUsesTheStoredTokenAfterThreeSeconds() throws Exception {
        // quickLogin stores a token, so the next login screen shows the stored game id in text01
        // and logs in by itself after three seconds of looper time.
        GameServer.Account account = quickLogin();
        LoginActivity login = openLogin().get();
        assertEquals(account.gameId + " 登入中", ((TextView) view(login, "text01")).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(login::isFinishing);
        // A single LoginAcceptToken post shows that the stored token was used once.
        assertEquals(1, server.posts("LoginAcceptToken").size());
        assertTrue(unity().contains(loginCallback(account)));
        ImageView circle = view(login, "circle");
        // The rotation is read after one pending step and again 200 ms later; equal values show
        // the turning stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the turn already posted
        float turned = circle.getRotation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("the closed screen stops turning", turned, circle.getRotation(), 0);
    }

    @Test
    public void autoLoginSwitchAccountOrUnknownToken() throws Exception {
        // Stores a token the server has never issued, so automatic login with it must fail.
        LoginActivity.insertAcceptToken(game, 99, "old", "unknown-token", "99999999", "PB", 0, "pwd", "", "old");
        LoginActivity login = openLogin().get();
        // btn01 closes the screen and starts a new login screen; four seconds pass with no token
        // post, so automatic login was dropped.
        click(login, "btn01");
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(login).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(server.posts("LoginAcceptToken").isEmpty());

        // Cleared so that the next screen tries automatic login again.
        LoginActivity.bAutoLoginQuit = false;
        LoginActivity autoLogin = openLogin().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(autoLogin::isFinishing);
        // The unknown token ends in a failure toast and result code -98.
        assertEquals("自動登入失敗,請重新登入", ShadowToast.getTextOfLatestToast());
        assertEquals(-98, shadowOf(autoLogin).getResultCode());
    }

    @Test
    public void reLoginShowsTheButtonsAndBackOrLeavingCloses() throws Exception {
        // After a login, reLogin opens a screen with the login buttons; back sends
        // LoginCancelCallback, and pausing finishes the screen with -99.
        quickLogin();
        Launcher.reLogin(game);
        ActivityController<LoginActivity> controller = open(started(game));
        assertNotNull(view(controller.get(), "button_quick"));
        controller.get().onBackPressed();
        assertTrue(unity().contains("GFGameObject.LoginCancelCallback(cancel)"));

        Launcher.reLogin(game);
        controller = open(started(game));
        controller.pause();
        assertTrue(controller.get().isFinishing());
        assertEquals(-99, shadowOf(controller.get()).getResultCode());

        // With the device made non-interactive, the same pause gives -97 instead.
        shadowOf((PowerManager) game.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        Launcher.reLogin(game);
        controller = open(started(game));
        controller.pause();
        assertEquals(-97, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void logoutClearsTheSessionAndTheButton() throws Exception {
        quickLogin();
        // InitBtn attaches the floating button; Logout must clear the token, the game id and
        // bOpenupPopWindowed, and detach the button.
        Launcher.InitBtn(game);
        FloatWindowActivity button = Launcher.popWindow;
        assertNotNull(button.getParent());

        Launcher.Logout(game);
        assertNull(LoginActivity.G_AcceptToken);
        assertNull(LoginActivity.UserGameId);
        assertNull(button.getParent());
        assertFalse(LoginActivity.bOpenupPopWindowed);
        assertTrue(unity().contains("GFGameObject.LogoutCallback(success)"));
    }

    @Test
    public void versionSwitchAsksForStorageWhenMissing() {
        // Without storage permission, this leaves G_MYCARD_VERSION false and shows a dialog whose
        // positive button requests WRITE_EXTERNAL_STORAGE with
        // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
        Launcher.Initialgoogleversion(game);
        assertFalse(LoginActivity.G_MYCARD_VERSION);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(Launcher.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // reset clears the earlier dialog, so a null latest dialog afterwards proves that none was
        // shown once the permission was granted.
        ShadowAlertDialog.reset();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Launcher.Initialmycardversion(game);
        assertTrue(LoginActivity.G_MYCARD_VERSION);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
