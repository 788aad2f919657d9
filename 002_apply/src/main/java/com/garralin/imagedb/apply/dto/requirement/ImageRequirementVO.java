/*
 * Returned to callers to represent a stored image data requirement. It repeats the nine request
 * fields of the create DTO and adds an id, the application time, the approver's name, reply and
 * time, and a status string. Values pass through the setters and getters unchanged. equals,
 * hashCode and toString cover all fifteen fields in the same order, so two views are equal only
 * when every field, including the dates and the status, matches.
 */
package com.garralin.imagedb.apply.dto.requirement;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * The ApiModel text only labels this class in the generated API documentation.
 */
@ApiModel("影像数据需求返回类")
public class ImageRequirementVO {

    /**
     * The id has no required flag and is the first field compared in equals and folded into
     * hashCode. Two views with the same id but, for example, a different status are still unequal.
     */
    @ApiModelProperty(value = "Id")
    private String id;

    /**
     * These nine fields carry the same names and doc text as the create DTO. However, instances of
     * the two classes never compare equal, because each equals first checks instanceof against its
     * own class.
     */
    @ApiModelProperty(value = "数据类型",required = true)
    private String apply_datatype;
    @ApiModelProperty(value = "数据范围",required = true)
    private String apply_datarange;
    @ApiModelProperty(value = "分辨率",required = true)
    private String apply_resolution;
    @ApiModelProperty(value = "数据时相",required = true)
    private String apply_timephase;
    @ApiModelProperty(value = "数据用途",required = false)
    private String apply_purpose;
    @ApiModelProperty(value = "数据描述",required = false)
    private String apply_desc;
    @ApiModelProperty(value = "申请人id",required = true)
    private String apply_userid;
    @ApiModelProperty(value = "申请人名称",required = true)
    private String apply_username;
    @ApiModelProperty(value = "申请人单位",required = true)
    private String apply_userunit;

    /**
     * The application time is held as java.util.Date, a point in time with millisecond precision
     * and no zone of its own.
     */
    @ApiModelProperty(value = "申请时间")
    private Date apply_time;
    /**
     * The approver's name, reply and time are separate fields from the applicant fields. This
     * class does not require them to be set together, so any of them may be null independently.
     */
    @ApiModelProperty(value = "审批人")
    private String approve_username;
    @ApiModelProperty(value = "审批回复")
    private String approve_reply;
    @ApiModelProperty(value = "审批时间")
    private Date approve_time;
    /**
     * Status is a free-form String; no set of allowed values is defined or checked here, and
     * equals compares it exactly, case included.
     */
    @ApiModelProperty(value = "需求状态")
    private String status;

    /**
     * Getters return the field as stored, without copying or defaulting, so a field that was never
     * set comes back as null.
     */
    public String getId() {
        return id;
    }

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

    /**
     * This returns the same Date object held in the field. A caller who changes it with setTime
     * changes this view's equals and hashCode results as well.
     */
    public Date getApply_time() {
        return apply_time;
    }

    public String getApprove_username() {
        return approve_username;
    }

    public String getApprove_reply() {
        return approve_reply;
    }

    public Date getApprove_time() {
        return approve_time;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Setters assign the argument directly, accept null and perform no validation or trimming.
     */
    public void setId(String id) {
        this.id = id;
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

    public void setApply_time(Date apply_time) {
        this.apply_time = apply_time;
    }

    public void setApprove_username(String approve_username) {
        this.approve_username = approve_username;
    }

    public void setApprove_reply(String approve_reply) {
        this.approve_reply = approve_reply;
    }

    public void setApprove_time(Date approve_time) {
        this.approve_time = approve_time;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Compares all fifteen fields pairwise. Two nulls count as a match, and otherwise the field's
     * own equals decides, so any single differing field, including a date, makes the result false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ImageRequirementVO)) return false;
        final ImageRequirementVO other = (ImageRequirementVO) o;
        // The call goes to the other object's canEqual so that equals stays symmetric if a
        // subclass overrides canEqual to refuse plain instances of this class.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Unlike the create DTO, the comparison begins with the id. Views carrying different ids
        // are therefore never equal, even when all their other fields match.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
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
        final Object this$apply_time = this.getApply_time();
        final Object other$apply_time = other.getApply_time();
        // Date.equals compares the millisecond time values, so two Date objects for the same
        // instant are equal even when they are different objects.
        if (this$apply_time == null ? other$apply_time != null : !this$apply_time.equals(other$apply_time))
            return false;
        final Object this$approve_username = this.getApprove_username();
        final Object other$approve_username = other.getApprove_username();
        if (this$approve_username == null ? other$approve_username != null : !this$approve_username.equals(other$approve_username))
            return false;
        final Object this$approve_reply = this.getApprove_reply();
        final Object other$approve_reply = other.getApprove_reply();
        if (this$approve_reply == null ? other$approve_reply != null : !this$approve_reply.equals(other$approve_reply))
            return false;
        final Object this$approve_time = this.getApprove_time();
        final Object other$approve_time = other.getApprove_time();
        if (this$approve_time == null ? other$approve_time != null : !this$approve_time.equals(other$approve_time))
            return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        return true;
    }

    /**
     * Returns true for any instance of this class or a subclass; a subclass adding fields would
     * override it to refuse comparison with plain instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ImageRequirementVO;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result * 59 + fieldHash, with 43 used for null. For example,
        // with id "a" (hash 97) the result becomes 1 * 59 + 97 = 156; if apply_datatype is null it
        // becomes 156 * 59 + 43 = 9247. Overflow wraps silently.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $apply_datatype = this.getApply_datatype();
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
        final Object $apply_time = this.getApply_time();
        // Date.hashCode is derived from its millisecond value, so equal dates hash alike, keeping
        // hashCode consistent with equals.
        result = result * PRIME + ($apply_time == null ? 43 : $apply_time.hashCode());
        final Object $approve_username = this.getApprove_username();
        result = result * PRIME + ($approve_username == null ? 43 : $approve_username.hashCode());
        final Object $approve_reply = this.getApprove_reply();
        result = result * PRIME + ($approve_reply == null ? 43 : $approve_reply.hashCode());
        final Object $approve_time = this.getApprove_time();
        result = result * PRIME + ($approve_time == null ? 43 : $approve_time.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Date fields are rendered through Date.toString, which formats them in the JVM's default
        // time zone. Null fields print as "null".
        return "ImageRequirementVO(id=" + this.getId() + ", apply_datatype=" + this.getApply_datatype() + ", apply_datarange=" + this.getApply_datarange() + ", apply_resolution=" + this.getApply_resolution() + ", apply_timephase=" + this.getApply_timephase() + ", apply_purpose=" + this.getApply_purpose() + ", apply_desc=" + this.getApply_desc() + ", apply_userid=" + this.getApply_userid() + ", apply_username=" + this.getApply_username() + ", apply_userunit=" + this.getApply_userunit() + ", apply_time=" + this.getApply_time() + ", approve_username=" + this.getApprove_username() + ", approve_reply=" + this.getApprove_reply() + ", approve_time=" + this.getApprove_time() + ", status=" + this.getStatus() + ")";
    }
}
