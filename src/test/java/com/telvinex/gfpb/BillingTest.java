/*
 * Robolectric tests of the billing screens, built on GameTest and its test game server. They cover
 * posting the role, the pay-kind, channel and online-item screens, the wallet page with its
 * JavaScript bridge, and the chain of result codes back to the game. Each test either logs in
 * quickly or deliberately does not, and sets the LoginActivity statics it relies on. Each reads
 * the next started activity from the shadow of the screen under test instead of letting Android
 * launch it.
 */
package com.telvinex.gfpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvinex.gfpb.ui.InfiniteViewPager;

import gameserver.GameServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends GameTest {

    @Test
    public void billingConfigPostsTheRole() throws Exception {
        GameServer.Account account = quickLogin();
        Launcher.BillingConfig(game, "s1", "role 1", "勇者");
        // The post may arrive later, so the test waits until the server has seen exactly one.
        await(() -> server.posts("BillingConfig").size() == 1);
        Map<String, String> form = server.posts("BillingConfig").get(0);
        assertEquals(account.token, form.get("G_AcceptToken"));
        assertEquals("s1", form.get("G_serverid"));
        assertEquals("role 1", form.get("G_RoleId"));
        assertEquals("勇者", form.get("G_RoleName"));
    }

    @Test
    public void billingOnlyInTheMycardVersionAndOnlyLoggedIn() throws Exception {
        // Without G_MYCARD_VERSION, Billing starts no activity at all.
        Launcher.Billing(game);
        assertNull(started(game));

        LoginActivity.G_MYCARD_VERSION = true;
        Launcher.Billing(game);
        MycardpaykindActivity payKind = GameTest.<MycardpaykindActivity>open(started(game)).get();
        click(payKind, "button2");
        // button2 maps to the month kind, with direct set to false.
        ShadowActivity.IntentForResult billing = shadowOf(payKind).getNextStartedActivityForResult();
        assertEquals("month", billing.intent.getStringExtra("kind"));
        assertFalse(billing.intent.getBooleanExtra("direct", true));

        // This test never calls quickLogin, so BillingActivity refuses with a toast and finishes
        // right away.
        BillingActivity notLoggedIn = GameTest.<BillingActivity>open(billing.intent).get();
        assertEquals("尚未登入無法使用儲值功能", ShadowToast.getTextOfLatestToast());
        assertTrue(notLoggedIn.isFinishing());
    }

    @Test
    public void billingButtonsOpenTheChannelByKind() throws Exception {
        quickLogin();
        LoginActivity.G_MYCARD_VERSION = true;
        String[] buttons = {"button", "button2", "button3"};
        String[] kinds = {"point", "month"};
        // Channels are numbered across kinds as k*3+b+1, so point gives 1 to 3 and month gives 4
        // to 6; e.g. month with button3 is 1*3+2+1 = 6.
        for (int k = 0; k < kinds.length; k++) {
            Launcher.Billingdirectpay(game, kinds[k], "s2", "{\"item\":\"gem\"}");
            BillingActivity billing = GameTest.<BillingActivity>open(started(game)).get();
            for (int b = 0; b < buttons.length; b++) {
                click(billing, buttons[b]);
                ShadowActivity.IntentForResult next = shadowOf(billing).getNextStartedActivityForResult();
                assertEquals(String.valueOf(k * 3 + b + 1), next.intent.getStringExtra("G_channel"));
                // Only the third button of each kind opens the online item list; the first two go
                // to the wallet page.
                assertEquals(b == 2 ? MycardonlineActivity.class.getName() : MycardwalletActivity.class.getName(),
                        next.intent.getComponent().getClassName());
            }
        }
        // Billingdirectpay also stores its extra JSON and server id in LoginActivity statics.
        assertEquals("{\"item\":\"gem\"}", LoginActivity.facextra);
        assertEquals("s2", LoginActivity.serverid);
    }

    private int dotResource(ImageView dot) {
        // Tells an active dot from an inactive one by the drawable resource it was created from.
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    private void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Down at x 250, move to 150, up at 20, all within 100 ms: a fast 230-pixel drag to the
        // left, enough to fling the pager one page forward.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, y, 0));
    }

    @Test
    public void onlineListsTheItemKindsInALoopingPager() throws Exception {
        server.addPointKinds("gem", "100點", "500點", "1000點");
        quickLogin();
        LoginActivity.facextra = "{\"item\":\"gem\"}";
        MycardonlineActivity online = GameTest.<MycardonlineActivity>open(new android.content.Intent(game, MycardonlineActivity.class)
                .putExtra("G_channel", "3").putExtra("kind", "point")).get();
        LinearLayout dots = view(online, "SliderDots");
        // The dots appear only once the pager is built, one per kind, so three kinds give three
        // dots.
        await(() -> dots.getChildCount() == 3);
        // Runs whatever is still queued on the main looper, so the first page is selected before
        // the dots are checked.
        shadowOf(Looper.getMainLooper()).idle();
        int active = online.getResources().getIdentifier("active_dot", "drawable", online.getPackageName());
        assertEquals(active, dotResource((ImageView) dots.getChildAt(0)));

        InfiniteViewPager pager = view(online, "infinite_viewpager");
        swipeLeft(pager);
        // The pager starts at a multiple of 3, so one page forward leaves a remainder of 1
        // whatever the start was.
        assertEquals(1, pager.getCurrentItem() % 3);
        assertEquals(active, dotResource((ImageView) dots.getChildAt(1)));
        assertFalse(active == dotResource((ImageView) dots.getChildAt(0)));

        // Only pages the pager has created are its children. The one tagged 500點 is the second
        // kind, and clicking it opens the wallet.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ("500點".equals(pager.getChildAt(i).getTag())) {
                ImageView picture = pager.getChildAt(i).findViewById(online.getResources().getIdentifier("imageView", "id", online.getPackageName()));
                assertEquals(32, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
                pager.getChildAt(i).performClick();
                break;
            }
        }
        ShadowActivity.IntentForResult wallet = shadowOf(online).getNextStartedActivityForResult();
        assertEquals(MycardwalletActivity.class.getName(), wallet.intent.getComponent().getClassName());
        // The second kind listed gives G_type 1, counting from 0; the channel from the intent
        // passes through unchanged.
        assertEquals("1", wallet.intent.getStringExtra("G_type"));
        assertEquals("3", wallet.intent.getStringExtra("G_channel"));

        // Both kinds share one name and so one picture; the pager must still be built once, giving
        // two dots rather than four.
        server.addPointKinds("pair", "100點", "100點");
        LoginActivity.facextra = "{\"item\":\"pair\"}";
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // both downloads end before the pager is built
        online = GameTest.<MycardonlineActivity>open(online.getIntent()).get();
        LinearLayout pairDots = view(online, "SliderDots");
        await(() -> pairDots.getChildCount() > 0);
        assertEquals("one picture for two kinds still builds the pager once", 2, pairDots.getChildCount());
    }

    @Test
    public void onlineClosesOnAServerError() throws Exception {
        quickLogin();
        // An item the server does not know makes it answer with an error, and the screen closes
        // after the toast.
        LoginActivity.facextra = "{\"item\":\"unknown\"}";
        MycardonlineActivity online = GameTest.<MycardonlineActivity>open(new android.content.Intent(game, MycardonlineActivity.class)
                .putExtra("G_channel", "3").putExtra("kind", "point")).get();
        await(online::isFinishing);
        assertEquals("很抱歉,沒有品項(4)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void walletPageAddsPointsAndTheResultClosesTheBillingScreens() throws Exception {
        GameServer.Account account = quickLogin();
        LoginActivity.G_MYCARD_VERSION = true;
        Launcher.Billing(game);
        MycardpaykindActivity payKind = GameTest.<MycardpaykindActivity>open(started(game)).get();
        click(payKind, "button1");
        ShadowActivity.IntentForResult toBilling = shadowOf(payKind).getNextStartedActivityForResult();
        BillingActivity billing = GameTest.<BillingActivity>open(toBilling.intent).get();
        click(billing, "button");
        ShadowActivity.IntentForResult toWallet = shadowOf(billing).getNextStartedActivityForResult();
        MycardwalletActivity wallet = GameTest.<MycardwalletActivity>open(toWallet.intent).get();

        ShadowActivity.IntentForResult toPage = shadowOf(wallet).getNextStartedActivityForResult();
        String url = toPage.intent.getStringExtra("url");
        // The point kind's first button gives channel 1 and type 0, and the token and game id from
        // the quick login go into the URL.
        assertTrue(url.startsWith(LoginActivity.billingPointUrl + "?"));
        assertTrue(url.contains("G_GameId=" + account.gameId + "&G_AcceptToken=" + account.token));
        assertTrue(url.contains("G_channel=1&G_type=0&kind=point&mycardAppid=PB"));
        embedWebActivity page = GameTest.<embedWebActivity>open(toPage.intent).get();
        embedwebInterface bridge = (embedwebInterface) shadowOf((WebView) view(page, "webView1")).getJavascriptInterface("Android");

        // A purchase report as the page would send it. Point 150 and the first Info item become
        // the price and item of the MycardCallback sent to Unity.
        bridge.addPoint("MyCard", 1, "", "tx-1", "{\"Pay\":\"MyCard\",\"Serv\":\"s1\",\"Point\":\"150\",\"Info\":[{\"item\":\"gem100\"}]}");
        assertTrue(unity().contains(String.format("GFGameObject.MycardCallback({\"Paykind\":\"MyCard\",\"GameId\":\"%s\",\"item\":\"gem100\",\"price\":150,\"TransationId\":\"tx-1\"})", account.gameId)));
        assertEquals(-99, shadowOf(page).getResultCode());

        // receiveResult hands each screen the code its child finished with, as Android would on
        // return. -99 closes the wallet, then billing, then pay kind, which ends with 1 for the
        // game.
        shadowOf(wallet).receiveResult(toPage.intent, -99, null);
        assertTrue(wallet.isFinishing());
        shadowOf(billing).receiveResult(toWallet.intent, shadowOf(wallet).getResultCode(), null);
        assertTrue(billing.isFinishing());
        shadowOf(payKind).receiveResult(toBilling.intent, shadowOf(billing).getResultCode(), null);
        assertTrue(payKind.isFinishing());
        assertEquals(1, shadowOf(payKind).getResultCode());
    }

    @Test
    public void addPointWithoutAnItemSendsNothing() throws Exception {
        quickLogin();
        embedWebActivity page = GameTest.<embedWebActivity>open(new android.content.Intent(game, embedWebActivity.class)
                .putExtra("url", LoginActivity.billingPointUrl).putExtra("parent", "MycardwalletActivity")).get();
        embedwebInterface bridge = (embedwebInterface) shadowOf((WebView) view(page, "webView1")).getJavascriptInterface("Android");
        // An empty Info array: the page still closes with -99, but no MycardCallback may reach the
        // Unity log.
        bridge.addPoint("MyCard", 1, "", "tx-2", "{\"Pay\":\"MyCard\",\"Serv\":\"s1\",\"Point\":\"150\",\"Info\":[]}");
        assertTrue(page.isFinishing());
        assertEquals(-99, shadowOf(page).getResultCode());
        for (String message : unity()) {
            assertFalse(message.contains("MycardCallback"));
        }
    }
}
