/*
 * Tests the statistics endpoints against rows written straight into the business snapshot catalog
 * with JDBC, so the counts are known exactly. Before each test, a dataset is created and rows left
 * in this run's years by an earlier run are deleted. Then four images are inserted: a and b of
 * this run's satellite in March of year, c of the same satellite in January of the next year, and
 * d of GF1 in March over a part of Beijing. The tests check inventory and distribution statistics
 * and their Excel export, the import calendar, and the coverage that the scheduled task computes
 * when called directly.
 */
package com.garralin.imagedb.api.action.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.apply.component.CoverageAnalyseStatisticSchedule;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Inventory statistics and their export, the import calendar, and the
 * daily coverage-rate computation read back through /statistic/coverage. The images of a run
 * lie in years of their own (2200 and later), so the calendar sees only them.
 */
class ImageStatisticControllerTest extends ImageDbTestBase {
    private final String uid = Long.toString(System.nanoTime(), 36);
    private final String satellite = "S" + uid;
    /**
     * Taking System.nanoTime() % 700 gives each run a year of its own, so rows from different runs
     * rarely share a year.
     */
    private final int year = 2200 + (int) (System.nanoTime() % 700);
    /**
     * Half a degree of longitude by 0.4 of latitude. d uses this shape, and the coverage test
     * measures how much of district 110000 it covers.
     */
    private static final String BEIJING_PART = "POLYGON((116 39.8,116.5 39.8,116.5 40.2,116 40.2,116 39.8))";

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private CoverageAnalyseStatisticSchedule schedule;

    @BeforeEach
    void imagesOfThisRun() throws Exception {
        String group = (String) postJson("/datum/type/group", Map.of("name", "统计组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "统计模型" + uid, "imageType", 11, "fileModelIdArray", List.of("1")));
        postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "s" + uid, "datumTypeModelId", model));
        // rows that an earlier run on the same database left in these years
        jdbcTemplate.update("delete from gwmd_tbimg_businesssnapshot_cat where extract(year from f_import_time) in (?, ?)", year, year + 1);
        // a, b and c share a small square far from Beijing, so only d adds to the district
        // coverage.
        row("a", satellite, year + "-03-02", "POLYGON((80 30,80.1 30,80.1 30.1,80 30.1,80 30))");
        row("b", satellite, year + "-03-15", "POLYGON((80 30,80.1 30,80.1 30.1,80 30.1,80 30))");
        row("c", satellite, (year + 1) + "-01-10", "POLYGON((80 30,80.1 30,80.1 30.1,80 30.1,80 30))");
        row("d", "GF1", year + "-03-15", BEIJING_PART);
    }

    /** Imported and taken on the same day. */
    private void row(String name, String sat, String day, String wkt) {
        // Import time equals product time, and the shape is in SRID 4490. Size, sensor, dataset
        // id, image type 11 and category 1 are the same for every row.
        jdbcTemplate.update("insert into gwmd_tbimg_businesssnapshot_cat (f_dataid, f_dataname, f_satellite, f_sensor, f_product_time, f_import_time, "
                + "f_datasize, f_image_dataset_id, f_image_type, category, shape) values (?, ?, ?, 'PMS1', ?::timestamp, ?::timestamp, 1024, 'x', 11, 1, "
                + "ST_GeomFromText(?, 4490))", uid + name, uid + name, sat, day, day, wkt);
    }

    @Test
    void inventoryCountsBySatelliteAndYearAndTheExportHoldsTheSameCounts() throws Exception {
        // For this satellite the result has one row per year: year with a and b, then year + 1
        // with c.
        JSONObject result = (JSONObject) postJson("/statistic/repertory", Map.of("imageType", 11, "statisticType", 6, "timeFilterType", 1,
                "satelliteNameArray", List.of(satellite)));
        JSONArray rows = result.getJSONArray("statResults");
        assertEquals(satellite + " " + year + " 2", line(rows.getJSONObject(0)));
        assertEquals(satellite + " " + (year + 1) + " 1", line(rows.getJSONObject(1)));
        assertTrue(((JSONArray) getOk("/statistic/satellite/names?statType=1&imageType=11")).contains(satellite));

        // The export takes the statistics answer back as its request body.
        byte[] xls = mvc.perform(post("/statistic/export").contentType(MediaType.APPLICATION_JSON).content(result.toJSONString()))
                .andReturn().getResponse().getContentAsByteArray();
        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(xls)).getSheetAt(0);
        assertEquals("数据类型", sheet.getRow(0).getCell(0).getStringCellValue());
        // Row 0 is the header; column 2 of the data rows holds the counts in the same order, 2
        // then 1.
        assertEquals(2.0, sheet.getRow(1).getCell(2).getNumericCellValue());
        assertEquals(1.0, sheet.getRow(2).getCell(2).getNumericCellValue());
    }

    @Test
    void distributionByMonthUnitAndSatelliteExportsMonthAndSatellite() throws Exception {
        // An approved order (status '2') of this satellite, approved in March of year with one
        // image, gives one distribution row.
        jdbcTemplate.update("insert into tbimg_order (f_id, f_number, f_apply_userunit, f_approvaltime, f_status) values (?, ?, '单位', ?::timestamp, '2')",
                uid, uid, year + "-03-20");
        jdbcTemplate.update("insert into tbimg_order_img (f_id, f_orderid, f_satellite, f_image_type, f_data_size, f_dataid) values (?, ?, ?, 11, 1024, ?)",
                uid, uid, satellite, uid + "a");
        Object result = postJson("/statistic/distribute", Map.of("imageType", 11, "statisticType", 7, "satelliteNameArray", List.of(satellite)));
        byte[] xls = mvc.perform(post("/statistic/export").contentType(MediaType.APPLICATION_JSON).content(result.toString()))
                .andReturn().getResponse().getContentAsByteArray();
        Row row = WorkbookFactory.create(new ByteArrayInputStream(xls)).getSheetAt(0).getRow(1);
        // Cells 1 and 3 of the first data row hold the month as year-03 and the satellite.
        assertEquals(year + "-03 " + satellite, row.getCell(1).getStringCellValue() + " " + row.getCell(3).getStringCellValue());
    }

    private static String line(JSONObject row) {
        return row.getString("name") + " " + row.getString("time") + " " + row.getString("count");
    }

    @Test
    void theImportCalendarListsTheDaysImagesCameIn() throws Exception {
        // Only days with imports are listed: the 2nd (a) and the 15th (b and d) of March. The 15th
        // appears once even though two images came in that day.
        assertEquals(List.of(year + "-03-02", year + "-03-15"),
                ((JSONArray) getOk("/statistic/stat/by/import/month?year=" + year + "&month=3&imageType=11&timeType=0")).toJavaList(String.class));
        JSONObject day = (JSONObject) getOk("/statistic/original/query/by/import/day?time=" + year + "/03/15&timeType=0&imageType=11&pageIndex=0&rows=10");
        // b and d were imported that day.
        assertEquals(2, day.getIntValue("total"));
        // the day's count is asked by a top-level code of the sensor dictionary; another name is refused
        assertEquals("未找到传感器分类字典DIC_SensorClassification的子项X" + uid,
                call(get("/statistic/original/stat/by/import/day?time=" + year + "/03/15&name=X" + uid + "&statType=1")).getString("msg"));
        // a group counts the images of its satellites: GF1 is one of 国产卫星
        assertEquals("1", getOk("/statistic/original/stat/by/import/day?time=" + year + "/03/15&name=国产卫星&statType=1"));
    }

    @Test
    void theDailyRunWritesTheYearlyCoverageOfTheDistrictThatTheStatisticsReturn() throws Exception {
        // The private scheduled method is invoked by reflection, so the test does not wait for its
        // schedule.
        ReflectionTestUtils.invokeMethod(schedule, "executeTask");

        assertTrue(((JSONArray) getOk("/statistic/coverage/years?imageType=11")).contains(year));
        JSONObject coverage = (JSONObject) getOk("/statistic/coverage?year=" + year + "&timeType=7&imageType=11");
        assertEquals("总体覆盖", coverage.getString("satellite"));
        // The expected percentage is computed in the database the same way: the area of district
        // 110000 inside BEIJING_PART divided by the district's area, both measured on the
        // geography type. The run's value must match within 0.1 percentage points.
        double expected = jdbcTemplate.queryForObject("select 100 * ST_Area(ST_Intersection(shape, ST_GeomFromText(?, 4490))::geography) "
                + "/ ST_Area(shape::geography) from tbdm_district_item where id = 110000", Double.class, BEIJING_PART);
        assertEquals(expected, coverage.getDoubleValue("coveragePercent"), 0.1);
        // the run also keeps the total of each satellite
        assertEquals(3, jdbcTemplate.queryForObject("select f_data_count from tbimg_coverageanalyse where f_name = ? and f_time_group = 8 "
                + "and f_image_type = 11", Integer.class, satellite));
    }
}
