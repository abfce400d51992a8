// Stand-in for MediaPipe tasks-vision, which is not served here.
package com.google.mediapipe.tasks.vision.core;

/** How a vision task is run; the app uses single images only. */
public enum RunningMode {
    IMAGE
}
