package kr.co.milaro.apm.mobile.SelectImages;

import android.graphics.Matrix;

/**
 * An image of the device with what the picker did to it: its turn in degrees, its turned copy
 * (tempPath, "" for none), its size as shown and the zoom of the view when it was last shown
 * (minZoom below 0 when never).
 */
public class Photo {
    private final String path;
    public int intRotate = 0;
    public String tempPath = "";
    public int imageWidth = 0;
    public int imageHeight = 0;
    public float minZoom = -1;
    private final Matrix matrix = new Matrix();
    private final Matrix initMatrix = new Matrix();

    public Photo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void initZoom(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Matrix getInitMatrix() {
        return initMatrix;
    }

    public void setMatrix(Matrix matrix, Matrix initMatrix) {
        this.matrix.set(matrix);
        this.initMatrix.set(initMatrix);
    }

    /**
     * The part of the image inside ZoomView2's 2:3 frame, for getCropBitmap: the frame's left and
     * top as fractions of the image's width and height, then the frame's side over the image's
     * shown side (width for images over 1.5 times as tall as wide, height for the others). The
     * shown size follows from the fitted matrix (scale minZoom, centred in the view of
     * zoomW x zoomH) scaled to the saved one. Never shown: the whole image from its top left.
     */
    public float[] getRectF() {
        if (minZoom < 0) {
            return new float[]{0, 0, 1, 1};
        }
        float zoomW = PhotoPickerActivity.zoomW;
        float zoomH = PhotoPickerActivity.zoomH;
        float cutW = zoomH * ZoomView2.WnHsizeRate;
        float cutX = (zoomW - cutW) * 0.5f;
        float cutY = zoomH * ZoomView2.LimitRateY;
        float[] values = new float[9];
        float[] init = new float[9];
        matrix.getValues(values);
        initMatrix.getValues(init);
        float zoom = values[Matrix.MSCALE_X] / minZoom;
        float shownW = (zoomW - 2 * init[Matrix.MTRANS_X]) * zoom;
        float shownH = (zoomH - 2 * init[Matrix.MTRANS_Y]) * zoom;
        boolean tall = (float) imageHeight / imageWidth > 1.5f;
        return new float[]{
                Math.max(0, (cutX - values[Matrix.MTRANS_X]) / shownW),
                Math.max(0, (cutY - values[Matrix.MTRANS_Y]) / shownH),
                tall ? cutW : zoomH - 2 * cutY,
                tall ? shownW : shownH};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Photo && ((Photo) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
