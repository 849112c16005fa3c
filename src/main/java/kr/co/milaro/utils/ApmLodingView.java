/*
 * Full-screen overlay that shows an animated "Uploading..." label over a blurred copy of the
 * screen. The constructor measures the label and calls startAni, which uses init to capture and
 * blur the given layout (or fill a plain tinted panel when it is null) into bitmap, then paints a
 * disc, a ring and the label onto it, drawing the label with a CLEAR paint so its glyphs become
 * holes. onDraw draws a red circle first and the panel over it, so the circle shows through the
 * transparent parts, such as the label holes, as it slides right. The view reschedules itself
 * every 30 ms while isDisplay is true, and it drops the bitmaps on the first draw after isDisplay
 * turns false.
 */
package kr.co.milaro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ApmLodingView extends View {

    private Paint paint;
    private Paint transparentPaint;
    /**
     * Panel drawn over the whole view in onDraw; it holds the blurred capture with the ring and
     * the cut-out label, and is set to null once isDisplay turns false.
     */
    Bitmap bitmap;
    Bitmap bitmapIconProgress;

    private Canvas panelCanvas;
    final String loadingText = "Uploading...";
    Point size;
    /**
     * Pixel width and height of loadingText at the 8pt size; startAni and init_RandomCPoint centre
     * the label and the sweep on these values.
     */
    Point textSize = new Point();
    Point cPotin = new Point();
    Context context;
    Paint strokePaint = new Paint();
    Paint radPaint = new Paint();
    Paint wPaint = new Paint();
    float angle;
    Matrix matrix;
    ArrayList<Vertex> list = new ArrayList<>();
    int text_y;
    /**
     * Current x of the red circle's centre; onDraw advances it and init_RandomCPoint rewinds it.
     */
    public int location;
    public int location_max;
    /**
     * While true, onDraw keeps reposting itself every 30 ms; setting it to false ends that loop
     * and frees the bitmaps on the next draw.
     */
    public boolean isDisplay = true;
    float acceleration;
    boolean isAddAcceleration;
    private Paint anglePaint = new Paint();

    /**
     * screenSize must be non-null and should match the view's size, because every coordinate and
     * bitmap is derived from it; the whole panel is built here, before the view is attached.
     */
    public ApmLodingView(Context context, View mContent_Layout, Point screenSize) {
        super(context);
        this.angle = 0;
        this.acceleration = 1.2f;
        this.isAddAcceleration = true;

        this.context = context;
        this.size = screenSize;

        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(5);

        anglePaint.setColor(Color.RED);
        wPaint.setColor(Color.WHITE);

        radPaint.setColor(Color.RED);
        radPaint.setAntiAlias(true);
        radPaint.setStrokeWidth(5);

        // 8 typographic points converted to pixels for this display, so the label keeps the same
        // physical size at every density.
        final int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,
                8, getResources().getDisplayMetrics());


        transparentPaint = new Paint();
        transparentPaint.setColor(getResources().getColor(android.R.color.transparent));
        // With CLEAR mode, whatever this paint draws erases the destination to transparent instead
        // of adding colour, so the label drawn with it becomes a hole in the panel.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Rect asc = new Rect();
        transparentPaint.setTextSize(textSize);
        transparentPaint.setStrokeWidth(10);
        transparentPaint.getTextBounds(loadingText, 0, loadingText.length(), asc);
        this.textSize.set((int) transparentPaint.measureText(loadingText), asc.height());

        startAni(mContent_Layout);
    }

    private void init(View mContent_Layout) {
        if (mContent_Layout != null) {

            // d is 25dp in pixels, rounded up; for example, density 3.0 gives 75 px.
            float wd = context.getResources().getDisplayMetrics().density;
            int d = (int) Math.ceil(25 * wd); // 25dp
            // The capture is d pixels taller than the screen and is later drawn at y = -d, so its
            // top d rows fall outside the panel and the rest moves up by d.
            Bitmap origin = Bitmap.createBitmap(size.x, size.y + d, Bitmap.Config.ARGB_8888);
            mContent_Layout.draw(new Canvas(origin));
            Bitmap originBlur = getBitmap(origin);
            bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            panelCanvas = new Canvas(bitmap);
            panelCanvas.drawBitmap(originBlur, 0, -d, null);
        } else {
            bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            panelCanvas = new Canvas(bitmap);
            Paint bgPaint = new Paint();
            bgPaint.setColor(0x77000000);
            bgPaint.setAntiAlias(true);
            bgPaint.setStyle(Paint.Style.STROKE);
            // drawPaint fills the whole canvas whatever the STROKE style, which gives a uniform
            // tint when no layout is supplied.
            panelCanvas.drawPaint(bgPaint);
        }
        paint = new Paint();
    }


    /**
     * Blurs src in place with RenderScript's intrinsic blur at radius 25, the largest the
     * intrinsic accepts, and returns the same bitmap object. The U8_4 element matches ARGB_8888
     * input, and a RenderScript context is created and destroyed on every call.
     */
    public Bitmap getBitmap(Bitmap src) {
        RenderScript rsc = RenderScript.create(context);
        Allocation tmpIn = Allocation.createFromBitmap(rsc, src);
        Allocation tmpOut = Allocation.createTyped(rsc, tmpIn.getType());
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rsc, Element.U8_4(rsc));
        theIntrinsic.setRadius(25.0f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(src);
        rsc.destroy();
        return src;
    }

    /**
     * Builds the panel and the sweep limits, then starts the redraw loop with invalidate; calling
     * it again rebuilds everything from the new view and sets isDisplay back to true.
     */
    public void startAni(View view) {
        init(view);
        Paint counterPaint = new Paint();
        counterPaint.setColor(Color.rgb(4, 189, 146));
        counterPaint.setAntiAlias(true);
        counterPaint.setStrokeWidth(7);
        counterPaint.setStyle(Paint.Style.STROKE);

        // strokePaint keeps the default FILL style, so this is a solid white disc that the label
        // is then cut out of.
        panelCanvas.drawCircle(size.x / 2, size.y / 2, size.x / 6, this.strokePaint);

        // The x offset centres the measured text width, and the baseline sits on the vertical
        // centre, so the glyphs lie just above the middle line.
        panelCanvas.drawText(loadingText, (this.size.x - this.textSize.x) / 2, (float) (this.size.y / 2), this.transparentPaint);

        panelCanvas.drawCircle(size.x / 2, size.y / 2, size.x / 6, counterPaint);

        {
            // The sweep ends a quarter of the screen width past the text's right edge; with size.x
            // 1080 and a text width of 300 this gives 690 + 270 = 960.
            location_max = (this.size.x + this.textSize.x) / 2 + size.x / 2 / 2;
            // Baseline size.y/2 minus half the text height puts the circle's centre in the middle
            // of the glyph band, so it passes through the letters.
            this.text_y = (this.size.y - this.textSize.y) / 2;


            isDisplay = true;


            matrix = new Matrix();

            bitmapIconProgress = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);

            Canvas tempCanvas = new Canvas(bitmapIconProgress);

            anglePaint.setAntiAlias(true);
            anglePaint.setStrokeWidth(7);
            anglePaint.setStyle(Paint.Style.STROKE);

            tempCanvas.drawCircle(size.x / 2, size.y / 2, size.x / 5, anglePaint);

            // 왼쪽 절반을 지움
            tempCanvas.drawRect(new RectF(0.0f, 0.0f, size.x / 2, size.y), this.transparentPaint);

            angle = 0;
        }


        init_RandomCPoint();
        invalidate();
    }

    void init_RandomCPoint() { // 아이콘 시작 위치 ..


        // The start is a quarter of the screen width left of the text's left edge: with size.x
        // 1080 and a text width of 300, 390 - 270 = 120. At size.x/60 = 18 px a frame, the circle
        // needs 47 frames, roughly 1.4 s at 30 ms each, to pass 960 and restart.
        this.location = (this.size.x - this.textSize.x) / 2 - size.x / 2 / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int x = size.x / 2;
        int y = size.y / 2;


        if (isDisplay) {
            // Both circles are drawn before the panel, which covers them except where it is
            // transparent, such as the cut-out label.
            canvas.drawCircle(x, y, size.x / 3, wPaint);  // 아이콘 그림자..
            canvas.drawCircle(location, text_y, size.x / 4, radPaint);  // 아이콘 자체...
        }

        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, paint); // 비트맵 캔바스

        // 위치가 끝을 넘으면.. 다시 초기화됨..
        location += size.x / 60;
        angle += 20.2f;
        if (location > location_max) {
            init_RandomCPoint();
        }

        // 애니메이션 가속도..
        {
            acceleration += isAddAcceleration ? 0.2 : -0.2d;
            if (acceleration > 8.8f || acceleration < 4.3f) {
                isAddAcceleration = !isAddAcceleration;
            }
        }

        // Each frame schedules the next invalidate 30 ms later, giving roughly 33 redraws a second
        // while isDisplay holds.
        if (isDisplay)
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    invalidate();
                }
            }, 30);
        else {
            // No further redraw is scheduled, and because bitmap is now null, later draws skip the
            // panel.
            bitmapIconProgress = null;// 초기화..

            bitmap = null;


        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch, so views beneath the overlay receive none while it is shown.
        return true;
    }

    public class Vertex {
        float x, y, width;

        public Vertex(float x, float y, float width) {
            this.x = x;
            this.y = y;
            this.width = width;
        }
    }
}
