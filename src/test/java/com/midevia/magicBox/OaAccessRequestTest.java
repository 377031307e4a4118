/*
 * Walks the OA access request from start to end. The link on the OA login screen opens the
 * application form, and the form's fields decide whether its submit button is enabled. The form
 * then passes the department and phone to a check screen, where an OA login either reaches the
 * notice screen or shows the server's refusal. filledForm brings the form to a valid state and
 * returns the intent for the check screen, which both check tests build from. Field errors are
 * read from the label views, which show inline error text.
 */
package com.midevia.magicBox;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midevia.magicBox.activity.ApplyNoticeActivity;
import com.midevia.magicBox.activity.OaActivity;
import com.midevia.magicBox.activity.PermissionApplyActivity;
import com.midevia.magicBox.activity.PermissionCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The OA access request, from the OA login screen's link to the notice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OaAccessRequestTest extends WithServer {
    private static Intent filledForm() {
        OaActivity oa = Robolectric.buildActivity(OaActivity.class).setup().get();
        oa.findViewById(R.id.tv_permission_apply).performClick();
        // The intent is read without waiting, so the link starts the form as soon as it is tapped.
        Intent next = shadowOf(oa).getNextStartedActivity();
        assertEquals(PermissionApplyActivity.class.getName(), next.getComponent().getClassName());

        PermissionApplyActivity form = Robolectric.buildActivity(PermissionApplyActivity.class, next).setup().get();
        TextView button = form.findViewById(R.id.tv_login_check);
        // Like the store picker, the department field opens a popup list. Row 1 is picked, and the
        // check screen receives it as "cic".
        form.findViewById(R.id.et_department).performClick();
        ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.spiner_list);
        shadowOf(rows).performItemClick(1);
        ((EditText) form.findViewById(R.id.et_name)).setText("李明");
        ((EditText) form.findViewById(R.id.et_phone)).setText("1380000");
        // A seven-digit number puts error text into the phone label.
        assertTrue(TestSupport.texts(form.findViewById(R.id.tv_phone)).contains("请填写正确手机号"));
        ((EditText) form.findViewById(R.id.et_phone)).setText("13812345678");
        // A valid number restores the plain label, with its required marker and two trailing
        // spaces.
        assertEquals("手机号 *  ", ((TextView) form.findViewById(R.id.tv_phone)).getText().toString());
        ((EditText) form.findViewById(R.id.et_email)).setText("li.ming@company");
        // An email whose domain has no dot is rejected in its label, and the button stays off.
        assertTrue(TestSupport.texts(form.findViewById(R.id.tv_email)).contains("请填写公司邮箱"));
        assertFalse(button.isEnabled());
        ((EditText) form.findViewById(R.id.et_email)).setText("li.ming@company.com");
        assertTrue(button.isEnabled());
        button.performClick();
        Intent check = shadowOf(form).getNextStartedActivity();
        assertEquals(PermissionCheckActivity.class.getName(), check.getComponent().getClassName());
        // The department travels under the key depaetment, spelled as the form writes it.
        assertEquals("cic", check.getStringExtra("depaetment"));
        assertEquals("13812345678", check.getStringExtra("phone"));
        return check;
    }

    /** The submit button follows every field: a rejected phone or email keeps it off, a department picked last turns it on. */
    @Test
    public void submitButtonWaitsForEveryFieldToPass() {
        PermissionApplyActivity form = Robolectric.buildActivity(PermissionApplyActivity.class).setup().get();
        TextView button = form.findViewById(R.id.tv_login_check);
        EditText name = form.findViewById(R.id.et_name), phone = form.findViewById(R.id.et_phone), email = form.findViewById(R.id.et_email);
        name.setText("李明");
        phone.setText("13812345678");
        email.setText("li.ming@company.com");
        // Three valid text fields are not enough while no department is picked.
        assertFalse(button.isEnabled());
        form.findViewById(R.id.et_department).performClick();
        shadowOf((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.spiner_list)).performItemClick(0);
        assertTrue(button.isEnabled());
        // After an invalid email, later valid changes to phone and name don't turn the button back
        // on.
        email.setText("li.ming@company");
        phone.setText("13812345679");
        name.setText("李明明");
        assertFalse(button.isEnabled());
        email.setText("li.ming@company.com");
        // A short phone keeps the button off even after the email is valid again.
        phone.setText("1381234");
        email.setText("li@company.com");
        name.setText("李明");
        assertFalse(button.isEnabled());
    }

    @Test
    public void requestFromOaLoginReachesTheNotice() throws Exception {
        PermissionCheckActivity check = Robolectric.buildActivity(PermissionCheckActivity.class, filledForm()).setup().get();
        // The check screen logs in with an OA account; success opens the notice screen.
        LoginFlowTest.fill(check, R.id.tv_login_check, R.id.et_username, "oa.li", R.id.et_password, "oa123456");
        assertEquals(ApplyNoticeActivity.class.getName(), LoginFlowTest.nextStarted(check).getComponent().getClassName());
        TestSupport.waitFor(check::isFinishing); // started and finished on OkHttp's thread
    }

    @Test
    public void refusedAccountsShowTheServersMessage() throws Exception {
        PermissionCheckActivity check = Robolectric.buildActivity(PermissionCheckActivity.class, filledForm()).setup().get();
        LoginFlowTest.fill(check, R.id.tv_login_check, R.id.et_username, "oa.li", R.id.et_password, "bad");
        // The toast shows the server's message text as returned, not a string resource.
        LoginFlowTest.waitForToast("OA account or password is wrong");
        LoginFlowTest.fill(check, R.id.tv_login_check, R.id.et_username, "oa.zhang", R.id.et_password, "oa123456");
        // An account that already has access is refused with its own message, and the screen stays
        // open.
        LoginFlowTest.waitForToast("This account can already use the app");
        assertFalse(check.isFinishing());
    }
}
