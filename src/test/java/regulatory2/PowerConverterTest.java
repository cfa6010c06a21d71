package regulatory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PowerConverterTest {

    @Test
    public void convertsEachUnitToConductedHundredthsOfDbm() {
        // EIRP and ERP lose the 4 dB antenna gain; ERP is 2.15 dB above EIRP.
        assertEquals(2600, PowerConverter.convert("30", "dBm", "EIRP"));
        assertEquals(2815, PowerConverter.convert("1", "W", "ERP"));
        assertEquals(3000, PowerConverter.convert("1", "W", "Conducted"));
        assertEquals(3000, PowerConverter.convert("30", "dBm", "Conducted"));
        // Field strength at 3 m: 1 mV/m is 60 dBuV/m.
        assertEquals(-3920, PowerConverter.convert("1", "mV/m@3m", "V"));
    }

    @Test
    public void rejectsOtherUnitsDistancesAndKinds() {
        String[][] bad = {{"1", "dB", "EIRP"}, {"1", "uV/m@10m", "V"}, {"1", "mW", "Peak"}};
        for (String[] power : bad) {
            try {
                PowerConverter.convert(power[0], power[1], power[2]);
                fail(String.join("_", power));
            } catch (ConversionException expected) {
            }
        }
    }
}
