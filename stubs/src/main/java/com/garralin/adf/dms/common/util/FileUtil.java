package com.garralin.adf.dms.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in for the platform's file helpers; extensions are given with their leading dot.
 */
public class FileUtil {

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    public static String changeExtension(String path, String extension) {
        String ext = getExtension(path);
        String base = ext.isEmpty() ? path : path.substring(0, path.length() - ext.length());
        return base + (extension.startsWith(".") ? extension : "." + extension);
    }

    public static String getDirectoryName(String path) {
        return new File(path).getParent();
    }

    public static boolean isFileExsit(String path) {
        return new File(path).isFile();
    }

    public static boolean isDirExsit(String path) {
        return new File(path).isDirectory();
    }

    public static void mkdirs(String dir) {
        new File(dir).mkdirs();
    }

    public static void copyFile(String srcPath, String destPath) {
        try {
            mkdirs(new File(destPath).getAbsoluteFile().getParent());
            Files.copy(Paths.get(srcPath), Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void copyFile(InputStream in, String destPath) {
        try {
            mkdirs(new File(destPath).getAbsoluteFile().getParent());
            Files.copy(in, Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Deletes a folder with everything in it; a missing folder is no error.
     */
    public static void deleteDir(String dirPath) {
        Path dir = Paths.get(dirPath);
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<String> readFileLines(String path) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            String charset = getFileCharset(bytes);
            return List.of(new String(bytes, charset).split("\\r?\\n"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * UTF-8 (with or without BOM) when the bytes decode as UTF-8, GBK otherwise.
     */
    public static String getFileCharset(byte[] head) {
        if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(head));
            return "UTF-8";
        } catch (java.nio.charset.CharacterCodingException e) {
            return "GBK";
        }
    }
}
