/*
 * Checks, through the inherited server's records, what the main screen reports after a real admin
 * login. It covers the login and ginkgo events, each changeMkbox page switch with its token and
 * previous URL, the saved yuantuPer permission, mkbox link handling in the home web view, and the
 * My tab's refresh when photos change. loggedInMain reuses LoginFlowTest's helpers to sign in,
 * then builds MainActivity from the intent that the login started. record polls until a record of
 * the given type has the given value under the given key.
 */
package com.midevia.magicBox;

import android.content.Context;
import android.content.Intent;

import com.midevia.magicBox.activity.BackstageActivity;
import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.http.OKhttpMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import wendu.dsbridge.DWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's server calls after a login, as the server stand-in records them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainServerCallsTest extends WithServer {
    /** The admin account (U3001, share disk allowed) logs in and the main screen opens. */
    private static MainActivity loggedInMain() throws Exception {
        BackstageActivity admin = Robolectric.buildActivity(BackstageActivity.class).setup().get();
        LoginFlowTest.fill(admin, R.id.tv_login_backstage, R.id.et_username, "admin", R.id.et_password, "admin123");
        Intent next = LoginFlowTest.nextStarted(admin);
        OKhttpMain.getInstance().hascheckedversion = true;
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private Map<String, String> record(String type, String key, String value) throws Exception {
        // Holds the match between polls; when several records match, the last one in the list
        // wins.
        Object[] found = new Object[1];
        TestSupport.waitFor(() -> {
            for (Map<String, String> r : server.records()) {
                if (type.equals(r.get("type")) && value.equals(r.get(key))) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        @SuppressWarnings("unchecked")
        Map<String, String> r = (Map<String, String>) found[0];
        return r;
    }

    @Test
    public void loginTabsAndLinksAreRecordedAndRolesSaved() throws Exception {
        MainActivity main = loggedInMain();
        // The login record carries the LoginTag as its event.
        assertEquals("hickory.admin.login", record("login", "userId", "U3001").get("event"));
        record("ginkgo", "event", "hickory.admin.login");
        Map<String, String> home = record("changeMkbox", "url", "mkbox://home/1");
        // Page-switch records carry the session token saved at login.
        assertEquals(LoginFlowTest.prefs().getString("token", ""), home.get("token"));
        TestSupport.waitFor(() -> "1".equals(LoginFlowTest.prefs().getString("yuantuPer", "")));

        main.findViewById(R.id.rl_3).performClick();
        record("changeMkbox", "url", "mkbox://home/3");
        // The switch to tab 3 must also be reported with tab 1 as its last_url.
        TestSupport.waitFor(() -> server.records().toString().contains("\"url\":\"mkbox://home/3\",\"last_url\":\"mkbox://home/1\""));

        // shareDisk "1": the My tab shows its guide once
        main.findViewById(R.id.rl_5).performClick();
        assertNotNull(main.getWindow().getDecorView().findViewById(R.id.cl_know_mine));
        assertEquals(1, main.getSharedPreferences("app_only", Context.MODE_PRIVATE).getInt("guide_mine", 0));

        DWebView page = main.findViewById(R.id.bwv_home);
        String link = "mkbox://picdetail/detail?user_photo_id=1001";
        // The client claims mkbox links by returning true, and starts an activity with the link as
        // its data instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());
        // The intercepted link is also reported, together with the user id.
        assertEquals("U3001", record("changeMkbox", "url", link).get("userId"));
    }

    @Test
    public void myTabRefreshesOnlyWhenPhotosChanged() throws Exception {
        MainActivity main = loggedInMain();
        main.findViewById(R.id.rl_5).performClick();
        shadowOf(getMainLooper()).idle();
        DWebView my = main.findViewById(R.id.bwv_my);
        main.findViewById(R.id.rl_1).performClick();
        main.findViewById(R.id.rl_5).performClick();
        // the answer (nothing changed) arrives while the clock passes into a later second
        for (long end = System.currentTimeMillis() + 1100; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(0, shadowOf(my).getReloadInvocations());

        // Deleting a photo on the server changes the answer, so the next show of the My tab
        // reloads it exactly once.
        server.deletePhoto("1008");
        main.findViewById(R.id.rl_1).performClick();
        main.findViewById(R.id.rl_5).performClick();
        TestSupport.waitFor(() -> shadowOf(my).getReloadInvocations() == 1);
    }
}
