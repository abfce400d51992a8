// Stand-in for MediaPipe tasks-vision, which is not served here.
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

/**
 * Segments an image into background and subject with no model: the background colour is taken from
 * the border pixels, and a pixel's background confidence is 1 / (1 + (d / RAMP)^2), where d is its
 * RGB distance from that colour. It is 1 on the background and falls smoothly towards 0 (never
 * reaching it) as the colour moves away, so a subject on a plain background reads as the person.
 * Only the background mask (index 0) is produced.
 */
public class ImageSegmenter {
    /** Colour distance at which the background confidence is 0.5. */
    private static final double RAMP = 32.0;

    public static ImageSegmenter createFromOptions(Context context, ImageSegmenterOptions options) {
        return new ImageSegmenter();
    }

    public ImageSegmenterResult segment(MPImage image) {
        Bitmap bitmap = image.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Background colour: the per-channel median of the border pixels, so a subject that
        // touches the edge (shoulders at the bottom) does not shift it.
        int[][] border = new int[3][2 * (width + height)];
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    int p = pixels[y * width + x];
                    border[0][count] = (p >> 16) & 0xFF;
                    border[1][count] = (p >> 8) & 0xFF;
                    border[2][count++] = p & 0xFF;
                }
            }
        }
        double[] bg = new double[3];
        for (int c = 0; c < 3; c++) {
            Arrays.sort(border[c], 0, count);
            bg[c] = border[c][count / 2];
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder());
        FloatBuffer mask = buffer.asFloatBuffer();
        for (int p : pixels) {
            double dr = ((p >> 16) & 0xFF) - bg[0];
            double dg = ((p >> 8) & 0xFF) - bg[1];
            double db = (p & 0xFF) - bg[2];
            double scaled = (dr * dr + dg * dg + db * db) / (RAMP * RAMP);
            mask.put((float) (1.0 / (1.0 + scaled)));
        }
        return new ImageSegmenterResult(
                Optional.of(Collections.singletonList(new MPImage(buffer, width, height))));
    }

    /** Nothing native to release in the stand-in. */
    public void close() {
    }

    public static final class ImageSegmenterOptions {
        public static Builder builder() {
            return new Builder();
        }

        /** The settings are accepted and not used: the stand-in always gives the confidence mask. */
        public static final class Builder {
            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public Builder setOutputCategoryMask(boolean outputCategoryMask) {
                return this;
            }

            public Builder setOutputConfidenceMasks(boolean outputConfidenceMasks) {
                return this;
            }

            public ImageSegmenterOptions build() {
                return new ImageSegmenterOptions();
            }
        }
    }
}
