package app.scan

import androidx.compose.runtime.Composable

/**
 * Equality includes body, a lambda compared by reference, not content.
 */
data class HelpPage(
    val title:   String,
    val message: String,
    val body:    @Composable () -> Unit
)
