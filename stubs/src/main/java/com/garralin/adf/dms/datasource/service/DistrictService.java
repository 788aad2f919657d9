package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO;
import com.garralin.adf.dms.datasource.dto.district.DmDistrictDTO;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.util.List;

/**
 * Stand-in for the platform's district service: schemes of named regions with their outlines.
 */
public interface DistrictService {

    List<DmDistrictDTO> list();

    /**
     * The scheme's default item, or null.
     */
    DistrictItemDTO getDefaultDistrictItem(Long districtId);

    /**
     * Items of a scheme, optionally under a parent and at a level, whose name equals (exactMatch)
     * or contains the keyword; at most limit of them when limit is set.
     */
    List<DistrictItemDTO> getDistrictItem(Long districtId, Long parentId, Integer level, String keyword, boolean exactMatch, Integer limit);

    /**
     * The item's outline, or null when unknown.
     */
    IGeometry getDistrictItemGeometry(Long itemId);
}
