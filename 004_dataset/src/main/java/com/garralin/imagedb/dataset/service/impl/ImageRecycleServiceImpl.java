/*
 * Keeps a recycle record per image data id, holding its object id, dataset id, delete time and the
 * deleting user's name. Most methods pass straight through to ImgRecycleDao to query or delete
 * records by data id, data id list or dataset id. Adding a record first checks whether one already
 * exists for the data id, so a repeated add leaves the first record in place.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.imagedb.dataset.dao.ImgRecycleDao;
import com.garralin.imagedb.dataset.entity.ImgRecycle;
import com.garralin.imagedb.dataset.service.ImageRecycleService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ImageRecycleServiceImpl implements ImageRecycleService {
    private static final Logger log = LoggerFactory.getLogger(ImageRecycleServiceImpl.class);
    @Resource
    private ImgRecycleDao imgRecycleDao;
    @Resource
    private LoginUserService loginUserService;


    @Override
    public ImgRecycle queryByDataId(String dataId) {
        return imgRecycleDao.selectByPrimaryKey(dataId);
    }

    @Override
    public List<ImgRecycle> queryByDatasetObjectIdList(String datasetId, List<String> objectIdList) {
        // Both filters are handed to the DAO together; how an empty id list is handled depends on
        // its query.
        return imgRecycleDao.selectByDatasetObjectIdList(datasetId,objectIdList);

    }

    @Override
    public List<ImgRecycle> queryByDatasetId(String datasetId) {
        return imgRecycleDao.selectByDatasetId(datasetId);
    }

    @Override
    public void deleteImageRecycleByDataId(String dataId) {
        imgRecycleDao.deleteByPrimaryKey(dataId);
    }

    @Override
    public void deleteImageRecycleByDataIdList(List<String> dataIdList) {
        imgRecycleDao.deleteByDataIdList(dataIdList);
    }

    @Override
    public void deleteImageRecycleByDatasetId(String datasetId) {
        imgRecycleDao.deleteByDatasetId(datasetId);
    }

    @Override
    public List<String> queryAllDataset() {
        // Returns dataset ids as the DAO reports them, with no filtering here.
        return imgRecycleDao.queryAllDatasetId();
    }

    @Override
    public void addImageToRecycle(String dataId, String objectId, String datasetId) {
        // The user is looked up before the duplicate check, so it runs even when nothing is
        // inserted.
        LoginUserInfo user = loginUserService.getUserInfo(null);
        ImgRecycle recycle = imgRecycleDao.selectByPrimaryKey(dataId);
        // An existing record keeps its original delete time and user; repeated adds are ignored.
        if(recycle!=null){
            return;
        }
        ImgRecycle imgRecycle=new ImgRecycle();
        imgRecycle.setDataId(dataId);
        imgRecycle.setObjectId(objectId);
        imgRecycle.setDatasetId(datasetId);
        // The delete time is the moment of insertion.
        imgRecycle.setDeleteTime(new Date());
        // The user's name is stored, so the lookup must return a user or this line throws.
        imgRecycle.setDeleteUser(user.getUserName());
        imgRecycleDao.insert(imgRecycle);
    }
}
