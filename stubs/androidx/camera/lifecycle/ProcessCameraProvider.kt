// STAND-IN for CameraX's ProcessCameraProvider (the camera is a device, which can't be had here):
// binds use cases to a lifecycle; analysis runs while that lifecycle is started.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    private val bound = mutableListOf<Pair<LifecycleOwner, LifecycleEventObserver>>()
    private val analyses = mutableListOf<ImageAnalysis>()

    /**
     * The selector is ignored here, whereas CameraX's bindToLifecycle uses it to choose the
     * camera; this stub also returns a new CameraControl on every call.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val analysis = useCases.filterIsInstance<ImageAnalysis>()
        analyses += analysis
        val observer = LifecycleEventObserver { source, event ->
            when {
                event == Lifecycle.Event.ON_DESTROY -> analysis.forEach { it.stop() }
                source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) -> analysis.forEach { it.start() }
                else -> analysis.forEach { it.stop() }
            }
        }
        owner.lifecycle.addObserver(observer)
        bound += owner to observer
        return object : Camera {
            override val cameraControl = CameraControl()
        }
    }

    fun unbindAll() {
        analyses.forEach { it.stop() }
        analyses.clear()
        bound.forEach { (owner, observer) -> owner.lifecycle.removeObserver(observer) }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
