/*
 * Serves push tasks and their pushed data rows from the two DAOs and maps entities to DTOs.
 * Listings use PageHelper paging with a zero-based page index, and the task listing widens its
 * date bounds to whole days. Inserts run in transactions, with data rows written in batches of at
 * most 1000.
 */
package com.garralin.imagedb.apply.service.impl;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.apply.dao.ImgPushDataDao;
import com.garralin.imagedb.apply.dao.ImgPushTaskDao;
import com.garralin.imagedb.apply.dto.push.ImagePushDataDTO;
import com.garralin.imagedb.apply.dto.push.ImagePushTaskDTO;
import com.garralin.imagedb.apply.entity.ImgPushData;
import com.garralin.imagedb.apply.entity.ImgPushTask;
import com.garralin.imagedb.apply.service.ImagePushTaskService;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class ImagePushTaskServiceImpl implements ImagePushTaskService {
    private static final Logger log = LoggerFactory.getLogger(ImagePushTaskServiceImpl.class);
    @Resource
    private ImgPushTaskDao imgPushTaskDao;
    @Resource
    private ImgPushDataDao imgPushDataDao;

    /**
     * The start is moved to 00:00:00 of its day and the end to 23:59:59 of its day, so both dates
     * count as whole days. A missing start becomes year 1 at midnight and a missing end becomes
     * now. Both bounds are formatted and parsed back to Date before the query.
     */
    @Override
    public PageList<ImagePushTaskDTO> list(Integer imageType, Integer pageIndex, Integer rows, Date startTime, Date endTime) {
        String start = "";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (startTime != null) {
            calendar.setTime(startTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            start = dateFormat.format(calendar.getTime());
        } else {
            start = "0001-01-01 00:00:00";
        }
        String end = "";
        if (endTime != null) {
            calendar.setTime(endTime);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            end = dateFormat.format(calendar.getTime());
        } else {
            end = ImageDateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        }

        // The caller's page index is zero-based and PageHelper's is one-based, hence +1. startPage
        // applies only to the next query on this thread, so it must come directly before
        // selectList.
        PageHelper.startPage(pageIndex + 1, rows);
        List<ImgPushTask> taskList = imgPushTaskDao.selectList(imageType, ImageDateUtil.parse(start), ImageDateUtil.parse(end));
        // PageInfo's total counts every matching row, not just the current page, and it is
        // returned with the converted page.
        PageInfo<ImgPushTask> pageInfo = new PageInfo<>(taskList);
        List<ImagePushTaskDTO> list = ListUtil.convertAll(pageInfo.getList(), this::convertImageTaskDTO);
        return new PageList<>(list, pageInfo.getTotal());
    }

    @Override
    public ImagePushTaskDTO getDetail(String taskId) {
        ImgPushTask imgPushTask = imgPushTaskDao.selectByPrimaryKey(taskId);
        // With no row for the id, Spring's Assert throws IllegalArgumentException with this
        // message.
        Assert.notNull(imgPushTask, "任务不存在！");
        return convertImageTaskDTO(imgPushTask);
    }

    @Override
    public PageList<ImagePushDataDTO> dataList(String taskId, Integer pageIndex, Integer rows) {
        // Same paging rule as list: a zero-based index plus one, placed directly before the DAO
        // query.
        PageHelper.startPage(pageIndex + 1, rows);
        List<ImgPushData> dataList = imgPushDataDao.selectList(taskId);
        PageInfo<ImgPushData> pageInfo = new PageInfo<>(dataList);
        List<ImagePushDataDTO> list = ListUtil.convertAll(pageInfo.getList(), this::convertImageDataDTO);
        return new PageList<>(list, pageInfo.getTotal());
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public String insertTask(ImgPushTask imgPushTask) {
        // Returns the entity's FId after a successful insert, and null when no row was written.
        int row = imgPushTaskDao.insert(imgPushTask);
        return row > 0 ? imgPushTask.getFId() : null;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Integer insertData(List<ImgPushData> dataList) {
        // Null or empty input returns 0 without touching the database.
        if (dataList == null || dataList.isEmpty()) {
            return 0;
        }
        //超过1000条时分批插入，每批1000条
        if (dataList.size() > 1000) {
            int count = 0;
            for (int i = 0; i < dataList.size(); i += 1000) {
                int end = Math.min(i + 1000, dataList.size());
                count += imgPushDataDao.batchInsert(dataList.subList(i, end));
            }
            return count;
        }
        return imgPushDataDao.batchInsert(dataList);
    }

    /**
     * 转换数据推送任务
     *
     * @param imgPushTask
     * @return
     */
    private ImagePushTaskDTO convertImageTaskDTO(ImgPushTask imgPushTask) {
        ImagePushTaskDTO tempDTO = new ImagePushTaskDTO();
        tempDTO.setTaskId(imgPushTask.getFId());
        tempDTO.setTaskName(imgPushTask.getFName());
        tempDTO.setFlow(imgPushTask.getFFlow());
        tempDTO.setAcceptor(imgPushTask.getFAcceptor());
        tempDTO.setPushTime(imgPushTask.getFPushtime());
        // A success flag of 1 reports the pushed data count. Any other value reports failure
        // followed by the stored message.
        if (1 == imgPushTask.getFSuccess()) {
            tempDTO.setPushMassage(String.format("推送%d条数据", imgPushTask.getFDatacount()));
        } else {
            tempDTO.setPushMassage("推送失败" + imgPushTask.getFMsg());
        }
        return tempDTO;
    }

    /**
     * Only the data id and name are carried into the DTO.
     */
    private ImagePushDataDTO convertImageDataDTO(ImgPushData imgPushData) {
        ImagePushDataDTO tempDTO = new ImagePushDataDTO();
        tempDTO.setDataId(imgPushData.getFDataid());
        tempDTO.setDataName(imgPushData.getFDataname());
        return tempDTO;
    }
}
