package com.garralin.adf.dms.common.gis;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's shapefile helpers: dBase field names are at most 10 characters and
 * unique regardless of case.
 */
public final class ShpfileUtil {

    private ShpfileUtil() {
    }

    /**
     * Original name to a unique dBase name of at most 10 characters (a name that collides after
     * cutting ends in a running number instead).
     */
    public static Map<String, String> fieldNameTruncate(List<String> names) {
        Map<String, String> result = new LinkedHashMap<>();
        if (names == null) {
            return result;
        }
        Set<String> used = new HashSet<>();
        for (String name : names) {
            String cut = name.length() > 10 ? name.substring(0, 10) : name;
            int n = 1;
            while (!used.add(cut.toLowerCase(Locale.ROOT))) {
                String suffix = String.valueOf(n++);
                cut = (name.length() > 10 - suffix.length() ? name.substring(0, 10 - suffix.length()) : name) + suffix;
            }
            result.put(name, cut);
        }
        return result;
    }
}
