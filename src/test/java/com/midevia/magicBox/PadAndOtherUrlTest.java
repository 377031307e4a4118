package com.midevia.magicBox;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.midevia.magicBox.activity.OtherUrlActivity;
import com.midevia.magicBox.activity.PadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet home (PadActivity) and external pages (OtherUrlActivity) opened from a link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-xlarge-mdpi")
public class PadAndOtherUrlTest extends WithServer {
    /**
     * The permissions the screens ask for before opening the file chooser; granting them on the
     * application makes a tap go straight to the chooser.
     */
    private static final String[] FILE_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private Intent link(String query) {
        // Uri.encode escapes the page address, so its ':' and '/' stay inside the url parameter;
        // query must start with '&', as in "&isappquit=1", so it adds more parameters to the outer
        // link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://otherurl?url=" + Uri.encode(server.url() + "/index.html") + query));
    }

    /** What the page's file input receives. */
    private static class Input implements ValueCallback<Uri[]> {
        final List<String> received = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            received.add(value == null ? null : Arrays.toString(value));
        }
    }

    /** The page's <input type=file> is tapped: the chooser opens for request 6. */
    private static ShadowActivity.IntentForResult tapFileInput(Activity a, WebView web, Input input) {
        // The file chooser params argument is passed as null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, input, null);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(6, chooser.requestCode);
        // The chooser wraps a GET_CONTENT intent for any type in its EXTRA_INTENT.
        Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertEquals("*/*", files.getType());
        return chooser;
    }

    @Test
    public void padShowsTheLinkedPageGoesBackThroughItAndExitsOnTheSecondBack() throws Exception {
        // With isappquit=1 a back press at the first page does not close the screen but leaves the
        // app.
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, link("&isappquit=1")).setup().get();
        WebView web = pad.findViewById(R.id.bwv_designdetail);
        assertEquals(server.url() + "/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, pad.getRequestedOrientation());

        // Two history entries let the WebView go back once before the screen handles back itself.
        shadowOf(web).pushEntryToHistory(server.url() + "/index.html"); // the page loads and the user follows a link
        shadowOf(web).pushEntryToHistory(server.url() + "/goods.html");
        // The first back goes back in the page history instead of closing the screen.
        pad.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(server.url() + "/index.html", web.getUrl());
        // At the first page, one back only shows the "one more to quit" toast and keeps the
        // screen; the next one leaves the app, which expectExit checks.
        pad.onBackPressed();
        assertEquals(pad.getString(R.string.onemorequit), ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());
        TestSupport.expectExit(pad::onBackPressed);
    }

    @Test
    public void padFileInputHandsThePickedFileToThePageAndBackFinishesWithoutIsappquit() {
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, link("&isappquit=0")).setup().get();
        WebView web = pad.findViewById(R.id.bwv_designdetail);
        Input input = new Input();
        // Without the permissions, the callback is handed null at once, which frees the page's
        // file input, and the permissions are requested.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, input, null);
        shadowOf(getMainLooper()).idle();
        // The cast makes asList build a one-element list holding null, not read null as a whole
        // varargs array.
        assertEquals(Arrays.asList((String) null), input.received);
        assertEquals(Arrays.asList(FILE_PERMISSIONS), Arrays.asList(shadowOf(pad).getLastRequestedPermission().requestedPermissions));

        shadowOf(pad.getApplication()).grantPermissions(FILE_PERMISSIONS);
        ShadowActivity.IntentForResult chooser = tapFileInput(pad, web, input);
        // receiveResult delivers the chooser's result to the screen; the picked content URI
        // reaches the page as a one-element array, which is received entry 1 after the earlier
        // null.
        shadowOf(pad).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/9")));
        assertEquals("[content://media/external/file/9]", input.received.get(1));

        // A cancelled pick still calls the callback, with null, so the input can be used again.
        chooser = tapFileInput(pad, web, input);
        shadowOf(pad).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(input.received.get(2));
        // With isappquit=0 back simply finishes the screen.
        pad.onBackPressed();
        assertTrue(pad.isFinishing());
    }

    @Test
    public void padLinkWithoutIsappquitOpensItsPageAndBackCloses() {
        // Without isappquit the page still loads, and back finishes the screen as it does with
        // isappquit=0.
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, link("")).setup().get();
        assertEquals(server.url() + "/index.html", shadowOf((WebView) pad.findViewById(R.id.bwv_designdetail)).getLastLoadedUrl());
        pad.onBackPressed();
        assertTrue(pad.isFinishing());
    }

    /** Only the app's own pages open an address in OtherUrlActivity: no other app or browser link reaches it. */
    @Test
    public void otherUrlIsNotOpenToOtherApps() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // exported false keeps other apps from starting the screen by name; a null resolve for a
        // BROWSABLE view intent means no browser link reaches it.
        assertFalse(pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), OtherUrlActivity.class), 0).exported);
        assertNull(pm.resolveActivity(link("").addCategory(Intent.CATEGORY_BROWSABLE), 0));
    }

    @Test
    public void otherUrlFullscreenAndAutorotAndItsFileInput() {
        Intent link = link("&fullscreen=1&autorot=1");
        OtherUrlActivity full = Robolectric.buildActivity(OtherUrlActivity.class, link).setup().get();
        // Reads windowFullscreen from the theme the screen runs with; fullscreen=1 has to give it
        // a fullscreen theme.
        TypedArray theme = full.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen});
        assertTrue(theme.getBoolean(0, false));
        WindowManager.LayoutParams lp = full.getWindow().getAttributes();
        // Fullscreen also sets a translucent status bar, lays the page into the cutout on short
        // edges and hides the navigation bar; autorot=1 gives sensor orientation.
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
        assertTrue((full.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, full.getRequestedOrientation());

        // Without the flags the theme is not fullscreen and the screen stays in portrait.
        OtherUrlActivity plain = Robolectric.buildActivity(OtherUrlActivity.class, link("")).setup().get();
        theme = plain.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen});
        assertFalse(theme.getBoolean(0, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, plain.getRequestedOrientation());

        // Granted before the tap, so the callback gets no null first and holds just the picked
        // file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FILE_PERMISSIONS);
        WebView web = full.findViewById(R.id.bwv_designdetail);
        Input input = new Input();
        ShadowActivity.IntentForResult chooser = tapFileInput(full, web, input);
        shadowOf(full).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/12")));
        assertEquals(Arrays.asList("[content://media/external/file/12]"), input.received);
    }
}
