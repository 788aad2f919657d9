/*
 * Reads metadata from a 3F product archive, read as a gzip-compressed tar file, by overriding the
 * inherited readMetaData. It unpacks only the .xml and .jpg entries into a new, uniquely named
 * folder under the snapshot unzip directory and records that folder in the inherited tifTempDir
 * field. It then parses the first extracted XML that has a matching JPG beside it through the
 * inherited readMetaDataFromXML. The inherited metaData map is reset at the start, so it stays
 * empty when no XML has a matching JPG.
 */
package com.garralin.imagedb.dataset.plugin.meta.zy;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.imagedb.dataset.plugin.meta.MetaPluginManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3F压缩包读取
 */
public class ZY3FOriginData extends ZY1EOriginData {
    private static final Logger log = LoggerFactory.getLogger(ZY3FOriginData.class);

    @Override
    protected void readMetaData(DmFileData fileData) {
        String dataName = fileData.getDataName();
        // The main file of the data unit supplies the archive's location on disk.
        FileDataUnit dataUnit = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        String path = dataUnit.getFileSourceLocation();

        // Clears any metadata left from an earlier read before this archive is parsed.
        metaData = new HashMap<>(0);

        TarInputStream tarIn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            if (dataName.toLowerCase(Locale.ROOT).endsWith(".tar")){
                dataName = FileUtil.getFileNameWithoutExtension(dataName);
            }

            File tarGzFile = new File(path);
            // The archive is always unwrapped as gzip and then tar, whatever its name ends with.
            tarIn = new TarInputStream(new GZIPInputStream(new BufferedInputStream(
                    new FileInputStream(tarGzFile))), 2048);

            TarEntry entry = null;
            // A random UUID without hyphens names the extraction folder, so each call unpacks into
            // its own directory.
            String guid = UUID.randomUUID().toString().replace("-","");
            String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
            tifTempDir = Paths.get(snapshotDir,guid).toString();
            File tempDir = new File(tifTempDir);
            tempDir.mkdirs();

            List<String> allFiles = new ArrayList<>();
            //解压
            while ((entry = tarIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                String filePath = Paths.get(tifTempDir, entryName).toString();
                //跳过解压到临时目录之外的条目
                if (!Paths.get(filePath).normalize().startsWith(Paths.get(tifTempDir).normalize())) {
                    continue;
                }

                if(entry.isDirectory()){
                    new File(filePath).mkdirs();
                    continue;
                }
                // Only .xml and .jpg entries are written to disk, and .aux.xml and _thumb.jpg
                // files are excluded. For example, "a.xml" and "a.jpg" are kept, while "a.aux.xml"
                // and "a_thumb.jpg" are skipped.
                if(entryName.toLowerCase(Locale.ROOT).endsWith(".xml") ||
                        entryName.toLowerCase(Locale.ROOT).endsWith(".jpg")){
                    if(!entryName.toLowerCase(Locale.ROOT).endsWith(".aux.xml") &&
                            !entryName.toLowerCase(Locale.ROOT).endsWith("_thumb.jpg")){
                        allFiles.add(filePath);
                        out = new FileOutputStream(filePath);
                        int len;
                        byte[] buf1 = new byte[2048];
                        // On a tar stream, read returns only the bytes of the current entry, so
                        // this loop copies exactly one file.
                        while ((len = tarIn.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }

                        // Setting the stream to null after closing it stops the finally block from
                        // closing it a second time.
                        out.close();
                        out = null;
                    }
                }
            }

            // The archive is closed before any XML is parsed, so only the extracted copies are
            // read from here on.
            tarIn.close();
            tarIn = null;

            // Files are checked in archive order, and the break means that only the first XML with
            // a same-named JPG beside it is parsed.
            for(String filePath : allFiles){
                if(filePath.toLowerCase(Locale.ROOT).endsWith(".xml")){
                    File metaFile = new File(filePath);
                    //判断有没有此xml对应的jpg
                    File f = Paths.get(metaFile.getParent(), FileUtil.getFileNameWithoutExtension(filePath) + ".jpg").toFile();
                    if(f.exists()){
                        in = new FileInputStream(filePath);
                        readMetaDataFromXML(in,FileUtil.getFileNameWithoutExtension(filePath));
                        in.close();
                        in = null;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any I/O or parsing failure is rethrown as a RuntimeException, with the original
            // message added to a fixed prefix.
            throw new RuntimeException("读取元数据失败！" + e.getMessage(), e);
        }finally {
            // Closes whichever stream was still open when an exception interrupted the steps
            // above.
            if(out != null){
                ObjectCloseUtil.close(out);
            }
            if(tarIn != null){
                ObjectCloseUtil.close(tarIn);
            }
            if(in != null){
                ObjectCloseUtil.close(in);
            }
        }
    }
}
