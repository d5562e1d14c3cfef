/*
 * Draws card-like test images with java.awt and converts them to Android Bitmaps. It also provides
 * a wait that keeps Robolectric's main looper running. Every image passes through draw: a 1000x630
 * off-white canvas with near-black ink, filled by a lambda and then copied pixel by pixel into a
 * Bitmap. front lays out a header, an optional softened portrait and five label/value pairs; back
 * draws three 30-character lines with '<' fillers; noCard draws only shapes.
 */
package testsupport

import android.graphics.Bitmap
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import java.time.Duration

/** Card images drawn at test time, and a wait that keeps the main looper running. */
object Cards {
    /**
     * 1000/630 ≈ 1.587, close to the ID-1 card ratio of 85.6/54 ≈ 1.585.
     */
    const val W = 1000
    const val H = 630

    fun front(face: Boolean = true): Bitmap = draw { g ->
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 34)
        g.drawString("REPUBLIC OF GHANA", 40, 60)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 26)
        g.drawString("ECOWAS IDENTITY CARD", 40, 105)
        g.drawString("CEDEAO", 600, 105)
        // The portrait fills x 40..270, clear of the text column that starts at x = 320.
        if (face) face(g, 40, 150, 230, 300)
        // Label baselines fall at y = 160, 250, 340, 430 and 520, with each value 36 px lower. The
        // last value sits at 556, inside H = 630.
        var y = 160
        for ((label, value) in listOf(
            "Surname/Nom" to "MENSAH", "Firstnames/Prenoms" to "KOFI AMA",
            "Date of Birth/Date de Naissance" to "12/03/1990",
            "Personal ID Number" to "GHA-123456789-0", "Date of Expiry" to "01/01/2030"
        )) {
            g.font = Font(Font.SANS_SERIF, Font.PLAIN, 22)
            g.drawString(label, 320, y)
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
            g.drawString(value, 320, y + 36)
            y += 90
        }
    }

    fun back(): Bitmap =
        text("IDGHAAB12345670<<<<<<<<<<<<<<<", "9003125M3001017GHA<<<<<<<<<<<0", "MENSAH<<KOFI<AMA<<<<<<<<<<<<<<", top = 420)

    /** Lines of text, one under the other; MRZ-like lines (with '<') in a monospaced font. */
    fun text(vararg lines: String, top: Int = 70): Bitmap = draw { g ->
        lines.forEachIndexed { i, line ->
            g.font = if ('<' in line) Font(Font.MONOSPACED, Font.PLAIN, 30) else Font(Font.SANS_SERIF, Font.BOLD, 28)
            // Line i has its baseline at top + 55·i; with the default top of 70, that gives 70,
            // 125, 180 and so on.
            g.drawString(line, 60, top + i * 55)
        }
    }

    /** A card-free scene: a few shapes and no text. */
    fun noCard(): Bitmap = draw { g ->
        g.color = Color(90, 120, 160)
        g.fillRect(100, 100, 300, 200)
        g.fillOval(550, 250, 250, 250)
    }

    /**
     * Text and shapes are drawn with java.awt, and the result is then handed over as an Android
     * Bitmap of the same W x H.
     */
    private fun draw(content: (Graphics2D) -> Unit): Bitmap {
        val image = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(246, 244, 238)
        g.fillRect(0, 0, W, H)
        g.color = Color(20, 20, 20)
        content(g)
        g.dispose()
        // getRGB returns one packed ARGB int per pixel, with alpha 255 for a TYPE_INT_RGB image
        // and a row stride of W. That is the layout createBitmap(int[], w, h, ARGB_8888) reads, so
        // the Bitmap comes out opaque.
        val pixels = image.getRGB(0, 0, W, H, null, 0, W)
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888)
    }

    // A passport-style head and shoulders, softened slightly as a photo is
    private fun face(g: Graphics2D, x: Int, y: Int, w: Int, h: Int) {
        // Coordinates below are relative to the photo. For w = 230, cx = 115; the shoulders reach
        // y = 355 and are clipped at h = 300.
        val photo = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val p = photo.createGraphics()
        p.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        p.color = Color(200, 210, 225); p.fillRect(0, 0, w, h)
        val skin = Color(150, 100, 70)
        val cx = w / 2
        p.color = Color(40, 40, 60); p.fillRoundRect(cx - 100, 235, 200, 120, 60, 60) // shoulders
        p.color = skin; p.fillRect(cx - 22, 190, 44, 60) // neck
        p.color = Color(30, 20, 15); p.fill(Ellipse2D.Double(cx - 70.0, 25.0, 140.0, 120.0)) // hair
        p.color = skin; p.fill(Ellipse2D.Double(cx - 62.0, 50.0, 124.0, 160.0)) // face
        p.color = Color(100, 65, 45)
        p.fill(Ellipse2D.Double(cx - 45.0, 98.0, 34.0, 20.0)); p.fill(Ellipse2D.Double(cx + 11.0, 98.0, 34.0, 20.0)) // sockets
        p.color = Color(25, 18, 12)
        p.stroke = BasicStroke(5f)
        p.drawLine(cx - 46, 92, cx - 12, 90); p.drawLine(cx + 12, 90, cx + 46, 92) // brows
        p.fillOval(cx - 35, 102, 14, 12); p.fillOval(cx + 21, 102, 14, 12) // eyes
        p.color = Color(120, 80, 55); p.stroke = BasicStroke(6f)
        p.drawLine(cx, 112, cx - 3, 150) // nose bridge
        p.color = Color(70, 45, 30)
        p.fillOval(cx - 14, 150, 10, 7); p.fillOval(cx + 4, 150, 10, 7) // nostrils
        p.color = Color(90, 40, 35); p.fillRoundRect(cx - 24, 172, 48, 11, 8, 8) // mouth
        p.dispose()
        // A 3x3 box blur with every weight 1/9; EDGE_NO_OP copies the one-pixel border unblurred.
        val blur = ConvolveOp(Kernel(3, 3, FloatArray(9) { 1f / 9 }), ConvolveOp.EDGE_NO_OP, null)
        g.drawImage(blur.filter(photo, null), x, y, null)
    }

    /** Runs the main looper and the given clock until done() holds or the time is up. */
    fun waitUntil(seconds: Long = 60, advance: (Long) -> Unit = {}, done: () -> Boolean) {
        // The deadline uses wall-clock time, so a result that never comes fails after the given
        // seconds rather than hanging.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            // Each pass runs the main looper's tasks due within the next 50 ms of its clock and
            // moves the caller's clock by the same 50 ms. It then sleeps 20 ms of real time so
            // background threads can make progress. If done() already holds, nothing runs at all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            advance(50)
            Thread.sleep(20)
        }
    }
}
