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
     * Sets the measure policy through policyComposer and the resolved locals through
     * localsComposer, then returns the composite-key-hash setter for the caller to apply itself.
     */
    public static Function2 applyNodeSettings(
            final ComposeUiNode.Companion node,
            final Composer policyComposer,
            final MeasurePolicy measurePolicy,
            final Composer localsComposer,
            final CompositionLocalMap compositionLocalMap) {

        set(policyComposer, measurePolicy, node.getSetMeasurePolicy());
        set(localsComposer, compositionLocalMap, node.getSetResolvedCompositionLocals());

        return node.getSetCompositeKeyHash();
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
