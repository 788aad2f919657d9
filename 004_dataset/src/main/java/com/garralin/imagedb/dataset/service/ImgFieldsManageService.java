/*
 * Contract for the image field library, which tree and getDetail expose as a tree of groups and
 * fields. It covers group create or update, field add and edit, deletion and node moves. It also
 * covers export, import from an uploaded file, and listing all fields or only system fields.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.imagedb.dataset.dto.ImgFieldBaseDTO;
import com.garralin.imagedb.dataset.dto.ImgGroupDTO;
import com.garralin.imagedb.dataset.dto.ImgTreeBaseDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgFieldEditDTO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * @ClassName ImgFieldsManageService  影像字段管理服务接口
 **/
public interface ImgFieldsManageService {

    /**
     * 获取影像字段树结构
     */
    List<ImgTreeBaseDTO> tree(String additionalFilter);

    ImgTreeBaseDTO getDetail(String id);

    String addOrUpdateGroup(ImgGroupDTO imgGroupDTO);

    /**
     * Adding takes the base DTO and returns a String, while editing uses a separate edit DTO and
     * returns nothing.
     */
    String addField(ImgFieldBaseDTO imgFieldBaseDTO);

    void editField(ImgFieldEditDTO imgFieldEditDTO);

    /**
     * Ids arrive here as one string, whereas ImgFieldBeforeDeleteEvent holds them as a list of
     * strings.
     */
    Integer deleteFields(String imgFieldIds);

    /**
     * 移动影像字段节点
     */
    void moveImgField(String id, String pid, Integer order);

    /**
     * 导出影像字段
     */
    void exportFields();

    /**
     * 导入影像字段
     */
    Boolean importFields(MultipartFile file);

    /**
     * 获取所有系统字段
     */
    List<ImgFieldBaseDTO> getSystemFields();

    /**
     * 获取所有字段
     */
    List<ImgFieldBaseDTO> getAllFields();
}
