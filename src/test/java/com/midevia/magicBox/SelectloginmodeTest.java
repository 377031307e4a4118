/*
 * Robolectric tests of the login-mode chooser and the language choice. Each list row and each
 * "loginfunction" code starts a login screen, and two back presses exit. The language dialog
 * stores "language" in LoginFlowTest.prefs() and restarts the chooser. MainActivity re-reads the
 * stored value, and the Dialogchooslanguage dialog reports the index picked on submit. From the
 * assertions, the value "1" shows English labels and "2" shows Chinese.
 */
package com.midevia.magicBox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.midevia.magicBox.activity.ArtActivity;
import com.midevia.magicBox.activity.BackstageActivity;
import com.midevia.magicBox.activity.BtoBActivity;
import com.midevia.magicBox.activity.LoginActivity;
import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.activity.OaActivity;
import com.midevia.magicBox.activity.PhoneActivity;
import com.midevia.magicBox.activity.Selectloginmode;
import com.midevia.magicBox.view.Dialogchooslanguage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login-mode chooser and the language choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectloginmodeTest extends WithServer {
    /**
     * A null intent opens the chooser as a plain launch, without a code.
     */
    private static Selectloginmode open(Intent intent) {
        return Robolectric.buildActivity(Selectloginmode.class, intent).setup().get();
    }

    private static String started(Activity a) {
        // Each call takes the next started activity off the queue, so successive calls check
        // successive starts.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void versionRowsAndCodesOpenTheirScreens() {
        Selectloginmode modes = open(null);
        assertEquals("1.0.0_com.android.vending", ((TextView) modes.findViewById(R.id.version)).getText().toString());
        // The row order differs from the code order: row 1 opens OaActivity, while code "1" opens
        // ArtActivity.
        Class<?>[] rows = {LoginActivity.class, OaActivity.class, ArtActivity.class, PhoneActivity.class,
                BtoBActivity.class, BackstageActivity.class};
        ListView list = modes.findViewById(R.id.list);
        for (int i = 0; i < rows.length; i++) {
            shadowOf(list).performItemClick(i);
            assertEquals(rows[i].getName(), started(modes));
        }
        Class<?>[] codes = {LoginActivity.class, ArtActivity.class, OaActivity.class, BackstageActivity.class,
                BtoBActivity.class, PhoneActivity.class};
        for (int i = 0; i < codes.length; i++) {
            // Codes are passed as the strings "0" to "5", and each opens a fresh chooser.
            assertEquals(codes[i].getName(), started(open(new Intent().putExtra("loginfunction", "" + i))));
        }
    }

    @Test
    public void doubleBackExits() {
        Selectloginmode modes = open(null);
        // The first back press only shows the "press again" toast; the second is expected to exit.
        modes.onBackPressed();
        assertEquals(modes.getString(R.string.onemorequit), ShadowToast.getTextOfLatestToast());
        TestSupport.expectExit(modes::onBackPressed);
    }

    private static AlertDialog languageDialog(Selectloginmode modes) {
        modes.findViewById(R.id.changelanguag).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void languageDialogSavesTheChoiceAndRestarts() {
        // The stored value "2" selects the Chinese labels checked below.
        LoginFlowTest.prefs().edit().putString("language", "2").commit();
        Selectloginmode modes = open(null);
        assertEquals("中文", ((TextView) modes.findViewById(R.id.tv_changelanguag)).getText().toString());
        assertTrue(TestSupport.texts(modes.findViewById(R.id.list)).contains("账号登录"));
        AlertDialog dialog = languageDialog(modes);
        // The stored value "2" is preselected as item 1, while item 2 saves "1", English.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        // Save without a tap keeps the current language
        TestSupport.expectExit(() -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        });
        assertEquals("2", LoginFlowTest.prefs().getString("language", ""));
        assertTrue(modes.isFinishing());
        // The restart starts Selectloginmode again and finishes the old one.
        assertEquals(Selectloginmode.class.getName(), started(modes));

        Selectloginmode again = open(null);
        AlertDialog english = languageDialog(again);
        shadowOf(english.getListView()).performItemClick(2);
        TestSupport.expectExit(() -> {
            english.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        });
        assertEquals("1", LoginFlowTest.prefs().getString("language", ""));
        // A newly opened chooser shows the English labels saved in the step before.
        Selectloginmode restarted = open(null);
        assertEquals("En", ((TextView) restarted.findViewById(R.id.tv_changelanguag)).getText().toString());
        assertTrue(TestSupport.texts(restarted.findViewById(R.id.list)).contains("Account login"));
    }

    @Test
    public void fragmentsApplyTheLanguageToo() {
        LoginFlowTest.prefs().edit().putString("language", "1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Language", main.getString(R.string.language));
        LoginFlowTest.prefs().edit().putString("language", "2").commit();
        // Clicking rl_5 makes MainActivity apply the language stored since it was created, "2";
        // after the looper idles, its resources answer in Chinese.
        main.findViewById(R.id.rl_5).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("语言", main.getString(R.string.language));
    }

    @Test
    public void languagePickerReportsThePickedOption() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array serves as a holder the lambda can write to.
        int[] picked = {-1};
        Dialogchooslanguage dialog = new Dialogchooslanguage(host, R.style.dialog, (d, index) -> picked[0] = index)
                .setRadioGroup(new String[]{"Auto", "简体中文", "English"}, 1);
        dialog.show();
        // Submitting without a tap reports the index set up front, 1.
        dialog.findViewById(R.id.submit).performClick();
        assertEquals(1, picked[0]);
        dialog.findViewById(R.id.male_rb2).performClick();
        dialog.findViewById(R.id.submit).performClick();
        assertEquals(2, picked[0]);
        picked[0] = -1;
        // Cancel closes the dialog without calling the listener, so the value stays -1.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(-1, picked[0]);
    }
}
