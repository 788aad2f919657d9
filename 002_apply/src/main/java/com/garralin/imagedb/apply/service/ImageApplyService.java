package com.garralin.imagedb.apply.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.apply.dto.apply.ImageApplyCreateDTO;
import com.garralin.imagedb.apply.dto.apply.ImageApplyVO;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.query.ImageResult;

/**
 * 卫星载图单包申请服务类
 *
 */
public interface ImageApplyService {

    /**
     * 新增卫星载图单包申请
     *
     * @param createDTO 立即可见信息
     * @return 申请记录的id
     */
    String createImageApply(ImageApplyCreateDTO createDTO);

    /**
     * 获得卫星载图申请列表
     * @param pageNum  pageNum
     * @param pageSize pageSize
     * @return 单包申请的分页信息
     */
    PageList<ImageApplyVO> getImageApplyList(Integer pageNum, Integer pageSize);

    /**
     * 删除卫星载图申请
     *
     * @param ids id
     */
    void delImageApply(String ids);

    /**
     * 获得卫星载图列表
     * @param applyId id
     * @param pageIndex pageIndex
     * @param rows     rows
     * @param size 缩略图尺寸(64/128/256)
     * @return Image的分页信息
     */
    ImgPageList<ImageResult> getImageList(String applyId, Integer pageIndex, Integer rows, Integer size);

    /**
     * 删除卫星载图申请中的卫星载图
     *
     * @param applyId applyId
     * @param ids ids
     */
    void delImage(String applyId, String ids);
}
