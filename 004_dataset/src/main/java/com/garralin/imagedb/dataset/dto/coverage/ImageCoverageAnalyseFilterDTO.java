/*
 * Collects the filter conditions for an image coverage analysis: image type, hot district IDs,
 * lists of capture-time and import-time ranges, a cloud-cover range and a list of satellites.
 * Every field is optional at this level, since each accessor just stores or returns its value. The
 * lists are kept as given, so callers sharing a list see each other's changes. equals and hashCode
 * cover all seven fields and rely on the equals and hashCode of TimeFilterDTO and
 * SatelliteFilterDTO for the list elements.
 */
package com.garralin.imagedb.dataset.dto.coverage;

import com.garralin.imagedb.dataset.dto.query.SatelliteFilterDTO;
import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 影像覆盖度过滤条件
 */
public class ImageCoverageAnalyseFilterDTO {

    /**
     * Only the codes 11 (original imagery) and 21 (product imagery) are documented; the setter
     * accepts any other Integer or null.
     */
    @ApiModelProperty(value = "影像类型，11-原始影像，21-成果影像")
    private Integer imageType;

    /**
     * Hot district IDs as a list. An empty list and null compare unequal in equals, and they hash
     * differently (1 versus 43).
     */
    @ApiModelProperty(value = "热区ID数组")
    private List<Integer> hotDistrictIdArray;

    /**
     * Capture-time conditions, each a TimeFilterDTO. Several entries can be given, and list order
     * takes part in equality.
     */
    @ApiModelProperty(value = "采集时间数组")
    private List<TimeFilterDTO> productTimeArray;

    /**
     * Import-time conditions in the same TimeFilterDTO form as the capture-time list, kept in a
     * separate list.
     */
    @ApiModelProperty(value = "入库时间数组")
    private List<TimeFilterDTO> importTimeArray;

    /**
     * The lower and upper cloud bounds are independent boxed Doubles; either may be null, and the
     * class stores them without relating one to the other.
     */
    @ApiModelProperty(value = "最小云量")
    private Double minCloudPercent;

    @ApiModelProperty(value = "最大云量")
    private Double maxCloudPercent;

    /**
     * Satellite conditions as SatelliteFilterDTO entries; their comparison depends on that class's
     * equals.
     */
    @ApiModelProperty(value = "卫星数组")
    private List<SatelliteFilterDTO> satelliteArray;

    public Integer getImageType() {
        return this.imageType;
    }

    public List<Integer> getHotDistrictIdArray() {
        return this.hotDistrictIdArray;
    }

    public List<TimeFilterDTO> getProductTimeArray() {
        return this.productTimeArray;
    }

    public List<TimeFilterDTO> getImportTimeArray() {
        return this.importTimeArray;
    }

    public Double getMinCloudPercent() {
        return this.minCloudPercent;
    }

    public Double getMaxCloudPercent() {
        return this.maxCloudPercent;
    }

    public List<SatelliteFilterDTO> getSatelliteArray() {
        return this.satelliteArray;
    }

    public void setImageType(final Integer imageType) {
        this.imageType = imageType;
    }

    public void setHotDistrictIdArray(final List<Integer> hotDistrictIdArray) {
        this.hotDistrictIdArray = hotDistrictIdArray;
    }

    public void setProductTimeArray(final List<TimeFilterDTO> productTimeArray) {
        this.productTimeArray = productTimeArray;
    }

    public void setImportTimeArray(final List<TimeFilterDTO> importTimeArray) {
        this.importTimeArray = importTimeArray;
    }

    public void setMinCloudPercent(final Double minCloudPercent) {
        this.minCloudPercent = minCloudPercent;
    }

    public void setMaxCloudPercent(final Double maxCloudPercent) {
        this.maxCloudPercent = maxCloudPercent;
    }

    public void setSatelliteArray(final List<SatelliteFilterDTO> satelliteArray) {
        this.satelliteArray = satelliteArray;
    }

    /**
     * Checks the scalar fields imageType, minCloudPercent and maxCloudPercent before the four
     * lists, and returns false at the first difference. The bounds compare through Double.equals,
     * so two NaN bounds count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ImageCoverageAnalyseFilterDTO)) return false;
        final ImageCoverageAnalyseFilterDTO other = (ImageCoverageAnalyseFilterDTO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$imageType = this.getImageType();
        final Object other$imageType = other.getImageType();
        if (this$imageType == null ? other$imageType != null : !this$imageType.equals(other$imageType)) return false;
        final Object this$minCloudPercent = this.getMinCloudPercent();
        final Object other$minCloudPercent = other.getMinCloudPercent();
        if (this$minCloudPercent == null ? other$minCloudPercent != null : !this$minCloudPercent.equals(other$minCloudPercent))
            return false;
        final Object this$maxCloudPercent = this.getMaxCloudPercent();
        final Object other$maxCloudPercent = other.getMaxCloudPercent();
        if (this$maxCloudPercent == null ? other$maxCloudPercent != null : !this$maxCloudPercent.equals(other$maxCloudPercent))
            return false;
        final Object this$hotDistrictIdArray = this.getHotDistrictIdArray();
        final Object other$hotDistrictIdArray = other.getHotDistrictIdArray();
        if (this$hotDistrictIdArray == null ? other$hotDistrictIdArray != null : !this$hotDistrictIdArray.equals(other$hotDistrictIdArray))
            return false;
        final Object this$productTimeArray = this.getProductTimeArray();
        final Object other$productTimeArray = other.getProductTimeArray();
        if (this$productTimeArray == null ? other$productTimeArray != null : !this$productTimeArray.equals(other$productTimeArray))
            return false;
        final Object this$importTimeArray = this.getImportTimeArray();
        final Object other$importTimeArray = other.getImportTimeArray();
        if (this$importTimeArray == null ? other$importTimeArray != null : !this$importTimeArray.equals(other$importTimeArray))
            return false;
        final Object this$satelliteArray = this.getSatelliteArray();
        final Object other$satelliteArray = other.getSatelliteArray();
        if (this$satelliteArray == null ? other$satelliteArray != null : !this$satelliteArray.equals(other$satelliteArray))
            return false;
        return true;
    }

    /**
     * Lets a subclass refuse equality with plain instances; equals asks the other object, which
     * keeps the test symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ImageCoverageAnalyseFilterDTO;
    }

    /**
     * Folds the fields in the same order as equals, with multiplier 59 and 43 per null. An
     * all-null filter hashes to 102 after the first field and 6061 after the second.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $imageType = this.getImageType();
        result = result * PRIME + ($imageType == null ? 43 : $imageType.hashCode());
        final Object $minCloudPercent = this.getMinCloudPercent();
        result = result * PRIME + ($minCloudPercent == null ? 43 : $minCloudPercent.hashCode());
        final Object $maxCloudPercent = this.getMaxCloudPercent();
        result = result * PRIME + ($maxCloudPercent == null ? 43 : $maxCloudPercent.hashCode());
        final Object $hotDistrictIdArray = this.getHotDistrictIdArray();
        result = result * PRIME + ($hotDistrictIdArray == null ? 43 : $hotDistrictIdArray.hashCode());
        final Object $productTimeArray = this.getProductTimeArray();
        result = result * PRIME + ($productTimeArray == null ? 43 : $productTimeArray.hashCode());
        final Object $importTimeArray = this.getImportTimeArray();
        result = result * PRIME + ($importTimeArray == null ? 43 : $importTimeArray.hashCode());
        final Object $satelliteArray = this.getSatelliteArray();
        result = result * PRIME + ($satelliteArray == null ? 43 : $satelliteArray.hashCode());
        return result;
    }

    /**
     * Prints the lists through their own toString, so element text comes from TimeFilterDTO and
     * SatelliteFilterDTO.
     */
    @Override
    public String toString() {
        return "ImageCoverageAnalyseFilterDTO(imageType=" + this.getImageType() + ", hotDistrictIdArray=" + this.getHotDistrictIdArray() + ", productTimeArray=" + this.getProductTimeArray() + ", importTimeArray=" + this.getImportTimeArray() + ", minCloudPercent=" + this.getMinCloudPercent() + ", maxCloudPercent=" + this.getMaxCloudPercent() + ", satelliteArray=" + this.getSatelliteArray() + ")";
    }
}
