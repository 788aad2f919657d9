package com.garralin.imagedb.apply.dto.apply;

import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 影像数据订单查询条件（ImgOrderDao 中的 dto）
 */
@Data
public class ImageOrderFilterDTO {

    /**
     * 订单编号（模糊匹配）
     */
    private String number;

    /**
     * 申请时间下限
     */
    private Date startTime;

    /**
     * 申请时间上限（当天）
     */
    private Date endTime;

    /**
     * 订单状态，以逗号分隔
     */
    private String status;

    /**
     * 订单状态列表
     */
    private List<String> statusList;
}
