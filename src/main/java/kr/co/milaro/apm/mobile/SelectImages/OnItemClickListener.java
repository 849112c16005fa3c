/*
 * A callback for a tap on an item at a position, with a cancel flag.
 */
package kr.co.milaro.apm.mobile.SelectImages;

import android.view.View;

public interface OnItemClickListener {
    void onClick(View view, int position, boolean cancel);
}
