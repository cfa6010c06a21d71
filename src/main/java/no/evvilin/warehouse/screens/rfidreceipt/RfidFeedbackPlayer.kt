package no.evvilin.warehouse.screens.rfidreceipt

import android.content.Context
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Builds two AudioTracks at construction; release() frees them.
 */
class RfidFeedbackPlayer(context: Context) {
    /** The tick — a short click. */
    private val tick = clickTrack(TICK_HZ)

    /** The brighter blip marking a line counted; higher in pitch than the tick. */
    private val brightTick = clickTrack(BRIGHT_TICK_HZ)

    /**
     * The vibrator, or null on a device without one. From Android 12 (API 31) it comes from the
     * [VibratorManager], before that from the plain vibrator service.
     */
    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    /**
     * Play the cue for [event]. The two outputs are toggled **independently**; only a tick makes a
     * sound here.
     */
    fun play(
        event: RfidFeedbackEvent,
        soundOn: Boolean,
        vibrationOn: Boolean,
    ) {
        if (soundOn && event == RfidFeedbackEvent.Tick) {
            playClick(tick)
        }
        if (vibrationOn) vibrateFor(event)
    }

    /** Play the cue for a [feedback]; see [RfidFeedback.onSnapshot]. */
    fun play(
        feedback: RfidSnapshotFeedback,
        soundOn: Boolean,
        vibrationOn: Boolean,
    ) {
        // The bright click plays whenever a line count rose, even when feedback.event is null.
        if (soundOn && feedback.lineCounted) playClick(brightTick)
        if (vibrationOn) feedback.event?.let(::vibrateFor)
    }

    private fun vibrateFor(event: RfidFeedbackEvent) =
        when (event) {
            RfidFeedbackEvent.Tick -> {
                /* the tick carries no vibration */
            }
            RfidFeedbackEvent.LineFound, RfidFeedbackEvent.LineCompleted -> vibrate(40)
            RfidFeedbackEvent.Deviation -> {
                // No delay, then 60 ms on, 60 off, 60 on; -1 means no repeat, giving a double
                // buzz.
                vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 60, 60, 60), -1))
            }
            RfidFeedbackEvent.AllCounted -> vibrate(400)
            RfidFeedbackEvent.Error -> vibrate(700)
        }

    /**
     * Frees the tick tracks. The vibrator holds no resource.
     */
    fun release() {
        tick.release()
        brightTick.release()
    }

    /** Restart [track] and play it, stopping any previous play first. */
    @Synchronized private fun playClick(track: AudioTrack) {
        // Stopping and reloading rewinds the static track to its start, so a rapid cue restarts
        // the click.
        track.stop()
        track.reloadStaticData()
        track.play()
    }

    private fun vibrate(ms: Long) {
        vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
