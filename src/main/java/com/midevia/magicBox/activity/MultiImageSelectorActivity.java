/*
 * Builds a picture grid from the media store and collects a selection from it. initData reads the
 * extras, sizes the thumbnails and their memory cache, fills images through loadImages and then
 * wires the grid, back and done controls. The tap listener and the adapter both read the shared
 * images and selected lists, so every change to selected is followed by updateDone and
 * notifyDataSetChanged to keep the counter and the ticks in step. Thumbnails are decoded one at a
 * time on the decoder thread and handed back to the UI thread, and onDestroy stops that thread.
 */
package com.midevia.magicBox.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.utils.CustomeToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the device's pictures, newest first, and returns the chosen file paths.
 * Extras in: "max_select_count" (default 9), "select_count_mode" (0 single: a tap returns at once;
 * 1 multi: taps tick up to the maximum and the done button returns), "number" (pictures the caller
 * already holds; the done button counts them in: (number + ticked) / (number + max)).
 * "show_camera" is false at every caller and is not read.
 * Result: RESULT_OK with the String ArrayList extra "select_result"; back gives RESULT_CANCELED.
 */
public class MultiImageSelectorActivity extends BaseActivity {

    /**
     * Values of the select_count_mode extra; only MODE_SINGLE is ever tested, so any other value
     * behaves like MODE_MULTI.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private GridView gv_mis;
    private TextView tv_mis_done;
    private TextView tv_mis_empty;

    /**
     * Cap on ticked pictures in multi mode; a value of 0 or less makes every new tap show the
     * limit toast, since selected.size() >= maxCount already holds.
     */
    private int maxCount;
    private int mode;
    /**
     * Only shifts both figures of the done label; it does not lower how many pictures can be
     * ticked here.
     */
    private int number;
    /**
     * Paths in grid order: a grid position is an index into this list, so it is filled once in
     * initData before the adapter is set and is not changed afterwards.
     */
    private final ArrayList<String> images = new ArrayList<>();
    /**
     * Ticked paths in tap order, which is also the order returned; a path already present is
     * removed instead of added, so it never holds the same path twice.
     */
    private final ArrayList<String> selected = new ArrayList<>();

    private ImageAdapter adapter;
    /**
     * A third of the screen width in pixels, e.g. 360 on a 1080-pixel screen; it is both each
     * cell's height and the target side for decoding.
     */
    private int thumbSize;
    /**
     * One worker thread, so thumbnails decode one after another in request order.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Decoded thumbnails keyed by path and sized in bytes; written on the decoder thread and read
     * on the UI thread, which LruCache allows because its methods are synchronized.
     */
    private LruCache<String, Bitmap> thumbCache;

    @Override
    public int initLayout() {
        return R.layout.activity_multi_image_selector;
    }

    @Override
    public void initView() {
        gv_mis = findViewById(R.id.gv_mis);
        tv_mis_done = findViewById(R.id.tv_mis_done);
        tv_mis_empty = findViewById(R.id.tv_mis_empty);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        // Missing extras fall back to 9 pictures, multi mode and no pictures already held.
        maxCount = intent.getIntExtra("max_select_count", 9);
        mode = intent.getIntExtra("select_count_mode", MODE_MULTI);
        number = intent.getIntExtra("number", 0);

        thumbSize = getResources().getDisplayMetrics().widthPixels / 3;
        // An eighth of the heap limit, e.g. a 256 MB limit gives a 32 MB budget, measured against
        // each bitmap's getByteCount below.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        thumbCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        // Must run before the adapter is created, because both the empty notice and getCount read
        // images.
        loadImages();
        tv_mis_empty.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);

        adapter = new ImageAdapter();
        gv_mis.setAdapter(adapter);
        gv_mis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position);
                // Single mode replaces any selection with this one path and returns straight away,
                // with no done step.
                if (mode == MODE_SINGLE) {
                    selected.clear();
                    selected.add(path);
                    returnResult();
                    return;
                }
                // Multi mode toggles: a ticked path is unticked even at the limit, while a new one
                // is refused with a toast once maxCount are ticked, e.g. with maxCount 9 the tenth
                // new tap only shows the toast.
                if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= maxCount) {
                    CustomeToast.showText(MultiImageSelectorActivity.this,
                            getString(R.string.mis_max_reached, maxCount));
                } else {
                    selected.add(path);
                }
                // Runs after every multi-mode tap so the label shows the count and the grid
                // redraws the ticks and dimming.
                updateDone();
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.rl_mis_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so this button and the system back both end with
                // RESULT_CANCELED.
                onBackPressed();
            }
        });

        // Single mode has no done button; in multi mode updateDone runs once here so the label and
        // the disabled state are right before any tap.
        if (mode == MODE_SINGLE) {
            tv_mis_done.setVisibility(View.GONE);
        } else {
            tv_mis_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnResult();
                }
            });
            updateDone();
        }
    }

    /**
     * Paths of the pictures in external storage, newest first.
     */
    private void loadImages() {
        // Asks only for the file path column, ordered by date added, descending.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves images empty, which shows the empty notice.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // Rows without a path are skipped, so grid positions match only usable entries.
            if (path != null) {
                images.add(path);
            }
        }
        cursor.close();
    }

    private void updateDone() {
        // The caller's held pictures are added to both figures: e.g. number 2, three ticked and
        // max 9 give 5 and 11 as the two format arguments of mis_done.
        tv_mis_done.setText(getString(R.string.mis_done, number + selected.size(), number + maxCount));
        // Enabled only while something is ticked, so multi mode never returns an empty selection;
        // the two colours mark the two states.
        boolean enabled = !selected.isEmpty();
        tv_mis_done.setEnabled(enabled);
        tv_mis_done.setBackgroundResource(enabled ? R.color.loginpress : R.color.loginlogin);
    }

    private void returnResult() {
        Intent data = new Intent();
        // A copy is put in the result, so the returned list is not the activity's own selected
        // list.
        data.putStringArrayListExtra("select_result", new ArrayList<>(selected));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops decodes still queued and interrupts the running one once the screen is
        // gone.
        decoder.shutdownNow();
    }

    /**
     * Decodes the picture at path scaled down by a power of two to about thumbSize.
     */
    private Bitmap decodeThumb(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the picture's size; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while halving once more still keeps both sides at least thumbSize:
        // e.g. 4000x3000 with thumbSize 360 goes 1, 2, 4, 8 and stops, since 16 would give 250
        // wide; the result is about 500x375.
        while (options.outWidth / (sample * 2) >= thumbSize && options.outHeight / (sample * 2) >= thumbSize) {
            sample *= 2;
        }
        // A fresh Options object, so inJustDecodeBounds is off and this pass decodes the pixels.
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, decode);
    }

    private void showThumb(final ImageView imageView, final String path) {
        // The tag records which path this view should show now; the decode callback compares
        // against it before setting the bitmap.
        imageView.setTag(path);
        Bitmap cached = thumbCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Cleared so a reused cell does not keep showing its previous picture while this one
        // decodes.
        imageView.setImageDrawable(null);
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeThumb(path);
                // A failed decode caches nothing and leaves the cell blank; the next bind of that
                // path tries again.
                if (bitmap == null) {
                    return;
                }
                thumbCache.put(path, bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cell may have been reused for another picture meanwhile.
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Serves images to the grid; the item id is simply the position.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells get a fixed height of thumbSize and a ViewHolder in the cell's tag; reused
            // cells take the holder back from that tag, which is separate from the path tag on the
            // ImageView.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_multi_image, parent, false);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, thumbSize));
                holder = new ViewHolder();
                holder.iv_mis_thumb = convertView.findViewById(R.id.iv_mis_thumb);
                holder.cb_mis_check = convertView.findViewById(R.id.cb_mis_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String path = images.get(position);
            showThumb(holder.iv_mis_thumb, path);
            // Single mode hides the tick box; multi mode sets both the tick and the alpha on every
            // bind, because a reused cell still carries the state of the picture it showed before.
            if (mode == MODE_SINGLE) {
                holder.cb_mis_check.setVisibility(View.GONE);
            } else {
                boolean checked = selected.contains(path);
                holder.cb_mis_check.setVisibility(View.VISIBLE);
                holder.cb_mis_check.setChecked(checked);
                // Ticked pictures are dimmed, so they stand apart from the others.
                holder.iv_mis_thumb.setAlpha(checked ? 0.6f : 1f);
            }
            return convertView;
        }
    }

    /**
     * References found once when a cell is inflated, so binding does not search the view tree
     * again.
     */
    private static class ViewHolder {
        ImageView iv_mis_thumb;
        CheckBox cb_mis_check;
    }
}
