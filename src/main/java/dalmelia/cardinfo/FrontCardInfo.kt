/*
 * Holds the names, dates, ID number and Base64 photo read from a card front. Every field defaults
 * to an empty string.
 */
package dalmelia.cardinfo

data class FrontCardInfo(
    @JvmField val surname: String = "",
    @JvmField val firstname: String = "",
    @JvmField val dateOfBirth: String = "",
    @JvmField val dateOfExpiry: String = "",
    @JvmField val personalIdNumber: String = "",
    @JvmField val passportPhotoBase64: String = ""
)
