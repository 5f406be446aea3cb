/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which cannot be had
 * here. It keeps the hosting activity in currentActivity, as the engine does for the game's scripts,
 * and writes every UnitySendMessage to the log under the tag "Unity", so a run shows each callback
 * the game would get. The lifecycle calls do nothing more than the view needs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /**
     * Always false in this stub; Unity's forwards the event to the engine.
     */
    public boolean injectEvent(InputEvent event) {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void quit() {
    }
}
