package no.evvilin.warehouse.homeless

/**
 * The shared barcode reader as the screens use it. [setScannerEnabled] arms the scanner in a mode
 * (null: the saved one) and returns the function that disarms it; [dispose] releases the device.
 */
class HoneywellBarcodeReaderController(
    val notifyGoodRead: () -> Unit,
    val notifyBadRead: () -> Unit,
    val setScannerEnabled: (mode: BarcodeScanMode?, onScan: (String) -> Unit) -> () -> Unit,
    val dispose: () -> Unit,
)
