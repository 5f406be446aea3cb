/*
 * Drives the game's Launcher calls and a few helpers from the running game activity, and checks
 * what each one leaves behind: messages to the game object, forms posted to the test server,
 * Tracker log lines, the clipboard and files. The share tests open the FacebookShareActivity the
 * game started, find the FacebookActivity it opened for a result, and answer it so that the screen
 * finishes and reports through FbshareCallback. Each test relies on the fresh server and reset
 * statics that GameTest sets up before it.
 */
package com.telvinex.gfpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.FacebookActivity;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: an unreadable photo gives no bitmap
public class LauncherCallsTest extends GameTest {

    /**
     * Encodes a blank 8 by 8 ARGB bitmap as PNG, so the share calls get bytes that decode to a
     * real image; the quality argument has no effect for lossless PNG.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The share screen the activity opened for a result, if any. */
    private static ShadowActivity.IntentForResult dialog(Activity activity) {
        // Drains the queue of activities started for a result and skips any that are not
        // FacebookActivity; each call uses up entries, and the result is null when the queue
        // empties without a match.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent().getClassName().equals(FacebookActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The share screen FacebookShareActivity opened, answered with the given result. */
    private FacebookShareActivity share(int resultCode, Intent result) throws Exception {
        // The explicit type argument lets the generic open() cast the class named in the game's
        // latest started intent, so that intent has to name FacebookShareActivity.
        FacebookShareActivity activity = GameTest.<FacebookShareActivity>open(started(game)).get();
        ShadowActivity.IntentForResult dialog = dialog(activity);
        // Delivers the result as if the share dialog had returned, which is what makes the screen
        // finish; a screen that opened no dialog leaves dialog null and fails here.
        shadowOf(activity).receiveResult(dialog.intent, resultCode, result);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void facebookSharesReportTheOutcome() throws Exception {
        // Covers three entry points and three outcomes: a link answered RESULT_OK with post_id
        // gives onSuccess with that id, a file path answered RESULT_CANCELED gives onCancel with
        // an empty PostId, and raw bytes answered with an error extra give onError carrying the
        // exception text.
        Launcher.showFacebookShareLink(game, "https://example.com/event");
        share(Activity.RESULT_OK, new Intent().putExtra("post_id", "post-77"));
        assertTrue(unity().contains("GFGameObject.FbshareCallback({\"status\":\"onSuccess\",\"PostId\":\"post-77\"})"));

        // Writes a real PNG to the cache directory, because showFacebookSharePhotos takes file
        // paths rather than bytes.
        File photo = new File(game.getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(png());
        out.close();
        Launcher.showFacebookSharePhotos(game, new String[]{photo.getPath()});
        share(Activity.RESULT_CANCELED, null);
        assertTrue(unity().contains("GFGameObject.FbshareCallback({\"status\":\"onCancel\",\"PostId\":\"\"})"));

        Launcher.showFacebookSharePhoto(game, png());
        share(Activity.RESULT_OK, new Intent().putExtra("error", "network down"));
        assertTrue(unity().contains("GFGameObject.FbshareCallback({\"status\":\"onError\",\"message\":\"com.facebook.FacebookException: network down\"})"));
    }

    @Test
    public void unreadablePhotoReportsAnErrorAndCloses() throws Exception {
        // Both calls are made before either screen opens, so started(game) returns them in order:
        // first the missing file, then three bytes that are not an image.
        Launcher.showFacebookSharePhotos(game, new String[]{new File(game.getCacheDir(), "missing.png").getPath()});
        Launcher.showFacebookSharePhoto(game, new byte[]{1, 2, 3});
        for (int i = 0; i < 2; i++) {
            FacebookShareActivity activity = GameTest.<FacebookShareActivity>open(started(game)).get();
            // No share dialog is opened; the screen finishes straight away instead.
            assertNull(dialog(activity));
            assertTrue(activity.isFinishing());
        }
        int errors = 0;
        for (String message : unity()) {
            if (message.startsWith("GFGameObject.FbshareCallback(")) {
                // Takes the text between the first '(' and the last character, which assumes the
                // message ends with ')', then parses it as JSON to read status.
                JSONObject reply = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
                assertEquals("onError", reply.getString("status"));
                errors++;
            }
        }
        // Exactly two callbacks means one error for each failed screen and no stray success or
        // cancel.
        assertEquals(2, errors);
    }

    @Test
    public void copyToClipboardPutsTheText() {
        // Non-ASCII text checks that the characters reach the primary clip unchanged.
        Launcher.copyToClipboard(game, "邀請碼 AB12");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀請碼 AB12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cdkeyResponseIsPostedWithThePlatformToken() throws Exception {
        // The form's token field must carry this static, so it is set before the call; the post
        // goes out on another thread, hence the await.
        LoginActivity.G_Platform_token = "platform-1";
        // The int 1 arrives as the string "1"; the form goes to packageUrl, whose path GameTest
        // ends in func.
        Launcher.setcdkeyResponse(game, "CD-1", 1, "領取成功");
        await(() -> server.posts("func").size() == 1);
        Map<String, String> form = server.posts("func").get(0);
        assertEquals("CD-1", form.get("cdkey"));
        assertEquals("1", form.get("ret"));
        assertEquals("領取成功", form.get("message"));
        assertEquals("platform-1", form.get("token"));
    }

    @Test
    public void purchasesAndEventsGoToTheTrackerAndTheServer() throws Exception {
        // A logged-in account is needed so that the revenue and event forms carry its token and
        // game id.
        GameServer.Account account = quickLogin();
        Launcher.sendPurchase(game, "gem100", "TWD", 150f);
        // The six-argument form adds a receipt and a signature; 690f is expected back as
        // "690.000000", with six decimals.
        Launcher.sendPurchase(game, "gem500", "TWD", 690f, "receipt-data", "signature-data");
        Launcher.sendEvent(game, "level_up", new String[]{"level", "class"}, new String[]{"10", "mage"});
        await(() -> server.posts("Revenue").size() == 2 && server.posts("Event2").size() == 1);

        Map<String, Map<String, String>> revenues = new HashMap<String, Map<String, String>>(); // posted from two threads, in either order
        for (Map<String, String> post : server.posts("Revenue")) {
            revenues.put(post.get("G_name"), post);
        }
        assertEquals(account.token, revenues.get("gem100").get("G_AcceptToken"));
        Map<String, String> revenue = revenues.get("gem500");
        assertEquals(account.token, revenue.get("G_AcceptToken"));
        assertEquals("gem500", revenue.get("G_name"));
        // The receipt is posted under G_Id.
        assertEquals("receipt-data", revenue.get("G_Id"));
        assertEquals("690.000000", revenue.get("G_money"));
        Map<String, String> event = server.posts("Event2").get(0);
        assertEquals(account.gameId, event.get("G_GameId"));
        assertEquals("level_up", event.get("name"));

        StringBuilder tracked = new StringBuilder();
        // Tracker calls are seen through the log under the Tracker tag; the lines are joined so
        // that each check can match a JSON fragment anywhere in them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            tracked.append(item.msg).append('\n');
        }
        assertTrue(tracked.toString().contains("\"name\":\"gem100\""));
        assertTrue(tracked.toString().contains("\"receipt\":\"receipt-data\""));
        assertTrue(tracked.toString().contains("\"level\":\"10\""));
    }

    @Test
    public void profilePictureFromTheServerOrEmpty() throws Exception {
        // A Facebook login comes first, so the server holds an account whose picture URL it can
        // return.
        LoginActivity login = openLogin().get();
        click(login, "button_login_fb");
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // Answering the sign-in with an id and an email completes the login; the id fb-3003 later
        // shows up in the picture URL.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", "fb-3003").putExtra("email", "fb@example.com"));
        await(login::isFinishing);

        String gameId = server.accounts().get(0).gameId;
        assertEquals("https://graph.facebook.com/fb-3003/picture?type=square", Launcher.getUserProfilepic(game, gameId));
        // An unknown game id gives an empty string, and so does a known id once the server is
        // stopped; the call answers synchronously, without an await.
        assertEquals("", Launcher.getUserProfilepic(game, "00000000"));
        server.stop();
        assertEquals("", Launcher.getUserProfilepic(game, gameId));
    }

    @Test
    public void fileDataReadsBackWithTheSameKey() {
        File dir = new File(game.getFilesDir(), "gf");
        // Save returns null on success; reading back needs the same key, the same empty third
        // argument and the same file name, and a name never saved reads as null.
        assertNull(GFUtil.FileDataSave(dir, "k3y-8byt", "", "account.dat", "player1:secret"));
        assertEquals("player1:secret", GFUtil.FileDataRead(dir, "k3y-8byt", "", "account.dat"));
        assertNull(GFUtil.FileDataRead(dir, "k3y-8byt", "", "other.dat"));
    }

    @Test
    public void ipAddressIsTheFirstNonLoopbackIpv4() throws Exception {
        String ip = BillingActivity.getIpAddressString();
        // The answer depends on the host's interfaces, so an empty string ends the test without
        // checks.
        if (ip.isEmpty()) {
            return;
        }
        InetAddress address = InetAddress.getByName(ip);
        assertFalse(address.isLoopbackAddress());
        // A four-byte address is IPv4; the loop then proves the address belongs to one of this
        // machine's interfaces.
        assertEquals(4, address.getAddress().length);
        boolean local = false;
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            local |= Collections.list(networkInterface.getInetAddresses()).contains(address);
        }
        assertTrue(local);
    }
}
