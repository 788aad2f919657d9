/*
 * Serves a GET endpoint at /import/metadata/plugin/list that returns the metadata plugin
 * descriptions from the injected service, wrapped in the shared success response.
 */
package com.garralin.imagedb.api.action.dataset;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;
import com.garralin.imagedb.input.service.ImageMetaDataPluginService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/import/metadata/plugin")
@Api(tags = "04.01-元数据插件")
public class ImageMetaDataPluginController {
    /**
     * Filled in by the container at startup; list() calls it directly with no null check.
     */
    @Resource
    private ImageMetaDataPluginService imageMetaDataPluginService;


    @GetMapping("/list")
    @ApiOperation(value = "01-元数据插件列表")
    public Response<List<MetaPluginInfo>> list() {
        // The service's list is passed through unchanged, with no filtering or paging here.
        return Response.ok(imageMetaDataPluginService.list());
    }
}
