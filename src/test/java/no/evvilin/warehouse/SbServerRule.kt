package no.evvilin.warehouse

import java.io.File
import java.net.URI
import java.nio.file.Path
import java.util.Properties
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import no.evvilin.warehouse.homeless.SBAppConfig
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.sbAuthenticateDevice
import org.junit.rules.ExternalResource
import sbserver.SbServer

/**
 * Starts the stand-in ERP server (stubs/sb-server) for a test or the start, at the address that the app's own
 * setting (server_rest_url in src/main/assets/sb-config.properties) names, and stops it afterwards.
 */
class SbServerRule : ExternalResource() {
    lateinit var server: SbServer

    override fun before() {
        val config = Properties()
        File("src/main/assets/sb-config.properties").inputStream().use { config.load(it) }
        val port = URI(config.getProperty("server_rest_url")).port
        server = SbServer.start(port, Path.of(SbServer.DEFAULT_SEED))
    }

    override fun after() = server.stop()

    /** Another session of this device at the server, beside the app's. */
    fun elsewhere(): SBAuthMachinery = runBlocking {
        SBAuthMachinery(ApplicationProvider.getApplicationContext(), SBAppConfig(server.baseUrl()), null)
            .also { sbAuthenticateDevice(it) }
    }
}
