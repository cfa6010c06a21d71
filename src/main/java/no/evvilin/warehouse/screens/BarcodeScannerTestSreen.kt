/*
 * Test screen that shows the latest barcode delivered by EvviLinBarcodeReader through the shared
 * controller and flashes a yellow highlight behind it after each scan. The reader callback writes
 * remembered state on the composition's coroutine scope. Incrementing successfulScanCount restarts
 * the LaunchedEffect, which jumps the background alpha up and fades it back to zero.
 */
package no.evvilin.warehouse.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.EvviLinBarcodeReader

@Composable
fun BarcodeScannerTestScreen(sharedBarcodeReaderController: HoneywellBarcodeReaderController?) {
    var scanResultText by remember { mutableStateOf<String?>(null) }
    var isScanError by remember { mutableStateOf(false) }
    // This counter is the effect key, so every scan restarts the flash, even when the same barcode
    // text is read twice in a row.
    var successfulScanCount by remember { mutableIntStateOf(0) }
    val scanHighlightAlpha = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Flash the result box briefly after every successful scan
    LaunchedEffect(successfulScanCount) {
        // On first composition the count is 0, so no flash plays before any barcode has been read.
        if (successfulScanCount == 0) return@LaunchedEffect
        // A new key cancels the previous effect, so a scan that arrives mid-fade restarts the
        // flash at 0.55 instead of continuing from the current alpha.
        scanHighlightAlpha.snapTo(0.55f)
        scanHighlightAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(durationMillis = 700)
        )
    }

    // The callback receives the barcode text and a controller, and only the text is used here.
    EvviLinBarcodeReader(
        controller     = sharedBarcodeReaderController,
        scannerEnabled = true
    ) { barcodeData, barcodeReaderController ->
        scope.launch {
            scanResultText = barcodeData
            isScanError    = false
            successfulScanCount += 1
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .background(Color(0xFFFFEB3B).copy(alpha = scanHighlightAlpha.value))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Before the first scan the text is null, so the box stays empty but keeps its 56 dp
            // minimum height.
            scanResultText?.let { text ->
                Text(
                    text  = text,
                    color = if (isScanError) MaterialTheme.colorScheme.error else Color.Unspecified
                )
            }
        }
    }
}
