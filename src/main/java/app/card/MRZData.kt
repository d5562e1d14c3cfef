/*
 * Holds name, document number, dates, sex, nationality and raw text lines, all defaulting to
 * empty.
 */
package app.card

data class MRZData(
    var fullName: String = "",
    var documentNumber: String = "",
    var dateOfBirth: String = "",
    var dateOfExpiry: String = "",
    var sex: String = "",
    val personalNumber: String = "",
    var nationality: String = "",
    var rawLines: List<String> = emptyList()
)
