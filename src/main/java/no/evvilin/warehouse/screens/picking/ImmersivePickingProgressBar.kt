/*
 * Draws a picking list's progress as one horizontal bar in which every whole unit to pick gets an
 * equal-width chunk. Each line's quantities are turned into whole numbers and clamped, and lines
 * with nothing to pick are dropped. The picked count of each line is animated, and the Canvas then
 * paints that line's chunks one after another, starting from the left. A line with no picked
 * quantity uses the not-started color, while a started line uses the missing color under its
 * picked fill. The previews feed the bar sample lines built by the previewPickingListLine helpers.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import no.evvilin.warehouse.homeless.PickingListLineEntity
import no.evvilin.warehouse.ui.theme.EvviLinTheme

@Composable
fun ImmersivePickingProgressBar(
    pickingListLines: List<PickingListLineEntity>,
    modifier: Modifier = Modifier
) {
    val lineProgresses = pickingListLines.map { line ->
        val quantityToPick = line.quantityToPick.toInt().coerceAtLeast(0)
        // A null stays null and marks a line that is not started. Other values are truncated and
        // then clamped, so 5 against 1 to pick gives 1, -1 gives 0 (which still counts as started)
        // and "1.50" gives 1.
        val picked = line.pickedQuantity?.toInt()?.coerceIn(0, quantityToPick)
        LineProgress(
            id = line.id,
            quantityToPick = quantityToPick,
            pickedQuantity = picked
        )
    }.filter { it.quantityToPick > 0 }

    // This total is the chunk count for the whole bar. Lines of 2, 3 and 2 units give 7 chunks,
    // each one-seventh of the width.
    val totalQuantity = lineProgresses.sumOf { it.quantityToPick }
    // One animation state is created per kept line, in list order, and its current value is read
    // on every frame. If two lines share an id, associate keeps the later entry.
    val animatedPickedByLineId = lineProgresses.associate { line ->
        val targetPicked = line.pickedQuantity ?: 0
        line.id to animateFloatAsState(
            targetValue = targetPicked.toFloat(),
            animationSpec = tween(ProgressAnimationDurationMs),
            label = "immersive-picking-progress-${line.id}"
        ).value
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(ProgressBarHeight)
            .background(ProgressBarBackgroundColor)
    ) {
        androidx.compose.foundation.Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(ProgressBarHeight)
        ) {
            // An empty or all-zero list would divide the width by zero, so nothing is drawn over
            // the background.
            if (totalQuantity == 0) return@Canvas

            // One chunk per unit to pick; the picked part of a chunk fills it from the left.
            val chunkWidth = size.width / totalQuantity.toFloat()
            // The offset is shared across all lines, so each line's chunks start where the
            // previous line's chunks ended.
            var xOffset = 0f

            lineProgresses.forEach { line ->
                val animatedPicked = animatedPickedByLineId[line.id] ?: 0f
                // A line that has been started but is not fully picked shows the missing color in
                // its unpicked chunks.
                val notStartedColor = if (line.pickedQuantity == null) {
                    ProgressBarChunkNotStartedColor
                } else {
                    ProgressBarChunkMissingColor
                }

                repeat(line.quantityToPick) { index ->
                    drawRect(
                        color = notStartedColor,
                        topLeft = Offset(xOffset, 0f),
                        size = Size(chunkWidth, size.height)
                    )

                    // Chunk i is covered by however much of the animated count lies past i. With
                    // animatedPicked at 1.5, chunk 0 fills fully, chunk 1 fills half and chunk 2
                    // stays empty.
                    val filledFraction = (animatedPicked - index).coerceIn(0f, 1f)
                    if (filledFraction > 0f) {
                        drawRect(
                            color = ProgressBarChunkPickedColor,
                            topLeft = Offset(xOffset, 0f),
                            size = Size(chunkWidth * filledFraction, size.height)
                        )
                    }

                    xOffset += chunkWidth
                }
            }
        }
    }
}

/**
 * This height is applied to both the Box and the Canvas.
 */
private val ProgressBarHeight = 14.dp
private val ProgressBarBackgroundColor = Color.White
private val ProgressBarChunkNotStartedColor = Color(0xFFB9BDC4)
private val ProgressBarChunkMissingColor = Color(0xFFD9534F)
private val ProgressBarChunkPickedColor = Color(0xFF66BB6A)

/**
 * Each change in a picked count eases to its new value over this many milliseconds.
 */
private const val ProgressAnimationDurationMs = 500

@Preview(showBackground = true)
@Composable
private fun ImmersivePickingProgressBarPreviewEmpty() {
    EvviLinTheme {
        ImmersivePickingProgressBar(
            pickingListLines = emptyList()
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ImmersivePickingProgressBarPreviewNotStarted() {
    EvviLinTheme {
        ImmersivePickingProgressBar(
            pickingListLines = listOf(
                previewPickingListLine(id = "1", quantityToPick = 2, pickedQuantity = null),
                previewPickingListLine(id = "2", quantityToPick = 1, pickedQuantity = null),
                previewPickingListLine(id = "3", quantityToPick = 3, pickedQuantity = null)
            )
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ImmersivePickingProgressBarPreviewMixedProgress() {
    EvviLinTheme {
        ImmersivePickingProgressBar(
            pickingListLines = listOf(
                previewPickingListLine(id = "1", quantityToPick = 2, pickedQuantity = null),
                previewPickingListLine(id = "2", quantityToPick = 3, pickedQuantity = 1),
                previewPickingListLine(id = "3", quantityToPick = 2, pickedQuantity = 2)
            )
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ImmersivePickingProgressBarPreviewFullyPicked() {
    EvviLinTheme {
        ImmersivePickingProgressBar(
            pickingListLines = listOf(
                previewPickingListLine(id = "1", quantityToPick = 2, pickedQuantity = 2),
                previewPickingListLine(id = "2", quantityToPick = 3, pickedQuantity = 3)
            )
        )
    }
}

/**
 * "4.00" gives four chunks, and "1.50" truncates to one picked chunk.
 */
@Preview(showBackground = true)
@Composable
private fun ImmersivePickingProgressBarPreviewWithFractionalValues() {
    EvviLinTheme {
        ImmersivePickingProgressBar(
            pickingListLines = listOf(
                previewPickingListLine(id = "1", quantityToPick = "1.00", pickedQuantity = null),
                previewPickingListLine(id = "2", quantityToPick = "4.00", pickedQuantity = "1.50")
            )
        )
    }
}

/**
 * The picked value 5 is clamped to 1, so that line is full. The picked value -1 becomes 0, so both
 * chunks of that line use the missing color.
 */
@Preview(showBackground = true)
@Composable
private fun ImmersivePickingProgressBarPreviewClampedPickedQuantity() {
    EvviLinTheme {
        ImmersivePickingProgressBar(
            pickingListLines = listOf(
                previewPickingListLine(id = "1", quantityToPick = 1, pickedQuantity = 5),
                previewPickingListLine(id = "2", quantityToPick = 2, pickedQuantity = -1)
            )
        )
    }
}

/**
 * Turns the numbers into strings and passes them to the String overload, keeping a null picked
 * value as null.
 */
internal fun previewPickingListLine(
    id: String,
    quantityToPick: Int,
    pickedQuantity: Int?
): PickingListLineEntity {
    return previewPickingListLine(
        id = id,
        quantityToPick = quantityToPick.toString(),
        pickedQuantity = pickedQuantity?.toString()
    )
}

/**
 * Parses the quantity strings with the BigDecimal constructor, which throws NumberFormatException
 * on text it cannot read. The related ids are built from the line id, and the warehouse and unit
 * cost are fixed.
 */
internal fun previewPickingListLine(
    id: String,
    quantityToPick: String,
    pickedQuantity: String?
): PickingListLineEntity {
    return PickingListLineEntity(
        id = id,
        pickingListId = "pl-$id",
        salesOrderLineId = "sol-$id",
        binLocationId = "bin-$id",
        warehouseZoneId = "zone-$id",
        warehouseId = "warehouse-1",
        quantityToPick = BigDecimal(quantityToPick),
        pickedQuantity = pickedQuantity?.let(::BigDecimal),
        unitCost = BigDecimal("10.00")
    )
}
