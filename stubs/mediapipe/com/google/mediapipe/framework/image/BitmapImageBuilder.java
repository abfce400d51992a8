// Stand-in for MediaPipe tasks-vision, which is not served here.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** Wraps a bitmap as an {@link MPImage}. */
public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public MPImage build() {
        return new MPImage(bitmap);
    }
}
