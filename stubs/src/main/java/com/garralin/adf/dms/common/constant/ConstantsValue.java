package com.garralin.adf.dms.common.constant;

/**
 * Stand-in for the platform's flag constants: flags are stored as Integer 1/0.
 */
public class ConstantsValue {
    public static final Integer TRUE_VALUE = 1;
    public static final Integer FALSE_VALUE = 0;

    public static Integer integerValue(Boolean value) {
        return Boolean.TRUE.equals(value) ? TRUE_VALUE : FALSE_VALUE;
    }

    public static boolean boolValue(Integer value) {
        return TRUE_VALUE.equals(value);
    }
}
