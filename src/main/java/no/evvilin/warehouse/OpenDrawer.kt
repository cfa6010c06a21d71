/*
 * Suspends until the given Compose drawer has finished animating open.
 */
package no.evvilin.warehouse

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
