package com.dallefen.ghanacardsdk.model

/**
 * Sealed result type of a Ghana Card scan.
 *
 * Always check the result type before unpacking.
 *
 * @see DalmeLiaData
 * @see DalmeLiaError
 */
public sealed class DalmeLiaResult {
    /**
     * Ghana Card was successfully scanned.
     *
     * @property data Parsed field data of the card.
     */
    public data class Success(val data: DalmeLiaData) : DalmeLiaResult()

    /**
     * An error occurred during scanning.
     *
     * @property error Detailed error information.
     */
    public data class Error(val error: DalmeLiaError) : DalmeLiaResult()
}
