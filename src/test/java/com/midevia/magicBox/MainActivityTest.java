package com.midevia.magicBox;

import android.content.Intent;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.http.OKhttpMain;
import com.sbingo.guide.GuideView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import wendu.dsbridge.DWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.midevia.magicBox.TestSupport.prefs;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its five tabs, deep links, guides, full-picture mode, refreshes and exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest extends WithServer {
    /**
     * The arrays are parallel: index i holds the views and pressed icon of tab i + 1, and tap, web
     * and selectedTab all rely on that order.
     */
    private static final int[] TABS = {R.id.rl_1, R.id.rl_2, R.id.rl_3, R.id.rl_4, R.id.rl_5};
    private static final int[] TEXTS = {R.id.tv_home, R.id.tv_roomdesign, R.id.tv_custom, R.id.tv_goods, R.id.tv_my};
    private static final int[] ICONS = {R.id.iv_home, R.id.iv_roomdesign, R.id.iv_custom, R.id.iv_goods, R.id.iv_my};
    private static final int[] PRESSED = {R.mipmap.home_press, R.mipmap.roomdesign_press, R.mipmap.custom_press,
            R.mipmap.goods_press, R.mipmap.my_press};
    private static final int[] WEBVIEWS = {R.id.bwv_home, R.id.bwv_roomdesign, R.id.bwv_custom, R.id.bwv_goods, R.id.bwv_my};

    /**
     * Kept from the last launch so newIntent and the lifecycle steps reach the activity under
     * test.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server.setLatestVersion("1.0.0", "own_channel", "2"); // the installed version: no update dialog
    }

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling runs the tasks posted during setup, such as a deep link's tab switch, before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private MainActivity tap(MainActivity main, int tab) {
        // Tabs are numbered from 1, so tab 1 is TABS[0].
        main.findViewById(TABS[tab - 1]).performClick();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static DWebView web(MainActivity main, int tab) {
        return main.findViewById(WEBVIEWS[tab - 1]);
    }

    /** The selected tab: the one whose text is blue, checked against its pressed icon and the others' grey. */
    private static int selectedTab(MainActivity main) {
        // 0 means no tab is selected. The loop asserts that at most one tab matches, so a second
        // blue tab fails instead of overwriting the first.
        int selected = 0;
        for (int i = 0; i < 5; i++) {
            int color = ((TextView) main.findViewById(TEXTS[i])).getCurrentTextColor();
            // getCreatedFromResId gives the resource the background drawable was loaded from,
            // which is compared with the pressed icon's id.
            int icon = shadowOf(((ImageView) main.findViewById(ICONS[i])).getBackground()).getCreatedFromResId();
            if (color == 0xFF409EFF) {
                assertEquals(PRESSED[i], icon);
                assertEquals("one tab selected", 0, selected);
                selected = i + 1;
            } else {
                // Any colour other than the blue or this grey fails here.
                assertEquals(0xFF333333, color);
                assertFalse(icon == PRESSED[i]);
            }
        }
        return selected;
    }

    private Set<String> updateUrl() {
        // Copies the set, since the instance getStringSet returns must not be modified.
        return new HashSet<>(prefs("share_data").getStringSet("updateUrl", new HashSet<String>()));
    }

    @Test
    public void tabsShowTheirPagesAndAreRecorded() throws Exception {
        // The goods tab loads whatever URL freshgoods holds, so it is set before launch; tab 4 is
        // expected to load that same URL.
        prefs("share_data").edit().putString("freshgoods", "https://app.vendor.example/goods.html?brand=b01").apply();
        MainActivity main = launch(new Intent());
        assertEquals(1, selectedTab(main));
        String[] pages = {OKhttpMain.homeUrl, OKhttpMain.roomdesignUrl, OKhttpMain.customUrl,
                "https://app.vendor.example/goods.html?brand=b01", OKhttpMain.myUrl};
        for (int tab = 1; tab <= 5; tab++) {
            tap(main, tab);
            assertEquals(tab, selectedTab(main));
            assertEquals(pages[tab - 1], shadowOf(web(main, tab)).getLastLoadedUrl());
            assertTrue(web(main, tab).isShown());
            // no tab runs a secure page's plain-HTTP scripts and frames
            assertFalse(web(main, tab).getSettings().getMixedContentMode() == WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // After tab 5 is shown, the home view is hidden, so only the selected page is visible.
        assertFalse(web(main, 1).isShown());
        TestSupport.saveScreen(main, "main_tab5");
        // Waits for the record of the final switch, then checks that one record reports it with
        // tab 4 as last_url.
        TestSupport.waitFor(() -> server.records().stream().anyMatch(r -> "mkbox://home/5".equals(r.get("url"))));
        assertTrue(server.records().stream().anyMatch(r -> "ginkgo".equals(r.get("type"))
                && r.get("data").contains("\"url\":\"mkbox://home/5\"") && r.get("data").contains("\"last_url\":\"mkbox://home/4\"")));
    }

    @Test
    public void deepLinkPicksTabAtStartAndOnNewIntent() {
        // The number in the path picks the tab: home/4 starts on the goods tab.
        MainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://home/4")));
        assertEquals(4, selectedTab(main));
        assertEquals("1", prefs("share_data").getString("version", ""));
        // newIntent hands the link to the running activity instead of creating a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://home/3")));
        shadowOf(getMainLooper()).idle();
        assertEquals(3, selectedTab(main));
        assertTrue(web(main, 3).isShown());
        // Neither an out-of-range home/9 nor an intent without data changes the selection, so tab
        // 3 stays.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://home/9")));
        controller.newIntent(new Intent());
        shadowOf(getMainLooper()).idle();
        assertEquals(3, selectedTab(main));
    }

    @Test
    public void firstViewGuideShowsAndCloses() {
        MainActivity main = tap(launch(new Intent()), 2);
        View firstView = main.findViewById(R.id.first_view);
        assertEquals(View.GONE, firstView.getVisibility());
        ((DWebView.JsEntry) shadowOf(web(main, 2)).getJavascriptInterface("_dsbridge")).call("mkm_FirstOpenNetworkdisk", "{}");
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, firstView.getVisibility());
        main.findViewById(R.id.cl_know).performClick();
        assertEquals(View.GONE, firstView.getVisibility());
        // the guide shows on the first open only
        ((DWebView.JsEntry) shadowOf(web(main, 2)).getJavascriptInterface("_dsbridge")).call("mkm_FirstOpenNetworkdisk", "{}");
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, firstView.getVisibility());
    }

    @Test
    public void fullPictureModeAndBackWhileExpanded() {
        MainActivity main = launch(new Intent());
        View content = main.findViewById(R.id.fl_view);
        DWebView.JsEntry page = (DWebView.JsEntry) shadowOf(web(main, 1)).getJavascriptInterface("_dsbridge");
        // _dscbstub names the JavaScript callback to answer; the answer appears on the back press
        // that restores the layout, as the evaluated script below shows.
        page.call("mkm_picmaxormin", "{\"data\":\"max\",\"_dscbstub\":\"cb1\"}");
        shadowOf(getMainLooper()).idle();
        // Max stretches the content to 0.9999 of the parent height, and the normal share is
        // 0.92654. Both are compared exactly, with delta 0.
        assertEquals(0.9999f, ((ConstraintLayout.LayoutParams) content.getLayoutParams()).matchConstraintPercentHeight, 0f);
        // While expanded, back only shrinks the layout: no exit toast and no finish.
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(0.92654f, ((ConstraintLayout.LayoutParams) content.getLayoutParams()).matchConstraintPercentHeight, 0f);
        assertEquals("cb1(null);delete window.cb1;", shadowOf(web(main, 1)).getLastEvaluatedJavascript());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // Without a callback stub, max followed at once by min ends at the normal height.
        page.call("mkm_picmaxormin", "{\"data\":\"max\"}");
        page.call("mkm_picmaxormin", "{\"data\":\"min\"}");
        shadowOf(getMainLooper()).idle();
        assertEquals(0.92654f, ((ConstraintLayout.LayoutParams) content.getLayoutParams()).matchConstraintPercentHeight, 0f);
    }

    /** Logs an account in at the server stand-in and returns its token. */
    private String token(String login, String form) throws Exception {
        // Posts the login form straight to the server's login action, skipping the UI, so a test
        // can start already signed in.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/v1/bacount/" + login).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token.
            String body = in.useDelimiter("\\A").next();
            // The pattern keeps only the token value. If the body has no token field, replaceAll
            // leaves the whole body and that is what gets returned.
            return body.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        }
    }

    private static GuideView guide(MainActivity main) {
        // The guide is added as a direct child of the decor view, so only that level is searched;
        // null means no guide is showing.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof GuideView) {
                return (GuideView) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void myTabGuideShowsOnceWithShareDiskPermission() throws Exception {
        // the admin may use the share disk
        prefs("share_data").edit().putString("token", token("loginsign", "username=admin&password=admin123")).apply();
        MainActivity main = launch(new Intent());
        // The permission arrives from the server after launch and is saved as yuantuPer; tab 5 is
        // tapped only once it is stored.
        TestSupport.waitFor(() -> prefs("share_data").contains("yuantuPer"));
        tap(main, 5);
        GuideView guide = guide(main);
        assertTrue(TestSupport.texts(guide).contains(main.getString(R.string.ui_guide_mine)));
        // guide_mine lives in the separate app_only file and is already 1 while the guide is on
        // screen.
        assertEquals(1, prefs("app_only").getInt("guide_mine", 0));
        TestSupport.saveScreen(main, "main_guide_mine");
        guide.findViewById(R.id.cl_know_mine).performClick();
        assertNull(guide(main));
        // Leaving the My tab and coming back doesn't show the guide again.
        tap(tap(main, 1), 5);
        assertNull(guide(main));
    }

    @Test
    public void myTabGuideNeedsShareDiskPermission() throws Exception {
        // This account's token leads to no My-tab guide, and guide_mine stays 0.
        prefs("share_data").edit().putString("token", token("HybrisSignIn", "username=hybris02&password=hybris123")).apply();
        MainActivity main = launch(new Intent());
        TestSupport.waitFor(() -> prefs("share_data").contains("yuantuPer"));
        tap(main, 5);
        assertNull(guide(main));
        assertEquals(0, prefs("app_only").getInt("guide_mine", 0));
    }

    @Test
    public void designerClosingRefreshesPagesThroughTheBroadcast() {
        MainActivity main = tap(tap(launch(new Intent()), 2), 5);
        int room = shadowOf(web(main, 2)).getReloadInvocations();
        int my = shadowOf(web(main, 5)).getReloadInvocations();
        // Finishing UnityActivity triggers the refresh broadcast; the two tabs opened here, 2 and
        // 5, each reload once.
        Robolectric.buildActivity(UnityActivity.class).setup().get().finish();
        shadowOf(getMainLooper()).idle();
        assertEquals(room + 1, shadowOf(web(main, 2)).getReloadInvocations());
        assertEquals(my + 1, shadowOf(web(main, 5)).getReloadInvocations());
        // the My page was shown: only the room design tab is queued for its next show
        assertEquals(new HashSet<>(Arrays.asList("mkbox://home/2")), updateUrl());

        // Destroying the activity must unregister its receiver, so nothing is left listening for
        // the update action.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(UnityActivity.ACTION_UPDATE)).isEmpty());
    }

    @Test
    public void queuedTabsRefreshWhenShownAgainAndOnRestart() {
        MainActivity main = tap(tap(launch(new Intent()), 3), 5);
        // Three tabs are queued. Showing one reloads it once and removes only its entry.
        prefs("share_data").edit().putStringSet("updateUrl", new HashSet<>(Arrays.asList("mkbox://home/3", "mkbox://home/5", "mkbox://home/4"))).apply();
        int custom = shadowOf(web(main, 3)).getReloadInvocations();
        tap(main, 3);
        assertEquals(custom + 1, shadowOf(web(main, 3)).getReloadInvocations());
        assertEquals(new HashSet<>(Arrays.asList("mkbox://home/5", "mkbox://home/4")), updateUrl());

        int my = shadowOf(web(main, 5)).getReloadInvocations();
        // The restart reloads the tab on screen, tab 5, and drops it from the queue.
        controller.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(my + 1, shadowOf(web(main, 5)).getReloadInvocations());
        // the goods tab was never opened: its entry waits
        assertEquals(new HashSet<>(Arrays.asList("mkbox://home/4")), updateUrl());
    }

    @Test
    public void doubleBackExits() {
        MainActivity main = launch(new Intent());
        // The first back only shows the exit hint; the second one is expected to exit.
        main.onBackPressed();
        assertEquals(main.getString(R.string.onemorequit), ShadowToast.getTextOfLatestToast());
        TestSupport.expectExit(main::onBackPressed);
    }
}
