package com.garralin.webstore.input.dto;

import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.entity.ImpTaskData;
import com.garralin.webstore.input.entity.ImpTaskDataUnit;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's view of a task with its units and their data items.
 */
@Data
public class ImpTaskDetailDTO {
    private ImpTask task;
    private boolean running;
    private List<UnitDetail> units = new ArrayList<>();

    @Data
    public static class UnitDetail {
        private ImpTaskDataUnit unit;
        private List<ImpTaskData> dataList = new ArrayList<>();
    }
}
