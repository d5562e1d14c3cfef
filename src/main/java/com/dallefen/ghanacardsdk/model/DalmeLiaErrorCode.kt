package com.dallefen.ghanacardsdk.model

/**
 * Error code classification for [DalmeLiaError].
 */
public enum class DalmeLiaErrorCode {
    /** The provided API key is invalid. */
    INVALID_API_KEY,
    
    /** The provided API key has expired. */
    API_KEY_EXPIRED,

    /** The API key has exceeded its usage limit. */
    API_KEY_LIMIT_EXCEEDED,

    /** Network connectivity issue. */
    NETWORK_ERROR,

    /** The scanned document is not a Ghana Card. */
    NOT_GHANA_CARD,

    /** The front image is not a valid front side of a Ghana Card. */
    INVALID_FRONT_CARD,

    /** The back image is not a valid back side of a Ghana Card. */
    INVALID_BACK_CARD,

    /** Processing of the images failed. */
    PROCESSING_FAILED,

    /** Camera permission was denied. */
    CAMERA_PERMISSION_DENIED,

    /** The scan was cancelled before completing. */
    CANCELLED
}
