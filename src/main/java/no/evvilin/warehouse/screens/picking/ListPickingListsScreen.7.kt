/*
 * Builds the small pieces of a row in a list of picking lists and picking batches: a
 * count-over-label column, two rounded pill badges and a hex colour parser. It also holds Compose
 * previews that pass sample data into PickingListBatchListItem. Every preview gets its data from
 * previewPickingListBatchItem. The defaults describe a two-zone picking list, and the batch
 * preview overrides them with one zone and the PICKING_BATCH type. Each preview wraps its content
 * in EvviLinTheme, so MaterialTheme typography and colours come from the app theme.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemType
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemZone
import no.evvilin.warehouse.ui.theme.EvviLinTheme

/**
 * Stacks a count above its label, both centred and drawn in the same colour, so the pair reads as
 * one summary figure.
 */
@Composable
private fun SummaryCountLabel(
    countText: String,
    labelText: String,
    color: Color,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = countText,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = color,
        )
        Spacer(Modifier.width(3.dp))
        Text(
            text = labelText,
            style = MaterialTheme.typography.bodySmall,
            color = color,
        )
    }
}

// Parses a hex colour with or without a leading '#'; null when blank or unparsable.
private fun String?.toComposeColorOrNull(): Color? {
    // A null receiver and surrounding whitespace both collapse to an empty string here, so a null,
    // "" or "   " colour all return null on the next line.
    val raw = this?.trim().orEmpty()
    if (raw.isBlank()) return null
    // Adds the leading '#' that Android's parser requires, so a zone colour of "00D5FF" becomes
    // "#00D5FF", while "#0F766E" passes through unchanged.
    val argb = if (raw.startsWith("#")) raw else "#$raw"
    // parseColor throws IllegalArgumentException for text it cannot read, such as "0F766" or "zz".
    // runCatching turns that into null, so a bad colour value does not throw during composition.
    return runCatching { Color(android.graphics.Color.parseColor(argb)) }.getOrNull()
}

/**
 * Draws a pill-shaped label with a fixed pale blue fill and theme onSurface text. Padding comes
 * after background in the modifier chain, so the fill also covers the padding.
 */
@Composable
private fun SalesOrderTypeBadge(label: String) {
    Text(
        text = label,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .background(
                color = Color(0xFFE8EEF9),
                shape = RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * Uses the same pill layout as SalesOrderTypeBadge but with white text on a fixed magenta fill, so
 * campaign codes look different from order type labels.
 */
@Composable
private fun CampaignBadge(code: String) {
    Text(
        text = code,
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .background(
                color = Color(0xFFE12AFB),
                shape = RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * Shows the campaign badge on its own in a padded column, for checking its colours and corner
 * rounding.
 */
@Preview(showBackground = true, heightDp = 360)
@Composable
private fun PickingListCampaignPreview() {
    EvviLinTheme {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CampaignBadge(code = "CMP-2026-14")
        }
    }
}

@Preview(showBackground = true, heightDp = 520)
@Composable
private fun PickingListBatchListItemPreviewPickingList() {
    EvviLinTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Uses the default sample item, a printed picking list with two zones, with no-op
            // callbacks because previews have no interaction.
            PickingListBatchListItem(
                item = previewPickingListBatchItem(),
                onTagClick = { _, _ -> },
                onShowPackagedClick = {},
                onInfoClick = {},
                onConfirmClick = {},
            )
        }
    }
}

@Preview(showBackground = true, heightDp = 460)
@Composable
private fun PickingListBatchListItemPreviewPickingBatch() {
    EvviLinTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Passing zones here replaces the default list entirely, so this item has one
            // completed zone and zoneCount comes out as 1.
            PickingListBatchListItem(
                item = previewPickingListBatchItem(
                    id = "pb-1",
                    number = "BATCH-204",
                    type = PickingListAndPickingBatchQueryResponseItemType.PICKING_BATCH,
                    customerName = "Lindmo Marked",
                    customerCode = "C1044",
                    tags = listOf("Drone"),
                    zones = listOf(
                        PickingListAndPickingBatchQueryResponseItemZone(
                            zoneId = "zone-batch",
                            name = "Batch Deck",
                            warehouseId = "wh-1",
                            warehouseName = "Oslo",
                            totalOrderLines = 6L,
                            totalQty = BigDecimal("14"),
                            pickedOrderLines = 6L,
                            packedOrderLines = 5L,
                            completed = true,
                            color = "00D5FF",
                        ),
                    ),
                ),
                onTagClick = { _, _ -> },
                onShowPackagedClick = {},
                onInfoClick = {},
                onConfirmClick = {},
            )
        }
    }
}

@Preview(showBackground = true, heightDp = 420)
@Composable
private fun PickingListBatchListItemPreviewLoadingState() {
    EvviLinTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Sets every loading flag and hasPickedBulks to true at once, so all these states show
            // together in one render.
            PickingListBatchListItem(
                item = previewPickingListBatchItem(),
                onTagClick = { _, _ -> },
                onShowPackagedClick = {},
                onInfoClick = {},
                onConfirmClick = {},
                showPackedLoading = true,
                showPickedLoading = true,
                isConfirmationLoading = true,
                hasPickedBulks = true,
            )
        }
    }
}

/**
 * Builds the sample item that every preview uses. Only id, number, type, customer fields, tags and
 * zones can be overridden; username, order count and the confirmation flags are fixed. printed is
 * true only for PICKING_LIST, so the batch preview shows as unprinted. zoneCount is taken from
 * zones.size, which gives 2 for the defaults, and customerCode is passed on as customerNumber. The
 * default zones pair a completed zone with 1 of 8 lines picked against an unfinished zone with no
 * colour.
 */
private fun previewPickingListBatchItem(
    id: String = "pl-1",
    number: String = "PL-2045",
    type: PickingListAndPickingBatchQueryResponseItemType = PickingListAndPickingBatchQueryResponseItemType.PICKING_LIST,
    customerName: String = "Fjordvik Senter",
    customerCode: String = "C1001",
    tags: List<String> = listOf("Web Order"),
    zones: List<PickingListAndPickingBatchQueryResponseItemZone> = listOf(
        PickingListAndPickingBatchQueryResponseItemZone(
            zoneId = "zone-1",
            name = "Main Picking",
            warehouseId = "wh-1",
            warehouseName = "Oslo",
            totalOrderLines = 8L,
            totalQty = BigDecimal("16"),
            pickedOrderLines = 1L,
            packedOrderLines = 8L,
            completed = true,
            color = "0F766E",
        ),
        PickingListAndPickingBatchQueryResponseItemZone(
            zoneId = "zone-2",
            name = "Overflow",
            warehouseId = "wh-1",
            warehouseName = "Oslo",
            totalOrderLines = 3L,
            totalQty = BigDecimal("7"),
            pickedOrderLines = 0L,
            packedOrderLines = 0L,
            completed = false,
            color = null,
        ),
    ),
) = PickingListAndPickingBatchQueryResponseItem(
    id = id,
    number = number,
    username = "picker01",
    type = type,
    numberOfOrders = 8L,
    printed = type == PickingListAndPickingBatchQueryResponseItemType.PICKING_LIST,
    isConfirmed = false,
    isConfirmable = true,
    zoneCount = zones.size.toLong(),
    zones = zones,
    customerName = customerName,
    customerNumber = customerCode,
    salesOrderTags = tags,
    isDroneZone = false,
)
