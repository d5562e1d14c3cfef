package app.scan;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;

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

        Updater.set_impl(compositeLocals, measurePolicy, elementFactory.getSetMeasurePolicy());
        Updater.set_impl(composer, compositionLocalMap, elementFactory.getSetResolvedCompositionLocals());

        return elementFactory.getSetCompositeKeyHash();
    }
}
