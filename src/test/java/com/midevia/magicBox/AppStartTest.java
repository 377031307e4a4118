/*
 * Each test starts SplashActivity through Robolectric, runs the main looper so posted work
 * happens, then checks the dialog on screen, the saved preferences, or the activity started after
 * the splash delay. Preferences written before launch choose the path: none shows the consent
 * dialog, a saved "isfirst" of false with a login status leads to MainActivity, and a large-screen
 * configuration leads to PadActivity. Started activities are only recorded by the shadow, so a
 * test that follows on builds the next activity itself from the recorded Intent.
 */
package com.midevia.magicBox;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.activity.PadActivity;
import com.midevia.magicBox.activity.Selectloginmode;
import com.midevia.magicBox.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.midevia.magicBox.TestSupport.prefs;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: SplashActivity as the launcher starts it. The first test is the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends WithServer {
    private SplashActivity launch() {
        // setup() drives create, start, resume and visible; the idle afterwards runs messages they
        // posted, so a dialog shown that way is up before the asserts.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return c.get();
    }

    private Intent nextAfterOneSecond(SplashActivity splash) {
        // Robolectric's main looper clock only moves when told; this moves it 1100 ms and runs
        // everything posted to fall due by then. getNextStartedActivity returns the oldest
        // recorded start, or null when there is none.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void start() throws Exception {
        SplashActivity splash = launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        assertTrue(consent.isShowing());
        TestSupport.saveScreen(splash, "start");
        // Matching with contains keeps the check independent of the dialog's other text and of its
        // order.
        String texts = TestSupport.texts(consent.getWindow().getDecorView());
        assertTrue(texts.contains(splash.getString(R.string.titlegaiyao)));
        assertTrue(texts.contains(splash.getString(R.string.agree)));
    }

    @Test
    public void agreeingOpensLoginModesAndSavesConsent() {
        SplashActivity splash = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        // The default of true makes this fail when the key was never written, so it proves
        // agreeing saved it.
        assertFalse(prefs("app_only").getBoolean("isfirst", true));
        // The flag is stored as the string "false", not as a boolean.
        assertEquals("false", prefs("share_data").getString("isSupported", ""));
        Intent next = nextAfterOneSecond(splash);
        assertEquals(Selectloginmode.class.getName(), next.getComponent().getClassName());

        Selectloginmode modes = Robolectric.buildActivity(Selectloginmode.class, next).setup().get();
        ListView list = modes.findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void decliningFinishes() {
        SplashActivity splash = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(splash.isFinishing());
        // isfirst is still absent after declining, so the next start shows the dialog again.
        assertTrue(prefs("app_only").getBoolean("isfirst", true));
    }

    @Test
    public void savedLoginOpensHomeTab() {
        // apply() updates the in-memory preferences at once, so the activity launched next reads
        // these values.
        prefs("app_only").edit().putBoolean("isfirst", false).apply();
        prefs("share_data").edit().putString("loginstatus", "login").apply();
        SplashActivity splash = launch();
        Intent next = nextAfterOneSecond(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
        // getCurrentTextColor returns full ARGB, so the expected value carries the opaque alpha
        // FF.
        assertEquals(0xFF409EFF, ((TextView) main.findViewById(R.id.tv_home)).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-mdpi")
    public void tenInchScreenOpensPad() {
        prefs("app_only").edit().putBoolean("isfirst", false).apply();
        SplashActivity splash = launch();
        Intent next = nextAfterOneSecond(splash);
        assertEquals(PadActivity.class.getName(), next.getComponent().getClassName());
        // getQueryParameter decodes the value, so this compares the plain address.
        assertEquals("https://www.vendor.example", next.getData().getQueryParameter("url"));
        // The pad flag is stored as the string "1".
        assertEquals("1", prefs("share_data").getString("ispad", ""));
    }
}
