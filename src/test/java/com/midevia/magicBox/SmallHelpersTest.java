/*
 * Robolectric tests of small helpers, run from a bare Activity. ToastUtils keeps one Toast and
 * updates its text and duration on each call, and SwitchPageUtils sets the pending enter and exit
 * animations. TakeCameraUtils.showChoosePicDialog shows a three-row sheet whose rows start the
 * camera, start the image selector, or just close.
 */
package com.midevia.magicBox;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.midevia.magicBox.activity.MultiImageSelectorActivity;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.utils.TakeCameraUtils;
import com.midevia.magicBox.utils.ToastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** utils/ToastUtils, TakeCameraUtils.showChoosePicDialog and SwitchPageUtils, called from a screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SmallHelpersTest {

    @Test
    public void toastsReuseOneToastAndPageSwitchesAnimate() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ToastUtils.getInstance(a).showShortToast("开始下载");
        Toast first = ShadowToast.getLatestToast();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, first.getDuration());
        ToastUtils.getInstance(a).showLongToast("下载完成");
        // The long toast reuses the same Toast object as the short one, changing only its text and
        // duration.
        assertSame(first, ShadowToast.getLatestToast());
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, first.getDuration());

        SwitchPageUtils.switchPageEnter(a);
        // Entering pairs redesign_open with redesign_out, and leaving pairs redesign_enter with
        // redesign_close.
        assertEquals(R.anim.redesign_open, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.redesign_out, shadowOf(a).getPendingTransitionExitAnimationResourceId());
        SwitchPageUtils.switchPageOut(a);
        assertEquals(R.anim.redesign_enter, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.redesign_close, shadowOf(a).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void choosePicDialogTakesAPhotoOrPicksFromTheAlbum() throws Exception {
        // Called before the first camera tap, which builds a content Uri for the photo file.
        TestSupport.forgetFileProviderPaths();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TakeCameraUtils.showChoosePicDialog(a);
        Dialog sheet = ShadowDialog.getLatestDialog();
        TestSupport.saveScreen(a, "choose-pic");
        assertEquals(a.getString(R.string.ui_take_photo) + "\n" + a.getString(R.string.ui_choose_album) + "\n"
                + a.getString(R.string.cancel) + "\n", TestSupport.texts(sheet.getWindow().getDecorView()));
        sheet.findViewById(R.id.tv_take_camera).performClick();
        assertFalse(sheet.isShowing());
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is started with request code 1, and its output Uri is served under the app
        // package's authority.
        assertEquals(1, camera.requestCode);
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.midevia.magicBox", out.getAuthority());

        // the call returns the file of the earlier camera tap
        File shot = TakeCameraUtils.showChoosePicDialog(a);
        // The file exists, and the camera's output Uri ends with its name.
        assertTrue(shot.exists() && out.getPath().endsWith(shot.getName()));
        // drr is static and shared, so it is cleared in finally to keep the five paths from
        // leaking into other tests.
        TakeCameraUtils.drr.addAll(Arrays.asList("a.jpg", "b.jpg", "c.jpg", "d.jpg", "e.jpg"));
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_pictrue).performClick();
        } finally {
            TakeCameraUtils.drr.clear();
        }
        ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(0, album.requestCode);
        // With five paths in drr, the selector is started with request code 0 and a
        // max_select_count of 7.
        assertEquals(7, album.intent.getIntExtra("max_select_count", 0));

        TakeCameraUtils.showChoosePicDialog(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancel closes the sheet and starts nothing; peek reads without taking from the queue.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
    }
}
