/*
 * Extends ZY1EOriginData but replaces its metadata read entirely. The product's main file is read
 * as a gzip-compressed tar, and the entry named after the product with .meta.xml is parsed by the
 * inherited readMetaDataFromXML. The product-named .jpg is copied into a new folder under the
 * snapshot unzip directory kept in tifTempDir. Directory entries are recreated there, and entries
 * that would resolve outside it are skipped.
 */
package com.garralin.imagedb.dataset.plugin.meta.zy;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.imagedb.dataset.plugin.meta.MetaPluginManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName ZY1FOriginData.java
 * @Description ZY1F原始数据插件
 */
public class ZY1FOriginData extends ZY1EOriginData {
    private static final Logger log = LoggerFactory.getLogger(ZY1FOriginData.class);
    
    public ZY1FOriginData() {
        super();
    }
    
    /**
     * A separate private copy, since the parent's is private and not visible here; true only when
     * filePath normalizes to a path under baseDir, element by element.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        return Paths.get(filePath).toAbsolutePath().normalize().startsWith(base);
    }
    
    @Override
    protected void readMetaData(DmFileData fileData) {
        String dataName = fileData.getDataName();
        FileDataUnit dataUnit = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        String path = dataUnit.getFileSourceLocation();
        
        // Resetting the map discards values from an earlier product.
        metaData = new HashMap<>(0);
        
        TarInputStream tarIn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            // Case-insensitive .tar test; the trimmed name is what .meta.xml and .jpg are appended
            // to below.
            if (dataName.toLowerCase(Locale.ROOT).endsWith(".tar")) {
                dataName = FileUtil.getFileNameWithoutExtension(dataName);
            }
            
            File tarGzFile = new File(path);
            // Needs gzip-compressed tar data; 2048 is the tar block size.
            tarIn = new TarInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(tarGzFile))), 2048);
            TarEntry entry = null;
            
            // 32 hex characters from a dashless UUID, one folder per call.
            String guid = UUID.randomUUID().toString().replace("-", "");
            String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
            tifTempDir = Paths.get(snapshotDir, guid).toString();
            File tempDir = new File(tifTempDir);
            tempDir.mkdirs();
            
            while ((entry = tarIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                String filePath = Paths.get(tifTempDir, entryName).toString();
                if (entry.isDirectory()) {
                    if (isInsideDir(tifTempDir, filePath)) {
                        new File(filePath).mkdirs();
                    }
                } else if (entryName.equalsIgnoreCase(dataName + ".meta.xml")) {
                    out = new ByteArrayOutputStream();
                    byte[] buf1 = new byte[2048];
                    int len;
                    while ((len = tarIn.read(buf1)) > 0) {
                        out.write(buf1, 0, len);
                    }
                    // ISO-8859-1 maps each byte 0 to 255 to the char of the same value and back,
                    // so the round trip keeps every byte but the removed 0x00 ones, whatever the
                    // XML's own encoding; the UTF-8 bytes of a Chinese character pass through
                    // unchanged.
                    String content = ((ByteArrayOutputStream) out).toString("ISO-8859-1");
                    // 去除内容中的空字符
                    content = content.replace("\0", "");
                    in = new ByteArrayInputStream(content.getBytes("ISO-8859-1"));
                    readMetaDataFromXML(in, FileUtil.getFileNameWithoutExtension(entryName));
                    out.close();
                    in.close();
                } else if (entryName.equalsIgnoreCase(dataName + ".jpg") && isInsideDir(tifTempDir, filePath)) {
                    // Written only when the target stays inside the temp folder; a repeated match
                    // overwrites the same file.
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
            
            // Nulled after a normal close so the finally block skips it; on an exception it is
            // still set and closed there.
            tarIn.close();
            tarIn = null;
        }
        catch (Exception e) {
            throw new RuntimeException("读取元数据失败！" + e.getMessage(), e);
        }
        finally {
            if (out != null) {
                ObjectCloseUtil.close(out);
            }
            if (tarIn != null) {
                ObjectCloseUtil.close(tarIn);
            }
        }
    }
}
