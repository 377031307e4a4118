/*
 * Robolectric tests of the video screen, PlayAudioActivity, started from a link or from the web
 * page's bridge call. setUp puts a video on the shared test server and stores each MediaPlayer the
 * platform creates in the player field, so the assertions act on the player the activity made.
 * stream() tells the platform's player how to treat a URL: it prepares in 300 ms when the server
 * answers 200 with video/mp4, and otherwise it never finishes preparing. play() sets up the
 * activity and then fires surfaceCreated by hand. Tests move playback time forward by idling the
 * main looper.
 */
package com.midevia.magicBox;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.midevia.magicBox.activity.OtherUrlActivity;
import com.midevia.magicBox.activity.PlayAudioActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import wendu.dsbridge.DWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video player: mkm_playVedio's link, streaming from the server stand-in, the controls and the error toast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoPlayerTest extends WithServer {
    /**
     * Duration of every stream in ms. The positions and progress values below are fractions of it:
     * 30000 ms is 25 % and 75 % is 90000 ms.
     */
    private static final int VIDEO_MS = 120000;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // 64 KiB of zero bytes, served under /videos/tour.mp4; stream() looks only at the response
        // code and content type.
        server.putVideo("tour.mp4", new byte[64 * 1024]);
        // The listener runs for each player created, so player ends up holding the most recent
        // one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            player = mp;
            // a call in a state that the platform refuses throws, as on a device
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
    }

    /** The platform's player (ShadowMediaPlayer) on the server's stream: a served video prepares in 300 ms. */
    private ShadowMediaPlayer.MediaInfo stream(String url) throws Exception {
        // Asks the test server over a real connection whether the URL is served, before any player
        // requests it.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        boolean served = c.getResponseCode() == 200 && "video/mp4".equals(c.getContentType());
        // A preparation delay of -1 leaves the player preparing forever, which keeps the spinner
        // up in the 404 test.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(VIDEO_MS, served ? 300 : -1);
        // Keyed by the DataSource built from the URL, so this info applies to that address only.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    /** Starts the player from the link and lets the platform create its surface. */
    private ActivityController<PlayAudioActivity> play(Intent link) {
        ActivityController<PlayAudioActivity> c = Robolectric.buildActivity(PlayAudioActivity.class, link).setup();
        surfaceCreated(c.get());
        return c;
    }

    private static void surfaceCreated(PlayAudioActivity a) {
        SurfaceView surface = a.findViewById(R.id.vv_player);
        // play() calls this after setup(), so every callback the activity registered on the fake
        // holder is there to be told.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
    }

    /** The system turns the screen; the manifest keeps the activity across the turn (orientation|screenSize). */
    private static void turn(ActivityController<PlayAudioActivity> c, String qualifiers) {
        // Qualifiers are set first, so the Configuration and DisplayMetrics read next describe the
        // turned screen.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Resources r = RuntimeEnvironment.getApplication().getResources();
        // Passing orientation and screen size as the changed bits makes Robolectric call
        // onConfigurationChanged instead of recreating the activity.
        c.configurationChange(r.getConfiguration(), r.getDisplayMetrics(), ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE);
    }

    private static int icon(ImageView v) {
        // The resource id the drawable was made from, compared with R.drawable ids to tell which
        // icon is shown.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playVedioStreamsLoopsAndHasItsControls() throws Exception {
        String url = server.url() + "/videos/tour.mp4";
        // Playback stalls for 3000 ms when it reaches 20000 ms, to exercise the buffering spinner.
        stream(url).scheduleBufferUnderrunAtOffset(20000, 3000);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://otherurl?url=" + Uri.encode(server.url() + "/p.html")));
        OtherUrlActivity page = Robolectric.buildActivity(OtherUrlActivity.class, link).setup().get();
        DWebView web = page.findViewById(R.id.bwv_designdetail);
        ((DWebView.JsEntry) shadowOf(web).getJavascriptInterface("_dsbridge")).call("mkm_playVedio", new JSONObject().put("data", url).toString());
        Intent open = shadowOf(page).getNextStartedActivity();
        // Resolved through the package manager, so the check covers the intent's route in the
        // manifest and not only its class.
        assertEquals(PlayAudioActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);

        ActivityController<PlayAudioActivity> c = play(open);
        PlayAudioActivity a = c.get();
        View spinner = a.findViewById(R.id.loadingView_1);
        ImageView opt = a.findViewById(R.id.btn_opt);
        SeekBar bar = a.findViewById(R.id.sb_progress);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // 300 ms is exactly the preparation delay from stream(). After it the spinner hides and
        // playback starts at 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause, icon(opt));

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20000)); // the stream runs dry for 3 s
        // Playback started at 300 ms, so 20000 ms later the position reaches the 20000 ms underrun
        // and the spinner shows again.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // During the stall the position stays at 20000. The next 10000 ms brings it to 30000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, spinner.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10000)); // 30 s of 120 s played
        TestSupport.waitFor(() -> bar.getProgress() == 25); // the once-a-second ticker

        opt.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, icon(opt));
        opt.performClick();
        assertTrue(player.isPlaying());
        bar.setProgress(75);
        // setProgress from code does not call the listener, so the test ends the drag itself. The
        // screen seeks to 75 % of 120000, which is 90000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Runs the work the seek posted to the main looper.
        shadowOf(getMainLooper()).idle();
        assertEquals(90000, player.getCurrentPosition());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(35000)); // past the end: it starts again
        assertTrue(player.isPlaying());
        // 90000 + 35000 = 125000 goes 5000 past the 120000 ms end, so after looping the position
        // is 5000.
        assertEquals(5000, player.getCurrentPosition());

        a.findViewById(R.id.btn_resize).performClick();
        // The resize button asks for sensor landscape. The turn the system would then make is
        // simulated next.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        turn(c, "w640dp-h360dp-land-xhdpi");
        // Once the landscape configuration arrives the button shows xiaoping, and back in portrait
        // it shows quanping.
        assertEquals(R.drawable.xiaoping, icon(a.findViewById(R.id.btn_resize)));
        a.findViewById(R.id.btn_resize).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        turn(c, "w360dp-h640dp-port-xhdpi");
        assertEquals(R.drawable.quanping, icon(a.findViewById(R.id.btn_resize)));

        // Pausing the activity pauses the player and puts the play icon back.
        c.pause();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, icon(opt));
        a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
        c.stop().destroy();
    }

    @Test
    public void aStreamErrorShowsItsNumber() throws Exception {
        String url = server.url() + "/videos/missing.mp4";
        stream(url);
        ActivityController<PlayAudioActivity> c = play(new Intent(Intent.ACTION_VIEW,
                Uri.parse("mkbox://playaudio?vediourl=" + Uri.encode(url))));
        // The stream is not served, so the player never prepares and the spinner is still up after
        // five seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.loadingView_1).getVisibility());
        // the platform's player gives up on the 404 stream
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(getMainLooper()).idle();
        // The toast carries the error's what code; MEDIA_ERROR_UNKNOWN is 1.
        assertEquals("ERROR:1", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }

    /** A link without a video, or with an address the player refuses, shows the error instead of crashing. */
    @Test
    public void aMissingOrRefusedAddressShowsTheError() throws Exception {
        String bad = "ftp://nowhere/tour.mp4";
        // setDataSource on this address throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unsupported"));
        // The first link has no vediourl at all. Both must end in the same toast.
        for (String link : new String[]{"mkbox://playaudio", "mkbox://playaudio?vediourl=" + Uri.encode(bad)}) {
            // Clears earlier toasts, so the previous round's toast cannot pass this round's check.
            ShadowToast.reset();
            ActivityController<PlayAudioActivity> c = play(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            shadowOf(getMainLooper()).idle();
            // The link is the failure message, naming the round that broke.
            assertEquals(link, "ERROR:1", ShadowToast.getTextOfLatestToast());
            c.pause().stop().destroy();
        }
    }

    /** Back from the background the surface is made again: the player keeps its video and plays on. */
    @Test
    public void aNewSurfaceKeepsTheVideo() throws Exception {
        String url = server.url() + "/videos/tour.mp4";
        stream(url);
        ActivityController<PlayAudioActivity> c = play(new Intent(Intent.ACTION_VIEW,
                Uri.parse("mkbox://playaudio?vediourl=" + Uri.encode(url))));
        // Lets the player finish preparing before the screen goes to the background.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        c.pause().stop();
        // The new surface arrives while the activity is stopped, before restart.
        surfaceCreated(c.get());
        c.restart().resume();
        // One click on the play/pause button must start playback again on the most recently
        // created player.
        c.get().findViewById(R.id.btn_opt).performClick();
        assertTrue(player.isPlaying());
        c.pause().stop().destroy();
    }
}
