/*
 * Bundles a face bitmap with its smile and eye-open probabilities, eye spacing, face size
 * percentage and pose.
 */
package app.card

import android.graphics.Bitmap

data class FacePortrait(
    @JvmField val face: Bitmap,
    val smileProbability: Float,
    val leftEyeOpenProbability: Float,
    val rightEyeOpenProbability: Float,
    val pixelBetweenEyes: Double,
    val faceSizePercentage: Float,
    val facePose: FacePose,
    val ageRange: String = ""
)
