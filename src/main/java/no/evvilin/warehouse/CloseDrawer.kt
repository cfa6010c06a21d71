/*
 * Suspends until the given Compose drawer has finished animating closed.
 */
package no.evvilin.warehouse

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
