/*
 * Contract for managing image type models, which tree, getDetail and the group and type edit
 * methods expose as a tree. Besides listing, editing, deleting and moving, it offers two lookups
 * that delete-guard listeners rely on. getDatumTypeFieldByIds serves image fields, and
 * getDatumTypeByFileModelId, which takes a Long id, serves file structure models. A non-empty
 * result from either one makes its listener reject the deletion. exportDatumType writes a field
 * template as Excel through the servlet response.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.dataset.dto.ImgGroupDTO;
import com.garralin.imagedb.dataset.dto.ImgTreeBaseDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgDatumTypeEditDTO;
import com.garralin.imagedb.dataset.dto.edit.ImgDatumTypeFieldEditDTO;
import com.garralin.imagedb.dataset.entity.ImgDatumTypeField;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @ClassName ImgDatumTypeService  影像类型模型管理服务接口
 **/
public interface ImgDatumTypeService {

    /**
     * 获取影像类型模型树结构
     */
    List<ImgTreeBaseDTO> tree(String datumTypeFilter);

    List<ImgDatumTypeDTO> list(String searchStr);

    ImgTreeBaseDTO getDetail(String datumTypeId);

    String addOrUpdateGroup(ImgGroupDTO imgGroupDTO);

    String addOrUpdateDatumType(ImgDatumTypeEditDTO imgDatumTypeEditDTO);

    /**
     * Takes the same DTO type that ImgDatumTypeFieldAfterChangeEvent carries.
     */
    void saveDatumTypeFields(ImgDatumTypeFieldEditDTO fieldEditDTO);

    Integer deleteDatumType(String ids);

    void moveDatumType(String id, String newParentId, Integer index);

    /**
     * ImgFieldBeforeDeleteEventListener treats any non-empty result as proof that the fields are
     * in use and throws.
     */
    List<ImgDatumTypeField> getDatumTypeFieldByIds(List<String> ids);

    /**
     * 根据文件结构模型主键查询影像类型模型集合
     * @param fileModelId 文件结构模型主键
     */
    List<ImgDatumTypeDTO> getDatumTypeByFileModelId(Long fileModelId);

    /**
     * 导出影像类型模型字段模板(Excel)
     */
    void exportDatumType(String id, HttpServletRequest request, HttpServletResponse response);
}
