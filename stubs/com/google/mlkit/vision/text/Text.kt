// STAND-IN for ML Kit's recognized Text: blocks with their bounding boxes and lines, and the full
// text as the lines joined by "\n".
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {

    val text: String
        get() = textBlocks.flatMap { it.lines }.joinToString("\n") { it.text }

    class TextBlock(val boundingBox: Rect?, val lines: List<Line>)

    class Line(val text: String)
}
