package com.midevia.magicBox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player (the 3D designer). The extras "Info" (the scene's JSON) and "场景" (the
 * scene number, -1 when absent) are handed to the player's "AppBridge" object. When the screen
 * closes it sends ACTION_UPDATE once, so MainActivity can refresh the pages the 3D designer may
 * have changed.
 */
public class UnityActivity extends Activity {

    public static final String ACTION_UPDATE = "com.midevia.magicBox.action.UPDATE";

    protected UnityPlayer mUnityPlayer;
    private boolean updateSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        String info = getIntent().getStringExtra("Info");
        int scene = getIntent().getIntExtra("场景", -1);
        UnityPlayer.UnitySendMessage("AppBridge", "OnInfo", info);
        UnityPlayer.UnitySendMessage("AppBridge", "OnScene", String.valueOf(scene));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public void finish() {
        sendUpdate();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        sendUpdate();
        mUnityPlayer.quit();
        super.onDestroy();
    }

    /**
     * Tells the app's own receivers (MainActivity) that the 3D designer closed; sent only once.
     */
    private void sendUpdate() {
        if (updateSent) {
            return;
        }
        updateSent = true;
        Intent intent = new Intent(ACTION_UPDATE);
        intent.putExtra("update", "update");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
