/*
 * Rescales a view tree laid out for a reference width to the current screen width. Padding, width,
 * height and margins are each multiplied by screen width over reference width. The public
 * reSizeView overloads store both widths in static fields shared by every caller, then walk the
 * tree depth-first. Those fields must be set before getReSize or getAbsolReSize is used. Each pass
 * scales the values currently on the views, so running it twice on the same tree scales them
 * twice.
 */
package kr.co.milaro.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;

public class ViewReSize {
    final String TAG = getClass().getName();
    static Context mContext;
    static float screenSizeWidth;
    static float firstFullSize;

    // 0, MATCH_PARENT(-1), WRAP_CONTENT(-2) 등 특수값은 그대로 둔다
    public static int getReSize(int _size) {

        // With a 1080 px screen and a reference width of 375, a size of 20 becomes (int)(20 * 1080
        // / 375) = 57, truncated toward zero.
        int result = 0;
        // -3 is also kept as is, while any value below it is scaled like a positive one.
        if ( _size > 0 || _size < -3) {
            result = (int) (_size * screenSizeWidth / firstFullSize);
        }else{
            result = _size;
        }
        return result;
    }

    /**
     * Scales every value, including 0 and negatives, and is used here only for padding, where no
     * special constants apply.
     */
    static int getAbsolReSize(int _size) {
        int result = 0;

        result = (int) (_size * screenSizeWidth / firstFullSize);

        return result;
    }

    public ViewReSize() { }


    public static void reSizeView(Context _v, View _root) {
        Display display = ((Activity) _v).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        screenSizeWidth = size.x;

        // 375 is the default reference width that sizes are scaled from.
        firstFullSize = 375;

        if (_root != null ) {
            reSizeView(_root);
        }
    }

    public static void reSizeView(Context _v, View _root , int _reSize) {

        Display display = ((Activity) _v).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        screenSizeWidth = size.x;

        // _reSize becomes the divisor for every scaled size, so passing 360 maps a 360-unit width
        // to the full screen width.
        firstFullSize = _reSize;

        if (_root != null) {
            reSizeView(_root);
        }
    }

    private static void reSizeView(View _root) {

        int pl = getAbsolReSize(_root.getPaddingLeft());
        int pu = getAbsolReSize(_root.getPaddingTop());
        int pr = getAbsolReSize(_root.getPaddingRight());
        int pd = getAbsolReSize(_root.getPaddingBottom());
        _root.setPadding(pl, pu, pr, pd);

        // This test fails for a view with no layout params. Such a view keeps its size and
        // margins, but its padding and children are still processed.
        if (_root.getLayoutParams() instanceof ViewGroup.LayoutParams) {

            ViewGroup.LayoutParams params = _root.getLayoutParams();
            params.height = getReSize(params.height);
            params.width = getReSize(params.width);

            // Each branch casts to a class with margin fields, then calls setLayoutParams so the
            // view is laid out again. Params of any other type only get width and height changed
            // in place, without that call.
            if (params instanceof RelativeLayout.LayoutParams) {

                RelativeLayout.LayoutParams paramss = (RelativeLayout.LayoutParams) params;
                paramss.topMargin = getReSize(paramss.topMargin);
                paramss.leftMargin = getReSize(paramss.leftMargin);
                paramss.rightMargin = getReSize(paramss.rightMargin);
                paramss.bottomMargin = getReSize(paramss.bottomMargin);
                _root.setLayoutParams(paramss);
            } else if (params instanceof LinearLayout.LayoutParams) {



                LinearLayout.LayoutParams paramss = (LinearLayout.LayoutParams) params;
                paramss.topMargin = getReSize(paramss.topMargin);
                paramss.leftMargin = getReSize(paramss.leftMargin);
                paramss.rightMargin = getReSize(paramss.rightMargin);
                paramss.bottomMargin = getReSize(paramss.bottomMargin);
                _root.setLayoutParams(paramss);
            } else if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams paramss = (FrameLayout.LayoutParams) params;
                paramss.topMargin = getReSize(paramss.topMargin);
                paramss.leftMargin = getReSize(paramss.leftMargin);
                paramss.rightMargin = getReSize(paramss.rightMargin);
                paramss.bottomMargin = getReSize(paramss.bottomMargin);
                _root.setLayoutParams(paramss);
            } else if (params instanceof GridLayoutManager.LayoutParams) {
                GridLayoutManager.LayoutParams paramss = (GridLayoutManager.LayoutParams) params;
                paramss.topMargin = getReSize(paramss.topMargin);
                paramss.leftMargin = getReSize(paramss.leftMargin);
                paramss.rightMargin = getReSize(paramss.rightMargin);
                paramss.bottomMargin = getReSize(paramss.bottomMargin);
                _root.setLayoutParams(paramss);
            }

        }

        // Every ViewGroup branch recurses into the children the same way, and a ViewGroup not
        // matched above falls to the generic branch. Leaf views end the recursion.
        if (_root instanceof RelativeLayout) {

            RelativeLayout _layout = (RelativeLayout) _root;
            for (int i = 0; i < _layout.getChildCount(); i++) {
                View v = _layout.getChildAt(i);
                reSizeView(v);
            }
        } else if (_root instanceof LinearLayout) {

            LinearLayout _layout = (LinearLayout) _root;
            for (int i = 0; i < _layout.getChildCount(); i++) {
                View v = _layout.getChildAt(i);
                reSizeView(v);
            }

        }else if ( _root instanceof FrameLayout){

            FrameLayout _layout = (FrameLayout) _root;
            for (int i = 0; i < _layout.getChildCount(); i++) {
                View v = _layout.getChildAt(i);
                reSizeView(v);
            }
        }
        else if (_root instanceof ViewGroup) {

            ViewGroup _layout = (ViewGroup) _root;
            for (int i = 0; i < _layout.getChildCount(); i++) {
                View v = _layout.getChildAt(i);
                reSizeView(v);
            }
        }
        else if ( _root instanceof AppCompatImageView ) {
        }
        else if( _root instanceof View) {
        }
    }
}
