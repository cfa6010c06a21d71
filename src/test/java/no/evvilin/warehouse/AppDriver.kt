package no.evvilin.warehouse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.honeywell.UpdateService.UpdateService
import com.honeywell.aidc.AidcManager
import com.honeywell.rfidservice.RfidService
import java.io.File
import java.security.Security
import kotlin.math.roundToInt
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.device.AndroidKeyStoreProvider
import stubs.reader.E710Module
import stubs.reader.ReaderDevice

/**
 * Drives the app's MainActivity under Robolectric as a person would, through the semantics of its Compose
 * windows: for the start (AppConsole) and the jobs' tests. [compose] is an empty compose rule whose effects run on a
 * StandardTestDispatcher (see [appComposeRule]), so that they run on the main thread, as on a device.
 */
class AppDriver(private val compose: ComposeTestRule) {
    val scenario: ActivityScenario<MainActivity>

    init {
        // The device is online: its network has validated internet access.
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // The device's key store, which holds the device identity's key.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        RuntimeEnvironment.setQualifiers("w600dp-h960dp")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle(2.0)
    }

    /** Lets real time pass (network calls) while the main looper's clock keeps up with it. */
    fun settle(seconds: Double = 1.0) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            Thread.sleep(20)
            compose.mainClock.advanceTimeBy(20)
            compose.waitForIdle()
        } while (System.nanoTime() < end)
    }

    /** The nodes of each window, bottom window first, less those laid out off the screen (a closed drawer). */
    private fun windows(): List<List<SemanticsNode>> =
        compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().map { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten().filter { it.boundsInWindow.right > 0 && it.boundsInWindow.left < root.size.width }
                .sortedBy { it.boundsInWindow.top }.toList()
        }

    private fun nodes(): List<SemanticsNode> = windows().flatten()

    private fun SemanticsNode.tappable(): SemanticsNode? =
        generateSequence(this) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }

    private fun SemanticsNode.ownTexts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Its texts; a switch without any shows as "on" or "off", a slider as "slider VALUE", a button with no text in it
     * (an icon without a description) as "button".
     */
    private fun SemanticsNode.texts(): List<String> =
        ownTexts().ifEmpty {
            listOfNotNull(
                config.getOrNull(SemanticsProperties.ToggleableState)?.name?.lowercase(),
                config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.takeIf { SemanticsActions.SetProgress in config }
                    ?.let { "slider ${it.current.roundToInt()}" },
            ).ifEmpty {
                listOf("button").filter {
                    SemanticsActions.OnClick in config && SemanticsProperties.EditableText !in config &&
                        generateSequence(children) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                            .all { it.ownTexts().isEmpty() }
                }
            }
        }

    /** The texts on the screen, window by window, top to bottom: [text] can be tapped, {text} is a text field. */
    fun screen(): List<String> = nodes().mapNotNull { node ->
        val field = node.config.getOrNull(SemanticsProperties.EditableText)?.text
        val texts = node.texts().joinToString(" ")
        when {
            field != null -> "{$field}" + if (texts.isEmpty()) "" else " $texts"
            texts.isEmpty() -> null
            node.tappable() != null -> "[$texts]"
            else -> texts
        }
    }

    /**
     * Taps the first node showing or described as [text], or its nearest tappable parent, in the topmost window that
     * shows it (a dialog's before the screen's under it), [times] in quick succession.
     */
    fun tap(text: String, times: Int = 1) {
        val node = windows().asReversed().firstNotNullOfOrNull { window -> window.firstOrNull { text in it.texts() } }
            ?: error("nothing shows \"$text\"")
        val target = node.tappable() ?: error("\"$text\" cannot be tapped")
        repeat(times) { target.config[SemanticsActions.OnClick].action!!.invoke() }
        settle(0.2)
    }

    /** Scrolls the first page or list that scrolls up and down (in the topmost window) on by most of its height, as a swipe would. */
    fun scroll() {
        val page = windows().asReversed().flatten().firstOrNull { SemanticsProperties.VerticalScrollAxisRange in it.config }
            ?: error("nothing scrolls")
        page.config[SemanticsActions.ScrollBy].action!!.invoke(0f, page.boundsInWindow.height * 0.8f)
        settle()
    }

    /** Drags the first slider to [value] and lets it go. */
    fun slide(value: Float) {
        val slider = nodes().firstOrNull { SemanticsActions.SetProgress in it.config } ?: error("no slider")
        slider.config[SemanticsActions.SetProgress].action!!.invoke(value)
        settle()
    }

    /** Types into the focused text field, else into the first one. */
    fun type(text: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: error("no text field")
        val before = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(before + text))
        settle()
    }

    fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /** A barcode scan, handed to the barcode device stand-in as the device would. */
    fun scan(code: String) {
        scenario.onActivity { it.sendBroadcast(Intent(AidcManager.ACTION_SCAN).putExtra(AidcManager.EXTRA_DATA, code)) }
        settle()
    }

    /** Answers the system's screen that the app opened to ask for the unknown-sources permission: allowed. */
    fun allowInstalls() {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult ?: error("no screen asks for it")
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        settle()
    }

    /** Taps [text] once it shows: the machine may be slow. */
    fun press(text: String) {
        await(text, 60.0)
        tap(text)
    }

    /** Gives the staff PIN [digits] once its dialog shows. */
    fun pin(digits: String = "0427") {
        await("Enter your PIN", 60.0)
        digits.forEach { tap("$it") }
    }

    /** Waits until [text] shows, for at most [seconds]. */
    fun await(text: String, seconds: Double = 10.0): List<String> {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (screen().none { text in it } && System.nanoTime() < end) settle(0.1)
        return screen()
    }

    /** A PNG of the activity's window (Robolectric's native graphics draws it, where the machine has them). */
    fun screenshot(file: File) {
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * The RFID reader device stand-in (RFID-1, with its E710 module), in range from the first call, its Bluetooth
     * permissions granted; the SDK's services are handed to the app's binds, as Robolectric is told which.
     */
    val reader: ReaderDevice by lazy {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        for (type in listOf(RfidService::class.java, UpdateService::class.java)) {
            val service = Robolectric.buildService(type).create().also(services::add).get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), android.content.ComponentName(app, type), service.onBind(null))
        }
        ReaderDevice("00:11:22:33:44:55", "RFID-1").apply { setModule(module) }
    }
    val module = E710Module()

    /** The SDK's services, which a test destroys when it ends: the SDK's shared state would hold on to its reader. */
    val services = mutableListOf<org.robolectric.android.controller.ServiceController<*>>()

    /** What the app last shared through the system's chooser: the action, then each file's address and lines (read beside
     * the provider, whose file descriptors Robolectric reaches only with java.io opened). */
    fun shared(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        val send = shadowOf(app).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            ?: error("nothing shared")
        val files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
            ?: listOf(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!)
        // The provider's files are under filesDir/rfid-read-logs (res/xml/rfid_read_log_paths.xml).
        return listOf(send.action!!) + files.flatMap { listOf(it.toString()) + File(app.filesDir, "rfid-read-logs/${it.lastPathSegment}").readLines() }
    }

    fun close() = scenario.close()
}

/** The compose rule for [AppDriver]: coroutines that the app's composables launch run on the main thread. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(StandardTestDispatcher())
