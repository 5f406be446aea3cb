/*
 * A view, not an activity, that puts one menu button over the host activity and listens on the
 * shared ObservableObject bus. A tap hides the button, sets bShowWebViewed and starts
 * FloatWebActivity with the button's position and size. Messages tagged with TAG later show, hide
 * or remove the button. The constructor registers the observer and sets
 * LoginActivity.bOpenupPopWindowed, and message 3 undoes both.
 */
package com.telvinex.gfpb;

import EvneLia.DataMessage;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Observable;
import java.util.Observer;

/**
 * The floating menu button laid over the game. A tap opens the menu page (FloatWebActivity) and
 * hides the button while the menu shows; the messages tagged "FloatWindowActivity" show it again
 * (1 menu closed, 5 timed out, 99 back from a linked page), hide it (2) or take it away (3, logout).
 */
public class FloatWindowActivity extends FrameLayout implements Observer {
    private static final String TAG = "FloatWindowActivity";
    /**
     * Static, so it is shared by every instance; this class sets it on each tap and never clears
     * it.
     */
    public static boolean bShowWebViewed = false;

    private final Activity _activity;
    private final Button _button;

    public FloatWindowActivity(Activity activity) {
        super(activity);
        _activity = activity;
        _button = new Button(activity);
        _button.setText("選單");
        addView(_button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bShowWebViewed = true;
                _button.setVisibility(View.GONE);
                Intent intent = new Intent(_activity, FloatWebActivity.class);
                // Left and top come from getLeft and getTop, so they are measured from this frame,
                // not from the screen.
                intent.putExtra("_x", v.getLeft());
                intent.putExtra("_y", v.getTop());
                intent.putExtra("_btnw", v.getWidth());
                intent.putExtra("_btnh", v.getHeight());
                _activity.startActivity(intent);
            }
        });
        ObservableObject.getInstance().addObserver(this);
        LoginActivity.bOpenupPopWindowed = true;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every bus message reaches every observer, so anything not tagged TAG is ignored; the
        // casts expect a DataMessage carrying an Integer and throw on anything else.
        DataMessage dataMessage = (DataMessage) data;
        if (!TAG.equals(dataMessage.getTag())) {
            return;
        }
        final int what = (Integer) dataMessage.getData();
        // Observers run on whichever thread called updateValue, so view changes are posted to the
        // UI thread; when already on the UI thread, runOnUiThread runs them at once.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (what == 1 || what == 5 || what == 99) {
                    _button.setVisibility(View.VISIBLE);
                } else if (what == 2) {
                    _button.setVisibility(View.GONE);
                } else if (what == 3) {
                    ObservableObject.getInstance().deleteObserver(FloatWindowActivity.this);
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null) {
                        parent.removeView(FloatWindowActivity.this);
                    }
                    LoginActivity.bOpenupPopWindowed = false;
                }
            }
        });
    }
}
