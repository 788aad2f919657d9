/*
 * Repairs zero-byte tile-sample JPG files by handing a directory path to the repair service, which
 * walks it and regenerates each such JPG from its same-named TIF.
 */
package com.garralin.imagedb.api.action.input;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.input.service.ImageTileSampleJpgRepairService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/import/image/tilesample")
@Api(tags = "04.04-瓦片样本0KB JPG修复")
public class ImageTileSampleJpgRepairController {

    @Resource
    private ImageTileSampleJpgRepairService imageTileSampleJpgRepairService;

    @ApiOperation(value = "修复0KB JPG - 递归遍历目录下所有0KB JPG，根据同名TIF重新转换")
    @PostMapping(value = "/repair/zero-kb-jpg")
    public Response<List<String>> repairZeroKbJpg(@RequestParam String path) {
        // path is a required query parameter and is passed on unchecked; the returned strings come
        // straight from the service.
        return Response.ok(imageTileSampleJpgRepairService.repairZeroKbJpg(path));
    }
}
