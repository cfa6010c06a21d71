/*
 * Loads radio regulatory limits from the app asset Region_Regulatory.xml into a map from Region to
 * RegulatoryList, and the whole parse runs inside the constructor. One XmlPullParser is handed
 * down a chain of element parsers: RegulatoryParser walks the root, RegionParser handles each
 * Region, and ItemParser handles each Item inside it. Each child parser advances the shared parser
 * and returns while it sits on its own end tag, and the parent's next() then moves past that tag.
 * After the document is read, regions marked with a ref attribute get their contents replaced by
 * the region they point to. Power attributes are either a single value or a MIN/MAX function over
 * several values.
 */
package regulatory;

import android.content.Context;
import android.text.TextUtils;

import app.rfid.reader.AntennaFilter;
import app.rfid.reader.HopTableFilter;
import app.rfid.reader.ReadFilter;

import com.honeywell.rfidservice.regulatory.Region;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import regulatory.RegulatoryList.FrequencyRule;
import regulatory2.PowerConverter;

/**
 * Parses once at construction; getVersion and getRegions then only report what that parse
 * produced.
 */
class RegionRegulatoryLoader {
    private final Map<Region, RegulatoryList> regions;
    private final Patterns patterns;
    /**
     * Stays -1 when the Regulatory tag has no version attribute.
     */
    private int version;
    RegionRegulatoryLoader(Context context) throws IOException, XmlPullParserException, RegulatoryParseException {
        super();
        // Must be created before parse runs, because every element parser is handed this same
        // Patterns instance.
        patterns = new Patterns();
        regions = new HashMap<>();
        version = -1;
        InputStream stream = context.getAssets().open("Region_Regulatory.xml");
        // Fills the regions field in place; the parse does not return a new map.
        parse(stream, regions);
        stream.close();
    }

    private void parse(InputStream source, Map<Region, RegulatoryList> regions) throws XmlPullParserException, IOException, RegulatoryParseException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace processing on, getName gives the local name, which is what the tag-name
        // comparisons below test.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(source, "UTF-8");
        // The root parser has no parent, and it writes into the map the loader later returns.
        RegulatoryParser regulatoryParser = new RegulatoryParser(null, regions, patterns);
        regulatoryParser.parse(parser);
        version = regulatoryParser.getVersion();
    }
    public int getVersion() {
        return version;
    }

    public Map<Region, RegulatoryList> getRegions() {
        // Returns the map the parse filled, not a copy.
        return regions;
    }
    /**
     * parse consumes events from the parser's current start tag through its matching end tag;
     * build then returns the result, whose type depends on the implementation (a region name, a
     * map, or a FrequencyRule).
     */
    private interface ElementParser {
        void parse(XmlPullParser parser) throws XmlPullParserException, IOException, RegulatoryParseException;
        Object build();
    }

    /**
     * Holds the shared regex patterns and the power-attribute parsing that both region and item
     * attributes use.
     */
    private abstract static class BaseParser implements ElementParser {
        private final ElementParser parent;
        private final Patterns patterns;

        BaseParser(ElementParser parent, Patterns patterns) {
            this.parent = parent;
            this.patterns = patterns;
        }

        /**
         * Splits on underscores: three fields give an inclusive value, and a leading underscore
         * gives four fields (the first one empty) and an exclusive value; the last three fields go
         * to PowerConverter.convert.
         */
        private  PowerValue parseSinglePower(String levelStr) {
            String[] fields = levelStr.split("_");
            try {
                switch (fields.length) {
                    case 3:
                        return new PowerValue(PowerConverter.convert(fields[0], fields[1], fields[2]), true);
                    case 4:
                        // A four-field string without a leading underscore falls through to
                        // default and is rejected.
                        if (levelStr.startsWith("_"))
                            return new PowerValue(PowerConverter.convert(fields[1], fields[2], fields[3]), false);
                    // Also reached for one, two, or five or more fields.
                    default:
                        throw new RegulatoryParseException("Invalid format of maxPower: " + levelStr);
                }
            } catch (NumberFormatException ex)
            {
                // Only NumberFormatException is wrapped; the RegulatoryParseException thrown above
                // passes through unchanged.
                throw new RegulatoryParseException(ex.getMessage());
            }
        }

        /**
         * A value that matches the function pattern as a whole string yields one PowerValue
         * selected from its arguments; any other value is parsed as a single power.
         */
        protected PowerValue parsePower(String value) {
            Matcher matcher = patterns.functionPattern.matcher(value);
            if (matcher.matches()) {
                List<PowerValue> valueList = new ArrayList<>();
                String function = null;
                PowerValue result = null;
                // groupCount is 3 for functionPattern, so the cases run in the order name, first
                // value, remaining values.
                for (int i = 1; i <= matcher.groupCount(); ++i) {
                    switch (i) {
                        case 1: {
                            function = matcher.group(i);
                            if (null == function)
                                throw new RegulatoryParseException("The function name in " + value + " should be provided");
                            break;
                        }
                        case 2: {
                            String level = matcher.group(i);
                            if (null == level)
                                throw new RegulatoryParseException("The first power value in " + value + " is null.");
                            // The first value is trimmed before splitting, so spaces around it
                            // inside the parentheses are allowed.
                            valueList.add(parseSinglePower(level.trim()));
                            break;
                        }
                        // Group 3 holds every further value with its leading comma, e.g.
                        // " , _d_e_f , a_b_c", so the values are the pieces after the first one
                        // from split(","). With one value inside the parentheses, group 3 is
                        // empty and this throws, so a function needs at least two values.
                        default: {
                            String level = matcher.group(i);
                            if (null == level || level.trim().isEmpty())
                                throw new RegulatoryParseException("The " + i + " power value in " + value + " is null.");
                            level = level.trim();
                            // Index 0 of the split is the empty text before the first comma, which
                            // is why the inner loop starts at 1.
                            String[] fields = level.split(",");
                            for (int j = 1; j < fields.length; ++j)
                                valueList.add(parseSinglePower(fields[j].trim()));
                            break;
                        }
                    }
                }
                if (null == function)
                    throw new RegulatoryParseException("The function name in " + value + " should be provided");
                // Upper-casing makes the function name case-insensitive, so "min" and "Min" both
                // select MIN.
                switch (function.toUpperCase()) {
                    // Keeps the lowest value; on a tie an exclusive value takes over, so MIN of an
                    // inclusive 10 and an exclusive 10 returns the exclusive one whatever their
                    // order.
                    case "MIN":
                        for (PowerValue singlePower : valueList) {
                            if (null == result ||
                                    singlePower.value < result.value ||
                                    (singlePower.value == result.value && !singlePower.inclusive)) {
                                result = singlePower;
                            }
                        }
                        break;
                    // Keeps the highest value; on a tie an inclusive value takes over, so MAX of
                    // an exclusive 10 and an inclusive 10 returns the inclusive one.
                    case "MAX":
                        for (PowerValue singlePower : valueList) {
                            if (null == result ||
                                    singlePower.value > result.value ||
                                    (singlePower.value == result.value && singlePower.inclusive)) {
                                result = singlePower;
                            }
                        }
                        break;
                    default:
                        throw new RegulatoryParseException("Unknown function name in " + value);
                }
                // Not null here, because reaching this point needs at least two parsed values.
                return result;
            } else {
                return parseSinglePower(value);
            }
        }

        /**
         * A converted power level, plus whether the bound includes that level; inclusive is false
         * only for the leading-underscore form.
         */
        protected static class PowerValue {
            int value;
            boolean inclusive;

            PowerValue(int value, boolean inclusive) {
                this.value = value;
                this.inclusive = inclusive;
            }
        }
    }

    /**
     * Unchecked, so the RuntimeExceptions thrown from parsePower and parseSinglePower propagate
     * without being declared.
     */
    static class RegulatoryParseException extends RuntimeException {
        RegulatoryParseException(String message) {
            super(message);
        }
    }

    /**
     * Entered while the parser sits on a Region start tag. Region attributes go into the builder,
     * each nested Item becomes a FrequencyRule added to it, and the method returns on the Region
     * end tag.
     */
    private static class RegionParser extends BaseParser {
        private final RegulatoryList.RegulatoryListBuilder builder;
        /**
         * Set from the name attribute; while it is null, no Region start tag with a name has been
         * seen.
         */
        private String regionName;
        private final Patterns patterns;

        RegionParser(ElementParser parent, RegulatoryList.RegulatoryListBuilder builder, Patterns patterns) {
            super(parent, patterns);
            this.regionName = null;
            this.builder = builder;
            this.patterns = patterns;
        }

        @Override
        public void parse(XmlPullParser parser) throws XmlPullParserException, IOException, RegulatoryParseException {
            while (true) {
                int eventType = parser.getEventType();
                if (XmlPullParser.END_DOCUMENT == eventType)
                    break;
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("Item".equals(name)) {
                            // A Region with no name attribute leaves regionName null, so an Item
                            // inside it fails here and its end tag fails below.
                            if (null != regionName) {
                                ElementParser subParser = new ItemParser(this, regionName, patterns);
                                    // ItemParser returns positioned on the Item end tag, and the
                                    // next() at the loop's end steps past it.
                                    subParser.parse(parser);
                                builder.addRule((FrequencyRule) subParser.build());
                                break;
                            } else {
                                throw new RegulatoryParseException("Item tag not in Region tag.");
                            }
                        } else if ("Region".equals(name)) {
                            if (null == regionName) {
                                int count = parser.getAttributeCount();
                                for (int i = count - 1; i >= 0; --i) {
                                    String attName = parser.getAttributeName(i);
                                    String attValue = parser.getAttributeValue(i);
                                    if ("name".equals(attName)) {
                                        regionName = attValue;
                                    } else if ("minPower".equals(attName)) {
                                        // Region-level powers are stored as defaults;
                                        // RegulatoryListBuilder.build applies them only to rules
                                        // whose Item had no power of its own.
                                        PowerValue value = parsePower(attValue);
                                        builder.setMinPower(value.value, value.inclusive);
                                    } else if ("maxPower".equals(attName)) {
                                        PowerValue value = parsePower(attValue);
                                        builder.setMaxPower(value.value, value.inclusive);
                                    } else if ("ref".equals(attName)) {
                                        // A ref such as "@Name" drops the "@" and records the
                                        // named region, and RegulatoryParser later copies that
                                        // region's rules into this list.
                                        if (!attValue.startsWith("@")) {
                                            throw new RegulatoryParseException("Ref attribute value should starts with @.");
                                        }
                                        String refRegionName = attValue.substring(1);
                                        Region refRegion = Region.fromName(refRegionName);
                                        // Region.fromName returning null is treated as an unknown
                                        // name.
                                        if (null == refRegion) {
                                            throw new RegulatoryParseException("Unknown ref region: " + refRegionName);
                                        }
                                        builder.setRegion(refRegion);
                                    }
                                }
                            } else {
                                throw new RegulatoryParseException("Multiple Region tag inside Region tag.");
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("Region".equals(name)) {
                            if (null != regionName)
                                return;
                            throw new XmlPullParserException("Not meet start tag of Region before.");
                        }
                        break;
                    default:
                        break;
                }
                parser.next();
            }

        }

        @Override
        public Object build() {
            // The region name string, which RegulatoryParser turns into the map key.
            return regionName;
        }
    }

    /**
     * Root parser: it accepts one Regulatory element, reads its version, runs a RegionParser for
     * each Region inside it, then resolves ref links across the finished map.
     */
    private static class RegulatoryParser extends BaseParser {
        private final Map<Region, RegulatoryList> regions;
        /**
         * Guards against Region tags outside Regulatory and against a second Regulatory tag.
         */
        private boolean regulatorySeen;
        private int version;
        private final Patterns patterns;
        RegulatoryParser(ElementParser parent, Map<Region, RegulatoryList> regions, Patterns patterns) {
            super(parent, patterns);
            this.regions = regions;
            regulatorySeen = false;
            version = -1;
            this.patterns = patterns;
        }

        @Override
        public void parse(XmlPullParser parser) throws XmlPullParserException, IOException, RegulatoryParseException {
            // Set at the closing Regulatory tag; the loop still advances once before stopping.
            boolean finished = false;
            while (true) {
                int eventType = parser.getEventType();
                if (XmlPullParser.END_DOCUMENT == eventType || finished)
                    break;
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("Region".equals(name)) {
                            if (regulatorySeen) {
                                ElementParser subParser;
                                RegulatoryList.RegulatoryListBuilder builder = new RegulatoryList.RegulatoryListBuilder();
                                subParser = new RegionParser(this, builder, patterns);
                                    subParser.parse(parser);

                                // The key comes from the region name; a later Region with the same
                                // name replaces the earlier entry.
                                regions.put(Region.fromName((String) subParser.build()), builder.build());
                                break;
                            } else {
                                throw new RegulatoryParseException("Region tag not in Regulatory tag.");
                            }
                        } else if ("Regulatory".equals(name)) {
                            if (!regulatorySeen) {
                                regulatorySeen = true;
                                int count = parser.getAttributeCount();
                                for (int i = count - 1; i >= 0; --i) {
                                    String attName = parser.getAttributeName(i);
                                    String attValue = parser.getAttributeValue(i);
                                    if ("version".equals(attName)) {
                                        try {
                                            // A non-numeric version is rethrown as a
                                            // RegulatoryParseException with the
                                            // NumberFormatException message.
                                            version = Integer.parseInt(attValue);
                                        } catch (NumberFormatException ex)
                                        {
                                            throw new RegulatoryParseException(ex.getMessage());
                                        }
                                    }
                                }
                                // This advances once and skips the parser.next() at the end of
                                // the loop, so the event right after the Regulatory start tag is
                                // examined.
                                parser.next();
                                continue;
                            } else {
                                throw new RegulatoryParseException("Multiple Regulatory tag.");
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("Regulatory".equals(name)) {
                            if (regulatorySeen) {
                                finished = true;
                                break;
                            }
                            throw new XmlPullParserException("Not meet start tag of Regulatory before.");
                        }
                        break;
                    default:
                        break;
                }
                parser.next();
            }
            // Each list that still names a region is overwritten by the end of its ref chain,
            // meaning the first list in the chain with no region of its own. Because copyFrom also
            // copies that null region, a list already resolved earlier in this loop resolves to
            // itself when reached again.
            for (Map.Entry<Region, RegulatoryList> regionItem : regions.entrySet()) {
                if (null != regionItem.getValue().getRegion()) {
                    RegulatoryList reference = resolveReference(regionItem.getValue());
                    if (null != reference) {
                        regionItem.getValue().copyFrom(reference);
                    } else {
                        // Reached when a ref chain points at a region that has no entry in the
                        // map.
                        throw new RegulatoryParseException("Cannot find ref region of " + regionItem.getKey().getName());
                    }
                }
            }
        }

        public int getVersion() {
            return version;
        }


        @Override
        public Object build() {
            return regions;
        }

        /**
         * Follows region links through the map until it finds a list without a region, and returns
         * null if a link points at a region that has no entry.
         */
        private RegulatoryList resolveReference(RegulatoryList regulatoryList) {
            if (null == regulatoryList)
                return null;

            if (null == regulatoryList.getRegion())
                return regulatoryList;

            return resolveReference(regions.get(regulatoryList.getRegion()));
        }
    }

    /**
     * Entered on an Item start tag. It collects frequency bounds, optional powers, conditions, a
     * description and a frequency list, and returns on the Item end tag; build then turns these
     * into a FrequencyRule.
     */
    private static class ItemParser extends BaseParser {
        private final String regionName;
        /**
         * -1 means unset; both bounds must be set by the time the start tag's attributes have been
         * read.
         */
        private int startFrequency;
        private int endFrequency;
        private PowerValue minPower;
        private PowerValue maxPower;
        /**
         * Read filters gathered from the requires and freqList attributes, added to the rule as
         * conditions in the order they were parsed.
         */
        private final List<ReadFilter>  rules;
        private final List<Integer> frequencyList;
        private boolean seenItem;
        private String description;
        private final Patterns patterns;

        ItemParser(ElementParser parentParser, String regionName, Patterns patterns) {
            super(parentParser, patterns);
            this.startFrequency = -1;
            this.endFrequency = -1;
            this.minPower = null;
            this.maxPower = null;
            this.rules = new ArrayList<>();
            this.frequencyList = new ArrayList<>();
            this.seenItem = false;
            this.description = null;
            this.regionName = regionName;
            this.patterns = patterns;
        }

        /**
         * Returns an error message, or null when the condition is accepted or ignored. Operator
         * characters OR into bits with '>'=1, '='=2 and '<'=4, so ">=" gives 3, "<=" gives 6 and
         * "=" gives 2. Only a left operand of "$(nHops)" adds a filter, and a string that does not
         * match the pattern is skipped without error.
         */
        private String parseRequires(String requires) {
            Matcher matcher = patterns.conditionPattern.matcher(requires);
            if (matcher.find()) {
                String leftOperand = matcher.group(1);
                String operator = matcher.group(2);
                String rightOperand = matcher.group(3);
                if (null != leftOperand && null != operator && null != rightOperand) {
                    int op = 0;
                    for (int i =0; i < operator.length(); ++i) {
                        char opChar = operator.charAt(i);
                        switch (opChar) {
                            case '>':
                                op |= 1;
                                break;
                            case '<':
                                op |= 4;
                                break;
                            case '=':
                                op |= 2;
                                break;
                            default:
                                return "Invalid operator " + opChar;
                        }
                    }
                    if (leftOperand.startsWith("$(") && leftOperand.endsWith(")")) {
                        String value = leftOperand.substring(2, leftOperand.length() - 1);
                        if ("nHops".equals(value)) {
                            try {
                                int hopTableSize = Integer.parseInt(rightOperand);
                                // The rule's region is looked up from the enclosing Region name
                                // and paired with the operator bits and the hop-table size.
                                HopTableFilter hopTableFilter = new HopTableFilter(Region.fromName(regionName), op, hopTableSize);
                                rules.add(hopTableFilter);
                            } catch (NumberFormatException ex) {
                                return ex.getMessage();
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void parse(XmlPullParser parser) throws XmlPullParserException, IOException, RegulatoryParseException {
            while (true) {
                int eventType = parser.getEventType();
                if (XmlPullParser.END_DOCUMENT == eventType)
                    break;
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("Item".equals(name)) {
                            if (seenItem) {
                                throw new RegulatoryParseException("Multiple Item tag inside Item tag.");
                            }
                            seenItem = true;
                            int count = parser.getAttributeCount();
                            // Attributes are read from last to first, so the filters from requires
                            // and freqList are added in reverse document order.
                            for (int i = count - 1; i >= 0; --i) {
                                String attName = parser.getAttributeName(i);
                                String attValue = parser.getAttributeValue(i);
                                if ("frequency1".equals(attName)) {
                                    // A non-numeric frequency escapes as a raw
                                    // NumberFormatException rather than a
                                    // RegulatoryParseException.
                                    startFrequency = Integer.parseInt(attValue);
                                } else if ("frequency2".equals(attName)) {
                                    endFrequency = Integer.parseInt(attValue);
                                } else if ("minPower".equals(attName)) {
                                    minPower = parsePower(attValue);
                                } else if ("maxPower".equals(attName)) {
                                    maxPower = parsePower(attValue);
                                } else if ("requires".equals(attName)) {
                                    String conditionParseErrorMsg = parseRequires(attValue.trim());
                                    if (!TextUtils.isEmpty(conditionParseErrorMsg))
                                        throw new RegulatoryParseException(conditionParseErrorMsg);
                                } else if ("description".equals(attName)) {
                                    this.description = attValue;
                                } else if ("freqList".equals(attName)) {
                                    String frequenciesError = parseFrequencyList(attValue.trim(), frequencyList);
                                    if (!TextUtils.isEmpty(frequenciesError))
                                        throw new RegulatoryParseException(frequenciesError);
                                }
                            }
                            // An explicit value of -1 is indistinguishable from a missing
                            // attribute and is rejected the same way.
                            if (-1 == startFrequency || -1 == endFrequency)
                                throw new RegulatoryParseException("Frequency not set complete for region " + regionName);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("Item".equals(name)) {
                            // Returns on the Item end tag so RegionParser can add the rule and
                            // advance.
                            if (seenItem)
                                return;
                            throw new XmlPullParserException("Not meet start tag of Item before.");
                        }
                        break;
                    default:
                        break;
                }
                parser.next();
            }
        }

        /**
         * Splits on commas and trims each entry, so "1, 2,3" gives [1, 2, 3]. The values become an
         * AntennaFilter condition and are also appended to the rule's frequency list; a
         * non-numeric entry throws NumberFormatException.
         */
        private String parseFrequencyList(String value, List<Integer> frequencyList)
        {
            String[] maxFrequency = value.split(",");
            List<Integer> filterList = new ArrayList<>();
            for (String frequency : maxFrequency) {
                filterList.add(Integer.parseInt(frequency.trim()));
            }
            rules.add(new AntennaFilter(filterList));
            frequencyList.addAll(filterList);
            return "";
        }

        @Override
        public Object build() {
            Range frequencyRange = new Range(startFrequency, endFrequency);
            Power min = null;
            // A missing power stays null so that RegulatoryListBuilder.build can substitute the
            // region default.
            if (null != minPower) {
                min = new Power(minPower.value, minPower.inclusive);
            }
            Power max = null;
            if (null != maxPower) {
                max = new Power(maxPower.value, maxPower.inclusive);
            }
            FrequencyRule rule = new FrequencyRule(frequencyRange, min, max);
            for (ReadFilter condition : rules) {
                rule.addCondition(condition);
            }
            rule.addFrequencies(frequencyList);
            // Without a description attribute the rule keeps the empty string set by the
            // FrequencyRule constructor.
            if (null != description)
                rule.setDescription(description);
            return rule;
        }
    }

    /**
     * One instance per loader, shared by every element parser.
     */
    private static class Patterns {
        /**
         * For example, "$(nHops) >= 16" gives groups "$(nHops)", ">=" and "16". In
         * functionPattern, group 1 is the name, group 2 the first value and group 3 every
         * following ", value".
         */
        private final Pattern conditionPattern = Pattern.compile("^([$()\\w]+) *([><=]+) *([$()\\w]+)$");
        /**
         * Whole-string match such as "MIN(a_b_c, _d_e_f)"; a value containing any character other
         * than word characters or dots does not match and falls back to single-value parsing.
         */
        private final Pattern functionPattern = Pattern.compile("(\\w+)\\(([\\w_.]+)((?: *, *[\\w_.]+)*)\\)");

        Patterns() {}
    }
}
