package com.garralin.imagedb.apply.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementApprovalDTO;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementCreateDTO;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementFilterDTO;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementVO;

/**
 * 卫星载图采购
 *
 */
public interface ImageRequirementService {

    /**
     * 创建采购
     *
     * @param createDTO 采购需求
     * @return 采购id
     */
    String createImageRequirement(ImageRequirementCreateDTO createDTO);

    /**
     * 获得采购列表
     *
     * @param filter 过滤条件
     * @return 采购列表
     */
    PageList<ImageRequirementVO> listImageRequirement(ImageRequirementFilterDTO filter);

    /**
     * 获得我的采购列表
     *
     * @param filterDTO 过滤条件
     * @return 我的采购列表
     */
    PageList<ImageRequirementVO> myListImageRequirement(ImageRequirementFilterDTO filterDTO);

    /**
     * 撤销采购需求
     *
     * @param ids 采购id
     */
    void repealImageRequirement(String ids);

    /**
     * 审批采购需求
     *
     * @param approvalDTO 审批信息
     * @return 采购id
     */
    String approveImageRequirement(ImageRequirementApprovalDTO approvalDTO);
}
