/*
 * Exercises the satellite management endpoints, reusing the ISS element lines of the orbit test.
 * One test takes a satellite through add, refusal of a duplicate and of a missing orbit, edit,
 * filtered listing, export, delete and import. Another adds a requirement, finds and updates it,
 * exports it as a zipped shapefile read back through the GIS workspace, and deletes it. A third
 * reprojects a point both ways and exports a point shapefile to the configured output path. The
 * last inserts snapshot rows with JDBC and queries a satellite's archived images in a time window.
 */
package com.garralin.imagedb.api.action.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.action.apply.SatelliteOrbitPredictionControllerTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The satellite registry, acquisition requirements, the geometry tools and the
 * archived images of a satellite in a time window.
 */
class ImgSatelliteControllerTest extends ImageDbTestBase {
    /**
     * A base-36 nanosecond stamp keeps names, aliases and data ids of one run distinct in the
     * shared tables.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The map is mutable because tests remove line2 and put id and resolution before posting
     * again. The alias "A"+uid is also the f_satellite value that row() writes, so images can be
     * tied to this satellite.
     */
    private Map<String, Object> satellite(String name) {
        return new HashMap<>(Map.of("name", name, "alias", "A" + uid, "norad_number", "N" + uid, "type", "光学", "resolution", "2", "country", "中国",
                "cloth_width", 60, "line1", SatelliteOrbitPredictionControllerTest.LINE1, "line2", SatelliteOrbitPredictionControllerTest.LINE2));
    }

    /**
     * Sends JSON with the admin header and keeps the whole response, including msg, so refusals
     * can be checked.
     */
    private JSONObject postAs(String url, Object body) throws Exception {
        return call(post(url).header("Satoken", "token-admin").contentType(MediaType.APPLICATION_JSON).content(JSONObject.toJSONString(body)));
    }

    @Test
    void aSatelliteIsAddedEditedListedExportedAndImportedBackButNotTwiceOrWithoutOrbit() throws Exception {
        Map<String, Object> added = satellite("卫星" + uid);
        String id = (String) postJson("/satellite/manage/add/edit", added);
        // Posting the same map again, still without an id, is an add with a name that already
        // exists, and it is refused.
        assertEquals("卫星名称已存在", postAs("/satellite/manage/add/edit", added).getString("msg"));
        Map<String, Object> noOrbit = satellite("无轨道" + uid);
        noOrbit.remove("line2");
        assertEquals("轨道数据不能为空", postAs("/satellite/manage/add/edit", noOrbit).getString("msg"));

        // With the id set, the same endpoint edits the row and answers the same id.
        added.put("id", id);
        added.put("resolution", "0.8");
        assertEquals(id, postJson("/satellite/manage/add/edit", added));
        // The keyword uid and the resolutions 0.8 or 1 together match only the edited satellite,
        // whose resolution is now 0.8.
        JSONArray listed = (JSONArray) getOk("/satellite/manage/list?keyword=" + uid + "&resolutions=0.8,1&is_initial_load=0");
        assertEquals(1, listed.size());
        assertEquals("0.8", listed.getJSONObject(0).getString("resolution"));

        // Export writes the satellite's JSON straight into the response bytes, so those bytes are
        // parsed directly as UTF-8.
        byte[] exported = mvc.perform(get("/satellite/manage/export").param("id", id)).andReturn().getResponse().getContentAsByteArray();
        assertEquals("卫星" + uid, JSONObject.parseObject(new String(exported, StandardCharsets.UTF_8)).getString("name"));
        // The satellite is deleted before the import, so after the import the name has only the
        // imported row.
        mvc.perform(delete("/satellite/manage/delete").param("id", id));
        JSONObject imported = call(multipart("/satellite/manage/import").file(new MockMultipartFile("file", "s.json", "application/json", exported)));
        String newId = imported.getString("body");
        // A different id shows that the import creates a new row instead of restoring the old one.
        assertNotEquals(id, newId);
        JSONArray again = (JSONArray) getOk("/satellite/manage/list?keyword=" + uid);
        assertEquals(List.of(newId), again.stream().map(s -> ((JSONObject) s).getString("id")).toList());
        assertEquals(SatelliteOrbitPredictionControllerTest.LINE1, again.getJSONObject(0).getString("line1"));
    }

    @Test
    void aRequirementIsAddedQueriedExportedAsShapefileAndDeleted() throws Exception {
        String wkt = "POLYGON ((116 39.5, 116.5 39.5, 116.5 40, 116 40, 116 39.5))";
        Map<String, Object> requirement = Map.of("satelliteId", "s" + uid, "satelliteName", "卫星" + uid, "enterTime", "2030-01-01 10:00:00",
                "exitTime", "2030-01-01 10:05:00", "xzqhmc", "北京市", "coverage", "50%", "geometry", wkt);
        // The add endpoint takes a list of requirements and answers how many it stored, here 1.
        JSONObject added = postAs("/satellite/manage/requirement/add", List.of(requirement));
        assertEquals(1, added.getIntValue("body"), added.toString());

        // The table is shared by all runs, so a page of 1000 rows is fetched and this run's
        // requirement is picked out by its unique satellite name.
        JSONObject page = call(get("/satellite/manage/requirement/query").header("Satoken", "token-admin").param("pageIndex", "0").param("rows", "1000"));
        JSONObject mine = (JSONObject) page.getJSONObject("body").getJSONArray("data").stream()
                .filter(f -> ("卫星" + uid).equals(((JSONObject) f).getJSONObject("attributes").getString("f_satellite_name"))).findFirst().orElseThrow();
        // A new requirement starts in this planning status; the update below moves it to the
        // collected status that the shapefile must carry.
        assertEquals("可行性分析中", mine.getJSONObject("attributes").getString("f_planning_status"));
        String objectId = mine.getString("objectId");
        JSONObject ids = call(get("/satellite/manage/requirement/query/ids").header("Satoken", "token-admin"));
        assertTrue(ids.getList("body", String.class).contains(objectId), ids.toString());
        assertEquals(1, postAs("/satellite/manage/requirement/update", List.of(Map.of("objectId", objectId, "planningStatus", "已采集"))).getIntValue("body"));

        byte[] zip = mvc.perform(post("/satellite/manage/requirement/export").header("Satoken", "token-admin").contentType(MediaType.APPLICATION_JSON)
                .content(JSONObject.toJSONString(Map.of("ids", List.of(objectId))))).andReturn().getResponse().getContentAsByteArray();
        Path dir = Files.createTempDirectory("requirement");
        String shp = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Every entry is written to one temp directory under its bare file name, so the .shp
            // and its sidecar files sit together. The base name of the .shp entry is the feature
            // class name.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path file = dir.resolve(Path.of(e.getName()).getFileName().toString());
                Files.copy(in, file);
                if (e.getName().endsWith(".shp")) shp = file.getFileName().toString().replace(".shp", "");
            }
        }
        IFeature feature = firstFeature(dir, shp);
        // the same square (a shapefile ring runs clockwise)
        assertTrue(feature.getGeometry().difference(GeometryFunc.createGeometry(wkt)).isEmpty() && feature.getGeometry().getArea() == 0.25, feature.getGeometry().toWkt());
        // The export writes the status under the shortened field name f_plannin.
        assertEquals("已采集", feature.getValue("f_plannin"));

        assertEquals(1L, postAs("/satellite/manage/requirement/delete", Map.of("ids", List.of(objectId))).getLongValue("body"));
    }

    /**
     * Opens the directory as a local file geodatabase and reads the first feature of the named
     * class. The finally block releases the cursor and closes the workspace even when reading
     * throws.
     */
    private static IFeature firstFeature(Path dir, String name) {
        IFeatureWorkspace workspace = WorkspaceUtil.createLocalFileGeodatabase(dir.toString());
        IFeatureCursor cursor = workspace.openFeatureClass(name).searchFeature(null);
        try {
            return cursor.nextFeature();
        } finally {
            cursor.release();
            workspace.close();
        }
    }

    @Test
    void aWktIsReprojectedThereAndBackAndExportedAsShapefile() throws Exception {
        // The expected values come from the Web Mercator formulas with R = 6378137 m. x = R·λ =
        // 6378137 × 2.0245819 ≈ 12913060.93 for λ = 116°. y = R·ln(tan(45° + φ/2)) = 6378137 ×
        // ln(tan 65°) ≈ 4865942.28 for φ = 40°.
        String mercator = (String) postJson("/satellite/manage/coordinate/transformation", Map.of("srcSrid", 4326, "dstSrid", 3857, "geometry", "POINT (116 40)"));
        double[] xy = xy(mercator);
        assertEquals(12913060.93, xy[0], 0.01);
        assertEquals(4865942.28, xy[1], 0.01);
        // The reverse transformation must return the original point to within 1e-7 degrees.
        double[] back = xy((String) postJson("/satellite/manage/coordinate/transformation", Map.of("srcSrid", 3857, "dstSrid", 4326, "geometry", mercator)));
        assertEquals(116, back[0], 1e-7);
        assertEquals(40, back[1], 1e-7);

        // The answer is a temp id, which names a folder under the output path that holds a feature
        // class called by outputName, here "pts".
        String tempId = (String) postJson("/satellite/manage/geometry/export", Map.of("outputName", "pts", "srcSrid", 4326, "targetSrid", 3857, "featureType", 0,
                "fieldNameList", List.of("station_name"), "features", List.of(Map.of("properties", Map.of("station_name", "北京"), "geometry", "POINT (116 40)"))));
        IFeature feature = firstFeature(OutputPathConfig.getOutputPath().resolve(tempId), "pts");
        assertEquals(12913060.93, xy(feature.getGeometry().toWkt())[0], 0.01);
        // "station_na" is station_name cut to ten characters, the dBASE limit for field names.
        assertEquals("北京", feature.getValue("station_na"));
    }

    /**
     * Keeps only digits, dots, spaces and minus signs, so "POINT (116 40)" becomes "116 40", which
     * splits into x and y. The input must be a 2D point in plain decimal notation.
     */
    private static double[] xy(String pointWkt) {
        String[] parts = pointWkt.replaceAll("[^0-9. -]", "").trim().split("\\s+");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    @Test
    void theImagesOfASatelliteInATimeWindowAreThoseArchived() throws Exception {
        String id = (String) postJson("/satellite/manage/add/edit", satellite("影像卫星" + uid));
        // Rows a and b fall in the 2030 window and row c in 2031 falls outside it, so only the ids
        // ending in a and b are expected back.
        row("a", "2030-01-05");
        row("b", "2030-06-05");
        row("c", "2031-01-05");
        JSONArray result = (JSONArray) postJson("/satellite/manage/image/data/query", Map.of("satelliteArray",
                List.of(Map.of("satelliteId", id, "startTime", "2030-01-01 00:00:00", "endTime", "2030-12-31 00:00:00"))));
        assertEquals(1, result.size());
        assertEquals(id, result.getJSONObject(0).getString("satelliteId"));
        assertEquals(List.of(uid + "a", uid + "b"), result.getJSONObject(0).getJSONArray("dataList").stream()
                .map(d -> ((JSONObject) d).getString("dataId")).sorted().toList());
    }

    /**
     * Each row names its satellite only by the alias "A"+uid, with one fixed polygon. The query
     * still finds them by the registered satellite's id, so the match goes through that alias.
     */
    private void row(String name, String time) {
        jdbcTemplate.update("insert into gwmd_tbimg_businesssnapshot_cat (f_dataid, f_dataname, f_satellite, f_sensor, f_cloud, f_product_time, "
                + "f_datasize, f_image_dataset_id, f_image_type, category, shape) values (?, ?, ?, 'PMS1', 1, ?::timestamp, 2048, 'x', 11, 1, "
                + "ST_GeomFromText('POLYGON((116 39.5,116.5 39.5,116.5 40,116 40,116 39.5))', 4490))", uid + name, uid + name, "A" + uid, time);
    }
}
