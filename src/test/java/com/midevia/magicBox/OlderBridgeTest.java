/*
 * Drives the handlers that JsBrigeUtils.setJsBrige registers on a BridgeWebView by calling the
 * view's "_jsbridge" JavaScript interface the way a page would, then reading each reply from the
 * last script the view evaluated. setUp saves a logged-in user in the "share_data" preferences
 * before open() builds a bare resumed Activity and registers the handlers, so the handlers read
 * that user. Tests then check replies, saved preferences, toasts, started intents, dialogs and
 * whether the screen finishes. A handler that finishes the screen is followed by open(), which
 * gives a fresh one. The last test builds MainActivity and checks that bridge events reach its
 * live fragments and that those fragments leave EventBus when the activity is destroyed.
 */
package com.midevia.magicBox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.midevia.magicBox.activity.LoginActivity;
import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.activity.RedesignActivity;
import com.midevia.magicBox.activity.ViewmoreActivity;
import com.midevia.magicBox.fragment.GoodsFragment;
import com.midevia.magicBox.fragment.RoomdesignFragment;
import com.midevia.magicBox.utils.JsBrigeUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older page bridge: JsBrigeUtils.setJsBrige's 23 handlers, reached as a page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OlderBridgeTest extends WithServer {
    /**
     * The same "share_data" file the handlers read and write, so assertions can look straight at
     * what a handler saved or cleared.
     */
    private SharedPreferences prefs;
    private Activity activity;
    /**
     * Replaced on every open(); send always talks to the bridge of the current screen.
     */
    private BridgeWebView bridge;

    @Before
    public void setUp() throws Exception {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("share_data", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so the handlers see these values on
        // the very next call; u42 and tk42 are what mkm_getUserId and mkm_getCk echo back.
        prefs.edit().putString("userId", "u42").putString("token", "tk42").putString("userName", "Lin")
                .putString("loginstatus", "login").putString("isSupported", "true").apply();
        open();
        TestSupport.forgetFileProviderPaths();
    }

    /** A screen with a bridge page. */
    private void open() {
        // setup() takes the activity through create, start and resume, so it can start activities
        // and show dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new BridgeWebView(activity);
        // Each handler is bound to this activity, so after one finishes it, open() is needed
        // before finishing can be checked again.
        JsBrigeUtils.setJsBrige(bridge, activity);
    }

    /** The page sends a message; returns the answer that came back to its callback, or null. */
    private String send(String handler, String data) throws Exception {
        // Keeps the script evaluated before this call: if nothing new is evaluated afterwards the
        // handler gave no reply, and null is returned instead of an older reply.
        String before = shadowOf(bridge).getLastEvaluatedJavascript();
        ((BridgeWebView.JsEntry) shadowOf(bridge).getJavascriptInterface("_jsbridge")).send(handler, data, "cb");
        // Runs the work the bridge posted to the main looper, so the reply has been evaluated
        // before it is read.
        shadowOf(getMainLooper()).idle();
        String js = shadowOf(bridge).getLastEvaluatedJavascript();
        if (js == null || js.equals(before)) {
            return null;
        }
        // Keeps the text between the first '(' and the last ')', the JSON argument of the
        // evaluated call; for f({"responseId":"cb","responseData":"u42"}) the object with those
        // two keys is parsed.
        JSONObject msg = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // "cb" is the callback id given in send, so a match shows the reply answers this call.
        assertEquals("cb", msg.getString("responseId"));
        return msg.getString("responseData");
    }

    @Test
    public void answersAndSavedValuesGoBackToThePage() throws Exception {
        // Besides replying, this handler toasts "handler:value".
        assertEquals("u42", send("mkm_getUserId", ""));
        assertEquals("mkm_getUserId:u42", ShadowToast.getTextOfLatestToast());
        assertEquals("tk42", send("mkm_getCk", ""));
        assertEquals("1", send("mkm_getVersion", ""));
        // With no upload counters saved in "app_only" yet, the reply is -1.
        assertEquals("-1", send("mkm_getProgress", ""));
        activity.getSharedPreferences("app_only", Context.MODE_PRIVATE).edit().putInt("uploadsum", 8).putInt("uploadnum", 2).apply();
        // With uploadsum 8 and uploadnum 2 saved the reply is 75, which is 6 of 8 as a percentage.
        assertEquals("75", send("mkm_getProgress", ""));

        // Data is "key:value"; mkm_GetString takes "key:default" and replies with the saved value,
        // or with the default when the key was never saved, as size shows.
        send("mkm_SaveString", "color:blue");
        assertEquals("blue", send("mkm_GetString", "color:none"));
        assertEquals("M", send("mkm_GetString", "size:M"));
        // The address is saved as the single member of the "updateUrl" string set.
        send("mkm_FormRefresh", "mkbox://home/4");
        assertEquals(Collections.singleton("mkbox://home/4"), prefs.getStringSet("updateUrl", null));
        assertEquals("true", send("mkm_supportAR", ""));
        assertEquals("mkm_supportAR:true", ShadowToast.getTextOfLatestToast());
        // The toast for this handler repeats its own name after the colon.
        send("mkm_cleaCache", "");
        assertEquals("mkm_cleaCache:mkm_cleaCache", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void designerAndPageHandlersOpenTheirScreens() throws Exception {
        // Each row holds a handler name and the number it must put in the "场景" extra; the JSON
        // data is passed on unchanged as "Info".
        String[][] designer = {{"openU3d", "3"}, {"editItem", "2"}, {"mkm_openU3d", "3"}};
        for (String[] d : designer) {
            send(d[0], "{\"id\":\"" + d[0] + "\"}");
            // getNextStartedActivity removes the intent it returns, so each round sees only its
            // own.
            Intent unity = shadowOf(activity).getNextStartedActivity();
            assertEquals(UnityActivity.class.getName(), unity.getComponent().getClassName());
            assertEquals(Integer.parseInt(d[1]), unity.getIntExtra("场景", 0));
            assertEquals("{\"id\":\"" + d[0] + "\"}", unity.getStringExtra("Info"));
        }

        // Opens ViewmoreActivity with the page address as "url" and the redesign_open enter
        // animation.
        send("jumpToMyAllDesign", "https://app.vendor.example/alldesign.html");
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewmoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("https://app.vendor.example/alldesign.html", more.getStringExtra("url"));
        assertEquals(R.anim.redesign_open, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        send("jumpToDesignSchemDetail", "https://app.vendor.example/scheme.html?id=5");
        // The detail screen is started for a result with request code 1.
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RedesignActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(1, detail.requestCode);
        // opened from "all my designs", that list closes behind the detail
        assertTrue(activity.isFinishing());
        // When the detail closes the screen, "viewmore" is left as an empty string.
        assertEquals("", prefs.getString("viewmore", null));

        // On a fresh screen, with "viewmore" now empty, the detail opens without finishing the
        // screen behind it.
        open();
        send("jumpToDesignSchemDetail", "https://app.vendor.example/scheme.html?id=6");
        assertFalse(activity.isFinishing());
        // The address is saved as "freshroomdesign" and sent back as result 1 with the address in
        // "data" before the screen finishes.
        send("jumpToDesignList", "https://app.vendor.example/share.html?tag=9");
        assertEquals("https://app.vendor.example/share.html?tag=9", prefs.getString("freshroomdesign", ""));
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("https://app.vendor.example/share.html?tag=9", shadowOf(activity).getResultIntent().getStringExtra("data"));
        assertTrue(activity.isFinishing());

        // Each closer gets its own fresh screen, because the one before it finished.
        String[] closers = {"closeView", "mkm_getBack"};
        for (String closer : closers) {
            open();
            send(closer, "");
            assertTrue(closer, activity.isFinishing());
        }
        // The last toast comes from mkm_getBack, the last closer in the loop.
        assertEquals("mkm_getBack:finish", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitCacheAndUploadAskFirst() throws Exception {
        // A confirm dialog shows first; its submit button dismisses it.
        send("cleanWebCache", "");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(ask.getWindow().getDecorView()).contains("您确定清除缓存？"));
        ask.findViewById(R.id.submit).performClick();
        assertFalse(ask.isShowing());

        // A sheet shows first; its camera row starts ACTION_IMAGE_CAPTURE for a result, and the
        // file it writes to ends with the same name as the path saved under "imageFile".
        send("mkm_Upload", "");
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.tv_take_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(prefs.getString("imageFile", "").endsWith(out.getLastPathSegment()));

        // The two quit handlers show different dialogs, so the positive button has a different id
        // in each: submit for quitApp, dialog_positive for mkm_quit.
        String[] quits = {"quitApp", "mkm_quit"};
        for (String quit : quits) {
            open();
            // The round before cleared "loginstatus", so it is set again to check that this quit
            // clears it too.
            prefs.edit().putString("loginstatus", "login").apply();
            send(quit, "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(quit.equals("quitApp") ? R.id.submit : R.id.dialog_positive).performClick();
            assertEquals("", prefs.getString("loginstatus", null));
            assertEquals("", prefs.getString("userId", null));
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Reads the private "message" field by reflection; the fragments store their last event there.
     */
    private static String message(Object fragment) throws Exception {
        Field f = fragment.getClass().getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(fragment);
    }

    @Test
    public void designSchemeAndGoodsListEventsReachTheLiveTabs() throws Exception {
        // The click on rl_4 and the idle let the fragment transactions run, so both fragments are
        // attached when they are looked up.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://home/2"))).setup();
        c.get().findViewById(R.id.rl_4).performClick();
        shadowOf(getMainLooper()).idle();
        RoomdesignFragment room = (RoomdesignFragment) c.get().getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RoomdesignFragment).findFirst().get();
        GoodsFragment goods = (GoodsFragment) c.get().getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof GoodsFragment).findFirst().get();

        // The bridge belongs to the plain activity from setUp, not to MainActivity, so these
        // handlers reach the tabs through EventBus.
        send("jumpToDesignScheme", "");
        assertEquals("refresh", message(room));
        send("jumpToGoodsList", "https://app.vendor.example/goods.html?c=3");
        assertEquals("https://app.vendor.example/goods.html?c=3", prefs.getString("freshgoods", ""));
        assertEquals("freshgood", message(goods));
        // The goods-list event reaches the room-design tab too.
        assertEquals("freshgood", message(room));

        // Destroying MainActivity has to unregister both fragments; if they stayed on the default
        // EventBus they would go on receiving events after their screen is gone.
        c.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(room));
        assertFalse(EventBus.getDefault().isRegistered(goods));
    }
}
