// Stand-in for MediaPipe tasks-vision, which is not served here.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads the pixel data of a mask {@link MPImage}. */
public final class ByteBufferExtractor {
    /** The mask's float32 values in native order, read-only, positioned at 0. */
    public static ByteBuffer extract(MPImage image) {
        // A new view starts big-endian, so set the order again.
        return image.getBuffer().asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }
}
