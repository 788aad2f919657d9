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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3F reader: extracts every XML and JPG entry except .aux.xml and _thumb.jpg files. It then parses
 * the first XML that has a same-named JPG beside it.
 */
@MetaPlugin(name = "原始资源3F元数据读取插件",version = "1.0.0")
public class ZY3FOriginData extends ZY1EOriginData {
    private final static Logger log = LoggerFactory.getLogger(ZY3FOriginData.class);

    @Override
    protected Map<String, Object> readMetaDataAbstract(DmFileData fileData, IFileStorage scanFileStorage) {
        String dataName = fileData.getDataName();
        FileDataUnit dataUnit = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        String path = dataUnit.getFileSourceLocation();

        // Reset on every call. If no XML has a matching JPG, the empty map is returned.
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
                // Strips .tar from the data name. Unlike the other readers, the name is not used
                // for matching here.
                dataName = FileUtil.getFileNameWithoutExtension(dataName);
            }

            File tarGzFile = new File(path);
            // Only gzip-compressed tars are readable. Failures are rethrown below as
            // RuntimeException.
            in = new FileInputStream(tarGzFile);
            tarIn = new TarInputStream(new GZIPInputStream(new BufferedInputStream(in)), 2048);
            TarEntry entry = null;
            // A random directory per call, so parallel reads never share extracted files.
            String guid = UUID.randomUUID().toString().replace("-", "");
            String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
            tifTempDir = Paths.get(snapshotDir, guid).toString();
            File tempDir = new File(tifTempDir);
            tempDir.mkdirs();
            List<String> allFiles = new ArrayList<>();
            while ((entry = tarIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                // Entries resolving outside the temp directory are skipped before the directory
                // check, so neither folders nor files escape it.
                String filePath = resolveEntryPath(tifTempDir, entryName);
                if (filePath == null) {
                    continue;
                }

                if (entry.isDirectory()) {
                    new File(filePath).mkdirs();
                } else {
                    //获取所有xml、jpg
                    if((entryName.toLowerCase(Locale.ROOT).endsWith(".xml")||
                            entryName.toLowerCase(Locale.ROOT).endsWith(".jpg"))&&
                            (!entryName.toLowerCase(Locale.ROOT).endsWith(".aux.xml")&&
                            !entryName.toLowerCase(Locale.ROOT).endsWith("_thumb.jpg"))){
                        // Paths are listed in archive order, which decides which XML wins below
                        // when several qualify.
                        allFiles.add(filePath);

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

            //选取xml和jpg文件名相同的一个读取
            for (String filePath: allFiles
                 ) {
                if(filePath.toLowerCase(Locale.ROOT).endsWith(".xml")){
                    File metaFile = new File(filePath);
                    // The sibling is looked up with a ".jpg" extension in any case, e.g. "dir/S1.xml"
                    // pairs with "dir/S1.jpg" or "dir/S1.JPG".
                    File jpgFile = Paths.get(metaFile.getParent(), FileUtil.getFileNameWithoutExtension(filePath) + ".jpg").toFile();
                    String xmlBase = filePath.substring(0, filePath.length() - 4);
                    if(jpgFile.exists() || allFiles.stream().anyMatch(f -> f.toLowerCase(Locale.ROOT).endsWith(".jpg")
                            && f.substring(0, f.length() - 4).equals(xmlBase))){
                        in = new FileInputStream(filePath);
                        readMetaDataFromXML(in, filePath, path);
                        in.close();
                        in = null;
                        // Only the first qualifying XML is parsed. Later pairs are ignored.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("读取元数据失败！"+e.getMessage(),e);
        }finally {
            if(out!=null){
                ObjectCloseUtil.close(out);
            }
            if(tarIn!=null){
                ObjectCloseUtil.close(tarIn);
            }
            // in is closed here as well, because the parse loop can throw while a file stream is
            // still open.
            if(in!=null){
                ObjectCloseUtil.close(in);
            }
        }
        return metaData;
    }

    /**
     * A private copy of the parent's helper. It returns null for entry names that normalize
     * outside baseDir.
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
        return "原始资源3F元数据读取插件";
    }
}
