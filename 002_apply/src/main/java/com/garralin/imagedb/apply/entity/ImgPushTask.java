/*
 * Describes one image push task, from its flow and acceptor to the data counts and the raw request
 * and response messages, as a serializable bean.
 */
package com.garralin.imagedb.apply.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class ImgPushTask implements Serializable {
    /**
     * 推送任务ID
     */
    private String fId;

    /**
     * 推送影像流程名称
     */
    private String fName;

    /**
     * 影像种类
     */
    private Integer fImagetype;

    /**
     * 流程id
     */
    private String fFlow;

    /**
     * 任务接收人
     */
    private String fAcceptor;

    /**
     * 推送时间
     */
    private Date fPushtime;

    /**
     * 推送数据量
     */
    private Integer fDatacount;

    /**
     * 已成功推送数据量
     */
    private Integer fSuccess;

    /**
     * 推送信息摘要
     */
    private String fMsg;

    /**
     * 请求报文
     */
    private String fRequest;

    /**
     * 响应报文
     */
    private String fResponse;

    private static final long serialVersionUID = 1L;
}
