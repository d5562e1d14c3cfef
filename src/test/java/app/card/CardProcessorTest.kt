/*
 * Runs CardProcessor and CardCropper under Robolectric on card images drawn by testsupport.Cards.
 * Every call delivers its answer through a callback, so each helper stores the answer in a local
 * and polls Cards.waitUntil until it is set. The tests cover a full two-sided read, a front
 * without a face, telling the sides apart, invalid or broken images, and cropping to the text.
 */
package app.card

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.dallefen.ghanacardsdk.DalmeLiaScannerActivity
import com.dallefen.ghanacardsdk.model.DalmeLiaData
import com.dallefen.ghanacardsdk.model.DalmeLiaError
import com.dallefen.ghanacardsdk.model.DalmeLiaErrorCode
import com.dallefen.ghanacardsdk.model.DalmeLiaResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Cards

@RunWith(RobolectricTestRunner::class)
class CardProcessorTest {

    /**
     * The activity is only built, never set up; CardProcessor is given it just as its context.
     */
    private val processor = CardProcessor(Robolectric.buildActivity(DalmeLiaScannerActivity::class.java).get())

    private fun read(front: Bitmap, back: Bitmap): DalmeLiaResult {
        var result: DalmeLiaResult? = null
        processor.processAsync(front, back) { result = it }
        Cards.waitUntil { result != null }
        // The non-null assertion holds because waitUntil returns only once the callback has run.
        return result!!
    }

    private fun detect(front: Boolean, bitmap: Bitmap): Boolean {
        var detected: Boolean? = null
        if (front) processor.recognizeFrontText(bitmap) { detected = it }
        else processor.recognizeBackText(bitmap) { detected = it }
        Cards.waitUntil { detected != null }
        return detected!!
    }

    @Test
    fun readsBothSidesWithThePassportPhoto() {
        val data = (read(Cards.front(), Cards.back()) as DalmeLiaResult.Success).data
        // The photo, timing and confidence change from run to run, so they are zeroed before the
        // other seven fields are compared exactly.
        assertEquals(
            DalmeLiaData("KOFI AMA MENSAH", "GHA", "12/03/1990", "GHA-123456789-0", "M", "AB1234567", "01/01/2030"),
            data.copy(passportPhotoBase64 = "", processingTimeMs = 0, confidence = 0f)
        )
        assertTrue(data.processingTimeMs > 0)
        val jpeg = Base64.decode(data.passportPhotoBase64, Base64.DEFAULT)
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the Base64 photo is a JPEG encoding.
        assertEquals(0xFF.toByte(), jpeg[0]); assertEquals(0xD8.toByte(), jpeg[1])
        val photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The face crop must be a 3:4 portrait within 0.02; for example, 150x200 gives exactly
        // 0.75.
        assertEquals(0.75, photo.width.toDouble() / photo.height, 0.02)
        assertTrue("${photo.width}x${photo.height}", photo.width in 90..230)
    }

    @Test
    fun frontWithoutAFaceGivesNoPhotoAndTheRest() {
        val data = (read(Cards.front(face = false), Cards.back()) as DalmeLiaResult.Success).data
        // Without a face the photo field is empty, while the text fields are still read.
        assertEquals("", data.passportPhotoBase64)
        assertEquals("KOFI AMA MENSAH", data.fullName)
    }

    @Test
    fun tellsFrontFromBack() {
        val front = Cards.front()
        val back = Cards.back()
        // Each recognizer accepts its own side and rejects the other, so the two checks can be
        // told apart.
        assertTrue(detect(true, front))
        assertTrue(!detect(true, back))
        assertTrue(detect(false, back))
        assertTrue(!detect(false, front))
    }

    @Test
    fun badImagesGiveErrors() {
        val small = Bitmap.createBitmap(150, 300, Bitmap.Config.ARGB_8888)
        // The error code names the side that failed and the message carries the size: the 150x300
        // front is too small and the 8001x200 back is too large.
        assertEquals(
            DalmeLiaResult.Error(DalmeLiaError(DalmeLiaErrorCode.INVALID_FRONT_CARD, "Image too small: 150x300")),
            read(small, Cards.back())
        )
        val large = Bitmap.createBitmap(8001, 200, Bitmap.Config.ALPHA_8)
        assertEquals(
            DalmeLiaResult.Error(DalmeLiaError(DalmeLiaErrorCode.INVALID_BACK_CARD, "Image too large: 8001x200")),
            read(Cards.back(), large)
        )
        val recycled = Cards.back().also { it.recycle() }
        // A recycled bitmap passes the size checks but fails later, which is reported as
        // PROCESSING_FAILED rather than as a bad card.
        assertEquals(DalmeLiaErrorCode.PROCESSING_FAILED, (read(Cards.front(), recycled) as DalmeLiaResult.Error).error.code)
    }

    @Test
    fun cropsToTheTextWithPadding() {
        // A string sentinel is used because the cropper can legitimately call back with null.
        var cropped: Any? = "not called"
        CardCropper.cropCardFromBitmap(Cards.back()) { cropped = it }
        Cards.waitUntil { cropped != "not called" }
        // MRZ text spans about x 60..600, y 395..540: 32% more on the left, 12% on the right
        val crop = cropped as Bitmap
        // Worked from the span: 540 px of text plus 32% (about 173) and 12% (about 65) gives about
        // 778 px wide; 145 px of height gives a crop within 140..200.
        assertTrue("${crop.width}x${crop.height}", crop.width in 650..800 && crop.height in 140..200)

        cropped = "not called"
        // A blank 400x300 image has no text to crop to, so the callback gets null.
        CardCropper.cropCardFromBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) { cropped = it }
        Cards.waitUntil { cropped != "not called" }
        assertNull(cropped)
    }
}
