/*
 * Collects up to twelve pictures, starting from paths passed in the intent, and adds more from a
 * picker activity or the camera before queuing them for upload. Each picture lives at the same
 * index in three lists: the static Bimp.bmp bitmap list, filelist with its file path, and drr with
 * one placeholder entry. Grid positions index those lists. selectList holds the ticked positions
 * in edit mode, and a "show_delete_button" preference value tells the adapter whether to draw
 * check marks. After the lists change, gridviewInit rebuilds the adapter and the remaining-count
 * label. Upload hands filelist to a background job and clears the shared lists.
 */
package com.midevia.magicBox.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.birbit.android.jobqueue.JobManager;
import com.midevia.magicBox.R;
import com.midevia.magicBox.application.MyApplication;
import com.midevia.magicBox.application.MyJob;
import com.midevia.magicBox.utils.Bimp;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.FileUtil;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.view.DirectoryScrollGridView;
import com.midevia.magicBox.view.UploadPicDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UploadPictrueActivity extends BaseActivity {

    private RelativeLayout cl_selectall, cl_done, cl_delete;
    private ImageView imageView1, iv_edit, imageView_delete;
    private TextView textView1, text_delete, tv_compelete, tv_delete_edit;
    private LinearLayout my_edit;
    private String deleteText;
    private TextView tv_take_camera, tv_select_pictrue, tv_cancel;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    protected static final int CHOOSE_PICTURE = 0;
    protected static final int TAKE_PICTURE = 1;

    private Bitmap bitmap;
    private JobManager jobManager;

    private GridAdapter gridAdapter;
    private DirectoryScrollGridView gridView;  /*图片网格*/
    private TextView upload_pic;               /*上传*/
    private float dp;
    /**
     * Gets one placeholder entry per added picture and is used only for its size, which the picker
     * button turns into the number of pictures still allowed.
     */
    public List<String> drr = new ArrayList<>();   /*相册选择获取路径*/
    private int i = 0;
    private String userId;
    private String store_id;
    private TextView tv_shownumber;
    private SpannableString spannableString3;
    private String photoNumber;

    /**
     * Paths of pictures still to be decoded: the intent extra at start, then the picker's result
     * list. It is emptied once its pictures are added.
     */
    private ArrayList mSelectPath;
    /**
     * Holds only the file the camera was last told to write to, so onActivityResult knows which
     * path to decode.
     */
    public ArrayList<String> cameralist = new ArrayList<>();
    /**
     * File paths in the same order as Bimp.bmp. This is the list handed to the upload job.
     */
    public ArrayList<String> filelist = new ArrayList<>();

    /**
     * Static, so the camera target file is still known when the result comes back after the camera
     * activity.
     */
    private static File imageFile;
    protected static Uri tempUri;
    /**
     * Grid positions ticked in edit mode, boxed as Integer. The delete handler sorts it before
     * removing.
     */
    private ArrayList<Integer> selectList = new ArrayList<>();
    private String show_delete_button = "";
    private TextView tv_title;
    private static String[] items;
    private RelativeLayout rl_edit;
    private RelativeLayout btn_back;
    /**
     * True only between the edit click and Done, confirm in the leave dialog, or a new picture
     * arriving. Taps on photos only change selectList while it is set.
     */
    private Boolean isEdit = false;

    @Override
    public int initLayout() {
        return R.layout.activity_uploadpictrue;
    }

    @Override
    public void initView() {

        jobManager = MyApplication.getInstance().getJobManager();
        /*取消*/
        btn_back = findViewById(R.id.btn_back);
        /*所有相册展示*/
        gridView = findViewById(R.id.gridView);
        /*得到边距*/
        dp = getResources().getDimension(R.dimen.padding);
        /*标题*/
        tv_title = findViewById(R.id.tv_title);
        /*还可添加的照片数量*/
        tv_shownumber = findViewById(R.id.tv_shownumber);
        /*上传图片*/
        upload_pic = findViewById(R.id.upload_pic);
        /*编辑图标*/
        iv_edit = findViewById(R.id.iv_edit);
        rl_edit = findViewById(R.id.rl_edit);
        /*删除图片*/
        imageView_delete = findViewById(R.id.imageView2);
        /*底部红色底样式*/
        my_edit = findViewById(R.id.my_edit);
        /*红色底上字*/
        text_delete = findViewById(R.id.textView2);
        /*选择所有的区域*/
        cl_selectall = findViewById(R.id.selectall);
        /*全选,取消全选显示文字*/
        textView1 = findViewById(R.id.textView1);
        /*全选,取消全选图*/
        imageView1 = findViewById(R.id.imageView1);
        /*删除区域*/
        cl_delete = findViewById(R.id.delate);
        /*完成区域*/
        cl_done = findViewById(R.id.done);
        /*取消*/
        tv_compelete = findViewById(R.id.tv_compelete);
        tv_delete_edit = findViewById(R.id.tv_delete_edit);
    }

    /**
     * 初始化界面数据
     */
    @Override
    public void initData() {
        // Clears the edit flag left over from an earlier visit, so the first grid draw shows no
        // check marks.
        SharedPreferenceUtil.saveData(this, "show_delete_button", "");
        tv_title.setText(getString(R.string.title_uploadpic));
        rl_edit.setVisibility(View.VISIBLE);
        /*删除按钮单击事件*/
        cl_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each removal shifts later items left by one, so key counts removals made so far.
                // Example: with positions [1,3], index 1 is removed, then 3-1=2 removes what was
                // originally index 3.
                int key = 0;
                Collections.sort(selectList);
                for (Integer position : selectList) {
                    // The bitmap is recycled before its entry is dropped, which frees its pixels
                    // at once rather than waiting for collection.
                    Bimp.bmp.get(position - key).recycle();
                    Bimp.bmp.remove(position - key);
                    drr.remove(position - key);
                    filelist.remove(position - key);
                    key += 1;
                }
                selectList.clear();
                // Rebuilds the adapter so the grid, and the add cell that reappears under twelve
                // pictures, match the shortened lists.
                gridviewInit();
                if (Bimp.bmp.size() == 0) {
                    textView1.setTextColor(getColor(R.color.edit_cancel));
                    imageView1.setImageResource(R.mipmap.no_click_selectall);
                }
                // Remaining slots are 12 minus the pictures left. The count replaces "*" in the
                // label, and indexOf finds where to start the red span. Example: 5 pictures gives
                // "7", coloured over one character.
                photoNumber = String.valueOf(12 - Bimp.bmp.size());
                String morePhotoText = getString(R.string.morephoto).replace("*", photoNumber);
                int start_2 = morePhotoText.indexOf(photoNumber);
                int end_2 = start_2 + photoNumber.length();
                SpannableStringBuilder style_2 = new SpannableStringBuilder(morePhotoText);
                int color = 0xffff0000;
                style_2.setSpan(new ForegroundColorSpan(color), start_2, end_2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                tv_shownumber.setText(style_2);
                CustomeToast.showText(UploadPictrueActivity.this, getString(R.string.tip_photodel));
                text_delete.setText(getString(R.string.edit_delelate));
                text_delete.setTextColor(getColor(R.color.edit_cancel));
                imageView_delete.setImageResource(R.mipmap.delete_noclick);
                // The selection was just emptied, so the delete area is disabled until something
                // is ticked again.
                cl_delete.setClickable(false);
            }
        });
        /*编辑点击*/
        rl_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode is refused when there are no pictures, so an empty grid never shows
                // the edit bar.
                if (Bimp.bmp.size() == 0) {
                    CustomeToast.showText(UploadPictrueActivity.this, getString(R.string.nophotos));
                } else {
                    selectList.clear();
                    isEdit = true;
                    textView1.setTextColor(getColor(R.color.menuText));
                    imageView1.setImageResource(R.mipmap.selectall);
                    rl_edit.setVisibility(View.GONE);
                    my_edit.setVisibility(View.VISIBLE);
                    upload_pic.setVisibility(View.GONE);
                    btn_back.setVisibility(View.GONE);
                    textView1.setText(R.string.edit_selectall);
                    imageView1.setImageResource(R.mipmap.selectall);
                    setDelDhowNumber();
                    // The adapter reads this value in every getView to decide whether to show
                    // check marks. The notify below redraws the cells with it.
                    SharedPreferenceUtil.saveData(UploadPictrueActivity.this, "show_delete_button", "edit");
                    gridAdapter.notifyDataSetChanged();
                }
            }
        });
        /*全选在编辑状态下*/
        cl_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no pictures there is nothing to select, and the size comparison below would
                // treat 0 == 0 as everything selected.
                if (filelist.size() == 0) {
                    return;
                }

                // Acts as a toggle: if every position is already ticked, all are cleared.
                // Otherwise positions 0 to size-1 are all ticked.
                if (selectList.size() == filelist.size()) {
                    selectList.clear();
                    textView1.setText(R.string.edit_selectall);
                    imageView1.setImageResource(R.mipmap.selectall);
                } else {
                    selectList.clear();
                    for (int i = 0; i < filelist.size(); i++) {
                        selectList.add(i);
                    }
                    textView1.setText(R.string.edit_cancelselectall);
                    imageView1.setImageResource(R.mipmap.cancelselectall);
                }
                gridAdapter.notifyDataSetChanged();
                setDelDhowNumber();
            }
        });
        /*完成*/
        cl_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEdit = false;
                selectList.clear();
                setDelDhowNumber();
                rl_edit.setVisibility(View.VISIBLE);
                my_edit.setVisibility(View.GONE);
                upload_pic.setVisibility(View.VISIBLE);
                btn_back.setVisibility(View.VISIBLE);
                // Leaving edit mode after deleting everything keeps the upload button hidden,
                // since there is nothing to send.
                if (Bimp.bmp.size() == 0) {
                    upload_pic.setVisibility(View.GONE);
                }
                textView1.setText(R.string.edit_selectall);
                imageView1.setImageResource(R.mipmap.selectall);
                selectList.clear();
                SharedPreferenceUtil.saveData(UploadPictrueActivity.this, "show_delete_button", "");
                gridAdapter.notifyDataSetChanged();
            }
        });

        /*读取userId*/
        userId = (String) SharedPreferenceUtil.getData(this, "userId", "");
        /*读取store_id*/
        store_id = (String) SharedPreferenceUtil.getData(this, "store_id", "");

        /*上传图片*/
        upload_pic.setOnClickListener(new View.OnClickListener() {
            private String[] photoImgliu;

            @Override
            public void onClick(View v) {
                if (Bimp.bmp.size() == 0) {
                    CustomeToast.showText(UploadPictrueActivity.this, "无图片上传");
                } else {
                    SharedPreferenceUtil.saveData(UploadPictrueActivity.this, "show_delete_button", "");
                    // Both counters start at the number of files being queued, in the preference
                    // store named "app_only".
                    SharedPreferenceUtil.saveData(UploadPictrueActivity.this,
                            "uploadsum", filelist.size(), "app_only");
                    SharedPreferenceUtil.saveData(UploadPictrueActivity.this,
                            "uploadnum", filelist.size(), "app_only");
                    // The job gets the filelist instance itself. filelist is not cleared here,
                    // only the bitmaps and placeholders.
                    jobManager.addJobInBackground(new MyJob(filelist));
                    CustomeToast.showText(UploadPictrueActivity.this, getString(R.string.toupload));
                    // Bimp.bmp is static and outlives this activity, so it is emptied before
                    // finishing or the next screen would start with these pictures.
                    Bimp.bmp.clear();
                    drr.clear();
                    finish();
                }
            }
        });

        /*取消上传*/
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing added the screen just closes. Otherwise the dialog decides between
                // staying and discarding.
                if (Bimp.bmp.size() == 0) {
                    finish();
                } else {
                    showPictrueDialog();
                }
            }
        });

        // The caller's extra is read as a list of paths. Each item is used through toString or a
        // String cast.
        mSelectPath = (ArrayList) getIntent().getSerializableExtra("TextureBytes");
        /*当照片为0时*/
        if (mSelectPath.size() == 0) {
            gridviewInit();
        }

        try {
            // Each picture is decoded, rotated by the degree Bimp reports for its file, then
            // appended. An IOException stops the loop, so later paths are skipped and mSelectPath
            // is not cleared.
            for (Object path : mSelectPath) {
                Bitmap bitmaptemp = Bimp.revitionImageSize(path.toString());
                int degree = Bimp.getBitmapDegree((String) path);
                Bitmap bitmap = Bimp.rotateBitmapByDegree(bitmaptemp, degree);
                Bimp.bmp.add(bitmap);
                // The path is kept only with its bitmap, so a picture that fails to decode
                // leaves the lists in step.
                filelist.add(String.valueOf(path));
                gridviewInit();
                drr.add(FileUtil.SDPATH + ".JPEG");
            }
            mSelectPath.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when leaving with pictures still in the grid. It writes the cleared edit flag first,
     * whichever button is pressed.
     */
    private void showPictrueDialog() {
        new UploadPicDialog(this, R.style.dialog, "", new UploadPicDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                SharedPreferenceUtil.saveData(UploadPictrueActivity.this, "show_delete_button", "");
                // With confirm the user stays and edit mode is left as in the Done handler.
                // Otherwise every list is emptied and the activity finishes.
                if (confirm) {
                    isEdit = false;
                    selectList.clear();
                    setDelDhowNumber();
                    rl_edit.setVisibility(View.VISIBLE);
                    my_edit.setVisibility(View.GONE);
                    upload_pic.setVisibility(View.VISIBLE);
                    btn_back.setVisibility(View.VISIBLE);
                    if (Bimp.bmp.size() == 0) {
                        upload_pic.setVisibility(View.GONE);
                    }
                    textView1.setText(R.string.edit_selectall);
                    imageView1.setImageResource(R.mipmap.selectall);
                    selectList.clear();
                    SharedPreferenceUtil.saveData(UploadPictrueActivity.this, "show_delete_button", "");
                    gridAdapter.notifyDataSetChanged();

                    dialog.dismiss();
                } else {
                    Bimp.bmp.clear();
                    drr.clear();
                    filelist.clear();
                    dialog.dismiss();
                    finish();
                }
            }
        }).setTitle("").show();
    }

    /**
     * 相册
     */
    private void gridviewInit() {

        // The remaining-count label is updated only when pictures exist. An empty grid hides
        // upload and resets the select-all label and icon.
        if (Bimp.bmp.size() > 0) {
            upload_pic.setVisibility(View.VISIBLE);
            photoNumber = String.valueOf(12 - Bimp.bmp.size());
            String morePhotoText = getString(R.string.morephoto).replace("*", photoNumber);
            int start_2 = morePhotoText.indexOf(photoNumber);
            int end_2 = start_2 + photoNumber.length();
            SpannableStringBuilder style_2 = new SpannableStringBuilder(morePhotoText);
            int color = 0xffff0000;
            style_2.setSpan(new ForegroundColorSpan(color), start_2, end_2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tv_shownumber.setText(style_2);
        } else {
            upload_pic.setVisibility(View.GONE);
            textView1.setText(R.string.edit_selectall);
            imageView1.setImageResource(R.mipmap.selectall);
        }
        // A new adapter is made on every call, not just notified, so each change redraws the grid
        // from Bimp.bmp.
        gridAdapter = new GridAdapter(this);
        gridAdapter.setSelectedPosition(0);

        if (Bimp.bmp.size() < 12) {
            int size_bmp = Bimp.bmp.size();
            gridView.setEnabled(true);
        } else {
            int size_bmp = Bimp.bmp.size();
        }

        gridView.getLayoutParams();

        // Three columns; with the add cell, twelve pictures fill four full rows.
        gridView.setNumColumns(3);
        gridView.setAdapter(gridAdapter);

        // Photos take positions 0 to bmp.size()-1. The cell at bmp.size() is the add cell, which
        // getCount only provides below twelve pictures.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //首先判断点击的是图片还是照相机,照相机的位置是bmp.size()
                //点击图片
                if (Bimp.bmp.size() > position) {
                    if (isEdit) {
                        //如果包含着一个Integer项,则删除，并改变edit_selectall的值
                        if (selectList.contains(position)) {
                            for (int i = 0; i < selectList.size(); i++) {
                                if (selectList.get(i) == position) {
                                    selectList.remove(i);
                                    // Unticking a photo ends "all selected", so the label goes back
                                    // to select all.
                                    if (textView1.getText().equals(getString(R.string.edit_cancelselectall))) {
                                        textView1.setText(R.string.edit_selectall);
                                        imageView1.setImageResource(R.mipmap.selectall);
                                    }
                                }
                            }
                        } else {
                            //如果没有添加，并改变edit_selectall的值
                            selectList.add(position);
                            // Ticking the last unticked photo makes every photo selected, so the
                            // label switches to cancel select all.
                            if (selectList.size() == filelist.size()) {
                                textView1.setText(R.string.edit_cancelselectall);
                                imageView1.setImageResource(R.mipmap.cancelselectall);
                            }
                        }
                        gridAdapter.notifyDataSetChanged();
                        setDelDhowNumber();
                    }
                } else {
                    //点击照相机
                    showChoosePicDialog();
                }
                // Runs for photo taps and add-cell taps alike, keeping the delete area enabled
                // exactly when at least one photo is ticked.
                if (isEdit) {
                    if (selectList.size() > 0) {
                        cl_delete.setClickable(true);
                        text_delete.setTextColor(getColor(R.color.menuText));
                        imageView_delete.setImageResource(R.mipmap.delete);
                    } else {
                        cl_delete.setClickable(false);
                        text_delete.setTextColor(getColor(R.color.edit_cancel));
                        imageView_delete.setImageResource(R.mipmap.delete_noclick);
                    }
                }
            }
        });
    }

    /**
     * 设置删除按钮中带有数字
     */
    private void setDelDhowNumber() {
        // Builds the delete label with the number ticked. Example: three ticked gives the delete
        // text followed by "(3)". Clickability and colours follow the count too.
        if (selectList.size() == 0) {
            deleteText = getString(R.string.edit_delelate);
            cl_delete.setClickable(false);
            text_delete.setTextColor(getColor(R.color.edit_cancel));
            imageView_delete.setImageResource(R.mipmap.delete_noclick);
        } else {
            deleteText = getString(R.string.edit_delelate) + "(" + selectList.size() + ")";
            cl_delete.setClickable(true);
            text_delete.setTextColor(getColor(R.color.menuText));
            imageView_delete.setImageResource(R.mipmap.delete);
        }
        text_delete.setText(deleteText);
    }

    /**
     * 上传照片dialog
     */
    public void showChoosePicDialog() {
        // A bottom sheet with camera, picker and cancel choices. params.y moves it 20 pixels up
        // from the bottom edge.
        final Dialog dialog = new Dialog(this, R.style.BottomDialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.camera_layout, null);

        tv_take_camera = view.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = view.findViewById(R.id.tv_select_pictrue);
        tv_cancel = view.findViewById(R.id.tv_cancel);

        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.y = 20;
        window.setAttributes(params);
        dialog.show();

        /*相机*/
        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //用于保存调用相机拍照后所生成的文件
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                try {
                    // The app's own external pictures directory is used, created if needed.
                    String tpath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                    File storageDir = new File(tpath);
                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }
                    imageFile = File.createTempFile(timeStamp, ".jpg", storageDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Cleared first, so only the newest shot is decoded when the camera returns.
                cameralist.clear();
                cameralist.add(String.valueOf(imageFile));
                //通过FileProvider创建一个content类型的Uri
                tempUri = FileProvider.getUriForFile(UploadPictrueActivity.this,
                        "com.midevia.magicBox", imageFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                startActivityForResult(intent, TAKE_PICTURE);
                dialog.dismiss();
            }
        });

        /*选择图片*/
        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Limits the picker to the free slots. Example: with 5 placeholders in drr, at
                // most 7 more can be chosen.
                int maxNum = 12 - drr.size();
                Intent intent = new Intent(UploadPictrueActivity.this, MultiImageSelectorActivity.class);
                // whether show camera
                intent.putExtra("show_camera", false);
                // max select image amount
                intent.putExtra("max_select_count", maxNum);
                // select mode (MultiImageSelectorActivity.MODE_SINGLE OR
                // MultiImageSelectorActivity.MODE_MULTI)
                intent.putExtra("select_count_mode", 1);
                // The picker also gets the current count through this extra.
                intent.putExtra("number", drr.size());
                startActivityForResult(intent, CHOOSE_PICTURE);
                dialog.dismiss();
            }
        });

        /*取消*/
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 图片网格适配器
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater listContainer;
        private int selectedPosition = -1;// 选中的位置
        private boolean shape;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        /*构造方法*/
        public GridAdapter(Context context) {
            listContainer = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Adds one cell for the add tile while there is room. Example: 4 pictures give 5
            // cells, 12 pictures give exactly 12.
            if (Bimp.bmp.size() < 12) {
                return Bimp.bmp.size() + 1;
            } else {
                return Bimp.bmp.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * GridView Item设置
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // The flag is re-read for every cell, so a change saved before notifyDataSetChanged
            // shows on the next draw.
            show_delete_button = (String) SharedPreferenceUtil.getData(UploadPictrueActivity.this, "show_delete_button", "");
            String after_delete = (String) SharedPreferenceUtil.getData(UploadPictrueActivity.this, "after_delete_show", "");
            if (convertView == null) {

                /*得到设计项的基础*/
                holder = new ViewHolder();
                convertView = listContainer.inflate(R.layout.design_upload, null);
                holder.image = convertView.findViewById(R.id.img);
                holder.showimg = convertView.findViewById(R.id.showimg);
                holder.iv_check = convertView.findViewById(R.id.iv_check);

                holder.photo = convertView.findViewById(R.id.photo);
                holder.constraintLayout_camera = convertView.findViewById(R.id.constraintLayout_camera);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            /*点击变色*/
            /*选中状态*/
            if (selectList.contains(position)) {
                holder.iv_check.setBackground(getDrawable(R.mipmap.edit_check));
            }
            /*无选中状态*/
            else {
                holder.iv_check.setBackground(getDrawable(R.mipmap.no_select));
            }

            // The cell just past the last photo is the add tile: its photo views are hidden and
            // the camera layout is shown.
            if (position == Bimp.bmp.size()) {
                holder.showimg.setVisibility(View.GONE);
                holder.photo.setVisibility(View.GONE);
                if (position == 12) {
                    holder.constraintLayout_camera.setVisibility(View.GONE);
                } else {
                    holder.constraintLayout_camera.setVisibility(View.VISIBLE);
                }
            } else {
                // Check marks are visible only while the saved flag is "edit". Whether a mark
                // shows ticked was set above from selectList.
                if (show_delete_button.equals("edit")) {
                    holder.iv_check.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_check.setVisibility(View.GONE);
                }

                holder.showimg.setImageBitmap(Bimp.bmp.get(position));
                // A recycled view may have been the add cell before, so the photo views are shown
                // and the camera layout is hidden again for a photo.
                holder.showimg.setVisibility(View.VISIBLE);
                holder.photo.setVisibility(View.VISIBLE);
                holder.constraintLayout_camera.setVisibility(View.GONE);

            }
            return convertView;
        }

        public class ViewHolder {
            public Button bt;
            public ImageView image;
            public ImageView showimg;
            public ImageView iv_check;
            public ConstraintLayout photo;
            public ConstraintLayout constraintLayout_camera;
        }
    }

    /**
     * 返回到别的Activity时显示
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The back button was hidden in edit mode, and any return from the camera or picker shows
        // it again.
        btn_back.setVisibility(View.VISIBLE);

        // 如果是直接从相册获取
        switch (requestCode) {
            case CHOOSE_PICTURE:
                // A cancelled picker changes nothing. The early return also keeps data, which may
                // then be null, from being read.
                if (resultCode != RESULT_OK) {
                    return;
                }
                if (drr.size() < 12 && resultCode == RESULT_OK) {
                    // The picker's result list replaces mSelectPath. Unlike the start-up path and
                    // camera cases, these pictures are not rotated.
                    mSelectPath = data.getStringArrayListExtra("select_result");
                    try {
                        for (Object path : mSelectPath) {
                            bitmap = Bimp.revitionImageSize(path.toString());
                            Bimp.bmp.add(bitmap);
                            filelist.add(String.valueOf(path));
                            // Each added picture ends edit mode and shows upload, so a selection
                            // never refers to a layout that has just changed.
                            SharedPreferenceUtil.saveData(UploadPictrueActivity.this, "show_delete_button", "");
                            isEdit = false;
                            rl_edit.setVisibility(View.VISIBLE);
                            my_edit.setVisibility(View.GONE);
                            upload_pic.setVisibility(View.VISIBLE);

                            gridviewInit();
                            drr.add(FileUtil.SDPATH + ".JPEG");
                        }
                        mSelectPath.clear();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            /*相机*/
            case TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    // Tells the media scanner about the new file so other apps see the photo. It
                    // uses a file Uri, not the FileProvider one.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(imageFile);
                    intent.setData(contentUri);
                    sendBroadcast(intent);
                    try {
                        // cameralist holds only the newest shot, so this loop adds at most one
                        // picture and keeps the three lists in step.
                        for (Object path : cameralist) {
                            bitmap = Bimp.revitionImageSize(path.toString());
                            int degree = Bimp.getBitmapDegree((String) path);
                            Bitmap rotated = Bimp.rotateBitmapByDegree(bitmap, degree);
                            Bimp.bmp.add(rotated);
                            filelist.add(String.valueOf(path));
                            SharedPreferenceUtil.saveData(UploadPictrueActivity.this, "show_delete_button", "");
                            isEdit = false;
                            rl_edit.setVisibility(View.VISIBLE);
                            my_edit.setVisibility(View.GONE);
                            upload_pic.setVisibility(View.VISIBLE);
                            gridviewInit();
                            drr.add(FileUtil.SDPATH + ".JPEG");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key behaves the same as the on-screen back button: close when empty,
        // otherwise ask through the dialog.
        if (Bimp.bmp.size() == 0) {
            finish();
        } else {
            showPictrueDialog();
        }
    }
}
