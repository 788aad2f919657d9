/*
 * Declares how image requirements are handled. A requirement is created from a DTO and its ID is
 * returned, requirements are listed page by page through a filter DTO, and a user can withdraw one
 * by ID. An administrator's decision is processed through an approval DTO that returns a string.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.dataset.dto.requirement.ImageRequirementApprovalDTO;
import com.garralin.imagedb.dataset.dto.requirement.ImageRequirementCreateDTO;
import com.garralin.imagedb.dataset.dto.requirement.ImageRequirementFilterDTO;
import com.garralin.imagedb.dataset.dto.requirement.ImageRequirementVO;

public interface ImageRequirementService {

    /**
     * 新增影像需求
     * @param dto
     * @return id 返回影像图id
     */
    String createImageRequirement(ImageRequirementCreateDTO dto);

    /**
     * 分页查询影像需求列表
     * @param requirementFilterDTO
     * @return
     */
    PageList<ImageRequirementVO> listImageRequirement(ImageRequirementFilterDTO requirementFilterDTO);

    /**
     * 通过用户申请 撤销申请
     * @param requirementId
     */
    void repealImageRequirement(String requirementId);

    /**
     * 根据管理员的不同操作  处理需求申请
     * @param dto
     */
    String approveImageRequirement(ImageRequirementApprovalDTO dto);
}
