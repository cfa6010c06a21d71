/*
 * Holds a scan line's integer read count against a decimal quantity.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import java.math.BigDecimal

data class RfidCountedLine(
    val line: RfidScanSessionLine,
    val count: Int,
    val quantity: BigDecimal?
) {
    /**
     * compareTo ignores scale, so a count of 5 matches a quantity of 5.00. A null, zero or
     * negative quantity never counts as finished.
     */
    val isFinished: Boolean
        get() = quantity != null && quantity.signum() > 0 && BigDecimal(count).compareTo(quantity) == 0
}
