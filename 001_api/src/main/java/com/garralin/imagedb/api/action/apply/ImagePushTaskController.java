/*
 * Exposes read-only HTTP endpoints under /push/task for paging image push tasks by image type and
 * date range, fetching one task, and paging the data records of a task. Each handler binds query
 * parameters and delegates to one ImagePushTaskService method, wrapping the result in Response.ok.
 * The controller holds no state besides the injected service.
 */
package com.garralin.imagedb.api.action.apply;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.apply.dto.push.ImagePushDataDTO;
import com.garralin.imagedb.apply.dto.push.ImagePushTaskDTO;
import com.garralin.imagedb.apply.service.ImagePushTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @ClassName ImagePushTaskController
 */
@RestController
@RequestMapping("/push/task")
@Api(tags = "03.05-影像数据推送任务")
public class ImagePushTaskController {

    /**
     * Injected service used by all three handlers.
     */
    @Resource
    private ImagePushTaskService imagePushTaskService;

    @ApiOperation("01-分页查询")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "imageType", value = "影像类型", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", required = false, value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", required = false, value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "startTime", required = false, value = "申请时间下限", paramType = "query"),
            @ApiImplicitParam(name = "endTime", required = false, value = "申请时间上限", paramType = "query")
    })
    @GetMapping("/list")
    public Response<PageList<ImagePushTaskDTO>> getTaskList(@RequestParam Integer imageType,
                                                            @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                            @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date startTime,
                                                            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date endTime) {
        // imageType carries no required=false, so Spring rejects a request that omits it. The
        // paging values default to 0 and 10. The dates are optional, parsed as yyyy-MM-dd, and
        // passed to the service as null when absent.
        return Response.ok(imagePushTaskService.list(imageType, pageIndex, rows, startTime, endTime));
    }

    @ApiOperation("02-获取任务详情")
    @ApiImplicitParam(name = "taskId", value = "任务标识", paramType = "query")
    @GetMapping("/detail")
    public Response<ImagePushTaskDTO> getTaskDetail(@RequestParam String taskId) {
        // taskId is required by the binding. A missing value fails before the service is reached.
        return Response.ok(imagePushTaskService.getDetail(taskId));
    }

    @ApiOperation("03-分页查询任务数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "taskId", value = "任务标识", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", required = false, value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", required = false, value = "每页数量", paramType = "query", defaultValue = "10"),
    })
    @GetMapping("/data/list")
    public Response<PageList<ImagePushDataDTO>> getTaskDataList(@RequestParam String taskId,
                                                                @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                                @RequestParam(required = false, defaultValue = "10") Integer rows) {
        // taskId is required, and pageIndex and rows fall back to 0 and 10 when they are missing
        // or empty before being handed to the service.
        return Response.ok(imagePushTaskService.dataList(taskId, pageIndex, rows));
    }
}
