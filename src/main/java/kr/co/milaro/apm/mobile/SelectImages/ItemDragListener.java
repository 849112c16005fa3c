/*
 * A callback that is handed the view holder whose drag should begin.
 */
package kr.co.milaro.apm.mobile.SelectImages;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
