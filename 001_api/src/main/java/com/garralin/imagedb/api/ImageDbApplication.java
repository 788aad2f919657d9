/*
 * Starts the Spring Boot service, scanning components under the whole com.garralin package tree
 * and registering MyBatis mappers from the apply, dataset and input DAO packages.
 */
package com.garralin.imagedb.api;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 影像库服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.garralin")
@MapperScan({"com.garralin.imagedb.apply.dao", "com.garralin.imagedb.dataset.dao", "com.garralin.imagedb.input.dao"})
public class ImageDbApplication {

    public static void main(String[] args) {
        SpringApplication.run(ImageDbApplication.class, args);
    }
}
