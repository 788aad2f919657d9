/*
 * Image record tying a dataset object to a resolution and map number.
 */
package com.garralin.imagedb.dataset.dto.query.daily;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;

@Data
public class DailyImageDTO {
    private Double resolution;
    private String datasetId;
    private String datasetName;
    private String objectId;

    /**
     * Written to JSON as yyyy-MM-dd in GMT+8, so the time of day is dropped.
     */
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date time;

    private String mapNumber;
}
