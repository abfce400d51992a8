/*
 * Feeds a RecyclerView with background choices, drawing each row's preview according to the item's
 * kind and passing taps to a callback. The adapter keeps the caller's list by reference, so the
 * rows mirror that list. addBackground both changes the list and notifies the view, but other
 * changes the caller makes need their own notify calls. Selection is not tracked here; it is read
 * from each item whenever a row is bound.
 */
package com.pritelix.relens.ui.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pritelix.relens.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 背景列表适配器
 */
public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.ViewHolder> {

    /**
     * Shared with the caller, not copied; the order of the list is the display order.
     */
    private final List<BackgroundItem> backgrounds;
    /**
     * May be null, in which case taps do nothing.
     */
    private final OnBackgroundClickListener listener;

    public interface OnBackgroundClickListener {
        void onBackgroundClick(BackgroundItem background);
    }

    public BackgroundAdapter(List<BackgroundItem> backgrounds, OnBackgroundClickListener listener) {
        this.backgrounds = backgrounds;
        this.listener = listener;
    }

    /**
     * 添加背景项
     */
    public void addBackground(BackgroundItem background) {
        // Keeps whatever item is currently last at the end: with four items, the new one goes to
        // index 3 and the old last item moves to 4. On an empty list, max() clamps the index to 0
        // instead of -1.
        int position = Math.max(0, backgrounds.size() - 1);  // 在最后一项之前插入
        backgrounds.add(position, background);
        // Notifies only the one inserted position; without this call the view would not show the
        // new row.
        notifyItemInserted(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_background, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position comes from the RecyclerView and must fall within the list's current size.
        BackgroundItem background = backgrounds.get(position);
        Context context = holder.itemView.getContext();
        // A reused row may still be loading a local picture; that load must not land on this item.
        Glide.with(context).clear(holder.imageView);

        // 设置预览
        if (background.isTransparent()) {
            // 透明背景 - 显示棋盘格
            holder.imageView.setBackgroundColor(Color.parseColor("#F5F5F5"));
            
            // 绘制棋盘格
            Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.parseColor("#F5F5F5"));
            
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#E0E0E0"));
            
            // Each 16px cell gets an 8px grey square in its top-left and bottom-right corners, so
            // the 60px tile shows an 8px checkerboard; x and y step through 0, 16, 32 and 48.
            int cellSize = 16;
            for (int y = 0; y < 60; y += cellSize) {
                for (int x = 0; x < 60; x += cellSize) {
                    canvas.drawRect(x, y, x + cellSize / 2, y + cellSize / 2, paint);
                    // Checks the offset square's start against the 60px edge; the largest start
                    // here is 48 + 8 = 56, so that square is still drawn and clipped by the
                    // bitmap.
                    if (x + cellSize / 2 < 60 && y + cellSize / 2 < 60) {
                        canvas.drawRect(x + cellSize / 2, y + cellSize / 2, x + cellSize, y + cellSize, paint);
                    }
                }
            }
            
            // A new bitmap is created on every bind of a transparent row.
            holder.imageView.setImageBitmap(bitmap);
            holder.textView.setVisibility(View.GONE);
        } else if (background.isColor()) {
            // 纯色背景
            holder.imageView.setBackgroundColor(background.getColor());
            // Clears any image left from an earlier bind, so only the colour shows.
            holder.imageView.setImageDrawable(null);
            holder.textView.setVisibility(View.GONE);
        } else if (background.isLocal()) {
            // 本地图片
            Glide.with(context)
                    .load(background.getUri())
                    .centerCrop()
                    .into(holder.imageView);
            holder.textView.setVisibility(View.GONE);
        } else if (background.isGallery()) {
            // 从相册选择
            holder.imageView.setImageResource(R.drawable.ic_add_photo);
            holder.imageView.setBackgroundColor(Color.parseColor("#E3F2FD"));
            holder.textView.setVisibility(View.GONE);
        }

        // 设置选中状态
        holder.itemView.setSelected(background.isSelected());

        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures this bind's item and is replaced on each bind, so a reused row
            // reports the item it currently shows.
            if (listener != null) {
                listener.onBackgroundClick(background);
            }
        });
    }

    @Override
    public int getItemCount() {
        return backgrounds.size();
    }

    /**
     * Looks up the preview and label views once, when a row is inflated, so binds don't search the
     * layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageBackground);
            textView = itemView.findViewById(R.id.textBackgroundName);
        }
    }
}
