/*
 * Fills a four-column grid from the media store and serves as the grid fragment of the photo
 * pickers. onCreateView loads the image paths into the photos list, then gives that same list to a
 * PhotoGridAdapter. The camera callback goes to takePicture and the change callback goes to
 * onSelectionChanged, which subclasses override. A photo the camera returns is inserted at the
 * front of the list, picked directly and announced the same way. The adapter exists only after
 * onCreateView, and the accessor and setCuting rely on that.
 */
package kr.co.milaro.apm.mobile.SelectImages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.milaro.apm.mobile.R;

/**
 * The grid of PhotoMultiSelectListActivity: the device's images, newest first, from the media
 * store, and the camera tile, whose photo joins the picks.
 */
public class PhotoMultiFragment extends Fragment {
    /**
     * Package-visible so that other classes of the picker can recognise this request's result.
     */
    static final int REQUEST_CAMERA = 301;
    private static final int COLUMNS = 4;

    /**
     * The adapter keeps this same list, so additions here show up in the grid after a notify.
     */
    private final List<Photo> photos = new ArrayList<>();
    private PhotoGridAdapter photoGridAdapter;
    /**
     * The file the camera is asked to write. A new instance has it null, and then the camera
     * result is ignored.
     */
    private File cameraFile;

    public PhotoGridAdapter getPhotoGridAdapter() {
        return photoGridAdapter;
    }

    /**
     * While the picks are being handed back, taps on the grid are ignored.
     */
    public void setCuting(boolean cuting) {
        // Needs onCreateView to have run, since the adapter is created there.
        photoGridAdapter.cuting = cuting;
    }

    /**
     * Tells the activity that the picks changed.
     */
    void onSelectionChanged() {
        ((PhotoMultiSelectListActivity) getActivity()).displaySelectCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.util_fragment_photo, container, false);
        loadPhotos();
        // Cells fill the screen width exactly: a 1080-pixel screen gives 270-pixel cells.
        int cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        photoGridAdapter = new PhotoGridAdapter(getContext(), photos, cellSize, this::takePicture, this::onSelectionChanged);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        recyclerView.setAdapter(photoGridAdapter);
        return recyclerView;
    }

    private void loadPhotos() {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        // Sorted newest first. The cursor is closed by try-with-resources, and a null cursor adds
        // nothing.
        try (Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Index 1 is DATA in the projection above, the file path.
                String path = cursor.getString(1);
                // Rows with no path, or whose file no longer exists, are skipped.
                if (path != null && new File(path).isFile()) {
                    photos.add(new Photo(path));
                }
            }
        }
    }

    private void takePicture() {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The name carries the time to the second, so two shots in the same second get the same
        // name.
        cameraFile = new File(dir, "APM_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        // The authority must match the FileProvider declared for the app, or this call throws.
        Uri uri = FileProvider.getUriForFile(requireContext(), "kr.co.milaro.apm.mobile.fileprovider", cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-empty file shows that the camera really wrote the picture.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && cameraFile != null && cameraFile.length() > 0) {
            Photo photo = new Photo(cameraFile.getPath());
            // Put at the front to match the newest-first order. toggleSelection picks the photo
            // without asking the check listener.
            photos.add(0, photo);
            photoGridAdapter.toggleSelection(photo);
            photoGridAdapter.notifyDataSetChanged();
            onSelectionChanged();
        }
    }
}
