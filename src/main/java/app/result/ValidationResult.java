package app.result;

/**
 * Outcome of ImageValidator: ValidResult or InvalidResult.
 */
public abstract class ValidationResult {
}
