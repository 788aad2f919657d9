package com.garralin.imagedb.input.plugin.meta.zy;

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
 * Reads 1E raw-product metadata from either a standalone XML file or the XML inside a
 * gzip-compressed tar. From the tar it also extracts the matching JPG into a fresh temporary
 * directory.
 */
@MetaPlugin(name = "原始资源1E元数据读取插件",version = "1.0.0")
public class ZY1EOriginData extends ImageMetaDataPluginBase {
    private final static Logger log = LoggerFactory.getLogger(ZY1EOriginData.class);

    @Override
    protected Map<String, Object> readMetaDataAbstract(DmFileData fileData, IFileStorage scanFileStorage) {
        String dataName = fileData.getDataName();
        FileDataUnit dataUnit = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        String path = dataUnit.getFileSourceLocation();

        // The map is replaced on every call, so a result never carries entries from a file read
        // earlier by this instance.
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
                // Entries are matched against the data name without its .tar suffix, so "A.tar"
                // looks for "A.xml" and "A.jpg".
                dataName = FileUtil.getFileNameWithoutExtension(dataName);
            }

            File tarGzFile = new File(path);
            // The file is gunzipped before tar parsing, so a tar that is not gzip-compressed fails
            // here and surfaces as the RuntimeException below.
            in = new FileInputStream(tarGzFile);
            tarIn = new TarInputStream(new GZIPInputStream(new BufferedInputStream(in)), 2048);
            TarEntry entry = null;
            // A random hex directory name keeps concurrent reads from writing into the same
            // extraction folder.
            String guid = UUID.randomUUID().toString().replace("-", "");
            String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
            tifTempDir = Paths.get(snapshotDir, guid).toString();
            File tempDir = new File(tifTempDir);
            tempDir.mkdirs();

            while ((entry = tarIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                // Null when the entry name would resolve outside the temp directory. Such entries
                // are neither created nor written.
                String filePath = resolveEntryPath(tifTempDir, entryName);

                if (entry.isDirectory()) {
                    if (filePath != null) {
                        new File(filePath).mkdirs();
                    }
                } else {
                    //解析xml
                    if (entryName.equalsIgnoreCase(dataName + ".xml")) {
                        out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[2048];
                        int length = 0;
                        while ((length = tarIn.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }

                        String content = new String(((ByteArrayOutputStream) out).toByteArray(), StandardCharsets.ISO_8859_1);
                        // NUL characters are stripped before parsing. Both this decode and the
                        // getBytes below use ISO-8859-1, so the bytes reach the parser as they are.
                        content = content.replace("\0", "");
                        in = new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1));
                        // The reported source joins the archive path and entry name, e.g.
                        // "/data/A.tar.gz" and "A.xml" give "/data/A.tar.gz/A.xml".
                        readMetaDataFromXML(in, Paths.get(path, entryName).toString(), path);

                        out.close();
                        in.close();
                    } else if (entryName.equalsIgnoreCase(dataName + ".jpg") && filePath != null) {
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
     * Returns the entry's path under baseDir, or null if normalizing it leaves baseDir, as
     * "../x.jpg" would.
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
        return "原始资源1E元数据读取插件";
    }
}
