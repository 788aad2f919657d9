package com.garralin.imagedb.dataset.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.apply.ImageApplyCreateDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageApplyVO;
import com.garralin.imagedb.dataset.dto.query.ImageResult;

/**
 * Creates, lists and deletes mosaic image products, and pages through or removes the images inside
 * each product.
 */
public interface ImageApplyService {

    /**
     * 新增镶嵌影像制作
     * @param dto
     * @return id 返回镶嵌影像图id
     */
    String createImageApply(ImageApplyCreateDTO dto);

    /**
     * 分页查询影像制作结果列表
     * @param pageNo
     * @param pageSize
     * @return
     */
    PageList<ImageApplyVO> getImageApplyList(Integer pageNo, Integer pageSize);

    /**
     * 删除镶嵌影像
     * @param applyId
     */
    void delImageApply(String applyId);

    /**
     * 分页获取镶嵌影像图影像数据
     * @param applyId
     * @param pageNo
     * @param pageSize
     * @return
     */
    ImgPageList<ImageResult> getImageList(String applyId, Integer pageNo, Integer pageSize, Integer maxRows);

    /**
     * 删除镶嵌图中的影像
     * @param applyId
     * @param imageId
     */
    void delImage(String applyId, String imageId);
}
