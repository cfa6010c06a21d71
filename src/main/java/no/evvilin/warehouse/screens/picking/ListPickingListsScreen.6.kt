package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemZone

@Composable
private fun ColumnScope.PickingListBatchCardContent(
    zone: PickingListAndPickingBatchQueryResponseItemZone,
    isSelected: Boolean,
    textColor: Color,
) {
    // The intrinsic minimum height gives the row a bounded height. The colour bar's fillMaxHeight
    // then spans the whole card, at least 82dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 82.dp)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(6.dp)
                .fillMaxHeight()
                .background(
                    color = zone.colorHex.toComposeColorOrNull() ?: androidx.compose.ui.graphics.Color.Transparent,
                    shape = RoundedCornerShape(topStart = 12.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 12.dp)
                )
        )
        Spacer(modifier = Modifier.width(10.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = 10.dp,
                    end = 12.dp,
                    bottom = 10.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same Int selects the plural form and is the number shown, so the label and the
            // value always agree.
            val linesCount = zone.linesToPick.toInt()
            val linesLabel = pluralStringResource(R.plurals.lines_label, linesCount)
            // Trailing zeros are dropped and scientific notation is avoided: 2.500 shows as "2.5",
            // and 10.00 shows as "10" rather than the "1E+1" that stripTrailingZeros alone would
            // print.
            val qtyText = zone.quantityToPick.stripTrailingZeros().toPlainString()
            // compareTo ignores scale, so 1, 1.0 and 1.00 all pick the singular form. Any other
            // value, including fractions such as 0.5, picks the form selected for 2.
            val itemsLabel =
                pluralStringResource(
                    R.plurals.items_label,
                    if (zone.quantityToPick.compareTo(java.math.BigDecimal.ONE) == 0) 1 else 2
                )

            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = zone.name,
                        color = textColor,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                // Cards that are not assignable show the in-picking status under the zone name.
                if (!zone.isAssignable()) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.status_in_picking),
                        color = textColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // The weighted spacer takes the leftover width, pushing the counts and the arrow to
            // the end edge.
            Spacer(modifier = Modifier.weight(1f))

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                SummaryCountLabel(
                    value = linesCount.toString(),
                    label = linesLabel,
                    textColor
                )
                Spacer(modifier = Modifier.width(12.dp))
                SummaryCountLabel(
                    value = qtyText,
                    label = itemsLabel,
                    textColor
                )
            }

            Spacer(modifier = Modifier.width(16.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isSelected) Color(0xFF374151) else Color(0xFF9CA3AF)
            )
        }
    }
}
