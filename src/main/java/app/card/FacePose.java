/*
 * Immutable value holding three float angles, with data-class style equality, hashing and text
 * form.
 */
package app.card;

public final class FacePose {

    public final float eulerX;

    public final float eulerY;

    public final float eulerZ;

    public FacePose(float eulerX, float eulerY, float eulerZ) {
        super();
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
    }

    @Override
    public final String toString() {
        return "FacePose(eulerX=" + this.eulerX + ", eulerY=" + this.eulerY + ", eulerZ=" + this.eulerZ + ')';
    }

    @Override
    public final int hashCode() {
        // Mixes the three hashes in field order with a multiplier of 31, so swapping two values
        // usually changes the hash.
        return ((Float.hashCode(this.eulerX) * 31) + Float.hashCode(this.eulerY)) * 31 + Float.hashCode(this.eulerZ);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof FacePose))
            return false;
        FacePose facePose = (FacePose) other;
        // Float.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, which matches
        // Float.hashCode, so equal poses always hash alike.
        if (Float.compare(this.eulerX, facePose.eulerX) != 0)
            return false;
        if (Float.compare(this.eulerY, facePose.eulerY) != 0)
            return false;
        if (Float.compare(this.eulerZ, facePose.eulerZ) != 0)
            return false;
        return true;
    }
}
