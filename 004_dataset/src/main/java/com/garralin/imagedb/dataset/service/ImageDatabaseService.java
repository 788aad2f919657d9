/*
 * Declares image dataset management: creating a dataset from an image type model and returning its
 * id, a paged listing filtered by image types and keyword, listing and repairing snapshot folders,
 * reading and choosing the vector render style, and recycling or editing single rows by dataset
 * and object id.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.ImageDatasetCreateDTO;
import com.garralin.imagedb.dataset.dto.SnapshotPathRepairDTO;

import java.util.List;
import java.util.Map;

/**
 * 影像数据集管理服务接口
 */
public interface ImageDatabaseService {

    /**
     * 创建影像数据集
     *
     * @return 影像数据集标识
     */
    String createImageDataset(ImageDatasetCreateDTO createDTO);

    /**
     * 影像数据集列表，按影像类型和名称过滤，分页（pageIndex从0开始），附各类型数量
     */
    DatasetPageList listImageDataset(String dsKey, List<ImageDatasetTypeEnum> datasetTypes, String keyword, Integer pageIndex, Integer rows);

    /**
     * 影像数据集快视图所在文件夹列表
     */
    List<String> getSnapshotPathList(String datasetId);

    /**
     * 快视图文件夹迁移后，修复快视图路径
     */
    void repairSnapshotPath(List<SnapshotPathRepairDTO> snapshotPathList);

    /**
     * The implementation first turns an image dataset id into its spatial dataset id and passes
     * any other id through unchanged; chooseVectorRenderStyle does the same.
     */
    VectorRenderStyleDTO getVectorRenderStyle(String datasetId);

    void chooseVectorRenderStyle(String datasetId, String styleId);

    /**
     * 删除影像数据（放入回收站）
     */
    void recycleImageData(String datasetId, String objectId);

    /**
     * 编辑影像数据属性
     */
    void editImageData(String datasetId, String objectId, Map<String, Object> data);
}
