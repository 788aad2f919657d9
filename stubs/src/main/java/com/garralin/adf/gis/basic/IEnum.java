package com.garralin.adf.gis.basic;

import java.util.Optional;

/**
 * Stand-in for the platform's coded enum: a numeric value and a description.
 */
public interface IEnum {
    int getValue();

    String getDesc();

    static <T extends IEnum> Optional<T> getByValue(Class<T> enumClass, Integer value) {
        if (value == null) return Optional.empty();
        for (T item : enumClass.getEnumConstants()) {
            if (item.getValue() == value) return Optional.of(item);
        }
        return Optional.empty();
    }
}
