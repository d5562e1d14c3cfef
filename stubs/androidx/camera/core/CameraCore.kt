// STAND-IN for the camera (a device, which can't be had here): the androidx.camera.core classes
// and members that the project calls. What the lens sees is the Bitmap that the host sets in
// Lens.scene; bound analysis use cases get frames of it and ImageCapture hands stills of it.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * What is in front of the lens (none: no frames, no stills), how far the sensor's image must be
 * turned to stand upright (90 for a phone held upright) and the torch's state.
 */
object Lens {
    @Volatile
    var scene: Bitmap? = null

    @Volatile
    var rotationDegrees: Int = 0

    @Volatile
    var torchOn: Boolean = false
        internal set
}

interface Camera {
    val cameraControl: CameraControl
}

class CameraControl internal constructor() {
    fun enableTorch(torch: Boolean) {
        Lens.torchOn = torch
    }
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageInfo(val rotationDegrees: Int)

class PlaneProxy(val buffer: ByteBuffer)

/**
 * One frame or still of the scene as the sensor gives it, turned back by Lens.rotationDegrees;
 * planes[0] holds it as JPEG, as a still's does.
 */
class ImageProxy(scene: Bitmap, private val onClose: () -> Unit = {}) : AutoCloseable {
    val imageInfo = ImageInfo(Lens.rotationDegrees)

    private val scene = if (imageInfo.rotationDegrees == 0) scene else Bitmap.createBitmap(
        scene, 0, 0, scene.width, scene.height, Matrix().apply { postRotate(-imageInfo.rotationDegrees.toFloat()) }, true
    )

    val planes: Array<PlaneProxy> by lazy {
        val jpeg = ByteArrayOutputStream()
        scene.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)
        arrayOf(PlaneProxy(ByteBuffer.wrap(jpeg.toByteArray())))
    }

    fun toBitmap(): Bitmap = scene.copy(Bitmap.Config.ARGB_8888, false)

    override fun close() = onClose()
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val scene = Lens.scene
        executor.execute {
            if (scene == null) callback.onError(ImageCaptureException("Nothing in front of the lens"))
            else callback.onCaptureSuccess(ImageProxy(scene))
        }
    }

    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

/**
 * While running, hands the analyzer a frame of the scene on its executor, the next one a frame's
 * time after the last is closed; waits while there is no scene.
 */
class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    @Volatile
    private var running = false
    private var generation = 0

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    @Synchronized
    internal fun start() {
        if (running) return
        running = true
        next(++generation, 0)
    }

    @Synchronized
    internal fun stop() {
        running = false
    }

    private fun next(run: Int, delayMs: Long) {
        clock.schedule({ frame(run) }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun frame(run: Int) {
        if (!running || run != generation) return
        val scene = Lens.scene
        val executor = executor
        val analyzer = analyzer
        if (scene == null || executor == null || analyzer == null) return next(run, FRAME_MS)
        try {
            executor.execute { analyzer.analyze(ImageProxy(scene) { next(run, FRAME_MS) }) }
        } catch (e: RejectedExecutionException) {
            stop()
        }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        private const val FRAME_MS = 33L
        private val clock = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "camera-frames").apply { isDaemon = true } }
    }
}
