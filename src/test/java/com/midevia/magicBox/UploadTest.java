/*
 * Exercises photo upload under Robolectric against the test server that the parent class starts.
 * Media answers MediaStore queries from the static pictures list. setUp clears that list and
 * Bimp.bmp, and makes each started intent carry parcelled extras. Helpers call a page's dsbridge,
 * answer the choose-photo dialog, play the camera's part by writing into its EXTRA_OUTPUT URI, and
 * read the paths that the upload screen receives. The tests go from a page's mkm_Upload through
 * the camera or the selector to UploadPictrueActivity, including calls made on the bridge's own
 * thread and from MainActivity's tabs. They also cover the upload screen's 12-photo limit and edit
 * mode, and the background upload with the progress that mkm_getProgress reports.
 */
package com.midevia.magicBox;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.midevia.magicBox.activity.CommonActivity;
import com.midevia.magicBox.activity.CustomActivity;
import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.activity.OtherUrlActivity;
import com.midevia.magicBox.activity.MultiImageSelectorActivity;
import com.midevia.magicBox.activity.MyPictureAvtivity;
import com.midevia.magicBox.activity.SearchActivity;
import com.midevia.magicBox.activity.StepDirectionActivity;
import com.midevia.magicBox.activity.UploadPictrueActivity;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.Bimp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import wendu.dsbridge.DWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo upload: a page's mkm_Upload, the camera and the picture selector, the upload screen, MyJob and mkm_getProgress. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UploadTest extends WithServer {
    /** The device's pictures, newest first, as MediaStore lists them. */
    static final List<File> pictures = new ArrayList<>();

    /** MediaStore's provider ("media"): lists the pictures' paths (_data). */
    public static class Media extends ContentProvider {
        /**
         * Returning true marks the provider as ready, so queries are served.
         */
        public boolean onCreate() { return true; }
        /**
         * Selection, arguments and order are ignored. Each row carries one value, the file path,
         * so a one-column projection such as _data is expected, and rows follow the list's
         * newest-first order.
         */
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (File f : pictures) c.addRow(new Object[]{f.getPath()});
            return c;
        }
        public String getType(Uri uri) { return null; }
        /**
         * Writes do nothing: insert returns null, and delete and update report 0 rows.
         */
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The application of the current test, set again in setUp.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registering under the authority "media" makes MediaStore queries from the selector reach
        // Media.
        Robolectric.setupContentProvider(Media.class, "media");
        // Both lists are static and would otherwise carry pictures from earlier tests in the same
        // JVM.
        pictures.clear();
        Bimp.bmp.clear();
        TestSupport.forgetFileProviderPaths();
        // A started activity gets a parcelled copy of the intent, as the platform makes it.
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                Parcel parcel = Parcel.obtain();
                intent.writeToParcel(parcel, 0);
                // The parcel must be rewound before it is read, or reading would begin after the
                // written data.
                parcel.setDataPosition(0);
                intent.replaceExtras(Intent.CREATOR.createFromParcel(parcel));
                parcel.recycle();
                return null;
            }
        });
    }

    /**
     * The picture is a solid-colour PNG. The stream is closed here, so callers pass a new one each
     * time.
     */
    private static void png(OutputStream out, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** A picture saved on the device, listed first by MediaStore. */
    private String picture(String name) throws Exception {
        // The file is stored in the app's external DCIM folder at 40×30 pixels.
        File f = new File(app.getExternalFilesDir("DCIM"), name);
        png(new FileOutputStream(f), 40, 30);
        // Adding at the front keeps the list newest first: a, b, c added in that order are listed
        // c, b, a.
        pictures.add(0, f);
        return f.getPath();
    }

    private <T extends Activity> T page(Class<T> screen) {
        // The mkbox page link gives each screen a page to load, which creates its DWebView.
        Intent start = new Intent(app, screen).setData(Uri.parse("mkbox://page/upload.html"));
        return Robolectric.buildActivity(screen, start).setup().get();
    }

    private static String js(Activity page, String method, String data) throws Exception {
        DWebView web = findWeb(page.getWindow().getDecorView());
        String answer = ((DWebView.JsEntry) shadowOf(web).getJavascriptInterface("_dsbridge"))
                .call(method, "{\"data\":" + data + "}");
        // Idling runs the work the call posted to the main thread, such as showing a dialog.
        shadowOf(getMainLooper()).idle();
        return new JSONObject(answer).optString("data");
    }

    /**
     * Depth-first search that returns the first DWebView under v, or null when there is none.
     */
    private static DWebView findWeb(View v) {
        if (v instanceof DWebView) return (DWebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DWebView w = findWeb(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The page asks for an upload of type 1 to the disk; answers the choose-photo dialog. */
    private static Dialog mkmUpload(Activity page, String diskId) throws Exception {
        // JSONObject.quote turns the object into a JSON string, so the page sends
        // {"data":"{\"type\":\"1\",\"diskId\":\"disk01\"}"}, with the data passed as a string.
        js(page, "mkm_Upload", JSONObject.quote("{\"type\":\"1\",\"diskId\":\"" + diskId + "\"}"));
        // This may be an older dialog, or null, if the call showed none.
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps "take photo"; the camera writes a picture to the EXTRA_OUTPUT file and returns RESULT_OK. */
    private Intent takePhoto(Activity screen, Dialog dialog) throws Exception {
        // Taking a photo must start an image-capture intent whose EXTRA_OUTPUT is a content URI of
        // the app's own authority.
        tap(dialog, R.id.tv_take_camera);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.midevia.magicBox", out.getAuthority());
        // A 60×80 picture is written through the resolver into that URI, as a camera app writes
        // into the URI it is given.
        png(app.getContentResolver().openOutputStream(out), 60, 80);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // The intent the app starts after the camera result is the upload screen, which paths
        // checks.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static List<?> paths(Intent upload) {
        assertEquals(UploadPictrueActivity.class.getName(), upload.getComponent().getClassName());
        // TextureBytes is the serializable list of picture paths that the upload screen receives.
        return (List<?>) upload.getSerializableExtra("TextureBytes");
    }

    private static void click(GridView grid, int position) {
        // The position is also passed as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(getMainLooper()).idle();
    }

    private void grant() {
        // Both permissions are granted up front, so the camera starts with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void pageUploadThroughCameraAndSelector() throws Exception {
        // MediaStore lists these pictures as c, b, a.
        String a = picture("a.png"), b = picture("b.png"), c = picture("c.png");
        CommonActivity page = page(CommonActivity.class);
        Dialog dialog = mkmUpload(page, "disk01");
        // mkm_Upload keeps the disk in a static field that the later upload reads.
        assertEquals("disk01", OKhttpMain.diskId);
        assertTrue(dialog.isShowing());
        TestSupport.saveScreen(page, "upload_choose");
        assertEquals("Take photo\nChoose from album\nCancel\n", TestSupport.texts(dialog.getWindow().getDecorView()));
        tap(dialog, R.id.tv_cancel);
        assertFalse(dialog.isShowing());

        // Without the permission the camera is not started: the app asks for it, and the user grants it.
        tap(mkmUpload(page, "disk01"), R.id.tv_take_camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity. Taking it off the
        // queue leaves the camera intent next for takePhoto.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(page).getNextStartedActivity().getAction());
        grant();
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        List<?> photo = paths(takePhoto(page, mkmUpload(page, "disk01")));
        assertEquals(1, photo.size());
        // A non-empty file shows that the path points at the picture written through the camera
        // URI.
        assertTrue(new File((String) photo.get(0)).length() > 0);

        tap(mkmUpload(page, "disk01"), R.id.tv_select_pictrue);
        Intent select = shadowOf(page).getNextStartedActivity();
        // Starting from the page, the selector may pick up to 12 pictures.
        assertEquals(12, select.getIntExtra("max_select_count", 0));
        MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, select).setup().get();
        GridView grid = selector.findViewById(R.id.gv_mis);
        assertEquals(3, grid.getCount());
        // The cells hold c, b, a. Tapping 0, 2, 1 and then 1 again ticks c, a and b, then unticks
        // b, leaving two picked as "Done (2/12)" shows.
        click(grid, 0);
        click(grid, 2);
        click(grid, 1);
        click(grid, 1);
        TestSupport.saveScreen(selector, "upload_selector");
        TextView done = selector.findViewById(R.id.tv_mis_done);
        assertEquals("Done (2/12)", done.getText().toString());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        shadowOf(page).receiveResult(select, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        // The result keeps the order of the taps, c then a, rather than the list order.
        assertEquals(Arrays.asList(c, a), paths(shadowOf(page).getNextStartedActivity()));
    }

    /**
     * The six screens that host an upload page, each run through the bridge checks below.
     */
    private static final List<Class<? extends Activity>> uploadPages = Arrays.asList(SearchActivity.class,
            StepDirectionActivity.class, MyPictureAvtivity.class, CommonActivity.class, CustomActivity.class, OtherUrlActivity.class);

    /** A WebView calls mkm_Upload on its own bridge thread: the picker still shows. */
    @Test
    public void uploadCalledOnTheBridgeThreadShowsThePicker() throws Exception {
        for (Class<? extends Activity> screen : uploadPages) {
            Activity page = page(screen);
            DWebView.JsEntry entry = (DWebView.JsEntry) shadowOf(findWeb(page.getWindow().getDecorView())).getJavascriptInterface("_dsbridge");
            Thread bridge = new Thread(() -> entry.call("mkm_Upload",
                    "{\"data\":" + JSONObject.quote("{\"type\":\"1\",\"diskId\":\"disk01\"}") + "}"));
            bridge.start();
            bridge.join();
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The screen's name is the failure message, so a failing screen is named.
            assertTrue(screen.getSimpleName(), dialog != null && dialog.isShowing());
            // Dismissing makes a dialog that stays from this screen fail the next screen's
            // isShowing check, instead of passing it.
            dialog.dismiss();
        }
    }

    @Test
    public void cameraUploadSendsOnlyTheNewPhoto() throws Exception {
        grant();
        for (Class<? extends Activity> screen : uploadPages) {
            Activity page = page(screen);
            // A camera run the user cancels leaves no path behind.
            tap(mkmUpload(page, "disk01"), R.id.tv_take_camera);
            // The camera intent is answered with RESULT_CANCELED, so that run ends with no photo.
            shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            List<?> once = paths(takePhoto(page, mkmUpload(page, "disk01")));
            // Only the new photo is sent, not one from the cancelled run.
            assertEquals(screen.getSimpleName(), 1, once.size());
            String first = (String) once.get(0);
            List<?> second = paths(takePhoto(page, mkmUpload(page, "disk01")));
            assertEquals(screen.getSimpleName(), 1, second.size());
            // Each shot is written to a new file, so the second path differs from the first.
            assertFalse(first.equals(second.get(0)));
        }
    }

    /** A tab's page asks for an upload of type 1 from the bridge's own thread, as a WebView calls; answers the picker. */
    private static Dialog tabUpload(MainActivity main, int web) throws Exception {
        DWebView.JsEntry page = (DWebView.JsEntry) shadowOf((DWebView) main.findViewById(web)).getJavascriptInterface("_dsbridge");
        // After the reset, the return value is null unless this call shows a picker.
        ShadowDialog.reset();
        // The data string holds {"type":"1"} with no diskId.
        Thread bridge = new Thread(() -> page.call("mkm_Upload", "{\"data\":\"{\\\"type\\\":\\\"1\\\"}\"}"));
        bridge.start();
        bridge.join();
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tabUploadShowsThePickerAndSendsOnlyTheNewPhoto() throws Exception {
        grant();
        server.setLatestVersion("1.0.0", "own_channel", "2"); // the installed version: no update dialog
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each pair is a tab button and the DWebView that the tab shows.
        int[][] tabs = {{R.id.rl_1, R.id.bwv_home}, {R.id.rl_2, R.id.bwv_roomdesign}, {R.id.rl_3, R.id.bwv_custom}, {R.id.rl_5, R.id.bwv_my}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            shadowOf(getMainLooper()).idle();
            Dialog picker = tabUpload(main, tab[1]);
            assertTrue(picker.isShowing());
            // the camera is cancelled; the next photo is sent alone
            tap(picker, R.id.tv_take_camera);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            // After the cancelled camera run, the next shot sends exactly one path.
            assertEquals(1, paths(takePhoto(main, tabUpload(main, tab[1]))).size());
        }
    }

    @Test
    public void uploadScreen() throws Exception {
        ArrayList<String> given = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            given.add(picture("p" + i + ".png"));
        }
        Intent start = new Intent(app, UploadPictrueActivity.class).putExtra("TextureBytes", given);
        UploadPictrueActivity screen = Robolectric.buildActivity(UploadPictrueActivity.class, start).setup().get();
        GridView grid = screen.findViewById(R.id.gridView);
        TextView more = screen.findViewById(R.id.tv_shownumber);
        // The grid has nine photos plus one add cell, so 10 cells, and 12 − 9 = 3 more can be
        // added.
        assertEquals(10, grid.getCount());
        assertEquals("You can add 3 more photos", more.getText().toString());

        // The add cell offers the same choices: the camera adds one photo, the selector up to the free slots.
        click(grid, 9);
        // Cell 9 is the add cell. Its dialog's camera adds one photo, giving 10 photos plus the
        // add cell, so 11 cells.
        takePhoto(screen, ShadowDialog.getLatestDialog());
        assertEquals(11, grid.getCount());
        // Cell 10 is now the add cell.
        click(grid, 10);
        tap(ShadowDialog.getLatestDialog(), R.id.tv_select_pictrue);
        Intent select = shadowOf(screen).getNextStartedActivity();
        MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, select).setup().get();
        GridView pick = selector.findViewById(R.id.gv_mis);
        click(pick, 0);
        click(pick, 1);
        click(pick, 2);
        // The free slots are 12 − 10 = 2, so the third tap is refused with a toast. "12/12" counts
        // the 10 photos already present plus the 2 picked.
        assertEquals("You can select up to 2 pictures", ShadowToast.getTextOfLatestToast());
        TextView done = selector.findViewById(R.id.tv_mis_done);
        assertEquals("Done (12/12)", done.getText().toString());
        done.performClick();
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        shadowOf(getMainLooper()).idle();
        // At the limit there is no add cell, so 12 cells and 12 entries in Bimp.bmp.
        assertEquals(12, grid.getCount());
        assertEquals(12, Bimp.bmp.size());
        assertEquals("You can add 0 more photos", more.getText().toString());

        // Edit mode: tick, select all, untick one (the label goes back), delete the ticked.
        screen.findViewById(R.id.rl_edit).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.my_edit).getVisibility());
        TextView selectAll = screen.findViewById(R.id.textView1);
        TextView delete = screen.findViewById(R.id.textView2);
        screen.findViewById(R.id.selectall).performClick();
        assertEquals("Deselect all", selectAll.getText().toString());
        assertEquals("Delete(12)", delete.getText().toString());
        screen.findViewById(R.id.selectall).performClick();
        assertEquals("Select all", selectAll.getText().toString());
        assertEquals("Delete", delete.getText().toString());
        screen.findViewById(R.id.selectall).performClick();
        // Unticking one cell after select all leaves 11 ticked and puts the label back to "Select
        // all".
        click(grid, 5);
        assertEquals("Select all", selectAll.getText().toString());
        assertEquals("Delete(11)", delete.getText().toString());
        TestSupport.saveScreen(screen, "upload_edit");
        // Following the label toggling above, these two taps select all and then clear, so only
        // cells 0 and 11 are ticked. Deleting them leaves 10 photos, 11 cells with the add cell,
        // and 12 − 10 = 2 free.
        screen.findViewById(R.id.selectall).performClick();
        screen.findViewById(R.id.selectall).performClick();
        click(grid, 0);
        click(grid, 11);
        screen.findViewById(R.id.delate).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Photos deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(11, grid.getCount());
        assertEquals("You can add 2 more photos", more.getText().toString());
        screen.findViewById(R.id.done).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.my_edit).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.upload_pic).getVisibility());

        // Back with photos asks first: keep editing stays, discard empties the list and closes.
        screen.onBackPressed();
        // The positive button keeps the screen open and the 10 photos in place.
        tap(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
        assertFalse(screen.isFinishing());
        assertEquals(10, Bimp.bmp.size());
        screen.onBackPressed();
        // The negative button discards the photos and closes the screen.
        tap(ShadowDialog.getLatestDialog(), R.id.dialog_negative);
        assertTrue(screen.isFinishing());
        assertEquals(0, Bimp.bmp.size());
    }

    /**
     * Signs in as admin and stores the token and userId under share_data. Here the id is read from
     * val.userinfo.userid, and the id is returned for the upload checks.
     */
    private String login() throws Exception {
        String body = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/v1/bacount/loginsign")
                .post(new FormBody.Builder().add("username", "admin").add("password", "admin123").build())
                .build()).execute().body().string();
        JSONObject val = new JSONObject(body).getJSONObject("val");
        String userId = val.getJSONObject("userinfo").getString("userid");
        app.getSharedPreferences("share_data", Context.MODE_PRIVATE).edit()
                .putString("token", val.getString("token")).putString("userId", userId).commit();
        return userId;
    }

    private int uploadTag() {
        // The upload state in app_only, read as 0 when unset. The test waits for -1 when an upload
        // is done, 1 after the 100 answer has been given, and -2 when the server refuses.
        return app.getSharedPreferences("app_only", Context.MODE_PRIVATE).getInt("upload_tag", 0);
    }

    private void upload(String... files) {
        // The paths are copied into an ArrayList for the TextureBytes extra.
        Intent start = new Intent(app, UploadPictrueActivity.class).putExtra("TextureBytes", new ArrayList<>(Arrays.asList(files)));
        UploadPictrueActivity screen = Robolectric.buildActivity(UploadPictrueActivity.class, start).setup().get();
        screen.findViewById(R.id.upload_pic).performClick();
        assertEquals("Uploading in the background…", ShadowToast.getTextOfLatestToast());
        // The screen closes right after the toast, while the upload goes on in the background.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void uploadAndProgress() throws Exception {
        String userId = login();
        String a = picture("a.png"), b = picture("b.png");
        CommonActivity page = page(CommonActivity.class);
        // Before any upload, the page gets "-1".
        assertEquals("-1", js(page, "mkm_getProgress", "null"));
        SharedPreferences appOnly = app.getSharedPreferences("app_only", Context.MODE_PRIVATE);
        // With uploadsum 3 and uploadnum 2 the page gets "33". When the upload is done it gets
        // "100".
        appOnly.edit().putInt("uploadsum", 3).putInt("uploadnum", 2).commit();
        assertEquals("33", js(page, "mkm_getProgress", "null"));

        // The dialog is dismissed without a choice, so its only effect is setting the disk to
        // disk01.
        mkmUpload(page, "disk01").dismiss();
        upload(a, b);
        TestSupport.waitFor(() -> uploadTag() == -1);
        assertEquals("100", js(page, "mkm_getProgress", "null"));
        // The server records the uploads in order, with file name, disk and user for each.
        List<Map<String, String>> uploads = server.uploads();
        assertEquals(2, uploads.size());
        assertEquals("a.png", uploads.get(0).get("fileName"));
        assertEquals("b.png", uploads.get(1).get("fileName"));
        assertEquals("disk01", uploads.get(1).get("diskId"));
        assertEquals(userId, uploads.get(1).get("userId"));
        // After completion, uploadsum is reset to -1.
        assertEquals(-1, appOnly.getInt("uploadsum", 0));
        // "100" is answered once; 2 s later the page sees "not started" again.
        TestSupport.waitFor(() -> uploadTag() == 1);
        assertEquals("-1", js(page, "mkm_getProgress", "null"));

        // A disk the server does not know: the upload is refused.
        mkmUpload(page, "disk09").dismiss();
        upload(a);
        TestSupport.waitFor(() -> uploadTag() == -2);
        assertEquals("-2", js(page, "mkm_getProgress", "null"));
        assertEquals(2, server.uploads().size());
    }
}
