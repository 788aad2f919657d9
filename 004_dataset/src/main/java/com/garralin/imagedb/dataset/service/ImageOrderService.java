package com.garralin.imagedb.dataset.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.apply.DownloadCheckResultDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderApprovalDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderCreateDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderFilterDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderResubmitDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderVO;
import com.garralin.imagedb.dataset.dto.query.ImageResult;

import java.util.List;

/**
 * Manages image orders through their lifecycle: create, view, list, approve, resubmit, repeal,
 * re-prepare data and delete. Images can be downloaded directly by data name. Alternatively,
 * download permits are created for chosen data names and later redeemed with
 * downloadImageDataByPermit. checkImageDataCanDownload reports per data name whether it may be
 * downloaded.
 */
public interface ImageOrderService {

    /**
     * 创建订购单
     * @param dto
     * @return 订购单ID
     */
    String createImageOrder(ImageOrderCreateDTO dto);

    /**
     * 获取订购单详细信息
     * @param orderId
     * @return
     */
    ImageOrderVO getImageOrder(String orderId);

    /**
     * 分页获取订单中的影像数据
     * @param orderId
     * @param pageNo
     * @param pageSize
     * @return
     */
    ImgPageList<ImageResult> getImageList(String orderId, Integer pageNo, Integer pageSize, Integer maxRows);

    /**
     * 分页获取部分订单影像
     *
     * @param ids
     * @param pageNo
     * @param pageSize
     * @param maxRows
     * @return
     */
    PageList<ImageResult> getImageListFromIDs(String ids, Integer pageNo, Integer pageSize, Integer maxRows);

    /**
     * 分页查询订单列表
     * filterDTO为空时 即加载订单历史记录 此时获取工作空间内的订单
     * filterDTO不为空时 即加载相应类型的订单列表 owner 如果是全局空间 则查询全局订单 如果是工作空间 则查询工作空间订单
     * @param pageNo
     * @param pageSize
     * @param filterDTO
     * @return
     */
    PageList<ImageOrderVO> listImageOrder(Integer pageNo,Integer pageSize,ImageOrderFilterDTO filterDTO);

    /**
     * 撤销订单
     * @param orderId
     */
    void repealImageOrder(String orderId);

    /**
     * 再次提交订单
     * @param orderId
     * @param dto
     * @return
     */
    String resubmitImageOrder(String orderId, ImageOrderResubmitDTO dto);

    /**
     * 审核订单
     * @param dto
     * @return
     */
    String approveImageOrder(ImageOrderApprovalDTO dto);

    /**
     * 重新准备影像数据
     * @param orderId
     * @return 返回MVT影像服务地址
     */
    String rePreparingData(String orderId);

    /**
     * 删除订单
     * @param orderId
     */
    void delImageOrder(String orderId);

    /**
     * 下载影像
     * 获取所有的影像名称
     * @param orderId
     */
    void downloadImageDataNameList(String orderId);

    /**
     * 判断影像数据是否可以下载
     * @param orderId
     * @param dataNames 影像名称
     */
    List<DownloadCheckResultDTO>  checkImageDataCanDownload(String orderId, List<String> dataNames);

    /**
     * 通过影像名称下载影像数据
     * @param orderId
     * @param dataName
     */
    void downloadImageData(String orderId, String dataName);

    /**
     * 创建下载许可
     * @param orderId
     * @param dataNames
     * @return
     */
    List<String> createDownloadPermit(String orderId, List<String> dataNames);

    /**
     * 通过下载许可下载数据
     * @param permitId
     */
    void downloadImageDataByPermit(String permitId);
}
