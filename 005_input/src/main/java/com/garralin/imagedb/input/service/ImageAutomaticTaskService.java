package com.garralin.imagedb.input.service;

import com.garralin.imagedb.input.dto.automatic.AutomaticTaskSimpleDTO;
import com.garralin.imagedb.input.dto.automatic.ImageProductAutomaticTaskCreateDTO;
import com.garralin.imagedb.input.dto.automatic.ThematicTaskCreateDTO;

import java.util.List;

/**
 * 无人值守生产入库请求
 */
public interface ImageAutomaticTaskService {

    /**
     * 快纠产品入库：入库方案分组下的每个方案对数据文件夹创建一个入库任务
     */
    List<AutomaticTaskSimpleDTO> createImportTask(ImageProductAutomaticTaskCreateDTO taskCreateDTO);

    /**
     * 专题产品入库：每个shp路径按解译模型对应的专题入库方案创建一个入库任务
     */
    List<AutomaticTaskSimpleDTO> createThematicImportTask(List<ThematicTaskCreateDTO> taskCreateDTO);
}
