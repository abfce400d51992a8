/*
 * Shows PhotoItem thumbnails loaded with Glide and tracks selection on two levels: a flag on each
 * item, and a reference to the item selected last. A click toggles the clicked item and unselects
 * the previous one. It then redraws the affected rows and passes the clicked item to the listener.
 * clearSelection undoes the remembered selection and redraws everything.
 */
package com.pritelix.relens.ui.photo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritelix.relens.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 照片选择适配器
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    private final List<PhotoSelectionFragment.PhotoItem> photoList;
    private final OnPhotoClickListener listener;
    /**
     * Item selected by the last click, or null. Clicks and clearSelection keep its flag in step
     * with this field.
     */
    private PhotoSelectionFragment.PhotoItem selectedPhoto;

    public interface OnPhotoClickListener {
        void onPhotoClick(PhotoSelectionFragment.PhotoItem photo);
    }

    public PhotoAdapter(List<PhotoSelectionFragment.PhotoItem> photoList, OnPhotoClickListener listener) {
        this.photoList = photoList;
        this.listener = listener;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        PhotoSelectionFragment.PhotoItem photo = photoList.get(position);
        holder.bind(photo);
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    /**
     * 获取当前选中的照片
     * @return 选中的照片，如果没有选中则返回null
     */
    public PhotoSelectionFragment.PhotoItem getSelectedPhoto() {
        return selectedPhoto;
    }
    
    /**
     * 清除所有选择状态
     */
    public void clearSelection() {
        // Only the remembered item's flag is cleared; the full redraw then refreshes whichever row
        // shows it.
        if (selectedPhoto != null) {
            selectedPhoto.setSelected(false);
            selectedPhoto = null;
            notifyDataSetChanged();
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final View selectionOverlay;
        private final ImageView checkIcon;

        PhotoViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            selectionOverlay = itemView.findViewById(R.id.selectionOverlay);
            checkIcon = itemView.findViewById(R.id.checkIcon);

            itemView.setOnClickListener(view -> {
                // NO_POSITION comes back while the item is being removed or before layout has
                // finished, and such clicks are ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    PhotoSelectionFragment.PhotoItem clickedPhoto = photoList.get(position);
                    
                    // 如果点击的是已选中项，则取消选中
                    if (clickedPhoto.isSelected()) {
                        // 取消选中
                        clickedPhoto.setSelected(false);
                        selectedPhoto = null;
                        notifyItemChanged(position);
                    } else {
                        // 取消之前选中的项
                        if (selectedPhoto != null) {
                            selectedPhoto.setSelected(false);
                            // The old row is found with indexOf, so it redraws without its
                            // overlay.
                            notifyItemChanged(photoList.indexOf(selectedPhoto));
                        }
                        
                        // 选中当前项
                        clickedPhoto.setSelected(true);
                        selectedPhoto = clickedPhoto;
                        notifyItemChanged(position);
                    }
                    
                    // 通知外部
                    listener.onPhotoClick(clickedPhoto);
                }
            });
        }

        void bind(PhotoSelectionFragment.PhotoItem photo) {
            // 加载图片
            Glide.with(itemView.getContext())
                    .load(photo.getUri())
                    .centerCrop()
                    .into(imageView);

            // 设置选中状态
            boolean isSelected = photo.isSelected();
            // Both views are set on every bind because a recycled row may still show the previous
            // item's state.
            selectionOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            checkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
