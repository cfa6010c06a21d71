/*
 * Converts a power string into hundredths of a dB after normalising its unit and applying the
 * algorithm's adjustment. EIRP and ERP fall through to a shared dB conversion minus 400, while V
 * and Conducted return directly.
 */
package regulatory2;

public class PowerConverter
{
	public static int convert(final String powerStr, String unit, final String algo) throws ConversionException
	{
		float power = Float.parseFloat(powerStr);
		
		// Watts are scaled to milliwatts. Under algo "V", the unit is never rejected as invalid.
		if ("W".equals(unit))
			power *= 1000.f;
		else if ("V".equals(algo))
		{
			final String prefix = "uV/m@";
			
			// mV/m is rescaled and treated as uV/m from here on
			if (unit.startsWith("mV/m@"))
			{
				power *= 1000.f;
				unit = unit.replaceFirst("m", "u");
			}
			
			// Only the form uV/m@<n>m is checked, and only n = 3 is accepted. An empty n passes.
			if (unit.startsWith(prefix) && unit.endsWith("m"))
			{
				final String digits = unit.substring(
						prefix.length(), unit.length() - 1);
				
				if (!digits.isEmpty())
				{
					int distance;
					try
					{
						distance = Integer.parseInt(digits);
					}
					catch (final NumberFormatException nfe)
					{
						throw new ConversionException("Cannot get distance from " + unit);
					}
	
					if (3 != distance)
						throw new ConversionException("Not support distance " + distance + " of unit " + unit);		
				}
			}
		}
		else if (!"mW".equals(unit) && !"dBm".equals(unit))
			throw new ConversionException("Invalid unit: " + unit);
		
		switch (algo)
		{
		case "EIRP":
			break;

		case "ERP":
			// ERP adds 2.15 dB in log form or multiplies by 1.64 in linear form.
			if ("dBm".equals(unit))
				power += 2.15f;
			else
				power *= 1.64f;
			break;

		case "V":
			// Example: power 1000 gives 60 - 95.2 - 4 = -39.2, so -3920.
			final int total_dBm100 = Math.round(
					((float) (20.0d * Math.log10(power)) - 95.2f - 4) * 100.f);
			return total_dBm100;
			
		case "Conducted":
			if ("dBm".equals(unit))
				return (int) (power * 100.f);
			return (int) Math.round(10.0d * Math.log10(power) * 100.d);

		default:
			throw new ConversionException("Invalid algo: " + algo);			
		}
		
		// Example: 100 mW under EIRP gives log10(100) = 2, so 2000, minus 400 gives 1600.
		final int result = "dBm".equals(unit) ?
				(int) (power * 100.f) :
				(int) Math.round(Math.log10(power) * 10.0d * 100.d);
		
		// Subtract 4 dB, in hundredths of a dB
		return result - 400;
	}
}
