package no.evvilin.warehouse.screens.picking

import androidx.compose.runtime.Composable

/**
 * Fixed inputs for ImmersivePickingProgressBar covering none, partial, complete, fractional, empty
 * and out-of-range progress.
 */
object ComposableSingletonsImmersivePickingProgressBar {
  /**
   * Nothing picked: 0 of 10 requested, mixing an explicit zero with null pickedQty.
   */
  internal val lambda1627369516: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(lines = listOf(previewPickingListLine(lineId = "line-1", requestedQty = 5, pickedQty = 0), previewPickingListLine(lineId = "line-2", requestedQty = 3, pickedQty = null), previewPickingListLine(lineId = "line-3", requestedQty = 2, pickedQty = null)))
      }

  /**
   * Partial progress: 5 of 11 requested units picked, with one line still at zero.
   */
  internal val lambda330161516: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(lines = listOf(previewPickingListLine(lineId = "line-1", requestedQty = 5, pickedQty = 4), previewPickingListLine(lineId = "line-2", requestedQty = 2, pickedQty = 1), previewPickingListLine(lineId = "line-3", requestedQty = 4, pickedQty = 0)))
      }

  /**
   * Every line picked exactly as requested, 10 of 10.
   */
  internal val lambda817556426: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(lines = listOf(previewPickingListLine(lineId = "line-1", requestedQty = 5, pickedQty = 5), previewPickingListLine(lineId = "line-2", requestedQty = 3, pickedQty = 3), previewPickingListLine(lineId = "line-3", requestedQty = 2, pickedQty = 2)))
      }

  /**
   * Fractional quantities given as strings: 3.6 picked of 10.4 requested.
   */
  internal val lambdaNeg1311483611: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(lines = listOf(previewPickingListLine(lineId = "line-1", requestedQtyStr = "4.5", pickedQtyStr = "1.2"), previewPickingListLine(lineId = "line-2", requestedQtyStr = "2.0", pickedQtyStr = "2.0"), previewPickingListLine(lineId = "line-3", requestedQtyStr = "3.9", pickedQtyStr = "0.4")))
      }

  /**
   * Empty line list, so nothing is requested at all.
   */
  internal val lambdaNeg319347641: @Composable () -> Unit = { 
          ImmersivePickingProgressBar(lines = emptyList())
      }

  internal val lambda2033454639: @Composable () -> Unit = { 
          // Picked quantities above the requested amount and below zero.
          ImmersivePickingProgressBar(lines = listOf(previewPickingListLine(lineId = "line-1", requestedQty = 5, pickedQty = 99), previewPickingListLine(lineId = "line-2", requestedQty = 1, pickedQty = -3)))
      }
}
