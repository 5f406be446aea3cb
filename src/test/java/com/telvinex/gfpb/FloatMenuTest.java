/*
 * Robolectric tests of the floating menu: the button window from Launcher.InitBtn, the
 * FloatWebActivity menu page and its JavaScript bridge, embedded pages, the page timeout, and SMS
 * codes passed to the page. The tests publish DataMessages on the shared ObservableObject, call
 * bridge methods from a separate thread, fake WebViewClient callbacks and build raw SMS PDUs. They
 * then run the main looper, so posted work has happened before each assertion.
 */
package com.telvinex.gfpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import EvneLia.DataMessage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest extends GameTest {

    /**
     * Returns the first WebView among the content frame's direct children, or null when there is
     * none.
     */
    private static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

    private static View button() {
        // The Button is the first child FloatWindowActivity adds to itself.
        return Launcher.popWindow.getChildAt(0);
    }

    private static void tell(String tag, Object data) {
        DataMessage message = new DataMessage();
        message.setTag(tag);
        message.setData(data);
        // notifyObservers calls each observer on this thread, and runOnUiThread runs at once on
        // the main thread, so the button has already changed when tell returns.
        ObservableObject.getInstance().updateValue(message);
    }

    /** A page script's call to the bridge, which comes on a thread of the WebView's own. */
    private static void fromPage(Runnable call) throws Exception {
        // A one-element array lets the lambda hand back any throwable, so a failure on the bridge
        // thread fails the test on the main thread.
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        assertNull(thrown[0]);
        // Work the bridge posted to the main looper runs here, before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logged in, the button over the game and a tap on it: the menu that opens. */
    private FloatWebActivity openMenu() throws Exception {
        quickLogin();
        Launcher.InitBtn(game);
        button().performClick();
        return GameTest.<FloatWebActivity>open(started(game)).get();
    }

    @Test
    public void buttonIsAddedOnceAndOpensTheMenuWithTheSession() throws Exception {
        GameServer.Account account = quickLogin();
        Launcher.InitBtn(game);
        FloatWindowActivity first = Launcher.popWindow;
        Launcher.InitBtn(game);
        // A second InitBtn keeps the existing window, and the content frame holds the game's own
        // view plus that one window.
        assertEquals(first, Launcher.popWindow);
        ViewGroup content = game.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());

        shadowOf(Looper.getMainLooper()).idle();
        button().performClick();
        assertTrue(FloatWindowActivity.bShowWebViewed);
        assertEquals(View.GONE, button().getVisibility());
        Intent menu = started(game);
        // The menu is told the button's height; hiding the button with GONE does not change that
        // height until the next layout.
        assertEquals(button().getHeight(), menu.getIntExtra("_btnh", -1));
        ActivityController<FloatWebActivity> menuScreen = open(menu);
        WebView page = webView(menuScreen.get());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, page.getSettings().getMixedContentMode());
        String url = shadowOf(page).getLastLoadedUrl();
        // The menu page URL carries the session token, the game PB, way 0 and the game id from the
        // quick login.
        assertTrue(url, url.startsWith(server.url("fbtn/PB/normal/Dashboard.html") + "?G_AcceptToken=" + account.token + "&G_Game=PB&G_Accway=0&G_GameId=" + account.gameId));

        int[] shows = {1, 5, 99};
        // Each of 1, 5 and 99 must show the button again after a 2 has hidden it.
        for (int what : shows) {
            tell("FloatWindowActivity", 2);
            assertEquals(View.GONE, button().getVisibility());
            tell("FloatWindowActivity", what);
            assertEquals(View.VISIBLE, button().getVisibility());
        }
        tell("FloatWindowActivity", 3);
        // Message 3 takes the window out of the content frame and clears bOpenupPopWindowed.
        assertEquals(1, content.getChildCount());
        assertFalse(LoginActivity.bOpenupPopWindowed);

        menuScreen.pause().stop().destroy();
        // A message for a menu that has been destroyed must not reload its page.
        tell("FloatWebActivity", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a closed menu reloads nothing", 0, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void pageBridgeClosesHidesAndLogsOut() throws Exception {
        FloatWebActivity web = openMenu();
        buttonWindowsInterface bridge = (buttonWindowsInterface) shadowOf(webView(web)).getJavascriptInterface("Android");
        fromPage(bridge::hideButton);
        assertTrue(web.isFinishing());
        assertEquals(View.GONE, button().getVisibility());
        fromPage(bridge::closeWindows);
        assertFalse(FloatWindowActivity.bShowWebViewed);
        assertEquals(View.VISIBLE, button().getVisibility());
        fromPage(bridge::logOut);
        // The button's parent is the window; after logOut the window has no parent, so it has been
        // removed from the game screen.
        assertNull(button().getParent().getParent());
    }

    @Test
    public void pageBridgeCalls() throws Exception {
        FloatWebActivity web = openMenu();
        WebView page = webView(web);
        String first = shadowOf(page).getLastLoadedUrl();
        buttonWindowsInterface bridge = (buttonWindowsInterface) shadowOf(page).getJavascriptInterface("Android");

        // addUrl puts the news page in the menu's own history, so goBack returns to the first
        // loaded URL.
        web.addUrl(server.url("fbtn/news.html"));
        page.loadUrl(server.url("fbtn/news.html"));
        bridge.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, shadowOf(page).getLastLoadedUrl());

        bridge.openNewWebView("https://example.com/event");
        Intent embed = started(web);
        assertEquals("https://example.com/event", embed.getStringExtra("url"));
        assertEquals("FloatWebActivity", embed.getStringExtra("parent"));

        LoginActivity.facextra = "{\"item\":\"gem\"}";
        bridge.mycardBilling();
        assertEquals(MycardpaykindActivity.class.getName(), started(web).getComponent().getClassName());
        // mycardBilling opens the pay-kind screen and empties facextra.
        assertEquals("", LoginActivity.facextra);

        bridge.addPlatformToken("platform-1");
        assertEquals("platform-1", LoginActivity.G_Platform_token);
        bridge.sendToUnityCDKEY("CDKEY-9");
        assertTrue(unity().contains("GFGameObject.RegistCdkeyCallback(CDKEY-9)"));

        // setAutoLogin turns auto-login off. Setting the static back to true is not enough,
        // because a new login screen still shows its buttons and reads the switch as off again.
        bridge.setAutoLogin();
        assertFalse(LoginActivity.bAutoLogin);
        LoginActivity.bAutoLogin = true;
        LoginActivity next = openLogin().get();
        assertNotNull("auto login off shows the login buttons", view(next, "button_quick"));
        assertFalse(LoginActivity.bAutoLogin);
    }

    @Test
    public void linksOffTheOwnSiteOpenEmbeddedAndASlowPageTimesOut() throws Exception {
        FloatWebActivity web = openMenu();
        WebView page = webView(web);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A link on the menu's own host loads in place and starts nothing; any other host opens in
        // embedWebActivity.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://94gf.telvinex.com/news"));
        assertNull(started(web));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/forum"));
        assertEquals(embedWebActivity.class.getName(), started(web).getComponent().getClassName());

        // A page that starts and does not finish within 10 seconds closes the menu with a toast
        // and shows the button again.
        client.onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(web.isFinishing());
        assertEquals("連線速度過慢，無法成功開啟視窗\n請再試試，如果還是有問題請洽客服人員。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button().getVisibility());
    }

    @Test
    public void embeddedPageButtonsSchemesAndClosePopups() throws Exception {
        FloatWebActivity web = openMenu();
        Intent intent = new Intent(game, embedWebActivity.class).putExtra("url", "https://example.com/a").putExtra("parent", "FloatWebActivity");
        embedWebActivity embed = GameTest.<embedWebActivity>open(intent).get();
        WebView page = view(embed, "webView1");
        WebViewClient client = shadowOf(page).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(page, "line://msg/text/hello"));
        Intent handed = started(embed);
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals("line://msg/text/hello", handed.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        assertFalse(client.shouldOverrideUrlLoading(page, "https://example.com/b"));

        // The close_popup address closes the embedded page and reloads the menu page once;
        // closeWindows from the bridge does the same, so the count reaches 2.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://m.facebook.com/plugins/close_popup.php?reload=1"));
        assertTrue(embed.isFinishing());
        assertEquals(1, shadowOf(webView(web)).getReloadInvocations());

        embed = GameTest.<embedWebActivity>open(intent).get();
        ((embedwebInterface) shadowOf((WebView) view(embed, "webView1")).getJavascriptInterface("Android")).closeWindows();
        assertTrue(embed.isFinishing());
        assertEquals(2, shadowOf(webView(web)).getReloadInvocations());

        embed = GameTest.<embedWebActivity>open(intent).get();
        // The close and back buttons both finish the embedded page.
        view(embed, "close").performClick();
        assertTrue(embed.isFinishing());
        embed = GameTest.<embedWebActivity>open(intent).get();
        view(embed, "back").performClick();
        assertTrue(embed.isFinishing());
    }

    /**
     * Builds one raw SMS PDU from fixed header bytes, the sender's digits and a UTF-16BE body;
     * ByteArrayOutputStream.write keeps only the low 8 bits, so any length past 255 wraps.
     */
    private static byte[] smsPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte, the second digit in the high half, with F padding an odd
        // count; "0912345678" starts with 0x90, then 0x21.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x21, 0x21, 0x21, 0x21, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length byte is the body's byte count, two per character, e.g. 6 characters give 12.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    private void receiveSms(String body) {
        Bundle extras = new Bundle();
        // The PDU goes in the pdus array with format 3gpp, and IncomingSms is called directly
        // rather than through a broadcast.
        extras.putSerializable("pdus", new Object[]{smsPdu("0912345678", body)});
        extras.putString("format", "3gpp");
        new IncomingSms().onReceive(game, new Intent("android.provider.Telephony.SMS_RECEIVED").putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsCodeReachesTheMenuPageOnlyWhileItIsUp() throws Exception {
        FloatWebActivity web = openMenu();
        WebView page = webView(web);
        String loaded = shadowOf(page).getLastLoadedUrl();
        receiveSms("您好，歡迎光臨");
        // A text with no code leaves the page alone.
        assertEquals(loaded, shadowOf(page).getLastLoadedUrl());

        receiveSms("你的驗證碼為：482913，有效時間為5分鐘");
        assertEquals("javascript:setSmsCode('482913')", shadowOf(page).getLastLoadedUrl());

        // With the window flag cleared, the new code is ignored and the page keeps the earlier
        // one.
        LoginActivity.bOpenupPopWindowed = false;
        receiveSms("你的驗證碼為：111111，有效時間為5分鐘");
        assertEquals("javascript:setSmsCode('482913')", shadowOf(page).getLastLoadedUrl());
    }
}
