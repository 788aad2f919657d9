/*
 * Starts an image import task from a schema name and a data path, returning the service's string
 * result wrapped in Response.
 */
package com.garralin.imagedb.api.action.input;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.input.dto.SchemaTaskCreateDTO;
import com.garralin.imagedb.input.service.ImageImportTaskCreateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/import/image/task")
@Api(tags = "04.02-入库任务")
public class ImageImportTaskController {
	@Resource
	private ImageImportTaskCreateService taskService;

	@ApiOperation(value = "01-创建入库任务")
	@PostMapping(value = "/create")
	public Response<String> createTask(@RequestBody SchemaTaskCreateDTO taskCreateDTO){

		// The body is unpacked here, so the service receives the two values rather than the DTO;
		// nothing else from the body reaches it.
		return Response.ok(taskService.createImportTask(taskCreateDTO.getSchemaName(), taskCreateDTO.getDataPath()));

	}


}
