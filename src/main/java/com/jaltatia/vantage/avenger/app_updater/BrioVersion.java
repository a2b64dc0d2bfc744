package com.jaltatia.vantage.avenger.app_updater;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class to compare between CES18 versions
 *
 * There are two version formats:
 *  - Official: <vantage_prefix>[0-9]_[0-9]_[0-9]_[0-9]_[0-9]{2}[0-9]{2}</vantage_postfix>[@Private build info]
 *  for example: K1xx_SIP-R1_2_4_2_0411.tar, K1xx_SIP-R1_2_4_2_0418_dvt2.tar, K1xx_SIP-R1_2_4_2_0426_dvt2.tar@Private build info 7a11-af4b
 *  - Development: <vantage_prefix>[0-9]_[0-9]_[0-9]_[0-9]_[0-9]{2}[0-9]{2}-18_04_2017-18_25</vantage_postfix>[@Private build info]
 *  for example: K1xx_SIP-R1_2_4_0_0427-16_05_2018-01_12.tar, K1xx_SIP-R1_2_4_0_0406-05_04_2018-08_55.tar@Private build info XYZ
 *
 * Version structure is in the following format: <major>.<minor>.<servicePack>.<patch>.<sprint><build>
 *                                           or: <major>.<minor>.<servicePack>.<patch>.<sprint><build>-<day>.<month>.<year>_<hour>
 *
 *                                           The Values <minor>, <servicePack>, <patch> should be in the range [0..9], <major> in the range [1..9], and <sprint><build> in the range [0..99]
 *                                           Development versions: day: [1...31], month: [1...12], year: [0000..9999], hour: [0..23], minutes: [0..59]
 *  - Comparison of official versions is made by comparing values of <major>.<minor>.<servicePack>.<patch>.<sprint><build>
 *  - Comparison of development versions is made by comparing first by the values of <major>.<minor>.<servicePack>.<patch>.<sprint><build>, and if these values are equal
 *                                                                      then by the values of <year>_<month>_<day>_<hour>_<minutes>
 *  - Development version is higher than official version: when compared against official version, the development version is always higher
 *
 */
public class BrioVersion implements Comparable<BrioVersion> {

    /**
     * Represents a version string that could not be parsed. Every attribute reads as 0 and it
     * counts as development. In compareTo it is therefore lower than any parsed version, whose
     * major is at least 1, and equal to another illegal one.
     */
    public static class BrioVersionIllegal extends BrioVersion {
        private static final String UNKNOWN = "UNKNOWN";
        private BrioVersionIllegal(String version) {
            version = version.trim();
            // Blank input is kept as "UNKNOWN" so getVersion() and toString() still show a value.
            this.version = version.isEmpty() ? UNKNOWN : version;
        }

        @Override
        public Integer get(Attribute attribute) {
            return 0;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public String getVersion(boolean privateBuildInfo) {
            return version;
        }

        @Override
        public String toString() {
            return "Illegal version: " + version;
        }

        @Override
        public String getPrivateBuildInfo() {
            return "";
        }

        @Override
        public boolean isDevelopment() {
            return true;
        }

        @Override
        public boolean isPrivateBuild() {
            return true;
        }
    }

    public enum Attribute {
        major, minor, servicePack, patch, sprint, build,
        day, month, year, hour, minutes
    }

    /**
     * Matched against the core left after prefix and postfix are removed, e.g. "1_2_4_2_0411":
     * major at 0, minor 2, servicePack 4, patch 6, sprint 8-9, build 10-11. It must stay aligned
     * with the indexes in attributeDefsCommon.
     */
    private static final String COMMON_VERSION_PATTERN = "[1-9]\\_[\\d]\\_[\\d]\\_[\\d]\\_[\\d]{2}[\\d]{2}";

    private static final String OFFICIAL_VERSION_PATTERN = COMMON_VERSION_PATTERN;
    /**
     * Adds "-DD_MM_YYYY-HH_MM", giving 29 characters: day at 13-14, month 16-17, year 19-22, hour
     * 24-25, minutes 27-28.
     */
    private static final String DEVELOPMENT_VERSION_PATTERN = COMMON_VERSION_PATTERN + "\\-[\\d]{2}\\_[\\d]{2}\\_[\\d]{4}\\-[\\d]{2}\\_[\\d]{2}";

    /**
     * The first entry that matches is used. None of these is a prefix of another.
     */
    private static final String[] VERSION_PREFIX_OPTIONS = {
            "F175_SIP-R",
            "H1xx_SIP-R",
            "H175_SIP-R",
            "K175_SIP-R",
            "K1xx_SIP-R",
            "K1xxB_SIP-R"
    };

    /**
     * ".tar" is a suffix of every other entry and must stay last. Listed earlier, it would leave
     * e.g. "_dvt2" in the core, and the pattern match would fail.
     */
    private static final String[] VERSION_POSTFIX_OPTIONS = {
            "_dvt3.tar",
            "_dvt2.tar",
            "_evt2.tar",
            "_localbuild.tar",
            ".tar"
    };

    /**
     * Index range of one attribute in the core string. endIndex is exclusive, as in substring().
     * The three-argument constructor covers a single digit.
     */
    static private class AttributeDefs {
        int startIndex;
        int endIndex;
        int minValue;
        int maxValue;
        protected AttributeDefs(int minValue, int maxValue, int startIndex, int endIndex) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
        protected AttributeDefs(int minValue, int maxValue, int startIndex) {
            this(minValue, maxValue, startIndex, startIndex + 1);
        }
    }

    /**
     * HashMap iteration order is unspecified. When several attributes are out of range, which one
     * the exception names may vary.
     */
    private static final Map<Attribute, AttributeDefs> attributeDefsCommon = new HashMap<>();
    private static final Map<Attribute, AttributeDefs> attributeDefsDevelopment = new HashMap<>();

    static {
        // 1_9_0_9_0411
        attributeDefsCommon.put(Attribute.major, new AttributeDefs(1, 9, 0));       // 1
        attributeDefsCommon.put(Attribute.minor, new AttributeDefs(0, 9, 2));       // 9
        attributeDefsCommon.put(Attribute.servicePack, new AttributeDefs(0, 9, 4)); // 0
        attributeDefsCommon.put(Attribute.patch, new AttributeDefs(0, 9, 6));       // 9
        attributeDefsCommon.put(Attribute.sprint, new AttributeDefs(0, 99, 8, 10)); // 04
        attributeDefsCommon.put(Attribute.build, new AttributeDefs(0, 99, 10, 12)); // 11

        // 1_9_0_9_0411-16_05_2017-01_12
        attributeDefsDevelopment.put(Attribute.day, new AttributeDefs(1, 31, 13, 15));  // 16
        attributeDefsDevelopment.put(Attribute.month, new AttributeDefs(1, 12, 16, 18));    // 05
        attributeDefsDevelopment.put(Attribute.year, new AttributeDefs(0, 9999, 19, 23));   // 2017
        attributeDefsDevelopment.put(Attribute.hour, new AttributeDefs(0, 23, 24, 26)); // 01
        attributeDefsDevelopment.put(Attribute.minutes, new AttributeDefs(0, 59, 27, 29));  // 12
    }

    private static final Attribute[] attributesForCompareCommon = {
            Attribute.major, Attribute.minor, Attribute.servicePack, Attribute.patch, Attribute.sprint, Attribute.build
    };

    /**
     * Most significant first, year down to minutes, although the string holds them as
     * day_month_year.
     */
    private static final Attribute[] attributesForCompareDevelopment = {
            Attribute.year, Attribute.month, Attribute.day, Attribute.hour, Attribute.minutes
    };

    private boolean development = false;
    protected String version = null;
    private final Map<Attribute, Integer> attributes = new HashMap<>(); // value of all version attributes

    private String privateBuildInfo = null;


    /**
     * Leaves attributes empty. Only BrioVersionIllegal uses it, and that class overrides get().
     */
    protected BrioVersion() {
    }

    /**
     * Throws IllegalArgumentException when the prefix is unknown, the core matches neither
     * pattern, or a field is out of range.
     */
    public BrioVersion(String version) {
        String prefix = getPrefix(version);                 // verify version prefix
        if (prefix == null) {
            throw new IllegalArgumentException("Wrong version format: \"" + version + "\". It should start with one of the following: " + Arrays.asList(VERSION_PREFIX_OPTIONS));
        }

        int ind = version.indexOf('@');                      // remove private build info if any
        // Everything after the first '@' is private build info. It is split off before the postfix
        // check so "....tar@info" still ends with ".tar". ind cannot be 0 here because a prefix
        // has already matched.
        if (ind > 0) {
            privateBuildInfo = version.substring(ind + 1);
            version = version.substring(0, ind);
        }

        // A missing postfix gives "", and the core then runs to the end of the string.
        String postfix = getPostfix(version);
        this.version = version.substring(prefix.length(), version.length() - postfix.length());     // remove prefix and postfix

        if (this.version.matches(DEVELOPMENT_VERSION_PATTERN)) {        // development version?
            development = true;
            initAttributes(this.version, attributeDefsCommon);          // init development version
            initAttributes(this.version, attributeDefsDevelopment);
        } else if (this.version.matches(OFFICIAL_VERSION_PATTERN)) {    // official version?
            initAttributes(this.version, attributeDefsCommon);          // init official version
        } else {
            throw new IllegalArgumentException("Wrong version format: \"" + version + "\"");
        }

        // The stored version keeps prefix and postfix but not the private build info.
        this.version = prefix + this.version + postfix;             // restore prefix and postfix
    }

    public static final BrioVersion createBrioVersionIllegal(String version){
        return new BrioVersionIllegal(version);
    }

    private static String getPrefix(String version) {
        for (int i = 0; i < VERSION_PREFIX_OPTIONS.length; i++) {
            if (version.startsWith(VERSION_PREFIX_OPTIONS[i])) {
                return VERSION_PREFIX_OPTIONS[i];
            }
        }
        return null;
    }

    private static String getPostfix(String version) {
        for (int i = 0; i < VERSION_POSTFIX_OPTIONS.length; i++) {
            if (version.endsWith(VERSION_POSTFIX_OPTIONS[i])) {
                return VERSION_POSTFIX_OPTIONS[i];
            }
        }
        return "";
    }


    private void initAttributes(String version, Map<Attribute, AttributeDefs> defs) {
        Attribute[] keys = defs.keySet().toArray(new Attribute[0]);
        for (int i = 0; i < keys.length; i++) {
            Attribute attribute = keys[i];
            AttributeDefs def = defs.get(attribute);

            // The pattern already guaranteed digits, so parsing cannot fail. Only the range check
            // can reject a field, e.g. month "13" or day "00".
            Integer value = new Integer(version.substring(def.startIndex, def.endIndex));
            if (value < def.minValue || value > def.maxValue) {
                throw new IllegalArgumentException("Wrong version format: \"" + version + "\"  " + attribute + " is " + value + " but it should be in the range of: [" + def.minValue + ", " + def.maxValue + "]");
            }
            attributes.put(attribute, value);
        }
    }

    /**
     * Is development version
     */
    public boolean isDevelopment() {
        return development;
    }

    /**
     * Has private build info
     */
    public boolean isPrivateBuild() {
        return privateBuildInfo != null;
    }

    /**
     * Get private build info
     *
     * @return private build info
     */
    public String getPrivateBuildInfo() {
        return privateBuildInfo;
    }

    /**
     * Get version attribute value
     *
     * @param attribute version attribute
     * @return value of the version attribute
     */
    public Integer get(Attribute attribute) {
        return attributes.get(attribute);
    }

    /**
     * Get full version string
     *
     * @return full version string
     */
    public String getVersion() {
        return getVersion(false);
    }

    /**
     * Get full version string
     *
     * @param withPrivateBuildInfo whether to include private build info or not
     * @return full version string
     */
    public String getVersion(boolean withPrivateBuildInfo) {
        if (withPrivateBuildInfo && isPrivateBuild()) {
            return version + "@" + getPrivateBuildInfo();
        } else {
            return version;
        }
    }

    /**
     * Brio version as string
     *
     * @return Brio version
     */
    public String toString() {
        return (isPrivateBuild() ? "Private build [" + getPrivateBuildInfo() + "] based on " : "") +
                (isDevelopment() ? "Development" : "Official") + " Version " +
                version;
    }


    /**
     * Compare two version strings
     * Return less than 0 if this version is lower than the other
     * Return greater than 0 if this version is greater than the other
     * Return 0 both are equals
     *
     * @param other other version to compare
     * @return comparison result
     */
    @Override
    public int compareTo(BrioVersion other) {
        // compare official build attributes
        for (int i = 0; i < attributesForCompareCommon.length; i++) {
            int res = compareAttributeValues(attributesForCompareCommon[i], this, other);
            if (res != 0) {
                return res;
            }
        }
        // Development beats official only when all common fields are equal: 1_2_4_2_0411-... is
        // above 1_2_4_2_0411 but below 1_2_4_2_0412. Private build info never takes part.
        if (isDevelopment()) {
            if (other.isDevelopment()) {
                // compare development build attributes
                for (int i = 0; i < attributesForCompareDevelopment.length; i++) {
                    int res = compareAttributeValues(attributesForCompareDevelopment[i], this, other);
                    if (res != 0) {
                        return res;
                    }
                }
                return 0;
            } else {
                return 1;
            }
        } else {
            if (other.isDevelopment()) {
                return -1;
            } else {
                return 0;
            }
        }
    }


    /**
     * Both sides have every attribute asked for here. Common ones are always set, and development
     * ones are compared only when both sides are development.
     */
    protected static int compareAttributeValues(Attribute attribute, BrioVersion version1, BrioVersion version2) {
        return version1.get(attribute).compareTo(version2.get(attribute));
    }
}
