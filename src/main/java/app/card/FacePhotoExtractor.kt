package app.card

import android.graphics.Bitmap
import facedetector.FaceDetector

/**
 * Finds the passport photo on the front image: the face detector crops each face it finds in the
 * CropConfig's aspect ratio, and PhotoExtractor reports the first one, or null.
 */
class FacePhotoExtractor {

    fun extractPhoto(bitmap: Bitmap, onPhoto: (Bitmap?) -> Unit) {
        val extractor = PhotoExtractor(onPhoto)
        val cropConfig = CropConfig(CropConfigBuilder().apply { enabled = true })
        FaceDetector(cropConfig, DebugFlags.enabled).detect(bitmap, extractor::handleResult, extractor::handleError)
    }
}
