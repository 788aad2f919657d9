/*
 * Builds a dataset through the datum type group, model and dataset endpoints, then inserts
 * snapshot rows directly with one shared 0.1° square footprint. It queries the daily timeline at a
 * point inside that square. The expected result groups rows by day with days ascending, puts finer
 * resolution first within a day, and drops the Landsat8 row.
 */
package com.garralin.imagedb.api.action.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The daily-new image timeline at a point, in a year of this run (2200 and later).
 */
class DailyImageQueryControllerTest extends ImageDbTestBase {
    private final String uid = Long.toString(System.nanoTime(), 36);
    /**
     * A year from 2200 upward that varies per instance, so the full-year query window rarely meets
     * rows inserted by another run.
     */
    private final int year = 2200 + (int) (System.nanoTime() % 700);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void theProductsCoveringThePointComeByDayFinestFirstWithoutTheLeftOutSatellites() throws Exception {
        // Each post returns the new node's id, which becomes the parent of the next: group, then
        // model (image type 21), then dataset.
        String group = (String) postJson("/datum/type/group", Map.of("name", "日新组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "日新模型" + uid, "imageType", 21, "fileModelIdArray", List.of("1")));
        String datasetId = (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "d" + uid, "datumTypeModelId", model));
        // coarse (2.0) is earlier in the day than fine (0.8) yet is expected second, so order
        // within a day follows resolution, not time.
        row("coarse", "GF2", year + "-06-01 10:00:00", 2.0, datasetId);
        row("fine", "GF1", year + "-06-01 11:00:00", 0.8, datasetId);
        row("next", "GF1", year + "-06-03 09:00:00", 1.0, datasetId);
        // Landsat8 is listed in DIC_NotRxtDom
        row("left", "Landsat8", year + "-06-01 09:00:00", 0.5, datasetId);

        // 110.05, 35.05 is the centre of the square every row shares.
        JSONArray timeline = (JSONArray) getOk("/browse/query/daily/point?x=110.05&y=35.05&startTime=" + year + "-01-01&endTime=" + year + "-12-31");
        List<String> days = new ArrayList<>();
        for (Object item : timeline) {
            List<String> names = new ArrayList<>();
            ((JSONObject) item).getJSONArray("images").forEach(image -> names.add(((JSONObject) image).getString("dataName")));
            // Each day becomes time plus its list of names, e.g. "2300-06-01[abcfine, abccoarse]".
            days.add(((JSONObject) item).getString("time") + names);
        }
        assertEquals(List.of(year + "-06-01[" + uid + "fine, " + uid + "coarse]", year + "-06-03[" + uid + "next]"), days);
    }

    private void row(String name, String satellite, String time, double resolution, String datasetId) {
        // f_dataid and f_dataname both get uid+name; shape uses SRID 4490 and every row is
        // category 1, type 21, sensor PMS.
        jdbcTemplate.update("insert into gwmd_tbimg_businesssnapshot_cat (f_dataid, f_dataname, f_satellite, f_sensor, f_product_time, f_resolution, "
                + "f_datasize, f_image_dataset_id, f_image_type, category, shape) values (?, ?, ?, 'PMS', ?::timestamp, ?, 1024, ?, 21, 1, "
                + "ST_GeomFromText('POLYGON((110 35,110.1 35,110.1 35.1,110 35.1,110 35))', 4490))", uid + name, uid + name, satellite, time, resolution, datasetId);
    }
}
