package app.card

import android.graphics.Bitmap

// Face detection data: number of faces and their portrait crops
data class FaceDetectionResult(
    val faceCount: Int,
    val facePortraits: ArrayList<Bitmap?>
) {
    /**
     * Prints as "Result(...)"; each portrait appears through Bitmap's own toString.
     */
    override fun toString(): String = "Result(faceCount=$faceCount, facePortraits=$facePortraits)"
}
