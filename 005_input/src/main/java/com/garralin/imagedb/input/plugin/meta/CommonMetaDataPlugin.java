/*
 * Generic metadata plugin that reads the metadata files attached to a file data record and builds
 * a snapshot image. readMetaDataAbstract picks the units flagged CKMetaFile and opens each through
 * the scan storage or through a directory storage on its parent folder. It parses XML and .safe
 * files through the base class and the listed table or text formats through ImageMetaDataReader,
 * renames fields with matchTable, and fills missing fields from defaultValue. createSnapshotFile
 * copies a unit flagged Snapshot, with any matching world file, into a new folder under the
 * snapshot directory. When there is no such unit or no world file, it uses base-class methods that
 * build the snapshot from raster or source image.
 */
package com.garralin.imagedb.input.plugin.meta;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 读取元数据文件
 */
@MetaPlugin(name = "通用元数据读取插件", version = "1.0.0")
public class CommonMetaDataPlugin extends ImageMetaDataPluginBase {

    @Override
    public String getName()
    {
        return "通用元数据读取插件";
    }

    @Override
    protected Map<String, Object> readMetaDataAbstract(DmFileData fileData, IFileStorage scanFileStorage) {
        // The inherited metaData map is replaced on every call, so fields from a previously read
        // record do not carry over.
        this.metaData = new HashMap<>(0);

        try {
            //1.获取文件
            List<FileDataUnit> lstFile = fileData.getFiles();

            //2.查找元数据文件
            List<FileDataUnit> metaFiles = new ArrayList<>();
            // If several units are flagged as main file the last one wins; with none, the XML and
            // script readers get "" as the main file path.
            FileDataUnit mainFile = null;
            for (FileDataUnit dataUnit : lstFile) {
                // A unit can count as both a metadata file and the main file.
                if (dataUnit.getProperties() != null && dataUnit.getProperties().contains("CKMetaFile"))
                    metaFiles.add(dataUnit);

                if (dataUnit.isMainFile())
                    mainFile = dataUnit;
            }
            // Finding no metadata file is an error, rethrown below with the shared failure prefix.
            if (metaFiles.size() == 0)
                throw new RuntimeException("元数据文件不存在");

            // Entries are lowercase because the extension is lowercased before the lookup.
            List<String> extensionList=new ArrayList<>();
            extensionList.add(".mat");
            extensionList.add(".mdb");
            extensionList.add(".txt");
            extensionList.add(".xls");
            extensionList.add(".xlsx");

            //3.遍历元数据文件，依次读取
            for (FileDataUnit metaFile : metaFiles) {
                IFileset fileset = null;
                IFileset mainFileset = null;
                // Backslashes are turned into "/" on both sides before the prefix test. Files
                // outside the scan storage, or missing from it, are opened through a directory
                // storage on their parent folder.
                String fileStorageUrl = scanFileStorage.getStorageUrl().replace("\\", "/");
                String metaFileUrl = metaFile.getFileSourceLocation().replace("\\", "/");
                if (metaFileUrl.startsWith(fileStorageUrl) && scanFileStorage.fileExist(metaFile.getFileSourceLocation())) {
                    fileset = scanFileStorage.getFile(metaFile.getFileSourceLocation());
                }else {
                    IFileStorage tempFileStorage = new DirectoryFileStorage(new File(metaFile.getFileSourceLocation()).getParent(), null, null);
                    fileset = tempFileStorage.getFile(metaFile.getFileSourceLocation());
                }
                // The main file is opened the same way for each metadata file, so the XML and
                // script readers can refer to its path.
                if (mainFile != null) {
                    String mainFileUrl = mainFile.getFileSourceLocation().replace("\\", "/");
                    if (mainFileUrl.startsWith(fileStorageUrl) && scanFileStorage.fileExist(mainFile.getFileSourceLocation())) {
                        mainFileset = scanFileStorage.getFile(mainFile.getFileSourceLocation());
                    }else {
                        IFileStorage tempFileStorage = new DirectoryFileStorage(new File(mainFile.getFileSourceLocation()).getParent(), null, null);
                        mainFileset = tempFileStorage.getFile(mainFile.getFileSourceLocation());
                    }
                }

                if (fileset != null) {
                    String extension = fileset.getExt();
                    // XML and .safe files skip the extension list and are parsed by the base class
                    // from a stream that the try block closes.
                    if(extension.equalsIgnoreCase(".xml")||extension.equalsIgnoreCase(".safe")) {
                        try (InputStream fis = fileset.openFileStream()) {
                        	String mainFilePath = mainFileset == null ? "" : mainFileset.getFullPath();
                             readMetaDataFromXML(fis,fileset.getFullPath(),mainFilePath);
                        }

                    }else if(extensionList.contains(extension.toLowerCase(Locale.ROOT))){
                        // Files with a listed extension are read into a flat name/value map; any
                        // extension outside both groups adds no fields and raises no error here.
                        Map<String,String> meta= ImageMetaDataReader.readMeta(fileset);
                        for(String fld:meta.keySet()){
                            // A source field named in matchTable is copied to each of its target
                            // fields, so a mapping A to [X, Y] writes X and Y but not A. Unmapped
                            // fields keep their own name, and a later metadata file overwrites
                            // earlier values for the same key.
                            if(matchTable.containsKey(fld)){
                                for(String targetField:matchTable.get(fld)){
                                    metaData.put(targetField,meta.get(fld));
                                }
                            }else {
                                metaData.put(fld,meta.get(fld));
                            }

                        }
                    }
                } else {
                    // A metadata unit that could not be opened stops the whole read.
                    throw new RuntimeException("元数据文件不存在！");
                }

                //默认值
                for (String fld : defaultValue.keySet()) {
                    if (!metaData.containsKey(fld)) {
                        String value = defaultValue.get(fld);
                        // A default written as "${expr}" is evaluated: for "${abc}" the substring
                        // yields "abc", which goes to readMetaDataFromJs with the metadata and
                        // main file paths. Any other default is stored as written.
                        if (value.startsWith("${") && value.endsWith("}")) {
                        	String mainFilePath = mainFileset == null ? "" : mainFileset.getFullPath();
                            value = readMetaDataFromJs(value.substring(2, value.length() - 1), fileset.getFullPath(), mainFilePath);
                        }

                        metaData.put(fld, value);
                    }
                }
            }
        } catch (Exception ex) {
           // Every failure, including the missing-file cases above, is rethrown with its message
           // appended to one prefix.
           throw new RuntimeException("读取元数据失败！"+ex.getMessage(), ex);
        }

        return metaData;
    }

    @Override
    public String createSnapshotFile(DmFileData fileData, IFileStorage scanFileStorage, boolean isProductImageData, Integer targetSrid) {
        List<FileDataUnit> lstFile = fileData.getFiles();
        FileDataUnit sFileData = ListUtil.find(lstFile, f -> f.getProperties() != null
                && f.getProperties().contains("Snapshot"));
        // Without a snapshot unit, only product image data gets a generated snapshot; other data
        // gets null.
        if (sFileData == null && !isProductImageData)
            return null;

        //快视图
        String guid = UUID.randomUUID().toString().replace("-", "");
        String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
        // Each call gets its own random folder, kept in the inherited tifTempDir field.
        tifTempDir = Paths.get(snapshotDir, guid).toString();
        FileUtil.mkdirs(tifTempDir);

        if (sFileData == null) {
            // With no snapshot unit, the base class builds one from the raster data.
            return createSnapshotFileByRasterFile(fileData, tifTempDir, targetSrid);
        } else {
            IFileStorage tempFileStorage = null;
            // A snapshot under the scan storage URL is read from that storage; otherwise a
            // directory storage on its parent folder is used.
            if (sFileData.getFileSourceLocation().replace("\\", "/").startsWith(scanFileStorage.getStorageUrl().replace("\\", "/")))
                tempFileStorage = scanFileStorage;
            else {
                File tempFile = new File(sFileData.getFileSourceLocation());
                tempFileStorage = new DirectoryFileStorage(tempFile.getParent(), null, null);
            }
            IFileset snapshot = tempFileStorage.getFile(sFileData.getFileSourceLocation());

            File tempSnapshotFile = new File(tifTempDir, snapshot.getName());
            // The snapshot is copied into the temp folder, so the file returned, and the file
            // deleted below, are copies and not the source.
            FileUtil.copyFile(snapshot.openFileStream(), tempSnapshotFile.getPath());
            String snapshotFile = tempSnapshotFile.getAbsolutePath();
            //复制快视图的坐标文件
            String ext = FileUtil.getExtension(snapshot.getName());
            boolean transformFileExist = false;
            // A world file with the matching extension (jgw, pgw or tfw) is copied beside the
            // snapshot copy; other image extensions are not checked for one.
            if (ext.equalsIgnoreCase(".jpg")) {
                //是否存在坐标文件
                IFileset jgwFile = tempFileStorage.getFile(FileUtil.changeExtension(snapshot.getFullPath(), "jgw"));
                if (jgwFile != null) {
                    FileUtil.copyFile(jgwFile.openFileStream(), new File(tifTempDir, jgwFile.getName()).getPath());
                    transformFileExist = true;
                }
            } else if (ext.equalsIgnoreCase(".png")) {
                //是否存在坐标文件
                IFileset pgwFile = tempFileStorage.getFile(FileUtil.changeExtension(snapshot.getFullPath(), "pgw"));
                if (pgwFile != null) {
                    FileUtil.copyFile(pgwFile.openFileStream(), new File(tifTempDir, pgwFile.getName()).getPath());
                    transformFileExist = true;
                }
            } else if (ext.equalsIgnoreCase(".tif")) {
                //是否存在坐标文件
                IFileset tfwFile = tempFileStorage.getFile(FileUtil.changeExtension(snapshot.getFullPath(), "tfw"));
                if (tfwFile != null) {
                    FileUtil.copyFile(tfwFile.openFileStream(), new File(tifTempDir, tfwFile.getName()).getPath());
                    transformFileExist = true;
                }
            }

            // With no world file, the base class makes a snapshot from the source image. If it
            // returns a different path, the plain copy is deleted so only the result stays in the
            // folder.
            if (!transformFileExist) {
                String srcJpg = snapshotFile;
                snapshotFile = createSnapshotFileBySourceImage(fileData, snapshotFile, isProductImageData, targetSrid);
                if (!srcJpg.equals(snapshotFile)) {
                    File tempFile = new File(srcJpg);
                    tempFile.delete();
                }
                return snapshotFile;
            }

            return snapshotFile;
        }
    }
}
