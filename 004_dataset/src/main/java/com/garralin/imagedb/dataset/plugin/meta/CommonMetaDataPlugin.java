/*
 * Gathers an image dataset's metadata and builds its snapshot image, filling the inherited
 * metaData, snapshotFile and tifTempDir state. readMetaData reads every file flagged CKMetaFile.
 * XML and SAFE files go through readMetaDataFromXML and the other listed types through
 * ImageMetaDataReader, with fields renamed via matchTable and gaps then filled from defaultValue.
 * createSnapshotFile copies the file flagged Snapshot and its world file into a fresh temporary
 * folder, or builds the snapshot from rasters for geo mosaic datasets. Both methods need
 * fileStorage to be set before they run.
 */
package com.garralin.imagedb.dataset.plugin.meta;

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

public class CommonMetaDataPlugin extends ImageMetaDataPluginBase {

    @Override
    protected void readMetaData(DmFileData fileData) {
        // metaData is replaced on every call, so values from a previous dataset never carry over.
        metaData = new HashMap<String, Object>(0);
        try {
            //读取CKMetaFile类型元数据
            List<FileDataUnit> lstFile = fileData.getFiles();
            // A file counts when its property string contains CKMetaFile. Having none is an error,
            // which the catch below wraps again.
            List<FileDataUnit> metaFiles = ListUtil.findAll(lstFile, x -> x.getProperties() != null&& x.getProperties().contains("CKMetaFile"));
            if(metaFiles == null || metaFiles.size() == 0) {
                throw new RuntimeException("元数据文件不存在");
            }
            // These extensions are compared after lowercasing, e.g. ".TXT" matches ".txt".
            List<String> extensionList = new ArrayList<String>();
            extensionList.add(".mat");
            extensionList.add(".mdb");
            extensionList.add(".txt");
            extensionList.add(".xls");
            extensionList.add(".xlsx");
            for(FileDataUnit metaFile : metaFiles) {
                IFileset fileset = null;
                // Backslashes become slashes on both sides so the prefix test also works for
                // Windows paths, e.g. C:\data\m.xml under storage C:\data becomes C:/data/m.xml,
                // which starts with C:/data.
                String fileStorageUrl = fileStorage.getStorageUrl().replace("\\","/");
                String metaFileUrl = metaFile.getFileSourceLocation().replace("\\","/");
                // Files under the configured storage are read through it. Anything else is opened
                // through a temporary directory storage on the file's parent folder.
                if(metaFileUrl.startsWith(fileStorageUrl) && fileStorage.fileExist(metaFile.getFileSourceLocation())) {
                    fileset = fileStorage.getFile(metaFile.getFileSourceLocation());
                }
                else {
                    IFileStorage tempFileStorage = new DirectoryFileStorage(new File(metaFile.getFileSourceLocation()).getParent(), null, null);
                    fileset = tempFileStorage.getFile(metaFile.getFileSourceLocation());
                }
                if(fileset == null) {
                    throw new RuntimeException("元数据文件不存在！");
                }
                String extension = fileset.getExt();
                // .xml and .safe are matched case-insensitively and read from a stream that
                // try-with-resources closes. The file name without its extension is passed along.
                if (extension.equalsIgnoreCase(".xml") || extension.equalsIgnoreCase(".safe"))
                {
                    try(InputStream fis = fileset.openFileStream();) {
                        readMetaDataFromXML(fis, FileUtil.getFileNameWithoutExtension(fileset.getName()));
                    }
                }
                else if(extensionList.contains(extension.toLowerCase(Locale.ROOT))) {
                    Map<String, String> meta = ImageMetaDataReader.readMeta(fileset);
                    for(String fld : meta.keySet()) {
                        // A field listed in matchTable is stored under each target name it maps to
                        // and not under its own, e.g. X mapped to [A, B] stores the value as A and
                        // as B.
                        if(matchTable.containsKey(fld)) {
                            for(String targetField : matchTable.get(fld)) {
                                metaData.put(targetField, meta.get(fld));
                            }
                        }
                        else {
                            metaData.put(fld, meta.get(fld));
                        }
                    }
                }
                // Defaults are applied after each metadata file and only fill fields that are
                // still missing. A later file may still overwrite such a default.
                for(String fld : defaultValue.keySet()) {
                    if(!metaData.containsKey(fld)) {
                        String value = defaultValue.get(fld);
                        // A default of the form ${expr} is evaluated by readMetaDataFromJs with
                        // the text between the braces, e.g. ${abc} passes abc together with the
                        // file name without extension.
                        if(value.startsWith("${") && value.endsWith("}")) {
                            value = readMetaDataFromJs(value.substring(2, value.length() -1), FileUtil.getFileNameWithoutExtension(fileset.getName()));
                        }
                        metaData.put(fld, value);
                    }
                }
            }
        }
        catch(Exception ex) {
            // Every failure, including the two above, reaches the caller as one RuntimeException
            // that keeps the cause.
            throw new RuntimeException("读取元数据失败！" + ex.getMessage(), ex);
        }
    }

    private double[] getCoordinate(double[] geoTransform, int pixel, int line) {
        double[] coord = new double[2];
        coord[0] = geoTransform[0] + pixel * geoTransform[1] + line * geoTransform[2];
        coord[1] = geoTransform[3] + pixel * geoTransform[4] + line * geoTransform[5];
        return coord;
    }

    @Override
    protected String createSnapshotFile(DmFileData fileData) {

        List<FileDataUnit> lstFile = fileData.getFiles();
        FileDataUnit sFileData = ListUtil.find(lstFile, x -> x.getProperties() != null && x.getProperties().contains("Snapshot"));
        // Without a snapshot file only geo mosaic datasets go on, so other datasets create no
        // temporary folder.
        if (sFileData == null && !this.isGeoMosaicImageDataset)
        {
            return null;
        }

        // Each call gets its own folder, named by a UUID with dashes removed, under the snapshot
        // unzip directory. The folder is kept in tifTempDir for later steps.
        String guid = UUID.randomUUID().toString().replace("-", "");
        String snapshotDir = MetaPluginManager.getSnapshotUnZipDir().toString();
        tifTempDir = Paths.get(snapshotDir, guid).toString();
        FileUtil.mkdirs(tifTempDir);

        // Geo mosaic datasets without a snapshot file return whatever snapshotFile holds after
        // createSnapshotFileByRasterFile.
        if(sFileData == null && this.isGeoMosaicImageDataset) {
            createSnapshotFileByRasterFile(tifTempDir);
            return snapshotFile;
        }

        if (sFileData == null)
            return null;

        IFileStorage tempFileStorage = null;
        // Unlike readMetaData, this prefix test does not also check that the file exists in the
        // storage.
        if(sFileData.getFileSourceLocation().replace("\\", "/").startsWith(fileStorage.getStorageUrl().replace("\\","/"))) {
            tempFileStorage = fileStorage;
        }
        else {
            File tempFile = new File(sFileData.getFileSourceLocation());
            tempFileStorage = new DirectoryFileStorage(tempFile.getParent(), null, null);
        }
        IFileset snapshot = tempFileStorage.getFile(sFileData.getFileSourceLocation());
        // The copy keeps the snapshot's name inside the temporary folder, and snapshotFile points
        // at the copy.
        File tempSnapshotFile = new File(tifTempDir, snapshot.getName());
        FileUtil.copyFile(snapshot.openFileStream(), tempSnapshotFile.getPath());
        snapshotFile = tempSnapshotFile.getAbsolutePath();
        String ext = FileUtil.getExtension(snapshot.getName());
        // jpg, png and tif each look for their world file (jgw, pgw, tfw) beside the snapshot and
        // copy it next to the copy under its own name, e.g. quick.jpg looks for quick.jgw.
        boolean transformFileExist = false;
        if (ext.equalsIgnoreCase(".jpg"))
        {
            IFileset jgwFile = tempFileStorage.getFile(FileUtil.changeExtension(snapshot.getFullPath(), "jgw"));
            if (jgwFile != null)
            {
                FileUtil.copyFile(jgwFile.openFileStream(), new File(tifTempDir, jgwFile.getName()).getPath());
                transformFileExist = true;
            }
        }
        else if (ext.equalsIgnoreCase(".png"))
        {
            IFileset pgwFile = tempFileStorage.getFile(FileUtil.changeExtension(snapshot.getFullPath(), "pgw"));
            if (pgwFile != null)
            {
                FileUtil.copyFile(pgwFile.openFileStream(), new File(tifTempDir, pgwFile.getName()).getPath());
                transformFileExist = true;
            }
        }
        else if(ext.equalsIgnoreCase(".tif")) {
            IFileset tfwFile = tempFileStorage.getFile(FileUtil.changeExtension(snapshot.getFullPath(), "tfw"));
            if (tfwFile != null) {
                FileUtil.copyFile(tfwFile.openFileStream(), new File(tifTempDir, tfwFile.getName()).getPath());
                transformFileExist = true;
            }
        }

        // When no world file was copied, including for any other extension,
        // createSnapshotFileBySourceImage receives the copied snapshot's path.
        if(!transformFileExist) {
            createSnapshotFileBySourceImage(this.snapshotFile);
        }

        return this.snapshotFile;
    }
}
