package com.midevia.magicBox;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.midevia.magicBox.activity.CommonActivity;
import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.utils.MyCaptureActivity;
import com.midevia.magicBox.utils.MyNewCaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import wendu.dsbridge.DWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR scanner screens and what a scanned code opens: mkm_Scan, mkm_ScanNew, a picture picked from the album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanTest extends WithServer {
    /**
     * The order matters: the permission test compares this exact array with what the screen
     * requested.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The deep link that an accepted material code with id 123 leads to; both the https and the
     * http form of the code expect it.
     */
    private static final String PAGE = "mkbox://form/materialsDetail.html?id=123&type=sku";
    private Application app;

    /** The album's media provider: a picked image's content Uri has the file in its DATA column. */
    public static class Album extends ContentProvider {
        /**
         * Static, so a test can set the path before Robolectric creates the provider; every query
         * then answers with this one path.
         */
        static String file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // There is a single "_data" column whatever projection is asked for, so a lookup of
            // that column by name finds the file path.
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{file});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Any Uri is reported as a PNG image, so a caller that checks the type accepts the
            // picked picture.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update do nothing, since the scanner only reads from the album.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front so the scan reaches the scanner; the permission
        // test then denies one of them again.
        shadowOf(app).grantPermissions(PERMS);
    }

    /** A PNG of a QR code holding text (null: a blank picture). */
    private File picture(String text) throws Exception {
        // With null text the matrix stays null, every pixel turns white, and the picture holds no
        // code at all.
        BitMatrix m = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Each black module of the 300×300 matrix becomes a black pixel, so the decoder
                // reads back exactly the encoded text.
                b.setPixel(x, y, m != null && m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The name comes from String.valueOf(text).hashCode(), so null hashes as "null". The same
        // text reuses and overwrites the same file in the cache directory.
        File f = new File(app.getCacheDir(), "qr" + String.valueOf(text).hashCode() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value 100 has no effect on the pixels.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * A depth-first, pre-order search for the first shown view of the type, or null. A hidden
     * match is passed over, and its children are searched next.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A page's call of an app method through the bridge of the screen's web view on show. */
    private static String call(Activity screen, String method, String arg) {
        // Only a DWebView that is shown counts, so the bridge used is the one on the visible page.
        WebView web = find(screen.getWindow().getDecorView(), DWebView.class);
        // The bridge's entry object is registered under "_dsbridge"; calling it stands in for the
        // page's JavaScript call. The argument JSON carries "data" and, for async calls,
        // "_dscbstub". The return value is the bridge's JSON reply.
        return ((DWebView.JsEntry) shadowOf(web).getJavascriptInterface("_dsbridge")).call(method, arg);
    }

    private static Activity open(Class<? extends Activity> type, String link) {
        // setup() runs create, start and resume with the link as the intent data, as a deep link
        // would open the screen.
        Activity a = Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Work posted while the screen was set up runs here, before the test goes through the
        // bridge.
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /** The scanner screen opens, its album button is tapped and the picture is picked. */
    private static Activity pick(ActivityController<? extends Activity> scanner, Uri picture) {
        Activity capture = scanner.get();
        // The tests rely on the first shown Button of the scanner being its album button.
        find(capture.getWindow().getDecorView(), Button.class).performClick();
        ShadowActivity.IntentForResult album = shadowOf(capture).getNextStartedActivityForResult();
        // The album is asked for with request code 10.
        assertEquals(10, album.requestCode);
        // The picked picture's Uri comes back as RESULT_OK data, and the scanner decodes it from
        // there.
        shadowOf(capture).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picture));
        return capture;
    }

    private static ActivityController<? extends Activity> scanner(Intent scan) throws Exception {
        // The class is taken from the recorded intent, so the same helper builds MyCaptureActivity
        // or MyNewCaptureActivity.
        return Robolectric.buildActivity(Class.forName(scan.getComponent().getClassName())
                .asSubclass(Activity.class), scan).setup();
    }

    /** The scanner's answer goes back to the screen that asked; returns what the screen started then. */
    private static Intent answer(Activity screen, Intent scan, Activity capture) {
        // The scanner must have set a result and finished before that result is passed on.
        assertTrue(capture.isFinishing());
        // Earlier starts are cleared, so the intent returned below can only come from handling
        // this result.
        shadowOf(screen).clearNextStartedActivities();
        // Passing the original request intent keeps the request code, 4 or 5, so the screen's
        // onActivityResult tells the two kinds of scan apart.
        shadowOf(screen).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // Null when handling the result started nothing, as with mkm_ScanNew, whose answer goes to
        // the page.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String loadedPage(Intent page) {
        Activity common = Robolectric.buildActivity(CommonActivity.class, page).setup().get();
        // The intent is opened in CommonActivity, and the URL its bwv_designdetail web view last
        // loaded is read back.
        return shadowOf((WebView) common.findViewById(R.id.bwv_designdetail)).getLastLoadedUrl();
    }

    @Test
    public void materialPictureFromTheAlbumOpensItsPageFromTheHomeTab() throws Exception {
        Activity main = open(MainActivity.class, "mkbox://home/1");
        // The bridge answers {"code":0} at once; the scan result comes later through
        // onActivityResult.
        assertEquals("{\"code\":0}", call(main, "mkm_Scan", "{\"data\":\"\"}"));
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // mkm_Scan uses request code 4, while mkm_ScanNew uses 5.
        assertEquals(4, scan.requestCode);
        ActivityController<? extends Activity> scanner = scanner(scan.intent);
        Activity capture = pick(scanner, Uri.fromFile(picture("https://v.designapp.example/sku/123")));
        // The scanner hands the decoded text back under the "codedContent" extra.
        assertEquals("https://v.designapp.example/sku/123", shadowOf(capture).getResultIntent().getStringExtra("codedContent"));
        Intent page = answer(main, scan.intent, capture);
        assertEquals(PAGE, page.getDataString());
        assertEquals("https://app.midevia.com/materialsDetail.html?id=123&type=sku", loadedPage(page));
    }

    @Test
    public void materialPictureFromTheAlbumOpensItsPageFromADeepLinkScreen() throws Exception {
        // The http form of the same code is used here; Album.file must be set before the provider
        // is registered.
        Album.file = picture("http://v.designapp.example/sku/123").getPath();
        Robolectric.setupContentProvider(Album.class, "media");
        Activity common = open(CommonActivity.class, "mkbox://form/list.html");
        call(common, "mkm_Scan", "{\"data\":\"\"}");
        Intent scan = shadowOf(common).getNextStartedActivityForResult().intent;
        // The id 7 is arbitrary, since Album ignores the Uri.
        Activity capture = pick(scanner(scan), Uri.parse("content://media/external/images/media/7"));
        assertEquals(PAGE, answer(common, scan, capture).getDataString());
    }

    @Test
    public void everyOtherScreenAndTabOpensTheScannedMaterial() throws Exception {
        // The two arrays run in parallel: each activity class in screens is opened with the link
        // at the same index as its data.
        String[] links = {"home/2", "home/3", "home/4", "home/5", "custom/a.html", "designdetail/a.html",
                "goods/a.html", "mydesign/a.html", "mypicture/a.html", "otherurl?url=https%3A%2F%2Fx.example%2F",
                "search/a.html", "skudetail/a.html", "stepdirection/a.html", "pad?url=https%3A%2F%2Fx.example%2F&isappquit=0"};
        String[] screens = {"MainActivity", "MainActivity", "MainActivity", "MainActivity", "CustomActivity",
                "DesignDetailActivity", "GoodsActivity", "MyDesignActivity", "MyPictureAvtivity", "OtherUrlActivity",
                "SearchActivity", "SkuDetailActivity", "StepDirectionActivity", "PadActivity"};
        // A canned RESULT_OK answer stands in for the real scanner, so only each screen's handling
        // of the result is tested.
        Intent code = new Intent().putExtra("codedContent", "https://v.designapp.example/sku/123");
        for (int i = 0; i < links.length; i++) {
            String name = "com.midevia.magicBox.activity." + screens[i];
            Activity screen = open(Class.forName(name).asSubclass(Activity.class), "mkbox://" + links[i]);
            call(screen, "mkm_Scan", "{\"data\":\"\"}");
            ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
            // The link is the assertion message, so a failure names the screen that went wrong.
            assertEquals(links[i], MyCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
            // Every screen starts the scanner with a ZxingConfig under "zxingConfig".
            assertTrue(scan.intent.getSerializableExtra("zxingConfig") instanceof ZxingConfig);
            shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, code);
            assertEquals(links[i], PAGE, shadowOf(screen).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void withoutCameraOrStorageTheScanAsksForThem() {
        // Only storage is denied and the camera stays granted, yet both permissions are expected
        // in the request.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity common = open(CommonActivity.class, "mkbox://form/list.html");
        call(common, "mkm_Scan", "{\"data\":\"\"}");
        // Runs the posted permission request.
        shadowOf(getMainLooper()).idle();
        // The request appears as a started REQUEST_PERMISSIONS activity, and the next assertion
        // shows that no scanner was started after it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(common).getNextStartedActivity().getAction());
        assertNull(shadowOf(common).getNextStartedActivity());
        assertArrayEquals(PERMS, shadowOf(common).getLastRequestedPermission().requestedPermissions);
        // A dialog is showing as well.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scannerRefusesForeignCodesAndRemindsWhileNothingIsScanned() throws Exception {
        // The scanner is started on its own, with a default config and no screen to answer to.
        Intent start = new Intent(app, MyCaptureActivity.class).putExtra("zxingConfig", new ZxingConfig());
        ActivityController<MyCaptureActivity> scanner = Robolectric.buildActivity(MyCaptureActivity.class, start).setup();
        MyCaptureActivity capture = scanner.get();
        TestSupport.saveScreen(capture, "scanner");
        Vibrator vibrator = (Vibrator) capture.getSystemService(Context.VIBRATOR_SERVICE);
        // Two codes are refused: one on a different host, and one with an extra path segment after
        // the id.
        for (String foreign : new String[]{"https://v.midevia.com/sku/123", "https://v.designapp.example/sku/123/4"}) {
            pick(scanner, Uri.fromFile(picture(foreign)));
            assertEquals(foreign, app.getString(R.string.unknowscan), ShadowToast.getTextOfLatestToast());
            // Each refusal vibrates for 500 ms, and the scanner stays open.
            assertEquals(500, shadowOf(vibrator).getMilliseconds());
            assertFalse(capture.isFinishing());
        }
        // A blank picture gives the "noscan" toast.
        pick(scanner, Uri.fromFile(picture(null)));
        assertEquals(app.getString(R.string.noscan), ShadowToast.getTextOfLatestToast());

        // scanning starts again 4 s after the refusal; the hint then comes every 10 s
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(13900));
        // At 13.9 s the first hint, due at 4 + 10 = 14 s, has not yet fired, so the latest toast
        // is still "noscan".
        assertEquals(app.getString(R.string.noscan), ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(app.getString(R.string.noscantimeout), ShadowToast.getTextOfLatestToast());
        // Idling up to 33.9 s covers hints at 14 s and 24 s but not at 34 s, which makes exactly
        // two more toasts.
        assertEquals(shown + 2, ShadowToast.shownToastCount());

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Resuming without the camera permission makes the scanner finish without a RESULT_OK.
        scanner.pause().resume();
        assertTrue(capture.isFinishing());
        assertFalse(shadowOf(capture).getResultCode() == Activity.RESULT_OK);
    }

    @Test
    public void scanNewChecksThePagesPatternAndHandsTheCodeToThePage() throws Exception {
        Activity common = open(CommonActivity.class, "mkbox://form/list.html");
        // The bean is escaped twice, once for Java and once as a string inside "data". Unwrapped,
        // the page's pattern is SN\d+, followed by its three texts.
        String bean = "{\\\"regex\\\":\\\"SN\\\\\\\\d+\\\",\\\"warningtext\\\":\\\"Not a serial\\\","
                + "\\\"noscantimeout\\\":\\\"Show the serial\\\",\\\"noscan\\\":\\\"No serial here\\\"}";
        // "_dscbstub" names the page's JavaScript callback, "cb", which later receives the code.
        assertEquals("{\"code\":0}", call(common, "mkm_ScanNew", "{\"data\":\"" + bean + "\",\"_dscbstub\":\"cb\"}"));
        ShadowActivity.IntentForResult scan = shadowOf(common).getNextStartedActivityForResult();
        assertEquals(MyNewCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(5, scan.requestCode);
        ActivityController<? extends Activity> scanner = scanner(scan.intent);

        Activity capture = pick(scanner, Uri.fromFile(picture("https://v.designapp.example/sku/123")));
        // The material code fails the page's pattern, so the page's warning text is shown and the
        // scanner keeps scanning.
        assertEquals("Not a serial", ShadowToast.getTextOfLatestToast());
        assertFalse(capture.isFinishing());
        pick(scanner, Uri.fromFile(picture(null)));
        assertEquals("No serial here", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
        // Here the page's own texts replace the app strings; 14 s is the 4 s restart plus the 10 s
        // hint.
        assertEquals("Show the serial", ShadowToast.getTextOfLatestToast());

        pick(scanner, Uri.fromFile(picture("SN42")));
        // A matching code, SN42, makes the screen start nothing.
        assertNull(answer(common, scan.intent, capture));
        WebView web = common.findViewById(R.id.bwv_designdetail);
        shadowOf(getMainLooper()).idle();
        // Once the looper runs, the code reaches the page as a call to cb that also deletes the
        // callback from window.
        assertEquals("cb(\"SN42\");delete window.cb;", shadowOf(web).getLastEvaluatedJavascript());

        // a page that gives no pattern takes any code
        call(common, "mkm_ScanNew", "{\"data\":\"{}\",\"_dscbstub\":\"cb2\"}");
        // A fresh scan under callback cb2 with an empty bean, answered by a new scanner.
        scan = shadowOf(common).getNextStartedActivityForResult();
        answer(common, scan.intent, pick(scanner(scan.intent), Uri.fromFile(picture("ANY CODE 7"))));
        shadowOf(getMainLooper()).idle();
        assertEquals("cb2(\"ANY CODE 7\");delete window.cb2;", shadowOf(web).getLastEvaluatedJavascript());
    }
}
