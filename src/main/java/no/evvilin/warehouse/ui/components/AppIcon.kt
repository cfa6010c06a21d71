package no.evvilin.warehouse.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.evvilin.warehouse.R

/**
 * The icon of the top bar's button that opens the drawer.
 */
@Composable
fun AppIcon() {
    Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.app_name))
}
