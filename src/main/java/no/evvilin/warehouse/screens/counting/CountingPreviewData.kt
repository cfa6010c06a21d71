/*
 * Builds inventory-count objects from mostly hard-coded values, with defaulted parameters for the
 * fields a caller may change. previewTaskForCounting wraps lists of bins and lines, such as those
 * from previewCountBin and previewCountLine, into one task; previewTaskQueryItem builds a separate
 * query item. Both task builders use the fixed inventoryCountId "ic-1", and no builder checks that
 * values agree.
 */
package no.evvilin.warehouse.screens.counting

import java.math.BigDecimal

/**
 * All arguments have defaults, so a bare call gives task "task-1". totalRows, countedRows and
 * pendingRows are passed through separately: overriding countedRows to 258 still leaves
 * pendingRows at 58 unless it is set too.
 */
internal fun previewTaskQueryItem(
    id: String = "task-1",
    taskNumber: String = "T-2025-001",
    status: String = "ONGOING",
    countName: String = "Q1 Full Count",
    warehouseName: String = "Oslo Warehouse",
    warehouseZoneName: String = "Zone A",
    assignedUserCode: String = "ON",
    assignedUserName: String = "Ola Nordmann",
    pendingBins: Long = 3,
    totalRows: Long = 258,
    countedRows: Long = 200,
    pendingRows: Long = 58,
): InventoryCountTaskQueryResponseItem =
    InventoryCountTaskQueryResponseItem(
        id = id,
        inventoryCountId = "ic-1",
        inventoryCountNumber = "IC-2025-001",
        countName = countName,
        countStatus = "ONGOING",
        warehouseId = "wh-1",
        warehouseName = warehouseName,
        warehouseZoneName = warehouseZoneName,
        taskNumber = taskNumber,
        status = status,
        assignedUserId = "user-1",
        assignedUserCode = assignedUserCode,
        assignedUserName = assignedUserName,
        pendingBins = pendingBins,
        createdTime = 1_700_000_000_000L,
        totalRows = totalRows,
        countedRows = countedRows,
        pendingRows = pendingRows,
    )

/**
 * id and binLocationId are required; skuId is derived from id, so id "l1" gives skuId "sku-l1".
 * isUnexpected is always false and note always null.
 */
internal fun previewCountLine(
    id: String,
    binLocationId: String,
    skuNumber: String = "100245",
    skuBarcode: String? = "7039010025341",
    productName: String = "Bolt M8x30",
    countedQuantity: java.math.BigDecimal? = null,
    flaggedForRecount: Boolean = false,
    flagReason: String? = null,
): InventoryCountTaskBlindLine =
    InventoryCountTaskBlindLine(
        id = id,
        binLocationId = binLocationId,
        skuId = "sku-$id",
        skuNumber = skuNumber,
        skuBarcode = skuBarcode,
        productName = productName,
        countedQuantity = countedQuantity,
        isUnexpected = false,
        flaggedForRecount = flaggedForRecount,
        note = null,
        recountHistory = if (flaggedForRecount && flagReason != null) {
            // recountHistory is set only when the line is flagged and has a reason. Otherwise it is
            // null, not an empty list.
            listOf(InventoryCountTaskBlindLineRecount(attemptNo = 1, flagReason = flagReason))
        } else null,
    )

/**
 * Only the ids and name are required. Nothing ties a bin to lines except equal binLocationId
 * values, which the caller supplies.
 */
internal fun previewCountBin(
    id: String,
    binLocationId: String,
    binLocationName: String,
    status: String = "PENDING",
    warehouseZoneName: String = "Zone A",
    skuPolicy: String = "MIXED",
): InventoryCountTaskBlindBin =
    InventoryCountTaskBlindBin(
        id = id,
        binLocationId = binLocationId,
        status = status,
        binLocationName = binLocationName,
        warehouseZoneName = warehouseZoneName,
        skuPolicy = skuPolicy,
    )

/**
 * pendingBinCount is used as given rather than counted from the bins' status values, and task
 * progress is always "ONGOING".
 */
internal fun previewTaskForCounting(
    taskId: String = "task-1",
    taskNumber: String = "T-2025-001",
    bins: List<InventoryCountTaskBlindBin>,
    lines: List<InventoryCountTaskBlindLine>,
    pendingBinCount: Int,
): InventoryCountTaskForCounting =
    InventoryCountTaskForCounting(
        task = InventoryCountTaskType(
            id = taskId,
            inventoryCountId = "ic-1",
            taskNumber = taskNumber,
            progress = "ONGOING",
        ),
        bins = bins,
        lines = lines,
        pendingBinCount = pendingBinCount,
    )
