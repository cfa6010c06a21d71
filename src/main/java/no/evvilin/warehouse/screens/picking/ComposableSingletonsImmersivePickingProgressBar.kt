/*
 * Holds fixed composable lambdas that each render ImmersivePickingProgressBar with a hand-built
 * list of at most three picking lines. Together they cover nothing picked, partly picked, fully
 * picked, fractional, empty and out-of-range quantities. Each builds its lines through
 * previewPickingListLine and takes no arguments, so the lambdas share no state and can run in any
 * order.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.runtime.Composable

object ComposableSingletonsImmersivePickingProgressBar {
  /**
   * Only the first line has a picked count, which is zero. The other two pass null, so this case
   * mixes zero and absent picked quantities against 10 units to pick.
   */
  internal val lambda1627369516: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(pickingListLines = listOf(previewPickingListLine(id = "line-1", quantityToPick = 5, pickedQuantity = 0), previewPickingListLine(id = "line-2", quantityToPick = 3, pickedQuantity = null), previewPickingListLine(id = "line-3", quantityToPick = 2, pickedQuantity = null)))
      }

  /**
   * Every line is only partly picked: 4 of 5, 1 of 2 and 0 of 4, which is 5 of 11 units in total.
   */
  internal val lambda330161516: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(pickingListLines = listOf(previewPickingListLine(id = "line-1", quantityToPick = 5, pickedQuantity = 4), previewPickingListLine(id = "line-2", quantityToPick = 2, pickedQuantity = 1), previewPickingListLine(id = "line-3", quantityToPick = 4, pickedQuantity = 0)))
      }

  /**
   * Each line's picked count equals its quantity to pick, giving 10 of 10 units in total.
   */
  internal val lambda817556426: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(pickingListLines = listOf(previewPickingListLine(id = "line-1", quantityToPick = 5, pickedQuantity = 5), previewPickingListLine(id = "line-2", quantityToPick = 3, pickedQuantity = 3), previewPickingListLine(id = "line-3", quantityToPick = 2, pickedQuantity = 2)))
      }

  /**
   * Quantities are passed as decimal text, not integers. Summed, they give 3.6 picked of 10.4 to
   * pick.
   */
  internal val lambdaNeg1311483611: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(pickingListLines = listOf(previewPickingListLine(id = "line-1", quantityToPick = "4.5", pickedQuantity = "1.2"), previewPickingListLine(id = "line-2", quantityToPick = "2.0", pickedQuantity = "2.0"), previewPickingListLine(id = "line-3", quantityToPick = "3.9", pickedQuantity = "0.4")))
      }

  /**
   * The empty list gives the bar no lines to total.
   */
  internal val lambdaNeg319347641: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(pickingListLines = emptyList())
      }

  /**
   * Summed, 99 and -3 give 96 picked against 6 to pick.
   */
  internal val lambda2033454639: @Composable () -> Unit = { 
          // Picked quantities above the requested amount and below zero.
          ImmersivePickingProgressBar(pickingListLines = listOf(previewPickingListLine(id = "line-1", quantityToPick = 5, pickedQuantity = 99), previewPickingListLine(id = "line-2", quantityToPick = 1, pickedQuantity = -3)))
      }
}
