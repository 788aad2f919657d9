/*
 * Builds a two-level catalog tree of the image datasets held in the recycle bin, and pages through
 * one dataset's recycled features with their delete times. getCatalogTree takes dataset ids from
 * the recycle service and uses DatasetUtil to get each one's data source key and short name. It
 * groups the ids by that key and hangs each group under a folder named after the matching datum
 * database. queryRecycleImageData looks up the image dataset, queries its geo dataset for rows
 * with f_flag = 1 and adds an f_delete_time attribute taken from the matching recycle record.
 * filterRecycleDataset recursively prunes an existing tree down to a given set of dataset ids.
 */
package com.garralin.imagedb.dataset.service.impl;

import cn.hutool.core.date.DateUtil;

import com.garralin.adf.dms.catalog.constant.ResCatalogNodeTypeEnum;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.entity.ImgRecycle;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageRecycleService;
import com.garralin.imagedb.dataset.service.ImgRecycleCatalogService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 图片数据集回收站catalog
 */
@Service
public class ImgRecycleCatalogServiceImpl implements ImgRecycleCatalogService {

  private static final Logger log = LoggerFactory.getLogger(ImgRecycleCatalogServiceImpl.class);

  @Resource
  private ImageRecycleService imageRecycleService;

  @Resource
  private ImageDatasetService imageDatasetService;

  @Resource
  private GeoDatabaseService geoDatabaseService;

  @Resource
  private DatumDatabaseService datumDatabaseService;

  @Override
  public ResCatalogNodeDTO getCatalogTree(String keyword) {
    List<String> imageDatasetIds = imageRecycleService.queryAllDataset();
    ResCatalogNodeDTO result = new ResCatalogNodeDTO();
    result.setNodeName("数据目录");
    result.setNodeId("-1");
    result.setNodeType(ResCatalogNodeTypeEnum.FolderNode.getValue());
    result.setChildren(new ArrayList<>());

    // With no recycled datasets the root folder is returned with the empty children list set
    // above, so the caller still gets a tree with a non-null children list.
    if (imageDatasetIds == null || imageDatasetIds.size() == 0) {
      return result;
    }
    // LinkedHashMap keeps the data sources in the order their first dataset appears, and that
    // becomes the order of the folders under the root; e.g. ids from sources A, B, A give folders
    // A then B, with A holding two nodes.
    Map<String, List<ResCatalogNodeDTO>> pidGroup = new LinkedHashMap<>();
    for (String imageDatasetId : imageDatasetIds) {
      DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(imageDatasetId);
      // The keyword test is a case-insensitive substring match on the short name only, using
      // Locale.ROOT so the result does not depend on the server locale; an empty keyword keeps
      // every dataset.
      if (StringUtil.isNotEmpty(keyword) && !datasetNameInfo.getShortName().toLowerCase(Locale.ROOT)
          .contains(keyword.toLowerCase(Locale.ROOT))) {
        continue;
      }
      ResCatalogDataNodeDTO catalogDataNodeDTO = new ResCatalogDataNodeDTO();
      catalogDataNodeDTO.setNodeId(imageDatasetId);
      // The father id is the data source key, which is also the node id of the folder built for
      // that key below.
      catalogDataNodeDTO.setFatherId(datasetNameInfo.getDsKey());
      catalogDataNodeDTO.setNodeName(datasetNameInfo.getShortName());
      catalogDataNodeDTO.setDatasetId(imageDatasetId);
      catalogDataNodeDTO.setNodeType(ResCatalogNodeTypeEnum.DatasetNode.getValue());
      // Each dataset node is typed the same way: a datum dataset of the processed image kind, with
      // rendering enabled.
      catalogDataNodeDTO.setDatasetType(DatasetTypeEnum.DatumDataset.getValue());
      catalogDataNodeDTO.setDatumType(ImageDatasetTypeEnum.ProcessedImageDataset.getValue());
      catalogDataNodeDTO.setHasRender(true);

      if (pidGroup.containsKey(datasetNameInfo.getDsKey())) {
        pidGroup.get(datasetNameInfo.getDsKey()).add(catalogDataNodeDTO);
      } else {
        List<ResCatalogNodeDTO> list = new LinkedList<>();
        list.add(catalogDataNodeDTO);
        pidGroup.put(datasetNameInfo.getDsKey(), list);
      }
    }

    // All datum databases are loaded once, with both arguments null, and then matched in memory by
    // key for each group.
    List<DatumDatabaseDTO> datumDatabaseList = datumDatabaseService
        .listDatumDatabase(null, null);
    for (String dsKey : pidGroup.keySet()) {
      DatumDatabaseDTO datumDatabaseDTO = ListUtil.find(datumDatabaseList,
          db -> db.getKey().equals(dsKey));
      // A group whose key has no matching database is logged and skipped, so its datasets do not
      // appear in the tree at all.
      if (datumDatabaseDTO == null) {
        log.error(dsKey + "数据源不存在！");
        continue;
      }
      ResCatalogNodeDTO catalogNodeDTO = new ResCatalogNodeDTO();
      catalogNodeDTO.setNodeName(datumDatabaseDTO.getName());
      catalogNodeDTO.setNodeId(dsKey);
      catalogNodeDTO.setNodeType(ResCatalogNodeTypeEnum.FolderNode.getValue());
      catalogNodeDTO.setChildren(pidGroup.get(dsKey));
      result.getChildren().add(catalogNodeDTO);
    }

    return result;
  }

  @Override
  public DataQueryResult queryRecycleImageData(String datasetId, Integer pageIndex, Integer rows) {
    // Spring's Assert throws IllegalArgumentException with this message when the dataset is
    // missing, so no query runs.
    ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
    Assert.notNull(imgDataset, "文件数据集不存在！");

    List<ImgRecycle> imgRecycleList = imageRecycleService.queryByDatasetId(datasetId);

    ImageDatasetTypeEnum imageDatasetType = ImageDatasetTypeEnum
        .getByValue(imgDataset.getImageDatasetType());

    // The returned columns depend on the image dataset type: processed datasets add
    // classification, time and resolution, and original ones add sensor, product time and cloud;
    // any other type gets only the name and import columns.
    List<String> queryFields = new LinkedList<>();
    queryFields.add("F_DATANAME");
    if (imageDatasetType == ImageDatasetTypeEnum.ProcessedImageDataset) {
      queryFields.add("f_classification");
      queryFields.add("f_time");
      queryFields.add("f_resolution");
    } else if (imageDatasetType == ImageDatasetTypeEnum.OriginalImageDataset) {
      queryFields.add("f_sensor");
      queryFields.add("f_product_time");
      queryFields.add("f_cloud");
    }
    queryFields.add("f_import_user");
    queryFields.add("f_import_time");
    QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
    // Only rows whose f_flag column equals 1 are returned, paged with the caller's pageIndex and
    // rows.
    queryFilterDTO.setCondition(String.format("%s = 1", "f_flag"));
    queryFilterDTO.setFields(String.join(",", queryFields));
    queryFilterDTO.setPageIndex(pageIndex);
    queryFilterDTO.setRows(rows);
    DataQueryResult queryResult = geoDatabaseService
        .queryGeoDataset(imgDataset.getGeoDatasetId(), queryFilterDTO);
    // Each feature is matched to its recycle record by comparing its object id, as a string, with
    // the record's object id; a feature with no record gets an empty delete time, so every
    // returned row carries the column.
    if(queryResult.getData() != null && queryResult.getData().size() >0){
      for (FeatureResult featureResult : queryResult.getData()) {
        ImgRecycle recycle = ListUtil.find(imgRecycleList, f -> featureResult.getObjectId().toString().equals(f.getObjectId()));
        if(recycle == null){
          featureResult.getAttributes().put("f_delete_time", "");
          continue;
        }
        featureResult.getAttributes().put("f_delete_time", DateUtil.format(recycle.getDeleteTime(), "yyyy-MM-dd HH:mm:ss"));
      }
    }
    // The delete time column is appended to the result's field list after the query, so clients
    // get its display name alongside the queried fields.
    ReturnField returnField = new ReturnField("f_delete_time", "删除时间");
    queryResult.getFields().add(returnField);
    return queryResult;
  }

  /**
   * Keeps only the dataset nodes whose dataset id is in imageDatasetIds, and keeps a folder only
   * if it still has children after its own subtree is filtered; e.g. with ids [x], a folder
   * holding x and y keeps just x, while a folder holding neither is removed.
   */
  private void filterRecycleDataset(ResCatalogNodeDTO resCatalogTree,
      List<String> imageDatasetIds) {
    List<ResCatalogNodeDTO> children = resCatalogTree.getChildren();
    List<ResCatalogNodeDTO> filterChildren = new ArrayList<>();
    if (children != null && children.size() > 0) {
      for (ResCatalogNodeDTO child : children) {
        // Folders are filtered depth-first before their size is checked, so a folder whose
        // descendants are all removed is dropped as well; any child that is not a folder is cast
        // to ResCatalogDataNodeDTO, so it must be a data node.
        if (child.getNodeType() == ResCatalogNodeTypeEnum.FolderNode.getValue()) {
          filterRecycleDataset(child, imageDatasetIds);
          if (child.getChildren().size() > 0) {
            filterChildren.add(child);
          }
        } else {
          if (imageDatasetIds.contains(((ResCatalogDataNodeDTO) child).getDatasetId())) {
            filterChildren.add(child);
          }
        }
      }
    }
    // Each visited node gets a new children list through setChildren instead of having its old
    // list edited in place.
    resCatalogTree.setChildren(filterChildren);

  }
}
