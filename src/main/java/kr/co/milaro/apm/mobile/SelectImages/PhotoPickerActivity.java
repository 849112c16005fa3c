/*
 * Runs a full-screen photo picker: a grid fragment selects photos, a horizontal strip lists the
 * chosen ones, and a zoomable preview lets each be rotated and framed; on Done every photo is
 * rotated, cropped to 2:3 and written as a JPEG whose path is returned in the result Intent. One
 * list object, selectedPhotos, is shared by the grid adapter, the strip adapter and this activity,
 * so a change made through any of them is seen by all. oldPosition names the photo in the preview,
 * and its zoom matrices are copied back into that Photo before another photo is shown or the
 * results are built. A container layout slides by top margin between DefContainerTop and a bottom
 * limit, while a black cover behind it darkens in step. onCreate must run initData, sizeInit and
 * init_UI before setPickerFragment, because the strip adapter needs the measured sizes and the
 * found views.
 */
package kr.co.milaro.apm.mobile.SelectImages;

import android.animation.Animator;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.milaro.apm.mobile.R;
import kr.co.milaro.utils.ResBaseActivity;
import kr.co.milaro.utils.ViewReSize;

/**
 * Implements ItemDragListener so that the strip adapter can call onStartDrag, which hands the row
 * to the ItemTouchHelper created in initPhotoGridHorizonAdapter.
 */
public class PhotoPickerActivity extends ResBaseActivity implements ItemDragListener {
    /**
     * Intent extra keys read once in initData; a missing SHOW_CAMERA or SHOW_GIF defaults to true,
     * a missing CHECK_BOX_ONLY to false, and missing count keys to the DEFAULT_ constants below.
     */
    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    public static final String EXTRA_FINAL_MAX_COUNT = "FINAL_MAX_COUNT";
    public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public static final String EXTRA_SHOW_GIF = "SHOW_GIF";
    public static final String EXTRA_MAX_GRIDE_ITEM_COUNT = "MAX_GRIDE_IMAGE_COUNT";
    public static final String EXTRA_CHECK_BOX_ONLY = "CHECK_BOX_ONLY";
    public static final String EXTRA_FULL_VOLUME = "EXTRA_FULL_VOLUME";
    private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 7;
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 8;
    Context mContext;

    /**
     * Fallback for both MAX_COUNT and FINAL_MAX_COUNT; when both extras are absent they are equal,
     * which makes isFirstSelection true.
     */
    public static final int DEFAULT_MAX_COUNT = 11;
    public static final int DEFAULT_MAX_GRIDE_ITEM_COUNT = 4;

    public int maxGrideItemCount = 4;
    public boolean isCheckBoxOnly = false;
    public boolean isFullVolume = true;

    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    private PhotoPickerFragment pickerFragment;

    RecyclerView rv_pageview;

    private RelativeLayout mBackcover;
    private ImageView iv_coverdownbtn;
    RelativeLayout iv_zoomViewCover;
    ZoomView2 mPhotoView;
    RelativeLayout nonImageView;
    private Button pickerListBtn;
    TextView tv_select_count;
    int height;
    int width;

    private ImageView iv_btn_reset;
    private ImageView iv_btn_rotate_l;
    /**
     * Passed as the leftRotate argument of animationRotatePhotoView; the reset button also passes
     * ROTATE_LEFT when it rotates back to 0.
     */
    public static final Boolean ROTATE_LEFT = true;
    public static final Boolean ROTATE_RIGTH = false;
    private ImageView iv_btn_rotate_r;
    private ImageView iv_swiped_mark;

    TextView tv_back;
    TextView tv_done;
    LinearLayout ll_r_menu;
    RelativeLayout rl_topbar;
    /**
     * Index in selectedPhotos of the photo now in mPhotoView, or -1 when none is shown; the rotate
     * buttons, showPhotoView and finishResultReturnImage all read it, and only a value other than
     * -1 lets zoom state be saved back.
     */
    public int oldPosition = -1;

    /**
     * Size of the preview area, written in init_UI; being static, the values are shared by every
     * instance of this activity.
     */
    static int zoomW;
    static int zoomH;
    /**
     * Pixel values set in sizeInit: the thumbnail size and the three top margins that
     * mContainerFrameLayout can rest at (top, bottom with a selection, bottom without one).
     */
    int DefThemSize;
    int DefContainerBottom;
    int DefNoSelectContainerBottom;
    int DefContainerTop;
    int WIDTH_IV_SWIPED_MARK;
    PhotoGridHorizonAdapter photoGridHorizonAdapter;
    private FrameLayout mContainerFrameLayout;
    private boolean showCamera = true;
    private int maxCount = DEFAULT_MAX_COUNT;
    /**
     * finalMaxCount fills the empty-preview message, while maxCount limits selection; initData
     * compares the two to set isFirstSelection.
     */
    private int finalMaxCount = DEFAULT_MAX_COUNT;
    private boolean isFirstSelection = true;
    private boolean menuIsInflated = false;
    private boolean showGif = false;

    /**
     * Lets anonymous inner classes pass the enclosing activity where an explicit reference is
     * needed.
     */
    public PhotoPickerActivity getActivity() {
        return PhotoPickerActivity.this;
    }

    /**
     * Snaps the sliding container to its nearest resting place after a drag. The bottom is
     * DefContainerBottom with at least one photo selected, else DefNoSelectContainerBottom; a top
     * margin above the midpoint of top and bottom goes to the top instead. With top 462 and bottom
     * 1434 the midpoint is 948, so a margin of 700 snaps up and 1000 snaps down.
     */
    public final void showAniFrameLayout() {
        RelativeLayout.LayoutParams rl_p = (RelativeLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
        int endY = selectedPhotos != null && selectedPhotos.size() >= 1 ? DefContainerBottom : DefNoSelectContainerBottom;
        Log.e("pyw", "top/2 : " + ((DefContainerBottom + DefContainerTop) / 2) + " top: " + rl_p.topMargin);
        if ((DefContainerTop + endY) / 2 > rl_p.topMargin)
            endY = DefContainerTop;
        startAniBottomFrameLayout(endY);
    }

    /**
     * Moves the container toward toY in steps of one fifth of the top-to-bottom range, re-posting
     * itself every 20 ms until the remaining distance fits in one step. With top 462 and bottom
     * 1434 the step is 194, so going from 1434 to 462 takes steps to 1240, 1046, 852, 658 and then
     * 462. Each step goes through setFrameLayout, so the cover shade follows the motion.
     */
    public void startAniBottomFrameLayout(final int toY) {
        RelativeLayout.LayoutParams rl_p = (RelativeLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
        int ani_range = (DefContainerBottom - DefContainerTop) / 5;
        int addY = ani_range * (toY - rl_p.topMargin > 0 ? 1 : -1);
        int endY = toY;
        if (Math.abs(toY - rl_p.topMargin) > ani_range) {
            endY = rl_p.topMargin + addY;
        }
        setFrameLayout(endY);
        if (endY != toY) {
            if (iv_coverdownbtn.getVisibility() == View.VISIBLE)
                startAnim(iv_coverdownbtn, false);
            // A new Handler made here binds to the calling thread's looper, so this method must
            // run on the UI thread for the repeat to run there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAniBottomFrameLayout(toY);
                }
            }, 20);
        } else {
            // 상단까지 도달했을 때
            if (DefContainerTop == endY) {
                if (iv_coverdownbtn.getVisibility() == View.INVISIBLE)
                    startAnim(iv_coverdownbtn, true);
            } else {
                // 내려갔을 때 애니용
                iv_coverdownbtn.setVisibility(View.INVISIBLE);
                // An invisible view receives no touch events, so the cover's drag listener stays
                // inactive until setFrameLayout makes it visible again.
                mBackcover.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * One listener serves every button wired in init_event and branches on the view id. Back
     * cancels and finishes, Done builds the results unless mPhotoView.isPlay() is true, and the
     * rotate and reset buttons act on the photo at oldPosition.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case R.id.done_button:
                    if (!mPhotoView.isPlay()) finishResultReturnImage();
                    break;
                case R.id.iv_btn_rotate_l:
                    // With no selection there is nothing to rotate; otherwise oldPosition must
                    // index the photo shown in the preview.
                    if (selectedPhotos.size() == 0) return;
                    Photo photo = selectedPhotos.get(oldPosition);
                    animationRotatePhotoView(photo, photo.intRotate - 90, ROTATE_LEFT);
                    break;
                case R.id.iv_btn_rotate_r:
                    if (selectedPhotos.size() == 0) return;
                    photo = selectedPhotos.get(oldPosition);
                    animationRotatePhotoView(photo, photo.intRotate + 90, ROTATE_RIGTH);
                    break;
                case R.id.iv_btn_reset:
                    // 이미지 회전 재설정이 필요한경우
                    if (mPhotoView != null) {
                        if (selectedPhotos.size() == 0) return;
                        photo = selectedPhotos.get(oldPosition);
                        // If either the view or the stored photo has a rotation, the photo is
                        // turned back to 0 through the same path as a rotation; if neither is
                        // rotated, only mPhotoView.initFixing() is called.
                        if (mPhotoView.mIntRotate != 0 || photo.intRotate != 0) {
                            animationRotatePhotoView(photo, 0, ROTATE_LEFT);
                        } else {
                            mPhotoView.initFixing();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Rounds the target angle toward zero to a multiple of 90, then reduces it with Java's
     * remainder, which keeps the sign: starting from 0, one left turn asks for -90, and from -270
     * a left turn gives -360 % 360 = 0. Results thus lie between -270 and 270. The bitmap
     * mPhotoView returns is then handed to savePhotoFile.
     */
    void animationRotatePhotoView(Photo photo, int rotate, boolean leftRotate) {
        // 회전 값을 90 단위로 맞춘다.
        int endRotate = rotate / 90 * 90;
        endRotate = endRotate % 360;
        Bitmap bitmap = mPhotoView.initDisplay(photo, endRotate, leftRotate);
        savePhotoFile(photo, bitmap);
    }

    /**
     * Writes a copy of the shown bitmap only the first time a photo is rotated, while tempPath is
     * still empty; later rotations keep the first file, and showPhotoView later loads that file
     * through showRotatePhotoView instead of the original.
     */
    void savePhotoFile(Photo photo, Bitmap bitmap) {
        String path = photo.getPath();
        if (photo.tempPath.equals("")) {
            // 지워질 파일 임시 저장 경로
            File file = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED) ? Environment
                    .getExternalStorageDirectory() : Environment
                    .getDataDirectory();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // The name joins a prefix, the current time as yyyyMMdd_HHmmss and the original file
            // name, so /x/a.jpg becomes apm_jg_cache_<time>_a.jpg; clearCache deletes names
            // containing apm_jg_, which covers these files.
            String filename = "apm_jg_cache_" + format.format(new Date()) + "_" +path.substring(path.lastIndexOf("/") + 1);
            File f = new File(file, filename);
            photo.tempPath = saveBitmap(bitmap, f);
        }
    }

    /**
     * Shows a photo from its saved copy: decodes tempPath, rotates the pixels by photo.intRotate,
     * refreshes the photo's size through initZoom, and then either resets the view matrix or
     * restores the saved zoom.
     */
    void showRotatePhotoView(Photo photo) {
        Log.e("pyw", "showRotatePhotoView photo.tempPath : " + photo.tempPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes full pixels at full size; inSampleSize 1 means no downscaling.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(photo.tempPath, options);

        int intRotate = photo.intRotate;

        Log.e("pyw", "showRotatePhotoView intRotate " + intRotate);
        Matrix matrix = new Matrix();

        matrix.postRotate(intRotate);
        // Builds a new bitmap turned by the photo's angle; filter false keeps exact pixels, which
        // is lossless for multiples of 90.
        Bitmap bitmap_rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, false);

        // Clears the old drawable before the rotated bitmap is set, so nothing from the previous
        // image remains in the view.
        mPhotoView.setImageDrawable(null);
        mPhotoView.setImageBitmap(null);
        mPhotoView.setImageBitmap(bitmap_rotated);
        // photo에 이미지 크기정보 갱신
        photo.initZoom(bitmap_rotated.getWidth(), bitmap_rotated.getHeight());

        // setSuppMatr 전에 실행해야 한다.

        if (photo.minZoom < 0) {
            // A negative minZoom is how a Photo marks that no zoom state was saved, so the view
            // computes a fresh matrix; otherwise the saved matrices and minimum zoom are restored.
            mPhotoView.initMatrix();
        } else {
            Log.e("pyw", " mPhotoView.setSuppMatr else");
            mPhotoView.setSuppMatrix(photo.getMatrix(), photo.getInitMatrix(), photo.minZoom);
        }


    }



    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable; any other drawable is drawn
     * onto a new ARGB_8888 bitmap at its intrinsic size. A drawable without an intrinsic size
     * reports -1, and createBitmap throws IllegalArgumentException for a width or height below 1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Log.e("pyw", "drawable class " + drawable.getClass().toString());
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private void startAnim(final View widget, final boolean isShow) {
        // isShow true scales and fades the view in from 0 and makes it visible first. isShow false
        // shrinks it out and sets INVISIBLE at the end, so its layout space is kept.
        float from = isShow ? 0.0f : 1.0f;
        float to = isShow ? 1.0f : 0.0f;
        widget.setScaleX(from);
        widget.setScaleY(from);
        widget.setAlpha(from);
        if (isShow) {
            widget.setVisibility(View.VISIBLE);
        }

        // Runs for 200 ms with an accelerate-decelerate curve; the final visibility is set in
        // onAnimationEnd, so a hidden view stays laid out but invisible.
        widget.animate()
                .scaleX(to)
                .scaleY(to)
                .alpha(to)
                .setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator))
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        widget.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

    }

    /**
     * Derives every layout constant from the screen size. On a 1080 x 1920 display:
     * DefContainerBottom = 1920 - 486 = 1434, DefThemSize = 270, DefNoSelectContainerBottom = 1434
     * - 324 = 1110 and DefContainerTop = 3240 / 7 = 462. With no selection the container therefore
     * rests higher than with one.
     */
    private void sizeInit(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        DefContainerBottom = height - (int) (width * 1.8 / 4); // 남은 공간
        DefThemSize =  width / 4;
        DefNoSelectContainerBottom = (int)(DefContainerBottom - DefThemSize * 1.2f);
        DefContainerTop =  width * 3 / 7;
    }

    /**
     * All five buttons share onClickListener, so a new button needs both a listener here and a
     * case for its id there.
     */
    private void init_event(){
        tv_back.setOnClickListener(onClickListener);
        tv_done.setOnClickListener(onClickListener);
        iv_btn_reset.setOnClickListener(onClickListener);
        iv_btn_rotate_l.setOnClickListener(onClickListener);
        iv_btn_rotate_r.setOnClickListener(onClickListener);
    }

    /**
     * Finds the views and sets their sizes in code from DefThemSize, zoomW and zoomH, so sizeInit
     * must have run and mContainerFrameLayout must already be found. It ends with showNonImage, so
     * the screen opens in the empty state.
     */
    private void init_UI() {

        mBackcover = findViewById(R.id.rl_backcover);
        mBackcover.setOnTouchListener(BottomFrameLayoutListener);
        iv_coverdownbtn = findViewById(R.id.iv_coverdownbtn);
        iv_zoomViewCover = findViewById(R.id.iv_zoomViewCover);
        ll_r_menu = findViewById(R.id.ll_r_menu);
        iv_btn_reset = findViewById(R.id.iv_btn_reset);
        iv_btn_rotate_l = findViewById(R.id.iv_btn_rotate_l);
        iv_btn_rotate_r = findViewById(R.id.iv_btn_rotate_r);
        iv_swiped_mark = findViewById(R.id.iv_swiped_mark);
        rl_topbar = findViewById(R.id.rl_topbar);
        mPhotoView = findViewById(R.id.zoomView);
        nonImageView = findViewById(R.id.rl_nonImageView);

        tv_back = findViewById(R.id.tv_back);
        pickerListBtn = findViewById(R.id.picker_list_button);
        tv_done = findViewById(R.id.done_button);
        tv_select_count = findViewById(R.id.tv_select_count);
        rv_pageview = findViewById(R.id.rv_pageview);


        // The container starts at the no-selection bottom; its height of screen height minus one
        // thumbnail size is kept while only the top margin changes.
        RelativeLayout.LayoutParams rl_p = (RelativeLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
        rl_p.setMargins(0, DefNoSelectContainerBottom, 0, 0);
        rl_p.height = height - DefThemSize;
        mContainerFrameLayout.setLayoutParams(rl_p);

        rl_p = (RelativeLayout.LayoutParams) rl_topbar.getLayoutParams();
        rl_p.setMargins(0, 0, 0, 0);
        rl_p.height = DefThemSize * 3 / 5;
        rl_topbar.setLayoutParams(rl_p);

        rl_p = (RelativeLayout.LayoutParams) tv_back.getLayoutParams();
        rl_p.setMargins(DefThemSize * 1 / 10, 0, 0, 0);
        rl_p.height = DefThemSize * 3 / 10;
        rl_p.width = DefThemSize * 3 / 10;
        tv_back.setLayoutParams(rl_p);

        rl_p = (RelativeLayout.LayoutParams) tv_done.getLayoutParams();
        rl_p.setMargins(0, 0, 20, 0);
        rl_p.height = DefThemSize * 3 / 7;
        rl_p.width = DefThemSize * 3 / 4;
        tv_done.setLayoutParams(rl_p);

        rl_p = (RelativeLayout.LayoutParams) pickerListBtn.getLayoutParams();
        // Height is the screen width minus twice the width given in the layout.
        rl_p.height = width - rl_p.width * 2;
        pickerListBtn.setLayoutParams(rl_p);

        rl_p = (RelativeLayout.LayoutParams) iv_coverdownbtn.getLayoutParams();
        rl_p.setMargins(0, DefThemSize * 3 / 7, 0, 0);
        rl_p.height = DefThemSize * 3 / 7;
        iv_coverdownbtn.setLayoutParams(rl_p);

        // The same LayoutParams object is then set on nonImageView as well, so both views share
        // one size and any later change to it affects both.
        rl_p = (RelativeLayout.LayoutParams) mPhotoView.getLayoutParams();
        rl_p.setMargins(0, 0, 0, 0);
        rl_p.height = DefNoSelectContainerBottom - DefThemSize * 3 / 5;
        mPhotoView.setLayoutParams(rl_p);

        nonImageView.setLayoutParams(rl_p);
        // The preview area spans the full screen width; its height on a 1080 x 1920 screen is 1110
        // - 162 = 948.
        zoomW = width;
        zoomH = rl_p.height;

        ImageView iv_nonImageView = nonImageView.findViewById(R.id.iv_nonImageView);

        rl_p = (RelativeLayout.LayoutParams) iv_nonImageView.getLayoutParams();
        rl_p.width = zoomW / 5;
        rl_p.height = zoomW / 5;
        rl_p.setMargins(0, zoomH / 4, 0, 0);
        iv_nonImageView.setLayoutParams(rl_p);

        TextView tv_title_nonImageView = nonImageView.findViewById(R.id.tv_title_nonImageView);

        rl_p = (RelativeLayout.LayoutParams) tv_title_nonImageView.getLayoutParams();
        rl_p.setMargins(0, (int) (zoomH * 0.55), 0, 0);
        tv_title_nonImageView.setLayoutParams(rl_p);

        TextView tv_ment_nonImageView = nonImageView.findViewById(R.id.tv_ment_nonImageView);

        rl_p = (RelativeLayout.LayoutParams) tv_ment_nonImageView.getLayoutParams();
        rl_p.setMargins(0, (int) (zoomH * 0.66), 0, 0);
        tv_ment_nonImageView.setText(getString(R.string.ment_non_image, finalMaxCount));
        tv_ment_nonImageView.setLayoutParams(rl_p);

        int tv_img_count_height = (int) (DefThemSize * 0.3f);
        rl_p = (RelativeLayout.LayoutParams) tv_select_count.getLayoutParams();
        rl_p.setMargins(0, DefNoSelectContainerBottom, 0, 0);
        rl_p.height = tv_img_count_height;
        tv_select_count.setLayoutParams(rl_p);

        rl_p = (RelativeLayout.LayoutParams) rv_pageview.getLayoutParams();
        rl_p.setMargins(0, DefNoSelectContainerBottom + tv_img_count_height, 0, 0);
        rl_p.height = (int) (DefThemSize * 0.9f);
        rv_pageview.setLayoutParams(rl_p);

        rl_p = (RelativeLayout.LayoutParams) iv_zoomViewCover.getLayoutParams();
        rl_p.height = zoomH;
        // The cover keeps a 1600:1074 width-to-height ratio at the preview's height and is centred
        // with equal negative side margins: a height of 1074 gives a width of 1600, and on a
        // 1080-wide screen mar = -(1600 - 1080) / 2 = -260.
        rl_p.width = rl_p.height * 1600 / 1074;
        int mar = -(rl_p.width - width) / 2;
        rl_p.setMargins(mar * 1, 0, mar * 1, 0);

        iv_zoomViewCover.setLayoutParams(rl_p);

        rl_p = (RelativeLayout.LayoutParams) iv_swiped_mark.getLayoutParams();
        WIDTH_IV_SWIPED_MARK = (int) (DefThemSize * 1.2f);
        // The drag marker is 1.2 thumbnails wide with a 232:96 width-to-height ratio; with
        // DefThemSize 270 that is 324 x 134.
        rl_p.height = WIDTH_IV_SWIPED_MARK * 96 / 232;
        rl_p.width = WIDTH_IV_SWIPED_MARK;
        // Places the marker just above the no-selection strip position, leaving a gap of one fifth
        // of its height.
        rl_p.setMargins(0, DefNoSelectContainerBottom - (int) (rl_p.height * 1.2f), 0, 0);

        iv_swiped_mark.setLayoutParams(rl_p);


        // Size of each side button; with DefThemSize 270 it is 192, so the menu column is 192 * 3
        // + 40 = 616 high, the 40 matching the four 10-pixel margins set below, and it is centred
        // in a 948-high preview at a top margin of 166.
        int reset_img = DefThemSize * 5 / 7;

        rl_p = (RelativeLayout.LayoutParams) ll_r_menu.getLayoutParams();
        rl_p.width = reset_img;
        rl_p.height = reset_img * 3 + 20 * 2;
        rl_p.setMargins(0, (zoomH - rl_p.height) / 2, 0, 0);
        ll_r_menu.setLayoutParams(rl_p);


        LinearLayout.LayoutParams ll_p;

        ll_p = (LinearLayout.LayoutParams) iv_btn_rotate_l.getLayoutParams();
        ll_p.setMargins(0, 0, 0, 10);
        ll_p.height = reset_img;
        ll_p.width = reset_img;

        iv_btn_rotate_l.setLayoutParams(ll_p);

        ll_p = (LinearLayout.LayoutParams) iv_btn_rotate_r.getLayoutParams();
        ll_p.setMargins(0, 10, 0, 10);
        ll_p.height = reset_img;
        ll_p.width = reset_img;

        iv_btn_rotate_r.setLayoutParams(ll_p);

        ll_p = (LinearLayout.LayoutParams) iv_btn_reset.getLayoutParams();
        ll_p.setMargins(0, 10, 0, 0);
        ll_p.height = reset_img;
        ll_p.width = reset_img;

        iv_btn_reset.setLayoutParams(ll_p);


        ImageView iv_loading = findViewById(R.id.iv_loading);
        ll_p = (LinearLayout.LayoutParams) iv_loading.getLayoutParams();
        ll_p.width = reset_img/2;
        ll_p.height = reset_img/2;
        iv_loading.setLayoutParams(ll_p);

        showNonImage();
    }


    /**
     * True only when the container rests exactly at its bottom limit, which depends on whether
     * anything is selected.
     */
    public final boolean isBottomFrameLayoutStick() {
        RelativeLayout.LayoutParams rl_p = (RelativeLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
        int top = selectedPhotos != null && selectedPhotos.size() >= 1 ? DefContainerBottom : DefNoSelectContainerBottom;

        return top == rl_p.topMargin;
    }


    /**
     * Like isBottomFrameLayoutStick but also true at DefContainerTop; any position between the two
     * returns false.
     */
    public final boolean isFrameLayoutStick() {
        RelativeLayout.LayoutParams rl_p = (RelativeLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
        int top = selectedPhotos != null && selectedPhotos.size() >= 1 ? DefContainerBottom : DefNoSelectContainerBottom;

        return top == rl_p.topMargin || DefContainerTop == rl_p.topMargin;
    }

    /**
     * Every container move passes through here; it sets the top margin, shows the cover and shades
     * it by how far the container has risen from the bottom limit toward DefContainerTop.
     */
    public final void setFrameLayout(int topMargin) {
        RelativeLayout.LayoutParams rl_p = (RelativeLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
        rl_p.setMargins(0, topMargin, 0, 0); // 좌 상 우 하
        mContainerFrameLayout.setLayoutParams(rl_p);
        if (mBackcover.getVisibility() != View.VISIBLE) mBackcover.setVisibility(View.VISIBLE);
        int min = selectedPhotos != null && selectedPhotos.size() >= 1 ? DefContainerBottom : DefNoSelectContainerBottom;
        // With bottom 1434, top 462 and a margin of 948, per = (948 - 1434) / (462 - 1434) * 100 =
        // 50. Multiplying by 0x1000000 puts that into the alpha byte with black RGB, giving
        // 0x32000000, and at the top it reaches alpha 100 of 255.
        int per = (int) ((topMargin - min) / (float) (DefContainerTop - min) * 100);
        mBackcover.setBackgroundColor(per * 0x1000000); // 이동 비율을 alpha 값으로 사용
    }

    /**
     * Moves the container by a relative amount, then clamps the result.
     */
    public final void setBottomFrameLayout(int topMarginAmount) {
        RelativeLayout.LayoutParams rl_p = (RelativeLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
        int topMargin = rl_p.topMargin + topMarginAmount;
        // 상한과 하한을 넘어가지 않도록 범위 제한
        checkSetFrameLayoutY(topMargin);
    }

    /**
     * Clamps a target top margin into [DefContainerTop, bottom limit]; with bottom 1434, a target
     * of 1500 becomes 1434. Only a target already inside the range hides the cover-down button,
     * since that case is a drag in mid-travel.
     */
    public void checkSetFrameLayoutY(int topMargin) {
        int downMax = selectedPhotos != null && selectedPhotos.size() >= 1 ? DefContainerBottom : DefNoSelectContainerBottom;

        if (topMargin > downMax) topMargin = downMax;
        else if (topMargin < DefContainerTop) topMargin = DefContainerTop;
        else {
            if (iv_coverdownbtn.getVisibility() == View.VISIBLE)
                startAnim(iv_coverdownbtn, false);
        }
        setFrameLayout(topMargin);
    }

    /**
     * Slides the container up to DefContainerTop.
     */
    public void moveUpTopLayout() {
        startAniBottomFrameLayout(DefContainerTop);
    }

    /**
     * Slides the container down to its bottom limit for the current selection.
     */
    public void moveUpBottomLayout() {
        startAniBottomFrameLayout(selectedPhotos != null && selectedPhotos.size() >= 1 ? DefContainerBottom : DefNoSelectContainerBottom);
    }

    /**
     * Set by the strip click handler on code -3 and cleared on ACTION_UP in the strip's touch
     * listener; while true, moves on the strip drag the swipe marker.
     */
    boolean isGridHorizonLongTouch = false;
    /**
     * Drag handler for the cover behind the raised container. It always returns true, consuming
     * every event, so touches on the cover reach no view beneath.
     */
    private final View.OnTouchListener BottomFrameLayoutListener = new View.OnTouchListener() {
        float befY;
        long keyPressedTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    int y = (int) event.getY(0);
                    // Y is read relative to the cover, so the finger's travel since ACTION_DOWN is
                    // added to DefContainerTop; going down from y 100 to y 400 sets the margin to
                    // 462 + 300 = 762 before clamping.
                    checkSetFrameLayoutY(DefContainerTop + y - (int) befY);
                    break;
                case MotionEvent.ACTION_DOWN:
                    keyPressedTime = System.currentTimeMillis();
                    befY = (int) event.getY(0);
                    break;
                case MotionEvent.ACTION_UP:
                    y = (int) event.getY(0);
                    // A release that rose less than 10 pixels (or moved down) within 500 ms of the
                    // press counts as a tap and sends the container to the bottom; a press at y
                    // 300 released at y 295 after 200 ms qualifies, a release at y 250 does not,
                    // and every other release snaps to the nearest end.
                    if (befY - 10 - y < 0 && System.currentTimeMillis() < (keyPressedTime + 500)) {
                        moveUpBottomLayout();
                    } else {
                        showAniFrameLayout();
                    }
                    break;
                // Any other action, ACTION_CANCEL for one, also snaps to the nearest end so the
                // container never rests between positions.
                default:
                    showAniFrameLayout();
                    break;
            }
            return true;
        }
    };


    /**
     * Shows the selected count against maxCount; a null list counts as 0.
     */
    public void displaySelectCount() {
        int count = selectedPhotos == null ? 0 : selectedPhotos.size();
        tv_select_count.setText(getString(R.string.select_count, count, maxCount));
    }

    /**
     * The order matters: the container is found before initData and sizeInit so init_UI can size
     * it, and setPickerFragment comes last because it needs the strip view and DefThemSize.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.util_activity_photo_picker);
        mContext = this;

        mContainerFrameLayout = findViewById(R.id.container);
        initData();

        sizeInit();
        init_UI();
        init_event();
        setPickerFragment();
        displaySelectCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads all options from the launching Intent. SHOW_GIF defaults to true here, even though the
     * field starts false.
     */
    private void initData() {
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        showGif = getIntent().getBooleanExtra(EXTRA_SHOW_GIF, true);
        isCheckBoxOnly = getIntent().getBooleanExtra(EXTRA_CHECK_BOX_ONLY, false);
        maxGrideItemCount = getIntent().getIntExtra(EXTRA_MAX_GRIDE_ITEM_COUNT, DEFAULT_MAX_GRIDE_ITEM_COUNT);

        setShowGif(showGif);
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT);
        finalMaxCount = getIntent().getIntExtra(EXTRA_FINAL_MAX_COUNT, DEFAULT_MAX_COUNT);
        // True when no separate final count was given, or when it equals maxCount; passed to the
        // grid adapter's setMainVisible.
        isFirstSelection = finalMaxCount == maxCount;
        Log.e("pyw", "imageMaxCount maxCount = " + maxCount + "   finalMaxCount = " + finalMaxCount);
    }


    /**
     * Only the first call wires the fragment's grid adapter and builds the strip; later calls just
     * refresh the grid.
     */
    private void setPickerFragment() {
        if (pickerFragment == null) {
            // The fragment is declared in the layout, so it must be found under
            // R.id.photoPickerFragment; a null here would fail on the next line.
            pickerFragment = (PhotoPickerFragment) getSupportFragmentManager().findFragmentById(R.id.photoPickerFragment);
            pickerFragment.getPhotoGridAdapter().setShowCamera(showCamera);
            pickerFragment.getPhotoGridAdapter().setMainVisible(isFirstSelection);
            pickerFragment.getPhotoGridAdapter().setOnPhotoCheckListener(new OnPhotoCheckListener() {
                @Override
                public boolean OnItemCheck(int type, Photo photo, boolean isChecked, int selectedCount) {
                    if (type == -1) {
                        if (selectedCount < maxCount)
                            return true;
                        else {
                            showWarringToast(String.format("최대 %1$d 개만 선택하실 수 있습니다.", maxCount));
                            return false;
                        }
                    }

                    // A checked photo is being removed and an unchecked one added: with maxCount
                    // 11 and 11 selected, adding gives 12 and is refused, while removing gives 10
                    // and is allowed.
                    int totalCount = selectedCount + (isChecked ? -1 : 1);
                    // Single-choice mode: picking a photo not yet in the list empties the shared
                    // list first, so the new photo replaces the old instead of being refused.
                    if (maxCount <= 1) {
                        List<Photo> photos = pickerFragment.getPhotoGridAdapter().getSelectedPhotos();
                        if (!photos.contains(photo)) {
                            photos.clear();
                            // The shown photo is gone, so its zoom state is saved nowhere.
                            oldPosition = -1;
                            pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
                        }
                        return true;
                    }
                    if (totalCount > maxCount) {
                        showWarringToast(String.format("최대 %1$d 개만 선택하실 수 있습니다.", maxCount));
                        return false;
                    }
                    return true;
                }
            });
            initPhotoGridHorizonAdapter();
        } else {
            pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * The same list object the grid adapter holds, set in initPhotoGridHorizonAdapter; it stays
     * null until then, hence the null checks elsewhere.
     */
    List<Photo> selectedPhotos;
    ItemTouchHelper itemTouchHelper;



    /**
     * Builds the horizontal strip of selected photos on the list shared with the grid, enables
     * drag reordering, and wires the strip's clicks and long-press drag marker.
     */
    public void initPhotoGridHorizonAdapter() {
        final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Reuses the grid adapter's list when one exists; otherwise a new list is given to both,
        // so the two adapters never hold separate copies.
        if (pickerFragment.getPhotoGridAdapter().selectedPhotos == null) {
            selectedPhotos = new ArrayList<Photo>();
            pickerFragment.getPhotoGridAdapter().selectedPhotos = selectedPhotos;
        } else {
            selectedPhotos = pickerFragment.getPhotoGridAdapter().selectedPhotos;
        }


        photoGridHorizonAdapter = new PhotoGridHorizonAdapter(getActivity(), this, selectedPhotos, isCheckBoxOnly, DefThemSize);

        LinearLayoutManager horizontalLayoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        rv_pageview.setLayoutManager(horizontalLayoutManager);
        rv_pageview.setAdapter(photoGridHorizonAdapter);

        // ItemTouchHelperCallback receives the strip adapter, so the helper's move and swipe
        // callbacks reach that adapter; onStartDrag starts drags through this helper.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(photoGridHorizonAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rv_pageview);

        // Shows a marker that follows the finger during a long-press drag and hides it on release.
        rv_pageview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isGridHorizonLongTouch && event.getAction() == MotionEvent.ACTION_MOVE) {
                    float x = event.getX();
                    // 옆에 터치 부분에 iv_swiped_mark 따라다니게 하기!
                    Log.e("pyw", "recyclerView.setOnTouchListener x : " + x);
                    RelativeLayout.LayoutParams rl_p = (RelativeLayout.LayoutParams) iv_swiped_mark.getLayoutParams();
                    // The marker is centred on the finger and trimmed at the left edge: with a
                    // width of 324 and x = 100, leftMargin is -62, so the width becomes 262 and
                    // leftMargin 0.
                    rl_p.leftMargin = (int) x - WIDTH_IV_SWIPED_MARK / 2;
                    if (rl_p.leftMargin < 0) {
                        rl_p.width = WIDTH_IV_SWIPED_MARK + rl_p.leftMargin;

                        rl_p.leftMargin = 0;
                    } else
                        rl_p.width =  WIDTH_IV_SWIPED_MARK;

                    if (iv_swiped_mark.getVisibility() == View.INVISIBLE) {
                        startAnim(iv_swiped_mark, true);
                    }

                    iv_swiped_mark.setLayoutParams(rl_p);
                } else if (isGridHorizonLongTouch && event.getAction() == MotionEvent.ACTION_UP) {
                    Log.e("pyw", "recyclerView.ACTION_UP " + event.getX());
                    isGridHorizonLongTouch = false;
                    if (iv_swiped_mark.getVisibility() == View.VISIBLE) {
                        startAnim(iv_swiped_mark, false);
                    }
                    pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
                }
                // Returning false leaves the events to the RecyclerView, so scrolling and the
                // ItemTouchHelper drag keep working.
                return false;
            }
        });


        // Positions of 0 or more show that photo; negative positions are codes. -1 with photos
        // selected shows the last one, an empty list shows the empty state, and -3 starts a
        // long-press drag and returns early without moving the container.
        photoGridHorizonAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onClick(View view, int pos, boolean cancel) {
                displaySelectCount();

                if (pos < 0) { //음수 아이템은 뭔가 다른 기능을 가진 아아템으로 사용하자
                    if (selectedPhotos != null) {
                        if (selectedPhotos.size() > 0 && pos == -1) {
                            // 마지막으로 클릭된 포토 뷰 활성. The shown photo was removed, so its
                            // zoom state is saved nowhere.
                            oldPosition = -1;
                            showPhotoView(selectedPhotos.size()-1);
                        } else if (selectedPhotos.size() == 0) {
                            // 빈배열일 클리어
                            showNonImage();
                        } else if (selectedPhotos.size() > 0 && pos == -3) {
                            // Starting a drag saves the shown photo's zoom state first, since
                            // reordering can move it away from index oldPosition.
                            vibe.vibrate(100);
                            isGridHorizonLongTouch = true;

                            if (oldPosition != -1 && selectedPhotos.size() > oldPosition) {
                                Matrix matrix = new Matrix();
                                Matrix save = new Matrix();
                                mPhotoView.getSuppMatrix(matrix, save);
                                selectedPhotos.get(oldPosition).setMatrix(matrix, save);
                                selectedPhotos.get(oldPosition).minZoom = mPhotoView.minZoom;
                            }

                            return;
                        }
                    }
                    showAniFrameLayout();
                    pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
                    photoGridHorizonAdapter.notifyDataSetChanged();
                } else{
                    Log.e("pyw", "position:" + pos);
                    showPhotoView(pos);
                }
                // Each path that does not return early ends with the container snapped to a
                // resting position.
                showAniFrameLayout();
            }
        });
    }


    /**
     * Called by the strip adapter through ItemDragListener to start a manual drag on a row.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    // 이미지가 없는 경우 초기화
    public void showNonImage() {
        mPhotoView.setImageMatrix(new Matrix());
        // Reset so the next showPhotoView does not save the view's zoom state onto whatever photo
        // now sits at the old index.
        oldPosition = -1;
        nonImageView.setVisibility(View.VISIBLE);
        iv_zoomViewCover.setVisibility(View.INVISIBLE);
        ll_r_menu.setVisibility(View.INVISIBLE);

    }

    /**
     * With inJustDecodeBounds, decodeFile allocates no pixels and only fills outWidth and
     * outHeight, which are -1 if the file cannot be decoded.
     */
    private BitmapFactory.Options getBitmapSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /**
     * Shows selected photo pos in the preview: saves the zoom state of the photo at oldPosition,
     * then loads the new one from its original file through Glide or from its rotated copy,
     * restores its saved zoom if any, and records pos as oldPosition.
     */
    public void showPhotoView(int pos) {
        nonImageView.setVisibility(View.GONE);
        mPhotoView.setScaleType(ImageView.ScaleType.MATRIX);
        mPhotoView.setDrawingCacheEnabled(false);
        if (iv_zoomViewCover.getVisibility() == View.INVISIBLE) {
            iv_zoomViewCover.setVisibility(View.VISIBLE);
            ll_r_menu.setVisibility(View.VISIBLE);
            startAnim(iv_zoomViewCover, true);
        }

        // 이전에 보던 사진의 확대 상태 저장
        List<Photo> photos = pickerFragment.getPhotoGridAdapter().selectedPhotos;
        // The bound check guards against the list having shrunk since oldPosition was set.
        if (oldPosition != -1 && photos.size() > oldPosition) {
            Matrix matrix = new Matrix();
            Matrix save = new Matrix();
            mPhotoView.getSuppMatrix(matrix, save);
            photos.get(oldPosition).setMatrix(matrix, save);
            photos.get(oldPosition).minZoom = mPhotoView.minZoom;
        }

        photoGridHorizonAdapter.setCurrent(pos);
        final Photo photo = photos.get(pos);
        // An empty tempPath means the photo has never been rotated, so the original file is
        // loaded; otherwise showRotatePhotoView decodes the saved copy.
        if (photo.tempPath.equals("")) {
            // Image size is read from the file header only once; a non-zero imageWidth means
            // initZoom already ran.
            if (photo.imageWidth == 0) {
                File f = new File(photo.getPath());
                BitmapFactory.Options o = getBitmapSize(f);
                photo.initZoom(o.outWidth, o.outHeight);
            }
            Log.e("pyw", "photo.getPath() " + photo.getPath());
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(mContext, "kr.co.milaro.apm.mobile.fileprovider",new File(photo.getPath()));

            Glide.with(mContext)
                    .load(uri)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, final Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // With no saved state the matrix is reset 100 ms later, after this
                            // callback returns and Glide has put the drawable into the view; saved
                            // state is restored at once.
                            if (photo.minZoom < 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPhotoView.initMatrix();
                                        Log.e("pyw", "showPhotoView 2 photo = " + photo.imageWidth);

                                    }
                                }, 100);
                            } else {
                                Log.e("pyw", " mPhotoView.setSuppMatr else");
                                mPhotoView.setSuppMatrix(photo.getMatrix(), photo.getInitMatrix(), photo.minZoom);
                            }


                            // Returning false lets Glide finish as normal and place the drawable
                            // in mPhotoView.
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().placeholder(R.color.img_loding_placeholder).error(R.color.image_loading_error_color).centerInside())
                    .into(mPhotoView);
        } else {
            Log.e("pyw", "photo.tempPath " + photo.tempPath);
            showRotatePhotoView(photo);
        }

        // Recorded last so the saving step above used the previous photo's index.
        oldPosition = pos;
    }


    /**
     * Encodes the whole bitmap as JPEG at quality 100 in memory; SaveBitmapToFileExternal uses
     * only the length to choose a quality.
     */
    public byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Writes the bitmap as a JPEG in external storage, or the data directory when storage is not
     * mounted, and returns the file's path. The name joins apm_jg_, the time as yyyyMMdd_HHmmss
     * and name, so callers keep names apart within one second by passing a distinct name such as
     * temp_0.
     */
    public String SaveBitmapToFileExternal(Context context, Bitmap bitmap, String name) {
        // 저장 위치
        File file_path = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory() : Environment
                .getDataDirectory();

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String filename = "apm_jg_" + format.format(new Date()) + name + ".jpg";

        File f = new File(file_path, filename);

        try {
            f.createNewFile();
            OutputStream outputStream = new FileOutputStream(f);
            int byteSize = bitmapToByteArray(bitmap).length;
            double byteDouble = byteSize;
            // Quality is 200000000 divided by the size of a quality-100 encoding, capped at 100: a
            // 4,000,000-byte encoding gives 50, and one of 1,000,000 bytes gives 200, capped to
            // 100.
            int quality = (int) (200000000 / byteDouble);
            try {
                Log.e("pyw", "bytesize : " + byteSize + ",   quality" + quality);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality > 100 ? 100 : quality, outputStream);
                outputStream.close();
                Log.e("pyw", "SaveBitmapToFileExternal -------> file://" + f.getPath());
                return f.getPath();

            } catch (FileNotFoundException e) {
                Log.e("MyTag", "FileNotFoundException : " + e.getMessage());
            } catch (IOException e) {
                Log.e("MyTag", "IOException : " + e.getMessage());
            }

        } catch (FileNotFoundException e) {
            Log.e("MyTag", "FileNotFoundException : " + e.getMessage());
        } catch (IOException e) {
            Log.e("MyTag", "IOException : " + e.getMessage());
        }

        // Writing failed: the exception is only logged, and there is no path to hand back.
        return null;
    }

    /**
     * Writes the bitmap as a PNG in the same folder and asks the media scanner to index it. It
     * returns the bare file name, not the path, and returns it whether or not the write succeeded.
     */
    public String SaveBitmapToFilePNG(Context context, Bitmap bitmap, String name) {
        // 저장 위치
        File file_path = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory() : Environment
                .getDataDirectory();

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String filename = "pg_" + format.format(new Date()) + name + ".png";

        File f = new File(file_path, filename);

        try {
            f.createNewFile();
            Log.e("pyw", "saveSampleBitmap 1");
            OutputStream outputStream = new FileOutputStream(f);
            Log.e("pyw", "saveSampleBitmap 2");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, outputStream);
            Log.e("pyw", "saveSampleBitmap 3");
            outputStream.close();

            Log.e("pyw", "-------> file://" + f.getPath());
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + f.getPath())));
            Log.e("pyw", "saveSampleBitmap 4");
        } catch (FileNotFoundException e) {
            Log.e("MyTag", "FileNotFoundException : " + e.getMessage());
        } catch (IOException e) {
            Log.e("MyTag", "IOException : " + e.getMessage());
        }


        return filename;
    }


    /**
     * Loads a photo's full-size original, passes it through ExifUtils.rotateBitmap with its path,
     * then turns it by photo.intRotate. Returns null when ExifUtils returns null.
     */
    public Bitmap getRotateBitmap(Photo photo) {

        String path = photo.getPath();
        Log.e("pyw", "getRotateBitmap getPath = " + photo.getPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        bitmap = ExifUtils.rotateBitmap(path, bitmap);


        if (bitmap == null) return null;
        Bitmap bitmap_rotated = null;

        try {
            Matrix matrix = new Matrix();
            // Turns by the user's angle with filtering on; the source is recycled only when
            // createBitmap made a new bitmap, since for an unchanged result the two are the same
            // object.
            matrix.postRotate(photo.intRotate);

            bitmap_rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            if (bitmap != bitmap_rotated)
                bitmap.recycle();
        } catch (final OutOfMemoryError e) {
            e.printStackTrace();
            Log.e("pyw", "_______OutOfMemoryError");
            bitmap_rotated = bitmap;
        }

        return bitmap_rotated;
    }

    /**
     * Crops the bitmap from the relative start point in rectPoint,
     * keeping a 2:3 (width:height) ratio within the bitmap bounds.
     */
    public static Bitmap getCropBitmap(Bitmap original, float[] rectPoint) {
        // rectPoint[0] and [1] are the crop's start as fractions of width and height, and
        // rectPoint[2] / rectPoint[3] sets the crop's size as a fraction of the driving side.
        int x = (int) (rectPoint[0] * original.getWidth());
        int y = (int) (rectPoint[1] * original.getHeight());

        int newW;
        int newH;
        // A bitmap less than 1.5 times as tall as it is wide is wider than 2:3, so the height sets
        // the size. For 3000 x 2000 with {0.1, 0.1, 1, 2}: x = 300, y = 200, newH = 1000, newW =
        // (int)(1000 * 2 * 0.33333) = 666.
        if (((float) original.getHeight() / original.getWidth()) < 1.5f) {
            Log.e("pyw", "original.getWidth() > original.getHeight()");
            newH = (int) (original.getHeight() * rectPoint[2] / rectPoint[3]);
            // Each side is clamped so the crop ends inside the bitmap; clamping can change the 2:3
            // ratio.
            if (newH + y > original.getHeight()) newH = original.getHeight() - y;
            newW = (int) (newH * 2.0f * 0.33333f);
            if (newW + x > original.getWidth()) newW = original.getWidth() - x;
        } else {
            Log.e("pyw", "else");

            newW = (int) (original.getWidth() * rectPoint[2] / rectPoint[3]);

            if (newW + x > original.getWidth()) newW = original.getWidth() - x;
            // Taller bitmaps let the width set the size, and the height is 1.5 times the width:
            // newW 600 gives newH 900.
            newH = (int) (newW * 3 * 0.5f);
            if (newH + y > original.getHeight()) newH = original.getHeight() - y;

        }

        Log.e("pyw", "OsizeW " + original.getWidth() + "  rew W " + newW + "  x " + x);
        Log.e("pyw", "OsizeH " + original.getHeight() + "  rew H " + newH + "  y " + y);
        Bitmap bp = Bitmap.createBitmap(original, x, y, (original.getWidth() < newW ? original.getWidth() : newW), (original.getHeight() < newH ? original.getHeight() : newH));
        Log.e("pyw", "result " + bp.getWidth() + "  " + bp.getHeight());

        // The original is recycled when a new bitmap was made, so callers must use only the
        // returned bitmap afterward.
        if (original != bp) {
            original.recycle();
        }

        return bp;
    }


    /**
     * Deletes files with jpeg_cache in their names anywhere under the app cache folder, and
     * top-level files whose names contain apm_jg_ in the shared storage folder; that includes the
     * rotation copies and the JPEGs that SaveBitmapToFileExternal writes.
     */
    private void clearCache() {
        File root = getCacheDir();
        if (root != null && root.isDirectory()) {
            clearSubCacheFiles(root);
        }

        root = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory() : Environment
                .getDataDirectory();


        if (root != null && !root.isFile()) {
            for (File f : root.listFiles()) {
                if (f.isFile()) {
                    if (f.exists() && f.getName().contains("apm_jg_")) {
                        Log.e("pyw", "storage apm_jg_ clear");
                        f.delete();
                    }
                }
            }
        }
    }


    /**
     * Walks folders recursively, deleting only files whose names contain jpeg_cache.
     */
    private void clearSubCacheFiles(File root) {
        if (root == null || root.isFile()) return;
        for (File f : root.listFiles()) {
            if (f.isFile()) {
                if (f.exists() && f.getName().contains("jpeg_cache")) {
                    Log.e("pyw", "cache clear");
                    f.delete();
                }
            } else {
                clearSubCacheFiles(f);
            }
        }
    }

    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted from the worker thread in finishResultReturnImage run on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Builds the result for Done. With at least one photo it shows the loading cover and, on a
     * worker thread, rotates, crops and saves each selected photo as a JPEG, posting progress to
     * the UI; it then returns the paths under LIST_PATH with RESULT_OK, or stays open if none were
     * saved.
     */
    public void finishResultReturnImage() {
        final List<Photo> photos = pickerFragment.getPhotoGridAdapter().selectedPhotos;

        // 이미지가 한개도 없는 경우...
        if (photos == null || photos.size() == 0) {
            showWarringToast("하나 이상의 이미지를 선택해 주세요.");
            return;
        }

        showLoading();

        final TextView tv_img_cut_count = findViewById(R.id.tv_img_cut_count);


        new Thread(new Runnable() {
            @Override
            public void run() {
                final int size = photos.size();
                final ArrayList<String> selectedPhotoPathArray = new ArrayList<>();

                Matrix matrix = new Matrix();
                Matrix savedMatrix = new Matrix();
                // The shown photo's zoom state is saved first, so its latest framing is the one
                // stored when it is cropped.
                if (size > oldPosition && oldPosition > -1) {
                    mPhotoView.getSuppMatrix(matrix, savedMatrix);

                    photos.get(oldPosition).setMatrix(matrix, savedMatrix);
                    photos.get(oldPosition).minZoom = mPhotoView.minZoom;
                }

                int currentPathNumber = 0;
                pickerFragment.setCuting(true);

                // Views are changed only through the main-thread handler; the first message shows
                // progress 0 of size.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_img_cut_count.setText("작업이 진행 중입니다.\n(" + 0 + "/" + size + ")");
                    }
                });

                Log.e("pyw", "for (Photo photo:photos) {");
                for (Photo photo : photos) {
                    // A photo whose rotation is not a multiple of 90 is skipped and later reported as
                    // not processed.
                    if (photo.intRotate % 90 != 0) {
                        showWarringToast("정상적이지 않은 이미지가 존재합니다.");
                        continue;
                    }

                    // Each photo is decoded at full size, one at a time, and recycled before the
                    // next.
                    Bitmap image = getRotateBitmap(photo);

                    if (image == null) {
                        Log.e("pyw", "img null");
                        continue;
                    }

                    // getCropBitmap recycles the rotated bitmap when it makes a new one, so only
                    // the cropped result is recycled below.
                    image = getCropBitmap(image, photo.getRectF());

                    Log.e("pyw", "bm h: " + image.getHeight() + " w:" + image.getWidth());

                    final String returnPath = SaveBitmapToFileExternal(mContext, image, "temp_" + currentPathNumber);
                    // 이미지 잘리는 경로
                    Log.e("pyw", "selectedPhotoPaths : " + returnPath);
                    // A photo whose file could not be written is reported as not processed.
                    if (returnPath != null) selectedPhotoPathArray.add(returnPath);
                    // The counter advances for every photo that reached saving, whether or not the
                    // write succeeded, so progress can reach size while fewer paths were kept.
                    currentPathNumber++;
                    image.recycle();

                    // Copied to a final local because the anonymous Runnable can only capture
                    // effectively final variables.
                    final int currentPathNumberTemp = currentPathNumber;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_img_cut_count.setText("작업이 진행 중입니다.\n(" + currentPathNumberTemp + "/" + size + ")");
                        }
                    });
                }


                final String[] selectedPhotoPaths = selectedPhotoPathArray.toArray(new String[selectedPhotoPathArray.size()]);
                Log.e("pyw", "selectedPhotoPathArray.size() " + selectedPhotoPathArray.size());

                // The result is built 100 ms later on the main thread. With no paths the loading
                // cover is hidden and the screen stays open; with 5 selected and 4 saved, a
                // warning reports 1 photo as not processed before finishing with the 4 paths.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedPhotoPathArray.size() == 0) {
                            View rl_loading_cover = findViewById(R.id.rl_loading_cover);
                            ImageView iv_loading = findViewById(R.id.iv_loading);
                            iv_loading.clearAnimation();
                            rl_loading_cover.setVisibility(View.INVISIBLE);

                            showWarringToast("정상적인 이미지를 선택해 주세요.");
                            return;
                        } else if (selectedPhotoPathArray.size() < size) {
                            showWarringToast((size - selectedPhotoPathArray.size()) + "개의 이미지가 \n 정상적으로 처리되지 않았습니다.");
                        }
                        Intent data = new Intent();
                        data.putExtra("LIST_PATH", selectedPhotoPaths);
                        setResult(RESULT_OK, data);
                        Log.e("pyw", "finishResultReturnImage " + selectedPhotoPaths.length);
                        finish();

                    }
                }, 100);
            }
        }).start();
    }


    /**
     * Shows a full-screen loading cover; its empty click listener consumes taps so the views
     * beneath get no clicks while photos are processed.
     */
    @Override
    public void showLoading() {
        View rl_loading_cover = findViewById(R.id.rl_loading_cover);
        ViewReSize.reSizeView(mCxt, rl_loading_cover);
        rl_loading_cover.setVisibility(View.VISIBLE);
        rl_loading_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageView iv_loading = findViewById(R.id.iv_loading);
        // Loads the spinner resource as an animated GIF into the loading image.
        Glide.with(this).asGif().load(R.drawable.spinner).into(iv_loading);
    }


    public Uri getUriFromPath(String path) {
        Log.e("pyw", "getUriFromPath ??");

        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA};
        // Matches the DATA column (the file's path) against the given path and returns the
        // first row's content URI, or null when nothing matches.
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);

        // On a match the id column gives a content URI; the cursor is closed on both paths before
        // returning.
        if ((cursor != null) && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int id = cursor.getInt(index);

            cursor.close();
            return ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        } else {
            Log.e("pyw", "cursor == null");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }


    /**
     * Refreshes the screen after the selection changed elsewhere: with photos it shows the last
     * one, otherwise it refreshes the strip and shows the empty state, then updates the count.
     */
    public void adapterNotifyDataSetChanged() {
        if (selectedPhotos != null && selectedPhotos.size() > 0) {
            showPhotoView(selectedPhotos.size()-1);
        } else {
            photoGridHorizonAdapter.notifyDataSetChanged();
            if (selectedPhotos == null || selectedPhotos.size() == 0)
                showNonImage();
        }

        // The bottom limit differs between zero and one or more selected, so with fewer than two
        // the container is snapped again to the right rest position.
        if (selectedPhotos.size() < 2) showAniFrameLayout();

        displaySelectCount();
    }


    /**
     * The toolbar home button acts as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isShowGif() {
        return showGif;
    }

    public void setShowGif(boolean showGif) {
        this.showGif = showGif;
    }




}
