// STAND-IN for ML Kit's text recognition, which runs only on a device. process hands the bitmap's
// pixels to Tesseract (Debian's tesseract-ocr and tesseract-ocr-eng, through tess4j) on a
// background thread and builds a Text from the blocks it read; listeners run on the main thread.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.Tesseract
import java.awt.image.BufferedImage
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {

    fun process(image: InputImage): Task<Text> = Tasks.call(worker) { read(upright(image)) }

    // Nothing to release for one client: the Tesseract below is shared by all of them.
    fun close() {}

    private fun upright(image: InputImage): Bitmap {
        if (image.rotationDegrees == 0) return image.bitmap
        val turn = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height, turn, true)
    }

    private fun read(bitmap: Bitmap): Text {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val picture = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
        picture.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        val blocks = tesseract.getWords(picture, ITessAPI.TessPageIteratorLevel.RIL_BLOCK).mapNotNull { word ->
            val lines = word.text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.isEmpty()) return@mapNotNull null
            val box = word.boundingBox
            Text.TextBlock(Rect(box.x, box.y, box.x + box.width, box.y + box.height), lines.map { Text.Line(it) })
        }
        return Text(blocks)
    }

    private companion object {
        // One Tesseract, used by one thread at a time
        val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "text-recognition").apply { isDaemon = true } }
        val tesseract = Tesseract().apply {
            setDatapath("/usr/share/tesseract-ocr/5/tessdata")
            setLanguage("eng")
            setPageSegMode(3)
            setOcrEngineMode(1)
            setVariable("debug_file", "/dev/null")
        }
    }
}
