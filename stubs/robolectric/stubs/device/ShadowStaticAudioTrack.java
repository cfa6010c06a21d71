/*
 * Stand-in for the audio device under an AudioTrack that Robolectric's host lacks for 16-bit samples: Robolectric's
 * shadow takes bytes, but its track drops shorts, so a static track written with shorts never gets its data and
 * refuses to play. This one takes them as the device would (robolectric.properties names it).
 */
package stubs.device;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowStaticAudioTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		return sizeInShorts;
	}
}
