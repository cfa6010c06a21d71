/*
 * Stores the tag beeper volume as its enum ordinal in the private "RFID_SDK" SharedPreferences,
 * reached through one lazily created shared instance.
 */
package logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.honeywell.rfidservice.ReaderVolume;

public class VolumeSettings
{
	private SharedPreferences preferences;
	
	// Singleton instance
	private static VolumeSettings instance;
	
	// For synchronized access
	private static final Object lock = new Object();
	
	private VolumeSettings(final Context ctx)
	{
		// Uses the application context, so the instance is not tied to the lifetime of the Context
		// passed in.
		preferences = ctx.getApplicationContext().getSharedPreferences("RFID_SDK", Context.MODE_PRIVATE);
	}
	
	public static VolumeSettings getInstance(final Context ctx)
	{		
		// The lock makes creation happen once. The ctx of later calls is ignored.
		synchronized (lock)
		{
			if (instance == null)
				instance = new VolumeSettings(ctx);
			
			return instance;
		}
	}

	public ReaderVolume getTagBeeper()
	{
		// Reads the stored ordinal, defaulting to 0 when nothing has been saved.
		return ReaderVolume.valueOf(
				preferences.getInt("tag_beeper", 0));
	}
	
	public void setTagBeeper(final ReaderVolume volume)
	{
		// apply() commits the edit in memory and writes to disk asynchronously.
		preferences.edit().putInt("tag_beeper", volume.ordinal()).apply();
	}
}
