/*
 * Carries the fields a caller submits to create an image data requirement: data type, range,
 * resolution, time phase, optional purpose and description, and the applicant's id, name and unit.
 * Swagger annotations describe each field for the generated API documentation. The getters and
 * setters store and return values as given. equals, hashCode and toString are all built from the
 * same nine getters, so the class can be compared, hashed and logged by value.
 */
package com.garralin.imagedb.apply.dto.requirement;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The ApiModel text only names this model in the API documentation; it has no effect on
 * serialization or on the field names.
 */
@ApiModel("影像数据需求创建")
public class ImageRequirementCreateDTO {

    /**
     * required = true only marks the field as mandatory in the generated docs; nothing in this
     * class rejects a missing or null value.
     */
    @ApiModelProperty(value = "数据类型",required = true)
    private String apply_datatype;
    @ApiModelProperty(value = "数据范围",required = true)
    private String apply_datarange;
    @ApiModelProperty(value = "分辨率",required = true)
    private String apply_resolution;
    @ApiModelProperty(value = "数据时相",required = true)
    private String apply_timephase;
    /**
     * Purpose and description are the only fields flagged as optional, so callers may omit them
     * and they stay null.
     */
    @ApiModelProperty(value = "数据用途",required = false)
    private String apply_purpose;
    @ApiModelProperty(value = "数据描述",required = false)
    private String apply_desc;
    /**
     * The applicant id is held as a String, and this class does not check its format or that it
     * refers to an existing user.
     */
    @ApiModelProperty(value = "申请人id",required = true)
    private String apply_userid;
    @ApiModelProperty(value = "申请人名称",required = true)
    private String apply_username;
    @ApiModelProperty(value = "申请人单位",required = true)
    private String apply_userunit;

    /**
     * Getters return the stored value unchanged; they do not trim, default or validate it, so a
     * field that was never set comes back as null.
     */
    public String getApply_datatype() {
        return apply_datatype;
    }

    public String getApply_datarange() {
        return apply_datarange;
    }

    public String getApply_resolution() {
        return apply_resolution;
    }

    public String getApply_timephase() {
        return apply_timephase;
    }

    public String getApply_purpose() {
        return apply_purpose;
    }

    public String getApply_desc() {
        return apply_desc;
    }

    public String getApply_userid() {
        return apply_userid;
    }

    public String getApply_username() {
        return apply_username;
    }

    public String getApply_userunit() {
        return apply_userunit;
    }

    public void setApply_datatype(String apply_datatype) {
        this.apply_datatype = apply_datatype;
    }

    public void setApply_datarange(String apply_datarange) {
        this.apply_datarange = apply_datarange;
    }

    public void setApply_resolution(String apply_resolution) {
        this.apply_resolution = apply_resolution;
    }

    public void setApply_timephase(String apply_timephase) {
        this.apply_timephase = apply_timephase;
    }

    public void setApply_purpose(String apply_purpose) {
        this.apply_purpose = apply_purpose;
    }

    public void setApply_desc(String apply_desc) {
        this.apply_desc = apply_desc;
    }

    public void setApply_userid(String apply_userid) {
        this.apply_userid = apply_userid;
    }

    public void setApply_username(String apply_username) {
        this.apply_username = apply_username;
    }

    public void setApply_userunit(String apply_userunit) {
        this.apply_userunit = apply_userunit;
    }

    /**
     * Two DTOs are equal only when all nine fields match pairwise. A field counts as matching when
     * both sides are null or when String.equals returns true, so an empty string and null are
     * different values.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ImageRequirementCreateDTO)) return false;
        final ImageRequirementCreateDTO other = (ImageRequirementCreateDTO) o;
        // Asking the other object's canEqual keeps equals symmetric if a subclass overrides
        // canEqual to refuse comparison with a plain instance of this class.
        if (!other.canEqual(this)) return false;
        final Object this$apply_datatype = this.getApply_datatype();
        final Object other$apply_datatype = other.getApply_datatype();
        if (this$apply_datatype == null ? other$apply_datatype != null : !this$apply_datatype.equals(other$apply_datatype))
            return false;
        final Object this$apply_datarange = this.getApply_datarange();
        final Object other$apply_datarange = other.getApply_datarange();
        if (this$apply_datarange == null ? other$apply_datarange != null : !this$apply_datarange.equals(other$apply_datarange))
            return false;
        final Object this$apply_resolution = this.getApply_resolution();
        final Object other$apply_resolution = other.getApply_resolution();
        if (this$apply_resolution == null ? other$apply_resolution != null : !this$apply_resolution.equals(other$apply_resolution))
            return false;
        final Object this$apply_timephase = this.getApply_timephase();
        final Object other$apply_timephase = other.getApply_timephase();
        if (this$apply_timephase == null ? other$apply_timephase != null : !this$apply_timephase.equals(other$apply_timephase))
            return false;
        final Object this$apply_purpose = this.getApply_purpose();
        final Object other$apply_purpose = other.getApply_purpose();
        if (this$apply_purpose == null ? other$apply_purpose != null : !this$apply_purpose.equals(other$apply_purpose))
            return false;
        final Object this$apply_desc = this.getApply_desc();
        final Object other$apply_desc = other.getApply_desc();
        if (this$apply_desc == null ? other$apply_desc != null : !this$apply_desc.equals(other$apply_desc))
            return false;
        final Object this$apply_userid = this.getApply_userid();
        final Object other$apply_userid = other.getApply_userid();
        if (this$apply_userid == null ? other$apply_userid != null : !this$apply_userid.equals(other$apply_userid))
            return false;
        final Object this$apply_username = this.getApply_username();
        final Object other$apply_username = other.getApply_username();
        if (this$apply_username == null ? other$apply_username != null : !this$apply_username.equals(other$apply_username))
            return false;
        final Object this$apply_userunit = this.getApply_userunit();
        final Object other$apply_userunit = other.getApply_userunit();
        if (this$apply_userunit == null ? other$apply_userunit != null : !this$apply_userunit.equals(other$apply_userunit))
            return false;
        return true;
    }

    /**
     * Returns true for any instance of this class or a subclass; a subclass that adds fields would
     * override it to narrow the match.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ImageRequirementCreateDTO;
    }

    @Override
    public int hashCode() {
        // The hash folds each field in turn as result * 59 + fieldHash. With every field null it
        // starts at 1, then 1 * 59 + 43 = 102, then 102 * 59 + 43 = 6061, and so on. Int overflow
        // simply wraps, which is harmless for a hash.
        final int PRIME = 59;
        int result = 1;
        final Object $apply_datatype = this.getApply_datatype();
        // A null field contributes the fixed value 43, so objects with nulls in the same positions
        // still hash alike. Any field added to equals must also be added here, or equal objects
        // could hash differently.
        result = result * PRIME + ($apply_datatype == null ? 43 : $apply_datatype.hashCode());
        final Object $apply_datarange = this.getApply_datarange();
        result = result * PRIME + ($apply_datarange == null ? 43 : $apply_datarange.hashCode());
        final Object $apply_resolution = this.getApply_resolution();
        result = result * PRIME + ($apply_resolution == null ? 43 : $apply_resolution.hashCode());
        final Object $apply_timephase = this.getApply_timephase();
        result = result * PRIME + ($apply_timephase == null ? 43 : $apply_timephase.hashCode());
        final Object $apply_purpose = this.getApply_purpose();
        result = result * PRIME + ($apply_purpose == null ? 43 : $apply_purpose.hashCode());
        final Object $apply_desc = this.getApply_desc();
        result = result * PRIME + ($apply_desc == null ? 43 : $apply_desc.hashCode());
        final Object $apply_userid = this.getApply_userid();
        result = result * PRIME + ($apply_userid == null ? 43 : $apply_userid.hashCode());
        final Object $apply_username = this.getApply_username();
        result = result * PRIME + ($apply_username == null ? 43 : $apply_username.hashCode());
        final Object $apply_userunit = this.getApply_userunit();
        result = result * PRIME + ($apply_userunit == null ? 43 : $apply_userunit.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field by name, and null fields appear as the text "null". The output
        // includes the applicant's id, name and unit.
        return "ImageRequirementCreateDTO(apply_datatype=" + this.getApply_datatype() + ", apply_datarange=" + this.getApply_datarange() + ", apply_resolution=" + this.getApply_resolution() + ", apply_timephase=" + this.getApply_timephase() + ", apply_purpose=" + this.getApply_purpose() + ", apply_desc=" + this.getApply_desc() + ", apply_userid=" + this.getApply_userid() + ", apply_username=" + this.getApply_username() + ", apply_userunit=" + this.getApply_userunit() + ")";
    }
}
