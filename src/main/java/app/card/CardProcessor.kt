/*
 * Decides whether a bitmap shows a Ghana card front or back by scoring ML Kit OCR text for
 * keywords, and turns a front and back bitmap into a DalmeLiaResult. The two recognize methods
 * hand a Boolean to their callback and report false when OCR fails. process validates both
 * bitmaps, starts the front and back reads together and blocks on a latch until both report, then
 * merges their info with the elapsed time. Each read crops the card if it can and falls back to
 * the full bitmap, and only the front read adds a Base64 face photo.
 */
package app.card

import android.graphics.Bitmap
import android.util.Log
import app.result.BitmapEncoder
import app.result.ImageValidator
import app.result.InvalidResult
import com.dallefen.ghanacardsdk.DalmeLiaScannerActivity
import com.dallefen.ghanacardsdk.model.DalmeLiaError
import com.dallefen.ghanacardsdk.model.DalmeLiaErrorCode
import com.dallefen.ghanacardsdk.model.DalmeLiaResult
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import dalmelia.cardinfo.BackCardInfo
import dalmelia.cardinfo.FrontCardInfo
import java.util.concurrent.CountDownLatch

/**
 * One text recognizer, card extractor and photo extractor are created per instance and shared by
 * every call on it.
 */
class CardProcessor(activity: DalmeLiaScannerActivity) {

    private val extractor = CardInfoExtractor()
    private val photoExtractor = FacePhotoExtractor()
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    // Detect if bitmap contains a GHANA card front
    // Keywords: REPUBLIC OF GHANA, ECOWAS, CEDEAO
    fun recognizeFrontText(bitmap: Bitmap, onComplete: (Boolean) -> Unit) {
        // Rotation 0 means the bitmap is read as it is, with no turn applied first.
        val image = InputImage.fromBitmap(bitmap, 0)
        recognizer.process(image)
            .addOnSuccessListener { text ->
                val detected = detectFrontCard(text)
                onComplete(detected)
            }
            .addOnFailureListener { e ->
                Log.e("DalmeLiaProcessor", "Front detection ML Kit failed: ${e.message}")
                // An OCR failure is reported the same way as a frame with no card front.
                onComplete(false)
            }
    }

    /**
     * Scores one point for each of three keyword groups and needs at least 2, so one group missed
     * by OCR still passes. Example: "Republic of Ghana ECOWAS" becomes uppercase, gets 1 point for
     * REPUBLIC plus GHANA and 1 for ECOWAS, total 2, so it returns true. Text with only GHANA
     * scores 0.
     */
    private fun detectFrontCard(text: Text): Boolean {
        // Uppercasing lets every check below ignore the case of the OCR output.
        val raw = text.text.uppercase()

        var score = 0

        // All keyword checks use CONTAINS matching — works anywhere on the card
        // Requires 2 of 3 conditions
        // ECOWAS, including partial and misread forms
        if (raw.contains("ECOWAS") || raw.contains("EC0WAS") || raw.contains("ECOW")) score++

        // REPUBLIC OF GHANA may be separated by OCR
        if ((raw.contains("REPUBLIC") && raw.contains("GHANA")) ||
            raw.contains("REPUBLICOFGHANA") ||
            (raw.contains("REPUBL") && raw.contains("GHANA"))) score++

        // CEDEAO, including partial forms
        if (raw.contains("CEDEAO") || raw.contains("CED") || raw.contains("CEDEA")) score++

        val detected = score >= 2
        Log.d("DalmeLiaProcessor", "Front detection: count=$score detected=$detected")
        return detected
    }

    // Detect if bitmap contains a GHANA card back (MRZ zone)
    fun recognizeBackText(bitmap: Bitmap, onComplete: (Boolean) -> Unit) {
        // As for the front, the bitmap is passed with rotation 0.
        val image = InputImage.fromBitmap(bitmap, 0)
        recognizer.process(image)
            .addOnSuccessListener { text ->
                val detected = detectBackCard(text)
                onComplete(detected)
            }
            .addOnFailureListener { e ->
                Log.e("DalmeLiaProcessor", "Back detection ML Kit failed: ${e.message}")
                // An OCR failure is reported as no back detected.
                onComplete(false)
            }
    }

    /**
     * Needs GHA somewhere in the text, plus either any '<' or a digit run with M or F in the
     * middle. Example: "GHA" together with "123456F654321" passes through the regex even with no
     * '<'.
     */
    private fun detectBackCard(text: Text): Boolean {
        val raw = text.text.uppercase()

        // Country code GHA plus either MRZ filler characters or a date/sex/date sequence
        val hasMRZ = (raw.contains("GHA") || raw.contains("IKGHA") || raw.contains("I<GHA")) &&
                ((raw.contains("<<") || raw.contains("<")) ||
                        Regex("\\d{6,7}[MF]\\d{6,7}").containsMatchIn(raw))

        Log.d("DalmeLiaProcessor", "Back detection: hasMRZ=$hasMRZ")
        return hasMRZ
    }

    // Full extraction pipeline — accepts the full captured bitmaps; the card is cropped and the photo extracted internally
    fun process(frontBitmap: Bitmap, backBitmap: Bitmap): DalmeLiaResult {
        // A recycled bitmap gives PROCESSING_FAILED instead of a card-specific code, and it is
        // checked before any other work.
        if (frontBitmap.isRecycled || backBitmap.isRecycled) {
            return DalmeLiaResult.Error(
                DalmeLiaError(DalmeLiaErrorCode.PROCESSING_FAILED, "Bitmap was recycled before processing")
            )
        }

        // The timing starts before validation, so the reported time covers validation, cropping
        // and OCR.
        val startTime = System.currentTimeMillis()

        // Pre-validate images before extraction
        val frontValidation = ImageValidator.validate(frontBitmap)
        // The front is validated first, so if both images are invalid only the front's reason is
        // returned.
        if (frontValidation is InvalidResult) {
            return DalmeLiaResult.Error(
                DalmeLiaError(DalmeLiaErrorCode.INVALID_FRONT_CARD, frontValidation.reason)
            )
        }
        val backValidation = ImageValidator.validate(backBitmap)
        if (backValidation is InvalidResult) {
            return DalmeLiaResult.Error(
                DalmeLiaError(DalmeLiaErrorCode.INVALID_BACK_CARD, backValidation.reason)
            )
        }

        // Run front and back extraction concurrently and wait for both
        var frontInfo = FrontCardInfo()
        var backInfo = BackCardInfo()
        // The count of 2 matches the two reads below, and each of their callbacks counts down
        // once.
        val latch = CountDownLatch(2)

        // readFront and readBack are started one after the other without waiting, so they can run
        // at the same time.
        readFront(frontBitmap) { result ->
            frontInfo = result
            latch.countDown()
        }

        readBack(backBitmap) { result ->
            backInfo = result
            latch.countDown()
        }

        // Blocks the calling thread until both callbacks have run. Until then frontInfo and
        // backInfo hold their empty defaults.
        latch.await()

        // Measured only after both reads are done, so it covers the slower of the two.
        val processingMs = System.currentTimeMillis() - startTime

        val cardData = DataMerger.merge(frontInfo, backInfo, processingMs)

        Log.d("DalmeLiaProcessor", "Processing complete in ${processingMs}ms")
        return DalmeLiaResult.Success(cardData)
    }

    // Runs the extraction pipeline on a background thread
    fun processAsync(frontBitmap: Bitmap, backBitmap: Bitmap, onComplete: (DalmeLiaResult) -> Unit) {
        // A new thread is used for each call, so process's blocking wait never holds the caller's
        // thread.
        Thread {
            try {
                val result = process(frontBitmap, backBitmap)
                // onComplete runs on this worker thread, not on the caller's thread.
                onComplete(result)
            } catch (e: Exception) {
                // Any exception from process is turned into a PROCESSING_FAILED error result, with
                // the exception message passed to onComplete.
                Log.e("DalmeLiaProcessor", "Processing error: ${e.message}", e)
                onComplete(
                    DalmeLiaResult.Error(
                        DalmeLiaError(DalmeLiaErrorCode.PROCESSING_FAILED, "Processing failed: ${e.message}")
                    )
                )
            }
        }.start()
    }

    /**
     * Crop, text extraction and photo extraction run one after the other on the same bitmap. A
     * null photo leaves passportPhotoBase64 as an empty string.
     */
    private fun readFront(original: Bitmap, onComplete: (FrontCardInfo) -> Unit) {
        // Try to crop the card from the original bitmap first
        // Falls back to original if cropping fails
        CardCropper.cropCardFromBitmap(original) { cropped ->
            val bitmapToUse = cropped as Bitmap? ?: original
            extractor.recognizeFront(bitmapToUse) { frontCardInfo ->
                photoExtractor.extractPhoto(bitmapToUse) { passportPhoto ->
                    onComplete(frontCardInfo.copy(passportPhotoBase64 = passportPhoto?.let { BitmapEncoder.encodeToBase64(it) } ?: ""))
                }
            }
        }
    }

    /**
     * Uses the same crop-or-original fallback as readFront but has no photo step.
     */
    private fun readBack(original: Bitmap, onComplete: (BackCardInfo) -> Unit) {
        CardCropper.cropCardFromBitmap(original) { cropped ->
            val bitmapToUse = cropped as Bitmap? ?: original
            extractor.recognizeBack(bitmapToUse) { backCardInfo ->
                onComplete(backCardInfo)
            }
        }
    }
}
