/*
 * Shows the images picked for sending as a row of square thumbnails and tracks which one is
 * selected. The list belongs to the caller, which adds and removes entries; the adapter only reads
 * it and reports taps through ImagePreviewListener. select is the single place the selection
 * changes, and it redraws only the old and new rows so the frame moves without a full refresh.
 */
package com.lordera.agent.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lordera.agent.R;
import com.lordera.agent.data.model.image.ImageToSend;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.image.ImageManager;

import java.util.List;

/**
 * Thumbnail strip under the image pager. Tapping a thumbnail selects it (framed in the primary
 * colour, with a remove button); the trailing "add image" entry opens the picker.
 */
public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.PreviewViewHolder> {

    /**
     * Path value that marks an entry as the add button rather than an image; bind compares each
     * item's path with it.
     */
    private static final String ADD_IMAGE = "add image";
    /**
     * Thumbnails per screen width.
     */
    private static final int PER_ROW = 6;

    private final Context context;
    private final ImagePreviewListener listener;
    private final List<ImageToSend> dataList;
    private final int sourceRequestCode;
    private final int itemSize;
    /**
     * Starts on the first row. It may point at the add entry or past the end of the list, in which
     * case no thumbnail shows the frame.
     */
    private int selectedPosition = 0;

    public ImagePreviewAdapter(Context context, ImagePreviewListener listener, List<ImageToSend> dataList,
                               int sourceRequestCode, int screenWidth) {
        this.context = context;
        this.listener = listener;
        this.dataList = dataList;
        this.sourceRequestCode = sourceRequestCode;
        // Uses integer division, so a 1080 px screen gives 180 px thumbnails and any remainder is
        // left unused.
        this.itemSize = screenWidth / PER_ROW;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Selects position, for example when the pager turns to it.
     */
    public void clearSelected(int position) {
        select(position);
    }

    /**
     * Selects position and clears the mark of every other thumbnail.
     */
    public void clearOtherSelected(int position) {
        // Has the same effect as clearSelected: select itself unmarks the previous row, since only
        // one position is stored.
        select(position);
    }

    private void select(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        // Both indices are range-checked, so a stale selection after the list shrank, or a -1
        // position, never notifies a row that does not exist.
        if (previous >= 0 && previous < getItemCount()) notifyItemChanged(previous);
        if (position >= 0 && position < getItemCount()) notifyItemChanged(position);
    }

    @NonNull
    @Override
    public PreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_preview, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Forces each cell to be a square of itemSize, whatever size the layout file gives it.
        params.width = itemSize;
        params.height = itemSize;
        view.setLayoutParams(params);
        return new PreviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewViewHolder holder, int position) {
        holder.bind(dataList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class PreviewViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivPreview;
        private final ImageView ivAdd;
        private final ImageView ivDelete;

        PreviewViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPreview = itemView.findViewById(R.id.iv_preview);
            ivAdd = itemView.findViewById(R.id.iv_add_image);
            ivDelete = itemView.findViewById(R.id.iv_delete_image);
        }

        void bind(ImageToSend item, int position) {
            boolean isAdd = ADD_IMAGE.equals(item.getPath());
            // The add entry never shows the frame or the delete button, even when selectedPosition
            // lands on it.
            boolean isSelected = !isAdd && position == selectedPosition;
            ivAdd.setVisibility(isAdd ? View.VISIBLE : View.GONE);
            ivPreview.setVisibility(isAdd ? View.GONE : View.VISIBLE);
            ivDelete.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            itemView.setBackgroundColor(isSelected
                    ? ContextCompat.getColor(context, R.color.colorPrimary) : 0);

            if (isAdd) {
                itemView.setOnClickListener(v -> listener.onAddImage());
                // Returning here sets no listeners on the image view or the delete button, but
                // both are hidden for this entry.
                return;
            }
            // Like the pager, sourceRequestCode 3 shows the file directly instead of through Glide.
            if (sourceRequestCode == MultichannelFileUtils.TAKE_PICTURE_REQUEST) {
                ivPreview.setImageURI(Uri.parse("file://" + item.getPath()));
            } else {
                ImageManager.load(context, "file://" + item.getPath()).centerCrop().into(ivPreview);
            }
            itemView.setOnClickListener(v -> {
                // Reads the position when tapped, because rows shift after deletions without being
                // rebound, so the bound position can be stale. NO_POSITION means the row is being
                // removed.
                int current = getAbsoluteAdapterPosition();
                if (current == RecyclerView.NO_POSITION) return;
                select(current);
                listener.onImagePreviewClick(current);
            });
            ivDelete.setOnClickListener(v -> {
                int current = getAbsoluteAdapterPosition();
                // The adapter does not remove the item itself; the listener must remove it from
                // dataList and notify the adapter.
                if (current != RecyclerView.NO_POSITION) listener.onItemDelete(current);
            });
        }
    }

    public interface ImagePreviewListener {
        void onAddImage();

        void onImagePreviewClick(int position);

        void onItemDelete(int position);
    }
}
