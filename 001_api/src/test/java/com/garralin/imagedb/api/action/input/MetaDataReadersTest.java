/*
 * Creates each GF and ZY metadata reader through MetaPluginManager from a field mapping, then runs
 * it on a tar.gz delivery built in a temp folder. The test checks the mapped fields, a
 * default-value expression and the georeferenced quick view with its .jgw world file. The common
 * text reader is then checked the same way on a key-value text package, read through a
 * DirectoryFileStorage.
 */
package com.garralin.imagedb.api.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;
import com.garralin.imagedb.api.ImportPackages;
import com.garralin.imagedb.input.dto.meta.ImageMetaPluginDTO;
import com.garralin.imagedb.input.dto.meta.MetaFieldMappingDTO;
import com.garralin.imagedb.input.plugin.meta.CommonMetaDataPlugin;
import com.garralin.imagedb.input.plugin.meta.IImageMetaDataPlugin;
import com.garralin.imagedb.input.plugin.meta.MetaPluginManager;
import com.garralin.imagedb.input.plugin.meta.gf.GF1OriginData;
import com.garralin.imagedb.input.plugin.meta.gf.GF7OriginData;
import com.garralin.imagedb.input.plugin.meta.zy.ZY1EOriginData;
import com.garralin.imagedb.input.plugin.meta.zy.ZY1FOriginData;
import com.garralin.imagedb.input.plugin.meta.zy.ZY301AOriginData;
import com.garralin.imagedb.input.plugin.meta.zy.ZY3FOriginData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each metadata reader on a delivery made here, created by MetaPluginManager as the import
 * plug-ins do: the mapped metadata is read and the quick view is georeferenced.
 */
class MetaDataReadersTest extends ImageDbTestBase {

    /**
     * Builds a file-data record with one main file unit at the given path. The properties are the
     * unit's tags, such as "CKMetaFile" for the text file.
     */
    private static DmFileData fileData(String name, Path main, String... properties) {
        FileDataUnit unit = new FileDataUnit();
        unit.setMainFile(true);
        unit.setFileSourceLocation(main.toString());
        unit.setProperties(List.of(properties));
        DmFileData fileData = new DmFileData();
        fileData.setDataName(name);
        fileData.setFiles(new ArrayList<>(List.of(unit)));
        return fileData;
    }

    private static IImageMetaDataPlugin reader(Class<?> readerClass) throws Exception {
        // The shared GF1 mapping is parsed with the fastjson 1 API into a mutable list, so an
        // extra mapping can be added.
        List<MetaFieldMappingDTO> mapping = com.alibaba.fastjson.JSONArray.parseArray(ImageLibrary.GF1_MAPPING, MetaFieldMappingDTO.class);
        MetaFieldMappingDTO sensor = new MetaFieldMappingDTO();
        sensor.setTargetField("f_sensor");
        // The default expression takes the first three characters of the file name:
        // GF1OriginData_0001 gives "GF1", ZY1EOriginData_0001 gives "ZY1", and TXT_0001 gives
        // "TXT".
        sensor.setDefaultValue("${fileName.substring(0, 3)}");
        mapping.add(sensor);
        ImageMetaPluginDTO dto = new ImageMetaPluginDTO();
        dto.setPluginClassname(readerClass.getName());
        dto.setFieldMapping(mapping);
        return MetaPluginManager.createImageMetaDataPlugin(dto);
    }

    @Test
    void everyReaderReadsItsDelivery() throws Exception {
        Path dir = Files.createTempDirectory("readers");
        for (Class<?> readerClass : List.of(GF1OriginData.class, GF7OriginData.class, ZY1EOriginData.class,
                ZY1FOriginData.class, ZY301AOriginData.class, ZY3FOriginData.class)) {
            String name = readerClass.getSimpleName() + "_0001";
            // ZY1F deliveries are built with a .meta.xml metadata file, and ZY301A with a _pre.jpg
            // quick view. Every other reader gets .xml and .jpg.
            String xmlSuffix = readerClass == ZY1FOriginData.class ? ".meta.xml" : ".xml";
            String jpgSuffix = readerClass == ZY301AOriginData.class ? "_pre.jpg" : ".jpg";
            Path tarGz = ImportPackages.tarGz(dir, name, xmlSuffix, jpgSuffix, ImportPackages.gf1Xml("S" + readerClass.getSimpleName(), "3"));
            IImageMetaDataPlugin reader = reader(readerClass);
            DmFileData fileData = fileData(name, tarGz);

            // No storage is passed for the tar.gz readers. The common reader below gets a
            // DirectoryFileStorage for its folder.
            Map<String, Object> meta = reader.readMetaData(fileData, null);
            assertEquals("S" + readerClass.getSimpleName(), meta.get("f_satellite"), readerClass.getName());
            assertEquals("116", meta.get("图像左上角经度"), readerClass.getName());
            assertEquals(readerClass.getSimpleName().substring(0, 3), meta.get("f_sensor"), readerClass.getName());
            // Arguments are the file data, no storage, false and SRID 4490. The returned path must
            // be a file on disk.
            String snapshot = reader.createSnapshotFile(fileData, null, false, 4490);
            assertTrue(snapshot != null, readerClass.getName());
            assertTrue(new File(snapshot).isFile(), readerClass.getName());
            // The world file has the same name as the quick view with a jgw extension, which shows
            // the quick view was georeferenced.
            assertTrue(new File(FileUtil.changeExtension(snapshot, "jgw")).isFile(), readerClass.getName());
        }

        // Each line is a key, a space and a value. The reader exposes each key as it appears in
        // the file.
        ImportPackages.textPackage(dir, "TXT_0001", "卫星名称 ZY3\n云量 5\n图像左上角经度 117\n");
        IImageMetaDataPlugin common = reader(CommonMetaDataPlugin.class);
        // The main file is the package's .txt, tagged CKMetaFile.
        Map<String, Object> meta = common.readMetaData(fileData("TXT_0001", dir.resolve("TXT_0001.txt"), "CKMetaFile"),
                new DirectoryFileStorage(dir.toString(), null, null));
        assertEquals("ZY3", meta.get("卫星名称"));
        assertEquals("5", meta.get("云量"));
        assertEquals("TXT", meta.get("f_sensor"));
    }
}
