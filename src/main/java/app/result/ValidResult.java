/*
 * Gives one shared success value, reused through INSTANCE.
 */
package app.result;

public final class ValidResult extends ValidationResult {
    public static final ValidResult INSTANCE = new ValidResult();
}
