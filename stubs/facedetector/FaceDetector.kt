// STAND-IN for the on-device face detection engine behind the passport photo, which can't be had
// here. It hands the bitmap to OpenCV's frontal-face cascade (org.openpnp:opencv, cascade file from
// Debian's opencv-data) and builds FaceDetectionResult / FacePortrait crops from what it finds.
package facedetector

import android.graphics.Bitmap
import android.util.Log
import app.card.CropConfig
import app.card.FaceDetectionFailure
import app.card.FaceDetectionResult
import app.card.FacePortrait
import app.card.FacePose
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier
import kotlin.math.min
import kotlin.math.roundToInt

class FaceDetector(private val cropConfig: CropConfig, private val debug: Boolean = false) {

    fun detect(
        bitmap: Bitmap,
        onResult: (FaceDetectionResult) -> Unit,
        onFailure: (FaceDetectionFailure, String) -> Unit
    ) {
        val faces = try {
            findFaces(bitmap)
        } catch (e: Throwable) {
            onFailure(FaceDetectionFailure.DETECTION_FAILED, e.message ?: e.toString())
            return
        }
        val portraits = ArrayList(faces.map { portrait(bitmap, it) })
        val result = FaceDetectionResult(faces.size, portraits)
        if (debug) Log.d("FaceDetector", result.toString())
        onResult(result)
    }

    private fun findFaces(bitmap: Bitmap): List<Rect> {
        val cascade = cascade()
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val grayBytes = ByteArray(w * h) { i ->
            val p = pixels[i]
            (((p shr 16 and 0xff) * 299 + (p shr 8 and 0xff) * 587 + (p and 0xff) * 114) / 1000).toByte()
        }
        val gray = Mat(h, w, CvType.CV_8UC1)
        gray.put(0, 0, grayBytes)
        // Contrast evened tile by tile, so dark faces on a light card still stand out
        val even = Mat()
        Imgproc.createCLAHE(2.0, Size(8.0, 8.0)).apply(gray, even)
        val found = MatOfRect()
        val minSide = min(w, h) / 10.0
        cascade.detectMultiScale(even, found, 1.1, 5, 0, Size(minSide, minSide), Size())
        return found.toList().sortedByDescending { it.area() }
    }

    // The face crop, widened or heightened around its centre to the configured aspect ratio
    private fun portrait(bitmap: Bitmap, face: Rect): FacePortrait {
        var cropW = face.width
        var cropH = face.height
        if (cropConfig.enabled) {
            val ratio = cropConfig.aspectRatio
            cropH = (face.width * ratio.height.toDouble() / ratio.width).roundToInt()
            if (cropH > bitmap.height) {
                cropH = bitmap.height
                cropW = (cropH * ratio.width.toDouble() / ratio.height).roundToInt()
            }
        }
        val left = (face.x + face.width / 2 - cropW / 2).coerceIn(0, bitmap.width - cropW)
        val top = (face.y + face.height / 2 - cropH / 2).coerceIn(0, bitmap.height - cropH)
        val crop = Bitmap.createBitmap(bitmap, left, top, cropW, cropH)
        val sizePercent = 100f * face.width * face.height / (bitmap.width * bitmap.height)
        // A cascade finds where a face is, not its expression, eyes or pose: those stay unknown.
        return FacePortrait(
            crop, UNKNOWN_PROBABILITY, UNKNOWN_PROBABILITY, UNKNOWN_PROBABILITY, -1.0,
            sizePercent, FacePose(Float.NaN, Float.NaN, Float.NaN)
        )
    }

    companion object {
        const val UNKNOWN_PROBABILITY = -1f
        private const val CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"

        @Volatile
        private var classifier: CascadeClassifier? = null

        @Synchronized
        private fun cascade(): CascadeClassifier {
            classifier?.let { return it }
            nu.pattern.OpenCV.loadLocally()
            val loaded = CascadeClassifier(CASCADE)
            check(!loaded.empty()) { "Face cascade not found at $CASCADE" }
            classifier = loaded
            return loaded
        }
    }
}
