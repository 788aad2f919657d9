/*
 * Declares a method annotation kept at runtime, so reflection can read an error message and the
 * file types and suffixes that an upload may use.
 */
package com.garralin.imagedb.api.action.check;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 上传文件校验
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface UploadFileCheck {

	String message() default "不支持的文件格式";

	/**
	 * Both arrays default to empty.
	 */
	UploadFileType[] supportedFileTypes() default {};

	String[] supportedSuffixes() default {};
}
