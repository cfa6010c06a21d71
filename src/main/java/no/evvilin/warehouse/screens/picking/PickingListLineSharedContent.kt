/*
 * Renders the shared text block for one picking list line: the SKU number, then the product name
 * on one line, then a choice between two order layouts. The choice depends on
 * productionOrderNumber. When it is set, only the formatted production order string appears.
 * Otherwise, the block shows the customer name, followed by a row with the sales order number and
 * the order type name in parentheses.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.PickingListLineEntityExtended

/**
 * Primary color is used for order and customer text; secondary is used for the SKU, the product
 * name and the order type suffix.
 */
val PickingListPrimaryTextColor = Color(0xFF1F1F1F)
val PickingListSecondaryTextColor = Color(0xFF9A9AA0)

@Composable
fun PickingListLineSharedContent(
    pickingListLineExtended: PickingListLineEntityExtended,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = pickingListLineExtended.skuNumber,
            color = PickingListSecondaryTextColor,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(2.dp))
        // The product name is limited to one line and ellipsized, so a long name cannot add rows
        // to the block.
        Text(
            text = pickingListLineExtended.productName,
            color = PickingListSecondaryTextColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Copying the property to a local val lets the null check smart-cast it to non-null before
        // it is passed as the format argument.
        val productionOrderNumber = pickingListLineExtended.productionOrderNumber
        if (productionOrderNumber != null) {
            Text(
                text = stringResource(
                    id = R.string.picking_production_order,
                    productionOrderNumber
                ),
                color = PickingListPrimaryTextColor,
            )
        } else {
            // A null customer name, sales order number or type name renders as empty text. A
            // missing type name still leaves " ()" after the order number.
            Text(
                text = pickingListLineExtended.customerName ?: "",
                color = PickingListPrimaryTextColor,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = pickingListLineExtended.salesOrderNumber ?: "",
                    color = PickingListPrimaryTextColor,
                )
                // For example, order "123" with type "Standard" reads "123 (Standard)".
                Text(
                    text = " (" + (pickingListLineExtended.salesOrderTypeName ?: "") + ")",
                    color = PickingListSecondaryTextColor,
                )
            }
        }
    }
}
