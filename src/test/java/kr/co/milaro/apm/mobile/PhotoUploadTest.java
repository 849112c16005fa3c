/*
 * Tests the photo flow that starts when the page sends an image_upload_click JS call to
 * MainActivity under Robolectric. Depending on the request, the app asks for permissions, opens
 * the multi-select picker, opens the system gallery or shows a warning. Picked images return to
 * the page as base64 thumbnails through a javascript: call, and temp_image_save calls send the
 * picked files to the test server. Before each test, Media adds two device images. The helpers
 * openPicker, picker, tap and pick chain together so a test can go from the JS request to the
 * page's reply in one call.
 */
package kr.co.milaro.apm.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import kr.co.milaro.apm.mobile.SelectImages.PhotoMultiSelectListActivity;
import kr.co.milaro.mall.WebEngine;

/** Choosing photos, the picker screen, uploading them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    /**
     * Lacks its closing brace so each test can append fields such as small or size before closing
     * it; count 1 of total 4 leaves three free slots, and setImage, saveData and errorFun name the
     * page functions the app answers through.
     */
    private static final String CLICK = "{\"JS_METHOD\":\"image_upload_click\",\"count\":1,\"total\":4,"
            + "\"setImage\":\"GoodsModule.setImage\",\"saveData\":\"GoodsModule.saveData\",\"errorFun\":\"GoodsModule.error\"";
    private File first;
    private File second;

    @Before
    public void deviceImages() throws Exception {
        Media.register();
        // first is added before second; in the picker grid the camera tile sits at position 0,
        // second at position 1 and first at position 2, which the path assertions below depend on.
        first = Media.add("a.jpg", 60, 90);
        second = Media.add("b.jpg", 90, 60);
    }

    @After
    public void drain() throws InterruptedException {
        // JUnit runs this after every test, failed ones included, so App.drain always gets its
        // turn before the next test starts.
        App.drain();
    }

    /**
     * With these granted on the application, image_upload_click goes straight to the picker;
     * without them MainActivity first requests permissions, as the first test shows.
     */
    private static void grantPhotoPermissions(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The picker that image_upload_click opens. */
    private static ShadowActivity.IntentForResult openPicker(MainActivity main, String json) {
        grantPhotoPermissions(main);
        App.jscall(main, json);
        // Robolectric returns null here when the call started no activity for result, as in
        // fullListWarns.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * setup() takes the activity through create, start and resume, so its grid and buttons exist
     * before any tap.
     */
    private static PhotoMultiSelectListActivity picker(Intent intent) {
        return Robolectric.buildActivity(PhotoMultiSelectListActivity.class, intent).setup().get();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so only
     * positions shown on screen can be tapped; App.idle runs before callers read the label or a
     * toast.
     */
    static void tap(Activity picker, int position) {
        RecyclerView grid = picker.findViewById(R.id.photoPickerFragment);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        App.idle();
    }

    /**
     * The label reads "selected / limit", for example "2 / 2" once two of two allowed photos are
     * chosen.
     */
    private static String count(Activity picker) {
        return ((TextView) picker.findViewById(R.id.tv_select_count)).getText().toString();
    }

    /**
     * Picks the grid positions and hands the picker's answer to MainActivity, which shows their
     * thumbnails on the page; returns the paths.
     */
    private static String[] pick(MainActivity main, String json, int... positions) throws Exception {
        ShadowActivity.IntentForResult asked = openPicker(main, json);
        PhotoMultiSelectListActivity picker = picker(asked.intent);
        for (int position : positions) {
            tap(picker, position);
        }
        picker.findViewById(R.id.done_button).performClick();
        // The done click may finish the picker asynchronously, so the result code and intent are
        // read only once isFinishing is true.
        App.waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // Snapshot of the last loaded URL, so the wait below succeeds only on a new thumbnail call
        // and not on one left from an earlier pick.
        String before = App.loaded(main);
        // Hands the picker's answer back under the same request intent, as the system would.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, result);
        App.waitFor(() -> !App.loaded(main).equals(before) && App.loaded(main).contains("\"pathAndName\":\"data:image/jpg;base64,"));
        return result.getStringArrayExtra(MainActivity.LIST_PATH);
    }

    @Test
    public void chosenPhotosReachThePageAsThumbnails() throws Exception {
        MainActivity main = App.startWithPage();
        // Permissions are not granted yet, so the click only requests them with request code 7 and
        // starts no picker.
        App.jscall(main, CLICK + "}");
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        grantPhotoPermissions(main);
        // The shadow grants come first so that permission checks made inside the callback pass.
        main.onRequestPermissionsResult(7, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PhotoMultiSelectListActivity.class.getName(), intent.getComponent().getClassName());
        // MAX_COUNT is total minus count: 4 - 1 = 3 photos may still be chosen, while
        // FINAL_MAX_COUNT carries the total of 4.
        assertEquals(3, intent.getIntExtra("MAX_COUNT", 0));
        assertEquals(4, intent.getIntExtra("FINAL_MAX_COUNT", 0));

        // Tapping positions 1 then 2 picks second then first; each returned path carries a
        // "?index" suffix in pick order, ?0 and ?1.
        String[] paths = pick(main, CLICK + "}", 1, 2);
        assertTrue(paths[0].startsWith(second.getPath() + "?0"));
        assertTrue(paths[1].startsWith(first.getPath() + "?1"));
        // The reply goes to the setImage function named in the request.
        assertTrue(App.loaded(main).startsWith("javascript:GoodsModule.setImage([{"));
        assertTrue(App.loaded(main).contains("\"orgName\":\"" + paths[0] + "\", \"pathAndName\":\"data:image/jpg;base64,"));
        assertTrue(App.loaded(main).contains("\"orgName\":\"" + paths[1] + "\""));

        // This request names no setImage, and the reply goes to GoodsCreateModule.iosImageUpload.
        pick(main, "{\"JS_METHOD\":\"image_upload_click\",\"count\":0,\"total\":2}", 1);
        assertTrue(App.loaded(main).startsWith("javascript:GoodsCreateModule.iosImageUpload([{"));
    }

    @Test
    public void fullListWarns() throws Exception {
        MainActivity main = App.startWithPage();
        // count equals total, so there is no free slot: only a toast appears and no picker starts.
        App.jscall(main, "{\"JS_METHOD\":\"image_upload_click\",\"count\":4,\"total\":4}");
        assertEquals("등록 개수를 초과하였습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void profilePhotoPickedInTheGalleryReachesThePageAndIsUploaded() throws Exception {
        MainActivity main = App.startWithPage();
        // This request has no count or total and opens the system gallery with ACTION_PICK instead
        // of the multi-select picker.
        App.jscall(main, "{\"JS_METHOD\":\"image_upload_click\",\"setImage\":\"myInfoModule.singleImageUpload\","
                + "\"saveData\":\"myInfoModule.saveData\",\"small\":false}");
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        // The gallery answers with media id 2, which the app resolves to first's file path, as the
        // assertion below checks.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2)));
        App.waitFor(() -> App.loaded(main).startsWith("javascript:myInfoModule.singleImageUpload([{"));
        assertTrue(App.loaded(main).contains("\"orgName\":\"" + first.getPath() + "\", \"pathAndName\":\"data:image/jpg;base64,"));

        // The server's file count before the upload; the new file lands at this index.
        int stored = App.server.files.size();
        App.jscall(main, "{\"JS_METHOD\":\"temp_image_save\",\"imgData\":[\"" + first.getPath() + "\"]}");
        App.waitFor(() -> App.loaded(main).startsWith("javascript:myInfoModule.saveData([{"));
        // With small false, the uploaded file is byte for byte the device image.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(App.server.files.get(stored).toPath()));
    }

    /** The count label's part of the screen, as drawn. */
    private static Bitmap countOnScreen(Activity picker) {
        // Draws the whole window into a bitmap and crops the label's rectangle at its window
        // position, so the check covers the drawn pixels, not only the TextView text.
        View screen = picker.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        View label = picker.findViewById(R.id.tv_select_count);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        return Bitmap.createBitmap(drawn, at[0], at[1], label.getWidth(), label.getHeight());
    }

    @Test
    public void pickerKeepsToItsLimits() throws Exception {
        MainActivity main = App.startWithPage();
        // A third image makes four grid items: the camera tile plus three photos.
        Media.add("c.jpg", 50, 50);
        // count 2 of total 4 leaves a limit of 2.
        PhotoMultiSelectListActivity picker = picker(openPicker(main, "{\"JS_METHOD\":\"image_upload_click\",\"count\":2,\"total\":4}").intent);
        assertEquals(4, ((RecyclerView) picker.findViewById(R.id.photoPickerFragment)).getAdapter().getItemCount());
        tap(picker, 1);
        tap(picker, 2);
        // The third tap exceeds the limit of 2, so it brings the warning toast and the count stays
        // "2 / 2".
        tap(picker, 3);
        assertEquals("최대 2 개만 선택하실 수 있습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("2 / 2", count(picker));
        Bitmap shown = countOnScreen(picker);
        // Tapping a selected item again deselects it, which drops the count to "1 / 2".
        tap(picker, 1);
        assertEquals("1 / 2", count(picker));
        // The drawn label must differ, proving the label was redrawn and not only its text
        // changed.
        assertFalse(shown.sameAs(countOnScreen(picker)));

        picker = picker(openPicker(main, "{\"JS_METHOD\":\"image_upload_click\",\"count\":3,\"total\":4}").intent);
        tap(picker, 1);
        // count 3 of total 4 leaves one slot, so this tap is refused and only position 1, second,
        // is returned.
        tap(picker, 2);
        assertEquals("1 / 1", count(picker));
        picker.findViewById(R.id.done_button).performClick();
        App.waitFor(picker::isFinishing);
        assertTrue(shadowOf(picker).getResultIntent().getStringArrayExtra("LIST_PATH")[0].startsWith(second.getPath()));
    }

    @Test
    public void pickerWithoutAPickWarnsAndBackCancels() throws Exception {
        MainActivity main = App.startWithPage();
        PhotoMultiSelectListActivity picker = picker(openPicker(main, CLICK + "}").intent);
        // Done with nothing selected only warns, and the picker stays open.
        picker.findViewById(R.id.done_button).performClick();
        assertEquals("하나 이상의 이미지를 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        assertTrue(!picker.isFinishing());
        // Back finishes the picker with RESULT_CANCELED and no paths.
        picker.findViewById(R.id.tv_back).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void cameraTileAddsTheTakenPhoto() throws Exception {
        MainActivity main = App.startWithPage();
        PhotoMultiSelectListActivity picker = picker(openPicker(main, CLICK + "}").intent);
        // Position 0 is the camera tile; it starts ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT uri
        // where the picker expects the photo.
        tap(picker, 0);
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output uri's path starts with "/external", which is stripped and resolved under
        // external storage; no camera app runs, so the test writes first's bytes to that file
        // before delivering RESULT_OK with no data.
        File taken = new File(Environment.getExternalStorageDirectory(),
                ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().replaceFirst("^/external", ""));
        Files.copy(first.toPath(), taken.toPath());
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The taken photo is selected without a tap, giving 1 of the 3 free slots.
        assertEquals("1 / 3", count(picker));
        picker.findViewById(R.id.done_button).performClick();
        App.waitFor(picker::isFinishing);
        assertTrue(shadowOf(picker).getResultIntent().getStringArrayExtra("LIST_PATH")[0].startsWith(taken.getPath()));
    }

    @Test
    public void savedPhotosAreUploadedAndTheirRecordsReachThePage() throws Exception {
        MainActivity main = App.startWithPage();
        String[] paths = pick(main, CLICK + ",\"small\":false}", 1, 2);
        int stored = App.server.files.size();
        // The third path was never returned by the picker, and only the two picked files reach the
        // server.
        App.jscall(main, "{\"JS_METHOD\":\"temp_image_save\",\"imgData\":[\"" + paths[0] + "\",\"" + paths[1] + "\",\"/sdcard/secret.jpg\"]}");
        App.waitFor(() -> App.loaded(main).startsWith("javascript:GoodsModule.saveData([{"));
        assertEquals(stored + 2, App.server.files.size());
        // paths[0] is second, so the first stored upload must hold second's bytes.
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(App.server.files.get(stored).toPath()));
        assertTrue(App.loaded(main).contains("\"orgName\":\"" + paths[0] + "\"}"));
        assertTrue(App.loaded(main).contains("\"path\":\"/files\""));
    }

    @Test
    public void smallUploadIsAResizedJpeg() throws Exception {
        MainActivity main = App.startWithPage();
        // small true with size 0.5, picking position 2, which is first.
        String[] paths = pick(main, CLICK + ",\"small\":true,\"size\":0.5}", 2);
        int stored = App.server.files.size();
        App.jscall(main, "{\"JS_METHOD\":\"temp_image_save\",\"imgData\":[\"" + paths[0] + "\"]}");
        App.waitFor(() -> App.loaded(main).startsWith("javascript:GoodsModule.saveData("));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, so width and height come back without decoding
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(App.server.files.get(stored).getPath(), options);
        assertEquals(60, options.outWidth);
        assertEquals(90, options.outHeight);
    }

    @Test
    public void refusedUploadReachesErrorFunOrIsRetriedWithTheNewSession() throws Exception {
        MainActivity main = App.startWithPage();
        String[] paths = pick(main, CLICK + ",\"small\":false}", 1);
        // A 10-byte server limit makes the upload be refused, and the page's errorFun receives
        // '413' along with appLoading('hide').
        App.server.maxFileBytes = 10;
        try {
            App.jscall(main, "{\"JS_METHOD\":\"temp_image_save\",\"imgData\":[\"" + paths[0] + "\"]}");
            App.waitFor(() -> App.loaded(main).startsWith("javascript:GoodsModule.error("));
            assertEquals("javascript:GoodsModule.error('413'); appLoading('hide')", App.loaded(main));
        } finally {
            // Restored in finally so later tests get the 20 MiB limit even when an assertion above
            // fails.
            App.server.maxFileBytes = 20 * 1024 * 1024;
        }

        // A large photo: the app must see the 403 though the server refuses before storing it.
        byte[] large = new byte[8 * 1024 * 1024];
        // Seeded with 1, so the 8 MiB content is the same on every run.
        new Random(1).nextBytes(large);
        // The picked path carries a "?index" suffix, so it is cut at '?' to reach the file itself.
        Files.write(new File(paths[0].substring(0, paths[0].indexOf('?'))).toPath(), large);
        // After sessions expire, the next upload no longer goes through on the old session.
        App.server.expireSessions();
        App.jscall(main, "{\"JS_METHOD\":\"temp_image_save\",\"imgData\":[\"" + paths[0] + "\"]}");
        // Once g_Runnable is set, loading the page again through WebEngine.load is followed by a
        // saveData reply, which the wait below requires.
        App.waitFor(() -> MainActivity.g_Runnable != null);
        WebEngine.load(App.webView(main));
        App.waitFor(() -> App.loaded(main).startsWith("javascript:GoodsModule.saveData("));
    }
}
