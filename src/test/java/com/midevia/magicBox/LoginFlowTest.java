/*
 * Drives each login screen with Robolectric against the inherited test server: it types
 * credentials, taps the button, then checks which activity starts, which toast appears and what
 * lands in the share_data preferences. The static helpers prefs, fill, nextStarted and
 * waitForToast are shared, and MainServerCallsTest and OaAccessRequestTest call them too. A
 * successful login ends in assertOpensMain, which expects MainActivity next, the login screen
 * finishing, loginstatus set to "login" and a token beginning with "tk". A failure is checked
 * through the latest toast, whose text is the screen's own string resource, sometimes followed by
 * the server's error number.
 */
package com.midevia.magicBox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ListView;

import com.midevia.magicBox.activity.ArtActivity;
import com.midevia.magicBox.activity.BackstageActivity;
import com.midevia.magicBox.activity.BtoBActivity;
import com.midevia.magicBox.activity.ChooseStoreActivity;
import com.midevia.magicBox.activity.LoginActivity;
import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.activity.OaActivity;
import com.midevia.magicBox.activity.PhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The six login modes, each from its screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginFlowTest extends WithServer {
    /**
     * Opens the same share_data file the screens write their session into, and reads it afresh on
     * each call, so every assertion sees the latest commit.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("share_data", Context.MODE_PRIVATE);
    }

    /** Types text into the views (id, text, id, text...), then taps button (a second later, past the double-tap filter). */
    static void fill(Activity a, int button, Object... idsAndTexts) {
        // Arguments come in id/text pairs, so an odd count fails at idsAndTexts[i + 1]. With no
        // pairs the method only waits and taps, which the error tests use to resubmit the fields
        // already typed.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        // Advancing the paused main looper's clock by one second keeps back-to-back fill calls on
        // one screen from being swallowed by the double-tap filter.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(button).performClick();
    }

    static Intent nextStarted(Activity a) throws Exception {
        // A one-element array lets the lambda keep the intent it polled, since a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the poll stores what it got.
        // The start can come from a network callback after the tap, hence the wait.
        TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    static void waitForToast(String text) throws Exception {
        // Polls until the most recent toast equals the text, because the login answer and its
        // toast arrive on OkHttp's thread after the tap returns.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertOpensMain(Activity login) throws Exception {
        // This consumes the started intent, so callers can't fetch it again through
        // getNextStartedActivity afterwards.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        TestSupport.waitFor(login::isFinishing); // OaActivity starts and finishes on OkHttp's thread
        // The empty defaults make a missing key fail, so these checks prove the session was saved,
        // not only that the screen moved on.
        assertEquals("login", prefs().getString("loginstatus", ""));
        assertTrue(prefs().getString("token", "").startsWith("tk"));
    }

    @Test
    public void accountLoginChoosesStoreAndOpensMain() throws Exception {
        // setup() runs create, start and resume, so the views and their listeners exist before any
        // text goes in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.et_password);
        ((EditText) login.findViewById(R.id.et_username)).setText("hybris01");
        // With a username but no password the button must still be disabled.
        assertFalse(login.findViewById(R.id.tv_login).isEnabled());
        // The eye toggle switches the field between plain and masked text; the second tap masks it
        // again.
        login.findViewById(R.id.visibletoggle_password).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.visibletoggle_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        fill(login, R.id.tv_login, R.id.et_password, "hybris123");
        Intent next = nextStarted(login);
        assertEquals(ChooseStoreActivity.class.getName(), next.getComponent().getClassName());
        // The stores come through the intent as a serializable ArrayList. This account has three,
        // and the picker below takes index 2, the third.
        assertEquals(3, ((ArrayList<?>) next.getSerializableExtra("stores")).size());
        assertEquals("hickory.HybrisUser.login", prefs().getString("LoginTag", ""));

        // The store screen is built from the very intent the login started, so it gets the same
        // stores extra.
        ChooseStoreActivity store = Robolectric.buildActivity(ChooseStoreActivity.class, next).setup().get();
        assertFalse(store.findViewById(R.id.tv_login_stores).isEnabled());
        store.findViewById(R.id.tv_stores).performClick();
        // The picker's rows live in a PopupWindow, not in the activity's view tree, so they are
        // found through the application shadow's latest popup.
        ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.spiner_list);
        shadowOf(rows).performItemClick(2);
        store.findViewById(R.id.tv_login_stores).performClick();
        assertOpensMain(store);
        // These are the ids of the third store picked above, together with the user id from the
        // login.
        assertEquals("MK02", prefs().getString("channel_id", ""));
        assertEquals("HY2001", prefs().getString("store_id", ""));
        assertEquals("U1001", prefs().getString("userId", ""));

        // an account that signs in with no store still goes on to the store choice
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.tv_login, R.id.et_username, "hybris06", R.id.et_password, "hybris123");
        // Even with an empty list the next screen gets a stores extra; only its size of 0 is
        // checked.
        assertEquals(0, ((ArrayList<?>) nextStarted(login).getSerializableExtra("stores")).size());
    }

    /** The store's ids are saved before the main screen opens: a refused id lookup is shown, opens nothing and saves no login. */
    @Test
    public void storeChoiceWaitsForTheStoreIds() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.tv_login, R.id.et_username, "hybris01", R.id.et_password, "hybris123");
        Intent next = nextStarted(login);
        // The token is swapped after the login but before the store screen is built, so only the
        // store's id lookup is affected.
        prefs().edit().putString("token", "tk-not-issued").commit(); // the id lookup refuses it
        ChooseStoreActivity store = Robolectric.buildActivity(ChooseStoreActivity.class, next).setup().get();
        store.findViewById(R.id.tv_stores).performClick();
        shadowOf((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.spiner_list)).performItemClick(0);
        store.findViewById(R.id.tv_login_stores).performClick();
        // The expected text is the loginfail string with 401 appended and no separator.
        waitForToast(store.getString(R.string.loginfail) + 401);
        // Nothing may start, and loginstatus and store_id stay empty, so a refused lookup leaves
        // no half-saved session.
        assertNull(shadowOf(store).getNextStartedActivity());
        assertEquals("", prefs().getString("loginstatus", ""));
        assertEquals("", prefs().getString("store_id", ""));
    }

    @Test
    public void accountLoginErrorsShowTheirMessages() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.tv_login, R.id.et_username, "hybris01", R.id.et_password, "wrong");
        waitForToast(login.getString(R.string.wrongnum));
        // no_store has no message on this screen: the number follows loginfail
        fill(login, R.id.tv_login, R.id.et_username, "hybris03", R.id.et_password, "hybris123");
        waitForToast(login.getString(R.string.loginfail) + 7);
        // With the server stopped the request fails and the screen shows ServerException. fill
        // with no pairs resubmits the username and password still in their fields.
        server.stop();
        fill(login, R.id.tv_login);
        waitForToast(login.getString(R.string.ServerException));
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the toast is asserted at once, without waiting, so this check
        // runs on the tap before any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        fill(login, R.id.tv_login);
        assertEquals(login.getString(R.string.nonetwork), ShadowToast.getTextOfLatestToast());
        // None of the four failures above saved a token.
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void phoneLoginChecksNumberSavesSessionAndOpensForms() throws Exception {
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // A number the screen rejects gives wrongphonenum at once, without waiting, so the check
        // happens before any request.
        fill(phone, R.id.tv_login_backstage, R.id.et_username, "12800000001", R.id.et_password, "phone123");
        assertEquals(phone.getString(R.string.wrongphonenum), ShadowToast.getTextOfLatestToast());
        phone.findViewById(R.id.forgetpassword).performClick();
        assertEquals("mkbox://form/editPassword.html?type=forgetPassword", shadowOf(phone).getNextStartedActivity().getDataString());
        phone.findViewById(R.id.setpassword).performClick();
        assertEquals("mkbox://form/editPassword.html?type=setPassword", shadowOf(phone).getNextStartedActivity().getDataString());

        // Only the number changes; the password from the first attempt is still in its field.
        fill(phone, R.id.tv_login_backstage, R.id.et_username, "13800000001");
        assertOpensMain(phone);
        assertEquals("U5001", prefs().getString("userId", ""));
        assertEquals("S003", prefs().getString("store_id", ""));
        assertEquals("CH02", prefs().getString("channel_id", ""));
        assertEquals("hickory.designer.login", prefs().getString("LoginTag", ""));
        // The phone session is also kept whole as JSON text in phoneLoginInfo; only the number
        // inside it is checked.
        assertTrue(prefs().getString("phoneLoginInfo", "").contains("\"phone\":\"13800000001\""));
    }

    @Test
    public void oaLoginOpensMain() throws Exception {
        OaActivity oa = Robolectric.buildActivity(OaActivity.class).setup().get();
        fill(oa, R.id.tv_login_oa, R.id.et_username, "oa.zhang", R.id.et_password, "oa123456");
        assertOpensMain(oa);
        assertEquals("hickory.oa.login", prefs().getString("LoginTag", ""));
        assertEquals("S001", prefs().getString("store_id", ""));
        assertEquals("CH01", prefs().getString("channel_id", ""));
    }

    @Test
    public void b2bLoginJoinsCodeAndUser() throws Exception {
        BtoBActivity b2b = Robolectric.buildActivity(BtoBActivity.class).setup().get();
        // The B2B screen adds a code field, filled alongside username and password before the tap.
        fill(b2b, R.id.tv_login_backstage, R.id.et_code, "C1001", R.id.et_username, "dealer1", R.id.et_password, "b2b12345");
        assertOpensMain(b2b);
        assertEquals("U4001", prefs().getString("userId", ""));
        assertEquals("MK03", prefs().getString("channel_id", ""));
        assertEquals("hickory.cooper.login", prefs().getString("LoginTag", ""));
    }

    /** Admin, and ART on the admin screen with its own server action and LoginTag. */
    @Test
    public void adminAndArtLoginsOpenMain() throws Exception {
        BackstageActivity admin = Robolectric.buildActivity(BackstageActivity.class).setup().get();
        fill(admin, R.id.tv_login_backstage, R.id.et_username, "admin", R.id.et_password, "admin123");
        assertOpensMain(admin);
        assertEquals("U3001", prefs().getString("userId", ""));
        assertEquals("hickory.admin.login", prefs().getString("LoginTag", ""));

        ArtActivity art = Robolectric.buildActivity(ArtActivity.class).setup().get();
        // ArtActivity uses the same button id as the admin screen but must save its own LoginTag
        // and user id.
        fill(art, R.id.tv_login_backstage, R.id.et_username, "art01", R.id.et_password, "art12345");
        assertOpensMain(art);
        assertEquals("U6001", prefs().getString("userId", ""));
        assertEquals("hickory.art.login", prefs().getString("LoginTag", ""));
    }

    /** Each screen maps the server's error numbers through its own messages. */
    @Test
    public void eachModeShowsItsOwnErrorMessage() throws Exception {
        // Each row holds the screen class, its login button id, an account the server refuses and
        // the message resource that screen must show. passwords is read by the same index i.
        Object[][] cases = {
                {OaActivity.class, R.id.tv_login_oa, "oa.wang", R.string.resetpassword},
                {PhoneActivity.class, R.id.tv_login_backstage, "13700000003", R.string.phonelogin_err7},
                {BackstageActivity.class, R.id.tv_login_backstage, "admin.off", R.string.noaccountforwang5},
        };
        String[] passwords = {"oa123456", "phone123", "admin123", "art12345"};
        for (int i = 0; i < cases.length; i++) {
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) cases[i][0]).setup().get();
            fill(a, (Integer) cases[i][1], R.id.et_username, cases[i][2], R.id.et_password, passwords[i]);
            waitForToast(a.getString((Integer) cases[i][3]));
            // A refused login must leave the screen open.
            assertFalse(a.isFinishing());
        }
        BtoBActivity b2b = Robolectric.buildActivity(BtoBActivity.class).setup().get();
        fill(b2b, R.id.tv_login_backstage, R.id.et_code, "C1002", R.id.et_username, "dealer2", R.id.et_password, "b2b12345");
        waitForToast(b2b.getString(R.string.btoberr6));
        // After every refusal in this test, loginstatus is still empty.
        assertEquals("", prefs().getString("loginstatus", ""));
    }
}
