/*
 * Base activity that gathers screen helpers for its subclasses: typed view lookup, filling views
 * from intent extras, batch click and background setup, radio-style selection, digit-only number
 * parsing and comma formatting, a full-screen loading overlay and keyboard dismissal. onCreate
 * must run first, because later helpers rely on mCxt. showLoading inflates the overlay once and
 * keeps it in mIv_LodingView for later calls; hideLoading requires that it already exists.
 * isClickTimeCheck and timeCheckClick share mLastClickTime, and setEditView's focus listener fills
 * baseEt, which hideKeyboard uses and clears.
 */
package kr.co.milaro.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.milaro.apm.mobile.R;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used as the context for inflation, toasts and the
     * progress dialog.
     */
    public Context mCxt;
    public InputMethodManager imm;
    /**
     * The loading overlay: null until the first showLoading, and afterwards only shown or hidden.
     */
    public View mIv_LodingView = null;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    public Handler handler = new Handler();

    public String getActivityTag() {
        return this.getApplication().getPackageName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCxt = this;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onDestroy() {
        imm = null;
        super.onDestroy();
    }

    public void setUI(JSONObject resultJSONObject, Map<Integer, String> idMap) {

        Iterator<Integer> keys = idMap.keySet().iterator();


        while (keys.hasNext()) {
            int id = keys.next();
            View view = findViewById(id);


            if (view instanceof TextView) {


            } else if (view instanceof EditText) {


            }

        }

    }

    /**
     * For each view id in idMap, reads the intent string extra named by the mapped value and puts
     * it in the view; an absent extra passes null.
     */
    public void setUI(Map<Integer, String> idMap) {

        Iterator<Integer> keys = idMap.keySet().iterator();
        Intent intent = getIntent();

        while (keys.hasNext()) {
            int id = keys.next();
            String key = idMap.get(id);
            View view = findViewById(id);

            if (view instanceof TextView) {
                String str = intent.getStringExtra(key);
                ((TextView) view).setText(str);

            } else if (view instanceof EditText) {
                String str = intent.getStringExtra(key);
                ((EditText) view).setText(str);
            }

        }

    }


    /**
     * Ids come in pairs of view and background resource: (a, b, c, d) sets a's background to b and
     * c's to d. A trailing unpaired id is ignored, and missing views are skipped.
     */
    public void setUI_Background(int... resIDs) {

        for (int i = 0; i + 1 < resIDs.length; i += 2) {


            View view = findViewById(resIDs[i]);

            if (view != null)
                view.setBackgroundResource(resIDs[i + 1]);

        }

    }


    public void setUI(String value, int... resIDs) {

        for (int i = 0; i < resIDs.length; i++) {


            View view = findViewById(resIDs[i]);

            if (view instanceof TextView) {

            } else if (view instanceof EditText) {


            }
        }
    }

    public EditText baseEt;


    /**
     * Linear search for selected that returns a boxed Boolean; an empty array gives false.
     */
    public Boolean isContain(int[] allData, int selected) {
        for (int i = 0; i < allData.length; i++) {
            if (allData[i] == selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the decoration at index 0, so calling it before adding one keeps a single
     * decoration when list setup runs again.
     */
    public void checkRemoveRecycleItemDecoration(RecyclerView mRv) {
        if (mRv.getItemDecorationCount() > 0) {
            mRv.removeItemDecoration(mRv.getItemDecorationAt(0));
        }
    }

    // 키보드 done 버튼 리스너와 포커스 리스너 설정..
    public void setEditView(int... resIDs) {

        for (int i = 0; i < resIDs.length; i++) {


            View view = findViewById(resIDs[i]);

            if (view != null) {

                // Each found view is cast to EditText, so an id belonging to any other view type
                // throws ClassCastException.
                EditText editText = (EditText) view;
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {


                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            Log.e("pyw", "IME_ACTION_DONE");
                            // Returning false in both cases leaves the action to the default
                            // handling, so Done still behaves as usual.
                            return false;
                        }

                        return false;
                    }
                });


                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus == true) {
                            // Remembers the most recently focused field so that hideKeyboard can
                            // close the keyboard through it even after focus has moved.
                            baseEt = (EditText) v;
                        }
                    }
                });
            }

        }


    }


    /**
     * Hides the keyboard from the focused EditText and from the remembered baseEt, clears focus on
     * both and forgets baseEt.
     */
    public void hideKeyboard() {
        View curView = this.getCurrentFocus();
        if (curView != null && curView instanceof EditText) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }


        if (baseEt != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(baseEt.getWindowToken(), 0);
            baseEt.clearFocus();
            baseEt = null;

        }

        if (curView != null) {
            curView.clearFocus();
        }


    }

    final long MIN_CLICK_INTERVAL = 800;
    long mLastClickTime = 0;


    /**
     * Returns false when 800 ms or less have passed since the previous call. The timestamp is
     * updated even on a rejected call, so after one accepted tap, taps 500 ms apart are all
     * rejected, because each is compared with the tap just before it. The first call measures from
     * 0, that is, from boot uptime, and normally passes.
     */
    public boolean isClickTimeCheck() {
        long currentTime = SystemClock.uptimeMillis();
        long elapsedTime = (currentTime - mLastClickTime);
        mLastClickTime = currentTime;
        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            return false;
        }
        return true;
    }

    // 연속 클릭을 막고 간격이 지났을 때만 실행
    public void timeCheckClick(final Runnable r) {

        // Uses the same gate as isClickTimeCheck on the shared mLastClickTime, so a call to either
        // one blocks the other for 800 ms.
        long currentTime = SystemClock.uptimeMillis();
        long elapsedTime = (currentTime - mLastClickTime);
        mLastClickTime = currentTime;

        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            return;
        }

        r.run();


    }

    public void btnTestClick(View v) {

        v.setSelected(!v.isSelected());


    }

    public void onBackKey(View v) {
        hideKeyboard();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so the caller receives RESULT_CANCELED when back finishes
        // the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    public void showLoading() {
        showLoading(-1);
    }


    /**
     * On first use, adds a full-screen overlay with a GIF spinner above the content; later calls
     * reload the spinner and make the overlay visible again.
     */
    public void showLoading(int type) {
        if (mIv_LodingView == null) {


            Point screen = getScreenSize(this);

            LayoutInflater mLayoutInflater = (LayoutInflater) mCxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mIv_LodingView = mLayoutInflater.inflate(R.layout.util_loading_view, null);

            ViewReSize.reSizeView(mCxt, mIv_LodingView);

            // The empty click listener makes the overlay clickable, so taps on it are consumed
            // instead of reaching the views underneath.
            mIv_LodingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            ImageView ivLoding = mIv_LodingView.findViewById(R.id.iv_loading);

            try {
                // The load is skipped once the activity is finishing, and any exception is
                // swallowed, so showing the overlay goes ahead even without a spinner.
                if (!BaseActivity.this.isFinishing())
                    Glide.with(BaseActivity.this).asGif().load(R.drawable.spinner).into(ivLoding);
            } catch (Exception e) {
            }
            CoordinatorLayout.LayoutParams mContent_Layout_LP = new CoordinatorLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // addContentView places the overlay above the existing content, filling the window.
            this.addContentView(mIv_LodingView, mContent_Layout_LP);
        } else {
            try {
                ImageView ivLoding = mIv_LodingView.findViewById(R.id.iv_loading);

                if (!BaseActivity.this.isFinishing())
                    Glide.with(BaseActivity.this).asGif().load(R.drawable.spinner).into(ivLoding);

                mIv_LodingView.setVisibility(View.VISIBLE);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Must follow a showLoading call, since it dereferences mIv_LodingView. The change is posted
     * to handler so it runs on the UI thread from any caller, and INVISIBLE keeps the overlay in
     * the layout for reuse.
     */
    public void hideLoading() {
        ImageView ivLoding = mIv_LodingView.findViewById(R.id.iv_loading);
        handler.post(new Runnable() {
            @Override
            public void run() {
                mIv_LodingView.setVisibility(View.INVISIBLE);
            }
        });

    }


    ProgressDialog progressDialog = null;

    private void dismissProgressDialog() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        // FLAG_NOT_TOUCHABLE makes the activity window ignore touches while the dialog is up;
        // dismissProgressDialog clears it, so the two calls must be paired or the screen stays
        // untouchable.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // The dialog is created once and reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mCxt, android.R.style.Theme_Material_Dialog_Alert);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("서버에 등록 중입니다.");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
        progressDialog.show();
    }

    public void showWarringToast(String msg) {
        showToast(msg, true);
    }

    public void showToast(final String msg, boolean isWarring) {
        ApmApi.showToast(mCxt, handler, "", msg, isWarring);

    }

    public void showWarringToast(final String msg, final int toast_lenth) {

        // Posted to the UI thread so it can be called from any thread; toast_lenth is passed
        // straight to Toast.makeText as the duration.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mCxt, msg, toast_lenth).show();
            }
        });
    }


    /**
     * Assigns one listener to every listed view that exists and skips unknown ids.
     */
    public void setViewsOnClick(View.OnClickListener onClickListener, int... resIds) {
        for (int i = 0; i < resIds.length; ++i) {
            View mView = findViewById(resIds[i]);
            if (mView != null)
                mView.setOnClickListener(onClickListener);
        }

    }

    //얘는 액티비티에서만 써야 하기때문에 이렇게 하는 것..
    public Point getScreenSize(Activity act) {
        return Dutil.getScreenSize(act);
    }

    /**
     * The return type is inferred from findViewById, so an id of another view type throws
     * ClassCastException here, and a missing id gives null.
     */
    public Button getBtn(int id) {
        return findViewById(id);
    }

    public TextView getTv(int id) {
        return findViewById(id);
    }

    public EditText getEt(int id) {
        return findViewById(id);
    }

    //value  문자열 가져오는 ..
    public long getLongNumber(String strNumber) {
        // Strips every non-digit, so "1,234" gives 1234, "-5" gives 5 and text without digits
        // gives 0; more digits than a long can hold throw NumberFormatException.
        String rep = getStringNumber(strNumber);
        if (rep.length() > 0) {
            return Long.valueOf(rep);
        }
        return 0;
    }

    /**
     * Keeps only digits and groups them with commas: "12a3456" gives "123,456", and null or
     * digit-free input gives "0".
     */
    public String getZeroAndCommaNumber(String strNumber) {

        if (strNumber == null) {
            return "0";
        }

        String rep = strNumber.replaceAll("[^0-9]", "");

        if ("".equals(rep)) {
            return "0";
        }

        long _fromPrice = Long.valueOf(rep);
        DecimalFormat myFormatter = new DecimalFormat("###,###");
        rep = myFormatter.format(_fromPrice);

        return rep;

    }


    /**
     * Uses the same stripping as getLongNumber but parses an int, so values above 2147483647 throw
     * NumberFormatException.
     */
    public int getNumber(String strNumber) {
        String rep = getStringNumber(strNumber);

        if (rep.length() > 0)
            return Integer.valueOf(rep);

        return 0;
    }

    // 순수 숫자값만 빼내자 ..
    public String getStringNumber(String strNumber) {

        if (strNumber == null) {
            return "";
        }

        String rep = strNumber.replaceAll("[^0-9]", "");
        return rep;
    }


    /**
     * For non-null input the output matches getZeroAndCommaNumber, so "5000" gives "5,000"; null
     * throws NullPointerException at replaceAll.
     */
    String getWonFormat(String strValue) {
        strValue = strValue.replaceAll("[^0-9]", "");

        long _fromPrice = getLongNumber(strValue);

        DecimalFormat myFormatter = new DecimalFormat("###,###");
        return myFormatter.format(_fromPrice);
    }

    /**
     * Returns only the digits of the field's text; the id must belong to an EditText in this
     * layout.
     */
    public String getStringNumberEt(int ID) {
        return getEt(ID).getText().toString().replaceAll("[^0-9]", "");
    }

    public String getStringEt(int ID) {
        return getEt(ID).getText().toString();
    }

    public String getStringTv(int ID) {
        return getTv(ID).getText().toString();
    }

    /**
     * Only the view whose id equals selectedID is selected, every other listed view is deselected,
     * and missing ids are skipped.
     */
    public void clickSelect(int selectedID, int[] resIds) {

        for (int i = 0; i < resIds.length; i++) {

            View view = findViewById(resIds[i]);

            if (view == null) continue;

            if (selectedID == resIds[i]) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }

        }

    }

    // 필드 이름으로 리소스 ID 값을 찾음 ..
    public static int getResId(String variableName, Class<?> c) {
        try {
            // Reads a static int field by name through reflection, for example a field of a
            // generated R class; the argument to getInt is ignored for a static field. Any
            // failure, such as an unknown name, prints the trace and returns -1.
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {

            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Looks up a drawable by name in this app's own package; getIdentifier returns 0 for an
     * unknown name, which becomes null.
     */
    private static Drawable getResource(final String aString, final Context aContext) throws PackageManager.NameNotFoundException {
        final Context otherContext = aContext.createPackageContext(aContext.getPackageName(), 0);
        final Resources resources = otherContext.getResources();
        final int resourceId = resources.getIdentifier(aString, "drawable", aContext.getPackageName());
        if (resourceId == 0) {
            return null;
        } else {
            Drawable mD = resources.getDrawable(resourceId);
            return mD;
        }
    }


    /**
     * True for null or for an empty list.
     */
    public boolean isArrayZero(List list) {

        if (list == null || list.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes bitmap as a JPEG at quality 100 into cacheFile and returns its path. The path is
     * returned even when writing fails, because errors are only logged.
     */
    public String saveBitmap(Bitmap bitmap, File cacheFile) {

        try {

            cacheFile.createNewFile();
            Log.e("pyw", "saveSampleBitmap 1");

            OutputStream os = new FileOutputStream(cacheFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

            os.close();
            Log.e("pyw", "saveSampleBitmap 4 " + cacheFile.getPath());

        } catch (final FileNotFoundException e) {
            Log.e("pyw", "FileNotFoundException : " + e.getMessage());
        } catch (final IOException e) {
            Log.e("pyw", "IOException : " + e.getMessage());
        } catch (final IllegalStateException e) {
            Log.e("pyw", "IllegalStateException : " + e.getMessage());
        }

        return cacheFile.getPath();

    }
}
