/*
 * Writes log lines to a file from one background coroutine that owns the writer, so callers never
 * wait on disk I/O. append, flush and close put commands on a channel, and the loop started in
 * init handles them in order. The loop buffers writes and flushes when the queue is empty or at
 * least a second has passed since the last flush. Once a line would push the file past maxBytes,
 * it writes one truncation record and drops every later line. If opening or writing fails, the
 * loop drains the queue so that waiting flush callers still resume.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import java.io.File
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class RfidReadLogFile(
    private val file: File,
    private val maxBytes: Long = 50L * 1024 * 1024,
    private val nowMs: () -> Long = System::currentTimeMillis,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : RfidReadLogSink {
    /**
     * The channel is unlimited, so trySend fails only after close; while the log is open, append
     * never suspends and never drops a line.
     */
    private val commands = Channel<Command>(Channel.UNLIMITED)

    init {
        scope.launch { write() }
    }

    override fun append(line: String) {
        commands.trySend(Command.Line(line))
    }

    override suspend fun flush() {
        val done = CompletableDeferred<Unit>()
        // After close the send fails, and flush returns at once instead of waiting on a deferred
        // that nothing would complete.
        if (commands.trySend(Command.Flush(done)).isSuccess) {
            done.await()
        }
    }

    override fun close() {
        commands.trySend(Command.Close)
        // Close is queued before the channel is closed, so the loop reaches it after every earlier
        // command.
        commands.close()
    }

    private suspend fun write() {
        val writer = try {
            file.parentFile?.mkdirs()
            FileWriter(file, true).buffered(WRITE_BUFFER_CHARS)
        } catch (_: IOException) {
            drain()
            return
        }
        try {
            // The file is opened in append mode, so counting starts from its existing length and
            // the limit covers earlier sessions too.
            var written = file.length()
            var truncated = false
            var lastWriteAt = nowMs()

            while (true) {
                val command = commands.tryReceive().getOrNull()
                // Flush before waiting so idle periods leave nothing buffered.
                if (command == null) {
                    writer.flush()
                    lastWriteAt = nowMs()
                }
                // A closed and empty channel yields null, which is treated as Close.
                val next = command ?: commands.receiveCatching().getOrNull() ?: Command.Close
                when (next) {
                    is Command.Line -> {
                        if (!truncated) {
                            // Counts UTF-8 bytes plus one for the newline; with the
                            // 52,428,800-byte default and 52,428,790 already written, a 10-byte
                            // line needs 11 bytes and trips truncation.
                            val size = next.text.toByteArray(Charsets.UTF_8).size.toLong() + 1L
                            if (written + size <= maxBytes) {
                                writer.appendLine(next.text)
                                written += size
                            } else {
                                // Size limit reached: write a single marker and drop further lines.
                                writer.appendLine(RfidReadLogRecords.truncated(nowMs()))
                                truncated = true
                            }
                        }
                    }
                    is Command.Flush -> {
                        try {
                            writer.flush()
                            lastWriteAt = nowMs()
                        } finally {
                            // Completing in finally lets the flush caller resume even if
                            // writer.flush throws.
                            next.done.complete(Unit)
                        }
                    }
                    Command.Close -> {
                        writer.flush()
                        return
                    }
                }
                // Bounds how long lines stay buffered while commands keep arriving without a gap.
                if (nowMs() - lastWriteAt >= 1000L) {
                    writer.flush()
                    lastWriteAt = nowMs()
                }
            }
        } catch (_: IOException) {
            drain()
        } finally {
            runCatching { writer.close() }
        }
    }

    private suspend fun drain() {
        for (command in commands) {
            if (command is Command.Flush) command.done.complete(Unit)
            if (command == Command.Close) return
        }
    }

    private sealed interface Command {
        data class Line(val text: String) : Command
        data class Flush(val done: CompletableDeferred<Unit>) : Command
        data object Close : Command
    }

    private companion object {
        const val WRITE_BUFFER_CHARS = 8 * 1024
    }
}
