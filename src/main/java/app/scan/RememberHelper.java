package app.scan;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

/*
 * Shared helper that stores a remembered value in the composer and then
 * applies a value through the given setter.
 */
public abstract class RememberHelper {

    public static void rememberAndApply(
            final int podText,
            final Composer bytecodeType,
            final int instructionType,
            final Function2 unnamed) {

        // Stores podText as the remembered value before instructionType reaches the setter unnamed
        // through apply.
        bytecodeType.updateRememberedValue(Integer.valueOf(podText));
        bytecodeType.apply(Integer.valueOf(instructionType), unnamed);
    }
}
