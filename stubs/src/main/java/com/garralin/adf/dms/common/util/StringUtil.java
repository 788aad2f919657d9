package com.garralin.adf.dms.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Stand-in for the platform's string helpers.
 */
public class StringUtil {

    public static boolean isEmptyOrWhiteSpace(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /**
     * Splits by a literal separator, skipping blank parts, and maps each part.
     */
    public static <T> List<T> split(String s, String sep, Function<String, T> map) {
        List<T> list = new ArrayList<>();
        if (isEmpty(s)) return list;
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(sep, start);
            if (end < 0) end = s.length();
            String part = s.substring(start, end).trim();
            if (!part.isEmpty()) list.add(map.apply(part));
            start = end + sep.length();
        }
        return list;
    }

    public static String join(String sep, List<String> parts) {
        return parts == null ? "" : String.join(sep, parts);
    }

    public static String trimStart(String s, String prefix) {
        if (s == null || isEmpty(prefix)) return s;
        while (s.startsWith(prefix)) s = s.substring(prefix.length());
        return s;
    }

    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
