/*
 * Builds a lowercase match key from an image data name for two listed satellite families, swapping
 * one sensor token for its paired token so that a name can be matched with its counterpart.
 * Satellites outside both lists get the name back unchanged.
 */
package com.garralin.imagedb.dataset.util;

import java.util.Locale;

public class ImageDataMatchUtil {
    public static final String[] ZY_SATELLITE = {"ZY3-1", "ZY3-2", "ZY3-3", "ZY3-01", "ZY3-02", "ZY3-03"};
    public static final String[] GF7_SATELLITE = {"GF7", "GF-7", "GF7-1"};

    /**
     * The satellite is compared case-insensitively against both lists, the ZY list first.
     */
    public static String getDataNamePrefix(String dataName, String satellite) {
        for (String s : ZY_SATELLITE) {
            if (satellite.equalsIgnoreCase(s)) {
                return getZYDataNamePrefix(dataName);
            }
        }
        for (String s : GF7_SATELLITE) {
            if (satellite.equalsIgnoreCase(s)) {
                return getGF7DataNamePrefix(dataName);
            }
        }
        return dataName;
    }

    private static String getZYDataNamePrefix(String dataName) {
        String[] array = dataName.split("_");
        // Expects at least five underscore-separated parts; parts after the fifth are dropped,
        // e.g. A_MUX_B_C_D_E gives a_nad_b_c_d.
        String sensor = array[1];
        if ("mux".equalsIgnoreCase(sensor)) {
            sensor = "nad";
        } else if ("nad".equalsIgnoreCase(sensor)) {
            sensor = "mux";
        }
        String dataNamePrefix = array[0] + "_" + sensor + "_" + array[2] + "_" + array[3] + "_" + array[4];
        return dataNamePrefix.toLowerCase(Locale.ROOT);
    }

    private static String getGF7DataNamePrefix(String dataName) {
        String[] array = dataName.split("_");
        // Expects at least six parts, with the sixth as sensor, which moves to the end; later
        // parts are dropped, e.g. A_B_C_D_E_BWD_F gives a_b_c_d_e_mux.
        String sensor = array[5];
        if ("MUX".equalsIgnoreCase(sensor)) {
            sensor = "BWD";
        } else if ("BWD".equalsIgnoreCase(sensor)) {
            sensor = "MUX";
        }
        String dataNamePrefix = array[0] + "_" + array[1] + "_" + array[2] + "_" + array[3] + "_"+ array[4]+ "_"+ sensor;
        return dataNamePrefix.toLowerCase(Locale.ROOT);
    }
}
