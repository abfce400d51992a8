// Stand-in for MediaPipe tasks-vision, which is not served here.
package com.google.mediapipe.tasks.core;

/** Base options of a task. The stand-in needs no model file: the asset path is not read. */
public final class BaseOptions {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setModelAssetPath(String modelAssetPath) {
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions();
        }
    }
}
