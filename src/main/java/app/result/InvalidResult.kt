/*
 * A validation outcome carrying a failure reason, printed as Invalid(reason=...).
 */
package app.result

data class InvalidResult(val reason: String) : ValidationResult() {
    override fun toString(): String = "Invalid(reason=$reason)"
}
