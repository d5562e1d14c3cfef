/*
 * Holds the text read from a card back, including parsed MRZ fields and the raw MRZ lines. Every
 * field defaults to empty, so a field that was not read stays blank.
 */
package dalmelia.cardinfo

data class BackCardInfo(
    @JvmField val idNumber: String = "",
    @JvmField val name: String = "",
    // MRZ data from the back of the card
    @JvmField val mrzFullName: String = "",
    @JvmField val mrzDocumentNumber: String = "",
    @JvmField val mrzDateOfBirth: String = "",
    @JvmField val mrzDateOfExpiry: String = "",
    @JvmField val mrzSex: String = "",
    @JvmField val mrzPersonalNumber: String = "",
    @JvmField val mrzNationality: String = "",
    val mrzRawLines: List<String> = emptyList()
)
