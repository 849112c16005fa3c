/*
 * Drives PhotoPickerActivity over the images served by Media: picking grid cells, the strip of
 * picks (show, remove, reorder by drag), pinch and drag in the zoom view, the turn and reset
 * buttons, and done, whose result files are decoded and measured. Images load in the background
 * and the zoom view animates, so every action is followed by settle before anything is checked.
 * The expected sizes match the largest 2:3 part of each image, for example about 40x60 from 96x60
 * and 53x80 from 80x80, and the asserts allow 2 pixels for scaling and JPEG rounding.
 */
package kr.co.milaro.apm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import kr.co.milaro.apm.mobile.SelectImages.ItemActionListener;
import kr.co.milaro.apm.mobile.SelectImages.ItemTouchHelperCallback;
import kr.co.milaro.apm.mobile.SelectImages.PhotoPickerActivity;
import kr.co.milaro.apm.mobile.SelectImages.ZoomView2;

/** The picker with its strip, zoom view, turning and cropping. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    private File wide;
    private File square;

    @Before
    public void deviceImages() throws Exception {
        // register clears the previous test's files, and square is added before wide, so wide is
        // newest; in these tests grid position 1 is wide and 2 is square.
        Media.register();
        square = Media.add("square.jpg", 80, 80);
        wide = Media.add("wide.jpg", 96, 60);
    }

    /**
     * Kept so a test can pause, stop and destroy the activity it opened.
     */
    private ActivityController<PhotoPickerActivity> opened;

    private PhotoPickerActivity open(int max) {
        // max is the pick limit under test; EXTRA_FINAL_MAX_COUNT is always 4 here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, max).putExtra(PhotoPickerActivity.EXTRA_FINAL_MAX_COUNT, 4);
        opened = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        return opened.get();
    }

    private static ZoomView2 zoom(Activity picker) {
        return picker.findViewById(R.id.zoomView);
    }

    private static RecyclerView strip(Activity picker) {
        return picker.findViewById(R.id.rv_pageview);
    }

    /** Taps a grid cell; the picked photo is shown once its image is loaded and fitted. */
    private static void tap(Activity picker, int position) throws InterruptedException {
        PhotoUploadTest.tap(picker, position);
        settle(picker);
    }

    private static void press(Activity picker, int button) throws InterruptedException {
        picker.findViewById(button).performClick();
        settle(picker);
    }

    /** Lets images load and draws frames until the zoom view's fades and animations end. */
    private static void settle(Activity picker) throws InterruptedException {
        // A 1x1 canvas is enough: drawing only advances the zoom view's animation by one frame,
        // and the pixels are thrown away.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            // 40 rounds, each of 20 ms looper time and 10 ms real sleep, give background image
            // loads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
            do {
                zoom(picker).draw(canvas);
            } while (zoom(picker).isPlay());
        }
    }

    /** Taps a photo of the strip; it is shown once its image is loaded and fitted. */
    private static void show(Activity picker, int position) throws InterruptedException {
        // The strip item must already be laid out for findViewHolderForAdapterPosition to find it.
        strip(picker).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_photo).performClick();
        settle(picker);
    }

    /** Presses the X of a photo of the strip. */
    private static void remove(Activity picker, int position) throws InterruptedException {
        strip(picker).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_click).performClick();
        settle(picker);
    }

    /** Long-presses the strip's first photo and drags it over the second. */
    private static void dragFirstOverSecond(Activity picker) throws InterruptedException {
        RecyclerView strip = strip(picker);
        // The long press starts dragging as a user would; onMove is then called directly on a new
        // callback around the strip's adapter in place of a real drag gesture.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_photo).performLongClick();
        new ItemTouchHelperCallback((ItemActionListener) strip.getAdapter())
                .onMove(strip, strip.findViewHolderForAdapterPosition(0), strip.findViewHolderForAdapterPosition(1));
        settle(picker);
    }

    /** The width and height of the image in the zoom view. */
    private static String shown(Activity picker) {
        // "96x60" is the wide image as stored and "60x96" the same image after one quarter turn.
        return zoom(picker).getDrawable().getIntrinsicWidth() + "x" + zoom(picker).getDrawable().getIntrinsicHeight();
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    private static void touch(View view, int action, float[]... points) {
        // One pointer per point, with ids 0, 1 and so on in argument order.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the pointer count follows the points passed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers move apart from 40 px to 80 px around the view's centre. */
    private static void pinchOut(Activity picker) throws InterruptedException {
        ZoomView2 view = zoom(picker);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, new float[]{x - 20, y});
        // The pointer index goes into the action's index bits, so 1 << 8 | ACTION_POINTER_DOWN
        // announces the second finger.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{x - 20, y}, new float[]{x + 20, y});
        // The fingers move from 40 px to 80 px apart, which asks for twice the scale, as checked
        // after the pinch.
        touch(view, MotionEvent.ACTION_MOVE, new float[]{x - 40, y}, new float[]{x + 40, y});
        // A single ACTION_UP ends the gesture without a separate pointer-up.
        touch(view, MotionEvent.ACTION_UP, new float[]{x - 40, y});
        settle(picker);
    }

    /** One finger drags the image sideways. */
    private static void drag(Activity picker, float dx) throws InterruptedException {
        ZoomView2 view = zoom(picker);
        touch(view, MotionEvent.ACTION_DOWN, new float[]{100, 50});
        touch(view, MotionEvent.ACTION_MOVE, new float[]{100 + dx, 50});
        touch(view, MotionEvent.ACTION_UP, new float[]{100 + dx, 50});
        settle(picker);
    }

    private static Bitmap[] done(PhotoPickerActivity picker) throws InterruptedException {
        picker.findViewById(R.id.done_button).performClick();
        // Runs the looper until the picker finishes, for up to 15 seconds, while the cropped files
        // are written.
        App.waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Paths come back in strip order, each named with the apm_jg_ prefix, and are decoded in
        // that order.
        String[] paths = shadowOf(picker).getResultIntent().getStringArrayExtra("LIST_PATH");
        Bitmap[] images = new Bitmap[paths.length];
        for (int i = 0; i < paths.length; i++) {
            assertTrue(new File(paths[i]).getName().startsWith("apm_jg_"));
            images[i] = BitmapFactory.decodeFile(paths[i]);
        }
        return images;
    }

    @Test
    public void pickedPhotosComeBackCroppedToTheFrame() throws Exception {
        PhotoPickerActivity picker = open(3);
        tap(picker, 1);
        tap(picker, 2);
        assertEquals("2 / 3", ((TextView) picker.findViewById(R.id.tv_select_count)).getText().toString());
        // Two picks give three strip items, so the strip holds one item besides the picks.
        assertEquals(3, strip(picker).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.ll_r_menu).getVisibility());

        Bitmap[] images = done(picker);
        assertEquals(2, images.length);
        // Wide (96x60) comes back at about 40x60 and square (80x80) at about 53x80, each cut to
        // the 2:3 frame.
        assertEquals(39, images[0].getWidth(), 2);
        assertEquals(59, images[0].getHeight(), 2);
        assertEquals(52, images[1].getWidth(), 2);
        assertEquals(78, images[1].getHeight(), 2);
    }

    @Test
    public void gridKeepsToTheLimit() throws Exception {
        PhotoPickerActivity picker = open(1);
        tap(picker, 1);
        tap(picker, 2);
        // With a limit of one, the second tap replaces the first pick instead of adding one.
        assertEquals(2, strip(picker).getAdapter().getItemCount());
        assertEquals("1 / 1", ((TextView) picker.findViewById(R.id.tv_select_count)).getText().toString());

        // The new file becomes grid position 1 and pushes wide and square to positions 2 and 3.
        Media.add("third.jpg", 50, 50);
        picker = open(2);
        tap(picker, 1);
        tap(picker, 2);
        tap(picker, 3);
        // A third pick past the limit of two only shows a toast; the strip keeps two picks and its
        // extra item.
        assertEquals("최대 2 개만 선택하실 수 있습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, strip(picker).getAdapter().getItemCount());
    }

    @Test
    public void stripReordersAndRemoves() throws Exception {
        PhotoPickerActivity picker = open(3);
        tap(picker, 1);
        tap(picker, 2);
        dragFirstOverSecond(picker);
        // The dragged item started at index 0.
        assertEquals(0, picker.oldPosition);
        show(picker, 1);
        // After the swap, position 1 holds the first pick, which is wide.
        assertEquals("96x60", shown(picker));

        remove(picker, 0);
        assertEquals("1 / 3", ((TextView) picker.findViewById(R.id.tv_select_count)).getText().toString());
        Bitmap[] images = done(picker);
        assertEquals(1, images.length);
        // Only wide's crop remains, still about 40 wide.
        assertEquals(39, images[0].getWidth(), 2);
    }

    @Test
    public void turnedPhotoComesBackWithItsSidesSwapped() throws Exception {
        PhotoPickerActivity picker = open(3);
        tap(picker, 1);
        press(picker, R.id.iv_btn_rotate_r);
        // The first turn writes exactly one cached copy to the storage root.
        File[] copies = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("apm_jg_cache_"));
        assertEquals(1, copies.length);
        press(picker, R.id.iv_btn_rotate_r);
        // Right, right, left leaves one net quarter turn to the right.
        press(picker, R.id.iv_btn_rotate_l);

        Bitmap turned = done(picker)[0];
        // Turned, wide is 60x96, and its 2:3 part is about 60x90.
        assertEquals(59, turned.getWidth(), 2);
        assertEquals(88, turned.getHeight(), 2);
    }

    @Test
    public void resetTurnsThePhotoBack() throws Exception {
        PhotoPickerActivity picker = open(3);
        tap(picker, 1);
        press(picker, R.id.iv_btn_rotate_l);
        // Reset undoes the turn, so the crop has wide's unturned size again.
        press(picker, R.id.iv_btn_reset);
        Bitmap back = done(picker)[0];
        assertEquals(39, back.getWidth(), 2);
        assertEquals(59, back.getHeight(), 2);
    }

    @Test
    public void zoomedOrMovedPhotoComesBackAsThePartTheFrameShowed() throws Exception {
        PhotoPickerActivity picker = open(3);
        tap(picker, 1);
        tap(picker, 2);
        // The fitted scale of the square, the last pick, before any zoom.
        float fit = values(zoom(picker).getImageMatrix())[Matrix.MSCALE_X];
        pinchOut(picker);
        Matrix zoomed = new Matrix(zoom(picker).getImageMatrix());
        assertEquals(2 * fit, values(zoomed)[Matrix.MSCALE_X], 0.01f);

        // The drag goes to wide; switching back afterwards shows whether the square kept its own
        // zoom.
        show(picker, 0);
        drag(picker, 400);
        show(picker, 1);
        // Matrix equality compares all nine values, so the square's zoom survived showing another
        // photo.
        assertTrue(zoomed.equals(zoom(picker).getImageMatrix()));

        Bitmap[] images = done(picker);
        assertEquals(39, images[0].getWidth(), 2);
        // Pixels near both edges of the 39 px crop are red, so the 400 px drag pushed the frame
        // onto the red left half of wide.
        for (int x : new int[]{2, 36}) {
            assertTrue(Color.red(images[0].getPixel(x, 30)) > 200 && Color.blue(images[0].getPixel(x, 30)) < 60);
        }
        // At twice the zoom the square's crop is half of 52x78 on each side.
        assertEquals(26, images[1].getWidth(), 2);
        assertEquals(39, images[1].getHeight(), 2);
    }

    @Test
    public void removingAPhotoBeforeTheShownOneKeepsItTurnable() throws Exception {
        Media.add("tall.jpg", 60, 100);
        PhotoPickerActivity picker = open(3);
        tap(picker, 1);
        // tall is position 1 and square position 3 once tall is added.
        tap(picker, 3);
        remove(picker, 0);
        // Removing tall, which was before it, leaves the square shown.
        assertEquals("80x80", shown(picker));
        press(picker, R.id.iv_btn_rotate_r);
        Bitmap turned = done(picker)[0];
        assertEquals(52, turned.getWidth(), 2);
        // A right turn moves the square's red left half to the top and its blue right half to the
        // bottom.
        assertTrue(Color.red(turned.getPixel(26, 5)) > 200 && Color.blue(turned.getPixel(26, 72)) > 200);
    }

    @Test
    public void removingTheShownPhotoAfterADragShowsTheOtherOne() throws Exception {
        Media.add("tall.jpg", 60, 100);
        PhotoPickerActivity picker = open(3);
        // Tall is picked last, so it is the one shown when it is removed after the drag.
        tap(picker, 2);
        tap(picker, 1);
        dragFirstOverSecond(picker);
        remove(picker, 0);
        // After the drag tall is first in the strip; removing it leaves wide shown.
        assertEquals("96x60", shown(picker));
        Bitmap[] images = done(picker);
        assertEquals(1, images.length);
        assertEquals(39, images[0].getWidth(), 2);
    }

    @Test
    public void replacedSinglePickIsFittedAsItself() throws Exception {
        Media.add("tall.jpg", 60, 100);
        PhotoPickerActivity picker = open(1);
        tap(picker, 1);
        tap(picker, 3);
        // Square replaces tall, and the shown image and the crop are the square's own, not tall's.
        assertEquals("80x80", shown(picker));
        Bitmap image = done(picker)[0];
        assertEquals(52, image.getWidth(), 2);
        assertEquals(78, image.getHeight(), 2);
    }

    @Test
    public void turningAPhotoAgainAfterTurningAnotherTurnsItOnce() throws Exception {
        PhotoPickerActivity picker = open(3);
        tap(picker, 1);
        press(picker, R.id.iv_btn_rotate_r);
        tap(picker, 2);
        press(picker, R.id.iv_btn_rotate_r);
        show(picker, 0);
        // Wide keeps the turn it had before the square was turned.
        assertEquals("60x96", shown(picker));
        press(picker, R.id.iv_btn_rotate_r);
        // The next right turn goes one step from the kept turn, giving 180 degrees and the
        // unturned outline.
        assertEquals("96x60", shown(picker));
        press(picker, R.id.iv_btn_rotate_l);
        assertEquals("60x96", shown(picker));
        Bitmap turned = done(picker)[0];
        assertEquals(59, turned.getWidth(), 2);
        assertEquals(88, turned.getHeight(), 2);
    }

    @Test
    public void leavingAfterTurningPhotosShownAgainDoesNotThrow() throws Exception {
        PhotoPickerActivity picker = open(3);
        tap(picker, 1);
        tap(picker, 2);
        show(picker, 0);
        press(picker, R.id.iv_btn_rotate_r);
        show(picker, 1);
        press(picker, R.id.iv_btn_rotate_r);
        picker.findViewById(R.id.tv_back).performClick();
        opened.pause().stop().destroy();

        picker = open(3);
        tap(picker, 1);
        // Turns from the closed picker do not carry over, so wide opens unturned.
        assertEquals("96x60", shown(picker));
        press(picker, R.id.iv_btn_rotate_r);
        assertEquals("60x96", shown(picker));
    }

    @Test
    public void portraitNarrowerThanTheFrameSettlesAfterATouch() throws Exception {
        Media.add("portrait.jpg", 600, 892);
        PhotoPickerActivity picker = open(3);
        tap(picker, 1);
        touch(zoom(picker), MotionEvent.ACTION_DOWN, new float[]{100, 50});
        touch(zoom(picker), MotionEvent.ACTION_UP, new float[]{100, 50});
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // At most 100 frames, so an animation that never ends fails the assertion instead of
        // hanging.
        for (int frame = 0; frame < 100 && zoom(picker).isPlay(); frame++) {
            zoom(picker).draw(canvas);
        }
        assertFalse(zoom(picker).isPlay());
    }

    @Test
    public void nothingPickedWarnsAndBackCancels() throws Exception {
        PhotoPickerActivity picker = open(3);
        // Done with nothing picked only shows a toast and keeps the picker open.
        picker.findViewById(R.id.done_button).performClick();
        App.idle();
        assertEquals("하나 이상의 이미지를 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        picker.findViewById(R.id.tv_back).performClick();
        // Back answers RESULT_CANCELED and finishes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }
}
