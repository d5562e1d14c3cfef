package dalmelia.cardinfo

/**
 * passportPhotoBase64 stays empty when no face photo was extracted.
 */
data class FrontCardInfo(
    val surname: String = "",
    val firstname: String = "",
    val dateOfBirth: String = "",
    val dateOfExpiry: String = "",
    val personalIdNumber: String = "",
    val passportPhotoBase64: String = ""
)
