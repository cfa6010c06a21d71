/*
 * Provides fixed composable lambdas for the immersive picking mode screen: button labels, icons, a
 * confirm title, a dimmed loading overlay and three sample list items. Each lambda is created once
 * as a field of a Kotlin object and exposed with @JvmField, so callers get the same instance every
 * time instead of building a new lambda. The three samples take data from previewPickingListLine
 * and render it with PickingListLineListItem, using a bordered item and a click handler that does
 * nothing. Nothing here holds mutable state, so the fields can be used in any order.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import no.evvilin.warehouse.R

internal object ComposableSingletonsImmersivePickingModeScreen {

    /**
     * The RowScope receiver lets this be passed directly as a Material3 Button content slot, whose
     * content runs inside a Row.
     */
    @JvmField
    val yesButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_yes))
    }

    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_cancel))
    }

    @JvmField
    val infoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = stringResource(R.string.content_desc_information)
        )
    }

    @JvmField
    val confirmTitleText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.immersive_confirm_title))
    }

    /**
     * Fills all the space its parent gives it and dims it with black at 35% opacity, so the
     * content below stays faintly visible while it is covered.
     */
    @JvmField
    val loadingOverlay: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f))
        ) {
            // White keeps the spinner visible against the dark scrim behind it.
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White
            )
        }
    }

    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_desc_back)
        )
    }

    /**
     * The 22sp font size makes this label larger than the other button labels in this object,
     * which use the default text size.
     */
    @JvmField
    val finishPickingText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.immersive_finish_picking),
            fontSize = 22.sp
        )
    }


    /**
     * Calls previewPickingListLine twice with no arguments, taking the entity from one result and
     * the extended part from the other.
     */
    @JvmField
    val previewListItem: @Composable () -> Unit = {
        PickingListLineListItem(
            pickingListLineEntity = previewPickingListLine().entity,
            pickingListLineExtended = previewPickingListLine().extended,
            showBorder = true,
            onClick = {},
        )
    }


    /**
     * Same sample as previewListItem, but with a picked quantity of 2 passed to both calls, so the
     * item renders a line that already has an amount picked.
     */
    @JvmField
    val previewListItemQuantity: @Composable () -> Unit = {
        PickingListLineListItem(
            pickingListLineEntity = previewPickingListLine(pickedQuantity = BigDecimal("2")).entity,
            pickingListLineExtended = previewPickingListLine(pickedQuantity = BigDecimal("2")).extended,
            showBorder = true,
            onClick = {},
        )
    }

    /**
     * The positional arguments rely on constructor property order, so reordering those properties
     * silently changes which fields are cleared. The positional arguments after pickingListLineType
     * compile only while pickingListLineType stays the second parameter of copy.
     */
    @JvmField
    val previewListItemNonInventory: @Composable () -> Unit = {
        val item = previewPickingListLine()
        val entity = item.entity
        val extended = item.extended
        // Clears the fourth and fifth entity fields and the third to sixth extended fields
        PickingListLineListItem(
            pickingListLineEntity = entity.copy(entity.component1(), entity.component2(), entity.component3(), null, null),
            pickingListLineExtended = extended.copy(
                extended.component1(),
                pickingListLineType = "NON_INVENTORY_TRACKED",
                null,
                null,
                null,
                null
            ),
            showBorder = true,
            onClick = {},
        )
    }
}
