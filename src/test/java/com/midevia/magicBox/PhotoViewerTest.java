package com.midevia.magicBox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevia.magicBox.activity.PicDetailActivity;
import com.midevia.magicBox.activity.PicDetailNewactivity;
import com.midevia.magicBox.activity.PicViewActivity;
import com.midevia.magicBox.bean.PicInfoBean;
import com.midevia.magicBox.view.HackyViewPager;
import com.midevia.magicBox.view.PhotoView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three photo viewers opened from their mkbox:// links against the server stand-in, with Picasso
 * loading the stand-in's pictures. The shared photo list, newest first: 1012, 1010, 1009, 1008, 1007,
 * 1006, 1005, 1004, 1003, 1002, 1001; 1013 is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoViewerTest extends WithServer {
    /**
     * Must run before any activity is built, because the viewers start Picasso while they are set
     * up.
     */
    @Before
    public void setUp() throws Exception {
        // Android creates the manifest's providers (Picasso's sets its context) before the app runs.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.midevia.magicBox.com.squareup.picasso");
    }

    /**
     * With the singleton cleared, the next test's first Picasso use builds a new instance with a
     * live dispatcher.
     */
    @After
    public void tearDown() {
        // Picasso's singleton keeps a dispatcher thread that Robolectric ends with each test.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Like TestSupport.waitFor, but moves the clock on: Picasso's dispatcher hands its results over after 200 ms. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time in all; each round sleeps 10 ms so network and Picasso threads
        // can progress, then moves the paused looper on 50 ms so posted and delayed work runs.
        // Picasso's 200 ms hand-over therefore needs four rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** No earlier or later page of the list is loading. */
    private static boolean settled(PicDetailNewactivity a) {
        // Both flags must be false: no page before or after the shown one is still being fetched.
        return !(Boolean) ReflectionHelpers.getField(a, "ispushforwording") && !(Boolean) ReflectionHelpers.getField(a, "ispushbacking");
    }

    /** The page the pager shows. */
    private static PhotoView shown(ViewPager pager) {
        // The child whose left edge equals the pager's scrollX is the one in view; with
        // 720-px-wide pages and no margin, item 1 has scrollX 720. During a scroll no child
        // matches and null is returned.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (PhotoView) pager.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasBitmap(ViewPager pager) {
        PhotoView v = shown(pager);
        // True only once the page in view holds a BitmapDrawable with a bitmap, meaning Picasso
        // has delivered its picture.
        return v != null && v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** "id:brand" of each picDetail record. */
    private List<String> records() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : server.records()) {
            // Entries look like "1010:[Lumen]", with the brand as the server stored it.
            out.add(r.get("user_photo_id") + ":" + r.get("brand"));
        }
        return out;
    }

    private static int pictures() {
        // listFiles gives null while the directory does not exist yet, counted as 0.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        return files == null ? 0 : files.length;
    }

    /** Presses download and waits for the saved-picture toast; a new file is in Pictures. */
    private static void download(android.app.Activity a) throws Exception {
        // Counting before the click proves that exactly one file is added.
        int before = pictures();
        a.findViewById(R.id.rl_download).performClick();
        await(() -> ShadowToast.showedToast(a.getString(R.string.save_img_success)));
        assertEquals(before + 1, pictures());
    }

    private static void touch(View v, int action, long downTime, long time) {
        // A single-pointer event at the centre of the view; a down and an up with the same
        // downTime make one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    @Test
    public void picDetailShowsSwipesAndDownloads() throws Exception {
        // The download at the end needs a logged-in user; downloadWithoutLoginFails shows the
        // other case.
        TestSupport.login();
        PicDetailActivity a = Robolectric.buildActivity(PicDetailActivity.class,
                link("mkbox://picdetail?user_photo_id=1010&last_user_photo_id=1009")).setup().get();
        ViewPager pager = a.findViewById(R.id.view_pager);
        await(() -> pager.getAdapter() != null && hasBitmap(pager));
        // Three pages in list order, 1012, 1010 and 1009, with the linked 1010 in the middle.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // the bar opens the details, a tap on the photo folds them
        View bar = a.findViewById(R.id.ll_pic_detail), details = a.findViewById(R.id.cl_pic_detail);
        bar.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300)); // Picasso fades the picture in
        TestSupport.saveScreen(a, "picdetail");
        assertEquals(View.VISIBLE, details.getVisibility());
        // texts puts a newline after each text, so the three tags read as three lines.
        assertEquals("Lumen\nClassic\nBedroom\n", TestSupport.texts(a.findViewById(R.id.lineBreakLayout)));
        assertEquals("Art Studio\nFutian Design Center\nBlue bedroom\nArt print above a low bed\n",
                TestSupport.texts(a.findViewById(R.id.ll_pic_detail_body)).replace("Lumen\nClassic\nBedroom\n", ""));
        // An up 50 ms after the down is a tap; the 400 ms idle passes the double-tap timeout, so
        // it counts as a single tap.
        long t = SystemClock.uptimeMillis();
        touch(shown(pager), MotionEvent.ACTION_DOWN, t, t);
        touch(shown(pager), MotionEvent.ACTION_UP, t, t + 50);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // on to 1009, the link's last photo; back to 1010, back to 1012, the first
        pager.setCurrentItem(2);
        await(() -> ShadowToast.showedToast(a.getString(R.string.last)) && hasBitmap(pager));
        assertEquals("Dealer showroom", text(a, R.id.tv_titile));
        assertEquals(2, pager.getAdapter().getCount());
        // Going back to 1010 brings three pages again, and no first toast yet, because 1010 is not
        // the list's first photo.
        pager.setCurrentItem(0);
        await(() -> "Blue bedroom".equals(text(a, R.id.tv_titile)) && pager.getAdapter().getCount() == 3 && hasBitmap(pager));
        assertFalse(ShadowToast.showedToast(a.getString(R.string.first)));
        // Item 0 now holds 1012, the first photo in the list, so the first toast shows.
        pager.setCurrentItem(0);
        await(() -> ShadowToast.showedToast(a.getString(R.string.first)) && hasBitmap(pager));
        assertEquals("Terrace corner", text(a, R.id.tv_titile));
        assertEquals(0, pager.getCurrentItem());

        download(a);
        // One record for each photo shown, in order of showing, each carrying that photo's brands.
        assertEquals(Arrays.asList("1010:[Lumen]", "1009:[Oakline, Nordhaus]", "1010:[Lumen]", "1012:[Lumen]"), records());
    }

    /** A photo that fails to load after a swipe leaves the viewer on the photo the user left, and the swipe can be taken again. */
    @Test
    public void picDetailGoesBackAfterAFailedLoad() throws Exception {
        PicDetailActivity a = Robolectric.buildActivity(PicDetailActivity.class,
                link("mkbox://picdetail?user_photo_id=1010")).setup().get();
        HackyViewPager pager = a.findViewById(R.id.view_pager);
        await(() -> pager.getAdapter() != null && hasBitmap(pager));
        // The port is kept so the restarted server answers the addresses the viewer already uses.
        int port = server.port();
        // With the server down, loading the next photo fails.
        server.stop();
        pager.setCurrentItem(2);
        // After the failure the loading view hides, the pager returns to the photo the user left,
        // and swiping stays enabled.
        await(() -> a.findViewById(R.id.loadingView_1).getVisibility() == View.GONE && pager.getCurrentItem() == 1);
        assertTrue(pager.scrollable);
        assertEquals("Blue bedroom", text(a, R.id.tv_titile));
        server = new StubServer(port);
        server.start();
        // The same swipe now succeeds; the viewer recentres on the new photo, so it is item 1
        // again.
        pager.setCurrentItem(2);
        await(() -> "Dealer showroom".equals(text(a, R.id.tv_titile)) && pager.getCurrentItem() == 1 && hasBitmap(pager));
    }

    @Test
    public void zoomHidesHotSpots() throws Exception {
        PicDetailActivity a = Robolectric.buildActivity(PicDetailActivity.class,
                link("mkbox://picdetail?user_photo_id=1009")).setup().get();
        ViewPager pager = a.findViewById(R.id.view_pager);
        await(() -> pager.getAdapter() != null && hasBitmap(pager));
        ConstraintLayout group = a.findViewById(R.id.cl_group_view);
        // The products of the shown photo, three for 1009.
        List<?> products = ReflectionHelpers.getField(a, "d_hot");
        assertEquals(3, products.size());
        // hotCreate is called directly to lay the hot spots into the group; 2002 and 2502 are ids
        // it gives the spot and bubble checked here.
        a.hotCreate(3, group, ReflectionHelpers.getField(a, "d_hot"), v -> { });
        View spot = group.findViewById(2002), bubble = group.findViewById(2502);
        assertEquals("SKU-7002", ((TextView) bubble).getText().toString());

        // a double tap zooms to 1.75: the hot spots hide
        PhotoView photo = shown(pager);
        // Two taps 100 ms apart fall within the double-tap timeout and count as a double tap.
        long t = SystemClock.uptimeMillis();
        touch(photo, MotionEvent.ACTION_DOWN, t, t);
        touch(photo, MotionEvent.ACTION_UP, t, t + 30);
        touch(photo, MotionEvent.ACTION_DOWN, t + 100, t + 100);
        touch(photo, MotionEvent.ACTION_UP, t + 100, t + 130);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1.75f, photo.getAttacher().getScale(), 0.01f);
        assertEquals(View.GONE, spot.getVisibility());
        assertEquals(View.GONE, bubble.getVisibility());

        // back to 1.05 counts as unzoomed
        photo.getAttacher().setScale(1.05f, 0, 0, false);
        assertEquals(View.VISIBLE, spot.getVisibility());
        assertEquals(View.VISIBLE, bubble.getVisibility());
    }

    @Test
    public void deletedPhotoWarnsAndCloses() throws Exception {
        // 1013 is a deleted photo.
        PicDetailActivity a = Robolectric.buildActivity(PicDetailActivity.class,
                link("mkbox://picdetail?user_photo_id=1013")).setup().get();
        await(() -> ShadowToast.showedToast(a.getString(R.string.warning_photodel)));
        // The pager hides at once, but the screen finishes only after a delay, so it is still open
        // here and closed after 2 s of looper time.
        assertEquals(View.GONE, a.findViewById(R.id.view_pager).getVisibility());
        assertFalse(a.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(a.isFinishing());
    }

    @Test
    public void picDetailNewLoadsPagesAroundTheIndex() throws Exception {
        TestSupport.login();
        // With limit 2 the list comes in pages of two photos, and index 4 starts page 2 (4 / 2),
        // so pages 0 and 1 behind and 3 and 4 ahead make ten ids, 1012 to 1002.
        PicDetailNewactivity a = Robolectric.buildActivity(PicDetailNewactivity.class,
                link("mkbox://picdetailnew?index=4&limit=2")).setup().get();
        Thread.sleep(1000); // the UI thread is busy while the pages around the index arrive
        ViewPager pager = a.findViewById(R.id.view_pager);
        // The activity's own list, read live inside await as pages arrive.
        List<String> ids = ReflectionHelpers.getField(a, "idlist");
        List<String> order = Arrays.asList("1012", "1010", "1009", "1008", "1007", "1006", "1005", "1004", "1003", "1002");
        // pages 1 and 0 behind the index, pages 3 and 4 ahead
        await(() -> ids.size() >= 10 && ids.subList(0, 10).equals(order) && hasBitmap(pager) && settled(a));
        // Item 4 is 1007, the photo at the linked index.
        assertEquals(4, pager.getCurrentItem());
        await(() -> a.findViewById(R.id.tv_titile).getVisibility() == View.VISIBLE && "Family dining".equals(text(a, R.id.tv_titile)));
        a.findViewById(R.id.ll_pic_detail).performClick();
        // the screen re-requests the shown photo's details after each page load: wait for them to settle
        await(() -> "Qian Hybris\nChaoyang Experience Store\nFamily dining\nLong table for eight\n"
                .equals(TestSupport.texts(a.findViewById(R.id.ll_pic_detail_body))));
        TestSupport.saveScreen(a, "picdetailnew");

        // back over the pages that the earlier loads filled: each shows its own photo's picture
        List<String> urls = ReflectionHelpers.getField(a, "list");
        for (int i = 3; i >= 0; i--) {
            // Copied into an effectively final local for the lambda.
            int item = i;
            pager.setCurrentItem(item);
            await(() -> {
                // the pager moves a programmatic scroll on only while the window is drawn
                a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
                // the scroll is over when the page of this item is the one in view
                return hasBitmap(pager) && item == (int) ReflectionHelpers.getField(shown(pager).getLayoutParams(), "position") && settled(a);
            });
            // Fetches the same address again and compares pixels, proving each page shows its own
            // photo and not a picture left over from another page.
            Bitmap own = BitmapFactory.decodeStream(new OkHttpClient().newCall(new Request.Builder().url(urls.get(item)).build())
                    .execute().body().byteStream());
            // On failure the message names the photo's id.
            assertTrue(ids.get(item), ((BitmapDrawable) shown(pager).getDrawable()).getBitmap().sameAs(own));
        }

        // Item 7 is 1004 in the list order.
        pager.setCurrentItem(7);
        await(() -> settled(a) && hasBitmap(pager));
        await(() -> "Green lounge".equals(text(a, R.id.tv_titile)));
        // a desc holding the letters "null" and an empty product list
        assertEquals("Rustic lounge chairs from an annulled order", text(a, R.id.tv_content));
        download(a);
        // each record carries the brands of its own photo
        List<String> brands = Arrays.asList("b03", "b03", "b01,b02", "b02", "b01", "b03", "b02", "b03", "b01", "b02");
        for (String r : records()) {
            // Each record's id is looked up in the list order to find its expected brands; the
            // message is the whole record.
            assertEquals(r, brands.get(order.indexOf(r.split(":")[0])), r.split(":")[1]);
        }
        // The starting photo 1007 and the downloaded 1004 are both among the records.
        assertTrue(records().contains("1007:b01"));
        assertTrue(records().contains("1004:b03"));
    }

    @Test
    public void picDetailNewStopsAtMaxPhotos() throws Exception {
        PicDetailNewactivity a = Robolectric.buildActivity(PicDetailNewactivity.class,
                link("mkbox://picdetailnew?index=0&limit=2&maxPhotos=4")).setup().get();
        ViewPager pager = a.findViewById(R.id.view_pager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4 && hasBitmap(pager));
        pager.setCurrentItem(3);
        // The fourth photo is the last one, so the last toast shows.
        await(() -> ShadowToast.showedToast(a.getString(R.string.last)) && "Loft living".equals(text(a, R.id.tv_titile)));
        // About a second of looper time, with real sleeps between, lets any further page request
        // run; the count must still be four.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(4, pager.getAdapter().getCount());
    }

    /** A maxPhotos that is not a count caps nothing; a page that fails to load is given up, and asked for again later. */
    @Test
    public void picDetailNewGoesOnAfterAFailedPage() throws Exception {
        PicDetailNewactivity a = Robolectric.buildActivity(PicDetailNewactivity.class,
                link("mkbox://picdetailnew?index=0&limit=2&maxPhotos=all")).setup().get();
        ViewPager pager = a.findViewById(R.id.view_pager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 4 && settled(a));
        // The number of pages loaded so far, read before the server stops.
        int pagemax = ReflectionHelpers.getField(a, "pagemax");
        server.stop();
        pager.setCurrentItem(pager.getAdapter().getCount() - 2); // near the end: the next page is asked for
        await(() -> settled(a));
        // The failed page leaves pagemax unchanged, so that page is asked for again on a later
        // load.
        assertEquals(pagemax, (int) ReflectionHelpers.getField(a, "pagemax"));
    }

    @Test
    public void picViewShowsSectionPicturesInOrder() throws Exception {
        TestSupport.login();
        PicViewActivity a = Robolectric.buildActivity(PicViewActivity.class,
                link("mkbox://picview?id=1009&source=detail&type=1&index=2&product_type=sofa&brand_id=b01")).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        await(() -> pager.getAdapter() != null && hasBitmap(pager));
        TestSupport.saveScreen(a, "picview");
        List<String> files = new ArrayList<>();
        // The type argument lets the generic getField return the list typed.
        for (Object image : ReflectionHelpers.<List<?>>getField(a, "imageList")) {
            files.add(((PicInfoBean.ValBean.SectionitemBean.DataBean.ImagesBean) image).getFilesrc());
        }
        // Six pictures of 1009, in this order.
        assertEquals(Arrays.asList("Newcache_7_s1009_angle1.png", "Newcache_7_s1009_angle2.png", "Newcache_7_s1009_angle3.png",
                "Newcache_7_s1009_combination.png", "Newcache_7_s1009_size.png", "Newcache_7_p1009.png"), files);
        LinearLayout dots = a.findViewById(R.id.lineLayout_dot);
        assertEquals(6, dots.getChildCount());
        assertEquals("3/6", text(a, R.id.tv_num));
        assertEquals(2, pager.getCurrentItem());
        // Each getDrawable call returns a new Drawable, but drawables from the same resource share
        // a ConstantState, so comparing states shows which dot uses the selected image.
        Object selected = a.getDrawable(R.drawable.ic_dot_select).getConstantState();
        assertEquals(selected, dots.getChildAt(2).getBackground().getConstantState());

        pager.setCurrentItem(3);
        await(() -> hasBitmap(pager));
        assertEquals("4/6", text(a, R.id.tv_num));
        assertEquals(selected, dots.getChildAt(3).getBackground().getConstantState());
        assertFalse(selected.equals(dots.getChildAt(2).getBackground().getConstantState()));
        download(a);
        // Two records in all; the second, checked here, carries the event name and the
        // product_type from the link.
        assertEquals(2, server.records().size());
        assertEquals("hickory.photo.show", server.records().get(1).get("event"));
        assertEquals("sofa", server.records().get(1).get("product_type"));
    }

    /** A link without source opens; one without index opens on the first picture. */
    @Test
    public void picViewWithoutSourceOrIndexOpensTheFirstPicture() throws Exception {
        // The first link has an index but no source and opens on the second picture; the second
        // has a source but no index and opens on the first.
        for (String uri : new String[]{"mkbox://picview?id=1009&index=1", "mkbox://picview?id=1009&source=detail"}) {
            PicViewActivity a = Robolectric.buildActivity(PicViewActivity.class, link(uri)).setup().get();
            ViewPager pager = a.findViewById(R.id.viewPager);
            await(() -> pager.getAdapter() != null && hasBitmap(pager));
            // On failure the message names the link.
            assertEquals(uri, uri.contains("index") ? "2/6" : "1/6", text(a, R.id.tv_num));
        }
    }

    @Test
    public void downloadWithoutLoginFails() throws Exception {
        // No login in this test, so the download fails with the downloadfail toast and no new
        // file.
        PicViewActivity a = Robolectric.buildActivity(PicViewActivity.class,
                link("mkbox://picview?id=1009&source=preview_project&index=0")).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        await(() -> pager.getAdapter() != null && hasBitmap(pager));
        assertEquals("1/6", text(a, R.id.tv_num));
        int before = pictures();
        a.findViewById(R.id.rl_download).performClick();
        await(() -> ShadowToast.showedToast(a.getString(R.string.downloadfail)));
        assertEquals(before, pictures());
    }
}
