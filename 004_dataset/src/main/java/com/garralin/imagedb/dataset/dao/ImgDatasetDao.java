/*
 * Declares data access for ImgDataset records: insert, full or selective update, and delete by
 * primary key, plus lookups by id, geo dataset id or datum type model id, or all rows.
 */
package com.garralin.imagedb.dataset.dao;

import com.garralin.imagedb.dataset.entity.ImgDataset;

import java.util.List;

public interface ImgDatasetDao {
    int deleteByPrimaryKey(String id);

    int insert(ImgDataset record);

    ImgDataset selectByPrimaryKey(String id);

    ImgDataset selectByGeoDatasetId(String geoDatasetId);

    List<ImgDataset> selectAll();

    List<ImgDataset> selectByDatumTypeModelId(String datumTypeModelId);

    int updateByPrimaryKeySelective(ImgDataset record);

    int updateByPrimaryKey(ImgDataset record);
}
