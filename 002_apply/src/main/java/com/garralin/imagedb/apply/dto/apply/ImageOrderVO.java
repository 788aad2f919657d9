/*
 * Holds one image-data order as returned to API callers: who applied and why, how much data was
 * requested, the approval outcome, the order status, how the data is extracted, and the watermark
 * or encryption settings. Swagger annotations give each field its label in the API docs. The
 * getters and setters store and return values without any checks, so any field may be null.
 * equals, hashCode and toString read every one of the 21 fields through the getters, and canEqual
 * lets a subclass refuse equality with this type.
 */
package com.garralin.imagedb.apply.dto.apply;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * @title: ImageOrderVO
 * @description: 影像数据订单返回类
 */
@ApiModel("影像数据订单返回类")
public class ImageOrderVO {
    /**
     * Order identifier. It is one of the fields compared in equals, not the only one, so two
     * objects with the same id but a different status are unequal.
     */
    @ApiModelProperty("Id")
    private String id;

    /**
     * Order number shown to users. It is stored as text, and nothing here checks its format or
     * uniqueness.
     */
    @ApiModelProperty("数据订单编号")
    private String number;

    @ApiModelProperty("数据用途")
    private String apply_purpose;

    @ApiModelProperty("申请备注")
    private String apply_desc;

    @ApiModelProperty("申请人id")
    private String apply_userid;

    @ApiModelProperty("申请人名称")
    private String apply_username;

    @ApiModelProperty("申请人单位")
    private String apply_userunit;

    /**
     * Count of requested items. It is boxed, so it may be null, and equals and hashCode treat null
     * as a distinct value.
     */
    @ApiModelProperty("申请数量")
    private Integer data_number;

    /**
     * Requested size in kb, per the annotation. As an Integer it holds at most 2,147,483,647 kb,
     * which is roughly 2 TB.
     */
    @ApiModelProperty("申请数据量(单位kb)")
    private Integer data_size;

    /**
     * Human-readable form of the same size. Nothing in this class derives it from data_size, so
     * the two only agree if whoever fills the object sets both.
     */
    @ApiModelProperty("申请数据量(自适应单位)")
    private String data_size_convert;

    /**
     * The Date reference passes through the getter and setter as it is. Changing the Date object
     * afterwards also changes this order's equality and hash.
     */
    @ApiModelProperty("申请时间")
    private Date apply_time;

    @ApiModelProperty("审批人")
    private String approve_username;

    @ApiModelProperty("审批意见")
    private String approve_opinion;

    @ApiModelProperty("审批备注")
    private String approve_desc;

    @ApiModelProperty("审批时间")
    private Date approve_time;

    /**
     * Free-form status text. The class defines no fixed set of values and does not check
     * transitions between them.
     */
    @ApiModelProperty("订单状态")
    private String status;

    @ApiModelProperty("数据获取方式")
    private String extraction_mode;

    /**
     * The annotation documents 0, 1 and 2, but the setter accepts any Integer or null.
     */
    @ApiModelProperty("水印加密方式0:不加水印不加密; 1:加不可见水印; 2:数据加密")
    private Integer watermark_type;

    @ApiModelProperty("水印加密任务信息")
    private String watermark_massage;

    /**
     * The encryption window is kept as strings rather than dates. Comparison is therefore by text,
     * so the same instant written in two formats makes two orders unequal.
     */
    @ApiModelProperty("加密数据启用时间")
    private String encryptStartTime;

    @ApiModelProperty("加密数据到期时间")
    private String encryptEndTime;

    /**
     * Each getter returns its field directly. equals, hashCode and toString call these getters
     * rather than the fields, so a subclass that overrides a getter changes all three.
     */
    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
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

    public Integer getData_number() {
        return data_number;
    }

    public Integer getData_size() {
        return data_size;
    }

    public String getData_size_convert() {
        return data_size_convert;
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getApply_time() {
        return apply_time;
    }

    public String getApprove_username() {
        return approve_username;
    }

    public String getApprove_opinion() {
        return approve_opinion;
    }

    public String getApprove_desc() {
        return approve_desc;
    }

    public Date getApprove_time() {
        return approve_time;
    }

    public String getStatus() {
        return status;
    }

    public String getExtraction_mode() {
        return extraction_mode;
    }

    public Integer getWatermark_type() {
        return watermark_type;
    }

    public String getWatermark_massage() {
        return watermark_massage;
    }

    public String getEncryptStartTime() {
        return encryptStartTime;
    }

    public String getEncryptEndTime() {
        return encryptEndTime;
    }

    /**
     * Setters accept null and do no validation or copying. An object can be left half-filled, and
     * the field-by-field equality below still works on it.
     */
    public void setId(final String id) {
        this.id = id;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    public void setApply_purpose(final String apply_purpose) {
        this.apply_purpose = apply_purpose;
    }

    public void setApply_desc(final String apply_desc) {
        this.apply_desc = apply_desc;
    }

    public void setApply_userid(final String apply_userid) {
        this.apply_userid = apply_userid;
    }

    public void setApply_username(final String apply_username) {
        this.apply_username = apply_username;
    }

    public void setApply_userunit(final String apply_userunit) {
        this.apply_userunit = apply_userunit;
    }

    public void setData_number(final Integer data_number) {
        this.data_number = data_number;
    }

    public void setData_size(final Integer data_size) {
        this.data_size = data_size;
    }

    public void setData_size_convert(final String data_size_convert) {
        this.data_size_convert = data_size_convert;
    }

    /**
     * Keeps the caller's Date instance, so later changes the caller makes to it show through here.
     */
    public void setApply_time(final Date apply_time) {
        this.apply_time = apply_time;
    }

    public void setApprove_username(final String approve_username) {
        this.approve_username = approve_username;
    }

    public void setApprove_opinion(final String approve_opinion) {
        this.approve_opinion = approve_opinion;
    }

    public void setApprove_desc(final String approve_desc) {
        this.approve_desc = approve_desc;
    }

    public void setApprove_time(final Date approve_time) {
        this.approve_time = approve_time;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setExtraction_mode(final String extraction_mode) {
        this.extraction_mode = extraction_mode;
    }

    public void setWatermark_type(final Integer watermark_type) {
        this.watermark_type = watermark_type;
    }

    public void setWatermark_massage(final String watermark_massage) {
        this.watermark_massage = watermark_massage;
    }

    public void setEncryptStartTime(final String encryptStartTime) {
        this.encryptStartTime = encryptStartTime;
    }

    public void setEncryptEndTime(final String encryptEndTime) {
        this.encryptEndTime = encryptEndTime;
    }

    /**
     * Two orders are equal only when all 21 fields match. Null matches null, and a null never
     * matches a value.
     */
    @Override
    public boolean equals(final Object o) {
        // Identity shortcut that skips every field comparison when both references are the same
        // object.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false here without any
        // dereference.
        if (!(o instanceof ImageOrderVO)) return false;
        final ImageOrderVO other = (ImageOrderVO) o;
        // Asking the other object's canEqual keeps equality symmetric. A subclass that overrides
        // canEqual to reject plain ImageOrderVO instances makes both directions return false.
        if (!other.canEqual(this)) return false;
        // The three boxed numeric fields are compared first. The order only changes how soon a
        // mismatch returns false, not the result.
        final Object this$data_number = this.getData_number();
        final Object other$data_number = other.getData_number();
        // Null-safe pattern used for every field. If this value is null, the result is equal only
        // when the other is also null; otherwise Integer.equals compares numeric values.
        if (this$data_number == null ? other$data_number != null : !this$data_number.equals(other$data_number))
            return false;
        final Object this$data_size = this.getData_size();
        final Object other$data_size = other.getData_size();
        if (this$data_size == null ? other$data_size != null : !this$data_size.equals(other$data_size)) return false;
        final Object this$watermark_type = this.getWatermark_type();
        final Object other$watermark_type = other.getWatermark_type();
        if (this$watermark_type == null ? other$watermark_type != null : !this$watermark_type.equals(other$watermark_type))
            return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$number = this.getNumber();
        final Object other$number = other.getNumber();
        if (this$number == null ? other$number != null : !this$number.equals(other$number)) return false;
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
        final Object this$data_size_convert = this.getData_size_convert();
        final Object other$data_size_convert = other.getData_size_convert();
        if (this$data_size_convert == null ? other$data_size_convert != null : !this$data_size_convert.equals(other$data_size_convert))
            return false;
        // Date.equals compares millisecond timestamps, so two distinct Date objects for the same
        // instant count as equal.
        final Object this$apply_time = this.getApply_time();
        final Object other$apply_time = other.getApply_time();
        if (this$apply_time == null ? other$apply_time != null : !this$apply_time.equals(other$apply_time))
            return false;
        final Object this$approve_username = this.getApprove_username();
        final Object other$approve_username = other.getApprove_username();
        if (this$approve_username == null ? other$approve_username != null : !this$approve_username.equals(other$approve_username))
            return false;
        final Object this$approve_opinion = this.getApprove_opinion();
        final Object other$approve_opinion = other.getApprove_opinion();
        if (this$approve_opinion == null ? other$approve_opinion != null : !this$approve_opinion.equals(other$approve_opinion))
            return false;
        final Object this$approve_desc = this.getApprove_desc();
        final Object other$approve_desc = other.getApprove_desc();
        if (this$approve_desc == null ? other$approve_desc != null : !this$approve_desc.equals(other$approve_desc))
            return false;
        final Object this$approve_time = this.getApprove_time();
        final Object other$approve_time = other.getApprove_time();
        if (this$approve_time == null ? other$approve_time != null : !this$approve_time.equals(other$approve_time))
            return false;
        // Status is compared case-sensitively, so "Approved" and "approved" differ.
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$extraction_mode = this.getExtraction_mode();
        final Object other$extraction_mode = other.getExtraction_mode();
        if (this$extraction_mode == null ? other$extraction_mode != null : !this$extraction_mode.equals(other$extraction_mode))
            return false;
        final Object this$watermark_massage = this.getWatermark_massage();
        final Object other$watermark_massage = other.getWatermark_massage();
        if (this$watermark_massage == null ? other$watermark_massage != null : !this$watermark_massage.equals(other$watermark_massage))
            return false;
        // Encryption start and end times are compared as exact strings. The text is not parsed
        // first.
        final Object this$encryptStartTime = this.getEncryptStartTime();
        final Object other$encryptStartTime = other.getEncryptStartTime();
        if (this$encryptStartTime == null ? other$encryptStartTime != null : !this$encryptStartTime.equals(other$encryptStartTime))
            return false;
        final Object this$encryptEndTime = this.getEncryptEndTime();
        final Object other$encryptEndTime = other.getEncryptEndTime();
        if (this$encryptEndTime == null ? other$encryptEndTime != null : !this$encryptEndTime.equals(other$encryptEndTime))
            return false;
        // Reached only after all 21 field checks have passed.
        return true;
    }

    /**
     * Returns true for any ImageOrderVO, including subclasses. A subclass that adds fields can
     * override this to return false for plain instances, so equals stays symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ImageOrderVO;
    }

    /**
     * Hash of the same 21 fields, in the same order as equals, so equal objects always produce
     * equal hashes.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running result by 59 and adds the next field's hash. This makes
        // the hash depend on field order as well as on the values.
        final int PRIME = 59;
        int result = 1;
        final Object $data_number = this.getData_number();
        // A null field contributes 43. For example, with every field null the result runs 1, then
        // 1*59+43 = 102, then 102*59+43 = 6061, and so on.
        result = result * PRIME + ($data_number == null ? 43 : $data_number.hashCode());
        final Object $data_size = this.getData_size();
        result = result * PRIME + ($data_size == null ? 43 : $data_size.hashCode());
        final Object $watermark_type = this.getWatermark_type();
        result = result * PRIME + ($watermark_type == null ? 43 : $watermark_type.hashCode());
        final Object $id = this.getId();
        // The String hash depends only on the characters, so equal ids contribute equally
        // whichever instance holds them.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $number = this.getNumber();
        result = result * PRIME + ($number == null ? 43 : $number.hashCode());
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
        final Object $data_size_convert = this.getData_size_convert();
        result = result * PRIME + ($data_size_convert == null ? 43 : $data_size_convert.hashCode());
        final Object $apply_time = this.getApply_time();
        // Date's hash comes from its millisecond value. Mutating a stored Date after it is placed
        // in a hash set changes this result and can make the entry unreachable.
        result = result * PRIME + ($apply_time == null ? 43 : $apply_time.hashCode());
        final Object $approve_username = this.getApprove_username();
        result = result * PRIME + ($approve_username == null ? 43 : $approve_username.hashCode());
        final Object $approve_opinion = this.getApprove_opinion();
        result = result * PRIME + ($approve_opinion == null ? 43 : $approve_opinion.hashCode());
        final Object $approve_desc = this.getApprove_desc();
        result = result * PRIME + ($approve_desc == null ? 43 : $approve_desc.hashCode());
        final Object $approve_time = this.getApprove_time();
        result = result * PRIME + ($approve_time == null ? 43 : $approve_time.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $extraction_mode = this.getExtraction_mode();
        result = result * PRIME + ($extraction_mode == null ? 43 : $extraction_mode.hashCode());
        final Object $watermark_massage = this.getWatermark_massage();
        result = result * PRIME + ($watermark_massage == null ? 43 : $watermark_massage.hashCode());
        final Object $encryptStartTime = this.getEncryptStartTime();
        result = result * PRIME + ($encryptStartTime == null ? 43 : $encryptStartTime.hashCode());
        final Object $encryptEndTime = this.getEncryptEndTime();
        result = result * PRIME + ($encryptEndTime == null ? 43 : $encryptEndTime.hashCode());
        // The int arithmetic wraps silently on overflow, which is expected and does not affect the
        // rule that equal objects have equal hashes.
        return result;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order. Nulls print as "null", Dates use Date.toString,
        // and applicant names, ids and approval comments all appear in the output.
        return "ImageOrderVO(id=" + this.getId() + ", number=" + this.getNumber() + ", apply_purpose=" + this.getApply_purpose() + ", apply_desc=" + this.getApply_desc() + ", apply_userid=" + this.getApply_userid() + ", apply_username=" + this.getApply_username() + ", apply_userunit=" + this.getApply_userunit() + ", data_number=" + this.getData_number() + ", data_size=" + this.getData_size() + ", data_size_convert=" + this.getData_size_convert() + ", apply_time=" + this.getApply_time() + ", approve_username=" + this.getApprove_username() + ", approve_opinion=" + this.getApprove_opinion() + ", approve_desc=" + this.getApprove_desc() + ", approve_time=" + this.getApprove_time() + ", status=" + this.getStatus() + ", extraction_mode=" + this.getExtraction_mode() + ", watermark_type=" + this.getWatermark_type() + ", watermark_massage=" + this.getWatermark_massage() + ", encryptStartTime=" + this.getEncryptStartTime() + ", encryptEndTime=" + this.getEncryptEndTime() + ")";
    }
}
