/*
 * Receives item moves and swipes by adapter position, as ItemTouchHelperCallback reports them.
 */
package kr.co.milaro.apm.mobile.SelectImages;

public interface ItemActionListener {
    void onItemMoved(int fromPosition, int toPosition);

    void onItemSwiped(int position);
}
