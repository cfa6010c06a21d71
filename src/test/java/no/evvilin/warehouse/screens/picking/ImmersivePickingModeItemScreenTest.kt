package no.evvilin.warehouse.screens.picking

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.honeywell.aidc.AidcManager
import java.math.BigDecimal
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.BarcodeScanMode
import no.evvilin.warehouse.homeless.BarcodeScanSettings
import no.evvilin.warehouse.homeless.SBAppConfig
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.createHoneywellBarcodeReader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A scan on the item screen: the bin name validates the bin, the product barcode adds one, anything else is refused. */
@RunWith(RobolectricTestRunner::class)
class ImmersivePickingModeItemScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun scan(code: String) {
        context.sendBroadcast(Intent(AidcManager.ACTION_SCAN).putExtra(AidcManager.EXTRA_DATA, code))
        compose.waitForIdle()
    }

    @Test
    fun binValidatesProductAddsOneUpToTheQuantityAndOtherCodesAreMismatches() {
        val line = previewPickingListLine()
        val state = mutableStateOf(
            PickingModeScreenState(
                isLoading = false,
                entities = PickingModeEntities(mapOf(line.entity.id to line.entity.copy(quantityToPick = BigDecimal(2)))),
                extendedData = PickingModeExtendedData(mapOf(line.entity.id to line.extended.copy(barcode = "7040"))),
            )
        )
        val reader = createHoneywellBarcodeReader(context, BarcodeScanSettings(BarcodeScanMode.MANUAL, 400))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ImmersivePickingModeItemScreen(
                SBAuthMachinery(context, SBAppConfig("http://localhost"), null),
                line.entity.id, state, null, reader, {}, {},
            )
        }
        compose.waitForIdle()

        scan(" a-01-03 ")
        compose.onNodeWithContentDescription(context.getString(R.string.content_desc_bin_validated)).assertIsDisplayed()
        scan("7040")
        scan("7040")
        compose.onNode(hasSetTextAction()).assertTextEquals("2")

        scan("7040")
        compose.onNodeWithText(context.getString(R.string.scan_error_overpick_not_allowed)).assertIsDisplayed()
        compose.onNodeWithText(context.getString(R.string.common_ok)).performClick()
        compose.waitForIdle()
        scan("9999")
        compose.onNodeWithText(context.getString(R.string.scan_error_barcode_mismatch)).assertIsDisplayed()
        assertEquals(null, state.value.entities.assignedPickingListLineById.getValue(line.entity.id).pickedQuantity)
    }
}
