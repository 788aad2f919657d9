/*
 * Blocks the deletion of a file structure model while any image type model still refers to it.
 * Spring passes each FileModelBeforeDeleteEvent to onApplicationEvent. That method asks
 * ImgDatumTypeService for the image types linked to the event's model id and throws a
 * RuntimeException naming them if there are any.
 */
package com.garralin.imagedb.config.listener;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.config.filemodel.event.FileModelBeforeDeleteEvent;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.dataset.service.ImgDatumTypeService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * @ClassName FileModelBeforeDeleteEventListener 文件结构模型删除前事件
 * - 文件结构模型被影像类型模型引用,则不允许删除
 **/
@Component
public class FileModelBeforeDeleteEventListener implements ApplicationListener<FileModelBeforeDeleteEvent> {

    private static final Logger log = LoggerFactory.getLogger(FileModelBeforeDeleteEventListener.class);

    @Resource
    private ImgDatumTypeService imgDatumTypeService;

    @Override
    public void onApplicationEvent(FileModelBeforeDeleteEvent event) {
        List<ImgDatumTypeDTO> datumTypes = imgDatumTypeService.getDatumTypeByFileModelId(event.getModelId());
        // A null or empty result counts as unreferenced, so the method returns without error.
        if(datumTypes != null && datumTypes.size() > 0){
            //文件结构模型被引用，不允许删除
            String names = String.join(",", ListUtil.convertAll(datumTypes, f -> "[" + f.getName()+ "]"));
            // Each name is wrapped in brackets and joined by commas. For example, types A and B
            // give the message part [A],[B].
            throw new RuntimeException("文件结构模型已被影像类型模型" + names + "使用，不允许删除！");
        }
    }
}
