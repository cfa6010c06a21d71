package no.evvilin.warehouse.screens.placement

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import no.evvilin.warehouse.LocalWarehouseSession
import no.evvilin.warehouse.WarehouseOption
import no.evvilin.warehouse.WarehouseSession
import no.evvilin.warehouse.homeless.SBAppConfig
import no.evvilin.warehouse.homeless.SBAuthMachinery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The order list that the placement flow opens on: loading, the warehouse filter and a tap on an order. */
@RunWith(RobolectricTestRunner::class)
class PlacementOrderListScreenTest {
    // The compose rule starts a bare ComponentActivity, which the app's manifest does not declare.
    @get:Rule(order = 0)
    val activityDeclared = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val queries = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            queries.incrementAndGet()
            val bytes = """{"rows":[${order("po-1", "PL1", "wh-1")},${order("po-2", "PL2", "wh-2")}],"totalNumRows":2}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private fun order(id: String, number: String, warehouseId: String) =
        """{"id":"$id","placementOrderNumber":"$number","placementOrderStatus":"OPEN","warehouseId":"$warehouseId",
           "warehouseName":"W $warehouseId","quantityToPlace":"3","placedQuantity":"0","createdDate":"2026-06-10","createdBy":"U1"}"""

    @After
    fun stop() = server.stop(0)

    @Test
    fun listsTheOpenOrdersOfTheChosenWarehouseAndReloadsOnTheTrigger() {
        val token = JWT.create().withClaim("sb_tenant", "t1")
            .withExpiresAt(Date(System.currentTimeMillis() + 3_600_000)).sign(Algorithm.none())
        val machinery = SBAuthMachinery(
            ApplicationProvider.getApplicationContext<Application>(),
            SBAppConfig("http://127.0.0.1:${server.address.port}"),
            token,
        )
        val session = WarehouseSession(
            warehouses = listOf(WarehouseOption("wh-1", "W wh-1", "ACTIVE", "NORMAL"), WarehouseOption("wh-2", "W wh-2", "ACTIVE", "NORMAL")),
            selectedWarehouseId = "wh-2",
            loaded = true,
        )
        val trigger = mutableIntStateOf(0)
        val clicked = mutableListOf<String>()
        compose.setContent {
            CompositionLocalProvider(LocalWarehouseSession provides session) {
                PlacementOrderListScreen(machinery, trigger.intValue) { clicked += it.id }
            }
        }

        compose.waitUntil(5_000) { compose.onAllNodesWithText("Placement order PL2").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Placement order PL1").assertDoesNotExist()
        compose.onNodeWithText("Placement order PL2").performClick()
        assertEquals(listOf("po-2"), clicked)

        compose.runOnIdle { trigger.intValue++ }
        compose.waitForIdle()
        compose.waitUntil(5_000) { queries.get() == 2 }
    }
}
