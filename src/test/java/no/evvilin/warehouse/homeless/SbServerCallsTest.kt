package no.evvilin.warehouse.homeless

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import arrow.core.Either
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.http.HttpStatusCode
import java.net.InetSocketAddress
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server calls' error mapping and token renewal, against a small HTTP server on this machine. */
@RunWith(RobolectricTestRunner::class)
class SbServerCallsTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val linesCalls = CopyOnWriteArrayList<String>()
    private var tokenStatus = 200
    private var tokenBody = """{"deviceTokenChallenge":"challenge"}"""
    private var linesStatusFor: (String?) -> Int = { 200 }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var machinery: SBAuthMachinery

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    @Before
    fun start() {
        server.createContext("/public/device_tokens") { it.reply(tokenStatus, tokenBody) }
        server.createContext("/public/device_token_verifications") { it.reply(200, """{"accessToken":"renewed"}""") }
        server.createContext("/v1/device/picking/assigned_lines") {
            val auth = it.requestHeaders.getFirst("Authorization")
            linesCalls += auth
            it.reply(linesStatusFor(auth), """{"pickingListLines":[]}""")
        }
        server.start()
        machinery = SBAuthMachinery(context, SBAppConfig("http://127.0.0.1:${server.address.port}"), null)
        // The demo key pair signs the challenges here; the keystore of a device is not at hand.
        machinery.useDemoIdentity()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun unauthorizedCallIsRetriedOnceWithARenewedToken() = runBlocking {
        machinery.accessToken = "stale"
        linesStatusFor = { if (it == "Bearer renewed") 200 else 401 }
        assertEquals(Either.Right(emptyList<AssignedPickingListLineResponseItem>()), sbServerRestGetAssignedPickingListLines(machinery))
        assertEquals(listOf("Bearer stale", "Bearer renewed"), linesCalls)

        linesCalls.clear()
        linesStatusFor = { 401 }
        val refused = sbServerRestGetAssignedPickingListLines(machinery)
        assertEquals(Either.Left(SbServerResponseError.SbServerResponseErrorUnknown(HttpStatusCode.Unauthorized)), refused)
        assertEquals(2, linesCalls.size)
    }

    @Test
    fun tokenExpiringWithinTheLeewayIsRenewedBeforeTheCall() = runBlocking {
        machinery.accessToken = JWT.create().withExpiresAt(Date(System.currentTimeMillis() + 30_000)).sign(Algorithm.none())
        sbServerRestGetAssignedPickingListLines(machinery)
        assertEquals(listOf("Bearer renewed"), linesCalls)
    }

    @Test
    fun failuresMapToTheirErrorsAndMessages() = runBlocking {
        linesStatusFor = { 503 }
        val status = sbServerRestGetAssignedPickingListLines(machinery) as Either.Left
        assertEquals("The server answered with status 503.", status.value.toUserMessage(context))

        tokenStatus = 404
        tokenBody = """{"errorCode":"DEVICE_NOT_BOARDED"}"""
        assertEquals(SbDeviceAuthResult.NotBoarded, sbAuthenticateDevice(machinery))
        tokenBody = """{"errorCode":"NO_SUCH_TENANT"}"""
        assertEquals(SbDeviceAuthResult.Failed(SbServerResponseError.SbServerResponseErrorUnknown(HttpStatusCode.NotFound)), sbAuthenticateDevice(machinery))

        server.stop(0)
        val unreachable = sbServerRestGetAssignedPickingListLines(machinery) as Either.Left
        assertTrue(unreachable.value is SbServerResponseError.SbServerResponseErrorNetwork)
    }
}
