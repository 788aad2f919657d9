/*
 * Pairs a named extra statistic with its numeric value as one entry of a coverage analysis result,
 * with value-based equals and hashCode over both fields.
 */
package com.garralin.imagedb.dataset.dto.coverage;

import io.swagger.annotations.ApiModelProperty;

/**
 * 覆盖度分析扩展统计项
 */
public class CoverageAnalyseExtendResultDTO {

    @ApiModelProperty(value = "统计项")
    private String statName;

    /**
     * Boxed Double, so null can be held distinct from 0.0.
     */
    @ApiModelProperty(value = "统计值")
    private Double statValue;

    public String getStatName() {
        return this.statName;
    }

    public Double getStatValue() {
        return this.statValue;
    }

    public void setStatName(final String statName) {
        this.statName = statName;
    }

    public void setStatValue(final Double statValue) {
        this.statValue = statValue;
    }

    /**
     * Compares statValue before statName. Double.equals treats NaN as equal to NaN and 0.0 as
     * different from -0.0, unlike the == operator.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CoverageAnalyseExtendResultDTO)) return false;
        final CoverageAnalyseExtendResultDTO other = (CoverageAnalyseExtendResultDTO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$statValue = this.getStatValue();
        final Object other$statValue = other.getStatValue();
        if (this$statValue == null ? other$statValue != null : !this$statValue.equals(other$statValue)) return false;
        final Object this$statName = this.getStatName();
        final Object other$statName = other.getStatName();
        if (this$statName == null ? other$statName != null : !this$statName.equals(other$statName)) return false;
        return true;
    }

    /**
     * Subclasses can override this to refuse equality with plain instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CoverageAnalyseExtendResultDTO;
    }

    /**
     * Mixes the same two fields as equals, with multiplier 59 and 43 for null; when both are null
     * this gives 102, then 6061.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $statValue = this.getStatValue();
        result = result * PRIME + ($statValue == null ? 43 : $statValue.hashCode());
        final Object $statName = this.getStatName();
        result = result * PRIME + ($statName == null ? 43 : $statName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CoverageAnalyseExtendResultDTO(statName=" + this.getStatName() + ", statValue=" + this.getStatValue() + ")";
    }
}
