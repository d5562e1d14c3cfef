// STAND-IN for ML Kit's Latin-script recognizer options; Tesseract reads English text here.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
