package kr.co.milaro.apm.mobile.SelectImages;

/**
 * Asked before a grid tap changes the selection: position -1 is the camera tile, isCheck tells
 * that the photo is selected now. Returning false refuses the tap.
 */
public interface OnPhotoCheckListener {
    boolean OnItemCheck(int position, Photo photo, boolean isCheck, int selectedItemCount);
}
