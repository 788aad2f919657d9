package com.garralin.imagedb.api.action.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Orbit positions from a TLE and the passes of a registered satellite over a district.
 */
public class SatelliteOrbitPredictionControllerTest extends ImageDbTestBase {
    /** The ISS element set given as the example in Wikipedia's "Two-line element set" article. */
    public static final String LINE1 = "1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927";
    public static final String LINE2 = "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537";

    private JSONObject orbit(String line1, String start, String end) throws Exception {
        return call(get("/satellite/orbit/prediction/calculate/orbit").param("line1", line1).param("line2", LINE2)
                .param("startTime", start).param("endTime", end));
    }

    /**
     * Whichever zone the program reads the query times in, the window holds 12:30 UTC (20:30 in
     * the answers' GMT+8); the ground point there is the one that the sgp4 package (Vallado's
     * SGP4) with the IAU 1982 sidereal time and WGS84 gives: 175.96423 W, 46.53967 N, 353.382 km.
     */
    @Test
    void aTleGivesGroundPositionsEveryTenSecondsAndABrokenLineIsRefused() throws Exception {
        JSONArray positions = orbit(LINE1, "2008-09-20 12:30:00", "2008-09-20 20:30:00").getJSONArray("body");
        assertEquals(8 * 360 + 1, positions.size());
        JSONObject at = (JSONObject) positions.stream().filter(p -> "2008-09-20 20:30:00".equals(((JSONObject) p).getString("timestamp"))).findFirst().orElseThrow();
        assertEquals(-175.96423, at.getDoubleValue("longitude"), 1e-3);
        assertEquals(46.53967, at.getDoubleValue("latitude"), 1e-3);
        assertEquals(353.382, at.getDoubleValue("altitude"), 0.01);
        assertEquals(7.7, at.getDoubleValue("velocity"), 0.1);

        // a first line of another object than the second line
        JSONObject refused = orbit(LINE1.replace("25544U", "25545U"), "2008-09-20 12:30:00", "2008-09-20 12:40:00");
        assertEquals(500, refused.getIntValue("errCode"));
        assertTrue(refused.getString("msg").startsWith("Error calculating satellite orbit: "), refused.getString("msg"));
    }

    @Test
    void theIssPassesOverBeijingWhenAnIndependentSgp4Says() throws Exception {
        Map<String, Object> satellite = new HashMap<>(Map.of("name", "ISS" + System.nanoTime(), "alias", "ISS", "norad_number", "25544", "type", "载人", "resolution", "1",
                "country", "国际", "cloth_width", 100, "orbit_altitude", 350, "line1", LINE1, "line2", LINE2));
        String id = (String) postJson("/satellite/manage/add/edit", satellite);
        String window = "&regionId=110000&startTime=2008-09-21 00:00:00&endTime=2008-09-21 20:00:00";
        JSONArray passes = (JSONArray) getOk("/satellite/orbit/prediction/predict/passes/efficient?satelliteId=" + id + window);
        // the same sgp4 computation: the ground track is in the district's box (widened by half the
        // swath) from 11:08:00 to 11:08:48 UTC on 21 September 2008
        JSONObject pass = (JSONObject) passes.stream().filter(p -> "2008-09-21 19:08:00".equals(((JSONObject) p).getString("startTime"))).findFirst().orElseThrow();
        assertEquals("2008-09-21 19:08:48", pass.getString("endTime"));
        assertTrue(pass.getString("pathGeometry").startsWith("LINESTRING (114.8"), pass.getString("pathGeometry"));
        JSONArray multiple = (JSONArray) postJson("/satellite/orbit/prediction/predict/multiple/efficient", Map.of("satelliteIds", List.of(id),
                "regionId", 110000, "startTime", "2008-09-21 00:00:00", "endTime", "2008-09-21 20:00:00"));
        assertEquals(passes.size(), multiple.size());
    }
}
