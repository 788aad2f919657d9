/*
 * Builds the metadata values and snapshot path for one image by searching the file system, in
 * place of a metadata parsing plugin. getMetaData looks for a same-named txt file under
 * settingParams.metaDataDir, then in a same-named subfolder, then for a data file unit tagged
 * "CKMetaFile". It reads that file into a key/value map and renames keys through an optional match
 * table from readMatchTable. It then applies the inherited external-value, footprint and
 * field-matching steps. getSnapshotFile searches snapshotDir the same way, with a
 * "Snapshot"-tagged unit as fallback. readMatchTable accepts a txt file, a folder, or a zip that
 * extractZip unpacks into a temporary folder and deletes afterwards.
 */
package com.garralin.imagedb.input.plugin;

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
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.garralin.imagedb.input.plugin.meta.ImageMetaDataReader;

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
 * @ClassName ImageDatasetGeneralImportPlugin
 * @Description 默认导入数据插件
 * 快视图：传入的文件夹中与数据同名的快视图、传入文件夹下同名子目录中的快视图、原始数据文件中的快视图
 * 元数据：传入的文件夹中与数据同名txt文件、传入文件夹下同名子目录中的txt文件、原始数据文件中的元数据文件
 * 元数据字段匹配：优先使用传入的匹配文件中的匹配值进行对应，其次按字段名或别名匹配
 * 匹配文件：文件夹中的txt文件、zip中的txt文件或txt文件
 **/
public class ImageDatasetGeneralImportPlugin extends ImageDatasetImportPlugin {

    /**
     * Replaces the parent step that requires metaPluginInfo and builds imageMetaDataPlugin, so
     * that field stays unset here; getMetaData and getSnapshotFile are both overridden and never
     * touch it.
     */
    @Override
    protected void initMetaPlugin() {
        //default do nothing
    }

    /**
     * @param fileData
     * @return {@link Map }<{@link String }, {@link Object }>
     * @title getMetaData
     * @description 获取元数据字段值
     */
    @Override
    protected Map<String, Object> getMetaData(DmFileData fileData) {
        // Keyed by dataset field name, not by metadata key.
        Map<String, Object> contents = new HashMap<>(0);
        try {
            IFileset metaFileset = null;  //tif同名meta txt文本
            String metaDataDir = settingParams.metaDataDir;
            if (!StringUtil.isEmptyOrWhiteSpace(metaDataDir)) {
                //查找1 ：直接查找txt文件
                String[] extensions = {".txt", ".TXT"};
                // Each extension is tried in the top folder and then in the same-named subfolder
                // before the next extension, so for data "A" the order is dir/A.txt, dir/A/A.txt,
                // dir/A.TXT, dir/A/A.TXT, and the first hit wins.
                for (String extension : extensions) {
                    String metaDataFile = scanFileStorage.combinePaths(metaDataDir, new String[]{fileData.getDataName() + extension});
                    // A candidate counts only if getFile returns a fileset and fileExist also
                    // confirms it.
                    if (scanFileStorage.getFile(metaDataFile) != null && scanFileStorage.fileExist(metaDataFile)) {
                        metaFileset = scanFileStorage.getFile(metaDataFile);
                        break;
                    }
                    //查找2: 在同名文件夹下查找txt文件
                    metaDataFile = scanFileStorage.combinePaths(metaDataDir, new String[]{fileData.getDataName(), fileData.getDataName() + extension});
                    if (scanFileStorage.getFile(metaDataFile) != null && scanFileStorage.fileExist(metaDataFile)) {
                        metaFileset = scanFileStorage.getFile(metaDataFile);
                        break;
                    }
                }
            }
            // Fallback to the data's own file list: the first unit whose properties string
            // contains "CKMetaFile"; with no such unit the exception below is wrapped by the outer
            // catch into the metadata-read failure.
            if (metaFileset == null) {
                //查找3 原始数据文件中的元数据文件
                List<FileDataUnit> lstFile = fileData.getFiles();
                FileDataUnit metaFile = ListUtil.find(lstFile, f -> f.getProperties() != null && f.getProperties().contains("CKMetaFile"));
                if (metaFile == null) {
                    throw new RuntimeException("元数据文件不存在");
                }
                metaFileset = scanFileStorage.getFile(metaFile.getFileSourceLocation());
            }

            //读取元数据
            Map<String, String> meta = ImageMetaDataReader.readMeta(metaFileset);
            //读取匹配表，优先按照匹配表中字段进行匹配
            Map<String, String> matchTable = readMatchTable();
            // Each match table entry maps a raw metadata key to a formal name, and the value is
            // copied under the new name while the raw key stays; e.g. entry Sat->f_satellite with
            // Sat=GF2 adds f_satellite=GF2. This runs before setExternalMetaValue, so a mapped f_
            // key counts there as already present.
            if (matchTable.size() > 0) {
                for (String key : matchTable.keySet()) {
                    if (meta.containsKey(key)) {
                        meta.put(matchTable.get(key), meta.get(key));
                    }
                }
            }
            //读取外部传入的元数据字段值
            setExternalMetaValue(meta);
            //解析出边界范围
            currentDataGeometry = createGeometryFromMeta(meta);
            if (currentDataGeometry == null) {
                onImportDataLog("未从元数据解析到空间范围！");
            }
            //将元数据字段与目标数据集字段按名称或别名进行匹配
            List<DatumFieldDTO> fieldList = imageDataset.getFields();
            // Spaces are removed from each key and it is compared case-insensitively with each
            // field's name, then alias; the first matching field takes the value, e.g. "Cloud
            // Cover" matches a field named "cloudcover". Keys matching no field are dropped.
            for (String key : meta.keySet()) {
                String matchKey = key.replace(" ", "");
                String matchValue = meta.get(key) == null ? null : meta.get(key);
                for (DatumFieldDTO field : fieldList) {
                    if (matchKey.equalsIgnoreCase(field.getName()) || matchKey.equalsIgnoreCase(field.getAliasName())) {
                        FieldType type = FieldType.getByValue(field.getFieldType());
                        Object value = null;
                        // Blank values are stored as an explicit null for the field; DateTime
                        // fields are parsed with ImageDateUtil and every other type keeps the raw
                        // string.
                        if (!StringUtil.isEmptyOrWhiteSpace(matchValue)) {
                            switch (type) {
                                case DateTime:
                                    value = ImageDateUtil.parse(matchValue);
                                    break;
                                default:
                                    value = matchValue;
                                    break;
                            }
                        }
                        contents.put(field.getName(), value);
                        break;
                    }
                }
            }
            return contents;
        } catch (Exception e) {
            // Any failure, including a missing metadata file, is logged and rethrown with the
            // original exception as its cause.
            onImportDataLog("读取元数据失败！" + e.getMessage());
            throw new RuntimeException("读取元数据失败!" + e.getMessage(), e);
        }
    }

    /**
     * @param fileData
     * @return {@link String }
     * @title getSnapshotFile
     * @description 获取快视图
     */
    @Override
    protected String getSnapshotFile(DmFileData fileData) {
        try {
            String snapshotFile = "";
            String snapshotDir = settingParams.snapshotDir;
            if (!StringUtil.isEmptyOrWhiteSpace(snapshotDir)) {
                //查找1：在同一个文件夹下查找快视图文件
                String[] extensions = {".tif", ".TIF", ".png", ".PNG", ".jpg", ".JPG"};
                // Uses the local file system through Paths rather than scanFileStorage; for data
                // "A" the order is dir/A.tif, dir/A/A.tif, dir/A.TIF, and so on through png and
                // jpg.
                for (String extension : extensions) {
                    if (Paths.get(snapshotDir, fileData.getDataName() + extension).toFile().exists()) {
                        snapshotFile = Paths.get(snapshotDir, fileData.getDataName() + extension).toString();
                        break;
                    }
                    //查找2：在同名文件夹下查找快视图文件
                    if (Paths.get(snapshotDir, fileData.getDataName(), fileData.getDataName() + extension).toFile().exists()) {
                        snapshotFile = Paths.get(snapshotDir, fileData.getDataName(), fileData.getDataName() + extension).toString();
                        break;
                    }
                }
            }
            if (StringUtil.isEmptyOrWhiteSpace(snapshotFile)) {
                //查找3： 原始数据文件中有快视图文件
                List<FileDataUnit> lstFile = fileData.getFiles();
                // Fallback: the first file unit whose properties contain "Snapshot"; its source
                // location is taken as is.
                FileDataUnit snapshotUnit = ListUtil.find(lstFile, f -> f.getProperties() != null && f.getProperties().contains("Snapshot"));
                if (snapshotUnit != null) {
                    snapshotFile = snapshotUnit.getFileSourceLocation();
                }
            }
            // A missing snapshot is only logged; the method still returns "" or the unconfirmed
            // path so the import can continue without one.
            if (StringUtil.isEmptyOrWhiteSpace(snapshotFile) || !FileUtil.isFileExsit(snapshotFile)) {
                onImportDataLog("快视图文件不存在！");
            }
            return snapshotFile;
        } catch (Exception e) {
            onImportDataLog("读取元数据失败！" + e.getMessage());
            throw new RuntimeException("读取元数据失败!" + e.getMessage(), e);
        }
    }

    /**
     * @return {@link Map }<{@link String }, {@link String }>
     * @title readMatchTable
     * @description 读取匹配字段文件
     */
    private Map<String, String> readMatchTable() {
        //非正式字段与正式字段关系
        IFileset file = StringUtil.isEmptyOrWhiteSpace(settingParams.metaDataMatchFile) ? null : scanFileStorage.getFile(settingParams.metaDataMatchFile);
        // No configured or resolvable match file yields an empty map, which makes getMetaData skip
        // key renaming.
        if (file == null) {
            onImportDataLog("无元数据匹配文件。");
            return new HashMap<>(0);
        }
        IFileset matchFile = null;
        // The folder a zipped table is extracted to; it is deleted once the table is read.
        String extractedFolder = null;
        // For a folder, the first entry ending in .txt (case-insensitive) is used, in whatever
        // order listFiles returns.
        if (file.getIsDirectory()) {
            //文件夹，扫描下面txt文件
            List<IFileset> files = file.listFiles();
            files = ListUtil.findAll(files,
                    pathname -> pathname.getFullPath().toLowerCase(Locale.ROOT).endsWith(".txt"));
            if (files != null && files.size() > 0) {
                matchFile = files.get(0);
            }
        } else {
            //非文件夹
            if (file.getFullPath().toLowerCase(Locale.ROOT).endsWith(".txt")) {
                matchFile = file;
            }
            if (file.getFullPath().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                //解压匹配文件zip，获取内部txt文件
                Path destFolderPath = Paths.get(UploadPathConfig.getUploadPath().toString(), UUID.randomUUID().toString().replace("-", ""));
                extractedFolder = destFolderPath.toString();
                destFolderPath.toFile().mkdirs();
                extractZip(file, destFolderPath.toString(), null);
                if (destFolderPath.toFile().exists()) {
                    // Only top-level .txt files of the extracted folder are considered; the first
                    // one is wrapped in a DirectoryFileStorage rooted at that folder so readMeta
                    // can read it as an IFileset.
                    File[] files = destFolderPath.toFile().listFiles((pathname) -> pathname.getPath().toLowerCase(Locale.ROOT).endsWith(".txt"));
                    if (files != null && files.length > 0) {
                        DirectoryFileStorage storage = new DirectoryFileStorage(destFolderPath.toString(), null, null);
                        matchFile = storage.getFile(files[0].getAbsolutePath());
                    }
                }
            }
        }
        // The finally block deletes the extracted folder after readMeta has returned its map,
        // including when reading throws.
        try {
            if (matchFile == null) {
                onImportDataLog("无元数据匹配文件。");
                return new HashMap<>(0);
            }
            onImportDataLog("元数据匹配文件：" + matchFile.getFullPath());
            return ImageMetaDataReader.readMeta(matchFile);
        } finally {
            if (extractedFolder != null) {
                FileUtil.deleteDir(extractedFolder);
            }
        }
    }

    /**
     * zip解压，失败时改用ZipArchiveInputStream解压
     *
     * @param zipFile
     * @param destFolderPath
     * @param formatOptions
     * @return boolean
     */
    private static boolean extractZip(IFileset zipFile, String destFolderPath, String formatOptions) {
        // formatOptions is a space-separated list of extensions compared in lower case; null or
        // empty means every file entry is extracted.
        OutputStream out = null;
        ZipInputStream zIn = null;
        List<String> formatList = new ArrayList<>();
        if (StringUtil.isNotEmpty(formatOptions)) {
            String[] formatArray = formatOptions.split(" ");
            for (int i = 0; i < formatArray.length; i++) {
                formatList.add(formatArray[i].toLowerCase(Locale.ROOT));
            }
        }
        try {
            // Entry names are decoded with the GBK charset.
            zIn = new ZipInputStream(zipFile.openFileStream(), Charset.forName("GBK"));
            ZipEntry entry;
            String zipEntryName;
            int len;
            while ((entry = zIn.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    zipEntryName = entry.getName();
                    // Names are resolved and normalized against the target folder, and entries
                    // landing outside it are skipped; e.g. with target /u/abc, "../../x"
                    // normalizes to /x and is not written.
                    Path entryPath = Paths.get(destFolderPath, zipEntryName).normalize();
                    //跳过解压路径越出目标目录的条目
                    if (!entryPath.startsWith(Paths.get(destFolderPath).normalize())) {
                        continue;
                    }
                    String filePath = entryPath.toString();
                    File file = new File(filePath);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    if (file.isDirectory()) {
                        file.mkdirs();
                    }
                    String extension = FileUtil.getExtension(zipEntryName).toLowerCase(Locale.ROOT);
                    if (formatList.size() != 0 && !formatList.contains(extension)) {
                        continue;
                    }
                    // Copies the current entry in 1024-byte chunks until read returns a
                    // non-positive count.
                    out = new FileOutputStream(filePath);
                    byte[] buf1 = new byte[1024];
                    while ((len = zIn.read(buf1)) > 0) {
                        out.write(buf1, 0, len);
                    }
                    out.close();
                }
            }
            zIn.close();
            return true;
        } catch (Exception e) {
            // On any error the streams are closed and the whole archive is read again with
            // commons-compress; files already written may be overwritten. If that also fails, the
            // thrown exception carries the first attempt's error.
            ObjectCloseUtil.close(out, zIn);
            try {
                return unZipFilesByZipArchiveInputStream(zipFile, destFolderPath, formatOptions);
            } catch (Exception ex) {
                throw new RuntimeException("解压数据失败！" + e.getMessage(), e);
            }
        } finally {
            ObjectCloseUtil.close(out);
        }
    }

    /**
     * Same extraction through commons-compress ZipArchiveInputStream with GBK names; the true flag
     * lets Unicode extra fields in the archive take precedence over GBK.
     */
    private static boolean unZipFilesByZipArchiveInputStream(IFileset zipFile, String destFolderPath, String formatOptions) {
        InputStream in = null;
        OutputStream out = null;
        ZipArchiveInputStream zipIn = null;
        List<String> formatList = new ArrayList<>();
        if (StringUtil.isNotEmpty(formatOptions)) {
            String[] formatArray = formatOptions.split(" ");
            for (int i = 0; i < formatArray.length; i++) {
                formatList.add(formatArray[i].toLowerCase(Locale.ROOT));
            }
        }
        try {
            in = zipFile.openFileStream();
            zipIn = new ZipArchiveInputStream(in, "GBK", true);
            ArchiveEntry archiveEntry = zipIn.getNextEntry();
            while (archiveEntry != null) {
                String entryFileName = archiveEntry.getName();
                Path entryPath = Paths.get(destFolderPath, entryFileName).normalize();
                //跳过解压路径越出目标目录的条目
                if (!archiveEntry.isDirectory() && entryPath.startsWith(Paths.get(destFolderPath).normalize())) {
                    String entryFilePath = entryPath.toString();
                    File file = new File(entryFilePath);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    File entryFile = new File(entryFilePath);
                    if (!entryFile.getParentFile().exists()) {
                        entryFile.getParentFile().mkdirs();
                    }
                    String extension = FileUtil.getExtension(entryFileName).toLowerCase(Locale.ROOT);
                    // The extension filter is applied here, after the parent folders already
                    // exist.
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
            //关闭资源
            ObjectCloseUtil.close(zipIn, in, out);
        }
    }

}
