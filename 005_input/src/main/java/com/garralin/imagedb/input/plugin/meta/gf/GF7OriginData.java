package com.garralin.imagedb.input.plugin.meta.gf;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.imagedb.input.plugin.meta.ImageMetaDataPluginBase;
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
 * gf7原始数据读取插件
 */
@MetaPlugin(name = "原始高分7号元数据读取插件", version = "1.0.0")
public class GF7OriginData extends ImageMetaDataPluginBase {
    private static final Logger log = LoggerFactory.getLogger(GF7OriginData.class);
    @Override
    protected Map<String, Object> readMetaDataAbstract(DmFileData fileData, IFileStorage scanFileStorage) {
        String dataName = fileData.getDataName();
        FileDataUnit dataUnit = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        String path = dataUnit.getFileSourceLocation();
        metaData = new HashMap<>(0);
        if(path.toLowerCase(Locale.ROOT).endsWith(".xml")){
            try (InputStream fis = new FileInputStream(path)) {
                readMetaDataFromXML(fis, path, path);
            }catch (Exception e) {
                log.error("读取原始元数据失败！", e);
                throw new RuntimeException("读取元数据失败！"+e.getMessage(),e);
            }
            return metaData;
        }
        TarInputStream tarIn = null;
        OutputStream out = null;
        InputStream in = null;
        InputStream fileIn = null;
        try {
            if (dataName.toLowerCase(Locale.ROOT).endsWith(".tar")) {
                dataName = FileUtil.getFileNameWithoutExtension(dataName);
            }
            File tarGzFile = new File(path);
            fileIn = new FileInputStream(tarGzFile);
            tarIn = new TarInputStream(new GZIPInputStream(
                    new BufferedInputStream(fileIn)), 2048);
            TarEntry entry = null;

            String guid = UUID.randomUUID().toString().replace("-", "");
            String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
            tifTempDir = Paths.get(snapshotDir, guid).toString();
            File tempDir = new File(tifTempDir);
            tempDir.mkdirs();

            Path baseDir = Paths.get(tifTempDir).toAbsolutePath().normalize();

            while ((entry = tarIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                Path entryPath = baseDir.resolve(entryName).normalize();
                boolean insideTempDir = entryPath.startsWith(baseDir);
                String filePath = entryPath.toString();
                if (entry.isDirectory()) {
                    if (insideTempDir) {
                        new File(filePath).mkdirs();
                    }
                    continue;
                }
                if (entryName.equalsIgnoreCase(dataName + ".xml")) {
                    out = new ByteArrayOutputStream();
                    byte[] buf1 = new byte[2048];
                    int len;
                    while ((len = tarIn.read(buf1)) > 0) {
                        out.write(buf1, 0, len);
                    }
                    String content = new String(((ByteArrayOutputStream) out).toByteArray(), StandardCharsets.ISO_8859_1);
                    // 去除内容中的空字符
                    content = content.replace("\u0000", "");
                    in = new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1));
                    readMetaDataFromXML(in, Paths.get(path, entryName).toString(), path);
                    out.close();
                    in.close();
                    continue;
                }
                if (insideTempDir && entryName.equalsIgnoreCase(dataName + ".jpg")) {
                    out = new FileOutputStream(filePath);
                    byte[] buf1 = new byte[2048];
                    int len;
                    while ((len = tarIn.read(buf1)) > 0) {
                        out.write(buf1, 0, len);
                    }
                    out.close();
                    out = null;
                }
            }
            tarIn.close();
            tarIn = null;
        } catch (Exception e) {
            throw new RuntimeException("读取元数据失败！" + e.getMessage(), e);
        } finally {
            if (out != null) {
                ObjectCloseUtil.close(new AutoCloseable[]{out});
            }
            if (tarIn != null) {
                ObjectCloseUtil.close(new AutoCloseable[]{tarIn});
            }
            if (fileIn != null) {
                ObjectCloseUtil.close(new AutoCloseable[]{fileIn});
            }
        }
        return metaData;
    }

    @Override
    public String getName() {
        return "原始高分7号元数据读取插件";
    }
}
