/*
 * Reads the metadata of one product packed as a gzip-compressed tar. It walks the main file's
 * archive entry by entry and hands the entry named after the product with an .xml suffix to the
 * inherited readMetaDataFromXML. It copies the product-named .jpg entry into a fresh folder under
 * the snapshot unzip directory, whose path stays in the inherited tifTempDir field. Directory
 * entries are recreated there, and entries resolving outside that folder are skipped.
 */
package com.garralin.imagedb.dataset.plugin.meta.gf;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.imagedb.dataset.plugin.meta.ImageMetaDataPluginBase;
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
 * @ClassName GF1OriginData.java
 * @Description GF1原始数据
 */
public class GF1OriginData extends ImageMetaDataPluginBase {
    private static final Logger log = LoggerFactory.getLogger(GF1OriginData.class);
    
    public GF1OriginData() {
        super();
    }
    
    /**
     * True when filePath, made absolute and normalized, lies under baseDir; Path.startsWith
     * compares whole name elements, so with base /snap/g the entry ../x.jpg normalizes to
     * /snap/x.jpg and gives false.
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
        
        metaData = new HashMap<>(0);
        
        TarInputStream tarIn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            // The suffix test ignores case, so X.TAR is trimmed too; every entry name below is
            // compared with the trimmed name.
            if (dataName.toLowerCase(Locale.ROOT).endsWith(".tar")) {
                dataName = FileUtil.getFileNameWithoutExtension(dataName);
            }
            
            File tarGzFile = new File(path);
            InputStream fileIn = new FileInputStream(tarGzFile);
            // GZIPInputStream reads the gzip header in its constructor, so a non-gzip file fails
            // here while tarIn is still null, and only this close releases the file.
            try {
                tarIn = new TarInputStream(new GZIPInputStream(new BufferedInputStream(fileIn)), 2048);
            } catch (Exception e) {
                fileIn.close();
                throw e;
            }
            TarEntry entry = null;
            
            // A UUID without dashes is 32 hex characters, giving each call its own extraction
            // folder.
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
                } else if (entryName.equalsIgnoreCase(dataName + ".xml")) {
                    out = new ByteArrayOutputStream();
                    byte[] buf1 = new byte[2048];
                    int len;
                    // Reads stop at the end of the current entry; an empty entry hands an empty
                    // document to the parser.
                    while ((len = tarIn.read(buf1)) > 0) {
                        out.write(buf1, 0, len);
                    }
                    // The default charset decodes and re-encodes the bytes; NUL characters are
                    // dropped in between.
                    String content = out.toString();
                    // 去除内容中的空字符
                    content = content.replace("\0", "");
                    in = new ByteArrayInputStream(content.getBytes());
                    readMetaDataFromXML(in, FileUtil.getFileNameWithoutExtension(entryName));
                    out.close();
                    in.close();
                } else if (entryName.equalsIgnoreCase(dataName + ".jpg") && isInsideDir(tifTempDir, filePath)) {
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
            
            // Cleared after a normal close; on an exception tarIn is still set and the finally
            // block closes it.
            tarIn.close();
            tarIn = null;
        } catch (Exception e) {
            throw new RuntimeException("读取元数据失败！" + e.getMessage(), e);
        } finally {
            ObjectCloseUtil.close(out, tarIn);
        }
    }
}
