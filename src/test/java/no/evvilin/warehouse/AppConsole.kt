package no.evvilin.warehouse

import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start: the app's MainActivity under Robolectric, the app's host here, against the stand-in ERP server.
 * It reads commands from standard input (a person, or a piped file), one a line:
 *   tap TEXT        taps the first node showing TEXT (or described as TEXT), in the topmost window
 *   taps N TEXT     taps it N times in quick succession
 *   scroll          scrolls the page on, as a swipe up would
 *   slide VALUE     drags the first slider to VALUE
 *   type TEXT       types TEXT into the focused text field (else the first one)
 *   back            presses Back
 *   scan CODE       a barcode scan through the barcode device stand-in
 *   allow-installs  allows the app to install updates, on the system screen that the app opened to ask
 *   board PHRASE [TENANT]  boards the device that shows PHRASE at the stand-in server, as an ERP user would
 *   tags EPC...     the EPCs in the field of the RFID reader stand-in (RFID-1, in range from the start)
 *   trigger         pulls the reader's trigger (it reads until release); release lets it go
 *   module off|on   takes the reader's module out (the reader cannot be created) or puts it back
 *   shared          prints what the app last shared (the files' lines); toast prints the last toast
 *   outage STATUS   the stand-in server answers every call with STATUS, as a server that is down (0 ends it)
 *   wait SECONDS    lets the app run that long
 *   restart         closes the app and opens it again, as a person would
 *   crash           an uncaught exception on a thread of the app's process, as a fault in the app would raise
 *   screenshot      writes a PNG of the screen to target/screens (where the machine can draw one)
 *   quit
 * After each command it prints the texts on the screen: [text] can be tapped, {text} is a text field, [button] is
 * a button with no text (an icon without a description).
 * Run by tools/start; not a test (surefire does not pick up this name).
 */
@RunWith(RobolectricTestRunner::class)
class AppConsole {
    val server = SbServerRule()
    val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun run() {
        var app = AppDriver(compose)
        var shots = 0
        app.reader
        show(app, "start")
        for (line in generateSequence(::readLine).map(String::trim)) {
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            try {
                when (command) {
                    "" -> continue
                    "tap" -> app.tap(argument)
                    "taps" -> app.tap(argument.substringAfter(' '), argument.substringBefore(' ').toInt())
                    "scroll" -> app.scroll()
                    "slide" -> app.slide(argument.toFloat())
                    "type" -> app.type(argument)
                    "back" -> app.back()
                    "scan" -> app.scan(argument)
                    "allow-installs" -> app.allowInstalls()
                    "board" -> server.server.board(argument.substringBefore(' '), argument.substringAfter(' ', "").ifEmpty { null })
                    "tags" -> app.reader.tags(*argument.split(' ').filter(String::isNotEmpty).toTypedArray()).also { app.settle() }
                    "trigger" -> app.reader.press().also { app.settle(2.0) }
                    "release" -> app.reader.release().also { app.settle() }
                    "outage" -> server.server.outage(argument.toInt())
                    "module" -> app.reader.setModule(if (argument == "on") app.module else null)
                    "shared" -> app.shared().forEach { println("  > ${it.take(160)}") }
                    "toast" -> println("  > ${ShadowToast.getTextOfLatestToast()}")
                    "wait" -> app.settle(argument.toDouble())
                    "restart" -> app = app.close().let { AppDriver(compose) }
                    "crash" -> Thread { throw IllegalStateException("crash from the start") }.apply { start(); join() }
                    "screenshot" -> File("target/screens/screen-%03d.png".format(++shots)).let {
                        app.screenshot(it)
                        println("  (screenshot $it)")
                    }
                    "quit" -> break
                    else -> println("? unknown command: $command")
                }
            } catch (e: Throwable) {
                println("! $line: ${e.message?.lineSequence()?.first()}")
            }
            show(app, line)
        }
        app.close()
    }

    private fun show(app: AppDriver, after: String) {
        println("== after: $after")
        app.screen().forEach { println("  $it") }
        System.out.flush()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppConsole::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
