/*
 * Renders one picking list as an outlined card. The card has a header row with the list number and
 * wrapping badges for sales order types and campaign codes, an optional subtitle, and one grey
 * card per zone. The subtitle uses production order numbers when there are any and otherwise falls
 * back to customer details. Each zone card shows its batch count and, when the zone is not
 * assignable, who holds it. Taps reach onZoneClick only for assignable zones.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemZone

@Composable
fun PickingListBatchListItem(
    item: PickingListAndPickingBatchQueryResponseItem,
    onZoneClick: (PickingListAndPickingBatchQueryResponseItem, PickingListAndPickingBatchQueryResponseItemZone) -> Unit,
    modifier: Modifier = Modifier
) {
    val title = item.number
    // A null productionOrderNumbers is treated as empty. ["P1","P2"] gives "P1, P2". With no
    // numbers, customerName "Store" and customerNumber "42" give "Store (42)", the number alone
    // gives "(42)", and neither gives null.
    val subtitle = run {
        val prodOrderNums = item.productionOrderNumbers ?: emptyList()

        // Prefer production order numbers if provided
        if (prodOrderNums.isNotEmpty()) {
            prodOrderNums.joinToString(", ")
        } else {
            when {
                item.customerName != null && item.customerNumber != null ->
                    "${item.customerName} (${item.customerNumber})"

                item.customerName != null ->
                    item.customerName

                item.customerNumber != null ->
                    "(${item.customerNumber})"

                else -> null
            }
        }
    }

    OutlinedCard(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = Color.White)
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(6.dp))
                // weight(1f) gives the badges only the width left after the title and spacer, so
                // extra badges wrap onto new lines instead of widening the row.
                FlowRow(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    item.salesOrderTypeNames.forEach { typeName ->
                        SalesOrderTypeBadge(typeName)
                    }
                    // Duplicates are removed before blanks are dropped, so ["A","A"," "] yields a
                    // single "A" badge. A null list yields no campaign badges.
                    val campaignCodes =
                        (item.campaignCodes ?: emptyList()).distinct().filter { it.isNotBlank() }
                    campaignCodes.forEach { code ->
                        CampaignBadge(code)
                    }
                }
            }
            // Both a null subtitle and a blank one are skipped. A blank one occurs, for example,
            // when the production order list holds only empty strings, which join to "".
            subtitle?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.End) }

            item.zones.forEach { zone ->
                val assignable = zone.isAssignable
                val colorBlack = Color.Black
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = assignable) {
                            // The parent item is passed along with the zone, so the caller knows
                            // which picking list the tapped zone belongs to.
                            onZoneClick(item, zone)
                        },
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF2F2F2))
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text("Zone ${zone.codeExternal}", style = MaterialTheme.typography.bodyMedium, color = colorBlack)
                        zone.groupName?.let { groupName ->
                            Text(
                                groupName,
                                style = MaterialTheme.typography.bodySmall,
                                color = colorBlack
                            )
                        }
                        // The same noOfBatches value is shown as text with a trailing space and is
                        // also passed to batchIcons.
                        StatusRow(
                            label = "Batches",
                            something = {Text("${zone.noOfBatches} ")}
                        ) { batchIcons(zone.noOfBatches) }
                        // The assignee line needs both conditions. An assignable zone that still
                        // has assignedTo set shows no assignee, and a locked zone without a name
                        // shows nothing extra.
                        if (!assignable && zone.assignedTo != null) {
                            Text(
                                "Assigned to ${zone.assignedTo}",
                                style = MaterialTheme.typography.bodySmall,
                                color = colorBlack
                            )
                        }
                    }
                }
            }
        }
    }
}
