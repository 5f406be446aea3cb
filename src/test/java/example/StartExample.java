package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telvinex.addbattleleague.UnityPlayerActivity;
import com.telvinex.gfpb.Launcher;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test (kept out of the test run): Robolectric is the Android host. It launches
 * the game's activity and does the game script's part, Launcher.Login with UnityPlayer.currentActivity,
 * then prints the screen that opens and what the game object was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        System.out.println("started: " + UnityPlayer.currentActivity.getClass().getName());

        Launcher.Login(UnityPlayer.currentActivity);
        // Runs any work queued on the main looper, so posted callbacks have run before the results
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity gives null when no activity was started, hence the "none" branch.
        Intent opened = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        System.out.println("screen opened: " + (opened == null ? "none" : opened.getComponent().getClassName()));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}
