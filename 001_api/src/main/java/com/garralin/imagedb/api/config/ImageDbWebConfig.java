/*
 * Adds the upload file check interceptor to Spring MVC.
 */
package com.garralin.imagedb.api.config;

import com.garralin.imagedb.api.action.check.UploadFileCheckInterceptor;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册上传文件校验
 */
@Configuration
public class ImageDbWebConfig implements WebMvcConfigurer {
    @Resource
    private UploadFileCheckInterceptor uploadFileCheckInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so it runs before every handler; the interceptor itself lets
        // through handlers without the annotation.
        registry.addInterceptor(uploadFileCheckInterceptor);
    }
}
