/*
 * Mutable builder for CropConfig with public fields; unset fields default to false, THREE_BY_FOUR
 * and a quality of 15.
 */
package app.card;

public final class CropConfigBuilder {

    public boolean enabled;

    public boolean rotated;

    // Not carried over into CropConfig
    public boolean ignoredFlag;

    public CropConfigBuilder() {
    }

    public AspectRatio aspectRatio = AspectRatio.THREE_BY_FOUR;

    public int quality = 15;


}
