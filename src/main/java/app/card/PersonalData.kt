package app.card

/**
 * Fields default to empty strings, so absent values are empty, not null.
 */
data class PersonalData(
    var dateOfBirth: String = "",
    var dateOfExpiry: String = "",
    var sex: String = "",
    var nationality: String = ""
)

// Data class to hold personal information fields
