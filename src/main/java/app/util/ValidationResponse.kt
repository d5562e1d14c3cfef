/*
 * Carries a validity flag, a reason string and a limit-exceeded flag.
 */
package app.util

data class ValidationResponse(
    val isValid: Boolean,
    val reason: String,
    val isLimitExceeded: Boolean
)
