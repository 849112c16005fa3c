/*
 * Shows the selected photos as a horizontal strip with one footer cell after them, sizing every
 * cell from the height given to the constructor. Photos load through Glide from content URIs, and
 * the cell at current is drawn selected. Taps, long presses and the remove control report to
 * OnItemClickListener with either an index or the codes -1, -2 and -3, and a long press also
 * starts a drag through ItemDragListener. The drag and swipe callbacks reorder or remove entries
 * in the list passed in, keeping current and the activity's oldPosition on the same photo.
 */
package kr.co.milaro.apm.mobile.SelectImages;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import kr.co.milaro.apm.mobile.R;

public class PhotoGridHorizonAdapter extends SelectableAdapter<RecyclerView.ViewHolder> implements ItemActionListener {
    public static final int ITEM_TYPE_PHOTO = 101;
    public static final int ITEM_TYPE_FOOTER = 102;
    private OnItemClickListener onItemClickListener = null;
    private Context mContext;
    private boolean hasCamera = true;
    /**
     * Cell size in pixels. Only the five-argument constructor sets it, so with the other
     * constructor it stays 0.
     */
    public int height;
    private boolean mIsCheckBoxOnly = false;
    private LayoutInflater inflater;
    private ItemDragListener listener;
    /**
     * Index of the photo drawn as selected; -1 marks none.
     */
    private int current = -1;

    /**
     * Leaves listener null and height 0.
     */
    public PhotoGridHorizonAdapter(Context context, List<Photo> photos, boolean isCheckBoxOnly) {
        this.selectedPhotos = photos;
        mContext = context;
        mIsCheckBoxOnly = isCheckBoxOnly;
        inflater = LayoutInflater.from(context);
    }

    public PhotoGridHorizonAdapter(Context context, ItemDragListener listener, List<Photo> photos, boolean isCheckBoxOnly, int height) {
        this.listener = listener;
        this.selectedPhotos = photos;
        mContext = context;
        mIsCheckBoxOnly = isCheckBoxOnly;
        this.height = height;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The last slot after all selected photos is the footer
        return (getSelectedPhotos().size() == position) ? ITEM_TYPE_FOOTER : ITEM_TYPE_PHOTO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_FOOTER) {
            View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.util_item_horizon_photo_footer, parent, false);
            ViewGroup.LayoutParams layoutParams = footer.getLayoutParams();
            // The multiplication runs before the integer division, so a height of 205 gives 1845 /
            // 10 = 184 rather than 205 / 10 * 9 = 180.
            layoutParams.height = height * 9 / 10;
            // With height 200 the footer is 180 tall and 40 wide, while a photo cell is 180 by
            // 160.
            layoutParams.width = height / 5;
            footer.setLayoutParams(layoutParams);
            return new FooterViewHolder(footer);
        }
        View itemView = inflater.inflate(R.layout.util_item_horizon_photo, parent, false);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = height * 9 / 10;
        layoutParams.width = height * 4 / 5;
        itemView.setLayoutParams(layoutParams);
        return new PhotoViewHolder(itemView, listener, height);
    }

    public void setCurrent(int current) {
        this.current = current;
        // Rebinds every cell so that the old and new current photos both update their selected
        // state.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final List<Photo> photos = getSelectedPhotos();
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        } else {
            final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            final Photo photo = photos.get(position);
            // The authority has to match a FileProvider declared for the app, and the file has to
            // lie under one of its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            Uri photoURI = FileProvider.getUriForFile(mContext,
                    "kr.co.milaro.apm.mobile.fileprovider",
                    new File(photo.getPath()));
            Glide.with(mContext)
                    .load(photoURI)
                    .apply(new RequestOptions().placeholder(R.color.img_loding_placeholder)
                            .error(R.color.image_loading_error_color)
                            .centerInside()).into(photoHolder.ivPhoto);
            Log.e("pyw", "current  " + current + " == position" + position);
            // The selected state only changes the view's drawable state, so any highlight comes
            // from the image's resources.
            photoHolder.ivPhoto.setSelected(current == position);

            photoHolder.ivPhoto.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // -3 tells the listener a drag is starting rather than an item being chosen.
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(null, -3, false);
                    }
                    PhotoGridHorizonAdapter.this.listener.onStartDrag(photoHolder);
                    // Returning false leaves the long press unconsumed, so the view may still
                    // deliver its click afterwards.
                    return false;
                }
            });
            photoHolder.ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The index is looked up at click time because the bound position goes
                        // stale once items move.
                        onItemClickListener.onClick(v, photos.indexOf(photo), false);
                    }
                }
            });
            photoHolder.tvClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isNew = false;
                    // The photo's place now: position is stale after a drag or a removal in front of it.
                    int removed = photos.indexOf(photo);
                    // isNew is true when the removed photo is the current one. The listener then
                    // gets -1 instead of -2; the long-click path sends -3. A photo removed in
                    // front of the current one moves it, and the activity's oldPosition, back by one.
                    if (PhotoGridHorizonAdapter.this.current == removed) {
                        isNew = true;
                    } else if (PhotoGridHorizonAdapter.this.current > removed) {
                        ((PhotoPickerActivity) mContext).oldPosition = --PhotoGridHorizonAdapter.this.current;
                    }
                    // The tag carries the photo's temporary path to the listener, which only gets
                    // the view.
                    v.setTag(photo.tempPath);
                    PhotoGridHorizonAdapter.this.toggleSelection(photo);
                    // The index was taken before toggleSelection, so it still points at the slot
                    // the photo held.
                    notifyItemRemoved(removed);
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(v, isNew ? -1 : -2, false);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, which always sits at index selectedPhotos.size().
        return selectedPhotos.size() + 1;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        final List<Photo> photos = getSelectedPhotos();
        // The size check keeps the footer slot out of reordering: with 3 photos, a drop at
        // position 3 is ignored.
        if (fromPosition != toPosition && photos.size() > toPosition) {
            // Remove-then-insert shifts the items in between by one instead of swapping the two
            // ends.
            photos.add(toPosition, photos.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            // The context must be a PhotoPickerActivity or this cast fails. Its oldPosition
            // follows the photo it pointed at, and it is only adjusted when it equals one of the
            // two swapped positions. The current photo of the strip follows it.
            PhotoPickerActivity activity = (PhotoPickerActivity) mContext;
            if (activity.oldPosition == fromPosition) {
                activity.oldPosition = toPosition;
            } else if (activity.oldPosition == toPosition) {
                activity.oldPosition = fromPosition;
            }
            current = activity.oldPosition;
        }
    }

    @Override
    public void onItemSwiped(int position) {
        Log.e("pyw", "onItemSwiped " + position);
        final List<Photo> photos = getSelectedPhotos();
        // A swipe that reaches the footer slot, or lands past the end, is ignored.
        if (photos.size() <= position) return;
        photos.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Holds the footer cell; onBindViewHolder binds nothing to it.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps the image view and the remove control of one photo cell.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPhoto;
        private TextView tvClick;

        public PhotoViewHolder(View itemView, ItemDragListener listener, int height) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.iv_photo);
            tvClick = itemView.findViewById(R.id.tv_click);
            // With height 200 the image is a 160-pixel square with 20-pixel top and left margins.
            int size = (int) (height * 0.8f);
            int margin = (int) (height * 0.1f);
            // The cast requires the image's parent in the layout to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivPhoto.getLayoutParams();
            layoutParams.setMargins(margin, margin, 0, 0);
            layoutParams.height = size;
            layoutParams.width = size;
            ivPhoto.setLayoutParams(layoutParams);
        }
    }
}
