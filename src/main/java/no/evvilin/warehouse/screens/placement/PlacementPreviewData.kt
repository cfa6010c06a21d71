/*
 * Builds sample placement objects with every argument defaulted, so a caller overrides only the
 * fields it cares about. Quantities are given as decimal strings and parsed into BigDecimal.
 */
package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

/**
 * A null quantity string stays null through let, and a non-numeric one makes the BigDecimal
 * constructor throw NumberFormatException. With the defaults, quantityToPlace is 136 and
 * placedQuantity is null.
 */
fun previewPlacementOrderItem(
    id: String = "po-1",
    placementOrderNumber: String = "PL10001",
    placementOrderStatus: String = "OPEN",
    warehouseId: String = "wh-1",
    warehouseName: String = "Hovedlager",
    quantityToPlace: String? = "136",
    placedQuantity: String? = null,
    createdDate: String = "2026-06-10",
    createdBy: String = "USER1",
    totalRows: Long? = 13L,
    zoneName: String? = "Mottakssone"
) = PlacementOrderQueryResponseItem(
    id = id,
    placementOrderNumber = placementOrderNumber,
    placementOrderStatus = placementOrderStatus,
    warehouseId = warehouseId,
    warehouseName = warehouseName,
    quantityToPlace = quantityToPlace?.let(::BigDecimal),
    placedQuantity = placedQuantity?.let(::BigDecimal),
    createdDate = createdDate,
    createdBy = createdBy,
    totalRows = totalRows,
    zoneName = zoneName
)

/**
 * Here quantityToPlace is non-null and always parsed, so the default "5" becomes BigDecimal 5.
 * placedQuantity stays null unless it is given.
 */
fun previewPlacementLine(
    id: String = "line-1",
    skuNumber: String = "SKU-1001",
    productName: String = "Wool sweater",
    productColorName: String? = "Navy",
    sizeCode: String? = "M",
    barcode: String? = "7012345678901",
    uomCode: String = "PCS",
    quantityToPlace: String = "5",
    placedQuantity: String? = null,
    proposedBinLocationName: String = "A-01-01",
    pickingWarehouseZoneName: String = "Picking A",
    binSkuPolicy: String = "MIXED"
) = PlacementLine(
    id = id,
    skuNumber = skuNumber,
    productName = productName,
    productColorName = productColorName,
    sizeCode = sizeCode,
    barcode = barcode,
    uomCode = uomCode,
    quantityToPlace = BigDecimal(quantityToPlace),
    placedQuantity = placedQuantity?.let(::BigDecimal),
    proposedBinLocationName = proposedBinLocationName,
    pickingWarehouseZoneName = pickingWarehouseZoneName,
    binSkuPolicy = binSkuPolicy
)
