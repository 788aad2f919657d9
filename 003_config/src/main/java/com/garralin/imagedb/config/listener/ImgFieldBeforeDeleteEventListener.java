/*
 * Blocks the deletion of image fields that image type models still use. For an
 * ImgFieldBeforeDeleteEvent, it fetches the image type field records for the event's id list
 * through ImgDatumTypeService. If any come back, it throws a RuntimeException that lists their
 * names.
 */
package com.garralin.imagedb.config.listener;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.imagedb.dataset.entity.ImgDatumTypeField;
import com.garralin.imagedb.dataset.event.ImgFieldBeforeDeleteEvent;
import com.garralin.imagedb.dataset.service.ImgDatumTypeService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * @ClassName ImgFieldBeforeDeleteEventListener  影像字段删除前事件
 * - 影像字段被影像类型模型引用,则不允许删除
 **/
@Component
public class ImgFieldBeforeDeleteEventListener implements ApplicationListener<ImgFieldBeforeDeleteEvent> {

    private static final Logger log = LoggerFactory.getLogger(ImgFieldBeforeDeleteEventListener.class);

    @Resource
    private ImgDatumTypeService imgDatumTypeService;

    @Override
    public void onApplicationEvent(ImgFieldBeforeDeleteEvent event) {
        List<ImgDatumTypeField> fields = imgDatumTypeService.getDatumTypeFieldByIds(event.getImgFieldIds());
        // A null or empty result means none of the ids is in use. A single match rejects the whole
        // batch.
        if(fields != null && fields.size() > 0){
            //影像字段被影像类型模型引用，不允许删除
            String names = String.join(",", ListUtil.convertAll(fields, f -> "[" + f.getName()+ "]"));
            // For example, fields X and Y produce the message 字段[X],[Y]已被影像类型模型使用，不允许删除！
            throw new RuntimeException("字段" + names + "已被影像类型模型使用，不允许删除！");
        }
    }
}
