/*
 * Imports sample deliveries built on the local data source with an import schema, then checks the
 * dataset tables, the shared tb_sample_data table and the downloaded zip. importWith creates a
 * model, dataset and schema for a given image type and plug-in, starts a task on a folder and
 * waits for it. The helpers write the files a delivery points to: GeoTIFFs, plain TIFFs,
 * shapefiles and XML. Afterwards, downloaded fetches a sample through the check-then-download
 * endpoints and lists the zip entry names. The uid suffix keeps table, file and scheme names apart
 * between runs.
 */
package com.garralin.imagedb.api.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;

import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.entity.ImpTaskData;
import com.garralin.webstore.input.service.ImpTaskService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Image samples (XML, images, label and range shapefiles) and tile samples (XML,
 * TIF tiles turned into JPGs, a CSV mask) imported through an import schema into their sample
 * dataset and the sample table tb_sample_data; a downloaded sample carries its files.
 */
class ImageSampleImportTest extends ImageDbTestBase {
    /**
     * Range block shared by every ImgInfo and TileInfo. Its four points span 116..117 E and 39..40
     * N in EPSG:4490, the same extent geoTiff gives its rasters.
     */
    private static final String RANGE = "<GeometryInfo><ValidRange><GeoPoint X=\"116\" Y=\"40\"/><GeoPoint X=\"117\" Y=\"40\"/>"
            + "<GeoPoint X=\"117\" Y=\"39\"/><GeoPoint X=\"116\" Y=\"39\"/></ValidRange><Projection>EPSG:4490</Projection></GeometryInfo>";

    /**
     * A new test instance is created for each test method, so each test gets its own base-36
     * suffix for folders, tables and the sample scheme name.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ImpTaskService impTaskService;
    @Autowired
    private DataSourceManager dataSourceManager;
    @Autowired
    private FileStorageService fileStorageService;

    @Test
    void imageSamplesGoToTheSampleDatasetItsSubsetsAndTheSampleTable() throws Exception {
        // The delivery folder sits under the "local" data source root, so the image paths the XML
        // refers to resolve there.
        Path dir = Paths.get(dataSourceManager.getDataSourceDetail("local").getUrl(), "sample-" + uid);
        Files.createDirectories(dir);
        geoTiff(dir.resolve("new.tif"));
        geoTiff(dir.resolve("old.tif"));
        IFeatureWorkspace shapes = fileStorageService.openFileLayerWorkspace(dir.toString());
        // The label shapefile carries a ClassID attribute of "1". The range shapefile has only
        // geometry, so null skips the extra field.
        shapefile(shapes, "label", "POLYGON((116.2 39.8,116.4 39.8,116.4 39.6,116.2 39.8))", "ClassID", "1");
        shapefile(shapes, "range", "POLYGON((116.1 39.9,116.9 39.9,116.9 39.1,116.1 39.9))", null, null);
        // Closing the workspace before the task runs leaves both shapefiles complete on disk.
        shapes.close();
        // Placeholders are filled in this order: image type, image name, image time, image path.
        String imgInfo = "<ImgInfo type=\"%s\"><BaseInfo><ImageName>%s</ImageName><BandNum>3</BandNum><BandBits>8</BandBits>"
                + "<SatelliteName>GF2</SatelliteName><SensorType>PMS</SensorType><ImageTime>%s</ImageTime><PixelSize>0.8</PixelSize></BaseInfo>"
                + "<ImageSource Value=\"DOM\"/>" + RANGE + "<Path>%s</Path></ImgInfo>";
        String labels = "<SampleLabel><ClassInfo><Class ClassID=\"1\"/><Class ClassID=\"2\"/></ClassInfo><Path>label.shp</Path></SampleLabel>"
                + "<SampleRegion><Path>range.shp</Path></SampleRegion>";
        // OK_ names two images, "new" and "old", that exist on disk, so it should import fully.
        write(dir.resolve("OK_" + uid + ".xml"), "<Sample><ImgInfos>" + String.format(imgInfo, "new", "N_" + uid, "2023-06-01 10:00:00", "new.tif")
                + String.format(imgInfo, "old", "O_" + uid, "2021-06-01 10:00:00", "old.tif") + "</ImgInfos>" + labels + "</Sample>");
        // BAD_ points at missing.tif, so only this item should fail. Its error message names the
        // image, M_<uid>.
        write(dir.resolve("BAD_" + uid + ".xml"), "<Sample><ImgInfos>" + String.format(imgInfo, "new", "M_" + uid, "2023-06-01 10:00:00", "missing.tif")
                + "</ImgInfos>" + labels + "</Sample>");
        String table = "s" + uid;
        // Image type 31 is used both as the model's image type and as its single file model id.
        Long taskId = importWith(31, table, "com.garralin.imagedb.input.plugin.ImageSampleImportPlugin", dir);

        Map<String, ImpTaskData> items = new HashMap<>();
        // Task items are keyed by data name, so each XML's outcome is checked separately.
        impTaskService.getTaskData(taskId).forEach(d -> items.put(d.getDataName(), d));
        assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), items.get("OK_" + uid).getStatus(), items.get("OK_" + uid).getErrorMsg());
        assertEquals(TaskStatusEnum.FinishedFailed.getValue(), items.get("BAD_" + uid).getStatus());
        assertTrue(items.get("BAD_" + uid).getErrorMsg().contains("未查找到影像：M_" + uid), items.get("BAD_" + uid).getErrorMsg());

        Map<String, Object> sample = jdbcTemplate.queryForMap("select * from tb_sample_data where f_dataname = ?", "OK_" + uid);
        Object dataId = sample.get("f_dataid");
        assertEquals("N_" + uid, sample.get("imagename"));
        assertEquals("O_" + uid, sample.get("oldimagename"));
        // "1,2," lists every ClassID in the XML's ClassInfo, each followed by a comma. The label
        // table, in contrast, holds the shapefile's attribute "1".
        assertEquals("1,2,", sample.get("classid"));
        // The scheme name comes from the schema's sampleScheme parameter set in importWith.
        assertEquals("方案" + uid, sample.get("samplescheme"));
        assertEquals(31, sample.get("f_image_type"));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from " + table + " where f_dataid = ? and imagename = ?", Integer.class, dataId, "N_" + uid));
        assertEquals("1", jdbcTemplate.queryForObject("select classid from " + table + "_label where f_dataid = ?", String.class, dataId));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from " + table + "_range where f_dataid = ?", Integer.class, dataId));
        // Ordering by imagetype puts "new" before "old", so the stored paths are checked in that
        // order.
        assertEquals(List.of(dir.resolve("new.tif").toString(), dir.resolve("old.tif").toString()), jdbcTemplate.queryForList(
                "select urihash from gwmd_" + table + "_img_cat where f_dataid = ? order by imagetype", String.class, dataId));
        List<String> entries = downloaded(dataId);
        // The zip holds the XML at the top level, each image under img/<type>/, and the shapefile
        // parts by name.
        assertTrue(entries.containsAll(List.of("OK_" + uid + ".xml", "img/new/new.tif", "img/old/old.tif", "label.shp", "label.dbf", "range.shp")), entries.toString());
    }

    @Test
    void tileSamplesGetTheirTilesAsJpgsAndTheCsvBoxesAsAMask() throws Exception {
        Path root = Paths.get(dataSourceManager.getDataSourceDetail("local").getUrl(), "tile-" + uid);
        String name = "T_" + uid;
        // x2, x1 and y1 each hold a 16x16 tile of the same name. y1 is greyscale, and the test
        // expects it to become a JPG like the RGB tiles.
        tif(Files.createDirectories(root.resolve("x2")).resolve(name + ".tif"), BufferedImage.TYPE_INT_RGB);
        tif(Files.createDirectories(root.resolve("x1")).resolve(name + ".tif"), BufferedImage.TYPE_INT_RGB);
        tif(Files.createDirectories(root.resolve("y1")).resolve(name + ".tif"), BufferedImage.TYPE_BYTE_GRAY);
        // One CSV row names the x2 tile and four numbers for a box. The mask checks below expect
        // pixel (5, 5) inside it and (12, 12) outside.
        write(Files.createDirectories(root.resolve("y")).resolve(name + ".csv"), "./x2/" + name + ".tif,2,2,8,8\n");
        // Placeholders are filled in this order: tile type, TileSize, tile path. The image block
        // and range are the same for both tiles.
        String tileInfo = "<TileInfo type=\"%s\"><TileBaseInfo><TileSize>%s</TileSize><BandNum>3</BandNum><BandBits>8</BandBits><Path>%s</Path></TileBaseInfo>"
                + "<ImgBaseInfo><ImageName>I_" + uid + "</ImageName><SatelliteName>GF2</SatelliteName><ImageTime>2023-06-01 10:00:00</ImageTime>"
                + "<ImageSource Value=\"DOM\"/></ImgBaseInfo>" + RANGE + "</TileInfo>";
        // The old tile has size 32 and the new one 16. The sample row keeps them as tilesize "16"
        // and oldtilesize "32".
        write(Files.createDirectories(root.resolve("xml")).resolve(name + ".xml"), "<TileSample><TileInfos>"
                + String.format(tileInfo, "old", "32", "x1/" + name + ".tif") + String.format(tileInfo, "new", "16", "x2/" + name + ".tif")
                + "</TileInfos><LabelInfo><Path>y/" + name + ".csv</Path></LabelInfo></TileSample>");
        String table = "t" + uid;
        // Image type 41 is used as both the model's image type and its file model id.
        Long taskId = importWith(41, table, "com.garralin.imagedb.input.plugin.ImageTileSampleImportPlugin", root);
        assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), impTaskService.getTask(taskId).getStatus());

        Map<String, Object> sample = jdbcTemplate.queryForMap("select * from tb_sample_data where f_dataname = ?", name);
        assertEquals("16", sample.get("tilesize"));
        assertEquals("32", sample.get("oldtilesize"));
        assertEquals(41, sample.get("f_image_type"));
        // Each tile's JPG is written next to its TIF and stored in the matching <folder>path
        // column. A width of 16 shows it keeps the tile's size.
        for (String tile : List.of("x1", "x2", "y1")) {
            String jpg = root.resolve(tile).resolve(name + ".jpg").toString();
            assertEquals(jpg, sample.get(tile + "path"));
            assertEquals(16, ImageIO.read(new File(jpg)).getWidth());
        }
        // No y2 folder was made, so its path column stays empty.
        assertNull(sample.get("y2path"));
        BufferedImage mask = ImageIO.read(root.resolve("y").resolve(name + ".jpg").toFile());
        // Only the low byte (blue) of each pixel is read. It is above 200 inside the CSV box and
        // below 50 outside it.
        assertTrue((mask.getRGB(5, 5) & 0xff) > 200);
        assertTrue((mask.getRGB(12, 12) & 0xff) < 50);
        assertEquals(sample.get("ypath"), jdbcTemplate.queryForObject("select ypath from " + table + " where f_dataid = ?", String.class, sample.get("f_dataid")));
        List<String> entries = downloaded(sample.get("f_dataid"));
        for (String file : List.of("xml/" + name + ".xml", "x1/" + name + ".tif", "x2/" + name + ".tif", "y1/" + name + ".tif", "y/" + name + ".csv")) {
            // Tile download entries keep the delivery root folder, tile-<uid>/, in front of each
            // relative path.
            assertTrue(entries.contains("tile-" + uid + "/" + file), entries.toString());
        }
    }

    /**
     * A fresh group, model, dataset and schema are built for each call. The schema name "样本"+table
     * is how the task endpoint finds the schema again.
     */
    private Long importWith(int imageType, String table, String plugin, Path dataPath) throws Exception {
        String group = (String) postJson("/datum/type/group", Map.of("name", "样本组" + table));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "样本模型" + table, "imageType", imageType,
                "fileModelIdArray", List.of(String.valueOf(imageType))));
        String datasetId = (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", table, "datumTypeModelId", model));
        postJson("/platform/import/schema", Map.of("name", "样本" + table, "pluginClassName", plugin, "paramValues",
                Map.of("datasetId", datasetId, "fileModelId", imageType, "sampleSceneType", "2", "sampleScheme", "方案" + uid)));
        // The task-create endpoint returns the id as a string, which is parsed here.
        Long taskId = Long.valueOf((String) postJson("/import/image/task/create", Map.of("schemaName", "样本" + table, "dataPath", dataPath.toString())));
        assertTrue(impTaskService.waitForTask(taskId, 60000));
        return taskId;
    }

    /**
     * The entry names of a sample's download (check, then download by its permit).
     */
    private List<String> downloaded(Object dataId) throws Exception {
        // Only one data id is sent, so the first element of the check result holds the permit for
        // it.
        JSONArray checks = (JSONArray) call(post("/browse/query/sample/download/check").param("dataIdArray", dataId.toString())).get("body");
        // The permit from the check step is what authorises the download request. The response
        // body is the zip itself.
        byte[] zip = mvc.perform(get("/browse/query/sample/download").param("permit", checks.getJSONObject(0).getString("permit")))
                .andReturn().getResponse().getContentAsByteArray();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Entries are read in zip order until getNextEntry returns null. Only names are
            // collected and contents are skipped.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        return entries;
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void tif(Path file, int type) throws Exception {
        // Every tile is 16x16. Only the diagonal is coloured, so the image is not blank.
        BufferedImage image = new BufferedImage(16, 16, type);
        for (int x = 0; x < 16; x++) {
            // In a TYPE_BYTE_GRAY image this colour is stored as a single grey value.
            image.setRGB(x, x, 0xc08040);
        }
        // Writing "tiff" relies on the TIFF writer built into ImageIO.
        ImageIO.write(image, "tiff", file.toFile());
    }

    /**
     * A GeoTIFF over 116..117 E, 39..40 N (CGCS2000).
     */
    private static void geoTiff(Path file) throws Exception {
        // A plain TIFF is written to a temp file first, because gdal.Translate needs an existing
        // source to copy before it can add a coordinate system.
        Path plain = Files.createTempFile("plain", ".tif");
        tif(plain, BufferedImage.TYPE_INT_RGB);
        Dataset source = gdal.Open(plain.toString(), gdalconstConstants.GA_ReadOnly);
        // The result is released at once so the GeoTIFF is closed before the import reads it.
        // -a_ullr 116 40 117 39 sets the upper-left and lower-right corners.
        gdal.Translate(file.toString(), source, new TranslateOptions(gdal.ParseCommandLine("-of GTiff -a_srs EPSG:4490 -a_ullr 116 40 117 39"))).delete();
        source.delete();
    }

    private static void shapefile(IFeatureWorkspace workspace, String name, String wkt, String field, String value) {
        Fields fields = new Fields();
        // The geometry field is a polygon field tagged with SRID 4490, matching the samples'
        // CGCS2000 range.
        fields.addField(new Field("shape", "shape", GeometryType.Polygon, 4490));
        if (field != null) {
            fields.addField(new Field(field, field, FieldType.String, 50));
        }
        // One feature class per call, named after the shapefile to create, with "shape" as its
        // geometry field.
        IFeatureClass fc = workspace.createFeatureClass(name, fields, FeatureType.Polygon, "shape", null);
        IFeatureCursor cursor = fc.insertFeature();
        IFeature feature = fc.createFeature();
        feature.setGeometry(GeometryFunc.createGeometry(wkt));
        if (field != null) {
            feature.setValue(field, value);
        }
        cursor.insertFeature(feature);
        // The insert cursor is released after the single feature goes in.
        cursor.release();
    }
}
