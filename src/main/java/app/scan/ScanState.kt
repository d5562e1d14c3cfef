package app.scan

// Stages of the two-sided scan, as the screen and ScanStateDelay move through them
enum class ScanState {
    SHOW_INTRO,
    SCANNING_FRONT,
    FRONT_DETECTED,
    FLIP_CARD,
    SCANNING_BACK,
    PROCESSING,
    SUCCESS,
    FRONT_SCAN,
    FRONT_CAPTURED,
    BACK_SCAN
}
