// STAND-IN for CameraX's PreviewView (the camera is a device, which can't be had here): a plain
// view that a Preview use case draws nothing into.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
