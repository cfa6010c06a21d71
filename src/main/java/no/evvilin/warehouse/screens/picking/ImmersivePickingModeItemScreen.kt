/*
 * Shows one picking-list line full screen and lets the picker confirm how many units were taken,
 * by scanning or on a keypad. ImmersivePickingModeItemScreen looks up the line and its extended
 * data in the shared screen state, orders all lines by sortFactor and hosts the progress bar, top
 * bar and PickPickingListItem. PickPickingListItem owns the per-line picked quantity, which both
 * the scanner handler and the keypad write, and submits it through submitPickedQuantity. The
 * bin-validated flag lives in the outer screen and reaches the inner one as a value plus a
 * callback. PickingQuantityInput turns the parent's quantity into a shared entry field and keypad.
 */
package no.evvilin.warehouse.screens.picking

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import kotlinx.coroutines.launch
import no.evvilin.warehouse.R
import no.evvilin.warehouse.components.KeypadActionKey
import no.evvilin.warehouse.components.NumericKeypad
import no.evvilin.warehouse.components.QtyEntryField
import no.evvilin.warehouse.components.QuantityEntryState
import no.evvilin.warehouse.components.clearFocusOnBackgroundTap
import no.evvilin.warehouse.components.rememberQuantityEntryState
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.PickingListLineEntity
import no.evvilin.warehouse.homeless.PickingListLineEntityExtended
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.EvviLinBarcodeReader
import no.evvilin.warehouse.homeless.isQuantityConfirmation
import no.evvilin.warehouse.screens.inventory.InventoryInfoButton
import no.evvilin.warehouse.screens.inventory.InventoryInsightContext
import no.evvilin.warehouse.screens.inventory.InventoryInsightDialog
import no.evvilin.warehouse.screens.staffpin.StaffPinUser

/**
 * Fill colour of the keypad's check-mark submit key.
 */
private val PickingSuccessGreen = Color(0xFF2E7D32)

/**
 * Entry point for one line, addressed by lineId. Both the back button and the system back gesture
 * call onBackToList. The inventory-insight dialog is drawn outside the Column, so it overlays the
 * whole screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImmersivePickingModeItemScreen(
    sbAuthMachinery: SBAuthMachinery,
    lineId: String,
    screenState: MutableState<PickingModeScreenState>,
    staffUser: StaffPinUser?,
    sharedBarcodeReaderController: HoneywellBarcodeReaderController?,
    onBackToList: () -> Unit,
    onMoveToNextLine: (lineId: String?) -> Unit
) {
    val currentScreenData = screenState.value
    // Orders all assigned lines by the extended data's sortFactor. A line with no extended entry
    // or a null sortFactor gets Long.MAX_VALUE and sorts last. For example, factors 3, null and 1
    // give the order 1, 3, null. The stable sort keeps map order for ties.
    val sortedIds = currentScreenData.entities.assignedPickingListLineById.values.sortedWith(
        compareBy { currentScreenData.extendedData.assignedPickingListLineById[it.id]?.sortFactor ?: Long.MAX_VALUE }
    ).map { it.id }
    val line = currentScreenData.entities.assignedPickingListLineById[lineId]
    val lineExt = currentScreenData.extendedData.assignedPickingListLineById[lineId]

    // BackHandler is registered before the null check, so back still works on the path that
    // returns early.
    BackHandler(onBack = onBackToList)

    // When either map lacks lineId, the screen leaves through a LaunchedEffect rather than calling
    // onBackToList during composition, so it fires once per lineId. The early return skips all UI.
    if (line == null || lineExt == null) {
        LaunchedEffect(lineId) { onBackToList() }
        return
    }

    // Keyed on lineId, so moving to another line clears bin validation and closes the insight
    // dialog.
    val isBinValidated = remember(lineId) { mutableStateOf(false) }
    val inventoryInsightOpen = remember(lineId) { mutableStateOf(false) }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)) {
        // Feeds the progress bar the line entities in the same sorted order used for next-line
        // navigation.
        ImmersivePickingProgressBar(sortedIds.mapNotNull { currentScreenData.entities.assignedPickingListLineById[it] })
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Quantity-confirmation lines are titled by product name, others by bin
                    // location name, with an empty title if that name is null.
                    Text(if (lineExt.isQuantityConfirmation()) lineExt.productName else lineExt.binLocationName ?: "")
                    if (isBinValidated.value) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(
                            Icons.Default.Check,
                            contentDescription = stringResource(R.string.content_desc_bin_validated)
                        )
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = onBackToList) {
                    ComposableSingletonsImmersivePickingModeScreen.backIcon()
                }
            },
            actions = {
                if (!lineExt.isQuantityConfirmation()) {
                    // Opening insight also turns scanning off, because inventoryInsightOpen is
                    // passed down into readBarcodeEnabled.
                    InventoryInfoButton(onClick = { inventoryInsightOpen.value = true })
                }
            },
            windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.White,
                titleContentColor = PickingListPrimaryTextColor,
                navigationIconContentColor = PickingListPrimaryTextColor,
            ),
        )
        // Receives the bin and insight flags as plain values. Bin validation comes back up through
        // onBinValidatedChanged, so the state stays owned by this screen.
        PickPickingListItem(
            sbAuthMachinery = sbAuthMachinery,
            screenState = screenState,
            user = staffUser,
            controller = sharedBarcodeReaderController,
            line = line,
            lineExt = lineExt,
            sortedIds = sortedIds,
            isBinValidated = isBinValidated.value,
            inventoryInsightOpen = inventoryInsightOpen.value,
            onBinValidatedChanged = { isBinValidated.value = it },
            onMoveToNextLine = onMoveToNextLine,
        )
    }

    // The dialog is scoped to this line's warehouse, SKU and bin location.
    if (inventoryInsightOpen.value) {
        InventoryInsightDialog(
            auth = sbAuthMachinery,
            context = InventoryInsightContext(line.warehouseId, lineExt.skuId, line.binLocationId),
            onDismiss = { inventoryInsightOpen.value = false },
        )
    }
}

/**
 * Holds the quantity being picked for one line, reacts to scanner reads and hands submission to
 * submitPickedQuantity together with the lock and quantity state objects, the sorted ids and the
 * navigation callback.
 */
@Composable
private fun PickPickingListItem(
    sbAuthMachinery: SBAuthMachinery,
    screenState: MutableState<PickingModeScreenState>,
    user: StaffPinUser?,
    controller: HoneywellBarcodeReaderController?,
    line: PickingListLineEntity,
    lineExt: PickingListLineEntityExtended,
    sortedIds: List<String>,
    isBinValidated: Boolean,
    inventoryInsightOpen: Boolean,
    onBinValidatedChanged: (Boolean) -> Unit,
    onMoveToNextLine: (lineId: String?) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Per-line state, reset whenever the line id changes
    val lineId = line.id
    // Seeded from the stored picked quantity. Null means nothing entered yet, which keeps submit
    // disabled.
    val quantityPicked = remember(lineId) { mutableStateOf(line.pickedQuantity?.toInt()) }
    val showScanError = remember(lineId) { mutableStateOf(false) }
    val scanErrorMessage = remember(lineId) { mutableStateOf("") }
    // Passed to submitPickedQuantity as a MutableState. While it is true, the quantity field,
    // submit and scanning are all disabled.
    val lockCurrentLine = remember(lineId) { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the scan
    // callback.
    val overpickMessage = stringResource(R.string.scan_error_overpick_not_allowed)
    val barcodeMismatchMessage = stringResource(R.string.scan_error_barcode_mismatch)

    val onQuantityPickedChanged: (value: Int?) -> Unit = { newQty -> quantityPicked.value = newQty }
    // Runs in a scope tied to this composable, so a pending submission is cancelled if the item
    // leaves composition.
    val onSubmitPickedQuantity: () -> Unit = {
        coroutineScope.launch {
            submitPickedQuantity(
                lockCurrentLine,
                sbAuthMachinery,
                line,
                user,
                quantityPicked,
                context,
                screenState,
                sortedIds,
                onMoveToNextLine
            )
        }
    }

    // Zero is allowed, but a value above the target is not. With quantityToPick 5, entering 6
    // disables submit. The BigDecimal comparison uses compareTo, so 5 and 5.00 count as equal.
    val canSubmitQuantityPicked =
        quantityPicked.value != null && quantityPicked.value!!.toBigDecimal() <= line.quantityToPick && !lockCurrentLine.value
    // Scanning is off while the line is locked, the inventory-insight dialog is open or a scan error is shown.
    val readBarcodeEnabled = !lockCurrentLine.value && !inventoryInsightOpen && !showScanError.value
    // Bad-read feedback on the device plus a dialog. Showing the dialog also disables scanning
    // until it is dismissed.
    val onBadRead: (message: String, controller: HoneywellBarcodeReaderController) -> Unit = { msg, ctrl ->
        // Trigger feedback on bad read
        ctrl.notifyBadRead()
        // Display error dialog
        scanErrorMessage.value = msg
        showScanError.value = true
    }
    // Ignores reads while an error is shown and on quantity-confirmation lines. Matching trims and
    // lowercases both sides. The bin name is checked first, so a code equal to both counts only as
    // bin validation. Each product-barcode match adds one unit, null counting as 0, whether or not
    // the bin was validated. With a target of 3 and 3 already picked, a scan gives 4 > 3, so it
    // reports overpick and leaves the quantity at 3.
    val onReadBarcode: (barcodeData: String, controller: HoneywellBarcodeReaderController) -> Unit =
        { barcodeData, ctrl ->
            if (!showScanError.value && !lineExt.isQuantityConfirmation()) {
                val data = barcodeData.trim().lowercase()
                val binLocationBarcode = lineExt.binLocationName?.trim()?.lowercase()
                val externalBarcode = lineExt.barcode?.trim()?.lowercase()
                when {
                    data == binLocationBarcode -> onBinValidatedChanged(true)
                    externalBarcode != null && data == externalBarcode -> {
                        val newQty = (quantityPicked.value ?: 0) + 1
                        if (newQty.toBigDecimal() > line.quantityToPick) {
                            onBadRead(overpickMessage, ctrl)
                        } else {
                            quantityPicked.value = newQty
                        }
                    }
                    else -> onBadRead(barcodeMismatchMessage, ctrl)
                }
            }
        }

    // The reader's onScan always calls the latest closure, with the current quantity and line,
    // even if the reader keeps the lambda it was first given.
    val onReadBarcodeCallback = rememberUpdatedState(newValue = onReadBarcode)
    EvviLinBarcodeReader(
        controller = controller,
        onScan = { barcodeData, ctrl ->
            onReadBarcodeCallback.value.invoke(barcodeData, ctrl)
        },
        scannerEnabled = readBarcodeEnabled
    )

    // Dismissing either way clears the flag, which re-enables scanning.
    if (showScanError.value) {
        AlertDialog(
            onDismissRequest = { showScanError.value = false },
            confirmButton = { TextButton(onClick = { showScanError.value = false }) { confirmLabel() } },
            title = { dialogTitle() },
            text = { Text(scanErrorMessage.value) },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clearFocusOnBackgroundTap()
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)) {
            // Quantity-confirmation lines get an extra heading above the shared line details.
            if (lineExt.isQuantityConfirmation()) {
                Text(
                    text = stringResource(R.string.quantity_confirmation_label),
                    style = MaterialTheme.typography.titleMedium,
                    color = PickingListPrimaryTextColor,
                )
                Spacer(modifier = Modifier.height(4.dp))
            }
            PickingListLineSharedContent(lineExt)
        }
        // The weighted spacer takes the leftover height, pushing the quantity strip and keypad to
        // the bottom.
        Spacer(modifier = Modifier.weight(1f))
        // Locking the line disables the field and keypad, and canSubmit is also false while
        // locked.
        PickingQuantityInput(
            lineId = lineId,
            quantityToPick = line.quantityToPick,
            quantityPicked = quantityPicked.value,
            enabled = !lockCurrentLine.value,
            canSubmit = canSubmitQuantityPicked,
            onSubmit = onSubmitPickedQuantity,
            onQuantityPickedChanged = onQuantityPickedChanged,
        )
    }
}

/**
 * Quantity entry for the immersive picking screen, built on the shared `QtyEntryField` +
 * `NumericKeypad` components. The field shows the picked quantity to the left of the target
 * (quantityToPick); the check-mark submit button is passed in as [NumericKeypad]'s `actionKey`.
 */
@Composable
fun PickingQuantityInput(
    lineId: String,
    quantityToPick: BigDecimal,
    quantityPicked: Int?,
    enabled: Boolean = true,
    canSubmit: Boolean,
    onSubmit: () -> Unit,
    onQuantityPickedChanged: (Int?) -> Unit
) {
    // The picked quantity is held by the parent (the scanner handler updates it too): edits are pushed
    // up and anything that isn't a valid integer (e.g. emptied) is reported as null. The accept
    // predicate only lets through digits that parse as an Int.
    val state = rememberQuantityEntryState(
        key = lineId,
        text = quantityPicked?.toString().orEmpty(),
        onTextChange = { onQuantityPickedChanged(it.toIntOrNull()) },
        acceptsText = { it.isEmpty() || (it.all { c -> c in '0'..'9' } && it.toIntOrNull() != null) },
    )
    // Tapping the background clears focus, which in turn disables the digit keys.
    Column(modifier = Modifier.clearFocusOnBackgroundTap()) {
        // Full-width strip: compact qty field with the target beside it.
        Row(
            modifier = Modifier
                .background(Color.LightGray)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field is fixed at 100dp so the target text fits beside it.
            QtyEntryField(state = state, enabled = enabled, modifier = Modifier.width(100.dp))
            Spacer(modifier = Modifier.width(8.dp))
            // The target is formatted into the string resource straight from the BigDecimal.
            Text(
                text = stringResource(R.string.quantity_to_pick, quantityToPick),
                fontSize = 24.sp,
            )
        }
        // Gap between the qty strip and the keypad below.
        Spacer(modifier = Modifier.height(12.dp))
        // Digits are accepted only while the field is focused. Backspace works whenever there is
        // text, focused or not.
        val qtyFocused = state.focused
        val canClear = state.value.text.isNotEmpty()
        // The submit key's enabled state comes only from the parent's canSubmit, which already
        // covers the range and lock rules.
        val actionKey = KeypadActionKey(
            label = "✓",
            enabled = canSubmit,
            containerColor = PickingSuccessGreen,
            contentColor = Color.White,
            onClick = onSubmit,
        )
        // The keypad edits go through the entry state, whose acceptsText check rejects non-digits
        // and values that overflow Int.
        NumericKeypad(
            enabled = enabled,
            backspaceEnabled = canClear,
            digitsEnabled = qtyFocused,
            bottomLeftKey = actionKey,
            onDigit = state::onDigit,
            onBackspace = state::onBackspace,
        )
    }
}

// Slot contents of the scan error dialog.
@Composable
private fun confirmLabel() = Text(stringResource(R.string.common_ok))

/**
 * Like confirmLabel, this evaluates to the Unit returned by Text, so it can be used directly as a
 * dialog slot body.
 */
@Composable
private fun dialogTitle() = Text(stringResource(R.string.scan_error_title))
