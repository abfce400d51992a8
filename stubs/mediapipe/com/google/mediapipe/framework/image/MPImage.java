// Stand-in for MediaPipe tasks-vision, which is not served here.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** An image: either a bitmap (input) or a float32 mask (segmenter output). */
public class MPImage {
    private final Bitmap bitmap;
    private final ByteBuffer buffer;
    private final int width;
    private final int height;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.buffer = null;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    /** A mask of width*height float32 values in native order (used by the stand-in segmenter). */
    public MPImage(ByteBuffer buffer, int width, int height) {
        this.bitmap = null;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The input bitmap, null for a mask (used by the stand-in segmenter). */
    public Bitmap getBitmap() {
        return bitmap;
    }

    ByteBuffer getBuffer() {
        return buffer;
    }
}
