package com.garralin.adf.dms.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the platform's archive helper: zip files and folders with java.util.zip.
 */
public final class ZipAndRarUtil {
    private ZipAndRarUtil() {
    }

    /**
     * Zips srcDir (a folder or a file) into zipFilePath. With keepDirStructure the entries keep
     * their sub-folders under the folder's own name; without it every file lies at the root.
     */
    public static void toZip(String srcDir, String zipFilePath, boolean keepDirStructure) {
        File src = new File(srcDir);
        try (OutputStream out = Files.newOutputStream(new File(zipFilePath).toPath());
             ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, src, src.getName(), keepDirStructure);
        } catch (IOException e) {
            throw new RuntimeException("压缩失败：" + srcDir, e);
        }
    }

    /**
     * Zips the listed files and folders into zipFile, each named by its path relative to srcDir.
     */
    public static void onlyZipSrcFileList(List<File> srcFiles, File zipFile, String srcDir) {
        Path root = new File(srcDir).toPath().toAbsolutePath();
        try (OutputStream out = Files.newOutputStream(zipFile.toPath());
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File file : srcFiles) {
                Path path = file.toPath().toAbsolutePath();
                String name = path.startsWith(root) ? root.relativize(path).toString().replace('\\', '/') : file.getName();
                add(zip, file, name, true);
            }
        } catch (IOException e) {
            throw new RuntimeException("压缩失败：" + zipFile, e);
        }
    }

    private static void add(ZipOutputStream zip, File file, String name, boolean keepDirStructure) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (keepDirStructure) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
            }
            if (children != null) {
                for (File child : children) {
                    add(zip, child, keepDirStructure ? name + "/" + child.getName() : child.getName(), keepDirStructure);
                }
            }
        } else if (file.isFile()) {
            zip.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), zip);
            zip.closeEntry();
        }
    }
}
