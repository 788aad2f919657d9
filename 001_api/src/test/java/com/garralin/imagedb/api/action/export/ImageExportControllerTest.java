/*
 * Builds a product dataset through ImageLibrary, exposes it as a catalogue node, and submits an
 * extraction task for that node with a WKT polygon and format 0. The task runs asynchronously, so
 * the test polls the detail endpoint until the status leaves 2, expects 3, and opens the reported
 * target path with GDAL to compare its extent with the polygon's bounding box. Deleting the task
 * must return 1 and remove the output file from disk.
 */
package com.garralin.imagedb.api.action.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * A raster extraction task clips a product dataset of the catalogue to a polygon; its
 * detail names the output, which delete removes.
 */
class ImageExportControllerTest extends ImageDbTestBase {
    private static final String TOKEN = "imagedb-long-time-token";
    /**
     * A base-36 nanosecond stamp appended to every created name, so catalogue ids, node names and
     * the output file name differ from run to run.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);

    /**
     * Rounds to six decimals so floating error in the geotransform products cannot break exact
     * equality; for example 0.49999999 becomes 0.5.
     */
    private static double round(double value) {
        return Math.round(value * 1e6) / 1e6;
    }

    @Test
    void aNodeIsClippedToThePolygonAndTheOutputDeleted() throws Exception {
        String product = ImageLibrary.products(this, uid, "E_" + uid).get("");
        String node = call(post("/platform/app/catalog/node").param("appCatalogId", "export" + uid).param("nodeName", "提取" + uid)
                .param("datasetId", product)).getString("body");
        String taskId = call(post("/image/export/task/add").header("Satoken", TOKEN).contentType(MediaType.APPLICATION_JSON).content(JSONObject.toJSONString(
                Map.of("nodeId", node, "geometry", "POLYGON((117.25 40.25,117.75 40.25,117.75 40.75,117.25 40.75,117.25 40.25))", "format", 0)))).getString("body");
        JSONObject task = null;
        // Polls at most 60 times at 200 ms, about 12 seconds. The loop goes on while no detail has
        // been read yet or the status is still 2, and stops at the first other status; if it never
        // changes, the assertion below fails with the last detail as its message.
        for (int i = 0; i < 60 && (task == null || task.getIntValue("status") == 2); i++) {
            Thread.sleep(200);
            task = call(get("/image/export/task/detail").param("taskId", taskId).header("Satoken", TOKEN)).getJSONObject("body");
        }
        assertEquals(3, task.getIntValue("status"), task.toString());
        File output = new File(task.getString("targetPath"));
        // The output file takes the node name plus the .tif extension, not the dataset or task id.
        assertEquals("提取" + uid + ".tif", output.getName());
        Dataset clipped = gdal.Open(output.getPath(), gdalconstConstants.GA_ReadOnly);
        // GDAL geotransform: [0] is the left x, [3] the top y, [1] the pixel width and [5] the
        // pixel height, negative for north-up images. Width in degrees is raster X size times [1]
        // and height is minus Y size times [5], so a clip of 117.25..117.75 by 40.25..40.75 gives
        // 117.25, 40.75, 0.5, 0.5.
        double[] transform = clipped.GetGeoTransform();
        //范围为多边形的外包框：117.25..117.75, 40.25..40.75
        assertEquals(List.of(117.25, 40.75, 0.5, 0.5), List.of(round(transform[0]), round(transform[3]),
                round(clipped.getRasterXSize() * transform[1]), round(-clipped.getRasterYSize() * transform[5])));
        // Releases the native GDAL handle before the delete request, so the file is no longer held
        // open when the service removes it.
        clipped.delete();

        // The body of the delete response is a count of removed tasks, expected to be exactly 1.
        assertEquals(1, call(post("/image/export/task/delete").param("taskId", taskId).header("Satoken", TOKEN)).getIntValue("body"));
        assertFalse(output.exists());
    }
}
