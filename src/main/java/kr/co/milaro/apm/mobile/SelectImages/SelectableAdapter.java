package kr.co.milaro.apm.mobile.SelectImages;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that keeps the picked photos in order of picking. The list may be shared: the
 * picker's grid and its strip hold the same one.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public List<Photo> selectedPhotos = new ArrayList<>();

    public List<Photo> getSelectedPhotos() {
        return selectedPhotos;
    }

    public boolean isSelected(Photo photo) {
        return selectedPhotos.contains(photo);
    }

    public void toggleSelection(Photo photo) {
        if (!selectedPhotos.remove(photo)) {
            selectedPhotos.add(photo);
        }
    }
}
