/*
 * Overrides the statistics query so that, when the named dataset appears among the datasets that
 * have recycle records, an f_flag = 0 clause is added to the stat filter before delegating to the
 * base implementation. The dataset is matched by comparing its short name, ignoring case, and its
 * data source key against the name info parsed from each recycled dataset id.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;
import com.garralin.adf.dms.datasource.service.impl.GeoDatabaseServiceImpl;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.imagedb.dataset.service.ImageRecycleService;

import java.util.List;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class ImageGeoDatabaseServiceImpl extends GeoDatabaseServiceImpl {

    @Resource
    private ImageRecycleService imageRecycleService;

    /**
     * Only the data source and event publisher arrive through the constructor; the recycle service
     * is field-injected after construction.
     */
    public ImageGeoDatabaseServiceImpl(DataSource dataSource, ApplicationEventPublisher applicationEventPublisher) {
        super(dataSource, applicationEventPublisher);
    }


    /**
     * 数据字段统计
     *
     * @param dsKey      数据源KEY
     * @param datasetName 数据集名称
     * @param statFilter   统计过滤条件
     * @return 统计结果列表
     */
    @Override
    public List<StatQueryResultDTO> queryDataStatistics(String dsKey, String datasetName, StatQueryFilterDTO statFilter) {
        //检查如果有回收站记录，统计要过滤掉已删除的数据
        List<String> datasetIdList = imageRecycleService.queryAllDataset();
        if (datasetIdList != null && datasetIdList.size() > 0) {
            //短名称
            String dtName = datasetName;
            // Strips everything up to the first dot to get the short name, so "ds.roads" becomes
            // "roads" and "a.b.c" becomes "b.c".
            if(datasetName.contains(".")){
                dtName= datasetName.substring(datasetName.indexOf(".")+1);
            }

            for (String datasetId : datasetIdList) {
                DatasetNameInfo nameInfo= DatasetUtil.getDatasetNameInfo(datasetId);
                String name= nameInfo.getShortName();
                // The name comparison ignores case while the data source key must match exactly;
                // the loop breaks on the first match so the clause is appended only once.
                if(name.equalsIgnoreCase(dtName) && dsKey.equals(nameInfo.getDsKey())){
                    //如果有查询条件，那么与之进行拼接
                    if (StringUtil.isEmptyOrWhiteSpace(statFilter.getCondition())) {
                        statFilter.setCondition(String.format("%s = 0", "f_flag"));
                    } else {
                        statFilter.setCondition(String.format("(%s) and %s = 0", statFilter.getCondition(), "f_flag"));
                    }
                    break;
                }
            }
        }

        return super.queryDataStatistics(dsKey, datasetName, statFilter);
    }
}
