/*
 * Lets a screen contribute top-bar actions through the controller provided by
 * LocalAppChromeController. After each successful composition, SideEffect pushes the latest
 * actions under a per-call-site owner key. DisposableEffect clears that owner when the call leaves
 * composition or the controller changes. With no controller provided, nothing happens.
 */
package no.evvilin.warehouse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

val LocalAppChromeController = staticCompositionLocalOf<AppChromeController?> { null }

@Composable
fun RegisterTopBarActions(actionsContent: @Composable RowScope.() -> Unit) {
    val controller = LocalAppChromeController.current
    val owner = remember { Any() }
    val currentActions by rememberUpdatedState(actionsContent)

    DisposableEffect(controller, owner) {
        onDispose { controller?.clearTopBarActions?.invoke(owner) }
    }

    SideEffect {
        controller?.setTopBarActions?.invoke(owner, currentActions)
    }
}
