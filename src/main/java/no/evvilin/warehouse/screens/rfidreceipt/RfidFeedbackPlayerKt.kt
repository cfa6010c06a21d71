@file:JvmName("RfidFeedbackPlayerKt")

package no.evvilin.warehouse.screens.rfidreceipt

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

private const val TICK_SAMPLE_RATE = 44_100

internal const val TICK_HZ = 3500

internal const val BRIGHT_TICK_HZ = 5500

/**
 * A quarter of full scale, so samples peak near ±8191.
 */
private const val TICK_LEVEL = 0.25

private const val TAG = "RfidFeedbackPlayer"

/**
 * A short 16-bit mono click at [frequencyHz] — a brief sine that decays fast, so it's a tap
 * rather than a tone.
 */
private fun tickSamples(frequencyHz: Int): ShortArray {
    val samples = 264 // ~6 ms at 44.1 kHz — short enough to read as a tap, not a note.
    return ShortArray(samples) { index ->
        val t = index.toDouble() / TICK_SAMPLE_RATE
        // Time constant 0.9 ms: by the last sample (about 6 ms) the envelope is near e^-6.65,
        // about 0.0013.
        val envelope = exp(-t / 0.0009) // fast decay: a click, not a tone
        val wave = sin(frequencyHz * (2.0 * PI) * t)
        (wave * envelope * TICK_LEVEL * Short.MAX_VALUE).toInt().toShort()
    }
}

/** A static mono [AudioTrack] holding the click at [frequencyHz], so a play can be fired instantly. */
internal fun clickTrack(frequencyHz: Int): AudioTrack {
    val samples = tickSamples(frequencyHz)
    val track =
        AudioTrack
            .Builder()
            .setAudioAttributes(
                AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            ).setAudioFormat(
                AudioFormat
                    .Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(TICK_SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            ).setBufferSizeInBytes(samples.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
    // A static track must hold the whole clip before play; the buffer is the sample count times 2
    // bytes per 16-bit sample.
    track.write(samples, 0, samples.size)
    return track
}
