/*
 * Tests call the page's bridge methods the way page script would, through the "_dsbridge"
 * JavaScript interface, then answer permission requests and activity results by hand through
 * Robolectric shadows. Each test ends by reading the Intent started for UnityActivity and parsing
 * its "Info" JSON extra. setUp stores a logged-in user before every test. Gallery answers the
 * picked picture's media query with a path built from the picture's Uri, and is registered only in
 * the test that picks from the gallery.
 */
package com.midevia.magicBox;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.activity.OtherUrlActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import wendu.dsbridge.DWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 3D designer hand-off: the page's mkm_openU3d, a type-"2" photo, and closing the designer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesignerTest extends WithServer {
    /**
     * The order matters: the first request is compared with this array as a list. Later tests
     * grant these up front so no permission dialog stops the flow.
     */
    private static final String[] U3D_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    /**
     * The application context, used to write and read the share_data preferences.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // "u42" is checked later as the uid that reaches the designer's Info.
        context.getSharedPreferences("share_data", Context.MODE_PRIVATE).edit()
                .putString("userId", "u42").putString("token", "tk42").putString("loginstatus", "login").apply();
        // Runs before each test, like the preference writes above, so every test starts from the
        // same state.
        TestSupport.forgetFileProviderPaths();
    }

    /**
     * The bridge entry takes a JSON string with the payload under "data"; data is itself a JSON
     * string, so it travels as an escaped string value, not as a nested object.
     */
    private static void call(WebView web, String method, String data) throws Exception {
        ((DWebView.JsEntry) shadowOf(web).getJavascriptInterface("_dsbridge")).call(method, new JSONObject().put("data", data).toString());
    }

    private OtherUrlActivity otherUrl() {
        // Uri.encode escapes the ":" and "/" of the page address, so the whole address stays one
        // "url" query value. server comes from WithServer.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://otherurl?url=" + Uri.encode(server.url() + "/page.html")));
        return Robolectric.buildActivity(OtherUrlActivity.class, link).setup().get();
    }

    private static JSONObject info(Intent unity) throws Exception {
        // Checks the target before parsing, so a wrong start fails here instead of on a missing
        // extra.
        assertEquals(UnityActivity.class.getName(), unity.getComponent().getClassName());
        return new JSONObject(unity.getStringExtra("Info"));
    }

    /** The system gallery: a picked picture's row with its file path. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            row.addRow(new Object[]{"/sdcard/DCIM/Camera/room" + uri.getLastPathSegment() + ".jpg"});
            return row;
        }

        /**
         * Only query is used by the tests; these return neutral values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void openU3dAsksForPermissionsThenOpensTheDesignerWithThePageInfo() throws Exception {
        OtherUrlActivity page = otherUrl();
        WebView web = page.findViewById(R.id.bwv_designdetail);
        String pageInfo = "{\"SceneIndex\":\"2\",\"type\":\"edit\",\"id\":\"d17\"}";

        call(web, "mkm_openU3d", pageInfo);
        shadowOf(getMainLooper()).idle();
        // The first call shows a dialog and asks for the four permissions with request code 1.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(Arrays.asList(U3D_PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        shadowOf(page.getApplication()).grantPermissions(U3D_PERMISSIONS);
        // Granting in the shadow and then delivering the result by hand is needed because
        // Robolectric does not answer requests itself; 0 is PERMISSION_GRANTED.
        page.onRequestPermissionsResult(1, U3D_PERMISSIONS, new int[]{0, 0, 0, 0});

        // Android 10+: background location is asked for once, on the next call
        call(web, "mkm_openU3d", pageInfo);
        shadowOf(getMainLooper()).idle();
        asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked.requestedPermissions[0]);
        // -1 is PERMISSION_DENIED; the flow goes on without background location.
        page.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{-1});
        // Drains every recorded start, so the read after the next call sees only what that call
        // started.
        for (Intent started; (started = shadowOf(page).getNextStartedActivity()) != null; ) { // only the system's permission screen
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        }

        // With the four permissions granted and background location already asked once, this call
        // opens the designer.
        call(web, "mkm_openU3d", pageInfo);
        Intent unity = shadowOf(page).getNextStartedActivity();
        assertEquals("d17", info(unity).getString("id"));

        UnityActivity designer = Robolectric.buildActivity(UnityActivity.class, unity).setup().get();
        TestSupport.saveScreen(designer, "designer");
        assertTrue(TestSupport.texts(designer.getWindow().getDecorView()).contains("3D designer"));
        List<String[]> sent = UnityPlayer.getSentMessages();
        // In each sent message, index 2 holds the payload: the second to last is the page info
        // exactly as the page passed it, the last is "-1".
        assertEquals(pageInfo, sent.get(sent.size() - 2)[2]);
        assertEquals("-1", sent.get(sent.size() - 1)[2]);
    }

    @Test
    public void typeTwoPhotoFromTheCameraOpensTheDesignerWithItsPath() throws Exception {
        // With the permissions granted, mkm_Upload goes straight to the photo source sheet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(U3D_PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://home/2"))).setup().get();
        shadowOf(getMainLooper()).idle();
        WebView web = main.findViewById(R.id.bwv_roomdesign);
        // type "2" is what sends the photo to the designer; the record object is checked later for
        // being passed on unchanged.
        call(web, "mkm_Upload", "{\"type\":\"2\",\"diskId\":\"disk01\",\"record\":{\"is_own\":\"1\",\"scheme_edit_from\":\"share\",\"scheme_edit_type\":\"new\"}}");
        shadowOf(getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.tv_take_camera).performClick();

        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The result carries no data Intent, so the path asserted below does not come from the
        // result.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        JSONObject info = info(shadowOf(main).getNextStartedActivity());
        assertTrue(info.getString("TextureBytes").endsWith(".jpg"));
        assertEquals("u42", info.getString("uid"));
        assertEquals("share", info.getJSONObject("record").getString("scheme_edit_from"));
    }

    @Test
    public void typeTwoSinglePickOpensTheDesignerWithThePickedPath() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(U3D_PERMISSIONS);
        OtherUrlActivity page = otherUrl();
        call(page.findViewById(R.id.bwv_designdetail), "mkm_Upload", "{\"type\":\"2\"}");
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_pictrue).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registered under the "media" authority before the result arrives, so the activity's
        // lookup of the picked Uri reaches Gallery.
        ShadowContentResolver.registerProviderInternal("media", new Gallery());
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals("/sdcard/DCIM/Camera/room7.jpg", info(shadowOf(page).getNextStartedActivity()).getString("TextureBytes"));
    }

    @Test
    public void closingTheDesignerRefreshesRoomDesignAndMyTabs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://home/2"))).setup().get();
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.rl_5).performClick();
        shadowOf(getMainLooper()).idle();
        WebView room = main.findViewById(R.id.bwv_roomdesign);
        WebView my = main.findViewById(R.id.bwv_my);
        // Counts are taken after the activity's own startup, so the asserts below measure only
        // reloads caused by closing the designer.
        int roomReloads = shadowOf(room).getReloadInvocations();
        int myReloads = shadowOf(my).getReloadInvocations();

        ActivityController<UnityActivity> designer = Robolectric.buildActivity(UnityActivity.class,
                new Intent(main, UnityActivity.class).putExtra("Info", "{}").putExtra("场景", 3)).setup();
        designer.get().onBackPressed();
        // Back press alone does not finish the lifecycle in Robolectric; pause, stop and destroy
        // are driven by hand, then idle runs anything they posted.
        designer.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();

        // Exactly one reload each: neither WebView is reloaded twice or skipped.
        assertEquals(roomReloads + 1, shadowOf(room).getReloadInvocations());
        assertEquals(myReloads + 1, shadowOf(my).getReloadInvocations());
        // the My tab was showing, so only the Room design tab is queued for its next show as well
        assertEquals("[mkbox://home/2]", java.util.Arrays.toString(context.getSharedPreferences("share_data", Context.MODE_PRIVATE)
                .getStringSet("updateUrl", null).toArray()));
    }
}
