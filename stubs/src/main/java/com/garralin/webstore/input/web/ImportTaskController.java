/*
 * Exposes REST endpoints under /platform/import that pass schema and task requests straight to the
 * schema and task services and wrap each result in Response.ok; only schema creation is reshaped
 * here, by toSchema, which takes the plugin class name from plugin.className, a plain plugin
 * string, or else pluginClassName, and turns a non-string paramValues into JSON text.
 */
package com.garralin.webstore.input.web;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.webstore.input.dto.ImpPluginDTO;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.dto.ImpTaskDetailDTO;
import com.garralin.webstore.input.service.ImpSchemeService;
import com.garralin.webstore.input.service.ImpTaskService;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the platform's import-task pages, for trying imports by hand: schemas, tasks,
 * starting/stopping and following a task.
 */
@RestController
@RequestMapping("/platform/import")
public class ImportTaskController {
    @Resource
    private ImpSchemeService impSchemeService;
    @Resource
    private ImpTaskService impTaskService;

    /**
     * Body: {"name", "plugin": {"className"} (or "pluginClassName"), "paramValues": JSON text or
     * object, "description", "groupName"}; answers the new id.
     */
    @PostMapping("/schema")
    public Response<Long> createSchema(@RequestBody Map<String, Object> body) {
        return Response.ok(impSchemeService.createSchema(toSchema(body)));
    }

    /**
     * Body: ImpTaskCreateDTO (schemaId, sourceParams and settingParams as JSON text, startTask);
     * answers the new id.
     */
    @PostMapping("/task")
    public Response<Long> createTask(@RequestBody ImpTaskCreateDTO createDTO) {
        return Response.ok(impTaskService.createTask(createDTO));
    }

    @PostMapping("/task/start")
    public Response<Object> startTask(@RequestParam Long id) {
        impTaskService.startTask(id);
        return Response.ok();
    }

    @PostMapping("/task/stop")
    public Response<Object> stopTask(@RequestParam Long id) {
        impTaskService.stopTask(id);
        return Response.ok();
    }

    @GetMapping("/task/detail")
    public Response<ImpTaskDetailDTO> getTaskDetail(@RequestParam Long id) {
        return Response.ok(impTaskService.getTaskDetail(id));
    }

    /**
     * Waits up to timeoutMs for the task's run to end; answers whether it has.
     */
    @GetMapping("/task/wait")
    public Response<Boolean> waitForTask(@RequestParam Long id, @RequestParam(defaultValue = "60000") long timeoutMs) {
        return Response.ok(impTaskService.waitForTask(id, timeoutMs));
    }

    private static ImpSchemaDTO toSchema(Map<String, Object> body) {
        Assert.notNull(body, "请指定入库方案！");
        ImpSchemaDTO schema = new ImpSchemaDTO();
        schema.setName(body.get("name") == null ? null : body.get("name").toString());
        schema.setDescription(body.get("description") == null ? null : body.get("description").toString());
        schema.setGroupName(body.get("groupName") == null ? null : body.get("groupName").toString());
        Object plugin = body.get("plugin");
        String className = null;
        if (plugin instanceof Map) {
            Object value = ((Map<?, ?>) plugin).get("className");
            className = value == null ? null : value.toString();
        } else if (plugin instanceof String) {
            className = (String) plugin;
        }
        if (className == null && body.get("pluginClassName") != null) {
            className = body.get("pluginClassName").toString();
        }
        schema.setPlugin(new ImpPluginDTO(className));
        Object params = body.get("paramValues");
        schema.setParamValues(params == null || params instanceof String ? (String) params : JSON.toJSONString(params));
        return schema;
    }
}
