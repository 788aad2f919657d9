package com.garralin.imagedb.input.service;

import java.util.List;

/**
 * 瓦片样本0KB JPG修复
 */
public interface ImageTileSampleJpgRepairService {

    /**
     * 递归查找目录下的0KB JPG，用同名TIF重新转换
     *
     * @param path 目录
     * @return 修复的文件
     */
    List<String> repairZeroKbJpg(String path);
}
