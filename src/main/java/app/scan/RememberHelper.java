package app.scan;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

/*
 * Shared helper that stores a remembered value in the composer and then
 * applies a value through the given setter.
 */
public abstract class RememberHelper {

    public static void rememberAndApply(
            final int rememberedValue,
            final Composer composer,
            final int value,
            final Function2 setter) {

        // Stores rememberedValue before value reaches the setter through apply.
        composer.updateRememberedValue(Integer.valueOf(rememberedValue));
        composer.apply(Integer.valueOf(value), setter);
    }
}
