package com.honeywell.rfidservice.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.honeywell.rfidservice.Regulatory;
import com.honeywell.rfidservice.RegulatoryRegion;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import regulatory.RegionRegulatory;
import regulatory2.FrequencyFilter;

/**
 * The regulatory look-ups on the shipped Region_Regulatory.xml. Powers are the reader's conducted
 * power in hundredths of dBm (2 W ERP is 3116, 1 W conducted 3000).
 */
@RunWith(RobolectricTestRunner.class)
public class RegionRegulatoryTest {
    private final RegionRegulatory regulatory = new RegionRegulatory(RuntimeEnvironment.getApplication());

    @Test
    public void regionRangesAndPowersWithTheirAliases() {
        Regulatory[] china = regulatory.getRegulatories(RegulatoryRegion.China);
        assertEquals("840500-844500 920500-924500", ranges(china));
        assertEquals(3116, china[1].getMaxPower().getPowerValue());
        assertEquals(Regulatory.Power.NOT_DEFINED, china[1].getMinPower().getPowerValue());

        Regulatory[] kuwait = regulatory.getRegulatories(Region.Kuwait);
        assertEquals("865600-867600", ranges(kuwait));
        assertEquals(List.of(865700, 866300, 866900, 867500), kuwait[0].getFrequencyList());
        assertNull(regulatory.getRegulatories(Region.OPEN));

        assertArrayEquals(new int[]{865700, 866300}, FrequencyFilter.filterFrequencies(
                RuntimeEnvironment.getApplication(), Region.Europe, new int[]{865700, 868000, 866300}));
    }

    @Test
    public void conditionsOnHopCountAndFrequencyList() {
        Regulatory[] fifty = regulatory.findAllRegulatories(reader(50), RegulatoryRegion.NA, 915000);
        assertEquals(1, fifty.length);
        assertEquals(3000, fifty[0].getMaxPower().getPowerValue());
        Regulatory[] few = regulatory.findAllRegulatories(reader(25), RegulatoryRegion.NA, 915000);
        assertEquals(1, few.length);
        assertEquals(2398, few[0].getMaxPower().getPowerValue());

        assertNotNull(regulatory.findRegulatory(reader(4), RegulatoryRegion.Europe, 866300));
        assertNull(regulatory.findRegulatory(reader(4), RegulatoryRegion.Europe, 866000));
    }

    private static String ranges(Regulatory[] regulatories) {
        StringBuilder text = new StringBuilder();
        for (Regulatory regulatory : regulatories) {
            text.append(text.length() > 0 ? " " : "").append(regulatory.getMinFrequency()).append('-')
                    .append(regulatory.getMaxFrequency());
        }
        return text.toString();
    }

    /**
     * A reader whose driver answers only the hop table: hops frequencies for any region.
     */
    private static RfidReader reader(int hops) {
        RfidReader reader = new RfidReader();
        reader.setReaderDriver((ReaderOperations) Proxy.newProxyInstance(ReaderOperations.class.getClassLoader(),
                new Class<?>[]{ReaderOperations.class},
                (proxy, method, args) -> method.getName().equals("getEntireFreqHopTable") ? new int[hops] : null));
        return reader;
    }
}
