package com.garralin.adf.dms.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stand-in for the platform's list helpers; a null list counts as empty.
 */
public class ListUtil {

    public static <T> T find(List<T> list, Predicate<T> predicate) {
        if (list == null) return null;
        for (T item : list) {
            if (predicate.test(item)) return item;
        }
        return null;
    }

    public static <T> List<T> findAll(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        if (list == null) return result;
        for (T item : list) {
            if (predicate.test(item)) result.add(item);
        }
        return result;
    }

    public static <T, R> List<R> convertAll(List<T> list, Function<T, R> converter) {
        List<R> result = new ArrayList<>();
        if (list == null) return result;
        for (T item : list) result.add(converter.apply(item));
        return result;
    }

    public static <T, R> List<R> convertAll(T[] array, Function<T, R> converter) {
        return convertAll(array == null ? null : Arrays.asList(array), converter);
    }
}
