/*
 * Answers regulatory questions about radio regions from one table that maps each region to its
 * list of frequency rules and is shared by all instances. The first constructor call fills that
 * table from RegionRegulatoryLoader, and later instances reuse it. Each lookup first converts the
 * caller's region type down to regulatory.Region through RegionUtils. It then returns one of three
 * things, each converted to Regulatory values: every rule for the region, the rules that match a
 * reader, or the rules whose inclusive frequency range contains a given frequency and that match a
 * reader state.
 */
package regulatory;

import android.content.Context;

import app.rfid.reader.ReaderState;
import com.honeywell.rfidservice.Regulatory;
import com.honeywell.rfidservice.RegulatoryRegion;
import com.honeywell.rfidservice.regulatory.Region;
import com.honeywell.rfidservice.regulatory.utils.RegionUtils;
import com.honeywell.rfidservice.rfid.RfidReader;
import logging.Logger;
import regulatory.RegulatoryList.FrequencyRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class RegionRegulatory {
    private static final String TAG = "RegionRegulatory";
    /**
     * The table is static, so every instance reads the same regions. It stays empty until a load
     * succeeds, and until then the lookups find nothing and return null.
     */
    private static final Map<Region, RegulatoryList> regionTable = new HashMap<>();
    /**
     * Holds the loader's version once a load has filled the table; -1 means no load has succeeded
     * yet.
     */
    private static int version = -1;

    public RegionRegulatory(Context context) {
        // Loading runs only while the table is empty, so a failed or empty load is retried by the
        // next constructor call instead of being remembered.
        if (regionTable.isEmpty()) {
            RegionRegulatoryLoader loader = null;
            try {
                loader = new RegionRegulatoryLoader(context);
            } catch (XmlPullParserException | IOException | RegionRegulatoryLoader.RegulatoryParseException e) {
                // A parse or read failure is logged, not thrown. The instance is still built, with
                // loader left null.
                Logger.error(TAG, "Exception while parsing region regulatory: " + e.getMessage());
            }

            if (loader != null) {
                // putAll adds to the existing map, but this runs only on an empty table, so the
                // result is exactly the loader's regions.
                regionTable.putAll(loader.getRegions());
                version = loader.getVersion();
            }
        }
    }

    @Deprecated
    public Regulatory findRegulatory(RfidReader reader, com.honeywell.rfidservice.rfid.Region region, int freq) {
        // Converts the rfid Region to a RegulatoryRegion and delegates; the overload then converts
        // it once more to regulatory.Region.
        return findRegulatory(reader, RegionUtils.toRegulatoryRegion(region), freq);
    }

    public Regulatory [] findAllRegulatories(RfidReader reader, com.honeywell.rfidservice.rfid.Region region, int freq) {
        return findAllRegulatories(reader, RegionUtils.toRegulatoryRegion(region), freq);
    }

    @Deprecated
    public Regulatory findRegulatory(RfidReader reader, RegulatoryRegion region, int freq) {
        Region conformedRegion = RegionUtils.toRegion(region);
        // A fresh ReaderState per call carries the reader for rule matching, so calls share no
        // matching state.
        ReaderState state = new ReaderState();

        state.setReader(reader);
        state.setAntenna(freq);

        // Stays null unless a rule qualifies. The loop keeps the first rule, in list order, whose
        // range contains freq with both bounds included and whose matches accepts the state. For
        // example, a rule with lower 100 and upper 200 qualifies for freq 100 and 200 but not for
        // 201.
        RegulatoryList.FrequencyRule rule = null;
        if (conformedRegion != null) {
            RegulatoryList regulatoryList = regionTable.get(conformedRegion);
            if (regulatoryList != null) {
                for (RegulatoryList.FrequencyRule rl : regulatoryList.getRules()) {
                    // Check if this frequency exists in any of the rules for the
                    // specified region.
                    if (rl.getFrequencyRange().getLower() <= freq && rl.getFrequencyRange().getUpper() >= freq) {
                        if (rl.matches(state)) {
                            rule = rl;
                            break;
                        }
                    }
                }
            }
        }

        if (rule != null) {
            Power maxPower = rule.getMaxPower();
            Power minPower = rule.getMinPower();

            Regulatory.Power powerMax = minPower != null ? new Regulatory.Power(minPower.getLevel(), minPower.getEnabled())
                                            : new Regulatory.Power(-1, true);
            Regulatory.Power powerMin = maxPower != null ? new Regulatory.Power(maxPower.getLevel(), maxPower.getEnabled())
                                            : new Regulatory.Power(-1, false);

            Regulatory regulatory = new Regulatory(rule.getFrequencyRange().getLower(),
                                                    rule.getFrequencyRange().getUpper(),
                                                    powerMax,
                                                    powerMin,
                                                    rule.getDescription(),
                                                    rule.getFrequencyList());

            return regulatory;
        } else {
            // Null covers three cases: the region did not convert, the table has no entry for it,
            // or no rule qualified.
            return null;
        }
    }

    /**
     * Applies the same range and match test as findRegulatory, but keeps every qualifying rule in
     * the order getRules returns them.
     */
    public Regulatory[] findAllRegulatories(RfidReader reader, RegulatoryRegion region, int freq) {
        Region conformedRegion = RegionUtils.toRegion(region);
        ReaderState state = new ReaderState();

        state.setReader(reader);
        state.setAntenna(freq);

        List<FrequencyRule> rules = new ArrayList<>();
        if (conformedRegion != null) {
            RegulatoryList regulatoryList = regionTable.get(conformedRegion);
            if (regulatoryList != null) {
                for (RegulatoryList.FrequencyRule rl : regulatoryList.getRules()) {
                    // Check if this frequency exists in any of the rules for the
                    // specified region.
                    if (rl.getFrequencyRange().getLower() <= freq && rl.getFrequencyRange().getUpper() >= freq) {
                        if (rl.matches(state)) {
                            rules.add(rl);
                        }
                    }
                }
            }
        }

        // Returns null rather than an empty array when nothing qualifies, the same miss result as
        // findRegulatory.
        if (!rules.isEmpty()) {
            // The sequential stream keeps encounter order, so the array lists the regulatories in
            // rule order.
            Regulatory [] regulatory =  rules.stream().map(rule -> {
                Power maxPower = rule.getMaxPower();
                Power minPower = rule.getMinPower();

                Regulatory.Power powerMax = minPower != null ? new Regulatory.Power(minPower.getLevel(), minPower.getEnabled())
                        : new Regulatory.Power(-1, true);
                Regulatory.Power powerMin = maxPower != null ? new Regulatory.Power(maxPower.getLevel(), maxPower.getEnabled())
                        : new Regulatory.Power(-1, false);

                return new Regulatory(rule.getFrequencyRange().getLower(),
                        rule.getFrequencyRange().getUpper(),
                        powerMax,
                        powerMin,
                        rule.getDescription(),
                        rule.getFrequencyList());
            }).toArray(Regulatory[]::new);

            return regulatory;
        } else {
            return null;
        }
    }

    /**
     * These overloads form a chain: an rfid Region becomes a RegulatoryRegion, which becomes a
     * regulatory Region. A conversion that yields null ends in the null result of the last
     * overload.
     */
    public Regulatory[] getRegulatories(com.honeywell.rfidservice.rfid.Region region) {
        return getRegulatories(RegionUtils.toRegulatoryRegion(region));
    }

    public Regulatory[] getRegulatories(RegulatoryRegion region) {
        return getRegulatories(RegionUtils.toRegion(region));
    }

    /**
     * Lists every rule of the region, with no reader or frequency filter.
     */
    public Regulatory[] getRegulatories(Region region) {
        Regulatory[] returnArray = null;
        if (region != null) {
            RegulatoryList regulatoryList = regionTable.get(region);
            if (regulatoryList != null) {
                List<FrequencyRule> rules = regulatoryList.getRules();
                // The array is sized to the rule list and filled index by index, so a region with
                // zero rules yields an empty array, not null. Null comes only from a null region
                // or one absent from the table.
                returnArray = new Regulatory[rules.size()];
                for (int i = 0; i < rules.size(); i++) {
                    FrequencyRule rule = rules.get(i);
                    Power maxPower = rule.getMaxPower();
                    Power minPower = rule.getMinPower();

                    Regulatory.Power powerMax = minPower != null ? new Regulatory.Power(minPower.getLevel(), minPower.getEnabled())
                                                    : new Regulatory.Power(-1, true);
                    Regulatory.Power powerMin = maxPower != null ? new Regulatory.Power(maxPower.getLevel(), maxPower.getEnabled())
                                                    : new Regulatory.Power(-1, false);

                    Regulatory regulatory = new Regulatory(rule.getFrequencyRange().getLower(),
                                                           rule.getFrequencyRange().getUpper(),
                                                           powerMax,
                                                           powerMin,
                                                           rule.getDescription(),
                                                           rule.getFrequencyList());

                    returnArray[i] = regulatory;
                }
            }
        }

        return returnArray;
    }

    public Regulatory[] getRegulatories(RfidReader reader, com.honeywell.rfidservice.rfid.Region region) {
        return getRegulatories(reader, RegionUtils.toRegulatoryRegion(region));
    }

    public Regulatory[] getRegulatories(RfidReader reader, RegulatoryRegion region) {
        return getRegulatories(reader, RegionUtils.toRegion(region));
    }

    /**
     * Keeps the rules whose matches accepts a state holding only the reader; no frequency test is
     * applied here.
     */
    public Regulatory[] getRegulatories(RfidReader reader, Region region) {
        Regulatory[] returnArray = null;
        if (region != null) {
            RegulatoryList regulatoryList = regionTable.get(region);
            if (regulatoryList != null) {
                List<FrequencyRule> rules = regulatoryList.getRules();
                List<Regulatory> regulatories = new ArrayList<>();

                ReaderState state = new ReaderState();
                state.setReader(reader);

                for (int i = 0; i < rules.size(); i++) {
                    FrequencyRule rule = rules.get(i);
                    if (rule.matches(state)) {
                        Power maxPower = rule.getMaxPower();
                        Power minPower = rule.getMinPower();

                        Regulatory.Power powerMax = minPower != null ? new Regulatory.Power(minPower.getLevel(), minPower.getEnabled())
                                                        : new Regulatory.Power(-1, true);
                        Regulatory.Power powerMin = maxPower != null ? new Regulatory.Power(maxPower.getLevel(), maxPower.getEnabled())
                                                        : new Regulatory.Power(-1, false);

                        Regulatory regulatory = new Regulatory(rule.getFrequencyRange().getLower(),
                                                                rule.getFrequencyRange().getUpper(),
                                                                powerMax,
                                                                powerMin,
                                                                rule.getDescription(),
                                                                rule.getFrequencyList());
                        regulatories.add(regulatory);
                    }
                }
                // Unlike findAllRegulatories, a known region with no matching rule gives an empty
                // array here; null is left only for a null or unknown region.
                returnArray = regulatories.toArray(new Regulatory[0]);
            }
        }

        return returnArray;
    }
}
