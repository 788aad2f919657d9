/*
 * Answers catalog-node questions about single samples. Both public methods first go through
 * getSampleDataset, which maps the node to an image dataset and checks its type, then through
 * getSample, which fetches one record by objectid. For tile samples, each piece path in that
 * record becomes a TileSampleDTO with the file read into Base64. For image samples, the record's
 * F_DATAID finds the matching rows in the image sub-dataset, and render indexes are attached for
 * the image, range and label sub-datasets that exist.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.constant.SampleDatasetConstants;
import com.garralin.imagedb.dataset.dto.query.catalog.ImageSampleDataQueryResultDTO;
import com.garralin.imagedb.dataset.dto.query.catalog.TileSampleDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.service.ImageCatalogQueryService;
import com.garralin.imagedb.dataset.service.ImageDatasetService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 目录节点样本扩展信息查询：节点指向样本数据集，objectId指向其中一条样本
 */
@Service
public class ImageCatalogQueryServiceImpl implements ImageCatalogQueryService {

    /**
     * 瓦片样本记录中的小片路径字段及名称
     */
    private static final Map<String, String> TILE_PATH_FIELDS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so queryTileSample always returns pieces in the
        // order x1, x2, y, y1, y2; each key plus "path" names the record attribute holding that
        // piece's file path.
        TILE_PATH_FIELDS.put("x1", "前时相影像");
        TILE_PATH_FIELDS.put("x2", "影像");
        TILE_PATH_FIELDS.put("y", "标签");
        TILE_PATH_FIELDS.put("y1", "前时相标签");
        TILE_PATH_FIELDS.put("y2", "后时相标签");
    }

    @Resource
    private AppCatalogNodeService appCatalogNodeService;
    @Resource
    private ImageDatasetService imageDatasetService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private DataSourceManager dataSourceManager;

    @Override
    public List<TileSampleDTO> queryTileSample(String nodeId, String objectId) {
        // Fails with an IllegalArgumentException unless the node's dataset is a tile sample
        // dataset.
        ImgDataset imgDataset = getSampleDataset(nodeId, ImageDatasetTypeEnum.TileSampleImageDataset);
        FeatureResult sample = getSample(imgDataset, objectId);
        List<TileSampleDTO> tileSamples = new ArrayList<>();
        for (Map.Entry<String, String> entry : TILE_PATH_FIELDS.entrySet()) {
            // For key "x1" this reads attribute "x1path"; a missing attribute gives null.
            Object path = sample.getAttributes().get(entry.getKey() + "path");
            // Null or blank paths are skipped, so a sample with only x2path and y path set yields
            // exactly two pieces, typed x2 and y.
            if (path == null || path.toString().trim().isEmpty()) {
                continue;
            }
            TileSampleDTO tileSample = new TileSampleDTO();
            tileSample.setType(entry.getKey());
            tileSample.setName(entry.getValue());
            tileSample.setPath(path.toString());
            // When the path is not an existing regular file, the piece is still returned, with
            // path and name set and imageBase64 left null.
            File file = new File(path.toString());
            if (file.isFile()) {
                try {
                    // The whole file is read into memory before encoding, so piece size bounds
                    // memory per request.
                    tileSample.setImageBase64(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    // A read failure aborts the whole call rather than returning the pieces read
                    // so far.
                    throw new RuntimeException("小片读取失败：" + path, e);
                }
            }
            tileSamples.add(tileSample);
        }
        return tileSamples;
    }

    @Override
    public ImageSampleDataQueryResultDTO queryImageSample(String nodeId, String objectId) {
        ImgDataset imgDataset = getSampleDataset(nodeId, ImageDatasetTypeEnum.ImageSampleImageDataset);
        FeatureResult sample = getSample(imgDataset, objectId);
        // F_DATAID is the link from the sample record to its rows in the image sub-dataset.
        String dataId = sample.getAttributes().get("F_DATAID").toString();
        // A dataset without sub-datasets is treated as an empty map, so the result then carries
        // the dataId, an empty image object id list and no render indexes.
        Map<String, String> subDatasetIds = imgDataset.getSubDatasetIds() == null ? new LinkedHashMap<>() : imgDataset.getSubDatasetIds();
        ImageSampleDataQueryResultDTO result = new ImageSampleDataQueryResultDTO();
        result.setDataId(dataId);
        // The sub-dataset map is keyed by the sub type names given at creation in
        // ImageDatabaseServiceImpl.createImageDataset, so an entry is found here only if that name
        // equals the constant key.
        String imageDatasetId = subDatasetIds.get(SampleDatasetConstants.KEY_IMG);
        List<String> imageObjectIds = new ArrayList<>();
        if (imageDatasetId != null) {
            QueryFilterDTO filter = new QueryFilterDTO();
            filter.setReturnGeometry(false);
            // Single quotes in the dataId are doubled to stay inside the SQL string literal: ab'c
            // becomes 'ab''c'.
            filter.setCondition("F_DATAID = '" + dataId.replace("'", "''") + "'");
            DataQueryResult images = dataSourceService.queryData(imageDatasetId, filter);
            for (FeatureResult image : images.getData()) {
                imageObjectIds.add(image.getObjectId().toString());
            }
            // The image render index is set only when the image sub-dataset exists, after its
            // matching object ids are collected.
            result.setImageRender(dataSourceManager.getDatasetRender(imageDatasetId));
        }
        // Always set, even when empty, so callers never receive a null list here.
        result.setImageObjectIdList(imageObjectIds);
        // Range and label renders are set independently; either may be absent while the other is
        // present.
        if (subDatasetIds.get(SampleDatasetConstants.KEY_RANGE) != null) {
            result.setRegionRender(dataSourceManager.getDatasetRender(subDatasetIds.get(SampleDatasetConstants.KEY_RANGE)));
        }
        if (subDatasetIds.get(SampleDatasetConstants.KEY_LABEL) != null) {
            result.setLabelRender(dataSourceManager.getDatasetRender(subDatasetIds.get(SampleDatasetConstants.KEY_LABEL)));
        }
        return result;
    }

    /**
     * 目录节点对应的样本数据集，类型须与查询相符
     */
    private ImgDataset getSampleDataset(String nodeId, ImageDatasetTypeEnum expectedType) {
        // Each Assert below throws IllegalArgumentException with its message, so a bad node stops
        // the call before any data query.
        AppCatalogNode node = appCatalogNodeService.selectByNodeId(nodeId);
        Assert.notNull(node, "未知的目录节点！");
        Assert.notNull(node.getDatasetId(), "目录节点未关联数据集！");
        ImgDataset imgDataset = imageDatasetService.getImgDataset(node.getDatasetId());
        Assert.notNull(imgDataset, "目录节点关联的不是影像数据集！");
        // The null check comes first because the comparison unboxes the stored type; a dataset of
        // the other sample type fails with the expected type's description in the message.
        Assert.isTrue(imgDataset.getImageDatasetType() != null && imgDataset.getImageDatasetType() == expectedType.getValue(),
                "目录节点关联的不是" + expectedType.getDesc() + "！");
        return imgDataset;
    }

    /**
     * 样本数据集中objectId对应的记录
     */
    private FeatureResult getSample(ImgDataset imgDataset, String objectId) {
        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setReturnGeometry(false);
        // Parsing to long means only digits reach the condition; a non-numeric objectId throws
        // NumberFormatException, e.g. "12" gives objectid = 12.
        filter.setCondition("objectid = " + Long.parseLong(objectId));
        DataQueryResult queryResult = dataSourceService.queryData(imgDataset.getGeoDatasetId(), filter);
        // No match, or a null data list, ends in a RuntimeException instead of a null sample.
        if (queryResult.getData() == null || queryResult.getData().size() == 0) {
            throw new RuntimeException("未查询到目标样本！");
        }
        // Only the first row is used; objectid is expected to name one record.
        return queryResult.getData().get(0);
    }
}
