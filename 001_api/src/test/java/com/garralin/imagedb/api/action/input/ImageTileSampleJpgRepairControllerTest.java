/*
 * Calls the zero-KB JPG repair endpoint on a temp folder that has four cases: an empty JPG beside
 * its TIF, a TIF in a sub-folder with no JPG, an empty JPG with no TIF, and a folder that does not
 * exist. It checks the returned paths, the rebuilt images' width and that the unmatched JPG is
 * untouched.
 */
package com.garralin.imagedb.api.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 0 KB JPGs (and missing ones) are made again from their same-named TIF, in sub-folders
 * too; a 0 KB JPG without a TIF is left alone.
 */
class ImageTileSampleJpgRepairControllerTest extends ImageDbTestBase {

    @Test
    void zeroKbJpgsAreRewrittenFromTheirTif() throws Exception {
        Path dir = Files.createTempDirectory("tilesample");
        tif(dir.resolve("a.tif"));
        // a.jpg is an empty file beside a.tif, which is the zero-KB case.
        Files.createFile(dir.resolve("a.jpg"));
        tif(Files.createDirectories(dir.resolve("x2")).resolve("b.tif"));
        // c.jpg is empty but has no c.tif, so the endpoint should leave it at 0 bytes.
        Files.createFile(dir.resolve("c.jpg"));

        JSONObject answer = call(MockMvcRequestBuilders.post("/import/image/tilesample/repair/zero-kb-jpg").param("path", dir.toString()));
        assertEquals(200, answer.getIntValue("errCode"), answer.toString());
        List<String> repaired = answer.getJSONArray("body").toJavaList(String.class);
        // The returned paths are sorted so that the comparison does not depend on the order the
        // endpoint walks the folders.
        repaired.sort(null);
        assertEquals(List.of(dir.resolve("a.jpg").toString(), dir.resolve("x2/b.jpg").toString()), repaired);
        for (String jpg : repaired) {
            BufferedImage image = ImageIO.read(new File(jpg));
            assertNotNull(image, jpg);
            assertEquals(16, image.getWidth());
        }
        // The empty JPG with no TIF still has size 0 after the repair.
        assertEquals(0, Files.size(dir.resolve("c.jpg")));
        // A path that does not exist gives an empty body array rather than an error.
        assertEquals(new JSONArray(), call(MockMvcRequestBuilders.post("/import/image/tilesample/repair/zero-kb-jpg")
                .param("path", dir.resolve("none").toString())).getJSONArray("body"));
    }

    private static void tif(Path file) throws Exception {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            // x % 12 keeps the diagonal inside the 12 rows, so x = 12..15 wrap to rows 0..3.
            image.setRGB(x, x % 12, 0xff8040);
        }
        ImageIO.write(image, "tiff", file.toFile());
    }
}
