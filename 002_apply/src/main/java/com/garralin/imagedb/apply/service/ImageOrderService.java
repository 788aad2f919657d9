package com.garralin.imagedb.apply.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.dataset.dto.query.FileDataDownloadCheckResultDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderApprovalDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderCreateDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderFilterDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderResubmitDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderVO;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.query.ImageResult;

import java.util.List;

/**
 * 卫星载图包含批量下载和单景下载
 *
 */
public interface ImageOrderService {

    /**
     * 新增单景申请
     *
     * @param createDTO application
     * @return orderId
     */
    String createImageOrder(ImageOrderCreateDTO createDTO);

    /**
     * 获取图片申请详情
     *
     * @param id 图片申请id
     * @return 图片申请详情
     */
    ImageOrderVO getImageOrder(String id);

    /**
     * 获得图片申请包含的Image列表
     *
     * @param orderId   id
     * @param pageIndex pageIndex
     * @param rows      rows
     * @param size      缩略图尺寸(64/128/256)
     * @return Image的分页信息
     */
    ImgPageList<ImageResult> getImageList(String orderId, Integer pageIndex, Integer rows, Integer size);

    /**
     * 以固定目录下的分页列表形式，获取一批影像数据的属性信息
     *
     * @param ids 图片id
     * @param pageIndex pageIndex
     * @param rows rows
     * @param size 缩略图尺寸(64/128/256)
     * @return 返回影像属性
     */
    PageList<ImageResult> getImageListFromIDs(String ids, Integer pageIndex, Integer rows, Integer size);

    /**
     * 获取图片申请分页列表
     *
     * @param pageNum  pageNum
     * @param pageSize pageSize
     * @param filter   filter
     * @return 图片申请分页列表
     */
    PageList<ImageOrderVO> listImageOrder(Integer pageNum, Integer pageSize, ImageOrderFilterDTO filter);

    /**
     * 获取我的图片申请分页列表
     *
     * @param pageNum  pageNum
     * @param pageSize pageSize
     * @param filter   filter
     * @return 我的图片申请分页列表
     */
    PageList<ImageOrderVO> myListImageOrder(Integer pageNum, Integer pageSize, ImageOrderFilterDTO filter);

    /**
     * 撤销申请
     *
     * @param ids 图片申请id
     */
    void repealImageOrder(String ids);

    /**
     * 重新提交申请
     *
     * @param id id
     * @param resubmitDTO 重新提交的信息
     * @return 重新提交的申请id
     */
    String resubmitImageOrder(String id, ImageOrderResubmitDTO resubmitDTO);

    /**
     * 审批图片申请
     *
     * @param approvalDTO 审批信息
     * @return id
     */
    String approveImageOrder(ImageOrderApprovalDTO approvalDTO);

    /**
     * 重新执行申请
     *
     * @param orderId id
     */
    String rePreparingData(String orderId);

    /**
     * 删除申请
     *
     * @param ids id
     */
    void delImageOrder(String ids);

    /**
     * 通过申请编号删除申请
     *
     * @param numbers id
     */
    void delImageOrderByNumber(String numbers);

    /**
     * 下载申请列表
     *
     * @param orderId 申请id
     */
    void downloadImageDataNameList(String orderId);

    /**
     * 校验可下载的数据
     *
     * @param orderId 申请id
     * @param dataIdArray 影像数据id
     * @return 校验结果
     */
    List<FileDataDownloadCheckResultDTO> checkImageDataCanDownload(String orderId, List<String> dataIdArray);

    /**
     * 下载影像数据
     *
     * @param orderId 申请id
     * @param dataId 影像数据id
     */
    void downloadImageData(String orderId, String dataId);

    /**
     * 创建下载凭证
     *
     * @param orderId 申请id
     * @param dataIds dataIds
     * @return 申请id
     */
    List<String> createDownloadPermit(String orderId, List<String> dataIds);

    /**
     * 根据下载凭证下载数据
     *
     * @param permit 下载凭证
     */
    void downloadImageDataByPermit(String permit);
}
