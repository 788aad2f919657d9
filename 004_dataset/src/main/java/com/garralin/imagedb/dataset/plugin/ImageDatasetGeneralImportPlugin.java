/*
 * Imports one image data item by finding a plain-text metadata file, optionally renaming its keys
 * through a match table, and mapping the result onto the dataset's fields; it also finds a
 * snapshot image. getMetaData looks in the configured metadata directory first, then falls back to
 * the item's file whose properties contain CKMetaFile. readMatchTable takes the match table from a
 * .txt file, a directory, or a .zip extracted into a temporary upload folder that is deleted
 * afterwards. extractZip tries java.util.zip first and falls back to Commons Compress, and both
 * pass entry names through resolveEntryFile. getMetaData also sets the inherited
 * currentDataGeometry and businessValues fields.
 */
package com.garralin.imagedb.dataset.plugin;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.imagedb.dataset.plugin.meta.ImageMetaDataReader;
import com.garralin.imagedb.dataset.util.ImageDateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Implements the base class's metadata and snapshot hooks by file-naming conventions and file
 * properties instead of a metadata plugin.
 */
public class ImageDatasetGeneralImportPlugin extends ImageDatasetImportPluginBase {

    /**
     * 读取数据元数据
     *
     * @param fileData
     */
    @Override
    protected Map<String, Object> getMetaData(DmFileData fileData) {
        // Keyed by dataset field name; only fields whose name or alias matches a metadata key get
        // an entry.
        Map<String, Object> contents = new HashMap<>(0);
        try {
            IFileset metaFileset = null;
            String metaDataDir = settingParams.metaDataDir;
            if (!StringUtil.isEmptyOrWhiteSpace(metaDataDir)) {
                // Both letter cases are tried so the lookup does not depend on the storage
                // treating names case-insensitively.
                String[] extensions = new String[]{".txt", ".TXT"};
                for (String extension : extensions) {
                    // For each extension the flat path is tried before the nested one; for data
                    // name A1 in dir meta the order is meta/A1.txt, meta/A1/A1.txt, meta/A1.TXT,
                    // meta/A1/A1.TXT, and the first hit wins.
                    String metaDataFile = scanFileStorage.combinePaths(metaDataDir, new String[]{fileData.getDataName() + extension});
                    if (scanFileStorage.getFile(metaDataFile) != null && scanFileStorage.fileExist(metaDataFile)) {
                        metaFileset = scanFileStorage.getFile(metaDataFile);
                        break;
                    }
                    metaDataFile = scanFileStorage.combinePaths(metaDataDir, new String[]{fileData.getDataName(), fileData.getDataName() + extension});
                    if (scanFileStorage.getFile(metaDataFile) != null && scanFileStorage.fileExist(metaDataFile)) {
                        metaFileset = scanFileStorage.getFile(metaDataFile);
                        break;
                    }
                }
            }
            // If the directory gives nothing, the item's own file flagged CKMetaFile is used;
            // lacking both, the exception thrown here is wrapped by the catch below.
            if (metaFileset == null) {
                List<FileDataUnit> lstFile = fileData.getFiles();
                FileDataUnit metaFile = ListUtil.find(lstFile, f -> f.getProperties() != null && f.getProperties().contains("CKMetaFile"));
                if (metaFile == null) {
                    throw new RuntimeException("元数据文件不存在");
                }
                metaFileset = scanFileStorage.getFile(metaFile.getFileSourceLocation());
            }
            Map<String, String> meta = ImageMetaDataReader.readMeta(metaFileset);
            // The table maps a source metadata key to a target key and is read with the same
            // reader as the metadata itself.
            Map<String, String> matchTable = readMatchTable();
            if (matchTable.size() > 0) {
                for (String key : matchTable.keySet()) {
                    if (meta.containsKey(key)) {
                        // Adds the target key beside the original, which is kept; with table entry
                        // Lat to latitude and meta Lat=30, both Lat and latitude hold 30.
                        meta.put(matchTable.get(key), meta.get(key));
                    }
                }
            }
            // Geometry and business values are derived after remapping, so they can use the target
            // key names.
            currentDataGeometry = createGeometryFromMeta(meta);
            businessValues = getBusinessValues(meta);
            // A missing extent is only logged; the import continues without geometry.
            if (currentDataGeometry == null) {
                onImportDataLog("未从元数据解析到空间范围！");
            }

            List<DatumFieldDTO> fieldList = imageDataset.getFields();
            for (String key : meta.keySet()) {
                // Spaces are removed and the comparison ignores case, so a key "Cloud Percent"
                // matches a field named or aliased CloudPercent.
                String matchKey = key.replace(" ", "");
                String matchValue = meta.get(key) == null ? null : meta.get(key);
                for (DatumFieldDTO field : fieldList) {
                    if (matchKey.equalsIgnoreCase(field.getName())
                            || matchKey.equalsIgnoreCase(field.getAliasName())) {
                        FieldType type = FieldType.getByValue(field.getFieldType());
                        Object value = null;
                        // A blank value still adds the field, with null.
                        if (!StringUtil.isEmptyOrWhiteSpace(matchValue)) {
                            switch (type) {
                                case DateTime:
                                    // Only DateTime fields are converted; every other type keeps
                                    // the raw string.
                                    value = ImageDateUtil.parse(matchValue);
                                    break;
                                default:
                                    value = matchValue;
                                    break;
                            }
                        }
                        contents.put(field.getName(), value);
                        // Each key fills at most one field; if two keys match the same field, the
                        // one iterated later overwrites the earlier value.
                        break;
                    }
                }
            }
            return contents;
        } catch (Exception e) {
            // Every failure, including a missing metadata file, is logged and rethrown as a
            // RuntimeException that keeps the cause.
            onImportDataLog("读取元数据失败！" + e.getMessage());
            throw new RuntimeException("读取元数据失败!" + e.getMessage(), e);
        }
    }

    /**
     * 读取快视图
     *
     * @param fileData
     */
    @Override
    protected String getSnapshotFile(DmFileData fileData) {
        try {
            String snapshotFile = "";
            String snapshotDir = settingParams.snapshotDir;
            if (!StringUtil.isEmptyOrWhiteSpace(snapshotDir)) {
                // Unlike the metadata lookup, these paths are checked on the local file system
                // through java.io.File, not through scanFileStorage.
                String[] extensions = new String[]{".tif", ".TIF", ".png", ".PNG", ".jpg", ".JPG"};
                for (String extension : extensions) {
                    if (Paths.get(snapshotDir, fileData.getDataName() + extension).toFile().exists()) {
                        snapshotFile = Paths.get(snapshotDir, fileData.getDataName() + extension).toString();
                        break;
                    }
                    // Within each extension the flat file is tried before the nested
                    // DataName/DataName file.
                    if (Paths.get(snapshotDir, fileData.getDataName(), fileData.getDataName() + extension).toFile().exists()) {
                        snapshotFile = Paths.get(snapshotDir, fileData.getDataName(), fileData.getDataName() + extension).toString();
                        break;
                    }
                }
            }
            // Falls back to the item's own file whose properties contain Snapshot.
            if (StringUtil.isEmptyOrWhiteSpace(snapshotFile)) {
                List<FileDataUnit> lstFile = fileData.getFiles();
                FileDataUnit metaFile = ListUtil.find(lstFile, f -> f.getProperties() != null && f.getProperties().contains("Snapshot"));
                if (metaFile != null) {
                    snapshotFile = metaFile.getFileSourceLocation();
                }
            }
            // A missing snapshot is only logged; the caller may get an empty string or a path that
            // does not exist.
            if (StringUtil.isEmptyOrWhiteSpace(snapshotFile)
                    || !FileUtil.isFileExsit(snapshotFile)) {
                onImportDataLog("快视图文件不存在！");
            }
            return snapshotFile;
        } catch (Exception e) {
            onImportDataLog("读取元数据失败！" + e.getMessage());
            throw new RuntimeException("读取元数据失败!" + e.getMessage(), e);
        }
    }

    private Map<String, String> readMatchTable() {
        // The configured match path may name a directory, a .txt file or a .zip archive.
        IFileset file = scanFileStorage.getFile(settingParams.metaDataMatchFile);
        IFileset matchFile = null;
        File extractedFolder = null;
        if (file != null && file.getIsDirectory()) {
            List<IFileset> files = file.listFiles();
            // For a directory, the first .txt in listing order is used, with the extension
            // compared case-insensitively.
            files = ListUtil.findAll(files, (pathname) -> pathname.getFullPath().toLowerCase(Locale.ROOT).endsWith(".txt"));
            if (files != null && files.size() > 0) {
                matchFile = files.get(0);
            }
        } else if (file != null) {
            if (file.getFullPath().toLowerCase(Locale.ROOT).endsWith(".txt")) {
                matchFile = file;
            }
            if (file.getFullPath().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                // A random 32-character folder name under the upload path keeps concurrent imports
                // from sharing an extraction folder.
                Path destFolderPath = Paths.get(UploadPathConfig.getUploadPath().toString(), UUID.randomUUID().toString().replace("-", ""));
                // Remembered so the folder is deleted on each return path below.
                extractedFolder = destFolderPath.toFile();
                destFolderPath.toFile().mkdirs();
                // A null format option extracts every entry; the boolean result is not checked and
                // extraction errors propagate.
                extractZip(file, destFolderPath.toString(), null);
                if (destFolderPath.toFile().exists()) {
                    // Only .txt files directly in the extracted folder are considered, not ones in
                    // subfolders.
                    File[] files = destFolderPath.toFile().listFiles((pathname) -> pathname.getPath().toLowerCase(Locale.ROOT).endsWith(".txt"));
                    if (files != null && files.length > 0) {
                        // Wrapping the folder in a DirectoryFileStorage gives the IFileset that
                        // ImageMetaDataReader needs.
                        DirectoryFileStorage storage = new DirectoryFileStorage(destFolderPath.toString(), null, null);
                        matchFile = storage.getFile(files[0].getAbsolutePath());
                    }
                }
            }
        }
        // With no match file the caller gets an empty map and skips remapping.
        if (matchFile == null) {
            onImportDataLog("无元数据匹配文件。");
            deleteDirectory(extractedFolder);
            return new HashMap<>(0);
        }
        onImportDataLog("元数据匹配文件：" + matchFile.getFullPath());
        // The table is read before the finally block deletes the extracted folder, which runs even
        // if reading throws.
        try {
            return ImageMetaDataReader.readMeta(matchFile);
        } finally {
            deleteDirectory(extractedFolder);
        }
    }

    /**
     * Deletes depth-first, because a directory can only be removed once its children are gone;
     * null is a no-op.
     */
    private static void deleteDirectory(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        dir.delete();
    }

    /**
     * formatOption is a space-separated extension list lowercased for comparison with
     * FileUtil.getExtension of each entry name; null or empty means every entry is written.
     */
    private static boolean extractZip(IFileset targetFileFullName, String destFolderPath, String formatOption) {
        OutputStream out = null;
        ZipInputStream zIn = null;
        List<String> formatList = new ArrayList<>();
        if (StringUtil.isNotEmpty(formatOption)) {
            String[] formatArray = formatOption.split(" ");
            for (String format : formatArray) {
                formatList.add(format.toLowerCase(Locale.ROOT));
            }
        }
        try {
            // Entry names are decoded as GBK.
            zIn = new ZipInputStream(targetFileFullName.openFileStream(), Charset.forName("GBK"));

            ZipEntry entry = null;

            while ((entry = zIn.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    String zipEntryName = entry.getName();
                    // Null means the entry would land outside the destination folder or on the
                    // folder itself, so it is skipped.
                    File file = resolveEntryFile(destFolderPath, zipEntryName);
                    if (file == null) {
                        continue;
                    }
                    String filePath = file.getPath();
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    if (file.isDirectory()) {
                        file.mkdirs();
                    }

                    String extension = FileUtil.getExtension(zipEntryName).toLowerCase(Locale.ROOT);
                    if (formatList.size() == 0 || formatList.contains(extension)) {
                        out = new FileOutputStream(filePath);
                        byte[] buf1 = new byte[1024];
                        int len;
                        // Reads until the current entry is exhausted, since the stream returns no
                        // more bytes at an entry's end.
                        while ((len = zIn.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }

                        out.close();
                    }
                }
            }
            zIn.close();
            return true;
        } catch (Exception e) {
            // On any failure the streams are closed and the whole archive is read again with
            // Commons Compress into the same folder, overwriting files already written.
            ObjectCloseUtil.close(out, zIn);
            try {
                return unZipFilesByZipArchiveInputStream(targetFileFullName, destFolderPath, formatOption);
            } catch (Exception ex) {
                // If the fallback also fails, the thrown exception wraps the first reader's error.
                throw new RuntimeException("解压数据失败！" + e.getMessage(), e);
            }
        } finally {
            ObjectCloseUtil.close(out);
        }
    }

    private static boolean unZipFilesByZipArchiveInputStream(IFileset targetFileFullName, String destFolderPath, String formatOption) {
        InputStream in = null;
        OutputStream out = null;
        org.apache.commons.compress.archivers.zip.ZipArchiveInputStream zipIn = null;

        List<String> formatList = new ArrayList<>();
        if (StringUtil.isNotEmpty(formatOption)) {
            String[] formatArray = formatOption.split(" ");
            for (String format : formatArray) {
                formatList.add(format.toLowerCase(Locale.ROOT));
            }
        }

        try {
            in = targetFileFullName.openFileStream();
            // The true argument lets Unicode extra fields in the archive override the GBK-decoded
            // names.
            zipIn = new org.apache.commons.compress.archivers.zip.ZipArchiveInputStream(in, "GBK", true);
            ArchiveEntry archiveEntry = zipIn.getNextEntry();
            while (archiveEntry != null) {
                String entryFileName = archiveEntry.getName();
                // Directory entries write nothing; parent folders are created when a file inside
                // them is written.
                File entryFile = archiveEntry.isDirectory() ? null : resolveEntryFile(destFolderPath, entryFileName);
                if (entryFile != null) {
                    if (!entryFile.getParentFile().exists()) {
                        entryFile.getParentFile().mkdirs();
                    }

                    String extension = FileUtil.getExtension(entryFileName).toLowerCase(Locale.ROOT);
                    if (formatList.size() == 0 || formatList.contains(extension)) {
                        out = new FileOutputStream(entryFile);
                        byte[] buf1 = new byte[1024];
                        int len;
                        while ((len = zipIn.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }
                        out.close();
                    }
                }
                archiveEntry = zipIn.getNextEntry();
            }
            zipIn.close();
            in.close();
            return true;
        } catch (Exception e) {
            throw new RuntimeException("解压数据失败！" + e.getMessage(), e);
        } finally {
            // Runs on every exit, including after the explicit closes above.
            ObjectCloseUtil.close(zipIn, in, out);
        }
    }

    /**
     * normalize resolves ".." segments before the containment test; with dest /tmp/x, entry
     * a/b.txt gives /tmp/x/a/b.txt, while ../y.txt gives /tmp/y.txt and returns null, and
     * Path.startsWith compares whole name elements, so /tmp/xy does not count as inside /tmp/x.
     */
    private static File resolveEntryFile(String destFolderPath, String entryName) {
        Path base = Paths.get(destFolderPath).toAbsolutePath().normalize();
        Path target = Paths.get(destFolderPath, entryName).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base) ? target.toFile() : null;
    }
}
