package com.garralin.imagedb.input.plugin.meta.zy;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.imagedb.input.plugin.meta.MetaPlugin;
import com.garralin.imagedb.input.plugin.meta.MetaPluginManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 301A reader: reads "<dataName>.xml" from the tar and extracts only the preview JPG entry into a
 * random temporary directory.
 */
@MetaPlugin(name = "原始资源301A元数据读取插件",version = "1.0.0")
public class ZY301AOriginData extends ZY1EOriginData {
    private final static Logger log = LoggerFactory.getLogger(ZY301AOriginData.class);

    @Override
    protected Map<String, Object> readMetaDataAbstract(DmFileData fileData, IFileStorage scanFileStorage) {
        String dataName = fileData.getDataName();
        FileDataUnit dataUnit = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        String path = dataUnit.getFileSourceLocation();

        // A fresh map per call, so earlier results never mix into this file's metadata.
        metaData = new HashMap<>(0);

        //原始资源xml元数据文件
        if (path.toLowerCase(Locale.ROOT).endsWith(".xml")) {
            try(InputStream fis = new FileInputStream(path)) {
                readMetaDataFromXML(fis, path, path);
            }catch (Exception e){
                log.error("读取原始元数据失败！",e);
                throw new RuntimeException("读取元数据失败！"+e.getMessage(),e);
            }
            return metaData;
        }

        TarInputStream tarIn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            //tar解压
            if (dataName.toLowerCase(Locale.ROOT).endsWith(".tar")) {
                // Names are compared without the .tar suffix, e.g. "C.tar" gives "C".
                dataName = FileUtil.getFileNameWithoutExtension(dataName);
            }

            File tarGzFile = new File(path);
            // The archive must be gzip-compressed. Any read failure is rethrown below as a
            // RuntimeException.
            in = new FileInputStream(tarGzFile);
            tarIn = new TarInputStream(new GZIPInputStream(new BufferedInputStream(in)), 2048);
            TarEntry entry = null;
            String guid = UUID.randomUUID().toString().replace("-", "");
            String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
            tifTempDir = Paths.get(snapshotDir, guid).toString();
            File tempDir = new File(tifTempDir);
            tempDir.mkdirs();

            while ((entry = tarIn.getNextEntry()) != null) {
                String entryName = entry.getName();

                //解析xml
                if (entryName.equalsIgnoreCase(dataName + ".xml")) {
                    out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int length = 0;
                    while ((length = tarIn.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }

                    String content = new String(((ByteArrayOutputStream) out).toByteArray(), StandardCharsets.ISO_8859_1);
                    // NUL characters are stripped before parsing. ISO-8859-1 decoding and encoding
                    // on both sides keep the bytes as they are.
                    content = content.replace("\0", "");
                    in = new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1));
                    readMetaDataFromXML(in, Paths.get(path, entryName).toString(), path);

                    out.close();
                    in.close();
                } else if (FileUtil.getFileNameWithoutExtension(entryName).equals(dataName + "_pre")) {
                    // The path is resolved only for the matching entry. A null result means the
                    // name escapes the temp directory, and the entry is skipped.
                    String filePath = resolveEntryPath(tifTempDir, entryName);
                    if (filePath == null) {
                        continue;
                    }

                    if (entry.isDirectory()) {
                        new File(filePath).mkdirs();
                    } else {
                        out = new FileOutputStream(filePath);
                        byte[] buffer = new byte[2048];
                        int length = 0;
                        while ((length = tarIn.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                        out.close();
                        out = null;
                    }
                }
            }
            tarIn.close();
            tarIn = null;
        } catch (Exception e) {
            throw new RuntimeException("读取元数据失败！"+e.getMessage(),e);
        }finally {
            if(out!=null){
                ObjectCloseUtil.close(out);
            }
            if(tarIn!=null){
                ObjectCloseUtil.close(tarIn);
            }
            if(in!=null){
                ObjectCloseUtil.close(in);
            }
        }
        return metaData;
    }

    /**
     * A private copy of the parent's helper. It returns null when normalizing the entry path
     * leaves baseDir.
     */
    private static String resolveEntryPath(String baseDir, String entryName) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = base.resolve(entryName).normalize();
        if (!target.startsWith(base)) {
            return null;
        }
        return Paths.get(baseDir, entryName).toString();
    }

    @Override
    public String getName() {
        return "原始资源301A元数据读取插件";
    }
}
