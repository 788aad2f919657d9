/*
 * Exposes HTTP endpoints that manage metadata plugins: their list and details, their lifecycle,
 * file exchange, parse checks and field-mapping import. No handler contains logic beyond unpacking
 * parameters or body fields and wrapping the service result in Response. The exception is the list
 * endpoint, which chooses between two services. All other endpoints delegate to
 * ImageMetaPluginService.
 */
package com.garralin.imagedb.api.action.input;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.input.dto.meta.ImageMetaPluginDTO;
import com.garralin.imagedb.input.dto.meta.MetaFieldMappingCheckDTO;
import com.garralin.imagedb.input.dto.meta.MetaPluginAddDTO;
import com.garralin.imagedb.input.dto.meta.MetaPluginCopyDTO;
import com.garralin.imagedb.input.dto.meta.MetaPluginEditDTO;
import com.garralin.imagedb.input.dto.meta.PluginDTO;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;
import com.garralin.imagedb.input.service.ImageMetaDataPluginService;
import com.garralin.imagedb.input.service.ImageMetaPluginService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/import/metadata/plugin")
@Api(tags = "04.01-元数据插件")
public class ImageMetaDataPluginController {
	@Resource
	private ImageMetaDataPluginService imageMetaDataPluginService;

	@Resource
	private ImageMetaPluginService imageMetaPluginService;

	@ApiOperation(value = "01.01-元数据插件列表(配置文件)")
	@GetMapping(value = "/list")
	public Response<List<MetaPluginInfo>> list() {
		// The first source is ImageMetaDataPluginService, labelled as the configuration-file list.
		List<MetaPluginInfo> metaPluginList = imageMetaDataPluginService.list();
		// Only an empty list triggers the fallback to the second service; the two sources are
		// never merged.
		if (metaPluginList.size() == 0) {
			return Response.ok(imageMetaPluginService.getMetaPluginInfoList());
		}
		return Response.ok(metaPluginList);
	}

	@ApiOperation(value = "01.02-元数据插件列表")
	@GetMapping(value = "/config/list")
	public Response<List<ImageMetaPluginDTO>> getList(@RequestParam(required = false) String keyword) {
		return Response.ok(imageMetaPluginService.getList(keyword));
	}

	@ApiOperation(value = "02-元数据插件详情")
	@GetMapping(value = "/detail")
	public Response<ImageMetaPluginDTO> getDetail(@RequestParam String id) {
		return Response.ok(imageMetaPluginService.getDetail(id));
	}

	@ApiOperation(value = "03-添加元数据插件")
	@PostMapping(value = "/add")
	public Response<String> addMetaPlugin(@RequestBody MetaPluginAddDTO addDTO) {
		// Only the name and description are taken from the body, so the service builds the rest of
		// the plugin itself.
		return Response.ok(imageMetaPluginService.addMetaPlugin(addDTO.getName(), addDTO.getDesc()));
	}

	@ApiOperation(value = "04-修改元数据插件")
	@PostMapping(value = "/update")
	public Response<String> updateMetaPlugin(@RequestBody MetaPluginEditDTO editDTO) {
		// The id selects the plugin, and only its name and description are passed for the change.
		return Response.ok(imageMetaPluginService.updateMetaPlugin(editDTO.getId(),editDTO.getName(),editDTO.getDesc()));
	}

	@ApiOperation(value = "05-保存元数据插件")
	@PostMapping(value = "/save")
	public Response<String> saveMetaPlugin(@RequestBody ImageMetaPluginDTO metaPlugin) {
		// Unlike update, save passes the whole plugin DTO, the same type that detail and mapping
		// import return.
		return Response.ok(imageMetaPluginService.saveMetaPlugin(metaPlugin));
	}

	@ApiOperation(value = "06-删除元数据插件")
	@PostMapping(value = "/delete")
	public Response<Integer> deleteMetaPlugin(@RequestParam String id) {
		// The id arrives as a request parameter although this is a POST, and the service's Integer
		// result is returned unchanged.
		return Response.ok(imageMetaPluginService.deleteMetaPlugin(id));
	}

	@ApiOperation(value = "07-复制元数据插件")
	@PostMapping(value = "/copy")
	public Response<String> copyMetaPlugin(@RequestBody MetaPluginCopyDTO copyDTO){
		// Both the source id and the target id come from the body and are passed to the service in
		// that order.
		return Response.ok(imageMetaPluginService.copyMetaPlugin(copyDTO.getSourceId(),copyDTO.getTargetId()));
	}

	@ApiOperation(value = "08-导入元数据插件")
	@PostMapping(value = "/import")
	public Response<String> importMetaPlugin(@RequestPart MultipartFile file) {
		// The upload must be a multipart part named file, matching the parameter name.
		return Response.ok(imageMetaPluginService.importMetaPlugin(file));
	}

	@ApiOperation(value = "09-导出元数据插件")
	@GetMapping(value = "/export")
	public void exportMetaPlugin(@RequestParam String id) {
		imageMetaPluginService.exportMetaPlugin(id);
	}

	@ApiOperation(value = "10-校验元数据解析")
	@GetMapping(value = "/check")
	public Response<List<MetaFieldMappingCheckDTO>> checkMetaPlugin(@RequestParam String id,
																	@RequestParam String metaFilePath) {
		// Takes a plugin id and a metadata file path, and returns one check entry per field
		// mapping in the service's list.
		return Response.ok(imageMetaPluginService.checkMetaPlugin(id, metaFilePath));
	}

	@ApiOperation(value = "11-导入元数据插件字段映射")
	@PostMapping(value = "/import/mapping")
	public Response<ImageMetaPluginDTO> importMetaPluginMapping(@RequestParam String id,
																@RequestPart MultipartFile mappingFile) {
		// The id comes as a parameter and the mapping upload comes as a multipart part named
		// mappingFile; the plugin DTO from the service is returned.
		return Response.ok(imageMetaPluginService.importMetaPluginMapping(id, mappingFile));
	}

	@ApiOperation(value = "12-插件列表")
	@GetMapping(value = "/plugin/list")
	public Response<List<PluginDTO>> getPluginList() {
		return Response.ok(imageMetaPluginService.getPluginList());
	}
}
