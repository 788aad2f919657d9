/*
 * Saves thematic import records keyed by task id, updating the existing record when the task is
 * already known and inserting a new one otherwise. Deletion by dataset id passes straight through
 * to ImgThematicDao.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.imagedb.dataset.dao.ImgThematicDao;
import com.garralin.imagedb.dataset.entity.ImgThematic;
import com.garralin.imagedb.dataset.service.ImageThematicImportService;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ImageThematicImportServiceImpl implements ImageThematicImportService {
    private static final Logger log = LoggerFactory.getLogger(ImageThematicImportServiceImpl.class);
    @Resource
    private ImgThematicDao imgThematicDao;

    @Override
    public String addThematic(ImgThematic imgThematic) {

        // Task id decides between update and insert; with several matches, only the first result's
        // id is reused.
        List<ImgThematic> list = imgThematicDao.selectByTaskId(imgThematic.getTaskId());
        if(list!=null && list.size()>0){
            // The caller's object fully replaces the stored row under the old id, and its import
            // time is refreshed.
            imgThematic.setId(list.get(0).getId());
            imgThematic.setImportTime(new Date());
            imgThematicDao.updateByPrimaryKey(imgThematic);
            return imgThematic.getId();
        }else{
            // A new id is a random UUID with its hyphens removed, leaving 32 hex characters.
            imgThematic.setId(UUID.randomUUID().toString().replace("-",""));
            imgThematic.setImportTime(new Date());
            imgThematicDao.insert(imgThematic);
            return imgThematic.getId();
        }
    }

    @Override
    public Integer deleteByDatasetId(String datasetId) {
        // Returns whatever count the DAO reports for the delete.
        return imgThematicDao.deleteByDatasetId(datasetId);
    }
}
