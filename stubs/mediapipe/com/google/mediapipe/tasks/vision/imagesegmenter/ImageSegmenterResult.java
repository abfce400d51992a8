// Stand-in for MediaPipe tasks-vision, which is not served here.
package com.google.mediapipe.tasks.vision.imagesegmenter;

import com.google.mediapipe.framework.image.MPImage;

import java.util.List;
import java.util.Optional;

/** The result of {@link ImageSegmenter#segment}. */
public class ImageSegmenterResult {
    private final Optional<List<MPImage>> confidenceMasks;

    ImageSegmenterResult(Optional<List<MPImage>> confidenceMasks) {
        this.confidenceMasks = confidenceMasks;
    }

    /** One mask per category; index 0 is the background confidence. */
    public Optional<List<MPImage>> confidenceMasks() {
        return confidenceMasks;
    }
}
