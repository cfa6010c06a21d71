package no.evvilin.warehouse.homeless

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.honeywell.aidc.AidcManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How the barcode settings' scan modes drive the device's trigger, with scans handed in as a device would deliver them. */
@RunWith(RobolectricTestRunner::class)
class HoneywellBarcodeReaderTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun scan(vararg codes: String) {
        codes.forEach { context.sendBroadcast(Intent(AidcManager.ACTION_SCAN).putExtra(AidcManager.EXTRA_DATA, it)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun latestRegistrationGetsScansInItsModeAndTheTriggerStopsWithTheLast() {
        val controller = createHoneywellBarcodeReader(context, BarcodeScanSettings(BarcodeScanMode.AUTOMATIC, 400))
        shadowOf(Looper.getMainLooper()).idle()
        val first = mutableListOf<String>()
        val second = mutableListOf<String>()

        val stopFirst = controller.setScannerEnabled(null) { first += it }
        // Automatic scanning is continuous, so a symbol still in view within the timeout is read once.
        scan("A", "A")
        val stopSecond = controller.setScannerEnabled(BarcodeScanMode.MANUAL) { second += it }
        // Each trigger press reads the symbol again.
        scan("B", "B")
        stopSecond()
        scan("C", "C")
        stopFirst()
        scan("D")

        assertEquals(listOf("A", "C"), first)
        assertEquals(listOf("B", "B"), second)
    }

    @Test
    fun sameSymbolTimeoutIsSnappedToItsSteps() {
        assertEquals(200, snapSameSymbolTimeoutMs(299))
        assertEquals(400, snapSameSymbolTimeoutMs(300))
        assertEquals(2000, snapSameSymbolTimeoutMs(5000))
        assertEquals(400, coerceSameSymbolTimeoutMs(null))
    }
}
