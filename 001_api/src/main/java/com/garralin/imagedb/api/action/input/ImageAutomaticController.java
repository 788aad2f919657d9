/*
 * Creates unattended image-product import tasks for two request kinds: a single quick-correction
 * product request, or a list of thematic product requests. Both handlers follow the same sequence.
 * They take the current servlet request from Spring's thread-bound context and load the logged-in
 * user. They read the Satoken header and overwrite the user's role with the configured admin role
 * id. They then register that user under the token in a final-user cache, call the task service,
 * and remove the entry in a finally block.
 */
package com.garralin.imagedb.api.action.input;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.imagedb.apply.user.LoginUserInfoWithDep;
import com.garralin.imagedb.apply.user.UserInfoService;
import com.garralin.imagedb.input.dto.automatic.AutomaticTaskSimpleDTO;
import com.garralin.imagedb.input.dto.automatic.ImageProductAutomaticTaskCreateDTO;
import com.garralin.imagedb.input.dto.automatic.ThematicTaskCreateDTO;
import com.garralin.imagedb.input.service.ImageAutomaticTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
@RequestMapping("/image/product")
@Api(tags = "04.03-无人值守影像自动生产")
public class ImageAutomaticController {

	@Resource
	private ImageAutomaticTaskService imageAutomaticTaskService;

	@Resource
	private UserInfoService userInfoService;

	@Resource
	private UserRightProperties userRightProperties;

	@ApiOperation(value = "01-快纠产品入库请求接口")
	@PostMapping(value = "/import/task/create")
	public Response<List<AutomaticTaskSimpleDTO>> createImportTask(@RequestBody ImageProductAutomaticTaskCreateDTO taskCreateDTO) {
		// getRequestAttributes returns the attributes bound to the current thread, so the cast
		// relies on the handler running inside a servlet request.
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = requestAttributes.getRequest();
		LoginUserInfoWithDep userInfo = userInfoService.getUserInfo();
		// The Satoken header value is the key both for adding the cache entry and for removing it
		// afterwards, so the same token reaches both calls.
		String token = request.getHeader("Satoken");
		//1.设置无人值守值守接口的权限
		userInfo.setRoleId(userRightProperties.getAdminRoleId());	//roleId:超级管理员
		//2.添加最终roles缓存，注意，在最后删除最终角色
		try {
			// The add sits inside try, so removal in finally runs whether the service returns,
			// throws, or the add itself fails.
			userInfoService.addFinalUserCache(token, userInfo);
			return Response.ok(imageAutomaticTaskService.createImportTask(taskCreateDTO));
		}finally {
			userInfoService.removeFinalUserCache(token);
		}
	}

	@ApiOperation(value = "02-专题产品入库请求接口")
	@PostMapping(value = "/thematic/import/task/create")
	public Response<List<AutomaticTaskSimpleDTO>> createThematicImportTask(@RequestBody List<ThematicTaskCreateDTO> taskCreateDTO) {
		// Same token, role and cache sequence as the product endpoint; only the body, a list of
		// thematic task requests, and the service method differ.
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = requestAttributes.getRequest();
		LoginUserInfoWithDep userInfo = userInfoService.getUserInfo();
		String token = request.getHeader("Satoken");
		//1.设置无人值守值守接口的权限
		userInfo.setRoleId(userRightProperties.getAdminRoleId());	//roleId:超级管理员
		//2.添加最终roles缓存，注意，在最后删除最终角色
		try {
			userInfoService.addFinalUserCache(token, userInfo);
			return Response.ok(imageAutomaticTaskService.createThematicImportTask(taskCreateDTO));
		}finally {
			userInfoService.removeFinalUserCache(token);
		}
	}
}
