/*
 * Exercises the image push endpoint and the push task pages, then checks three things: what the
 * stub receivers got, the row stored in tbimg_push, and what the task pages report. Requests go
 * through the ImageDbTestBase helpers postJson, getOk, productServiceReceived and
 * interpretReceived. Input images come from ImageLibrary, and every name is suffixed with the
 * instance's uid. push sends ids, image type and system; record reads back the stored row by the
 * id that push returns. A push to JY of an original must still leave a row, marked failed with its
 * message.
 */
package com.garralin.imagedb.api.action.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Images pushed to the SC and JY receivers, each push recorded (a refused one as failed), and the
 * push task log that the pushes write.
 */
class ImagePushControllerTest extends ImageDbTestBase {
    /**
     * Base-36 form of nanoTime, taken once per test instance and appended to every created name
     * and to the task id, so rows from other runs do not match these assertions.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private JSONObject push(List<String> dataIds, int imageType, String system) throws Exception {
        // The endpoint answers with a JSON object whose "id" is the push record's id; record and
        // the task pages below look the push up by it.
        return (JSONObject) postJson("/image/push/image", Map.of("dataIdArray", dataIds, "imageType", imageType, "systemID", system, "taskId", "t" + uid));
    }

    private Map<String, Object> record(JSONObject push) {
        // queryForMap expects exactly one row and throws otherwise, so a push that stored no row
        // fails the test here.
        return jdbcTemplate.queryForMap("select success, msg, system_id, data_ids from tbimg_push where id = ?", push.getString("id"));
    }

    @Test
    void imagesReachTheReceiversAndEachPushIsRecorded() throws Exception {
        Map<String, String> originals = ImageLibrary.originals(this, uid, Map.of("GF1_P_" + uid, "GF1"));
        String original = originals.get("GF1_P_" + uid);
        JSONObject sc = push(List.of(original), 11, "SC");
        // success is stored as the number 1 (0 on refusal), and data_ids holds the single pushed
        // id unchanged.
        assertEquals(List.of(1, "SC", original), List.of(record(sc).get("success"), record(sc).get("system_id"), record(sc).get("data_ids")));
        JSONArray received = productServiceReceived("dataSource/add");
        // The last entry the stub received is taken as this push's call; its dataArray holds one
        // item per pushed id.
        JSONObject data = received.getJSONObject(received.size() - 1).getJSONArray("dataArray").getJSONObject(0);
        assertEquals(List.of(original, "GF1_P_" + uid), List.of(data.getString("dataId"), data.getString("name")));
        // The file list points at the packed original, whose name ends in the image name plus
        // .tar.gz.
        assertTrue(data.getJSONArray("files").getString(0).endsWith("GF1_P_" + uid + ".tar.gz"), data.toString());

        Map<String, String> products = ImageLibrary.products(this, uid, "D_" + uid);
        // Type 21 is a processed product, the kind the JY receiver accepts; it arrives as an
        // imageList entry at imageDataImportNew.
        push(List.of(products.get("D_" + uid)), 21, "JY");
        received = interpretReceived("imageDataImportNew");
        JSONObject image = received.getJSONObject(received.size() - 1).getJSONArray("imageList").getJSONObject(0);
        assertEquals("D_" + uid, image.getString("imageName"));
        assertTrue(image.getString("imagePath").endsWith("D_" + uid + ".tif"), image.toString());

        //解译系统不接收原始影像，推送记为失败
        Map<String, Object> refused = record(push(List.of(original), 11, "JY"));
        // The refused push still returns a record id, so record finds a row with success 0 and the
        // refusal message.
        assertEquals(List.of(0, "不支持推送原始影像数据集至解译系统！"), List.of(refused.get("success"), refused.get("msg")));
    }

    @Test
    void bothImagesOfAStereoPairArePushed() throws Exception {
        // Two GF7 names that differ only in their MUX/BWD suffix form one stereo pair.
        String mux = "GF7_DLC_S" + uid + "_N39_20230601_MUX", bwd = "GF7_DLC_S" + uid + "_N39_20230601_BWD";
        Map<String, String> ids = ImageLibrary.originals(this, uid, Map.of(mux, "GF7", bwd, "GF7"));
        push(List.of(ids.get(mux), ids.get(bwd)), 11, "SC");
        JSONArray received = productServiceReceived("dataSource/add");
        JSONArray pushed = received.getJSONObject(received.size() - 1).getJSONArray("dataArray");
        // Compared as sets, because the order of dataArray is not fixed by this test.
        assertEquals(Set.of(mux, bwd), pushed.stream().map(d -> ((JSONObject) d).getString("name")).collect(Collectors.toSet()));
    }

    @Test
    void thePushTaskLogListsEachPushWithItsData() throws Exception {
        String original = ImageLibrary.originals(this, uid, Map.of("GF1_L_" + uid, "GF1")).get("GF1_L_" + uid);
        String taskId = push(List.of(original), 11, "SC").getString("id");

        // rows=100 and endTime today widen the page; anyMatch is used because other tasks may be
        // listed beside this one.
        JSONArray tasks = ((JSONObject) getOk("/push/task/list?imageType=11&rows=100&endTime=" + LocalDate.now())).getJSONArray("list");
        assertTrue(tasks.stream().anyMatch(t -> ((JSONObject) t).getString("taskId").equals(taskId)), tasks.toString());
        // The detail's pushMassage (spelled as the API returns it) counts the pushed ids, one
        // here.
        assertEquals("推送1条数据", ((JSONObject) getOk("/push/task/detail?taskId=" + taskId)).getString("pushMassage"));
        JSONObject dataPage = (JSONObject) getOk("/push/task/data/list?taskId=" + taskId);
        JSONObject data = dataPage.getJSONArray("list").getJSONObject(0);
        // total is read with getLongValue, hence 1L; dataName is the image name, not the id.
        assertEquals(List.of(1L, original, "GF1_L_" + uid), List.of(dataPage.getLongValue("total"), data.getString("dataId"), data.getString("dataName")));
    }
}
