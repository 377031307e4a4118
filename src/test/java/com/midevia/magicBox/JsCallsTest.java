package com.midevia.magicBox;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.midevia.magicBox.activity.CommonActivity;
import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.activity.NetSpeedTest;
import com.midevia.magicBox.activity.PlayAudioActivity;
import com.midevia.magicBox.activity.Selectloginmode;
import com.midevia.magicBox.download.Net_Service;
import com.midevia.magicBox.http.OKhttpMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import wendu.dsbridge.DWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.midevia.magicBox.TestSupport.prefs;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pages' mkm_* calls (utils/JsApiUtils), made the way a page makes them: through the DWebView's
 * "_dsbridge" entry on a screen that registers its JsApiInner (CommonActivity at mkbox://form/x.html,
 * the room design tab of MainActivity), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JsCallsTest extends WithServer {
    /**
     * Runs the whole activity lifecycle through setup() and then idles the main looper, so work
     * posted during startup has run before the first bridge call.
     */
    private CommonActivity form() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/x.html"));
        CommonActivity a = Robolectric.buildActivity(CommonActivity.class, link).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /**
     * Looks up the form screen's web view id; MainActivity's tab uses bwv_roomdesign instead,
     * which is why roomDesignTab finds its view directly.
     */
    private static DWebView web(Activity a) {
        return a.findViewById(R.id.bwv_designdetail);
    }

    /** The page's _dsbridge.call(method, argStr); the answer is the JSON the page receives. */
    private static String call(DWebView web, String method, String args) {
        // The reply is the string returned at once; methods that answer asynchronously only return
        // {"code":0} here and deliver the real value through js.
        return ((DWebView.JsEntry) shadowOf(web).getJavascriptInterface("_dsbridge")).call(method, args);
    }

    /**
     * Idles the looper first because asynchronous answers are posted to the main thread; only the
     * latest script is returned, so each check must read it right after the call it belongs to.
     */
    private static String js(DWebView web) {
        shadowOf(getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * Returns the newest toast, which stays the same until another toast is shown; downloadPicture
     * resets it so a waitFor cannot match an earlier success message.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Grants at application level; the bridge checks permissions when each call is made, so a
     * denied call followed by a grant and a second call exercises both paths.
     */
    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void sessionValues() throws Exception {
        // commit() writes synchronously, so the values are stored before form() builds the screen;
        // each getter below reads back one of these keys, for example mkm_getCk returns "token".
        prefs("share_data").edit().putString("userId", "U1001").putString("token", "tk1").putString("store_id", "S001")
                .putString("channel_id", "C01").putString("phoneLoginInfo", "{\"phone\":\"13800000001\"}")
                .putString("LoginTag", "hickory.oa.login").putString("isSupported", "true")
                .putString("yuantuPer", "1").putString("language", "2").commit();
        DWebView w = web(form());
        assertEquals("{\"code\":0,\"data\":\"U1001\"}", call(w, "mkm_getUserId", "{}"));
        assertEquals("{\"code\":0,\"data\":\"tk1\"}", call(w, "mkm_getCk", "{}"));
        assertEquals("{\"code\":0,\"data\":\"S001\"}", call(w, "mkm_getStoreId", "{}"));
        assertEquals("{\"code\":0,\"data\":\"C01\"}", call(w, "mkm_getChannel_id", "{}"));
        // The stored JSON comes back as a string value, so its quotes are escaped once more inside
        // data.
        assertEquals("{\"code\":0,\"data\":\"{\\\"phone\\\":\\\"13800000001\\\"}\"}", call(w, "mkm_getPhoneUserInfo", "{}"));
        assertEquals("{\"code\":0,\"data\":\"hickory.oa.login\"}", call(w, "mkm_LoginType", "{}"));
        assertEquals("{\"code\":0,\"data\":\"true\"}", call(w, "mkm_supportAR", "{}"));
        assertEquals("{\"code\":0,\"data\":\"1\"}", call(w, "mkm_GetPermissionOfOriginPic", "{}"));
        // version name with the channelstore meta-data
        assertEquals("{\"code\":0,\"data\":\"1.0.0_com.android.vending\"}", call(w, "mkm_getVersion", "{}"));
        assertEquals("{\"code\":0,\"data\":\"2\"}", call(w, "mkm_Getlanguage", "{}"));
        // "0" follows the system language (English here)
        prefs("share_data").edit().putString("language", "0").commit();
        assertEquals("{\"code\":0,\"data\":\"1\"}", call(w, "mkm_Getlanguage", "{}"));
        // The expected pattern accepts either empty data or a dotted quad that does not start with
        // 127., so the test passes with or without a network address while never accepting
        // loopback.
        String ip = call(w, "mkm_GetIP", "{}");
        assertTrue(ip, ip.matches("\\{\"code\":0,\"data\":\"((?!127\\.)\\d+\\.\\d+\\.\\d+\\.\\d+)?\"}"));
        // asynchronous: the answer goes to the page's callback
        assertEquals("{\"code\":0}", call(w, "mkm_GetNetWorkState", "{\"_dscbstub\":\"cb1\"}"));
        // The trailing delete removes the callback after one answer, unlike the GPS callbacks,
        // which stay registered.
        assertEquals("cb1(\"mobile\");delete window.cb1;", js(w));
        // a call the screen lacks is answered as an error
        assertTrue(call(w, "mkm_nothing", "{}").startsWith("{\"code\":-1,"));
    }

    @Test
    public void stringStore() throws Exception {
        DWebView w = web(form());
        // The data is split at its first colon only: key "lastRoom", value "id:42", which keeps
        // its own colon.
        call(w, "mkm_SaveString", "{\"data\":\"lastRoom:id:42\"}");
        assertEquals("id:42", prefs("share_data").getString("lastRoom", null));
        assertEquals("{\"code\":0,\"data\":\"id:42\"}", call(w, "mkm_GetString", "{\"data\":\"lastRoom\"}"));
        // A missing key is answered with an empty string rather than null or an error code.
        assertEquals("{\"code\":0,\"data\":\"\"}", call(w, "mkm_GetString", "{\"data\":\"unknown\"}"));
        // All stored strings come back as one JSON text inside data, hence the escaped quotes in
        // the expected fragment.
        assertTrue(call(w, "mkm_GetAllString", "{}").contains("\\\"lastRoom\\\":\\\"id:42\\\""));
        // The data value is added to the string set "updateUrl" in the same preferences.
        call(w, "mkm_FormRefresh", "{\"data\":\"2\"}");
        assertTrue(prefs("share_data").getStringSet("updateUrl", null).contains("2"));
    }

    @Test
    public void logout() throws Exception {
        // Only four keys are seeded; the loop below also expects store_id and userName, which were
        // never written.
        prefs("share_data").edit().putString("userId", "U1001").putString("token", "tk1").putString("loginstatus", "login")
                .putString("phoneLoginInfo", "{}").commit();
        CommonActivity a = form();
        // Empty data means a confirmation dialog is shown first and nothing is cleared until it is
        // confirmed.
        call(web(a), "mkm_quit", "{\"data\":\"\"}");
        shadowOf(getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        TestSupport.saveScreen(a, "js_quit");
        assertTrue(TestSupport.texts(confirm.getWindow().getDecorView()).startsWith(a.getString(R.string.ensurelogout)));
        // Still present, proving that opening the dialog alone does not log out.
        assertEquals("U1001", prefs("share_data").getString("userId", null));
        confirm.findViewById(R.id.dialog_positive).performClick();
        shadowOf(getMainLooper()).idle();
        // Every key, seeded or not, must read as "" rather than the null default, so logout writes
        // empty strings instead of removing the keys.
        for (String key : new String[]{"userId", "token", "loginstatus", "phoneLoginInfo", "store_id", "userName"}) {
            assertEquals(key, "", prefs("share_data").getString(key, null));
        }
        // After logout the login mode screen is started and the current screen finishes.
        assertEquals(Selectloginmode.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // with a login mode: no dialog, the login mode screen is asked for that mode
        prefs("share_data").edit().putString("userId", "U1001").commit();
        a = form();
        // With data "3" no dialog appears; the mode travels to the next screen as the
        // "loginfunction" extra.
        call(web(a), "mkm_quit", "{\"data\":\"3\"}");
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("3", next.getStringExtra("loginfunction"));
        // Cleared without any click, since this path skips confirmation.
        assertEquals("", prefs("share_data").getString("userId", null));
        assertTrue(a.isFinishing());

        prefs("share_data").edit().putString("token", "tk2").commit();
        a = form();
        // An expired token clears the token and goes straight to the login mode screen without a
        // dialog.
        call(web(a), "mkm_TokenOverdue", "{}");
        assertEquals(Selectloginmode.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs("share_data").getString("token", null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageActions() throws Exception {
        CommonActivity a = form();
        DWebView w = web(a);
        call(w, "mkm_ShowToast", "{\"data\":\"Saved\"}");
        assertEquals("Saved", toast());

        // No activity resolves an https VIEW intent yet, so the bridge shows its toast and starts
        // nothing.
        call(w, "mkm_OpenUrl", "{\"data\":\"https://www.example.com/a\"}");
        assertEquals("链接错误或无浏览器", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Registering a browser with a VIEW, DEFAULT and https filter lets the same call resolve,
        // and the link is then wrapped in a chooser.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, http);
        call(w, "mkm_OpenUrl", "{\"data\":\"https://www.example.com/a\"}");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("https://www.example.com/a"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // The address carries its own query with an ampersand, which would split it if it were not
        // encoded when passed on.
        String video = "https://v.example.com/play?id=7&q=hd";
        call(w, "mkm_playVedio", "{\"data\":\"" + video + "\"}");
        Intent play = shadowOf(a).getNextStartedActivity();
        // Resolved through the package manager, so the check holds whether the intent names
        // PlayAudioActivity directly or is matched by filter.
        assertEquals(PlayAudioActivity.class.getName(), a.getPackageManager().resolveActivity(play, 0).activityInfo.name);
        // Reading "vediourl" back gives the whole address including "&q=hd", showing it
        // round-trips through the launch URI intact.
        assertEquals(video, play.getData().getQueryParameter("vediourl"));

        // A file under the cache's WebView folder shows whether the cache clearing reaches that
        // folder.
        File cached = new File(a.getCacheDir(), "WebView/page.bin");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        call(w, "mkm_cleanCache", "{}");
        shadowOf(getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(confirm.getWindow().getDecorView()).startsWith(a.getString(R.string.ensuredel)));
        confirm.findViewById(R.id.dialog_positive).performClick();
        // Deleted and the dialog closed as soon as the positive button is clicked.
        assertFalse(cached.exists());
        assertFalse(confirm.isShowing());

        // Going back from the page finishes the screen.
        call(w, "mkm_getBack", "{}");
        assertTrue(a.isFinishing());
    }

    @Test
    public void netSpeed() throws Exception {
        CommonActivity a = form();
        // The bytes query parameter tells the server how large a body to send, 3,000,000 bytes
        // here.
        call(web(a), "mkm_TestNetSpeed", "{\"data\":\"" + server.url() + "/speedtest?bytes=3000000\"}");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(NetSpeedTest.class.getName(), started.getComponent().getClassName());
        // Building NetSpeedTest from the started intent hands it the address the page passed.
        NetSpeedTest test = Robolectric.buildActivity(NetSpeedTest.class, started).setup().get();
        TextView speed = test.findViewById(R.id.speed);
        TextView button = test.findViewById(R.id.btn);
        // Clicking starts Net_Service and turns the button into a stop button.
        button.performClick();
        assertEquals(Net_Service.class.getName(), shadowOf(test).getNextStartedService().getComponent().getClassName());
        assertEquals(test.getString(R.string.stop), button.getText().toString());
        // The measurement runs off the main thread, so the test polls until the result line
        // appears.
        TestSupport.waitFor(() -> speed.getText().toString().startsWith("speed:"));
        // 3,000,000 bytes = 2929 kb
        assertTrue(speed.getText().toString(), speed.getText().toString().matches("speed:\\d+ kb/s,\ntotal:2929 kb,\ntime:[\\d.]+ s"));
        TestSupport.saveScreen(test, "js_netspeed");
        // The service stops itself once the transfer is done.
        TestSupport.waitFor(() -> shadowOf(test).getNextStoppedService() != null);

        // nothing listens there: the error is shown and the service stopped
        started.putExtra("url", "http://127.0.0.1:1/speedtest");
        // Reuses the intent with its "url" extra replaced; port 1 on loopback refuses the
        // connection.
        NetSpeedTest failing = Robolectric.buildActivity(NetSpeedTest.class, started).setup().get();
        TextView error = failing.findViewById(R.id.speed);
        // The starting text is kept so the wait below can tell a new message from the idle and
        // connecting texts.
        String idle = error.getText().toString();
        failing.findViewById(R.id.btn).performClick();
        TestSupport.waitFor(() -> !error.getText().toString().equals(idle) && !error.getText().toString().equals(failing.getString(R.string.connecting)));
        // Whatever error is shown, it is not a speed result.
        assertFalse(error.getText().toString().startsWith("speed:"));
        assertNotNull(shadowOf(failing).getNextStoppedService());
    }

    @Test
    public void gps() throws Exception {
        CommonActivity a = form();
        DWebView w = web(a);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // without permission: code 4 at once and the system is asked
        call(w, "mkm_GetGPS", "{\"data\":\"gps\",\"_dscbstub\":\"g0\"}");
        // Without permission the callback g0 gets code "4" inside an escaped JSON string, and the
        // callback is removed after this single answer.
        assertTrue(js(w), js(w).matches("g0\\(\".*\\\\\"code\\\\\":\\\\\"4\\\\\".*\"\\);delete window.g0;"));
        // Coarse location is the first permission requested.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // location off: code 0 and the dialog that leads to the settings
        shadowOf(lm).setLocationEnabled(false);
        call(w, "mkm_StartGPS", "{\"data\":\"gps\",\"_dscbstub\":\"g1\"}");
        // Location turned off answers code "0" and opens the dialog pointing to the location
        // settings.
        assertTrue(js(w), js(w).contains("\\\"code\\\":\\\"0\\\""));
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith(a.getString(R.string.warning_nolocation)));
        // a fix reaches the page as code 200, the call staying open
        shadowOf(lm).setLocationEnabled(true);
        call(w, "mkm_StartGPS", "{\"data\":\"gps\",\"_dscbstub\":\"g2\"}");
        // A fix at latitude 31.2304 and longitude 121.4737 comes back as strings under "Latitude"
        // and "Longitude".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        String answer = js(w);
        // No "delete" in the answer, so g2 stays registered for further fixes.
        assertTrue(answer, answer.startsWith("g2(") && !answer.contains("delete"));
        assertTrue(answer, answer.contains("\\\"code\\\":\\\"200\\\"") && answer.contains("\\\"Latitude\\\":\\\"31.2304\\\"")
                && answer.contains("\\\"Longitude\\\":\\\"121.4737\\\""));
        // a second start replaces the first: after mkm_StopGPS no fix reaches the page
        call(w, "mkm_StartGPS", "{\"data\":\"gps\",\"_dscbstub\":\"g3\"}");
        call(w, "mkm_StopGPS", "{}");
        fix.setLatitude(30.0);
        fix.setElapsedRealtimeNanos(10_000_000_000L); // 10 s on, past the 5 s interval the app asks for
        shadowOf(lm).simulateLocation(fix);
        // The last evaluated script is still the g2 answer, so neither g2 nor g3 got the fix after
        // the stop.
        assertEquals(answer, js(w));
    }

    @Test
    public void shareWeChat() throws Exception {
        CommonActivity a = form();
        DWebView w = web(a);
        // Left without its closing brace so each call can append its own extra keys before closing
        // data and the outer object with "}}".
        String page = "{\"type\":0,\"scene\":1,\"webpageUrl\":\"https://app.midevia.com/x.html\",\"title\":\"Living room\","
                + "\"description\":\"Oak sofa\",\"thumbData\":\"" + OKhttpMain.getInstance().getPicUrl("Newcache_3_p1001.png") + "\"";
        // No package for the app is installed, so the default warning string is shown.
        call(w, "mkm_ShareWeChat", "{\"data\":" + page + "}}");
        assertEquals(a.getString(R.string.nowechat), toast());
        // A "noWechatWarning" given by the page replaces the default warning.
        call(w, "mkm_ShareWeChat", "{\"data\":" + page + ",\"noWechatWarning\":\"Install WeChat\"}}");
        assertEquals("Install WeChat", toast());

        // WeChat installed, signed as the SDK expects: the SDK hands the message to its entry activity
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(a.getPackageManager()).installPackage(weChat);
        call(w, "mkm_ShareWeChat", "{\"data\":" + page + "}}");
        final Intent[] sent = new Intent[1];
        // The message arrives asynchronously, after the thumbnail has been fetched from the
        // picture address, so the test polls for the started activity.
        TestSupport.waitFor(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent[0].getComponent().getClassName());
        assertEquals("Living room", sent[0].getStringExtra("_wxobject_title"));
        assertEquals("Oak sofa", sent[0].getStringExtra("_wxobject_description"));
        assertEquals("https://app.midevia.com/x.html", sent[0].getStringExtra("_wxwebpageobject_webpageUrl"));
        // The page's scene 1 is passed on unchanged.
        assertEquals(1, sent[0].getIntExtra("_wxapi_sendmessagetowx_req_scene", -1)); // timeline
        byte[] thumb = sent[0].getByteArrayExtra("_wxobject_thumbdata");
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // The downloaded picture is scaled to a 150 by 150 thumbnail before being attached.
        assertEquals(150, thumbnail.getWidth());
        assertEquals(150, thumbnail.getHeight());
        // The SDK's app registration broadcast is the first broadcast the application sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction()
                .endsWith("ACTION_HANDLE_APP_REGISTER"));
    }

    @Test
    public void downloadPicture() throws Exception {
        CommonActivity a = form();
        DWebView w = web(a);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // no valid token: the stand-in refuses, nothing is saved
        call(w, "mkm_DownLoadPic", "{\"data\":{\"id\":1001,\"src\":\"Newcache_3_p1001.png\"}}");
        // The start toast comes at once, and the failure toast follows after the request
        // completes.
        assertEquals(a.getString(R.string.download), toast());
        TestSupport.waitFor(() -> a.getString(R.string.downloadfail).equals(toast()));
        // The pictures folder is either missing or empty after the failure.
        assertFalse(pictures.exists() && pictures.list().length > 0);

        // Logs in so the same request is accepted.
        TestSupport.login();
        call(w, "mkm_DownLoadPic", "{\"data\":{\"id\":1001,\"src\":\"Newcache_3_p1001.png\"}}");
        TestSupport.waitFor(() -> a.getString(R.string.save_img_success).equals(toast()));
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        byte[] png = new OkHttpClient().newCall(new Request.Builder()
                .url(OKhttpMain.getInstance().getPicUrl("Newcache_3_p1001.png")).build()).execute().body().bytes();
        // The saved file must match byte for byte what a direct fetch of the same picture address
        // returns.
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));

        // the page's own address: the system is asked for storage first
        String url = OKhttpMain.getInstance().getPicUrl("p1003_kitchen.png");
        call(w, "mkm_DownLoadPicTwo", "{\"data\":\"" + url + "\"}");
        shadowOf(getMainLooper()).idle();
        // Storage permission is requested first and no second file is written.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, pictures.listFiles().length);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clears the earlier success toast so the wait below only matches the new download.
        ShadowToast.reset();
        call(w, "mkm_DownLoadPicTwo", "{\"data\":\"" + url + "\"}");
        // Checked right after the call, while the download for that address is still running.
        assertEquals("{\"code\":0,\"data\":\"1\"}", call(w, "mkm_GetIsLoading", "{\"data\":\"" + url + "\"}"));
        TestSupport.waitFor(() -> a.getString(R.string.save_img_success).equals(toast()));
        // Back to "0" once the download has finished.
        assertEquals("{\"code\":0,\"data\":\"0\"}", call(w, "mkm_GetIsLoading", "{\"data\":\"" + url + "\"}"));
        assertEquals(2, pictures.listFiles().length);
    }

    @Test
    public void downloadFiles() throws Exception {
        // the public folders under the storage root, as on a device (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        CommonActivity a = form();
        DWebView w = web(a);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        String file = server.url() + "/files/app-2.1.0.apk";
        // The apk type goes straight to the DownloadManager without a permission check.
        call(w, "mkm_downloadFileWithDownloadManager", "{\"data\":{\"type\":\"apk\",\"url\":\"" + file + "\"}}");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(file), request.getUri());
        // The destination file is named by digits plus the type's extension, under the Download
        // folder.
        assertTrue(request.getDestination().getPath().matches(".*/Download/\\d+\\.apk"));
        // Both mobile and Wi-Fi are allowed for each request here.
        int anyNetwork = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
        assertEquals(anyNetwork, request.getAllowedNetworkTypes());

        // downloadFileOrOpen asks for storage first
        call(w, "mkm_downloadFileOrOpen", "{\"data\":{\"type\":\"pdf\",\"url\":\"" + file + "\"}}");
        shadowOf(getMainLooper()).idle();
        // Without storage permission no second request is queued.
        assertEquals(1, downloads.getRequestCount());
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        call(w, "mkm_downloadFileOrOpen", "{\"data\":{\"type\":\"pdf\",\"url\":\"" + file + "\"}}");
        shadowOf(getMainLooper()).idle();
        assertEquals("开始下载", toast());
        request = shadowOf(downloads.getRequest(1));
        // The pdf type is turned into the "application/pdf" MIME type.
        assertEquals("application/pdf", request.getMimeType());
        assertEquals(anyNetwork, request.getAllowedNetworkTypes());
        String name = request.getDestination().getLastPathSegment();
        // This path saves into a "magicbox" folder, unlike the apk path.
        assertTrue(request.getDestination().getPath().endsWith("/magicbox/" + name));

        // A viewer for "application/pdf" lets the completed download be opened.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Pdf");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        // Completion of id 1 makes the screen toast and open the pdf.
        complete(a, 1);
        assertEquals("下载完成", toast());
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, open.getAction());
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is exposed through the app's content provider under "magicbox_download" with
        // the same file name as the download.
        assertEquals("content://com.midevia.magicBox/magicbox_download/" + name, view.getData().toString());

        // a picture is downloaded, not opened
        shadowOf(a).clearNextStartedActivities();
        // Permission is already granted, so the upper-case "JPG" request is queued at once as the
        // third request.
        call(w, "mkm_downloadFileOrOpen", "{\"data\":{\"type\":\"JPG\",\"url\":\"" + file + "\"}}");
        shadowOf(getMainLooper()).idle();
        assertEquals(3, downloads.getRequestCount());
        complete(a, 2);
        // The finished picture download opens nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * The system's ACTION_DOWNLOAD_COMPLETE of download id to the receiver the activity registered, with
     * the activity as its context as on a device (Robolectric would pass the activity's ContextImpl).
     */
    private static void complete(Activity a, long id) {
        // Counts how many registered receivers listen for download completion.
        int delivered = 0;
        for (ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (r.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Each matching receiver is called directly with the activity, the context it
                // would get on a device.
                r.getBroadcastReceiver().onReceive(a, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                delivered++;
            }
        }
        // Exactly one receiver must get the event, so a second registration would fail the test.
        assertEquals(1, delivered);
        // Runs the work the receiver posted, such as the toast and the chooser.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void roomDesignTab() throws Exception {
        // The home link with segment 2 opens the room design tab.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://home/2"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        shadowOf(getMainLooper()).idle();
        DWebView w = m.findViewById(R.id.bwv_roomdesign);
        View guide = m.findViewById(R.id.first_view);
        // The disk guide starts hidden until the page asks for it.
        assertEquals(View.GONE, guide.getVisibility());
        // the share disk guide: the first time only
        call(w, "mkm_FirstOpenNetworkdisk", "{}");
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The confirm button hides the guide, and the second call shows it is not shown again.
        m.findViewById(R.id.cl_know).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        call(w, "mkm_FirstOpenNetworkdisk", "{}");
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, guide.getVisibility());

        // a screen opened from the page returns a store: the page's "tag" handler gets it
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "mkbox://form/store.html");
        Intent opened = shadowOf(m).getNextStartedActivity();
        // Request code 10 with a "store_name" extra is delivered back as the opened screen's
        // result.
        shadowOf(m).receiveResult(opened, 10, new Intent().putExtra("store_name", "Store A"));
        shadowOf(getMainLooper()).idle();
        // The page's "tag" handler receives the result as "key|value", and this native-to-page
        // message carries callbackId 1.
        assertEquals("window._handleMessageFromNative({\"method\":\"tag\",\"args\":[\"store_name|Store A\"],\"callbackId\":1})", js(w));
        // The "tag" value in "app_only" preferences is 0 after the result has been handled.
        assertEquals(0, prefs("app_only").getInt("tag", -1));
        // shown again with no tag: the page's "closeOption"
        m.findViewById(R.id.rl_1).performClick();
        m.findViewById(R.id.rl_2).performClick();
        // The message ids count up, so this second message carries callbackId 2.
        assertEquals("window._handleMessageFromNative({\"method\":\"closeOption\",\"args\":[],\"callbackId\":2})", js(w));
    }
}
