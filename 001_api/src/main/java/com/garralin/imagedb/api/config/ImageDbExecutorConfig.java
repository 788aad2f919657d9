/*
 * Defines the two thread pools used for background work. Both are built by one helper, so they
 * differ only in thread name prefix and pool sizes.
 */
package com.garralin.imagedb.api.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 后台任务线程池：订单数据打包与水印（threadPoolTaskExecutorData），栅格提取（threadPoolTaskExecutor）
 */
@Configuration
public class ImageDbExecutorConfig {

    /**
     * 订单影像数据打包、水印和加密任务。每个订单另占一个线程等待其打包结束，线程数需大于同时准备数据的订单数
     */
    @Bean
    public ThreadPoolTaskExecutor threadPoolTaskExecutorData() {
        return executor("image-data-", 8, 32);
    }

    /**
     * 镶嵌数据集提取任务
     */
    @Bean
    public ThreadPoolTaskExecutor threadPoolTaskExecutor() {
        return executor("image-export-", 2, 8);
    }

    private ThreadPoolTaskExecutor executor(String prefix, int coreSize, int maxSize) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(prefix);
        executor.setCorePoolSize(coreSize);
        executor.setMaxPoolSize(maxSize);
        // Each pool queues up to 1000 tasks. As in ThreadPoolExecutor, threads beyond the core
        // size start only once this queue is full, and further tasks are rejected when both the
        // queue and the maximum are full.
        executor.setQueueCapacity(1000);
        // Spring initializes the returned executor itself, because ThreadPoolTaskExecutor is a
        // bean that implements InitializingBean.
        return executor;
    }
}
