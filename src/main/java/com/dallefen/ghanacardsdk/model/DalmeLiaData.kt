package com.dallefen.ghanacardsdk.model

/**
 * Data extracted from a Ghana Card.
 *
 * @property fullName Full name as printed on the card.
 * @property nationality Nationality as printed on the card.
 * @property dateOfBirth Date of birth as printed on the card.
 * @property personalIdNumber Personal ID number.
 * @property sex Sex as printed on the card.
 * @property documentNumber Document number of the card.
 * @property expiryDate Expiry date as printed on the card.
 * @property passportPhotoBase64 Base64-encoded passport photo.
 * @property processingTimeMs Processing time in milliseconds.
 * @property confidence Confidence score of the result.
 */
public data class DalmeLiaData(
    val fullName: String = "",
    val nationality: String = "",
    val dateOfBirth: String = "",
    val personalIdNumber: String = "",
    val sex: String = "",
    val documentNumber: String = "",
    val expiryDate: String = "",
    val passportPhotoBase64: String = "",
    val processingTimeMs: Long = 0L,
    val confidence: Float = 0f,
)
