/*
 * Serves export tasks under /image/export: one call creates a task from its parameters, and the
 * other two read or delete a task by its taskId. Each handler forwards to the injected
 * ImageExportService and wraps the result in Response.ok, with no Swagger operation descriptions
 * given.
 */
package com.garralin.imagedb.api.action.export;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.apply.dto.export.ImageExportCustomTask;
import com.garralin.imagedb.apply.dto.export.ImageExportCustomTaskParams;
import com.garralin.imagedb.apply.service.ImageExportService;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 栅格提取（乌鲁木齐需求，外部调用）
 */
@RestController
@RequestMapping("/image/export")
@Api(tags = "07.02-栅格提取（乌鲁木齐需求，外部调用）")
public class ImageExportController {

    @Resource
    private ImageExportService imageExportService;

    @PostMapping("/task/add")
    public Response<String> exportImage(@RequestBody ImageExportCustomTaskParams taskParams){
        // The task parameters come as a JSON body, and the service's String result is returned
        // unchanged.
        return Response.ok(imageExportService.exportImage(taskParams));
    }

    @GetMapping("/task/detail")
    public Response<ImageExportCustomTask> getNodeDetail(@RequestParam String taskId){
        return Response.ok(imageExportService.getTaskDetail(taskId));
    }

    @PostMapping("/task/delete")
    public Response<Integer> deleteExportData(@RequestParam String taskId){
        // The taskId is a required query parameter on this POST, and the service's Integer result
        // is passed through.
        return Response.ok(imageExportService.deleteExportData(taskId));
    }
}
