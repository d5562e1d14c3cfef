/*
 * Immutable crop settings, copied field by field from a CropConfigBuilder at construction, so
 * later changes to the builder do not affect it.
 */
package app.card;

public final class CropConfig {

    public final boolean enabled;

    public final AspectRatio aspectRatio;

    public final int quality;

    public final boolean rotated;

    public CropConfig(CropConfigBuilder builder) {
        this.enabled = builder.enabled;
        this.aspectRatio = builder.aspectRatio;
        this.quality = builder.quality;
        this.rotated = builder.rotated;
    }

}
