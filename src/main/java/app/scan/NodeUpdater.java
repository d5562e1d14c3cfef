package app.scan;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;

import java.util.Objects;

import kotlin.jvm.functions.Function2;

/*
 * Shared helper for applying node settings in Compose.
 */
public abstract class NodeUpdater {

    /**
     * Sets the measure policy through compositeLocals and the resolved locals through composer,
     * then returns the composite-key-hash setter for the caller to apply itself.
     */
    public static Function2 applyNodeSettings(
            final ComposeUiNode.Companion elementFactory,
            final Composer compositeLocals,
            final MeasurePolicy measurePolicy,
            final Composer composer,
            final CompositionLocalMap compositionLocalMap) {

        set(compositeLocals, measurePolicy, elementFactory.getSetMeasurePolicy());
        set(composer, compositionLocalMap, elementFactory.getSetResolvedCompositionLocals());

        return elementFactory.getSetCompositeKeyHash();
    }

    // What Updater.set does (Kotlin compiles it as set-impl, which Java can't name): apply the value
    // when the node is new or the value changed.
    private static void set(final Composer composer, final Object value, final Function2 block) {
        if (composer.getInserting() || !Objects.equals(composer.rememberedValue(), value)) {
            composer.updateRememberedValue(value);
            composer.apply(value, block);
        }
    }
}
