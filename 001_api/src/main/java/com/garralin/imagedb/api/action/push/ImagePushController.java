/*
 * Exposes one POST endpoint at /image/push/image that reads a JSON filter body, passes it to the
 * push service and wraps the returned push record in an ok response.
 */
package com.garralin.imagedb.api.action.push;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.apply.dto.push.ImagePushFilterDTO;
import com.garralin.imagedb.apply.entity.ImgPush;
import com.garralin.imagedb.apply.service.ImagePushService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/image/push")
@Api(tags = "07.03-影像数据推送")
public class ImagePushController {

    /**
     * Container-injected service; the controller keeps no other state.
     */
    @Resource
    private ImagePushService imagePushService;

    @ApiOperation("01-影像数据推送")
    @PostMapping("/image")
    public Response<ImgPush> pushImageData(@RequestBody ImagePushFilterDTO filterDTO) {
        // Exceptions from the service propagate unwrapped; only a normal return becomes
        // Response.ok.
        return Response.ok(imagePushService.pushImageData(filterDTO));
    }

}
