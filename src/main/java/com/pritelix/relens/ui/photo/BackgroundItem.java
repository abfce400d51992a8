/*
 * Describes one background choice as one of four kinds, fixed at creation by a factory method
 * because the constructor is private. Only the fields for that kind are filled: a colour for
 * colour items and a Uri for local images. The selection flag is the only state that changes after
 * creation.
 */
package com.pritelix.relens.ui.photo;

import android.net.Uri;

/**
 * 背景项数据模型
 */
public class BackgroundItem {

    /**
     * Exactly one of the is* checks matches, since type only ever holds one of these four values.
     */
    private static final int TYPE_TRANSPARENT = 0;
    private static final int TYPE_COLOR = 1;
    private static final int TYPE_LOCAL = 2;
    private static final int TYPE_GALLERY = 3;

    private int type;
    private String description;
    /**
     * Stays 0 unless the item came from createColor.
     */
    private int color;
    /**
     * Null unless the item came from createLocal.
     */
    private Uri uri;
    /**
     * Starts false; the adapter reads it when binding to mark the row as selected.
     */
    private boolean selected;

    private BackgroundItem(int type, String description) {
        this.type = type;
        this.description = description;
    }

    public static BackgroundItem createTransparent() {
        return new BackgroundItem(TYPE_TRANSPARENT, "透明");
    }

    /**
     * Only colour items take their description from the caller; the other factories use fixed
     * labels.
     */
    public static BackgroundItem createColor(int color, String description) {
        BackgroundItem item = new BackgroundItem(TYPE_COLOR, description);
        item.color = color;
        return item;
    }

    public static BackgroundItem createLocal(Uri uri) {
        BackgroundItem item = new BackgroundItem(TYPE_LOCAL, "本地图片");
        item.uri = uri;
        return item;
    }

    public static BackgroundItem createGallery() {
        return new BackgroundItem(TYPE_GALLERY, "从相册选择");
    }

    public boolean isTransparent() {
        return type == TYPE_TRANSPARENT;
    }

    public boolean isColor() {
        return type == TYPE_COLOR;
    }

    public boolean isLocal() {
        return type == TYPE_LOCAL;
    }

    public boolean isGallery() {
        return type == TYPE_GALLERY;
    }

    public String getDescription() {
        return description;
    }

    public int getColor() {
        return color;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
