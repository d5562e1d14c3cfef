package com.dallefen.ghanacardsdk.model

/**
 * Detailed error information for [DalmeLiaResult.Error].
 *
 * @property code Machine-readable error code for programmatic handling.
 * @property message Human-readable error description.
 */
public data class DalmeLiaError(
    val code: DalmeLiaErrorCode,
    val message: String,
)
