/*
 * Sets up a type-11 model and dataset and two GF1 snapshot rows for each test at a spot that
 * changes from run to run, then posts coverage requests and reads back the answers and exported
 * workbooks. Expected areas come from PostGIS geography areas of the same boxes, with a 0.5%
 * tolerance. The hot-district test splits the region into a west half, covered wholly by image a,
 * and an east half, covered only by b from 0.01 to 0.015.
 */
package com.garralin.imagedb.api.action.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Coverage of a region by two overlapping GF1 images, its Excel export, and the analysis
 * per hot district. The region is a box of 0.02° x 0.01° at a place of this run; image a covers
 * its west half, image b the band from 1/4 to 3/4 of its width, so together 3/4 of it.
 */
class ImageCoverageAnalyseTest extends ImageDbTestBase {
    /**
     * A satellite filter of the form the endpoints take: a list of entries with a name.
     */
    private static final List<Map<String, String>> GF1 = List.of(Map.of("name", "GF1"));
    private final String uid = Long.toString(System.nanoTime(), 36);
    /**
     * Offsets the region from 75 E, 30 N by (nanoTime mod 100000)/10000 and (nanoTime mod
     * 7919)/1000 degrees. Rows left in the shared snapshot table by earlier runs therefore seldom
     * fall inside it.
     */
    private final double x = 75 + (System.nanoTime() % 100000) / 10000.0;
    private final double y = 30 + (System.nanoTime() % 7919) / 1000.0;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void twoOverlappingImages() throws Exception {
        String group = (String) postJson("/datum/type/group", Map.of("name", "覆盖组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "覆盖模型" + uid, "imageType", 11, "fileModelIdArray", List.of("1")));
        postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "c" + uid, "datumTypeModelId", model));
        // Image a spans x offsets 0 to 0.01 and b spans 0.005 to 0.015. Both lie inside the region
        // box(0, 0.02), so their union is 0 to 0.015.
        for (String[] image : new String[][]{{"a", box(0, 0.01)}, {"b", box(0.005, 0.015)}}) {
            jdbcTemplate.update("insert into gwmd_tbimg_businesssnapshot_cat (f_dataid, f_dataname, f_satellite, f_sensor, f_product_time, f_datasize, "
                    + "f_image_dataset_id, f_image_type, category, shape) values (?, ?, 'GF1', 'PMS1', '2030-05-01'::timestamp, 1024, 'x', 11, 1, "
                    + "ST_GeomFromText(?, 4490))", uid + image[0], uid + image[0], image[1]);
        }
    }

    /**
     * from and to are x offsets; the height is always 0.01° and the ring closes on its first
     * corner. For x=80, y=35, box(0, 0.01) gives POLYGON((80.0 35.0,80.01 35.0,80.01 35.01,80.0
     * 35.01,80.0 35.0)).
     */
    private String box(double from, double to) {
        return String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", x + from, y, x + to, y, x + to, y + 0.01, x + from, y + 0.01, x + from, y);
    }

    private double km2(String wkt) {
        // The cast to geography measures square metres on the ellipsoid, and dividing by 10^6
        // gives km². At 35 N, a 0.01° square is about 1.109 km × 0.912 km ≈ 1.01 km².
        return jdbcTemplate.queryForObject("select ST_Area(ST_GeomFromText(?, 4490)::geography) / 1000000", Double.class, wkt);
    }

    @Test
    void twoOverlappingImagesCoverThreeQuartersAndTheExcelHoldsTheSameNumbers() throws Exception {
        JSONObject result = (JSONObject) postJson("/browse/query/image/coverage/analyse", Map.of("imageType", 11, "satelliteArray", GF1, "geometry", box(0, 0.02)));
        assertEquals(2, result.getIntValue("count"));
        // The union width is 0.015 of the region's 0.02, and 0.015 / 0.02 = 75%.
        assertEquals(75.0, result.getDoubleValue("coveragePercent"));
        double covered = km2(box(0, 0.015));
        // The deduplicated covered area is the union of both images, which is the same area as
        // box(0, 0.015).
        assertEquals(covered, result.getDoubleValue("intersectionArea"), covered * 0.005);
        // each image adds its own clip: 1/2 + 1/2 of the region
        assertEquals(km2(box(0, 0.02)), result.getDoubleValue("intersectionAreaSum"), covered * 0.005);

        byte[] xlsx = mvc.perform(post("/browse/query/image/coverage/analyse/export/excel").contentType(MediaType.APPLICATION_JSON)
                .content(result.toJSONString())).andReturn().getResponse().getContentAsByteArray();
        // Row 0 holds the titles, so row 1 is the overall line. Reading the cells through toString
        // and parsing them accepts both numeric and text cells.
        Row root = WorkbookFactory.create(new ByteArrayInputStream(xlsx)).getSheetAt(0).getRow(1);
        assertEquals("总体覆盖", root.getCell(0).getStringCellValue());
        assertEquals(result.getDoubleValue("intersectionArea"), Double.parseDouble(root.getCell(2).toString()), 1e-9);
        assertEquals(75.0, Double.parseDouble(root.getCell(3).toString()));

        // products classified DOM/2M are split into satellite DOM and sensor 2M and counted
        jdbcTemplate.update("insert into gwmd_tbimg_businesssnapshot_cat (f_dataid, f_dataname, f_satellite, f_datasize, f_image_dataset_id, f_image_type, "
                + "category, shape) values (?, ?, 'DOM_2M', 1024, 'x', 21, 1, ST_GeomFromText(?, 4490))", uid + "p", uid + "p", box(0, 0.01));
        // Only the new type-21 row with satellite DOM_2M lies in the region and matches, so the
        // count is 1.
        assertEquals(1, ((JSONObject) postJson("/browse/query/image/coverage/analyse", Map.of("imageType", 21, "satelliteArray",
                List.of(Map.of("name", "DOM_2M")), "geometry", box(0, 0.02)))).getIntValue("count"));

        // A request with no geometry is refused with a message and not analysed.
        assertEquals("请指定查询范围！", call(post("/browse/query/image/coverage/analyse").contentType(MediaType.APPLICATION_JSON)
                .content("{\"imageType\":11,\"satelliteArray\":[{\"name\":\"GF1\"}]}")).getString("msg"));
    }

    @Test
    void eachHotDistrictGetsItsOwnCoveredAreaAndRate() throws Exception {
        // The returning clause hands back each new district's objectid, and the request passes
        // those ids.
        Integer west = jdbcTemplate.queryForObject("insert into tbdm_districthot (f_name, shape) values (?, ST_GeomFromText(?, 4490)) returning objectid",
                Integer.class, "西" + uid, box(0, 0.01));
        Integer east = jdbcTemplate.queryForObject("insert into tbdm_districthot (f_name, shape) values (?, ST_GeomFromText(?, 4490)) returning objectid",
                Integer.class, "东" + uid, box(0.01, 0.02));
        JSONObject result = (JSONObject) postJson("/browse/hot/coverage/analyse", Map.of("imageType", 11, "satelliteArray", GF1, "hotDistrictIdArray", List.of(west, east)));
        assertEquals(75.0, result.getDoubleValue("coveragePercent"));
        Map<String, Double> stats = new java.util.HashMap<>();
        // Each statName joins a district name with a stat title, so each district's rate and area
        // can be looked up by its unique name.
        result.getJSONArray("extendResults").forEach(item -> stats.put(((JSONObject) item).getString("statName"), ((JSONObject) item).getDouble("statValue")));
        assertEquals(100.0, stats.get("西" + uid + "覆盖率（%）"));
        assertEquals(50.0, stats.get("东" + uid + "覆盖率（%）"));
        // East's deduplicated area is only b's part inside it, offsets 0.01 to 0.015, which is
        // half of east's 0.01 width and gives its 50%.
        assertEquals(km2(box(0.01, 0.015)), stats.get("东" + uid + "去重覆盖面积（km2）"), km2(box(0, 0.01)) * 0.005);

        // every value of a row stands under its title
        byte[] xlsx = mvc.perform(post("/browse/hot/coverage/analyse/export/excel").contentType(MediaType.APPLICATION_JSON)
                .content(result.toJSONString())).andReturn().getResponse().getContentAsByteArray();
        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(xlsx)).getSheetAt(0);
        Map<String, String> root = new java.util.HashMap<>();
        // Pairs each title cell with the row-1 cell in the same column, so the check holds
        // whatever column order the export uses.
        sheet.getRow(0).forEach(title -> root.put(title.toString(), sheet.getRow(1).getCell(title.getColumnIndex()).toString()));
        // "2.0" is the scene count of the two GF1 images; the per-district rates match the answer
        // above.
        assertEquals(List.of("75.0", "2.0", "100.0", "50.0"), List.of(root.get("覆盖率（%）"), root.get("景数（景）"), root.get("西" + uid + "覆盖率（%）"),
                root.get("东" + uid + "覆盖率（%）")));
    }
}
