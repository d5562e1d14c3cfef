package dalmelia.cardinfo

/**
 * Every field defaults to empty, so process can start from BackCardInfo() before results arrive.
 */
data class BackCardInfo(
    val idNumber: String = "",
    val name: String = "",
    // MRZ data from the back of the card
    val mrzFullName: String = "",
    val mrzDocumentNumber: String = "",
    val mrzDateOfBirth: String = "",
    val mrzDateOfExpiry: String = "",
    val mrzSex: String = "",
    val mrzPersonalNumber: String = "",
    val mrzNationality: String = "",
    val mrzRawLines: List<String> = emptyList()
)
