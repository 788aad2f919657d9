/*
 * Names the kinds of image dataset: original, processed, image sample, tile sample and thematic
 * product. Each pairs a Chinese label with a numeric code.
 */
package com.garralin.imagedb.dataset.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ImageDatasetTypeEnum implements IEnum {

	/**
	 * 原始影像数据集
	 */
	OriginalImageDataset("原始影像数据集", 11),
	
	/**
	 * 成果影像数据集
	 */
	ProcessedImageDataset("成果影像数据集", 21),

	/**
	 * 影像样本影像数据集
	 */
	ImageSampleImageDataset("影像样本影像数据集", 31),

	/**
	 * 瓦片样本影像数据集
	 */
	TileSampleImageDataset("瓦片样本影像数据集", 41),

	/**
	 * 专题产品数据集
	 */
	ThematicDataset("专题产品数据集", 71),

    ;
	
	private final String description;
	/**
	 * The codes are 11, 21, 31, 41 and 71, not positions, so a constant is identified by this
	 * value and never by its ordinal.
	 */
	private final int value;
    
    ImageDatasetTypeEnum(String description, int value) {
		this.description = description;
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public String getDesc() {
		return description;
	}

	/**
	 * Unlike the other enums here, an unmatched code returns null, so callers must check the
	 * result.
	 */
	public static ImageDatasetTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(ImageDatasetTypeEnum.class, value).orElse(null);
    }
}
