/*
 * Stand-in for Unity's Android player (com.unity3d.player.UnityPlayer; Unity is a host that is not
 * rebuilt here and no registry serves it), written from what com.midevia.magicBox.UnityActivity
 * calls: a view showing a plain dark panel with the text "3D designer", a message call that records
 * what the app hands to the 3D scene, and the lifecycle calls.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** How many of the last messages are kept. */
    private static final int KEPT_MESSAGES = 20;
    private static final List<String[]> messages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x20, 0x22, 0x26));
        TextView label = new TextView(context);
        label.setText("3D designer");
        label.setTextColor(Color.WHITE);
        label.setTextSize(20);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Sends a message to a method of a game object in the scene. Here it is recorded: the last
     * messages can be read back with getSentMessages().
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, message});
            while (messages.size() > KEPT_MESSAGES) {
                messages.remove(0);
            }
        }
    }

    /** The last messages sent, oldest first, each {gameObject, method, message}. */
    public static List<String[]> getSentMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    // The panel is static, so there is no scene to run, pause or give focus to.
    public void resume() {
    }

    public void pause() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** Stops the player; the panel is emptied. */
    public void quit() {
        removeAllViews();
    }
}
