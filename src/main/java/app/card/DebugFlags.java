/*
 * Process-wide mutable switch that stays false until some code sets it.
 */
package app.card;

public abstract class DebugFlags {

    public static boolean enabled;
}
