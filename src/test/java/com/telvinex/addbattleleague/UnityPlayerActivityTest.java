/*
 * Robolectric tests for UnityPlayerActivity. One test drives the activity through its whole
 * lifecycle and checks the player view, the anti-cheat start log and the Unity lifecycle log
 * lines. The other calls the static methods the game uses.
 */
package com.telvinex.addbattleleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Joins every message logged under the Unity tag into one string, one per line, so tests can
     * search for a text and compare where two texts appear.
     */
    private static String unity() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void appStartsThePlayerAndHandsItsLifecycle() {
        // setup() runs create, start and resume and makes the activity visible.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        // the anti-cheat client refuses without its licence; the start goes on and only logs it
        String init = ShadowLog.getLogsForTag("____ALOG___").get(1).msg;
        assertTrue(init.startsWith("XignInit : "));
        assertNotEquals("XignInit : 0", init);

        controller.pause().stop().destroy();
        String log = unity();
        assertTrue(log.contains("UnityLog(ATOU_onCreate_End)"));
        // indexOf finds the first occurrence of each text, so this checks that onResume was logged
        // before onPause.
        assertTrue(log.indexOf("UnityLog(onResume)") < log.indexOf("UnityLog(onPause)"));
        assertTrue(log.contains("UnityLog(onDestroy)"));
    }

    @Test
    public void staticsTheGameCalls() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity.InitXignCode();
        assertEquals("Succed", UnityPlayerActivity.GetAndroidString());
        // GetCookie gives an empty string for this key both before and after the XignCode flag is
        // turned off.
        assertEquals("", UnityPlayerActivity.GetCookie("key"));
        UnityPlayerActivity.SetXignCodeFlag(false);
        assertEquals("", UnityPlayerActivity.GetCookie("key"));
        UnityPlayerActivity.SetXignCodeFlag(true);
        UnityPlayerActivity.CallUnityLog();
        assertTrue(unity().contains("(SingletonMono) XignCodeManager.UnityLog(_____CallUnityLog!)"));
    }
}
