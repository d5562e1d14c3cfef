package app.card;

/**
 * Why face detection gave no result at all (an image without faces is a result, not a failure).
 */
public enum FaceDetectionFailure {
    DETECTION_FAILED
}
