package com.garralin.imagedb.apply.service;

import com.garralin.imagedb.apply.dto.push.ImagePushFilterDTO;
import com.garralin.imagedb.apply.entity.ImgPush;

/**
 * Contract for pushing filtered imagery; each push returns an ImgPush record.
 */
public interface ImagePushService {
    /**
     * 推送影像
     * @param filter 筛选条件
     * @return 推送记录
     */
    ImgPush pushImageData(ImagePushFilterDTO filter);

}
