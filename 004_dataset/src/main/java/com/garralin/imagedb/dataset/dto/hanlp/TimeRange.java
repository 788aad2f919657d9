/*
 * Time range found in natural-language text.
 */
package com.garralin.imagedb.dataset.dto.hanlp;

import java.time.LocalDate;

import lombok.Data;

/**
 * 自然语言中识别出的时间范围
 */
@Data
public class TimeRange {

    private final String originalText;

    private final LocalDate startDate;

    private final LocalDate endDate;
}
