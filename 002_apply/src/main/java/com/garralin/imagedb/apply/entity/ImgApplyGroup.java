/*
 * Serializable record of an image group, holding an ID, name, description, a string data field,
 * the creating user, the creation time and an image category. Lombok generates a getter and setter
 * for each field, plus equals, hashCode and toString over all of them.
 */
package com.garralin.imagedb.apply.entity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

/**
 * 影像分组
 */
@EqualsAndHashCode
@ToString
public class ImgApplyGroup implements Serializable {

	/**
	 * ID
	 */
	@Getter
	@Setter
	private String fId;

	/**
	 * 名称
	 */
	@Getter
	@Setter
	private String fName;

	/**
	 * 描述
	 */
	@Getter
	@Setter
	private String fDesc;

	/**
	 * 数据
	 */
	@Getter
	@Setter
	private String fData;

	/**
	 * 创建用户
	 */
	@Getter
	@Setter
	private String fCreateuser;

	/**
	 * 创建时间
	 */
	@Getter
	@Setter
	private Date fCreatetime;

	/**
	 * 影像类别
	 */
	@Getter
	@Setter
	private Integer imageType;

	/**
	 * Java serialization compares this version value with the one stored in a stream, and refuses
	 * to read the stream if they differ.
	 */
	private static final long serialVersionUID = 1L;
}
