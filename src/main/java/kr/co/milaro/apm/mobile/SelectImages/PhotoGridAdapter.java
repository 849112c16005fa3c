/*
 * Shows the device photos as square cells, with an optional camera tile that shifts every photo by
 * one position. Taps go through check, which asks the OnPhotoCheckListener first. A tap the
 * listener accepts toggles the photo in the inherited selectedPhotos list, redraws the grid and
 * runs onChanged. An accepted camera tap runs onCamera instead. Each bound cell reads its
 * selection number from the order of the photo in selectedPhotos.
 */
package kr.co.milaro.apm.mobile.SelectImages;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import kr.co.milaro.apm.mobile.R;

/**
 * The picker's grid: the camera tile first when shown, then the device's photos. A picked photo
 * shows its place in the selection, the first one "대표" while the main photo is being chosen.
 */
public class PhotoGridAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    /**
     * Arbitrary view type ids; they only need to differ.
     */
    private static final int ITEM_TYPE_CAMERA = 100;
    private static final int ITEM_TYPE_PHOTO = 101;

    private final Context context;
    private final List<Photo> photos;
    private final int cellSize;
    private final Runnable onCamera;
    private final Runnable onChanged;
    /**
     * While true, adapter position 0 is the camera tile and photo i sits at position i + 1.
     */
    private boolean showCamera = true;
    /**
     * Set while the main photo is being chosen; the first pick is then labelled instead of
     * numbered.
     */
    private boolean mainVisible = true;
    private OnPhotoCheckListener onPhotoCheckListener;
    /**
     * Set through PhotoMultiFragment.setCuting; while true, check refuses every tap.
     */
    boolean cuting = false;

    public PhotoGridAdapter(Context context, List<Photo> photos, int cellSize, Runnable onCamera, Runnable onChanged) {
        this.context = context;
        this.photos = photos;
        this.cellSize = cellSize;
        this.onCamera = onCamera;
        this.onChanged = onChanged;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        notifyDataSetChanged();
    }

    public void setMainVisible(boolean mainVisible) {
        this.mainVisible = mainVisible;
    }

    public void setOnPhotoCheckListener(OnPhotoCheckListener onPhotoCheckListener) {
        this.onPhotoCheckListener = onPhotoCheckListener;
    }

    /**
     * Asks the listener, then picks or drops the photo (position -1 and no photo: the camera).
     * Returns whether the tap was taken.
     */
    boolean check(int position, Photo photo) {
        // Whether the photo was already picked before this tap; the camera tile counts as not
        // picked.
        boolean isCheck = photo != null && isSelected(photo);
        // The listener sees the count before the toggle, so it can refuse a new pick when the
        // limit is already reached.
        if (cuting || (onPhotoCheckListener != null
                && !onPhotoCheckListener.OnItemCheck(position, photo, isCheck, selectedPhotos.size()))) {
            return false;
        }
        // A camera tap changes no selection; the caller runs onCamera when check returns true.
        if (photo != null) {
            toggleSelection(photo);
            // The whole grid is redrawn because dropping one pick renumbers all later picks. With
            // picks A, B and C, dropping A makes B the first pick and C the second.
            notifyDataSetChanged();
            onChanged.run();
        }
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return showCamera && position == 0 ? ITEM_TYPE_CAMERA : ITEM_TYPE_PHOTO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == ITEM_TYPE_CAMERA) {
            TextView camera = new TextView(context);
            camera.setGravity(Gravity.CENTER);
            camera.setText(R.string.button_camera);
            camera.setTextColor(context.getResources().getColor(R.color.apm_text));
            camera.setBackgroundResource(R.color.apm_main);
            view = camera;
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.util_item_photo, parent, false);
        }
        // Every cell is cellSize square, the camera tile included.
        view.setLayoutParams(new RecyclerView.LayoutParams(cellSize, cellSize));
        // ViewHolder is abstract, so an empty anonymous subclass is enough here.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM_TYPE_CAMERA) {
            holder.itemView.setOnClickListener(v -> {
                if (check(-1, null)) {
                    onCamera.run();
                }
            });
            return;
        }
        // The position is shifted back for the camera tile. With the camera shown, position 5 is
        // photos.get(4).
        final Photo photo = photos.get(showCamera ? position - 1 : position);
        Glide.with(context).load(new File(photo.getPath())).centerCrop()
                .placeholder(R.color.img_loding_placeholder).error(R.color.image_loading_error_color)
                .into((ImageView) holder.itemView.findViewById(R.id.iv_photo));
        TextView tvCheck = holder.itemView.findViewById(R.id.tv_check);
        // indexOf uses Photo.equals, which compares paths, so a different Photo object for the
        // same file also matches.
        int order = selectedPhotos.indexOf(photo);
        tvCheck.setVisibility(order < 0 ? View.GONE : View.VISIBLE);
        // Index 0 shows the main label while mainVisible is true. Any other index is shown
        // 1-based, so index 2 shows "3".
        tvCheck.setText(order == 0 && mainVisible ? context.getString(R.string.label_main_photo) : String.valueOf(order + 1));
        // The position is read at tap time because the bound position can be stale. It is the
        // adapter position, so it includes the camera offset.
        holder.itemView.setOnClickListener(v -> check(holder.getAdapterPosition(), photo));
    }

    @Override
    public int getItemCount() {
        // One extra item when the camera tile is shown.
        return photos.size() + (showCamera ? 1 : 0);
    }
}
