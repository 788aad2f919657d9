package com.garralin.imagedb.dataset.dto.hanlp;

import java.time.LocalDate;

/**
 * 自然语言中识别出的时间范围
 */
public class TimeRange {

    private final String originalText;

    private final LocalDate startDate;

    private final LocalDate endDate;

    public TimeRange(String originalText, LocalDate startDate, LocalDate endDate) {
        this.originalText = originalText;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOriginalText() {
        return originalText;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }
}
