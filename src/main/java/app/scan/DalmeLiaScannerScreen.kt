/*
 * Runs a two-sided card scan on the back camera, using CameraX for preview, analysis and stills,
 * and Compose for the overlay. Each analysis frame is made upright and passed to CardProcessor's
 * front or back recognizer. Consecutive positive answers are counted until a threshold, then a
 * full still is taken. A single remembered state value drives both the analyzer's gating and what
 * the overlay draws, and timed effects move it from the front capture through the flip prompt to
 * back scanning. The remaining composables are stateless drawing pieces, apart from the paged help
 * sheet and the intro modal.
 */
package app.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import app.card.CardProcessor
import com.dallefen.ghanacardsdk.model.DalmeLiaError
import com.dallefen.ghanacardsdk.model.DalmeLiaErrorCode
import com.dallefen.ghanacardsdk.model.DalmeLiaResult
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared palette read by the composables below: darkButtonColor backs DarkRoundButton,
 * darkPillColor the plain InstructionPill, and successColor, errorColor and warningColor the
 * detected, tip and not-a-card visuals.
 */
val darkButtonColor = Color(0xFF2A2A2A).copy(alpha = 0.88f)
val idleIconColor = Color(0xFFEEEEEE)
val darkPillColor = Color(0xFF1E1E1E).copy(alpha = 0.88f)
val accentTextColor = Color(0xFF1565C0)
val successColor = Color(0xFF43A047)
val errorColor = Color(0xFFE53935)
val warningColor = Color(0xFFFFA000)

/**
 * This is a two-sided scan flow: front capture, flip prompt, back capture, then
 * processor.processAsync. onCaptured receives the front still, and onResult fires once reading
 * finishes, or with an error when the camera can't be bound.
 */
@Composable
fun DalmeLiaScannerScreen(
    processor: CardProcessor,
    onCaptured: (Bitmap) -> Unit = {},
    onResult: (DalmeLiaResult) -> Unit,
    onClose: () -> Unit
) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Preferences are opened once per composition and hold only the intro_shown flag, which
    // IntroModal's dismiss writes.
    val prefs = remember {
        ctx.getSharedPreferences("ghana_card_sdk_prefs", Context.MODE_PRIVATE)
    }
    // Read once, so it only picks the starting state; once the intro is dismissed and the flag
    // saved, later visits start directly at SCANNING_FRONT.
    val introAlreadyShown = remember { prefs.getBoolean("intro_shown", false) }

    // Gates the analyzer and selects the overlay. The forward path is SHOW_INTRO, SCANNING_FRONT,
    // FRONT_DETECTED, FLIP_CARD, SCANNING_BACK, PROCESSING, SUCCESS. Failed captures step back to
    // the matching scanning state.
    var state by remember {
        mutableStateOf(if (introAlreadyShown) ScanState.SCANNING_FRONT else ScanState.SHOW_INTRO)
    }
    var helpSheetVisible by remember { mutableStateOf(false) }
    var torchOn by remember { mutableStateOf(false) }
    // True while one frame is with the recognizer. It is set before the recognize call and cleared
    // in its callback, so frames that arrive meanwhile are closed unread.
    var busy by remember { mutableStateOf(false) }
    // Set once the hit threshold is reached, so no frames are analysed while a still is being
    // taken. Each capture path clears it again, except the one that hands off to processAsync.
    var locked by remember { mutableStateOf(false) }
    // Counts consecutive positive frames for the current side. It drops to 0 on any miss, after
    // each capture attempt and when the flip prompt ends.
    var hitCount by remember { mutableStateOf(0) }
    // Counts consecutive negative front frames and is reset by the next front hit. Back scanning
    // never touches it.
    var missCount by remember { mutableStateOf(0) }
    // Drives the warning banner, which is shown only during SCANNING_FRONT. A single front hit
    // clears it.
    var notDalmeLia by remember { mutableStateOf(false) }
    // Front still kept for processAsync, which takes it together with the back still.
    var capturedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Single thread for the analyzer, so only one frame callback runs at a time. It is shut down
    // when the screen leaves composition.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Null until the camera provider listener builds it. Both capture paths check it and restart
    // counting while it is missing.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // Set by a successful bind and used only by the torch button.
    var camera by remember { mutableStateOf<Camera?>(null) }

    // Remembered so the same use case is bound each time. With KEEP_ONLY_LATEST, frames that
    // arrive while the analyzer is busy replace one another instead of queueing.
    val analysis = remember {
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build().also {
            it.setAnalyzer(executor) { proxy ->
                if (!busy && !locked && state in listOf(ScanState.SCANNING_FRONT, ScanState.SCANNING_BACK)) {
                    busy = true
                    // The bitmap is taken before close because the frame's buffers are not usable
                    // after close. Closing releases the frame so CameraX can deliver the next one;
                    // unclosed frames stall the analysis stream.
                    val rotated = proxy.uprightBitmap()
                    proxy.close()

                    // state is read again here. If it left both scanning states since the check
                    // above, the else branch only clears busy.
                    when (state) {
                        // Front: 8 consecutive hits lock the scan, 35 consecutive misses flag a non-Ghana card
                        ScanState.SCANNING_FRONT -> processor.recognizeFrontText(rotated) { detected ->
                            if (detected) {
                                missCount = 0
                                notDalmeLia = false
                                // Example: seven hits then one miss puts hitCount back to 0 and
                                // missCount to 1, so the lock needs eight positive frames in a
                                // row.
                                hitCount += 1
                                if (hitCount >= 8) {
                                    locked = true
                                    // The capture runs in the composition's coroutine scope,
                                    // outside the analyzer thread, while locked keeps new frames
                                    // from adding hits.
                                    scope.launch {
                                        val capture = imageCapture
                                        // The camera is not bound yet, so the lock is dropped and
                                        // the front count starts again from zero.
                                        if (capture == null) {
                                            hitCount = 0
                                            locked = false
                                            return@launch
                                        }
                                        // Callbacks are delivered on the main executor, so the
                                        // state writes inside them happen on the main thread.
                                        capture.takePicture(
                                            ContextCompat.getMainExecutor(ctx),
                                            object : ImageCapture.OnImageCapturedCallback() {
                                                override fun onCaptureSuccess(image: ImageProxy) {
                                                    // The full-resolution still, turned upright as
                                                    // the analysis frames are, becomes the front
                                                    // image and is passed to onCaptured.
                                                    val photo = image.uprightBitmap()
                                                    image.close()
                                                    capturedBitmap = photo
                                                    onCaptured(photo)
                                                    // hitCount is zeroed before the state moves on, and
                                                    // locked is cleared last. Because FRONT_DETECTED is
                                                    // not a scanning state, the analyzer stays idle
                                                    // until the flip sequence finishes.
                                                    hitCount = 0
                                                    state = ScanState.FRONT_DETECTED
                                                    locked = false
                                                }

                                                // A failed still leaves the screen in SCANNING_FRONT
                                                // with no front bitmap stored, and counting starts
                                                // again.
                                                override fun onError(exception: ImageCaptureException) {
                                                    hitCount = 0
                                                    locked = false
                                                }
                                            }
                                        )
                                    }
                                }
                            } else {
                                // Example: 35 misses in a row raise the warning. One hit in
                                // between resets missCount, so 34 misses followed by a hit leave
                                // no warning.
                                hitCount = 0
                                missCount += 1
                                if (missCount >= 35) {
                                    notDalmeLia = true
                                }
                            }
                            // Cleared only after the recognizer answers, so the next frame is
                            // analysed once this one has a result.
                            busy = false
                        }
                        // Back: 6 consecutive hits start the final read
                        ScanState.SCANNING_BACK -> processor.recognizeBackText(rotated) { detected ->
                            if (detected) {
                                // The back side counts hits only; misses just reset the count and
                                // never raise a warning.
                                hitCount += 1
                                if (hitCount >= 6) {
                                    locked = true
                                    scope.launch {
                                        val capture = imageCapture
                                        val front = capturedBitmap
                                        // processAsync needs both images. If the front bitmap is
                                        // missing, the screen stays in back scanning and counts
                                        // from zero.
                                        if (capture == null || front == null) {
                                            hitCount = 0
                                            locked = false
                                            return@launch
                                        }
                                        // Set before the still is taken, so the analyzer gate
                                        // closes and the accented spinner and reading hint are
                                        // shown at once.
                                        state = ScanState.PROCESSING
                                        capture.takePicture(
                                            ContextCompat.getMainExecutor(ctx),
                                            object : ImageCapture.OnImageCapturedCallback() {
                                                override fun onCaptureSuccess(image: ImageProxy) {
                                                    val back = image.uprightBitmap()
                                                    image.close()
                                                    // Any result delivered by processAsync moves the
                                                    // screen to SUCCESS before onResult is called.
                                                    processor.processAsync(front, back) { result ->
                                                        state = ScanState.SUCCESS
                                                        onResult(result)
                                                    }
                                                }

                                                // Only the back still is retaken. The front bitmap
                                                // stays, so scanning resumes on the back side with
                                                // the count at zero.
                                                override fun onError(exception: ImageCaptureException) {
                                                    hitCount = 0
                                                    state = ScanState.SCANNING_BACK
                                                    locked = false
                                                }
                                            }
                                        )
                                    }
                                }
                            } else {
                                hitCount = 0
                            }
                            busy = false
                        }
                        else -> busy = false
                    }
                } else proxy.close()
            }
        }
    }

    // Keyed on state, so each change cancels the previous wait and starts a new one. Example:
    // FRONT_DETECTED is held for 800 ms and FLIP_CARD for 1500 ms, so back scanning begins about
    // 2.3 s after the front capture.
    LaunchedEffect(state) {
        when (state) {
            ScanState.FRONT_DETECTED -> {
                delay(800)
                state = ScanState.FLIP_CARD
            }
            ScanState.FLIP_CARD -> {
                delay(1500)
                // Zeroed here as well so the back threshold of six counts only frames seen after
                // the flip prompt.
                hitCount = 0
                state = ScanState.SCANNING_BACK
            }
            else -> Unit
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        // The factory runs when the view is created. Binding waits for the provider future, whose
        // listener runs on the main executor.
        AndroidView(
            factory = { c ->
                PreviewView(c).also { pv ->
                    ProcessCameraProvider.getInstance(c).addListener(
                        {
                            // Called inside the listener, which runs after the future has
                            // completed, so get returns without waiting.
                            val provider = ProcessCameraProvider.getInstance(c).get()
                            val preview = Preview.Builder().build()
                                .also { it.setSurfaceProvider(pv.surfaceProvider) }
                            val capture = ImageCapture.Builder()
                                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
                            imageCapture = capture
                            try {
                                // Existing bindings are cleared first. Preview, still capture and
                                // analysis are then bound together to this lifecycle owner, so
                                // CameraX opens and closes the camera with it.
                                provider.unbindAll()
                                camera = provider.bindToLifecycle(
                                    lifecycle, CameraSelector.DEFAULT_BACK_CAMERA,
                                    preview, capture, analysis
                                )
                            } catch (e: Exception) {
                                Log.e("Scanner", "Camera: ${e.message}")
                                onResult(DalmeLiaResult.Error(DalmeLiaError(DalmeLiaErrorCode.PROCESSING_FAILED, "Camera: ${e.message}")))
                            }
                        },
                        ContextCompat.getMainExecutor(c)
                    )
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 52.dp).align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            DarkRoundButton(onClick = onClose, content = {
                Text("\u2715", color = idleIconColor, fontSize = 16.sp)
            })

            // The flag flips even when camera is null; the enableTorch call is then skipped, so
            // the icon colour can differ from the real torch.
            DarkRoundButton(
                onClick = {
                    torchOn = !torchOn
                    camera?.cameraControl?.enableTorch(torchOn)
                },
                content = {
                    Text(
                        "\u26a1",
                        color = if (torchOn) Color(0xFFFFD600) else idleIconColor,
                        fontSize = 16.sp
                    )
                }
            )
        }

        // ── Centre Animation ─────────────────────────────────────────────────
        Box(Modifier.align(Alignment.Center), contentAlignment = Alignment.Center) {
            // One spinner is shared by both scanning states and PROCESSING, which turns on its
            // accent mode. SHOW_INTRO draws nothing here.
            when (state) {
                ScanState.SCANNING_FRONT,
                ScanState.SCANNING_BACK,
                ScanState.PROCESSING      -> SpinningViewfinder(accent = state == ScanState.PROCESSING)
                ScanState.FRONT_DETECTED  -> CardDetectedIcon()
                ScanState.FLIP_CARD       -> FlipCardIcon()
                ScanState.SUCCESS         -> SuccessCheckmark()
                else -> Unit
            }
        }

        // SHOW_INTRO and SUCCESS map to an empty hint, which the check below turns into no pill.
        val hint = when (state) {
            ScanState.SCANNING_FRONT -> "Position the front of your Ghana Card"
            ScanState.FRONT_DETECTED -> "Card detected"
            ScanState.FLIP_CARD      -> "Flip the card over"
            ScanState.SCANNING_BACK  -> "Position the back of your Ghana Card"
            ScanState.PROCESSING     -> "Reading card details..."
            else -> ""
        }
        if (hint.isNotEmpty()) {
            Box(Modifier.align(Alignment.Center).offset(y = 110.dp)) {
                // Only FRONT_DETECTED uses the green highlighted pill.
                InstructionPill(hint, highlight = state == ScanState.FRONT_DETECTED)
            }
        }

        // The warning needs both the miss flag and front scanning, so it disappears during the
        // flip prompt even while notDalmeLia stays true.
        if (notDalmeLia && state == ScanState.SCANNING_FRONT) {
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 120.dp)) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(warningColor.copy(alpha = 0.92f))
                        .padding(horizontal = 20.dp, vertical = 10.dp)
                ) {
                    Text("⚠ This doesn't look like a Ghana Card", color = Color.White,
                        fontSize = 13.sp, fontWeight = FontWeight.W500, textAlign = TextAlign.Center)
                }
            }
        }

        // The help button is hidden while the intro modal, the processing spinner or the success
        // mark is shown.
        if (state !in listOf(ScanState.SHOW_INTRO, ScanState.SUCCESS, ScanState.PROCESSING)) {
            Box(Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 48.dp)) {
                DarkRoundButton(onClick = { helpSheetVisible = true }, content = {
                    Text("?", color = idleIconColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                })
            }
        }

        if (state == ScanState.SHOW_INTRO) {
            // The flag is saved before the state change, so even a quick exit after dismissing
            // skips the intro next time.
            IntroModal(onDismiss = {
                prefs.edit().putBoolean("intro_shown", true).apply()
                state = ScanState.SCANNING_FRONT
            })
        }

        // Drawn last, so the sheet sits above the preview and all overlay elements. Scanning
        // continues underneath it.
        if (helpSheetVisible) {
            HelpBottomSheet(onDismiss = { helpSheetVisible = false })
        }
    }

    // Keyed on Unit, so the executor is shut down only when the screen leaves composition. Camera
    // release follows the bound lifecycle.
    DisposableEffect(Unit) {
        onDispose {
            executor.shutdown()
        }
    }
}

// A frame or still turned upright by its reported rotation.
private fun ImageProxy.uprightBitmap(): Bitmap {
    // Converts the frame to a Bitmap in the sensor's orientation; rotationDegrees gives the
    // clockwise turn needed to make it upright.
    val raw = toBitmap()
    val rot = imageInfo.rotationDegrees.toFloat()
    // With no rotation, the conversion result is returned without a copy.
    if (rot == 0f) return raw
    val m = Matrix(); m.postRotate(rot)
    // Example: a 640x480 frame with rotationDegrees 90 becomes a 480x640 bitmap. The final true
    // turns on filtering during the transform.
    return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
}

/**
 * Draws two rotating arcs over faint full rings, with a centre dot. Accent mode halves both
 * durations, outer 1300 to 650 ms and inner 1800 to 900 ms, and makes the dot opaque. The inner
 * arc starts 120 degrees ahead and sweeps 160 against the outer arc's 240, so the two never line
 * up as one shape.
 */
@Composable
fun SpinningViewfinder(accent: Boolean) {
    val outerDuration = if (accent) 650 else 1300
    val innerDuration = if (accent) 900 else 1800
    val transition = rememberInfiniteTransition(label = "spin")
    val outerAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(outerDuration, easing = LinearEasing)),
        label = "r1"
    )
    val innerAngle by transition.animateFloat(
        initialValue = 120f,
        targetValue = 480f,
        animationSpec = infiniteRepeatable(tween(innerDuration, easing = LinearEasing)),
        label = "r2"
    )
    Box(Modifier.size(100.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Ring insets are in pixels, not dp. Example: at density 3 the 100 dp box is 300 px,
            // so the outer ring spans 282 px and the inner ring, inset 21 px, spans 258 px.
            val outerSize = Size(size.width - 9f * 2, size.height - 9f * 2)
            val outerOffset = Offset(9f, 9f)
            // Faint full circle as a track, drawn first so the moving arc paints over it.
            drawArc(
                color = Color.White.copy(alpha = 0.15f), startAngle = 0f, sweepAngle = 360f,
                useCenter = false, topLeft = outerOffset, size = outerSize, style = Stroke(5f)
            )
            drawArc(
                color = Color.White, startAngle = outerAngle, sweepAngle = 240f,
                useCenter = false, topLeft = outerOffset, size = outerSize,
                style = Stroke(5f, cap = StrokeCap.Round)
            )
            val innerSize = Size(size.width - 21f * 2, size.height - 21f * 2)
            val innerOffset = Offset(21f, 21f)
            drawArc(
                color = Color.White.copy(alpha = 0.1f), startAngle = 0f, sweepAngle = 360f,
                useCenter = false, topLeft = innerOffset, size = innerSize, style = Stroke(4f)
            )
            drawArc(
                color = Color.White.copy(alpha = 0.6f), startAngle = innerAngle, sweepAngle = 160f,
                useCenter = false, topLeft = innerOffset, size = innerSize,
                style = Stroke(4f, cap = StrokeCap.Round)
            )
        }
        // Drawn after the Canvas inside the centring Box, so the dot sits above the rings at the
        // centre.
        Box(
            Modifier.size(10.dp).clip(CircleShape)
                .background(Color.White.copy(alpha = if (accent) 1f else 0.7f))
        )
    }
}

/**
 * Green filled circle with a white glyph, shown for the 800 ms FRONT_DETECTED phase.
 */
@Composable
fun CardDetectedIcon() {
    Box(
        Modifier.size(100.dp).clip(CircleShape).background(successColor.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center
    ) {
        Text("\u2713", color = Color.White, fontSize = 42.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Dark circle holding a simplified card face, a photo dot and two text bars, shown while FLIP_CARD
 * waits.
 */
@Composable
fun FlipCardIcon() {
    Box(
        Modifier.size(96.dp).clip(CircleShape).background(Color(0xFF1E1E1E).copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier.width(58.dp).height(38.dp).clip(RoundedCornerShape(6.dp))
                .background(Color.White.copy(alpha = 0.75f))
        ) {
            Row(
                Modifier.fillMaxSize().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(18.dp).clip(CircleShape).background(Color(0xFFBDBDBD)))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Box(
                        Modifier.width(20.dp).height(3.dp).clip(RoundedCornerShape(2.dp))
                            .background(Color(0xFFBDBDBD))
                    )
                    Box(
                        Modifier.width(15.dp).height(3.dp).clip(RoundedCornerShape(2.dp))
                            .background(Color(0xFFBDBDBD))
                    )
                }
            }
        }
    }
}

/**
 * White circle with a dark glyph, shown once processAsync has delivered its result.
 */
@Composable
fun SuccessCheckmark() {
    Box(
        Modifier.size(96.dp).clip(CircleShape).background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Text("\u2713", color = Color(0xFF1A1A1A), fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Rounded label for the scan hint; highlight swaps the dark background for green.
 */
@Composable
fun InstructionPill(text: String, highlight: Boolean = false) {
    val bg = if (highlight) successColor.copy(alpha = 0.92f) else darkPillColor
    Box(
        Modifier.clip(RoundedCornerShape(20.dp)).background(bg)
            .padding(horizontal = 20.dp, vertical = 10.dp)
    ) {
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.W500,
            textAlign = TextAlign.Center)
    }
}

/**
 * 44 dp circular tap target shared by the close, torch and help buttons; content is centred
 * inside.
 */
@Composable
fun DarkRoundButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(darkButtonColor).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { content() }
}

/**
 * Full-screen centred card with a sample card drawing and guidance text. Only the button calls
 * onDismiss, so taps elsewhere do nothing here.
 */
@Composable
fun IntroModal(onDismiss: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            Modifier.padding(horizontal = 28.dp).clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF1E1E1E)).padding(24.dp)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier.width(170.dp).height(106.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF2C2C2C))
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Green outline in pixel units, drawn before the Row so the card contents
                        // appear on top of it.
                        drawRoundRect(successColor, cornerRadius = CornerRadius(16f), style = Stroke(4f))
                    }
                    Row(
                        Modifier.fillMaxSize().padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier.size(38.dp).clip(CircleShape).background(Color(0xFF555555)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("\uD83D\uDC64", fontSize = 20.sp)
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Box(
                                Modifier.width(70.dp).height(5.dp).clip(RoundedCornerShape(3.dp))
                                    .background(Color(0xFF888888))
                            )
                            Box(
                                Modifier.width(55.dp).height(5.dp).clip(RoundedCornerShape(3.dp))
                                    .background(Color(0xFF666666))
                            )
                            Box(
                                Modifier.width(80.dp).height(5.dp).clip(RoundedCornerShape(3.dp))
                                    .background(Color(0xFF666666))
                            )
                        }
                    }
                }
                Box(
                    Modifier.size(28.dp).clip(CircleShape).background(successColor),
                    contentAlignment = Alignment.Center
                ) {
                    Text("\u2713", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    "Keep all the details visible", color = accentTextColor, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
                )
                Text(
                    "Make sure you keep the document well lit. All document fields should be visible on the camera screen.",
                    color = Color(0xFFCCCCCC), fontSize = 14.sp, lineHeight = 22.sp,
                    textAlign = TextAlign.Center
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) {
                        Text(
                            "Got it", color = accentTextColor, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Three tips paged by a local index, over a dimmed backdrop that dismisses on tap. The header
 * buttons move between pages, and the final button closes the sheet instead of advancing.
 */
@Composable
fun HelpBottomSheet(onDismiss: () -> Unit) {
    // Local to the sheet, so it returns to the first tip each time the sheet is reopened.
    var page by remember { mutableStateOf(0) }
    // Must equal the size of tips, because tips[page] is indexed directly and the Next and Done
    // logic and the dots use this count.
    val pageCount = 3
    val tips = listOf(
        HelpPage(
            "Keep all the fields visible",
            "Make sure you aren't covering parts of the document with a finger, including the bottom lines. Also watch out for hologram reflections.",
            { HandCoverIllustration() }
        ),
        HelpPage(
            "Watch out for harsh light",
            "Avoid direct harsh light because it reflects from the document and can make parts of it unreadable.",
            { GlareIllustration() }
        ),
        HelpPage(
            "Keep still while scanning",
            "Try to keep the phone and document still while scanning. Moving either can blur the image.",
            { BlurIllustration() }
        )
    )
    // Any tap on the dimmed area outside the panel calls onDismiss.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color(0xFF1E1E1E))
                // Swallows taps so they don't reach the dismissing backdrop
                .clickable { }
                .padding(24.dp)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier.width(40.dp).height(4.dp).clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFF555555))
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The Spacer stands in for Back on the first page, so Next stays in the same
                    // place.
                    if (page > 0) {
                        TextButton(onClick = { page -= 1 }) {
                            Text("Back", color = Color(0xFFCCCCCC), fontSize = 15.sp)
                        }
                    } else {
                        Spacer(Modifier.width(64.dp))
                    }
                    // Example: on page 2, the last of 0..2, the button reads Done and dismisses
                    // instead of incrementing.
                    TextButton(onClick = {
                        if (page < pageCount - 1) page += 1 else onDismiss()
                    }) {
                        Text(
                            if (page < pageCount - 1) "Next" else "Done", color = accentTextColor,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // Within range because page only moves between 0 and pageCount - 1.
                val tip = tips[page]
                Box(Modifier.fillMaxWidth().height(130.dp), contentAlignment = Alignment.Center) {
                    tip.body()
                }
                // Red badge shown under every tip illustration, marking it as the thing to avoid.
                Box(
                    Modifier.size(28.dp).clip(CircleShape).background(errorColor),
                    contentAlignment = Alignment.Center
                ) {
                    Text("\u2715", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    tip.title, color = accentTextColor, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
                )
                Text(
                    tip.message, color = Color(0xFFCCCCCC), fontSize = 14.sp, lineHeight = 22.sp,
                    textAlign = TextAlign.Center
                )
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One dot per page; the current page's dot is larger and uses the accent
                    // colour.
                    for (index in 0 until pageCount) {
                        Box(
                            Modifier.padding(horizontal = 4.dp)
                                .size(if (index == page) 10.dp else 8.dp)
                                .clip(CircleShape)
                                .background(if (index == page) accentTextColor else Color(0xFF555555))
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Red-outlined card sketch with a glyph on the left covering part of it, illustrating hidden
 * fields.
 */
@Composable
fun HandCoverIllustration() {
    Box(
        Modifier.width(160.dp).height(100.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF2C2C2C)),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawRoundRect(errorColor, cornerRadius = CornerRadius(16f), style = Stroke(4f))
        }
        Row(
            Modifier.fillMaxSize().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("\uD83E\uDD1A", fontSize = 28.sp)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier.width(55.dp).height(5.dp).clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF666666))
                )
                Box(
                    Modifier.width(40.dp).height(5.dp).clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF666666))
                )
            }
        }
    }
}

/**
 * Card sketch crossed by two translucent white diagonal bands drawn in the Canvas, with the face
 * and text bars drawn above them.
 */
@Composable
fun GlareIllustration() {
    Box(
        Modifier.width(160.dp).height(100.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF2C2C2C))
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawRoundRect(errorColor, cornerRadius = CornerRadius(16f), style = Stroke(4f))
            // Runs from 30 percent across the top edge to 70 percent across the bottom edge, so
            // its slant scales with the box.
            drawLine(
                Color.White.copy(alpha = 0.5f),
                Offset(size.width * 0.3f, 0f),
                Offset(size.width * 0.7f, size.height),
                strokeWidth = 28f
            )
            drawLine(
                Color.White.copy(alpha = 0.25f),
                Offset(size.width * 0.55f, 0f),
                Offset(size.width * 0.95f, size.height),
                strokeWidth = 16f
            )
        }
        Row(
            Modifier.fillMaxSize().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(Color(0xFF555555)),
                contentAlignment = Alignment.Center
            ) {
                Text("\uD83D\uDC64", fontSize = 16.sp)
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier.width(55.dp).height(5.dp).clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF666666))
                )
                Box(
                    Modifier.width(40.dp).height(5.dp).clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF666666))
                )
            }
        }
    }
}

/**
 * Red-outlined card holding three faint full-width bars that stand in for blurred text lines.
 */
@Composable
fun BlurIllustration() {
    Box(
        Modifier.width(160.dp).height(100.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1A1A1A))
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawRoundRect(errorColor, cornerRadius = CornerRadius(16f), style = Stroke(4f))
        }
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center
        ) {
            for (line in 0 until 3) {
                // The vertical padding sits inside the 6 dp height, so each visible bar is about 4
                // dp tall, followed by a 4 dp gap.
                Box(
                    Modifier.fillMaxWidth().height(6.dp).padding(vertical = 1.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF555555).copy(alpha = 0.55f))
                )
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}
