package app.card

// Face detection data: number of faces and their portrait crops
data class FaceDetectionResult(
    val faceCount: Int,
    @JvmField val facePortraits: ArrayList<FacePortrait>
) {
    /**
     * Prints as "Result(...)"; each portrait appears through FacePortrait's own toString.
     */
    override fun toString(): String = "Result(faceCount=$faceCount, facePortraits=$facePortraits)"
}
