/*
 * Cleans up after image data is deleted. When Spring publishes an ImageDataAfterDeleteEvent, the
 * listener removes the auto-scan records and thumbnails for the listed data ids, or else the
 * auto-scan records of a whole dataset. It then deletes the snapshot folders under the plugin
 * snapshot unzip directory. The record step and the snapshot step are checked separately, so one
 * event may trigger either or both.
 */
package com.garralin.imagedb.input.listener;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.service.ThumbService;
import com.garralin.imagedb.dataset.event.ImageDataAfterDeleteEvent;
import com.garralin.imagedb.input.dao.ImgAutoScanDatumDao;
import com.garralin.imagedb.input.plugin.meta.MetaPluginManager;

import java.io.File;
import java.nio.file.Path;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ImageDataAfterDeleteEventListener implements ApplicationListener<ImageDataAfterDeleteEvent> {
    private static final Logger log = LoggerFactory.getLogger(ImageDataAfterDeleteEventListener.class);

    @Resource
    private ImgAutoScanDatumDao imgAutoScanDatumDao;

    @Resource
    private ThumbService thumbService;

    @Override
    public void onApplicationEvent(ImageDataAfterDeleteEvent event) {
        // A non-empty id list takes precedence, and the dataset id is used only when no ids are
        // given; that dataset branch deletes no thumbnails.
        if(event.getDataIdList() != null && event.getDataIdList().size() > 0){
            imgAutoScanDatumDao.deleteByDataIdList(event.getDataIdList());
            thumbService.deleteThumbByDataIds(event.getDataIdList());
        }else if(event.getDatasetId() != null){
            imgAutoScanDatumDao.deleteByDatasetId(event.getDatasetId());
        }
        if(event.getSnapshotUrlList() != null && event.getSnapshotUrlList().size() > 0){
            Path snapshotPath = MetaPluginManager.getSnapshotUnZipDir();
            String snapshotPathStr = snapshotPath.toFile().getAbsolutePath();
            for(String snapshotUrl : event.getSnapshotUrlList()){
                // Only URLs whose text starts with the snapshot unzip directory's absolute path
                // are handled; all others are skipped without logging.
                if(StringUtil.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith(snapshotPathStr)){
                    File file = new File(snapshotUrl);
                    if(file.getParentFile().exists()){
                        try {
                            // The whole parent folder is removed, so /snap/abc/view.jpg deletes
                            // /snap/abc; a failure is logged and the loop moves on to the next
                            // URL.
                            FileUtil.deleteDir(file.getParentFile().getAbsolutePath());
                            log.debug("删除快视图" + file.getParentFile().getAbsolutePath());
                        } catch (Exception e) {
                            log.error("删除快视图失败" + file.getParentFile().getAbsolutePath(), e);
                        }
                    }
                }
            }
        }
    }
}
