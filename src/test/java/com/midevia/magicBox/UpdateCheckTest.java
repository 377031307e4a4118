/*
 * Checks the app's update flow under Robolectric against the test server that the parent class
 * starts. setUp places the public folders inside external storage, empties FileProvider's path
 * cache and binds DownloadService for the screens. updateDialog waits until a dialog is showing.
 * installer polls the activities the app starts until it finds an APK install intent. The tests
 * cover the download started from the login-mode screen and the permission MainActivity asks for
 * first. They also cover a forced store update on the pad screen, which is followed by a run at
 * the current version that must show no dialog. The last test starts the same download from the
 * my-tab page's mkm_Update bridge call.
 */
package com.midevia.magicBox;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.activity.PadActivity;
import com.midevia.magicBox.activity.Selectloginmode;
import com.midevia.magicBox.download.DownloadService;
import com.midevia.magicBox.http.OKhttpMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.zip.ZipFile;

import wendu.dsbridge.DWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check and the download of the new version. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateCheckTest extends WithServer {
    /**
     * The application of the current test, set again in setUp because Robolectric builds a new one
     * for each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a device's layout: the public folders lie in external storage (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Without this step, FileProvider would keep the storage roots it resolved in an earlier
        // test, and its content URIs would point at folders that no longer exist.
        TestSupport.forgetFileProviderPaths();
        // the host binds DownloadService for the screens
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Any bindService call for DownloadService then receives this service's own binder, so the
        // screens drive a real service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
    }

    private static Dialog updateDialog() throws Exception {
        // TestSupport.waitFor runs the main looper for up to 10 s, because the version answer
        // arrives on OkHttp's threads.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private Intent installer() throws Exception {
        // A one-element array holds the match, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            // Each poll takes the next started intent off Robolectric's queue, so started
            // activities of other types are passed over and dropped.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && "application/vnd.android.package-archive".equals(i.getType())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void ownChannelUpdateDownloadsAndOpensTheInstaller() throws Exception {
        // Storage is granted before the screen starts, so tapping submit downloads at once instead
        // of requesting a permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Selectloginmode modes = Robolectric.buildActivity(Selectloginmode.class).setup().get();
        Dialog dialog = updateDialog();
        String texts = TestSupport.texts(dialog.getWindow().getDecorView());
        assertTrue(texts, texts.contains(modes.getString(R.string.title_update)));
        assertTrue(texts, texts.contains("1.0.0_com.android.vending"));
        // the letters "null" inside a word reach the dialog as they are
        assertTrue(texts, texts.contains("Version 2.1.0: faster photo loading, store switching and upload fixes; annulled orders no longer show."));
        dialog.findViewById(R.id.submit).performClick();
        // The installer receives a content URI under the app's FileProvider authority, not a file
        // path.
        assertEquals("content://com.midevia.magicBox/magicbox_download/app-2.1.0.apk", installer().getDataString());
        assertFalse(dialog.isShowing());
        // Public Downloads lies inside external storage here because of the mapping made in setUp.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "magicbox/app-2.1.0.apk");
        // Opening the file as a zip and finding version.txt shows that the whole archive was
        // written.
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("version.txt"));
        }
    }

    @Test
    public void mainAsksForStorageBeforeDownloading() throws Exception {
        // Cleared here, while the my-tab test sets it to true, so this MainActivity shows the
        // startup update dialog.
        OKhttpMain.getInstance().hascheckedversion = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = updateDialog();
        dialog.findViewById(R.id.submit).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // With only the permission request made, the dialog stays open and nothing has been
        // downloaded yet.
        assertTrue(dialog.isShowing());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The callback is invoked directly with the request code and permissions the activity
        // used, as the platform would do after the user agrees.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        installer();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedStoreUpdateOnPadOpensTheStoreAndCurrentVersionShowsNothing() throws Exception {
        server.setLatestVersion("2.1.0", "google_play", "3");
        // the store app named by meta-data channelstore is installed
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // The package manager must resolve the store app, and handle http view links through it,
        // before the app can send the update there.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, links);
        Intent link = new Intent().setData(Uri.parse("mkbox://otherurl?url=https://www.vendor.example&isappquit=1"));
        Robolectric.buildActivity(PadActivity.class, link).setup();
        Dialog dialog = updateDialog();
        // A hidden cancel button means this update cannot be skipped.
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        dialog.findViewById(R.id.submit).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", open.getPackage());
        // The store is opened by package, and its data is the download address the server
        // reported.
        assertEquals(server.url() + "/files/app-2.1.0.apk", open.getDataString());

        // 1.0.0 is the installed version string that the first test finds in the dialog, so this
        // check finds nothing newer.
        server.setLatestVersion("1.0.0", "own_channel", "2");
        // Clears the earlier dialog so that getLatestDialog can only return one shown by the next
        // screen.
        ShadowDialog.reset();
        Robolectric.buildActivity(Selectloginmode.class).setup();
        // No condition can signal that no dialog will come, so the looper runs about 50 × 20 ms =
        // 1 s before the check.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void myTabPageUpdateUsesTheSameDownload() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Set to true here, where the storage test sets it to false to get the startup dialog.
        OKhttpMain.getInstance().hascheckedversion = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_5).performClick();
        shadowOf(getMainLooper()).idle();
        DWebView page = main.findViewById(R.id.bwv_my);
        // The object registered as _dsbridge is the one a page's script calls into.
        DWebView.JsEntry entry = (DWebView.JsEntry) shadowOf(page).getJavascriptInterface("_dsbridge");
        // from the bridge's own thread, as a WebView calls
        Thread bridge = new Thread(() -> entry.call("mkm_Update",
                "{\"data\":{\"downloadUrl\":\"" + server.url() + "/files/app-2.1.0.apk\",\"content\":\"New photo tools\"}}"));
        bridge.start();
        // Joining ensures the call has returned, so the idle that follows runs whatever it posted
        // to the main thread.
        bridge.join();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains("New photo tools"));
        // A visible cancel button means this page's update may be skipped.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel).getVisibility());
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("application/vnd.android.package-archive", installer().getType());
    }
}
