/*
 * Service contract for image satellite records: filtered listing, create or update returning a
 * String, deletion by one ids string, and import from an uploaded file and export.
 */
package com.garralin.imagedb.config.service;

import com.garralin.imagedb.config.entity.ImgSatellite;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface ImgSatelliteService {

    List<ImgSatellite> list(String name, String code, String type, String remark);

    /**
     * 新增或更新影像卫星
     * @param imgSatellite 影像卫星实体
     */
    String addOrUpdate(ImgSatellite imgSatellite);

    void delete(String ids);

    String importSatellite(MultipartFile file);

    void exportSatellite(String ids);
}
