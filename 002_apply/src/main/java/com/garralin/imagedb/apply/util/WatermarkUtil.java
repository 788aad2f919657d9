/*
 * Wraps the HTTP JSON API of a watermark and encryption service in static calls: reading agent
 * information, submitting embed and encrypt tasks, and fetching a task by id. Every method first
 * normalises the base URL to end in "/" and appends a fixed endpoint path. It then sends a GET or
 * a form-style POST through HttpClientUtil and reads a response envelope of code, msg and data. A
 * code of 0 returns the mapped data; any other code, or an empty response, becomes a
 * RuntimeException. No state is shared between calls apart from the logger.
 */
package com.garralin.imagedb.apply.util;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;
import com.garralin.imagedb.apply.dto.watermark.AgentInfo;
import com.garralin.imagedb.apply.dto.watermark.EmbedTaskCreateParams;
import com.garralin.imagedb.apply.dto.watermark.EncryptTaskCreateParams;
import com.garralin.imagedb.apply.dto.watermark.WatermarkTask;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 水印工具类
 */

public class WatermarkUtil {

    /**
     * Used only by the two task-submission methods, which log the full request map before posting.
     */
    private static final Logger log = LoggerFactory.getLogger(WatermarkUtil.class);

    /**
     * 获取代理信息
     */
    public static AgentInfo getAgentInfo(String url) {
        // The url must be non-null, because endsWith is called on it directly. Appending the slash
        // lets a base of either "svc" or "svc/" resolve to "svc/api/v1/gm/agentInfo/get".
        if(!url.endsWith("/")) {
            url = url + "/";
        }
        AgentInfo agentInfo = null;
        url = String.format("%sapi/v1/gm/agentInfo/get", url);
        String result = HttpClientUtil.doGet(url);
        if(StringUtil.isNotEmpty(result)) {
            JSONObject resultJson = JSONObject.parseObject(result);
            // getInteger returns a boxed value that is unboxed into int here, so the envelope must
            // include "code". Without it this line throws rather than reaching the error branch.
            int code = resultJson.getInteger("code");
            if(code == 0) {
                agentInfo = new AgentInfo();
                JSONObject data = resultJson.getJSONObject("data");
                // Only agentId and hostName are copied from data. Any other fields in the response
                // are dropped.
                agentInfo.setAgentId(data.getString("agentId"));
                agentInfo.setHostName(data.getString("hostName"));

                return agentInfo;
            } else {
                String msg = resultJson.getString("msg");
                throw new RuntimeException("获取获取代理信息失败:" + msg);
            }
        } else {
            throw new RuntimeException("获取获取代理信息失败，未获取到响应参数！");
        }
    }

    /**
     * 添加水印任务
     */
    public static String addEmbedTask(String url, EmbedTaskCreateParams params) {
        if(!url.endsWith("/")) {
            url = url + "/";
        }
        url = String.format("%sopen-api/v1/task/watermark/addEmbedTask", url);

        // Initial capacity 0 only sizes the map at creation; HashMap grows as entries are added.
        Map<String, String> param = new HashMap<>(0);

        // 用户信息
        param.put("userInfor", params.getUserInfor());

        // 项目编码
        if(params.getCode() != null) {
            param.put("code", params.getCode());
        }

        // 分发对象
        if(params.getDistributor() != null) {
            param.put("distributor", params.getDistributor());
        }

        // 分发人
        if(params.getDistributionOperator() != null) {
            param.put("distributionOperator", params.getDistributionOperator());
        }

        // 备注
        if(params.getRemark() != null) {
            param.put("remark", params.getRemark());
        }

        // 输入数据目录
        param.put("inPath", params.getInPath());

        // 输出数据目录
        if(params.getOutPath() != null) {
            param.put("outPath", params.getOutPath());
        }

        // 是否拷贝数据
        if(params.getIsCopyData() != null) {
            // Boolean flags are sent as the literal strings "true" or "false", because the form
            // map holds only strings. A null flag leaves the key out rather than sending "false".
            param.put("isCopyData", params.getIsCopyData() ? "true":"false");
        }

        param.put("agentId", params.getAgentId());

        // The logged text is the whole parameter map serialised to JSON, including userInfor and
        // agentId.
        log.info("发送水印任务请求：" + JSONObject.toJSONString(param));
        String result = HttpClientUtil.doPost(url, param);
        if(StringUtil.isNotEmpty(result)) {
            JSONObject resultJson = JSONObject.parseObject(result);
            int code = resultJson.getInteger("code");
            if(code == 0) {
                JSONObject data = resultJson.getJSONObject("data");
                // The new task's id is the only value returned. Pass it to getWatermarkTask later
                // to poll the task's status.
                return data.getString("taskId");
            } else {
                String msg = resultJson.getString("msg");
                throw new RuntimeException("添加水印任务失败:" + msg);
            }
        } else {
            throw new RuntimeException("添加水印任务失败，未获取到响应参数！");
        }
    }

    /**
     * 添加数据加密任务
     */
    public static String addEncryptTask(String url, EncryptTaskCreateParams params) {
        if(!url.endsWith("/")) {
            url = url + "/";
        }
        url = String.format("%sopen-api/v1/task/securityControl/addEncryptTask", url);

        Map<String, String> param = new HashMap<>(0);

        // 用户信息
        if(params.getUserInfor() != null) {
            param.put("userInfor", params.getUserInfor());
        }

        // 是否指定用户所在单位
        if(params.getIsSpecifyUserUnit() != null) {
            // For example, isSpecifyUserUnit = Boolean.TRUE is sent as "true", Boolean.FALSE as
            // "false", and null is not sent at all.
            param.put("isSpecifyUserUnit", params.getIsSpecifyUserUnit() ? "true":"false");
        }

        // 项目编码
        if(params.getCode() != null) {
            param.put("code", params.getCode());
        }

        // 联系人姓名
        if(params.getContactsName() != null) {
            param.put("contactsName", params.getContactsName());
        }

        // 联系人电话
        if(params.getContactsPhone() != null) {
            param.put("contactsPhone", params.getContactsPhone());
        }

        // 开始时间
        param.put("beginTime", params.getBeginTime());

        // 结束时间
        if(params.getEndTime() != null) {
            param.put("endTime", params.getEndTime());
        }

        // 是否结束时间无限期
        if(params.getIsEndTimeNoDeadline() != null) {
            param.put("isEndTimeNoDeadline", params.getIsEndTimeNoDeadline() ? "true":"false");
        }

        // 备注
        if(params.getRemark() != null) {
            param.put("remark", params.getRemark());
        }

        // 输入数据目录
        param.put("inPath", params.getInPath());

        // 输出数据目录
        if(params.getOutPath() != null) {
            param.put("outPath", params.getOutPath());
        }

        // 是否拷贝数据
        if(params.getIsCopyData() != null) {
            param.put("isCopyData", params.getIsCopyData() ? "true":"false");
        }

        param.put("agentId", params.getAgentId());

        // The error messages below name the encrypt task. The log text itself is the same as in
        // addEmbedTask, so the endpoint in url is what distinguishes the two requests.
        log.info("发送水印任务请求：" + JSONObject.toJSONString(param));
        String result = HttpClientUtil.doPost(url, param);
        if(StringUtil.isNotEmpty(result)) {
            JSONObject resultJson = JSONObject.parseObject(result);
            int code = resultJson.getInteger("code");
            if(code == 0) {
                JSONObject data = resultJson.getJSONObject("data");
                return data.getString("taskId");
            } else {
                String msg = resultJson.getString("msg");
                throw new RuntimeException("添加数据加密任务失败:" + msg);
            }
        } else {
            throw new RuntimeException("添加数据加密任务失败，未获取到响应参数！");
        }
    }

    /**
     * 获取水印任务信息
     */
    public static WatermarkTask getWatermarkTask(String url, String taskId) {
        if(!url.endsWith("/")) {
            url = url + "/";
        }
        // taskId is inserted into the query string exactly as given, without encoding. For
        // example, base "svc" and id "42" give "svc/open-api/v1/task/getTask?id=42".
        url = String.format("%sopen-api/v1/task/getTask?id=%s", url, taskId);
        String result = HttpClientUtil.doGet(url);
        if(StringUtil.isNotEmpty(result)) {
            JSONObject resultJson = JSONObject.parseObject(result);
            int code = resultJson.getInteger("code");
            if(code == 0) {
                JSONObject data = resultJson.getJSONObject("data");
                WatermarkTask task = new WatermarkTask();
                // Most fields are copied as strings, including isCopyData, timestamps and
                // timeElapsed. Only fileNum is read as Integer and fileSize as Long, and both may
                // be null when absent from data.
                task.setId(data.getString("id"));
                task.setType(data.getString("type"));
                task.setStatus(data.getString("status"));
                task.setBeginTime(data.getString("beginTime"));
                task.setEndTime(data.getString("endTime"));
                task.setTimeElapsed(data.getString("timeElapsed"));
                task.setDataResult(data.getString("dataResult"));
                task.setInPath(data.getString("inPath"));
                task.setOutPath(data.getString("outPath"));
                task.setIsCopyData(data.getString("isCopyData"));
                task.setFileNum(data.getInteger("fileNum"));
                task.setFileSize(data.getLong("fileSize"));
                task.setCreatedAt(data.getString("createdAt"));
                task.setRemark(data.getString("remark"));

                return task;
            } else {
                String msg = resultJson.getString("msg");
                // The service's msg field is appended to the exception message, so the caller sees
                // the remote reason for a non-zero code.
                throw new RuntimeException("获取水印任务失败:" + msg);
            }
        } else {
            throw new RuntimeException("获取水印任务失败，未获取到响应参数！");
        }
    }
}
