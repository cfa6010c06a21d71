/*
 * Callbacks that store or clear top-bar actions, keyed by an owner object.
 */
package no.evvilin.warehouse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

data class AppChromeController(
    val setTopBarActions: (owner: Any, actions: @Composable (RowScope.() -> Unit)) -> Unit,
    val clearTopBarActions: (owner: Any) -> Unit,
)
