package com.midevia.magicBox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.midevia.magicBox.activity.CommonActivity;
import com.midevia.magicBox.activity.CustomActivity;
import com.midevia.magicBox.activity.DesignDetailActivity;
import com.midevia.magicBox.activity.GoodsActivity;
import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.activity.MyDesignActivity;
import com.midevia.magicBox.activity.MyPictureAvtivity;
import com.midevia.magicBox.activity.OtherUrlActivity;
import com.midevia.magicBox.activity.PadActivity;
import com.midevia.magicBox.activity.RedesignActivity;
import com.midevia.magicBox.activity.SearchActivity;
import com.midevia.magicBox.activity.SkuDetailActivity;
import com.midevia.magicBox.activity.StepDirectionActivity;
import com.midevia.magicBox.activity.ViewmoreActivity;
import com.midevia.magicBox.http.OKhttpMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import wendu.dsbridge.DWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web pages: the deep-link screens, the tablet screen and the tabs' pages. A page "loads" by the
 * screen's WebViewClient/WebChromeClient callbacks, called as the WebView calls them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = WebScreensTest.ProgressWebView.class)
public class WebScreensTest extends WithServer {
    /** Robolectric's WebView, reporting the loading progress a real one reports (Robolectric's is always 0). */
    @Implements(WebView.class)
    public static class ProgressWebView extends ShadowWebView {
        /**
         * Set by finishLoading before it calls the callbacks, so a screen reading getProgress()
         * there sees the value the callback reports. It stays 0 until then.
         */
        int progress;

        @Implementation
        protected int getProgress() {
            return progress;
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Gives the server its latest-version reply before any screen starts.
        server.setLatestVersion("1.0.0", "own_channel", "2");
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Walks depth-first in child order and returns the first DWebView met, or null when the tree
     * has none. The main screen holds several web views, so its tabs are looked up by id instead.
     */
    private static DWebView web(View root) {
        if (root instanceof DWebView) {
            return (DWebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                DWebView w = web(((ViewGroup) root).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private static DWebView web(Activity a) {
        // Starting from the decor view also searches views outside the content layout.
        return web(a.getWindow().getDecorView());
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, String link) {
        // A VIEW intent with the link as its data, the way the system delivers a deep link.
        ActivityController<T> c = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Idling runs the loads and view changes the screen posts while starting.
        shadowOf(getMainLooper()).idle();
        return c;
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changes the state of the current active network instead of replacing it, so
        // getActiveNetworkInfo() must return one.
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * The order matters. Progress is stored first, then onProgressChanged runs only if the screen
     * set a chrome client, then onPageFinished runs with the URL the view last loaded.
     */
    private static void finishLoading(DWebView web, int progress) {
        ((ProgressWebView) Shadow.extract(web)).progress = progress;
        if (shadowOf(web).getWebChromeClient() != null) {
            shadowOf(web).getWebChromeClient().onProgressChanged(web, progress);
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    private SharedPreferences prefs() {
        // The screens keep "freshroomdesign" and "updateUrl" in this file, and the tests below set
        // and read them here.
        return context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
    }

    private static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Each deep-link screen loads the page its link names; the link opens that screen. */
    @Test
    public void deepLinksGiveTheirPageAddresses() {
        // Each row is screen, link, expected URL. In these rows a link's path and query follow the
        // screen's site ("/goods.html?id=1" gives the site plus "/goods.html?id=1"). A query alone
        // is appended straight on ("?brand=b01"). The port-and-path row (goods:8080) gives the
        // bare site, and the otherurl link loads its decoded url parameter.
        Object[][] rows = {
                {CommonActivity.class, "mkbox://form/materialsDetail.html?id=5&type=2", "https://app.midevia.com/materialsDetail.html?id=5&type=2"},
                {CommonActivity.class, "mkbox://form", "https://app.midevia.com/"},
                {OtherUrlActivity.class, "mkbox://otherurl?url=https%3A%2F%2Fshop.example%2Fa.html%3Fq%3D1", "https://shop.example/a.html?q=1"},
                {SearchActivity.class, "mkbox://search/search.html?kw=sofa", "https://app.vendor.example/search.html?kw=sofa"},
                {SkuDetailActivity.class, "mkbox://skudetail/skudetail.html?id=7", "https://app.vendor.example/skudetail.html?id=7"},
                {GoodsActivity.class, "mkbox://goods/goods.html?id=1", "https://app.vendor.example/goods.html?id=1"},
                {GoodsActivity.class, "mkbox://goods?brand=b01", "https://app.vendor.example?brand=b01"},
                {GoodsActivity.class, "mkbox://goods:8080/goods.html", "https://app.vendor.example"},
                {DesignDetailActivity.class, "mkbox://designdetail/detail.html?id=3", "https://app.designapp.example/detail.html?id=3"},
                {MyDesignActivity.class, "mkbox://mydesign/mydesign.html", "https://app.vendor.example/mydesign.html"},
                {CustomActivity.class, "mkbox://custom/custom.html?c=1", "https://custom.shop.example/custom.html?c=1"},
                {StepDirectionActivity.class, "mkbox://stepdirection/step.html?s=2", "https://app.designhome.example/step.html?s=2"},
                {MyPictureAvtivity.class, "mkbox://mypicture/mypicture.html", "https://app.vendor.example/mypicture.html"},
        };
        for (Object[] row : rows) {
            @SuppressWarnings("unchecked")
            Class<Activity> screen = (Class<Activity>) row[0];
            String link = (String) row[1];
            // The message is the link, so a failing row names itself.
            assertEquals(link, row[2], shadowOf(web(open(screen, link).get())).getLastLoadedUrl());
            // The same link, resolved through the manifest's intent filters, must land on the
            // screen this row tested.
            ResolveInfo opened = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0);
            assertEquals(screen.getName(), opened.activityInfo.name);
        }
        // the tablet screen, started by name, also takes its page from the url query
        assertEquals("https://www.vendor.example", shadowOf(web(open(PadActivity.class,
                "mkbox://otherurl?url=https://www.vendor.example&isappquit=1").get())).getLastLoadedUrl());
    }

    /** Started with no link, a screen opens its site's start page. */
    @Test
    public void noLinkOpensTheSite() {
        Object[][] rows = {{GoodsActivity.class, "https://app.vendor.example"}, {SkuDetailActivity.class, "https://app.vendor.example"},
                {MyDesignActivity.class, "https://app.vendor.example"}, {DesignDetailActivity.class, "https://app.designapp.example"}};
        for (Object[] row : rows) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) row[0]).setup().get();
            assertEquals(row[1], shadowOf(web(screen)).getLastLoadedUrl());
        }
    }

    /** A secure page gets no plain-HTTP scripts or frames into these screens' web views. */
    @Test
    public void mixedContentIsBlocked() {
        Class<?>[] screens = {DesignDetailActivity.class, MyDesignActivity.class, OtherUrlActivity.class, RedesignActivity.class,
                SkuDetailActivity.class, ViewmoreActivity.class, GoodsActivity.class, PadActivity.class, SearchActivity.class,
                CustomActivity.class, MyPictureAvtivity.class, StepDirectionActivity.class, CommonActivity.class};
        for (Class<?> screen : screens) {
            // Both a link and a "url" extra are given, so each screen finds a page address
            // whichever one it reads.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://otherurl?url=https://www.vendor.example&isappquit=1"))
                    .putExtra("url", "https://app.vendor.example/a.html");
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) screen, link).setup().get();
            // The screen name is the message, so the failing screen is named.
            assertEquals(screen.getName(), WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(a).getSettings().getMixedContentMode());
        }
    }

    @Test
    public void offlinePanelAndItsRetry() throws Exception {
        // Offline before the screen starts: it must load nothing, show the network panel and hide
        // the web view.
        setOnline(false);
        Activity page = open(SearchActivity.class, "mkbox://search/search.html").get();
        DWebView web = web(page);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_network).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Saves a picture of the offline panel, drawn under the NATIVE graphics mode set on the
        // class.
        TestSupport.saveScreen(page, "web_offline");
        // A retry while still offline loads nothing.
        press(page, R.id.tv_load);
        assertNull(shadowOf(web).getLastLoadedUrl());
        setOnline(true);
        // Once online, the same retry loads the page from the link and swaps the panel back for
        // the web view.
        press(page, R.id.tv_load);
        assertEquals("https://app.vendor.example/search.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.cl_network).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // a tab: offline when the main screen opens, then retried
        setOnline(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        DWebView home = main.findViewById(R.id.bwv_home);
        // Looked up from the web view's parent, which picks this tab's panel and not one belonging
        // to another tab.
        View panel = ((View) home.getParent()).findViewById(R.id.cl_network);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(shadowOf(home).getLastLoadedUrl());
        setOnline(true);
        ((View) home.getParent()).findViewById(R.id.tv_load).performClick();
        assertEquals(OKhttpMain.homeUrl, shadowOf(home).getLastLoadedUrl());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void loadingGifUntilThePageHasLoaded() throws Exception {
        Activity page = open(CommonActivity.class, "mkbox://form/a.html").get();
        DWebView web = web(page);
        View loading = page.findViewById(R.id.cl_loading);
        ImageView gif = page.findViewById(R.id.iv_loading);
        // Called by hand, as WebView calls it when a load begins.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://app.midevia.com/a.html", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The gif's drawable appears some time after the start, so the test waits for it before
        // saving the picture.
        TestSupport.waitFor(() -> gif.getDrawable() != null);
        TestSupport.saveScreen(page, "web_loading");
        // 60 is short of 100, so the cover must stay. Only 100 removes it.
        finishLoading(web, 60);
        assertEquals(View.VISIBLE, loading.getVisibility());
        finishLoading(web, 100);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // a tab
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        DWebView home = main.findViewById(R.id.bwv_home);
        View tabLoading = ((View) home.getParent()).findViewById(R.id.cl_loading);
        shadowOf(home).getWebViewClient().onPageStarted(home, OKhttpMain.homeUrl, null);
        assertEquals(View.VISIBLE, tabLoading.getVisibility());
        finishLoading(home, 100);
        assertEquals(View.GONE, tabLoading.getVisibility());
    }

    /** Back arrow and back key: each kind of screen. */
    @Test
    public void backArrowAndBackKey() {
        // the arrow closes the screen
        Activity arrow = open(DesignDetailActivity.class, "mkbox://designdetail/d.html").get();
        // On this screen the arrow finishes at once.
        press(arrow, R.id.iv_errback);
        assertTrue(arrow.isFinishing());

        // back goes back in the page first, then closes and opens the main screen when it is not running
        Activity common = open(CommonActivity.class, "mkbox://form/a.html").get();
        shadowOf(web(common)).setCanGoBack(true);
        common.onBackPressed();
        // With history, back calls goBack once and leaves the screen open.
        assertEquals(1, shadowOf(web(common)).getGoBackInvocations());
        assertFalse(common.isFinishing());
        shadowOf(web(common)).setCanGoBack(false);
        common.onBackPressed();
        assertTrue(common.isFinishing());
        // With no history, back finishes and starts MainActivity, which is not running in this
        // test.
        assertEquals(MainActivity.class.getName(), shadowOf(common).getNextStartedActivity().getComponent().getClassName());

        // back closes at once, whatever the page's history
        Activity goods = open(GoodsActivity.class, "mkbox://goods/g.html").get();
        shadowOf(web(goods)).setCanGoBack(true);
        goods.onBackPressed();
        assertTrue(goods.isFinishing());
        // Closing this screen starts nothing.
        assertNull(shadowOf(goods).getNextStartedActivity());

        // a tab: one press of the back key (down and up) goes back one page in its page
        prefs().edit().putString("freshroomdesign", "https://app.vendor.example/share.html?x=1").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        int[][] tabs = {{R.id.rl_1, R.id.bwv_home}, {R.id.rl_2, R.id.bwv_roomdesign}, {R.id.rl_3, R.id.bwv_custom},
                {R.id.rl_4, R.id.bwv_goods}, {R.id.rl_5, R.id.bwv_my}};
        for (int[] tab : tabs) {
            // The tab's button shows that tab, and idling lets the switch finish.
            main.findViewById(tab[0]).performClick();
            shadowOf(getMainLooper()).idle();
            DWebView web = main.findViewById(tab[1]);
            shadowOf(web).setCanGoBack(true);
            // the keys the WebView hands to its OnKeyListener (Robolectric's WebView does not dispatch keys)
            View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(web, "getListenerInfo"), "mOnKeyListener");
            // The down event must be consumed. The down and up together must cause exactly one
            // goBack, so a single press never goes back twice.
            assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(getMainLooper()).idle();
            // Each tab has its own web view, so the count is 1 for every tab.
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            if (tab[0] == R.id.rl_1) {
                // Only the first tab clears the stored value, and it leaves "" rather than
                // removing the key.
                assertEquals("", prefs().getString("freshroomdesign", null));
            }
        }
    }

    @Test
    public void restartTellsThePageAndReloadsItWhenListed() {
        ActivityController<CustomActivity> c = open(CustomActivity.class, "mkbox://custom/c.html");
        DWebView web = web(c.get());
        // The set lists the page's own URL and one other. Restart reloads only a page whose URL is
        // listed.
        prefs().edit().putStringSet("updateUrl", new HashSet<>(Arrays.asList(
                "https://custom.shop.example/c.html", "https://app.vendor.example/other.html"))).apply();
        // A full round trip to the background and back, passing through restart.
        c.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idle();
        // The page hears of the restart through the bridge's native-to-JavaScript message with
        // method "onRestart".
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window._handleMessageFromNative({\"method\":\"onRestart\""));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The reloaded page's URL is removed from the set and the other entry stays.
        assertEquals(new HashSet<>(Arrays.asList("https://app.vendor.example/other.html")),
                prefs().getStringSet("updateUrl", null));
        // The second round finds the URL no longer listed, so there is no further reload.
        c.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void mkboxLinksOpenScreensWithRecords() throws Exception {
        Activity page = open(SkuDetailActivity.class, "mkbox://skudetail/s.html").get();
        DWebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An https address returns false, letting the web view load it itself, and starts no
        // screen.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.vendor.example/next.html"));
        assertNull(shadowOf(page).getNextStartedActivity());
        // nanoTime makes the link unique, so the record checks below cannot match records other
        // tests left on the server.
        String link = "mkbox://search/search" + System.nanoTime() + ".html";
        // An mkbox link is taken over: the call returns true and a screen is started for result
        // with request code 10, the link as data and the redesign_open entry animation.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        assertEquals(link, started.intent.getData().toString());
        assertEquals(SearchActivity.class.getName(),
                context.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        assertEquals(R.anim.redesign_open, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
        // Records reach the server later, so the test waits until both kinds exist: a "ginkgo"
        // record whose data holds the link, and a record whose url is the link.
        TestSupport.waitFor(() -> server.records().stream().anyMatch(r -> "ginkgo".equals(r.get("type")) && r.get("data").contains(link))
                && server.records().stream().anyMatch(r -> link.equals(r.get("url"))));
        Map<String, String> browsing = server.records().stream().filter(r -> link.equals(r.get("url"))).findFirst().get();
        assertEquals("hickory.user.browsing", browsing.get("event"));
        // The browsing record for the new link has equal enter and end times.
        assertEquals(browsing.get("enterTime"), browsing.get("endTime"));
        // A "ginkgo" record also names the page the link was followed from, as last_url.
        assertTrue(server.records().stream().anyMatch(r -> "ginkgo".equals(r.get("type"))
                && r.get("data").contains("\"last_url\":\"mkbox://skudetail/s.html\"")));

        // a tab link goes to the main screen without the page transition
        assertTrue(client.shouldOverrideUrlLoading(web, "mkbox://home/3"));
        assertEquals(MainActivity.class.getName(), context.getPackageManager()
                .resolveActivity(shadowOf(page).getNextStartedActivityForResult().intent, 0).activityInfo.name);
        assertEquals(0, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
    }

    /** The tablet screen: a failed page shows the offline panel, whose retry reloads the page. */
    @Test
    public void padLoadErrorAndRetry() {
        Activity pad = open(PadActivity.class, "mkbox://otherurl?url=https://www.vendor.example/pad.html&isappquit=1").get();
        DWebView web = web(pad);
        View panel = pad.findViewById(R.id.cl_network);
        View progress = pad.findViewById(R.id.loadingView_2);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The start of a load shows loadingView_2.
        client.onPageStarted(web, "https://www.vendor.example/pad.html", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A failed host lookup swaps the web view for the network panel and hides the progress
        // view.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://www.vendor.example/pad.html");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        // Retry reloads the same page once instead of loading a new address, and hides the panel.
        press(pad, R.id.tv_load);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, panel.getVisibility());
        client.onPageStarted(web, "https://www.vendor.example/pad.html", null);
        // The reload completes at 100, bringing the web view back with both loading views hidden.
        finishLoading(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, pad.findViewById(R.id.cl_loading).getVisibility());
    }

    /** The tablet screen: the arrow goes back in the page when it can. */
    @Test
    public void padBackArrow() {
        Activity pad = open(PadActivity.class, "mkbox://otherurl?url=https://www.vendor.example&isappquit=1").get();
        DWebView web = web(pad);
        // With no history the arrow makes no goBack call.
        press(pad, R.id.iv_errback);
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(true);
        press(pad, R.id.iv_errback);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
