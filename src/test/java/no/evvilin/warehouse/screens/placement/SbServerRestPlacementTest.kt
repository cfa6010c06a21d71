package no.evvilin.warehouse.screens.placement

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import arrow.core.Either
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.http.HttpStatusCode
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.Date
import kotlinx.coroutines.runBlocking
import no.evvilin.warehouse.homeless.SBAppConfig
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The placement server calls against a small HTTP server on this machine. */
@RunWith(RobolectricTestRunner::class)
class SbServerRestPlacementTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val requests = mutableListOf<String>()
    private var reply: Pair<Int, String> = 200 to "{}"
    private lateinit var machinery: SBAuthMachinery

    private fun HttpExchange.answer() {
        requests += "$requestMethod $requestURI ${requestBody.readBytes().decodeToString()}"
        val bytes = reply.second.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(reply.first, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    @Before
    fun start() {
        server.createContext("/") { it.answer() }
        server.start()
        val token = JWT.create().withClaim("sb_tenant", "t1")
            .withExpiresAt(Date(System.currentTimeMillis() + 3_600_000)).sign(Algorithm.none())
        machinery = SBAuthMachinery(
            ApplicationProvider.getApplicationContext<Application>(),
            SBAppConfig("http://127.0.0.1:${server.address.port}"),
            token,
        )
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun orderListAsksForTheOpenOrdersNewestFirst() = runBlocking {
        reply = 200 to """{"rows":[{"id":"po-1","placementOrderNumber":"PL1","placementOrderStatus":"OPEN","warehouseId":"wh-1",
            "warehouseName":"Main","quantityToPlace":"12.5","placedQuantity":null,"createdDate":"2026-06-10","createdBy":"U1"}],"totalNumRows":1}"""
        val rows = (sbServerRestPlacementOrderQueries(machinery) as Either.Right).value
        assertEquals(listOf("po-1"), rows.map { it.id })
        assertEquals(BigDecimal("12.5"), rows[0].quantityToPlace)
        assertEquals(null, rows[0].placedQuantity)

        val (method, path, body) = requests.single().split(" ", limit = 3)
        assertEquals("POST /tenants/t1/confirm_placement_order_queries", "$method $path")
        val query = JsonParser.parseString(body).asJsonObject
        assertEquals("""["OPEN"]""", query.getAsJsonObject("criteria").get("placementOrderStatus").toString())
        assertEquals("""[{"field":"createdDate","direction":"desc"}]""", query.get("orderBy").toString())

        reply = 500 to "{}"
        assertEquals(
            Either.Left(SbServerResponseError.SbServerResponseErrorUnknown(HttpStatusCode.InternalServerError)),
            sbServerRestPlacementOrderQueries(machinery),
        )
    }

    @Test
    fun orderLinesBecomePlacementLines() = runBlocking {
        reply = 200 to """{"entities":[{"placementOrderLine":{"id":"line-7","quantityToPlace":5,"placedQuantity":2},
            "extended":{"skuNumber":"SKU-7","productName":"Sweater","productColorName":"Navy","sizeCode":"M","barcode":"700",
            "uomCode":"PCS","proposedBinLocationName":"A-1","pickingWarehouseZoneName":"Zone A","binSkuPolicy":"SINGLE"}}]}"""
        val lines = (sbServerRestGetPlacementOrderLines(machinery, "po-1") as Either.Right).value
        assertEquals(
            listOf(
                PlacementLine(
                    id = "line-7", skuNumber = "SKU-7", productName = "Sweater", productColorName = "Navy", sizeCode = "M",
                    barcode = "700", uomCode = "PCS", quantityToPlace = BigDecimal("5"), placedQuantity = BigDecimal("2"),
                    proposedBinLocationName = "A-1", pickingWarehouseZoneName = "Zone A", binSkuPolicy = "SINGLE",
                ),
            ),
            lines,
        )
        assertEquals("GET /tenants/t1/placement_orders/po-1/lines", requests.single().trim())
    }

    @Test
    fun savedQuantityIsTheServersAndARefusalCarriesItsMessage() = runBlocking {
        reply = 200 to """{"type":"success","responses":[{"type":"patch","entityType":"placement_order_line","entity":{"placedQuantity":"4"}}]}"""
        assertEquals(
            Either.Right(PlaceLineResult(BigDecimal("4"))),
            sbServerRestSavePlacementOrderLine(machinery, "po-1", "line-7", BigDecimal("5"), "user-1"),
        )
        val body = JsonParser.parseString(requests.single().split(" ", limit = 3)[2]).asJsonObject
        assertEquals("user-1", body.get("placedByUserId").asString)
        assertEquals("5", body.getAsJsonArray("placementOrderLineTxs")[0].asJsonObject.getAsJsonObject("form").get("placedQuantity").asString)

        reply = 422 to """{"type":"error","responses":[{"errorMessage":"More than ordered"}]}"""
        assertEquals(
            Either.Left(SbServerResponseError.SbServerResponseErrorWithMessage(HttpStatusCode.UnprocessableEntity, "More than ordered")),
            sbServerRestSavePlacementOrderLine(machinery, "po-1", "line-7", BigDecimal("9"), "user-1"),
        )
    }
}
