/*
 * Links a thumbnail record id to a numeric dataId and a display order.
 */
package com.garralin.imagedb.dataset.entity;

import lombok.Data;

/**
 * 影像缩略图记录（ImgThumbDao）
 */
@Data
public class ImgThumb {
    private String id;

    private Long dataId;

    private Integer order;
}
