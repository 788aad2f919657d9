/*
 * Serializable row of coverage statistics for one item in an image group: record count, byte size,
 * a display string for the size, a coverage ratio, year, time-group flag and image type. The size
 * and its display text are set separately, and nothing here keeps them consistent.
 */
package com.garralin.imagedb.apply.entity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * Lombok compares every instance field, so two rows are equal only when all twelve values match,
 * including objectId.
 */
@EqualsAndHashCode
@ToString
public class ImgCoverageAnalyse implements Serializable {

	/**
	 * 主键
	 */
	@Getter
	@Setter
	private Integer objectId;

	/**
	 * 类型ID
	 */
	@Getter
	@Setter
	private String itemId;

	/**
	 * 名称
	 */
	@Getter
	@Setter
	private String name;

	/**
	 * 分组名称
	 */
	@Getter
	@Setter
	private String groupName;

	/**
	 * 分组ID
	 */
	@Getter
	@Setter
	private String groupId;

	/**
	 * 数据规模
	 */
	@Getter
	@Setter
	private Integer dataCount;

	/**
	 * 数据大小
	 */
	@Getter
	@Setter
	private Long dataSize;

	/**
	 * 已用存储量(前端展示)
	 */
	@Getter
	@Setter
	private String displayDataSize;

	/**
	 * 覆盖率
	 */
	@Getter
	@Setter
	private Double coveragePercent;

	/**
	 * 年份
	 */
	@Getter
	@Setter
	private Integer year;

	/**
	 * 时次标识
	 */
	@Getter
	@Setter
	private Integer timeGroup;

	/**
	 * 影像类别
	 */
	@Getter
	@Setter
	private Integer imageType;

	/**
	 * Java refuses to deserialize a stream whose stored version value differs from this one.
	 */
	private static final long serialVersionUID = 1L;
}
