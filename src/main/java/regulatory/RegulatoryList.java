/*
 * Holds one region's frequency rules, or a link to another region whose rules it takes over once
 * references are resolved. Instances are created only through RegulatoryListBuilder, which adds
 * the rules and at build time fills each rule's missing minimum or maximum power from region-level
 * defaults. Each FrequencyRule pairs a frequency range with optional power bounds, a frequency
 * list and ReadFilter conditions, and matches a ReaderState only when every condition accepts it.
 * getRules hands out copies of the rules, while copyFrom shares the source's rule objects.
 */
package regulatory;

import android.text.TextUtils;

import app.rfid.reader.ReadFilter;
import app.rfid.reader.ReaderState;

import com.honeywell.rfidservice.regulatory.Region;

import java.util.ArrayList;
import java.util.List;

class RegulatoryList {
    /**
     * Replaces both the region link and the rules with the target's; the FrequencyRule objects
     * themselves are shared between the two lists, not duplicated.
     */
    public void copyFrom(RegulatoryList target) {
        this.region = target.region;
        rules.clear();
        rules.addAll(target.rules);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Regulatory List: {\n");
        for (FrequencyRule rule : rules) {
            builder.append("    ").append(rule.toString()).append("\n");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Private so that lists are only built through RegulatoryListBuilder.
     */
    private RegulatoryList() {
        super();
        region = null;
        this.rules = new ArrayList<>();
    }

    private final List<FrequencyRule> rules;
    /**
     * Non-null means this list refers to that region's list instead of holding rules of its own.
     */
    private Region region;

    public Region getRegion() {
        return region;
    }

    /**
     * Each rule is rebuilt with the copy constructor, so changing a returned rule's powers,
     * conditions or frequency list leaves the stored rule unchanged.
     */
    public List<FrequencyRule> getRules() {
        List<FrequencyRule> result = new ArrayList<>();
        for (FrequencyRule rule : rules) {
            result.add(new FrequencyRule(rule));
        }
        return result;
    }

    public static class FrequencyRule {
        public FrequencyRule(FrequencyRule rulesRule) {
            super();
            this.conditions = new ArrayList<>();
            this.frequencyList = new ArrayList<>();
            this.frequencyRange = new Range(rulesRule.frequencyRange.getLower(), rulesRule.frequencyRange.getUpper());
            this.minPower = rulesRule.minPower != null ? new Power(rulesRule.minPower) : null;
            this.maxPower = rulesRule.maxPower != null ? new Power(rulesRule.maxPower) : null;
            this.description = rulesRule.getDescription();
            // The condition list is new, but the ReadFilter objects in it are the same instances
            // as in the source rule.
            this.conditions.addAll(rulesRule.conditions);
            this.frequencyList.addAll(rulesRule.getFrequencyList());
        }
        public void setMaxPower(Power maxPower) {
            this.maxPower = maxPower;
        }

        public Range getFrequencyRange() {
            return frequencyRange;
        }

        public List<Integer> getFrequencyList() {
            // Returns the live list, not a copy.
            return frequencyList;
        }

        public Power getMaxPower() {
            return maxPower;
        }

        public Power getMinPower() {
            return minPower;
        }

        final private Range frequencyRange;
        private Power minPower;
        private Power maxPower;
        private String description;
        private List<ReadFilter> conditions;
        private List<Integer> frequencyList;

        /**
         * The description starts empty and the lists start empty; the loader adds conditions and
         * frequencies afterwards.
         */
        public FrequencyRule(Range range, Power min, Power max) {
            super();
            this.conditions = new ArrayList<>();
            this.description = "";
            this.frequencyList = new ArrayList<>();
            this.frequencyRange = range;
            this.minPower = min;
            this.maxPower = max;
        }

        public void addCondition(ReadFilter filter) {
            conditions.add(filter);
        }

        public void setMinPower(Power min) {
            this.minPower = min;
        }

        public void addFrequencies(List<Integer> freqList) {
            this.frequencyList.addAll(freqList);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("Frequency: ");
            builder.append(frequencyRange.getLower()).append(" ~ ").append(frequencyRange.getUpper());
            builder.append(" Power: ");
            // With both bounds the output reads like "[10, 20)", where getEnabled picks the
            // bracket on each side; with only a maximum it reads like "<=20" or "<20"; with
            // neither, nothing follows "Power:".
            if (null != minPower) {
                if (minPower.getEnabled())
                    builder.append("[");
                else
                    builder.append("(");
                builder.append(minPower.getLevel()).append(", ").append(null != maxPower ? maxPower.getLevel() : "");
                if (null != maxPower && maxPower.getEnabled())
                    builder.append("]");
                else
                    builder.append(")");
            } else if (null != maxPower) {
                builder.append("<");
                if (maxPower.getEnabled())
                    builder.append("=");
                builder.append(maxPower.getLevel());
            }
            if (!TextUtils.isEmpty(description))
            {
                builder.append(" Description: ").append(description);
            }
            if (!frequencyList.isEmpty()) {
                builder.append(" Frequency List: [");
                boolean first = true;
                for (int freq : frequencyList) {
                    if (!first) {
                        builder.append(",");
                    } else {
                        first = false;
                    }
                    builder.append(freq);
                }
                builder.append("]");
            }
            return builder.toString();
        }

        /**
         * Every condition must accept the state, so a rule with no conditions matches any state.
         */
        public boolean matches(ReaderState state) {
            for (ReadFilter filter : conditions) {
                if (!filter.accept(state))
                    return false;
            }
            return true;
        }

        /**
         * Set the description about the frequency and power limitation.
         * @param description Description.
         */
        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Collects rules and region-level power defaults for one RegulatoryList; a power of -1 means
     * no default was given.
     */
    public static class RegulatoryListBuilder {
        private int minPower;

        private boolean minInclusive;

        private boolean maxInclusive;
        private int maxPower;
        private final RegulatoryList list;

        RegulatoryListBuilder() {
            super();
            minPower = -1;
            minInclusive = false;
            maxPower = -1;
            maxInclusive = false;
            list = new RegulatoryList();
        }

        RegulatoryListBuilder setMaxPower(int value, boolean inclusive) {
            this.maxPower = value;
            this.maxInclusive = inclusive;
            return RegulatoryListBuilder.this;
        }

        RegulatoryListBuilder setMinPower(int value, boolean inclusive) {
            this.minPower = value;
            this.minInclusive = inclusive;
            return RegulatoryListBuilder.this;
        }

        RegulatoryListBuilder addRule(FrequencyRule frequencyRule) {
            list.rules.add(frequencyRule);
            return RegulatoryListBuilder.this;
        }

        RegulatoryListBuilder setRegion(Region region)
        {
            list.region = region;
            return RegulatoryListBuilder.this;
        }

        /**
         * Only fills powers that are still null, so item-level powers take precedence. For
         * example, a region maxPower of 30 sets the maximum to 30 on every rule whose Item had no
         * maxPower. Each call returns the same list object.
         */
        RegulatoryList build() {
            for (FrequencyRule rule : list.rules) {
                if (null == rule.getMinPower() && -1 != minPower)
                    rule.setMinPower(new Power(minPower, minInclusive));
                if (null == rule.getMaxPower() && -1 != maxPower)
                    rule.setMaxPower(new Power(maxPower, maxInclusive));
            }
            return list;
        }
    }
}
