/*
 * A zoomable ImageView in which the user drags and pinches an image against a crop frame, which is
 * a strip centred horizontally whose width is a fraction of the view height. The frame also has
 * small top and bottom margins. onTouch edits the shared `matrix` and pushes it to the view. On
 * the last finger up, fixing() checks scale and edges. If a correction is needed it sets isRePlay,
 * and onDraw then runs one fixing or initFixing step per frame; each step invalidates the view, so
 * the easing repeats until the flag clears. A separate rotation animation starts with initDisplay,
 * which must run before rotateAniDisplay, and ends when rotateDraw hands over to rotateInit.
 */
package kr.co.milaro.apm.mobile.SelectImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ZoomView2 extends ImageView implements View.OnTouchListener {
	private static final String TAG = "Touch";

	/**
	 * True while a settle animation runs; onDraw then takes one correction step per frame, and
	 * touch moves and new second fingers are ignored.
	 */
	boolean isRePlay;
    /**
     * Set when a finger is lifted mid-gesture so the next handled move re-takes its start point.
     */
    Boolean isResetPoint;

    /**
     * Photo and bitmap from the last initDisplay call; rotateAniDisplay, rotateDraw and rotateInit
     * all read both, so they must be set first.
     */
    Photo  mPhoto;
    Bitmap mBitmap;

    /**
     * Rotation direction, compared with PhotoMultiSelectListActivity.ROTATE_LEFT; mIntRotate is
     * the angle the rotation animation stops at.
     */
    boolean mBoolRotate;
    int     mIntRotate;

	/**
	 * Fraction of the view height kept as margin above and below the crop frame: the top edge is
	 * at height*LimitRateY and the bottom at height*(1-LimitRateY).
	 */
	final static float LimitRateY = 0.01932f;
    /**
     * Crop frame width as a fraction of the view height.
     */
    final static float WnHsizeRate = 0.65378666f;


	/**
	 * `matrix` is the live matrix that touches edit; initMatrix is the fitted starting matrix that
	 * initFixing and getMatrixFix fall back to.
	 */
	Matrix matrix = new Matrix();
    Matrix initMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	/**
	 * During a pinch, start holds the current midpoint and mid holds the previous one; otherwise
	 * start is the last touch point.
	 */
	PointF mid = new PointF();
	/**
	 * Finger spacing when the pinch began; later spacings are divided by it.
	 */
	float oldDist = 1f;
    /**
     * Scale when the second finger went down, so pinch zoom is measured from it rather than
     * compounding per event.
     */
    float startScale;

    /**
     * Every method here that sets minZoom also resets this to three times it.
     */
    float MAX_ZOOM = 3.0f;
    float minZoom = 1f;
    /**
     * Chooses initFixing over fixing in onDraw; set by initFixing while the matrix still differs
     * from initMatrix, and cleared on touch down.
     */
    boolean isInit=false;
	/**
	 * Each constructor registers the view as its own touch listener, so the touch handling works
	 * however the view is created.
	 */
	public ZoomView2(Context context) {
		super(context);
		Log.e("pyw","ZoomView2(Context context ");
		setOnTouchListener(this);
	}

	public ZoomView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.e("pyw","ZoomView2(Context context, AttributeSet attrs) ");
		setOnTouchListener(this);
	}

	public ZoomView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.e("pyw","ZoomView2(Context context, AttributeSet attrs, int defStyle) ");
		setOnTouchListener(this);
	}

    /**
     * True while either the settle or the rotation animation is running.
     */
    public boolean isPlay() {
        return isRePlay || isRotatePlay;
    }

    /**
     * While true, onDraw paints through rotateDraw and onTouch drops all events.
     */
    Boolean isRotatePlay=false;
	// Handle touch events here...
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
        if( isRotatePlay )
            return true;

		switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
		case MotionEvent.ACTION_DOWN:
			// A touch also ends a reset animation, so the release is fixed from where it is.
			isInit = isRePlay = false;
			isResetPoint=false;
			start.set(event.getX(), event.getY());
			Log.d(TAG, "mode=DRAG");
			mode = DRAG;
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			Log.d(TAG, "mode=NONE");

            // Starts the settle animation if the image ended up out of bounds or out of the zoom
            // range.
            fixing();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
            // No pinch starts during a settle animation.
            if( isRePlay )
                return true;

			float[] values = new float[9];
			matrix.getValues(values);
			startScale = values[Matrix.MSCALE_X];

			oldDist = spacing(event);
			Log.d(TAG, "oldDist=" + oldDist);
			// The midpoint is recorded only above 10 px of spacing, but oldDist is kept either way
			// and is the divisor in ACTION_MOVE.
			if (oldDist > 10f) {
				midPoint(mid, event);
				mode = ZOOM;
				Log.d(TAG, "mode=ZOOM");
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			Log.e("pyw", "ACTION_POINTER_UP " + event.getPointerCount());
			// After a finger lifts, remaining moves are ignored until the next touch down or until
			// a settle step clears isRePlay.
			isRePlay = true;
            isResetPoint=true;
            // The flag was just set, so this always returns: the drop into ACTION_MOVE never runs
            // and the matrix is not re-applied.
            if( isRePlay )
                return true;

		case MotionEvent.ACTION_MOVE:

            if( isRePlay )
                return true;

			int pointerCount = event.getPointerCount();
            // Re-taking start here keeps the first move after a lifted finger from jumping by the
            // distance the finger travelled.
            if(isResetPoint)
                start.set(event.getX(), event.getY());

            if (pointerCount == 1) {
                matrix.postTranslate(event.getX()-start.x, event.getY()-start.y);
            }else if(event.getPointerCount()>1){
                // start is reused for the current midpoint so that the pan step below can compare
                // it with mid.
                midPoint(start, event);
				float newDist = spacing(event);
				// A 10 px dead band. Example: start scale 1, oldDist 100, newDist 150 and current
				// scale 1.2 give 1.5*1/1.2 = 1.25, so the post-scale brings the absolute scale to
				// 1.5.
				if (Math.abs(newDist - oldDist) > 10.0f) {
					float scale = newDist / oldDist;

                    float[] values2 = new float[9];
                    matrix.getValues(values2);
					float curentScale= values2[Matrix.MSCALE_X];
                    // scale relative to the scale at the start of the pinch
                    scale = scale*startScale/curentScale;

                    matrix.postScale(scale, scale, start.x, start.y);
				}
				// Pans by how far the midpoint moved since the last event, then stores it as the
				// new previous midpoint.
				matrix.postTranslate(start.x - mid.x, start.y - mid.y);
                mid.set(start);
			}
            // Overwrites the midpoint with the first pointer; the next pinch move recomputes it
            // anyway.
            start.set(event.getX(), event.getY());
            break;
		}

		view.setImageMatrix(matrix);
		invalidate();
		return true; // indicate event was handled
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Reads pointer indices 0 and 1, so at least two pointers must be down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
    /**
     * Restores a state saved with getSuppMatrix, copying both matrices into the view's own.
     */
    public void setSuppMatrix(Matrix supMatrix,Matrix initMatrix,float minZoom) {
        this.minZoom=minZoom;
        MAX_ZOOM=minZoom*3.0f;
		matrix.set(supMatrix);
		this.initMatrix.set(initMatrix);
		setImageMatrix(matrix);
		invalidate();
	}

	public void getSuppMatrix(Matrix supMatrix,Matrix initMatrix) {
        // While a settle is running, the end state it is heading for is saved instead of the
        // midway matrix.
        supMatrix.set(isRePlay? getMatrixFix():matrix);
        initMatrix.set(this.initMatrix);
    }

	/**
	 * Fits the drawable to the crop frame. Example: view height 1920 with a 1000x1000 image uses
	 * the height branch: 1920*(1-0.03864)/1000 = 1.8458, enlarged to 1.8628 below. Returns false
	 * when there is no drawable.
	 */
	public boolean initMatrix() {

		Drawable d = getDrawable();
		if (d == null)
			return false;
		float imageWidth = d.getIntrinsicWidth();
		float imageHeight = d.getIntrinsicHeight();
		Log.e("pyw","initMatrix 2 imageWidth = "+imageWidth);
		float width = getWidth();
		float height = getHeight();

		float[] values = new float[9];
		matrix.getValues(values);

		Log.e("pyw", "imageWidth " + imageWidth + "  , imageHeight " + imageHeight);
		Log.e("pyw", "width " + width + "  , height " + height);
		// Images more than 1.5 times taller than wide fit the frame width; all others fit the
		// frame height.
		if( imageHeight/imageWidth> 1.5f ) {
            minZoom = (height *(WnHsizeRate)) / imageWidth;
        }else{
            minZoom = (height *(1-LimitRateY*2)) / imageHeight ;
        }

        // Enlarges the fit slightly, more at higher zoom: 2.0 becomes 2.0*(1+0.01) = 2.02.
        minZoom *= (minZoom /200.0f + 1.0f);
        // Centres the scaled image in the view; rotation and skew entries keep whatever the
        // current matrix held.
        values[Matrix.MTRANS_X] = (width - imageWidth * minZoom) * 0.5f;
		values[Matrix.MTRANS_Y] = (height - imageHeight * minZoom) * 0.5f;

		values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = minZoom;
        MAX_ZOOM= minZoom*3.0f;

		matrix.setValues(values);
		initMatrix.setValues(values);

		setImageMatrix(matrix);
		invalidate();
		return true;
	}

    /**
     * Sets up the rotation animation: it fits `matrix` to the bitmap as initMatrix does, sets the
     * view matrix to identity and sets isRotatePlay so that onDraw draws through rotateDraw. photo
     * and its tempPath must be non-null.
     */
    public Bitmap initDisplay( Photo photo ,int intRotate,boolean boolRotate){

        // The bitmap is taken again only when tempPath changes: a copy of the current drawable's
        // (which Glide may own), or the unturned copy at tempPath of a photo shown turned. The
        // previous one is recycled first, so earlier returned bitmaps must not be used after that.
        if( ( mPhoto ==null||!mPhoto.tempPath.equals(photo.tempPath))){
            if( mBitmap!=null)
            {
                mBitmap.recycle();
                mBitmap=null;
            }
            mBitmap = photo.tempPath.equals("") ? PhotoPickerActivity.drawableToBitmap( getDrawable()).copy(Bitmap.Config.ARGB_8888, false)
                    : BitmapFactory.decodeFile(photo.tempPath);
        }

        mPhoto=photo;
        mBoolRotate=boolRotate;
        mIntRotate=intRotate;

        float bitmapWidth = mBitmap.getWidth();
        float bitmapHeight = mBitmap.getHeight();
        float layoutWidth = getWidth();
        float layoutHeight = getHeight();

        float[] values = new float[9];
        matrix.getValues(values);

        if( bitmapHeight/bitmapWidth> 1.5f ) {
            minZoom = (layoutHeight *(WnHsizeRate)) / bitmapWidth;
        }else{
            minZoom = (layoutHeight *(1-LimitRateY*2)) / bitmapHeight ;
        }
        minZoom *= (minZoom /200.0f + 1.0f);
        values[Matrix.MTRANS_X] = (layoutWidth - bitmapWidth * minZoom) * 0.5f;
        values[Matrix.MTRANS_Y] = (layoutHeight - bitmapHeight * minZoom) * 0.5f;
        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = minZoom;
        MAX_ZOOM= minZoom*3.0f;

        matrix.setValues(values);

        isRotatePlay = true;
        setImageMatrix( new Matrix() );
        invalidate();

        return mBitmap;
    }
    /**
     * Moves s toward f by at most bias, snapping to f once within it. Example: s=10, f=0, bias 0.3
     * gives 9.7; s=0.2, f=0 gives 0.
     */
    private float bias(float s,float f,float bias){
        float dif= (f-s);
        if((Math.abs(dif)>=bias)){
            return  s+bias*Math.signum(dif);
        }else{
            return f;
        }
    }

    /**
     * One easing step back toward initMatrix. Returns early with isRePlay false when there is no
     * drawable.
     */
    public void initFixing() {
        isRePlay = false;
        float[] values = new float[9];
        matrix.getValues(values);
        float[] values_init = new float[9];
        initMatrix.getValues(values_init);

        float width = getWidth();
        float height = getHeight();

        Drawable d = getDrawable();
        if (d == null)
            return;

        int imageWidth = d.getIntrinsicWidth();
        int imageHeight = d.getIntrinsicHeight();
        float w = imageWidth * values[Matrix.MSCALE_X];
        float h = imageHeight * values[Matrix.MSCALE_Y];
        float x = values_init[Matrix.MTRANS_X];
        float y = values_init[Matrix.MTRANS_Y];
        float sx = values_init[Matrix.MSCALE_X];
        // Replay goes on only while translation or scale differ exactly; this ends because bias
        // snaps each value onto its target.
        isInit = isRePlay =  !(x == values[Matrix.MTRANS_X] && y == values[Matrix.MTRANS_Y] && sx
                == values[Matrix.MSCALE_X]) ;

        // Example: x=100 toward 0 steps to 99.7, then lerp by 0.25 gives 74.775.
        float bias = 0.3f;
        x = bias(values[Matrix.MTRANS_X], x, bias);
        y = bias(values[Matrix.MTRANS_Y], y, bias);
        bias = 0.25f;
        x = lerp(x, values_init[Matrix.MTRANS_X], bias);
        y = lerp(y, values_init[Matrix.MTRANS_Y], bias);
        values[Matrix.MTRANS_X] = x;
        values[Matrix.MTRANS_Y] = y;
        matrix.setValues(values);

        // Snaps to the initial scale once a 10% increase would pass minZoom; otherwise it grows by
        // 10% or shrinks by 10% per frame.
        if (sx != 1.0f) {
            float diffScale = sx > minZoom ? .9f : values[Matrix.MSCALE_X] * 1.1f > minZoom ? -1.0f
                    : 1.1f;
            if (diffScale < 0f) {
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X] = sx;
                matrix.setValues(values);
            } else {
                // The pivot is the translation divided by the scaled image size, scaled by the
                // view size.
                float px = values[Matrix.MTRANS_X]/w;
                float py = values[Matrix.MTRANS_Y] / h;
                matrix.postScale(diffScale, diffScale, width * Math.abs(px), height * Math.abs(py));
            }
        }

        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * One easing step that clamps scale to [minZoom, MAX_ZOOM] and keeps the frame covered;
     * isRePlay stays set while more steps are needed.
     */
    public void fixing() {
        isRePlay = false;
        float[] values = new float[9];
        matrix.getValues(values);

        float width = getWidth();
        float height = getHeight();
        float w,h,x,y,sx,sy;

        // The frame spans cut_x to cut_x+cut_w horizontally and cut_h to height*(1-LimitRateY)
        // vertically.
        float cut_w = height*WnHsizeRate;
        float cut_x =(width-cut_w)*0.5f;
        float cut_h =height*LimitRateY;
        Drawable d = getDrawable();
        if (d == null)
            return;

        int imageWidth = d.getIntrinsicWidth();
        int imageHeight = d.getIntrinsicHeight();
        w = imageWidth * values[Matrix.MSCALE_X];
        h = imageHeight * values[Matrix.MSCALE_Y];
        x = values[Matrix.MTRANS_X];
        y = values[Matrix.MTRANS_Y];

        sx = values[Matrix.MSCALE_X];
        sy = values[Matrix.MSCALE_Y];
        // sx=1 marks "no scale change"; any other value is the scale target.
        if(sx>MAX_ZOOM||sy>MAX_ZOOM) {
            sx=sy=MAX_ZOOM;
            isRePlay = true;
        }else  if(values[Matrix.MSCALE_X] < minZoom|| values[Matrix.MSCALE_Y] < minZoom){
            sx=sy=minZoom;
            isRePlay = true;
        }else{
            sx=sy=1;
        }

        // The image's left edge sits inside the frame, so it is pulled back to the frame edge.
        if( values[Matrix.MTRANS_X] > cut_x){
            isRePlay = true;
            x=cut_x;
        }
        if( values[Matrix.MTRANS_X] + w  < cut_x+cut_w){
            // If the left edge was already corrected, the image is narrower than the frame, so it
            // is centred instead, and the replay ends once it is centred at a settled scale.
            x= values[Matrix.MTRANS_X] == x ? cut_x+cut_w-w:(width - values[Matrix.MSCALE_X] *imageWidth )*0.5f ;
            isRePlay = sx != 1 || values[Matrix.MTRANS_X] != x;
        }
        // Example: current 150 toward 100 steps to 149.8 by bias, then 20% of the remaining gap
        // gives 139.84.
        float bias = 0.2f;
        x = lerp(bias(values[Matrix.MTRANS_X], x, bias), x, bias);

        if( values[Matrix.MTRANS_Y] > cut_h){
            isRePlay = true;
            y=cut_h;
        }

        // The bottom is aligned to the frame when only that edge is short; otherwise the image is
        // centred.
        if (values[Matrix.MTRANS_Y] + h < height*(1-LimitRateY) ) {

            y = values[Matrix.MTRANS_Y] == y ? height*(1-LimitRateY)-h : (height - values[Matrix.MSCALE_X] *imageHeight )*0.5f ;
            isRePlay = true;
        }

        y = lerp(bias(values[Matrix.MTRANS_Y], y, bias), y, bias);
        values[Matrix.MTRANS_X] = x;
        values[Matrix.MTRANS_Y] = y;

        Log.e("pyw", "x "+values[Matrix.MTRANS_X]+"   y "+values[Matrix.MTRANS_Y]+"  cutX "+cut_x +"gWH " + width+","+height+"  w "+w +"  cutW "+cut_w);
        matrix.setValues(values);

        if (sx != 1.0f)
        {
            // Target MAX_ZOOM shrinks by 0.9 per frame around the last touch point. Target minZoom
            // grows by 1.1 until one more step would pass it, then snaps: 0.5 with min 1 grows to
            // 0.55, while 0.95 snaps to 1.
            float diffScale = sx > minZoom ? .9f : values[Matrix.MSCALE_X] * 1.1f > minZoom ? -1.0f
                    : 1.1f;
            if (diffScale < 0f) {
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X] = minZoom;
                matrix.setValues(values);
            } else
                matrix.postScale(diffScale, diffScale, start.x, start.y);
        }

        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Computes the end state of fixing in one go without animating, returning a new matrix with
     * clamped translation. Over MAX_ZOOM the scale is left as is; under minZoom the initMatrix
     * field itself is returned.
     */
    public Matrix getMatrixFix() {

        isRePlay = false;
        float[] values = new float[9];
        matrix.getValues(values);
        float[] values_init = new float[9];
        initMatrix.getValues(values_init);

        float width = getWidth();
        float height = getHeight();
        float w,h,x,y;

        float cut_w = height*WnHsizeRate;
        float cut_x =(width-cut_w)*0.5f;
        float cut_h =height*LimitRateY;
        Drawable d = getDrawable();
        if (d == null)
            return matrix;

        int imageWidth = d.getIntrinsicWidth();
        int imageHeight = d.getIntrinsicHeight();
        w = imageWidth * values[Matrix.MSCALE_X];
        h = imageHeight * values[Matrix.MSCALE_Y];
        x = values[Matrix.MTRANS_X];
        y = values[Matrix.MTRANS_Y];

        if(values[Matrix.MSCALE_X]>MAX_ZOOM||values[Matrix.MSCALE_Y]>MAX_ZOOM) {
            isRePlay = true;
        }else  if(values[Matrix.MSCALE_X] < minZoom||values[Matrix.MSCALE_Y] < minZoom){
            isRePlay = true;
            return initMatrix;
        }

        if (values[Matrix.MTRANS_X] > cut_x) {
            isRePlay = true;
            x = cut_x;
        }
        if (values[Matrix.MTRANS_X] + w < cut_x + cut_w) {
            isRePlay = true;
            // If the left edge was not moved, the right edge is aligned to the frame; otherwise
            // the initial translation is used.
            x = values[Matrix.MTRANS_X] == x ? cut_x + cut_w - w : values_init[Matrix.MTRANS_X];
        }
        if (values[Matrix.MTRANS_Y] >cut_h) {
            isRePlay = true;
            y = cut_h;
        }
        if (values[Matrix.MTRANS_Y] + h < height*(1-LimitRateY)) {

            y = values[Matrix.MTRANS_Y] == y ? height*(1-LimitRateY) - h : values_init[Matrix.MTRANS_Y];
            isRePlay = true;
        }

        values[Matrix.MTRANS_X] = x;
        values[Matrix.MTRANS_Y] = y;
        Matrix m = new Matrix();
        m.setValues(values);
        return m;
    }

        /**
         * Bakes photo.intRotate into a new bitmap, shows it and refits it with initMatrix, then
         * stores the fitted size and zoom on the photo.
         */
        protected void rotateInit() {
        Bitmap bitmap = mBitmap;
        Photo photo = mPhoto;
        int intRotate = photo.intRotate;

        Log.e("pyw", "showRotatePhotoView intRotate " + intRotate);
        Matrix m = new Matrix();
        m.postRotate(intRotate);

        bitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), m, false);

        // Both clears run before the new bitmap is set.
        setImageDrawable(null);
        setImageBitmap(null);

        setImageBitmap(bitmap);
        initMatrix();

        photo.initZoom(bitmap.getWidth(), bitmap.getHeight());
        photo.minZoom =minZoom;
    }


    float mGoalZoom;
    /**
     * Advances the photo angle by 15 degrees toward the rotation direction and works out the zoom
     * that fits the frame at the target angle; invalidate then calls rotateDraw again.
     */
    public void rotateAniDisplay(){
        mPhoto.intRotate+= ( (mBoolRotate == PhotoMultiSelectListActivity.ROTATE_LEFT)? -15:15);

        float bitmapWidth = mBitmap.getWidth();
        float bitmapHeight = mBitmap.getHeight();
        float layoutWidth = getWidth();
        float layoutHeight = getHeight();

        //네모 세팅
        boolean isLand =  ( bitmapHeight/bitmapWidth> 1.5f );
        // tall images fit the width-based rate when upright, other images when turned sideways
        float cutHeight = ( ((mIntRotate % 180 ==0) == isLand)? layoutHeight*WnHsizeRate:layoutHeight*(1-LimitRateY*2));
        // Tall images divide by their width, others by their height, matching the branch in
        // initMatrix.
        mGoalZoom = isLand?cutHeight/ bitmapWidth :cutHeight/ bitmapHeight ;

        invalidate();
    }


    /**
     * Draws one frame of the rotation and chains the next step, or ends the animation once the
     * angle reaches mIntRotate.
     */
    protected void rotateDraw(Canvas canvas) {
        float[] values = new float[9];
        matrix.getValues(values);
        float sx = values[Matrix.MSCALE_X];
        // The zoom change is weighted by how close the angle is to mIntRotate. Example: at 30
        // heading for 90 the gap is 60, so the weight is 1 - 60/90 = 0.33; at the target the
        // weight is 1 and the scale lands on mGoalZoom. The gap is taken the short way round, so
        // 285 heading for 0 is 75.
        float delta = (mGoalZoom-sx)* (1.0f-Math.abs(((mPhoto.intRotate - mIntRotate) % 360 + 540) % 360 - 180)/90.0f);
        float target = sx+delta;

        // Built from `matrix`, which stays unchanged, so sx stays the fitted zoom from initDisplay
        // on every frame.
        Matrix m = new Matrix();
        m.setValues(values);
        // Rotation and scale both pivot on the centre of the scaled, unrotated bitmap.
        m.postRotate(mPhoto.intRotate ,
                values[Matrix.MTRANS_X] + mBitmap.getWidth() * sx *0.5f,
                values[Matrix.MTRANS_Y] + mBitmap.getHeight() * sx *0.5f);
        m.postScale(target/sx, target/sx,
                values[Matrix.MTRANS_X] + mBitmap.getWidth() * sx *0.5f,
                values[Matrix.MTRANS_Y] + mBitmap.getHeight() * sx *0.5f);

        canvas.drawBitmap(mBitmap, m, null);

        // The animation ends only when the remainder equals mIntRotate exactly, so the target must
        // be reachable in 15-degree steps.
        mPhoto.intRotate %= 360;
        if( mIntRotate == mPhoto.intRotate ) {
            isRotatePlay = false;
            rotateInit();
        }else{
            rotateAniDisplay();
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
        // During rotation this drawing replaces the ImageView's own drawing.
        if(isRotatePlay&&mBitmap!=null) {
                rotateDraw(canvas);
            return;
        }

		super.onDraw(canvas);

		// Each fixing or initFixing step invalidates the view, so this runs again next frame until
		// isRePlay is cleared.
		if (isRePlay){
            if( isInit )
                initFixing();
            else
                fixing();
        }
	}

    /**
     * Linear interpolation: t=0 gives s and t=1 gives f.
     */
    private float lerp(float s, float f, float t) {
        return (s + (f - s) * t);
    }

}
