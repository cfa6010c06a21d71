/*
 * Keeps only the frequencies that fall inside at least one regulatory band for a region, with the
 * bands looked up through RegionRegulatory. Each filter returns null when the region has no band
 * array and otherwise keeps the input order and duplicates.
 */
package regulatory2;

import android.content.Context;

import com.honeywell.rfidservice.Regulatory;
import com.honeywell.rfidservice.rfid.Region;
import regulatory.RegionRegulatory;

import java.util.ArrayList;
import java.util.List;

public class FrequencyFilter
{
	public static int[] filterFrequencies(
			final Context ctx,
			final Region region,
			final int[] frequencies)
	{
		// The array overload delegates to selectFrequencies, then unboxes the result into an
		// int[].
		final List<Integer> filtered = selectFrequencies(ctx, region, frequencies);
		
		if (filtered == null)
			return null;
		
		final int[] arr = new int[filtered.size()];
		for (int ii = 0, size = filtered.size(); ii < size; ++ii) {
			arr[ii] = filtered.get(ii);
		}
		
		return arr;
	}

	public static List<Integer> selectFrequencies(
			final Context ctx,
			final Region region,
			final int[] frequencies)
	{		
		final RegionRegulatory rr = new RegionRegulatory(ctx);
		final Regulatory[] regulators = rr.getRegulatories(region);
		
		// Null means no bands for the region, as distinct from an empty list, which means no
		// frequency matched.
		if (regulators == null)
			return null;

		final List<Integer> filtered = new ArrayList<>();
		
		for (final int frequency : frequencies) {
			for (final Regulatory regulator : regulators) {
				// Bounds are inclusive. The break adds a frequency once even when bands overlap,
				// e.g. 18 with bands [10,20] and [15,25].
				if (frequency >= regulator.getMinFrequency() &&
						frequency <= regulator.getMaxFrequency()) {
					filtered.add(frequency);
					break;
				}
			}
		}
		
		return filtered;
	}

	public static List<Integer> filterFrequencies(
			final Context ctx,
			final Region region,
			final List<Integer> frequencies)
	{		
		final RegionRegulatory rr = new RegionRegulatory(ctx);
		final Regulatory[] regulators = rr.getRegulatories(region);
		
		if (regulators == null)
			return null;
		
		final List<Integer> filtered = new ArrayList<>();
		
		// Same check as selectFrequencies. A null list element would throw when unboxed to int.
		for (final int frequency : frequencies) {
			for (final Regulatory regulatory : regulators) {
				final int min = regulatory.getMinFrequency();
				final int max = regulatory.getMaxFrequency();
				
				if (frequency >= min && frequency <= max) {
					filtered.add(frequency);
					break;
				}
			}
		}
		
		return filtered;		
	}
}
