/*
 * Pulls the runs of digits out of both strings and looks for the MDM version's numbers as one
 * contiguous run among the package's numbers.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Version comparison between the version name an MDM reports (e.g. "R2_0.5014.0") and the
 * file name of a package (e.g. "sds-2.0-5014.0.el7.x86_64.rpm").
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * True when all the numbers of the MDM version appear in the same order, one right after
     * another, among the numbers of the package name. Numbers are compared by value, so "05014"
     * matches "5014". A null or number-less input gives false.
     */
    public static boolean isSameVersion(String mdmVersion, String packageName) {
        if (mdmVersion == null || packageName == null) {
            return false;
        }
        // For example, "R2_0.5014.0" gives [2, 0, 5014, 0] and "sds-2.0-5014.0.el7.x86_64.rpm"
        // gives [2, 0, 5014, 0, 7, 86, 64], so the window at start 0 matches.
        List<String> version = numbers(mdmVersion);
        List<String> packageNumbers = numbers(packageName);
        if (version.isEmpty()) {
            return false;
        }
        // When the package has fewer numbers than the version, the loop never runs and the result
        // is false.
        for (int start = 0; start + version.size() <= packageNumbers.size(); start++) {
            if (packageNumbers.subList(start, start + version.size()).equals(version)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The runs of digits in the text, leading zeros dropped.
     */
    private static List<String> numbers(String text) {
        List<String> result = new ArrayList<>();
        for (String part : text.split("\\D+")) {
            if (!part.isEmpty()) {
                // The lookahead keeps the last digit, so "000" becomes "0" rather than an empty
                // string.
                result.add(part.replaceFirst("^0+(?=.)", ""));
            }
        }
        return result;
    }
}
