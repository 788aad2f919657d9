/*
 * Copies edited satellite, sensor, imaging-time and cloud values from a dataset field-update event
 * onto the order-image record tied to the event's data id, then saves that record back by data id.
 * Nothing is read or written beyond the lookup when no record matches.
 */
package com.garralin.imagedb.apply.listener;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.imagedb.apply.dao.ImgOrderImgDao;
import com.garralin.imagedb.apply.entity.ImgOrderImg;
import com.garralin.imagedb.dataset.event.ImageDatasetFieldValueAfterUpdateEvent;
import com.garralin.imagedb.dataset.util.ImageDateUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * 数据集字段值更新后置事件监听类，用于加载更新影像申请表对应记录的相关数据
 */
@Component
public class ImageDatasetFieldValueAfterUpdateEventListener implements ApplicationListener<ImageDatasetFieldValueAfterUpdateEvent> {
    private static final Logger log = LoggerFactory.getLogger(ImageDatasetFieldValueAfterUpdateEventListener.class);

    @Resource
    private ImgOrderImgDao imgOrderImgDao;

    @Override
    public void onApplicationEvent(ImageDatasetFieldValueAfterUpdateEvent event) {
        String dataId = event.getDataId();
        Map<String, Object> sysCanEditData = event.getSysCanEditData();
        // If several records share the data id, only the first returned one is changed and saved.
        List<ImgOrderImg> orderImgList = imgOrderImgDao.selectByDataId(dataId);
        if (orderImgList != null && orderImgList.size() > 0) {
            ImgOrderImg orderImg = orderImgList.get(0);
            // Keys match case-insensitively. Both f_satellite and f_classification set the
            // satellite, so when both are present the one iterated last wins.
            for (String fieldName : sysCanEditData.keySet()) {
                // 更新申请表卫星名信息
                if ("f_satellite".equalsIgnoreCase(fieldName) ||
                        "f_classification".equalsIgnoreCase(fieldName)) {
                    // A null value becomes an empty string rather than null.
                    orderImg.setFSatellite(sysCanEditData.get(fieldName) == null ? "" : sysCanEditData.get(fieldName).toString());
                }
                // 更新申请表传感器信息
                if ("f_sensor".equalsIgnoreCase(fieldName)) {
                    orderImg.setFSensor(sysCanEditData.get(fieldName) == null ? "" : sysCanEditData.get(fieldName).toString());
                }
                // 更新申请表成像时间信息
                if ("f_product_time".equalsIgnoreCase(fieldName) ||
                        "f_time".equalsIgnoreCase(fieldName)) {
                    String productTime = sysCanEditData.get(fieldName) == null ? null : sysCanEditData.get(fieldName).toString();
                    // A null or blank time sets the product time to null. Other text goes to
                    // ImageDateUtil.parse.
                    orderImg.setFProductTime(StringUtil.isEmptyOrWhiteSpace(productTime) ? null : ImageDateUtil.parse(sysCanEditData.get(fieldName).toString()));
                }
                // 更新申请表云量信息
                if ("f_cloud".equalsIgnoreCase(fieldName)) {
                    // A null or blank cloud value becomes 0; a decimal such as "12.5" is cut to 12.
                    String cloud = sysCanEditData.get(fieldName) == null ? null : sysCanEditData.get(fieldName).toString();
                    // Text that is not a number makes Double.parseDouble throw
                    // NumberFormatException, so the record is not saved.
                    orderImg.setFCloud(StringUtil.isEmptyOrWhiteSpace(cloud) ? 0 : (int) Double.parseDouble(cloud));
                }
            }
            // The record is saved once, after every key has been checked, even when no key
            // matched.
            imgOrderImgDao.updateByDataId(orderImg);
        }
    }
}
