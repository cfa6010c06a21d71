/*
 * Shows the immersive picking list for one staff member and ends the session by finishing or
 * unassigning. Until a staff user is set, a PIN dialog is shown. A LaunchedEffect keyed on that
 * user then submits any pending assignment and loads the assigned lines into the shared
 * screenState. Rows are sorted by the sort factor from the extended data and drive the progress
 * bar, the title summary, the open-line and inventory-insight callbacks, and the Finish button.
 * One isSubmitting flag guards every action, hides the PIN dialog and shows a blocking dialog, so
 * finish and unassign cannot overlap with each other or with back navigation.
 */
package no.evvilin.warehouse.screens.picking

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import arrow.core.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.AssignedPickingListLineResponseItem
import no.evvilin.warehouse.homeless.PickingListLineEntity
import no.evvilin.warehouse.homeless.PickingListLineEntityExtended
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerTxResponse
import no.evvilin.warehouse.homeless.WarehouseZoneType
import no.evvilin.warehouse.homeless.isQuantityConfirmation
import no.evvilin.warehouse.homeless.sbServerTxResponseToPickingListLineEntities
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.screens.inventory.InventoryInfoButton
import no.evvilin.warehouse.screens.inventory.InventoryInsightContext
import no.evvilin.warehouse.screens.inventory.InventoryInsightDialog
import no.evvilin.warehouse.screens.staffpin.StaffPinDialog
import no.evvilin.warehouse.screens.staffpin.StaffPinUser
import no.evvilin.warehouse.ui.theme.EvviLinTheme
import java.math.BigDecimal

/**
 * Map plus keeps every existing line and replaces only the ids present in the update. For example,
 * {a: x, b: y} merged with {b: z} gives {a: x, b: z}. No line is ever removed here. With the
 * default empty extendedDataUpdate, the extended data is carried over unchanged.
 */
fun PickingModeScreenState.mergeEntities(
  entitiesUpdate: PickingModeEntities,
  extendedDataUpdate: PickingModeExtendedData = PickingModeExtendedData(),
): PickingModeScreenState =
  copy(
    entities =
      PickingModeEntities(
        entities.assignedPickingListLineById + entitiesUpdate.assignedPickingListLineById
      ),
    extendedData =
      PickingModeExtendedData(
        extendedData.assignedPickingListLineById + extendedDataUpdate.assignedPickingListLineById
      ),
  )

/**
 * Wraps the lines that sbServerTxResponseToPickingListLineEntities extracts, so the result can be
 * passed straight to mergeEntities as entitiesUpdate.
 */
fun SbServerTxResponse.toPickingModeEntitiesUpdate(): PickingModeEntities =
  PickingModeEntities(sbServerTxResponseToPickingListLineEntities(this))

/**
 * Reads and writes screenState directly. The loading flag, pending assignment and line maps live
 * there, so they outlive this composable's remembered state. Finish, unassign and line opening are
 * reported to the caller through the callback parameters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImmersivePickingModeListScreen(
  sbAuthMachinery: SBAuthMachinery,
  screenState: MutableState<PickingModeScreenState>,
  staffUser: StaffPinUser?,
  onStaffUserChange: (StaffPinUser) -> Unit,
  onCancelStaffPin: () -> Unit,
  onOpenLine: (String) -> Unit,
  onFinish: () -> Unit,
) {
  // Set by the back handler and the app bar arrow, and cleared by the dialog's dismiss paths and
  // its confirm button.
  val showExitDialog = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // Shared busy flag: every click and dismiss handler checks it first, and it is handed to both
  // submit helpers as isFinishing.
  val isSubmitting = remember { mutableStateOf(false) }
  // Non-null while the inventory insight dialog is open. The setter is passed down to each row's
  // info button.
  val (inventoryInsightContext, setInventoryInsightContext) =
    remember { mutableStateOf<InventoryInsightContext?>(null) }

  // Nullable keys sort first in sortedBy, so a line without an extended entry or sort factor lands
  // at the top. Ties keep map iteration order because the sort is stable.
  val lines =
    screenState.value.entities.assignedPickingListLineById.values
      .sortedBy { screenState.value.extendedData.assignedPickingListLineById[it.id]?.sortFactor }
  val lineCount = lines.size
  // Sums over the sorted lines. Unpicked lines add zero to totalPicked, so quantities to pick of 5
  // and 3 with picked 2 and null give a progress of 2 of 8.
  val totalToPick = lines.fold(BigDecimal.ZERO) { acc, entity -> acc.add(entity.quantityToPick) }
  val totalPicked =
    lines.fold(BigDecimal.ZERO) { acc, entity ->
      acc.add(entity.pickedQuantity ?: BigDecimal.ZERO)
    }

  // While loading, the title shows the generic picking title if no staff user is chosen yet, and a
  // loading title once a user is chosen. After loading, it shows the line count plus picked/total.
  val title: String =
    if (screenState.value.isLoading) {
      stringResource(
        if (staffUser == null) {
          R.string.screen_title_picking
        } else {
          R.string.screen_title_loading
        }
      )
    } else {
      stringResource(
        R.string.summary_with_separator,
        pluralStringResource(R.plurals.lines_count, lineCount, lineCount),
        stringResource(
          R.string.picking_quantity_progress,
          totalPicked.stripTrailingZeros().toPlainString(),
          totalToPick.stripTrailingZeros().toPlainString(),
        ),
      )
    }

  // The check only prevents a new launch while a submit is already marked as running. The flag
  // itself is passed to the helper as isFinishing, together with the staff user and screenState.
  val submitFinishRequest = {
    if (!isSubmitting.value) {
      scope.launch {
        submitFinishRequest(
          screenState = screenState,
          sbAuthMachinery = sbAuthMachinery,
          staffUser = staffUser,
          context = context,
          onFinish = onFinish,
          isFinishing = isSubmitting,
        )
      }
    }
  }

  // Same guard as finishing, but this helper gets neither screenState nor the staff user.
  val submitUnassignRequest = {
    if (!isSubmitting.value) {
      scope.launch {
        submitUnassignRequest(
          sbAuthMachinery = sbAuthMachinery,
          context = context,
          onFinish = onFinish,
          isFinishing = isSubmitting,
        )
      }
    }
  }

  // Back gesture/button opens the exit confirmation.
  BackHandler {
    // Back is ignored while submitting, so the exit dialog cannot open over a running request.
    if (!isSubmitting.value) showExitDialog.value = true
  }

  // Load data when staff is selected
  LaunchedEffect(staffUser) {
    // The effect restarts whenever staffUser changes, and does nothing while no user is set.
    if (staffUser == null) return@LaunchedEffect

    // Skip if lines are already loaded
    val isAlreadyLoaded = screenState.value.entities.assignedPickingListLineById.isNotEmpty()
    // A user change with lines already in state keeps those lines and neither reassigns nor
    // reloads.
    if (isAlreadyLoaded) return@LaunchedEffect

    screenState.value = screenState.value.copy(isLoading = true)

    // First, submit assignment if pending
    val pendingAssignment = screenState.value.pendingAssignment
    if (pendingAssignment != null) {
      // Runs on the IO dispatcher so the network call stays off the main thread. On failure, the
      // error is shown as a toast and the PIN flow is cancelled through onCancelStaffPin. The
      // effect then returns before any load.
      val assignmentResult =
        withContext(Dispatchers.IO) { assignPendingPicking(pendingAssignment, sbAuthMachinery) }
      when (assignmentResult) {
        is Either.Left -> {
          Toast.makeText(
              context,
              assignmentResult.value.toUserMessage(sbAuthMachinery.ctx),
              Toast.LENGTH_SHORT,
            )
            .show()
          onCancelStaffPin()
          return@LaunchedEffect
        }

        is Either.Right -> {
          // Clearing the pending assignment after success keeps a later run of this effect from
          // submitting it again. The lines are then reloaded on IO.
          screenState.value = screenState.value.copy(pendingAssignment = null)
        }
      }
    }

    // Then reload lines
    withContext(Dispatchers.IO) { loadAssignedPickingLines(sbAuthMachinery, screenState) }
  }

  // Hidden during a submit, so the PIN prompt cannot pop up over a finish or unassign in progress.
  if (staffUser == null && !isSubmitting.value) {
    StaffPinDialog(
      sbAuthMachinery = sbAuthMachinery,
      onSuccess = onStaffUserChange,
      onCancel = onCancelStaffPin,
    )
  }

  // Exit confirmation with the number of unpicked lines.
  if (showExitDialog.value) {
    // A line counts as picked as soon as pickedQuantity is non-null, even when that value is zero.
    val unpickedCount =
      screenState.value.entities.assignedPickingListLineById.values.count {
        it.pickedQuantity == null
      }
    AlertDialog(
      onDismissRequest = { if (!isSubmitting.value) showExitDialog.value = false },
      icon = { Icon(imageVector = Icons.Filled.Warning, contentDescription = null) },
      title = { Text(stringResource(R.string.immersive_confirm_title)) },
      text = {
        Text(
          if (unpickedCount == 0) {
            stringResource(R.string.immersive_confirm_body_complete)
          } else {
            // The unpicked count fills the placeholder of the unfinished body text; when it is 0,
            // the complete-body text is used instead.
            stringResource(R.string.immersive_confirm_body_unfinished, unpickedCount)
          }
        )
      },
      confirmButton = {
        TextButton(
          onClick = {
            if (!isSubmitting.value) {
              // The dialog is closed before submitUnassignRequest runs, and that lambda checks
              // isSubmitting again before launching the request.
              scope.launch {
                showExitDialog.value = false
                submitUnassignRequest()
              }
            }
          }
        ) {
          Text(stringResource(R.string.yes_unassign_and_exit))
        }
      },
      dismissButton = {
        TextButton(onClick = { if (!isSubmitting.value) showExitDialog.value = false }) {
          Text(stringResource(R.string.keep_working))
        }
      },
    )
  }

  // Block interaction while submitting
  if (isSubmitting.value) {
    // Has no content and cannot be dismissed by back press or outside taps. It only swallows input
    // until isSubmitting turns false.
    Dialog(
      onDismissRequest = {},
      properties =
        DialogProperties(
          dismissOnBackPress = false,
          dismissOnClickOutside = false,
          usePlatformDefaultWidth = false,
        ),
    ) {}
  }

  // Vertical order is progress bar, app bar, list, then Finish button. The list's weight(1f) keeps
  // the button pinned at the bottom.
  Column(
    modifier = Modifier.fillMaxSize().background(PickingListBackgroundColor),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Picking progress above the top app bar
    ImmersivePickingProgressBar(pickingListLines = lines)

    // Top app bar with unassign-and-exit navigation
    TopAppBar(
      title = { Text(title) },
      navigationIcon = {
        IconButton(
          onClick = {
            if (!isSubmitting.value) {
              showExitDialog.value = true
            }
          }
        ) {
          Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.cd_unassign_and_exit),
          )
        }
      },
      windowInsets = WindowInsets(0, 0, 0, 0),
      colors =
        TopAppBarDefaults.topAppBarColors(
          containerColor = PickingListBackgroundColor,
          titleContentColor = PickingListPrimaryTextColor,
          navigationIconContentColor = PickingListPrimaryTextColor,
        ),
    )

    // Main content
    if (screenState.value.isLoading) {
      // Without a staff user nothing is drawn here, and the PIN dialog is the only content above
      // the app bar.
      if (staffUser != null) {
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
          CircularProgressIndicator()
        }
      }
    } else {
      // Rows are drawn from the sorted lines, while hasUnpicked checks the same map unsorted. Both
      // cover the same set of lines.
      val assignedLines = screenState.value.extendedData.assignedPickingListLineById
      val pickingLines = screenState.value.entities.assignedPickingListLineById.values

      // any is false on an empty map, so Finish is enabled when no lines are loaded and nothing is
      // submitting.
      val hasUnpicked = pickingLines.any { it.pickedQuantity == null }

      // weight(1f) gives the list all height left after the bar and button, so it scrolls instead
      // of pushing the button off screen.
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        ListPickingListItems(
          pickingListLines = lines,
          pickingListLineExtendedDataById = assignedLines,
          onClick = onOpenLine,
          onInventoryInfo = setInventoryInsightContext,
        )
      }

      // Finish always visible but enabled only when all lines are picked
      Button(
        onClick = submitFinishRequest,
        modifier =
          Modifier.fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        enabled = !hasUnpicked && !isSubmitting.value,
        colors =
          ButtonDefaults.buttonColors(
            containerColor = Color(0xFFC7F089),
            contentColor = Color(0xFF3A4A2B),
          ),
      ) {
        Text(stringResource(R.string.finish_picking))
      }
    }
  }

  // Inventory insight dialog — opened from the info button on an inventory-tracked row.
  if (inventoryInsightContext != null) {
    // Dismissing clears the context, which removes this dialog on the next composition.
    InventoryInsightDialog(
      auth = sbAuthMachinery,
      context = inventoryInsightContext,
      onDismiss = { setInventoryInsightContext(null) },
    )
  }
}

/**
 * Every line must have an entry in the extended map, because the lookup uses !! and throws if one
 * is missing. The divider goes under all rows but the last: with 3 lines, indices 0 and 1 get one.
 */
@Composable
private fun ListPickingListItems(
  pickingListLines: List<PickingListLineEntity>,
  pickingListLineExtendedDataById: Map<String, PickingListLineEntityExtended>,
  onClick: (String) -> Unit,
  onInventoryInfo: (InventoryInsightContext) -> Unit,
) {
  LazyColumn(
    modifier = Modifier.fillMaxSize().background(PickingListBackgroundColor),
    content = {
      itemsIndexed(pickingListLines) { index, picking ->
        PickingListLineListItem(
          pickingListLineEntity = picking,
          pickingListLineExtended = pickingListLineExtendedDataById[picking.id]!!,
          showBorder = index < pickingListLines.size - 1,
          onClick = onClick,
          onInventoryInfo = onInventoryInfo,
        )
      }
    },
  )
}

/**
 * The whole row is clickable and reports only the line id. The inventory callback defaults to a
 * no-op, so previews can omit it.
 */
@Composable
fun PickingListLineListItem(
  pickingListLineEntity: PickingListLineEntity,
  pickingListLineExtended: PickingListLineEntityExtended,
  showBorder: Boolean,
  onClick: (String) -> Unit,
  onInventoryInfo: (InventoryInsightContext) -> Unit = {},
) {
  // Colours the status strip: picked lines are green, lines with a null picked quantity are grey.
  val isPicked = pickingListLineEntity.pickedQuantity != null
  val statusColor = if (isPicked) PickingListStatusPickedColor else PickingListStatusOpenColor

  Column(
    modifier =
      Modifier.fillMaxWidth()
        .background(PickingListBackgroundColor)
        .clickable { onClick(pickingListLineEntity.id) },
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // IntrinsicSize.Min fixes the row height to the text column, so the status strip's
    // fillMaxHeight matches that height instead of growing without bound.
    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
      Column(
        modifier =
          Modifier.weight(1f)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .padding(end = 8.dp)
      ) {
        Row {
          // Quantity-confirmation lines show a small label in place of the large bin location
          // name.
          if (pickingListLineExtended.isQuantityConfirmation()) {
            Text(
              stringResource(R.string.no_inventory_tracking_label),
              modifier =
                Modifier.background(
                    Color(0xFFE5E7EB),
                    shape = RoundedCornerShape(10.dp),
                  )
                  .padding(horizontal = 8.dp, vertical = 2.dp),
              color = PickingListPrimaryTextColor,
              fontWeight = FontWeight.Medium,
              style = MaterialTheme.typography.labelSmall,
            )
          } else {
            Text(
              text = pickingListLineExtended.binLocationName ?: "",
              color = PickingListPrimaryTextColor,
              style = MaterialTheme.typography.headlineLarge,
            )
          }

          Spacer(Modifier.weight(1f))

          Box(modifier = Modifier.defaultMinSize(minWidth = 72.dp), contentAlignment = Alignment.TopStart) {
            // An unpicked line shows "0" as its picked amount. The BigDecimal values are passed
            // without the stripTrailingZeros step the title uses.
            Text(
              stringResource(
                R.string.quantity_progress,
                pickingListLineEntity.pickedQuantity ?: "0",
                pickingListLineEntity.quantityToPick,
              ),
              modifier = Modifier.align(Alignment.CenterEnd),
              color = PickingListPrimaryTextColor,
              style = MaterialTheme.typography.headlineLarge,
            )
          }
        }

        Spacer(Modifier.height(4.dp))

        PickingListLineSharedContent(pickingListLineExtended)

        // Quantity confirmation lines get no inventory info button.
        if (!pickingListLineExtended.isQuantityConfirmation()) {
          // Builds the insight context from the line's warehouse and bin plus the SKU from the
          // extended data, and hands it up to the screen.
          InventoryInfoButton(
            onClick = {
              onInventoryInfo(
                InventoryInsightContext(
                  warehouseId = pickingListLineEntity.warehouseId,
                  skuId = pickingListLineExtended.skuId,
                  binLocationId = pickingListLineEntity.binLocationId,
                )
              )
            },
            modifier = Modifier.align(Alignment.End),
          )
        }
      }

      // Status lane: full-height colored strip
      Box(
        modifier =
          Modifier.fillMaxHeight()
            .width(12.dp)
            .background(statusColor)
      )
    }

    // Set false for the last row, so the list does not end with a trailing divider.
    if (showBorder) {
      Box(
        modifier =
          Modifier.fillMaxWidth()
            .height(1.dp)
            .background(PickingListDividerColor)
      )
    }
  }
}

/**
 * Shows an open line: picked quantity is null and the status strip is grey.
 */
@Preview(showBackground = true)
@Composable
private fun PickingListLineListItemPreviewOpen() {
  EvviLinTheme {
    PickingListLineListItem(
      pickingListLineEntity = previewPickingListLine().entity,
      pickingListLineExtended = previewPickingListLine().extended,
      showBorder = true,
      onClick = {},
    )
  }
}

@Preview(showBackground = true)
@Composable
private fun PickingListLineListItemPreviewPicked() {
  // Picked quantity 10 against 5 to pick, rendered with the green status strip and no divider.
  val base = previewPickingListLine(pickedQuantity = BigDecimal.TEN)
  EvviLinTheme {
    PickingListLineListItem(
      pickingListLineEntity = base.entity,
      pickingListLineExtended = base.extended,
      showBorder = false,
      onClick = {},
    )
  }
}

@Preview(showBackground = true)
@Composable
private fun PickingListLineListItemPreviewQuantityConfirmation() {
  // Only the bin location name is cleared. Whether the label branch appears depends on what
  // isQuantityConfirmation checks.
  val base = previewPickingListLine()
  EvviLinTheme {
    PickingListLineListItem(
      pickingListLineEntity = base.entity,
      pickingListLineExtended =
        base.extended.copy(
          binLocationName = null,
        ),
      showBorder = true,
      onClick = {},
    )
  }
}

/**
 * Builds one fixed sample line whose extended data carries the same zone id as its entity. Each
 * call returns a new instance.
 */
internal fun previewPickingListLine(pickedQuantity: BigDecimal? = null) =
  AssignedPickingListLineResponseItem(
    entity =
      PickingListLineEntity(
        id = "line-1",
        pickingListId = "pl-1",
        salesOrderLineId = "sol-1",
        binLocationId = "bin-1",
        warehouseZoneId = "wz-1",
        warehouseId = "w-1",
        quantityToPick = BigDecimal("5"),
        pickedQuantity = pickedQuantity,
        unitCost = BigDecimal("99.90"),
      ),
    extended =
      PickingListLineEntityExtended(
        pickingListNumber = "PL-12345",
        binLocationName = "A-01-03",
        warehouseZoneId = "wz-1",
        warehouseZoneName = "Main Picking",
        warehouseZoneType = WarehouseZoneType.PICKING,
        salesOrderId = "so-1",
        salesOrderNumber = "SO40021",
        salesOrderTypeId = "so-type-1",
        salesOrderTypeName = "Web Order",
        skuId = "sku-1",
        skuNumber = "100023-64",
        productId = "prod-1",
        productName = "Winter Jacket",
        sizeId = null,
        sizeName = null,
        productColorName = null,
        productColorId = null,
        unitOfMeasureId = "uom-1",
        unitOfMeasureCode = "PCS",
        unitOfMeasureName = "Pieces",
        customerId = "cust-1",
        customerName = "Eksempel Kunde",
        customerNumber = "C1001",
        companyId = "co-1",
        companyName = "Example Company",
        companyNumber = "NO123",
        sortFactor = 1L,
        barcode = null,
      ),
  )

/**
 * File-private colours shared by the screen background, list rows, dividers and the open and
 * picked status strips.
 */
private val PickingListBackgroundColor = Color.White
private val PickingListDividerColor = Color(0xFFE2E2E2)
private val PickingListStatusOpenColor = Color(0xFFD4D4D4)
private val PickingListStatusPickedColor = Color(0xFF86C88F)
