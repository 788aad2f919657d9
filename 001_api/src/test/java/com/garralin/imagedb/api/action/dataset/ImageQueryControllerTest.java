/*
 * Tests the image browse endpoints over rows that the test writes itself. Before each test,
 * datasetAndSnapshotRows creates a type model and a dataset, then inserts four rows straight into
 * the shared snapshot catalogue table, all under a satellite name unique to this run. Because
 * filtering by that satellite hides every other row, the expected id lists can be exact. filter()
 * builds the common search body (AREA, the satellite, the 2030 window, paging 0/10) and only
 * varies sortType. Other tests import real images through ImageLibrary, parse sentences into
 * filters, run the optimizer, fetch exports by permit and search and download samples.
 */
package com.garralin.imagedb.api.action.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.config.dto.filepackage.create.FileDataCreateDTO;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;

import java.io.ByteArrayInputStream;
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

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Image search, detail and name lists, the sentence search, the
 * best-coverage selection, the export of search results and the sample search and download.
 */
class ImageQueryControllerTest extends ImageDbTestBase {
    /**
     * Rectangle from 116.1 to 116.4 east and 39.6 to 39.9 north. Row a (116–116.5, 39.5–40)
     * contains it, b (116.2–116.6, 39.7–40.1) overlaps it, c near 100 E, 20 N misses it, and d has
     * a's footprint.
     */
    private static final String AREA = "POLYGON((116.1 39.6,116.4 39.6,116.4 39.9,116.1 39.9,116.1 39.6))";

    private final String uid = Long.toString(System.nanoTime(), 36);
    /**
     * Searching by this name isolates this run's four rows in the shared catalogue table.
     */
    private final String satellite = "S" + uid;

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private DataSourceManager dataSourceManager;
    @Autowired
    private FileDataService fileDataService;

    private String datasetId;

    /**
     * An image dataset (which makes the catalogue) and four catalogue rows of a satellite of this
     * run: a and b in the area in 2030, c far away, d in the area but in 2031.
     */
    @BeforeEach
    void datasetAndSnapshotRows() throws Exception {
        String group = (String) postJson("/datum/type/group", Map.of("name", "查询组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "查询模型" + uid, "imageType", 11, "fileModelIdArray", List.of("1")));
        datasetId = (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "q" + uid, "datumTypeModelId", model));
        row("a", "POLYGON((116 39.5,116.5 39.5,116.5 40,116 40,116 39.5))", "2030-01-05", 10);
        row("b", "POLYGON((116.2 39.7,116.6 39.7,116.6 40.1,116.2 40.1,116.2 39.7))", "2030-03-05", 2);
        row("c", "POLYGON((100 20,101 20,101 21,100 21,100 20))", "2030-02-01", 2);
        row("d", "POLYGON((116 39.5,116.5 39.5,116.5 40,116 40,116 39.5))", "2031-01-05", 2);
    }

    private void row(String name, String wkt, String time, double cloud) {
        // Every row gets sensor PMS1, a size of 2048, image type 11 and category 1. The timestamp
        // is cast from text, and the WKT is parsed in SRID 4490. uid + name is used both as the
        // data id and as the data name.
        jdbcTemplate.update("insert into gwmd_tbimg_businesssnapshot_cat (f_dataid, f_dataname, f_satellite, f_sensor, f_cloud, f_product_time, "
                + "f_datasize, f_image_dataset_id, f_image_type, category, shape) values (?, ?, ?, 'PMS1', ?, ?::timestamp, 2048, 'x', 11, 1, "
                + "ST_GeomFromText(?, 4490))", uid + name, uid + name, satellite, cloud, time, wkt);
    }

    /**
     * oderFieldId picks the sort column and sortType its direction. pageIndex 0 with rows 10
     * returns every match in a single page.
     */
    private Map<String, Object> filter(int sortType) {
        return Map.of("imageType", 11, "geometry", AREA, "satelliteArray", List.of(Map.of("name", satellite)),
                "productTimeArray", List.of(Map.of("startTime", "2030-01-01 00:00:00", "endTime", "2030-12-31 00:00:00")),
                "oderFieldId", 3, "sortType", sortType, "pageIndex", 0, "rows", 10);
    }

    /**
     * Takes a body object, not an envelope, and collects the dataId of each element of its data
     * array in order.
     */
    private static List<String> dataIds(Object result) {
        List<String> ids = new ArrayList<>();
        ((JSONObject) result).getJSONArray("data").forEach(item -> ids.add(((JSONObject) item).getString("dataId")));
        return ids;
    }

    @Test
    void aSearchKeepsTheImagesOfTheAreaAndWindowInTheAskedOrder() throws Exception {
        // Only a and b match: c lies outside AREA and d outside the 2030 window. With sortType 0 a
        // comes first, and with 1 the order reverses.
        assertEquals(List.of(uid + "a", uid + "b"), dataIds(postJson("/browse/query/image", filter(0))));
        assertEquals(List.of(uid + "b", uid + "a"), dataIds(postJson("/browse/query/image", filter(1))));
        // The range endpoint returns all matching ids as dataIdArray, in the same order as the
        // sortType 0 search.
        JSONObject range = (JSONObject) postJson("/browse/query/image/range", filter(0));
        assertEquals(List.of(uid + "a", uid + "b"), range.getList("dataIdArray", String.class));
        // A lookup by id ignores area and window, so c is found. Its size of 2048 is shown as 2048
        // / 1024 = 2.00 KB.
        JSONObject listed = (JSONObject) postJson("/browse/query/image/by/ids", Map.of("dataIdArray", List.of(uid + "c")));
        assertEquals("2.00 KB", listed.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getString("F_DATASIZE_CONVERT"));
    }

    @Test
    void anImportedImageAnswersDetailThumbAndNameListButAPdfListIsRefused() throws Exception {
        Map<String, String> ids = ImageLibrary.originals(this, uid, Map.of("GF1_Q" + uid, satellite));
        // In order: the dataset id, the imported data id and the image name, as the detail, thumb
        // and name-list requests below use them.
        String[] image = {ids.get(""), ids.get("GF1_Q" + uid), "GF1_Q" + uid};
        // The start and end of this window are the same midnight, yet the test expects an image
        // stamped 03:12:45 that day to be found.
        Map<String, Object> day = Map.of("imageType", 11, "satelliteArray", List.of(Map.of("name", satellite)), "pageIndex", 0, "rows", 10,
                "productTimeArray", List.of(Map.of("startTime", "2023-06-01 00:00:00", "endTime", "2023-06-01 00:00:00")));
        JSONObject found = ((JSONObject) postJson("/browse/query/image", day)).getJSONArray("data").getJSONObject(0);
        assertEquals(image[1], found.getString("dataId"));
        assertEquals("2023-06-01 03:12:45", found.getJSONObject("attributes").getString("f_product_time"), found.toString());
        JSONObject detail = (JSONObject) getOk("/browse/query/image/detail?size=128&datasetId=" + image[0] + "&dataId=" + image[1]);
        assertEquals(image[1], detail.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getString("f_dataid"));
        // One thumbnail comes back for the single id asked for, here at size 64.
        assertEquals(1, ((JSONArray) getOk("/browse/query/image/thumb?size=64&dataIdArray=" + image[1])).size());

        // The name list begins with a byte-order mark and ends with a trailing comma and newline.
        // The lookup is expected to strip both and match exactly the one image.
        MockMultipartFile names = new MockMultipartFile("file", "names.txt", "text/plain", ("\uFEFF" + image[2] + ",\n").getBytes(StandardCharsets.UTF_8));
        JSONObject answer = call(multipart("/browse/query/image/by/name").file(names).param("imageType", "11"));
        assertEquals(List.of(image[1]), dataIds(answer.get("body")));
        MockMultipartFile pdf = new MockMultipartFile("file", "names.pdf", "application/pdf", image[2].getBytes(StandardCharsets.UTF_8));
        // A PDF upload is rejected with HTTP status 400 itself, so the raw MockMvc response is
        // read instead of an envelope.
        assertEquals(400, mvc.perform(multipart("/browse/query/image/range/by/name").file(pdf).param("imageType", "11")).andReturn().getResponse().getStatus());
    }

    @Test
    void aSentenceBecomesTheFilterOfPlaceYearAndSatelliteOrFallsBackToTheDefaultDistrict() throws Exception {
        // The sentence is sent as the text parameter. The parsed result carries place, imageType,
        // a productTime range starting on 1 January of the named year, and satellite natures that
        // include GF1.
        JSONObject words = (JSONObject) call(post("/browse/query/segment").param("text", "2023年北京市高分一号影像")).get("body");
        assertEquals("北京市", words.getString("place"));
        assertEquals(11, words.getIntValue("imageType"));
        assertTrue(words.getJSONObject("productTime").getString("startTime").startsWith("2023-01-01"), words.toString());
        assertTrue(words.getList("satelliteNatures", String.class).contains("GF1"), words.toString());

        JSONObject filter = (JSONObject) postJson("/browse/query/segment/convert/query", words);
        JSONObject bySentence = (JSONObject) postJson("/browse/query/segment/query", words);
        // Searching by the parsed words must give the same total as converting them to a filter
        // and running the plain image search.
        assertEquals(((JSONObject) postJson("/browse/query/image", filter)).getLongValue("total"), bySentence.getLongValue("total"));

        JSONObject noPlace = (JSONObject) call(post("/browse/query/segment").param("text", "高分一号原始影像")).get("body");
        // A sentence without a place falls back to the default district, which the test expects to
        // be the same place as in the first sentence.
        assertEquals("北京市", noPlace.getString("place"));

        // with no satellite named, the satellites of the top-level groups are searched, here over the last two years
        JSONObject noSatellite = (JSONObject) call(post("/browse/query/segment").param("text", "北京市近2年原始影像")).get("body");
        assertTrue(noSatellite.getList("satelliteNatures", String.class).contains("GF1"), noSatellite.toString());
        // For "last 2 years" the start is today minus two years plus one day. For example, a run
        // on the 10th of a month expects a start on the 11th of that month two years earlier.
        String twoYears = java.time.LocalDate.now().minusYears(2).plusDays(1).toString();
        assertTrue(noSatellite.getJSONObject("productTime").getString("startTime").startsWith(twoYears), noSatellite.toString());
    }

    @Test
    void theOptimizerPicksACoveringSubset() throws Exception {
        // Copied into a HashMap because Map.of returns an immutable map and put would throw.
        Map<String, Object> filter = new HashMap<>(filter(0));
        filter.put("cloudWeight", 0.5);
        JSONArray chosen = (JSONArray) postJson("/browse/query/image/optimize", filter);
        List<String> ids = new ArrayList<>();
        chosen.forEach(item -> ids.add(((JSONObject) item).getString("dataId")));
        assertFalse(ids.isEmpty());
        // The optimizer may pick one or both images, but never an empty set and never anything
        // outside a and b, the only rows matching the filter.
        assertTrue(List.of(uid + "a", uid + "b").containsAll(ids), ids.toString());
    }

    @Test
    void anExportPermitGivesTheFootprintsAndTheListWhileAnUnknownPermitIsRefused() throws Exception {
        Map<String, Object> export = Map.of("exportType", 0, "dataIdArray", List.of(uid + "a", uid + "b"));
        // Exporting takes two steps: a POST returns a permit, and a GET with that permit streams
        // the file. exportType 0 is expected to give a zip holding at least one .shp entry.
        String permit = (String) postJson("/browse/query/image/export/permit", export);
        byte[] zip = mvc.perform(get("/browse/query/image/export").param("permit", permit)).andReturn().getResponse().getContentAsByteArray();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.stream().anyMatch(e -> e.endsWith(".shp")), entries.toString());

        // exportType 3 yields a workbook instead of a zip.
        String excel = (String) postJson("/browse/query/image/export/permit", Map.of("exportType", 3, "dataIdArray", List.of(uid + "a")));
        byte[] xls = mvc.perform(get("/browse/query/image/export").param("permit", excel)).andReturn().getResponse().getContentAsByteArray();
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xls));
        // The first sheet's second row (index 1) holds the exported image, and its data id sits in
        // column index 5.
        assertEquals(uid + "a", workbook.getSheetAt(0).getRow(1).getCell(5).getStringCellValue());

        // An unknown permit gets a JSON envelope with an error msg rather than a file.
        assertEquals("无效的通行证！", call(get("/browse/query/image/export").param("permit", "x" + uid)).getString("msg"));
    }

    @Test
    void samplesAreFoundInTheAreaAndDownloadedByPermit() throws Exception {
        // The sample file is written under the root directory of the local data source, and the
        // FileDataUnit below records its location relative to that root.
        Path file = Paths.get(dataSourceManager.getDataSourceDetail("local").getUrl(), "sample-" + uid, "t" + uid + ".xml");
        Files.createDirectories(file.getParent());
        Files.write(file, "<Tile/>".getBytes(StandardCharsets.UTF_8));
        FileDataCreateDTO createDTO = new FileDataCreateDTO();
        createDTO.setDataName("t" + uid);
        createDTO.setServerId("local");
        FileDataUnit unit = new FileDataUnit();
        unit.setFileLocation("sample-" + uid + "/t" + uid + ".xml");
        unit.setMainFile(true);
        createDTO.setFiles(List.of(unit));
        String dataId = fileDataService.addFileData(createDTO);
        // The sample row points at the registered file data id and uses image type 41, flag 0 and
        // a scene type unique to this run. Its shape is AREA itself, so the area search matches
        // it.
        jdbcTemplate.update("insert into tb_sample_data (f_dataid, f_dataname, f_datasize, f_image_dataset_id, f_image_type, f_flag, scenetype, "
                + "satellitename, shape) values (?, ?, 7, 'x', 41, 0, ?, 'GF1', ST_GeomFromText(?, 4490))", dataId, "t" + uid, "场景" + uid, AREA);

        Map<String, Object> filter = Map.of("imageType", 41, "sceneType", "场景" + uid, "geometry", AREA, "pageIndex", 0, "rows", 10);
        assertEquals(List.of(dataId), dataIds(postJson("/browse/query/sample", filter)));
        assertEquals(List.of(dataId), ((JSONObject) postJson("/browse/query/sample/range", filter)).getList("dataIdArray", String.class));
        // Two ids are checked in one request, the real one and an unknown one. The answers come
        // back in the same order: only the first may be downloaded, and it carries the permit used
        // below.
        JSONArray checks = (JSONArray) call(post("/browse/query/sample/download/check").param("dataIdArray", dataId, "u" + uid)).get("body");
        assertTrue(checks.getJSONObject(0).getBooleanValue("canDownload"));
        assertFalse(checks.getJSONObject(1).getBooleanValue("canDownload"));
        String content = mvc.perform(get("/browse/query/sample/download").param("permit", checks.getJSONObject(0).getString("permit")))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The download streams the stored file unchanged.
        assertEquals("<Tile/>", content);
    }
}
