/*
 * Lets the user pick several images from a photo grid fragment, caps the selection at a limit
 * taken from the launching intent, and returns the chosen paths to the caller. onCreate reads the
 * intent extras, derives view sizes from the screen width, resizes the layout, wires the buttons,
 * then hooks a check listener into the fragment's grid adapter so every tap is checked against
 * maxCount. The done button runs a worker thread that turns the selected photos into tagged path
 * strings while progress is posted back through the shared Handler. A delayed post then ends the
 * activity with those paths under "LIST_PATH".
 */
package kr.co.milaro.apm.mobile.SelectImages;

import android.animation.Animator;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.milaro.apm.mobile.R;
import kr.co.milaro.utils.ResBaseActivity;

public class PhotoMultiSelectListActivity extends ResBaseActivity {

    /* GLOBAL VALUE */
    public static final Boolean ROTATE_LEFT = true;      // 좌회전
    public static final Boolean ROTATE_RIGTH = false;    // 우회전
    private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 7;
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 8;
    /**
     * Columns per grid row; overwritten in initData by the MAX_GRIDE_IMAGE_COUNT extra, which
     * defaults to 4.
     */
    public int maxGrideItemCount = 4; // 이미지선택창 가로 갯수 설정
    public boolean isCheckBoxOnly = false;
    public boolean isFullVolume = true;
    Context mContext;
    List<Photo> selectedPhotos;
    /**
     * Pixel sizes computed by sizeInit from the screen size and read by init_UI, so sizeInit has
     * to run before init_UI.
     */
    int DefThemSize, DefContainerBottom, DefContainerTop, DefNoSelectContainerBottom;
    int WIDTH_IV_SWIPED_MARK;
    RelativeLayout rl_topbar;
    TextView tv_back, tv_done, tv_select_count;
    int width, height;
    /**
     * Created while the activity is constructed, so it posts to the main thread; the worker thread
     * in finishResultReturnImage uses it for every view update.
     */
    Handler handler = new Handler();
    private PhotoMultiFragment pickerFragment;
    private FrameLayout mContainerFrameLayout;
    private boolean showCamera = true;//是否显示拍摄
    private int maxCount = 11; // 이미지선택창 갯수 설정 (최대)
    /**
     * Compared with maxCount in initData to set isFirstSelection.
     */
    private int finalMaxCount = 11; //입력받는 최대값 산출 동일하면 첫진입으로 판명 활성화
    private boolean isFirstSelection = true; //첫진입 실행시 true 첫진입이 아닐시 false
    private boolean showGif = false;

    /**
     * Before setPickerFragment has assigned selectedPhotos the count shows 0; afterwards it is the
     * size of the list taken from the grid adapter, shown against maxCount through the
     * select_count string.
     */
    public void displaySelectCount() {
        int count = selectedPhotos == null ? 0 : selectedPhotos.size();
        tv_select_count.setText(getString(R.string.select_count, count, maxCount));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.util_activity_photo_multi);
        mContext = this;
        mContainerFrameLayout = findViewById(R.id.container);

        // Order matters: setPickerFragment needs showCamera and isFirstSelection from initData,
        // init_UI needs the sizes from sizeInit, and displaySelectCount must come after
        // setPickerFragment or it reads a null list.
        initData();
        sizeInit();
        init_UI();
        init_event();
        setPickerFragment();

        displaySelectCount();
    }

    /**
     * Back ends with RESULT_CANCELED at once; done may not finish at all, because
     * finishResultReturnImage stays open when nothing is selected.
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
                    finishResultReturnImage();
                    break;
            }

        }
    };

    private void init_event() {
        tv_back.setOnClickListener(onClickListener);
        tv_done.setOnClickListener(onClickListener);
    }

    /**
     * Showing scales and fades the view from 0 to 1 over 200 ms, made VISIBLE first so the growth
     * can be seen; hiding runs from 1 to 0.
     */
    private void startAnim(final View imageView, final boolean isShow) {
        float startSize = isShow ? 0.0F : 1.0f;
        float endSize = isShow ? 1.0f : 0.0F;

        imageView.setAlpha(startSize);
        imageView.setScaleX(startSize);
        imageView.setScaleY(startSize);
        if (isShow)
            imageView.setVisibility(View.VISIBLE);
        imageView.animate()
                .scaleX(endSize)
                .scaleY(endSize)
                .alpha(endSize)
                .setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator))
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Sets the final state only on completion; INVISIBLE keeps the view's
                        // layout space, and a cancelled animation leaves visibility as it was.
                        imageView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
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
     * Example on a 1080x1920 screen: control size (int)(1080*1.8/4)=486, DefContainerBottom
     * 1920-486=1434, DefThemSize 270, DefNoSelectContainerBottom (int)(1434-324)=1110,
     * DefContainerTop 3240/7=462.
     */
    private void sizeInit() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        int DefCameraSettingControlConSize = (int) (width * 1.8 / 4);
        DefContainerBottom = height - DefCameraSettingControlConSize;
        DefThemSize = width / 4;
        DefNoSelectContainerBottom = (int) (DefContainerBottom - DefThemSize * 1.2f);
        DefContainerTop = width * 3 / 7;
    }

    private void init_UI() {
        rl_topbar = findViewById(R.id.rl_topbar);
        tv_back = findViewById(R.id.tv_back);
        Button picker_list_button = findViewById(R.id.picker_list_button);
        tv_done = findViewById(R.id.done_button);
        tv_select_count = findViewById(R.id.tv_select_count);

        // set_code_tv_size
        RelativeLayout.LayoutParams mContainerFrameLayout_layoutParams = (RelativeLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
        // The top margin equals the top bar height set below (270*3/5=162 in the example), so the
        // fragment container starts right under the bar.
        mContainerFrameLayout_layoutParams.setMargins(0, DefThemSize * 3 / 5, 0, 0);
        mContainerFrameLayout.setLayoutParams(mContainerFrameLayout_layoutParams);

        RelativeLayout.LayoutParams rl_topbar_layoutParams = (RelativeLayout.LayoutParams) rl_topbar.getLayoutParams();
        rl_topbar_layoutParams.setMargins(0, 0, 0, 0);
        rl_topbar_layoutParams.height = DefThemSize * 3 / 5;
        rl_topbar.setLayoutParams(rl_topbar_layoutParams);

        RelativeLayout.LayoutParams tv_back_layoutParams = (RelativeLayout.LayoutParams) tv_back.getLayoutParams();
        // Example with DefThemSize 270: a left margin of 27 and a square back button of 81; the
        // done button below becomes 202 wide and 115 high.
        tv_back_layoutParams.setMargins(DefThemSize * 1 / 10, 0, 0, 0);
        tv_back_layoutParams.height = DefThemSize * 3 / 10;
        tv_back_layoutParams.width = DefThemSize * 3 / 10;
        tv_back.setLayoutParams(tv_back_layoutParams);

        RelativeLayout.LayoutParams tv_done_layoutParams = (RelativeLayout.LayoutParams) tv_done.getLayoutParams();
        tv_done_layoutParams.setMargins(0, 0, 20, 0);
        tv_done_layoutParams.height = DefThemSize * 3 / 7;
        tv_done_layoutParams.width = DefThemSize * 3 / 4;
        tv_done.setLayoutParams(tv_done_layoutParams);

        RelativeLayout.LayoutParams picker_list_button_layoutParams = (RelativeLayout.LayoutParams) picker_list_button.getLayoutParams();
        // Uses the width already in the layout params; with a fixed pixel width w the height
        // becomes the screen width minus 2w.
        picker_list_button_layoutParams.height = width - picker_list_button_layoutParams.width * 2;
        picker_list_button.setLayoutParams(picker_list_button_layoutParams);
        int sub_static_size = (int) (DefThemSize * 0.3f);

        RelativeLayout.LayoutParams tv_select_count_layoutParams = (RelativeLayout.LayoutParams) tv_select_count.getLayoutParams();
        // Places the counter at DefNoSelectContainerBottom from the top (1110 in the example),
        // with height (int)(270*0.3f)=81.
        tv_select_count_layoutParams.setMargins(0, DefNoSelectContainerBottom, 0, 0);
        tv_select_count_layoutParams.height = sub_static_size;
        tv_select_count.setLayoutParams(tv_select_count_layoutParams);

        int sizes = DefThemSize * 5 / 7;
        ImageView iv_loading = findViewById(R.id.iv_loading);
        // The cast requires the spinner's parent to be a LinearLayout; its side is 270*5/7=192 in
        // the example.
        LinearLayout.LayoutParams iv_loading_layoutParams = (LinearLayout.LayoutParams) iv_loading.getLayoutParams();
        iv_loading_layoutParams.height = sizes;
        iv_loading_layoutParams.width = sizes;
        iv_loading.setLayoutParams(iv_loading_layoutParams);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        // Each extra has its own default. SHOW_GIF defaults to true here, although the field
        // starts as false.
        showCamera = getIntent().getBooleanExtra("SHOW_CAMERA", true);
        showGif = getIntent().getBooleanExtra("SHOW_GIF", true);
        isCheckBoxOnly = getIntent().getBooleanExtra("CHECK_BOX_ONLY", false);
        maxGrideItemCount = getIntent().getIntExtra("MAX_GRIDE_IMAGE_COUNT", 4);

        setShowGif(showGif);

        maxCount = getIntent().getIntExtra("MAX_COUNT", 11);
        finalMaxCount = getIntent().getIntExtra("FINAL_MAX_COUNT", 11);
        // True when both counts match, which includes the case where neither extra is sent (11
        // equals 11); the adapter receives it through setMainVisible.
        isFirstSelection = finalMaxCount == maxCount;
        Log.e("dev1", "imageMaxCount maxCount = " + maxCount + "   finalMaxCount = " + finalMaxCount);
    }

    private void setPickerFragment() {
        // The first call takes the fragment declared in the layout and keeps its adapter's
        // selection list for the counter; a later call only refreshes the grid.
        if (pickerFragment == null) {
            pickerFragment = (PhotoMultiFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.photoPickerFragment);
            selectedPhotos = pickerFragment.getPhotoGridAdapter().getSelectedPhotos();
            pickerFragment.getPhotoGridAdapter().setShowCamera(showCamera);
            pickerFragment.getPhotoGridAdapter().setMainVisible(isFirstSelection);
            pickerFragment.getPhotoGridAdapter().setOnPhotoCheckListener(new OnPhotoCheckListener() {
                @Override
                public boolean OnItemCheck(int position, Photo photo, final boolean isCheck, int selectedItemCount) {
                    // 카메라 항목
                    if (position == -1) {
                        if (selectedItemCount < maxCount) {
                            return true;
                        } else {
                            Toast.makeText(getActivity(), String.format("최대 %1$d 개만 선택하실 수 있습니다.", maxCount), Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }

                    // The projected count goes down by one when isCheck is true and up by one
                    // otherwise. Example with maxCount 3 and 3 selected: isCheck false gives 4 and
                    // is refused, isCheck true gives 2 and is allowed.
                    int totalCount = selectedItemCount;
                    totalCount += isCheck ? -1 : 1;

                    // Single-pick mode, which also covers 0 or negative limits: tapping a photo
                    // not in the selection clears it and refreshes the grid so the old mark
                    // disappears, and the tap is accepted without the limit check.
                    if (maxCount <= 1) {
                        List<Photo> selectedPhotos = pickerFragment.getPhotoGridAdapter().getSelectedPhotos();
                        if (!selectedPhotos.contains(photo)) {
                            selectedPhotos.clear();
                            pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
                        }
                        return true;
                    }

                    if (totalCount > maxCount) {
                        Toast.makeText(getActivity(), String.format("최대 %1$d 개만 선택하실 수 있습니다.", maxCount), Toast.LENGTH_LONG).show();
                        return false;
                    }

                    return true;
                }
            });
        } else {
            pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * inJustDecodeBounds fills only the size fields of the options and allocates no pixels.
     */
    private BitmapFactory.Options getBitmapSize(File imgpath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgpath.getAbsolutePath(), options);
        return options;
    }

    public void finishResultReturnImage() {
        final List<Photo> photos = pickerFragment.getPhotoGridAdapter().selectedPhotos;
        // An empty or missing selection only shows a toast; the activity stays open.
        if (photos == null || photos.size() == 0) {
            Toast.makeText(mContext, "하나 이상의 이미지를 선택해 주세요.", Toast.LENGTH_SHORT).show();
        } else {
            showLoading();
            final TextView tv_img_cut_count = findViewById(R.id.tv_img_cut_count);
            new Thread(new Runnable() {
                public void run() {
                    // size counts every selected photo, including those rejected below, so the
                    // progress text and the shortfall toast are measured against it.
                    final int size = photos.size();
                    int i = 0;
                    final ArrayList<String> selectedPhotoPathArray = new ArrayList<>();
                    pickerFragment.setCuting(true);

                    for(final Photo photo : photos) {
                        //만약 이미지회전값이 90으로 나누어 떨어지지 않는다면 nullpoint오류로 간주되어 건너뛴다.
                        if (photo.intRotate % 90 != 0) {
                            showWarringToast("정상적이지 않은 이미지가 존재합니다.", Toast.LENGTH_SHORT);
                            continue;
                        }

                        /*
                        고유 식별자로 사용할 인덱스 값과 시각을 경로에 추가 해 준다.
                         */
                        selectedPhotoPathArray.add(photo.getPath()+ "?"+i+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
                        Log.e("dev1", "selectedPhotoPaths : " + selectedPhotoPathArray.get(i));
                        i++;
                        // A final copy of i for the posted Runnable; the TextView is changed only
                        // through the main-thread handler.
                        final int cutCount = i;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv_img_cut_count.setText("작업이 진행 중입니다.\n(" +cutCount+"/"+size+")");
                            }
                        });
                    }
                    final String[] selectedPhotoPaths = selectedPhotoPathArray.toArray(new String[selectedPhotoPathArray.size()]);
                    Log.e("dev1","selectedPhotoPathArray.size() "+selectedPhotoPathArray.size());
                    // Runs 100 ms after the loop, on the main thread, and decides whether to
                    // finish.
                    handler.postDelayed(new Runnable() {
                            public void run() {
                                if (size == 0) {
                                    findViewById(R.id.rl_loading_cover).setVisibility(View.INVISIBLE);
                                    ImageView imageView = findViewById(R.id.iv_loading);
                                    imageView.clearAnimation();
                                    showWarringToast("정상적인 이미지를 선택해 주세요.", Toast.LENGTH_SHORT);
                                } else {
                                    // Example: 5 selected and 1 skipped for its rotation gives a
                                    // toast saying 1 image failed, and 4 paths are returned. If
                                    // every photo is skipped the result is still RESULT_OK with an
                                    // empty array.
                                    if (selectedPhotoPathArray.size() < size) {
                                        Toast.makeText(mContext, (size - selectedPhotoPathArray.size()) + "개의 이미지가 \n 정상적으로 처리되지 않았습니다.", Toast.LENGTH_SHORT).show();
                                    }

                                Intent intent = new Intent();
                                intent.putExtra("LIST_PATH", selectedPhotoPaths);
                                setResult(RESULT_OK, intent);
                                Log.e("dev1", "finishResultReturnImage " + selectedPhotoPaths.length);
                                finish();

                            }
                        }
                    }, 100);
                }
            }).start();
        }
    }

    @Override
    public void showLoading() {
        View layout_loading = findViewById(R.id.rl_loading_cover);
        layout_loading.setVisibility(View.VISIBLE);
        layout_loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //터치시 부모뷰와의 이벤트 접촉 제거
            }
        });

        ImageView iv_loading = findViewById(R.id.iv_loading);
        Glide.with(this).asGif().load(R.drawable.spinner).into(iv_loading);
    }

    public Uri getUriFromPath(String path) {
        Log.e("dev1", "getUriFromPath ??");
        String pararms[] = {MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA};
        // Matches the argument against the DATA column (the file's path) and uses only the first
        // matching row. Returns null when nothing matches or the query yields no cursor.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pararms, MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            // Builds a content URI by appending the row's _ID to the external images URI, e.g. id
            // 42 gives that URI ending in /42.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }
        Log.e("dev1", "cursor == null");
        // Closes the cursor when it exists but has no rows, so it is closed on both return paths.
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public boolean isShowGif() {
        return showGif;
    }

    public void setShowGif(boolean showGif) {
        this.showGif = showGif;
    }

    /**
     * Lets the anonymous check listener pass this activity to Toast as its Context.
     */
    public PhotoMultiSelectListActivity getActivity() {
        return this;
    }

    void showRotatePhotoView(Photo photo) {

    }
}
