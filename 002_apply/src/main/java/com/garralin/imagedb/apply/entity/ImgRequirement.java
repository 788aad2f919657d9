/*
 * Holds one data-requirement application record as a plain mutable bean: what data was asked for,
 * who applied, who approved it, the reply, three timestamps, a status string and a deletion flag.
 * Each field is read and written only through its own getter and setter, with no validation,
 * defaults or copying, so any field may be null until a caller fills it. Equality, hashing and the
 * text form are all built from the same twenty fields, read through the getters, so two records
 * are equal exactly when every field matches. A record used as a hash key or set member therefore
 * must not be changed while it is stored there.
 */
package com.garralin.imagedb.apply.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据需求申请记录实体类
 */
public class ImgRequirement implements Serializable {
    /**
     * 记录id号
     */
    private String fId;

    /**
     * 需求名称
     */
    private String fName;

    /**
     * 简要描述
     */
    private String fDesc;

    /**
     * 需求数据类型
     */
    private String fApplyDatatype;

    /**
     * 数据范围说明
     */
    private String fApplyDatarange;

    /**
     * 分辨率
     */
    private String fApplyResolution;

    /**
     * 时相说明
     */
    private String fApplyTimephase;

    /**
     * 应用目的
     */
    private String fApplyPurpose;

    /**
     * 其他说明
     */
    private String fApplyDesc;

    /**
     * 申请人用户名
     */
    private String fApplyUserid;

    /**
     * 申请人姓名
     */
    private String fApplyUsername;

    /**
     * 申请人单位名称
     */
    private String fApplyUserunit;

    /**
     * 审批人用户名
     */
    private String fApproveUserid;

    /**
     * 审批人姓名
     */
    private String fApproveUsername;

    /**
     * 审批答复
     */
    private String fApproveReply;

    /**
     * 记录创建时间
     */
    private Date fCreatetime;

    /**
     * 申请时间
     */
    private Date fApplytime;

    /**
     * 审批时间
     */
    private Date fApprovaltime;

    /**
     * 需求申请状态
     */
    private String fStatus;

    /**
     * 是否标记删除
     */
    private Integer fIsdeleted;

    /**
     * Fixed at 1, so Java serialization checks this value instead of one computed from the class
     * shape; adding or removing fields does not change it on its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Getters hand back the stored references directly; for the three Date fields the caller
     * receives the same mutable Date object this record holds, and changing that object changes
     * what equals and hashCode see.
     */
    public String getFId() {
        return fId;
    }

    public String getFName() {
        return fName;
    }

    public String getFDesc() {
        return fDesc;
    }

    public String getFApplyDatatype() {
        return fApplyDatatype;
    }

    public String getFApplyDatarange() {
        return fApplyDatarange;
    }

    public String getFApplyResolution() {
        return fApplyResolution;
    }

    public String getFApplyTimephase() {
        return fApplyTimephase;
    }

    public String getFApplyPurpose() {
        return fApplyPurpose;
    }

    public String getFApplyDesc() {
        return fApplyDesc;
    }

    public String getFApplyUserid() {
        return fApplyUserid;
    }

    public String getFApplyUsername() {
        return fApplyUsername;
    }

    public String getFApplyUserunit() {
        return fApplyUserunit;
    }

    public String getFApproveUserid() {
        return fApproveUserid;
    }

    public String getFApproveUsername() {
        return fApproveUsername;
    }

    public String getFApproveReply() {
        return fApproveReply;
    }

    public Date getFCreatetime() {
        return fCreatetime;
    }

    public Date getFApplytime() {
        return fApplytime;
    }

    public Date getFApprovaltime() {
        return fApprovaltime;
    }

    public String getFStatus() {
        return fStatus;
    }

    public Integer getFIsdeleted() {
        return fIsdeleted;
    }

    /**
     * Setters store whatever is passed, null included, without checks; this class requires no
     * field, so any rule about which fields must be present before saving or approving lives with
     * the callers.
     */
    public void setFId(final String fId) {
        this.fId = fId;
    }

    public void setFName(final String fName) {
        this.fName = fName;
    }

    public void setFDesc(final String fDesc) {
        this.fDesc = fDesc;
    }

    public void setFApplyDatatype(final String fApplyDatatype) {
        this.fApplyDatatype = fApplyDatatype;
    }

    public void setFApplyDatarange(final String fApplyDatarange) {
        this.fApplyDatarange = fApplyDatarange;
    }

    public void setFApplyResolution(final String fApplyResolution) {
        this.fApplyResolution = fApplyResolution;
    }

    public void setFApplyTimephase(final String fApplyTimephase) {
        this.fApplyTimephase = fApplyTimephase;
    }

    public void setFApplyPurpose(final String fApplyPurpose) {
        this.fApplyPurpose = fApplyPurpose;
    }

    public void setFApplyDesc(final String fApplyDesc) {
        this.fApplyDesc = fApplyDesc;
    }

    public void setFApplyUserid(final String fApplyUserid) {
        this.fApplyUserid = fApplyUserid;
    }

    public void setFApplyUsername(final String fApplyUsername) {
        this.fApplyUsername = fApplyUsername;
    }

    public void setFApplyUserunit(final String fApplyUserunit) {
        this.fApplyUserunit = fApplyUserunit;
    }

    public void setFApproveUserid(final String fApproveUserid) {
        this.fApproveUserid = fApproveUserid;
    }

    public void setFApproveUsername(final String fApproveUsername) {
        this.fApproveUsername = fApproveUsername;
    }

    public void setFApproveReply(final String fApproveReply) {
        this.fApproveReply = fApproveReply;
    }

    /**
     * The Date passed in is kept as is, not copied, so a caller that later modifies it also
     * changes this record's creation time.
     */
    public void setFCreatetime(final Date fCreatetime) {
        this.fCreatetime = fCreatetime;
    }

    public void setFApplytime(final Date fApplytime) {
        this.fApplytime = fApplytime;
    }

    public void setFApprovaltime(final Date fApprovaltime) {
        this.fApprovaltime = fApprovaltime;
    }

    public void setFStatus(final String fStatus) {
        this.fStatus = fStatus;
    }

    /**
     * An Integer rather than an int, so null (never set) stays distinct from 0 in equals, hashCode
     * and toString.
     */
    public void setFIsdeleted(final Integer fIsdeleted) {
        this.fIsdeleted = fIsdeleted;
    }

    /**
     * Compares two records field by field over all twenty instance fields; any single difference
     * makes them unequal.
     */
    @Override
    public boolean equals(final Object o) {
        // Same-instance shortcut that skips the twenty comparisons when an object is compared with
        // itself.
        if (o == this)
            return true;
        // instanceof is false for null, so equals(null) returns false without a
        // NullPointerException, and objects of unrelated types are rejected here.
        if (!(o instanceof ImgRequirement))
            return false;
        final ImgRequirement other = (ImgRequirement) o;
        // Asks the other object whether it accepts this one; a subclass that overrides canEqual to
        // demand its own type refuses a plain ImgRequirement, so a.equals(b) and b.equals(a) give
        // the same answer.
        if (!other.canEqual(this))
            return false;
        // Fields are checked in a fixed order, starting with the deletion flag, and the first
        // mismatch returns false; the null-aware test treats two nulls as equal and a null against
        // a non-null as different.
        final Object this$fIsdeleted = this.getFIsdeleted();
        final Object other$fIsdeleted = other.getFIsdeleted();
        // Integer.equals compares numeric value, so two separately boxed flags holding 1 match
        // even when they are different objects.
        if (this$fIsdeleted == null ? other$fIsdeleted != null : !this$fIsdeleted.equals(other$fIsdeleted))
            return false;
        final Object this$fId = this.getFId();
        final Object other$fId = other.getFId();
        // String fields compare by content and case, so an id of "a1" differs from "A1", and an
        // empty string differs from null.
        if (this$fId == null ? other$fId != null : !this$fId.equals(other$fId))
            return false;
        final Object this$fName = this.getFName();
        final Object other$fName = other.getFName();
        if (this$fName == null ? other$fName != null : !this$fName.equals(other$fName))
            return false;
        final Object this$fDesc = this.getFDesc();
        final Object other$fDesc = other.getFDesc();
        if (this$fDesc == null ? other$fDesc != null : !this$fDesc.equals(other$fDesc))
            return false;
        final Object this$fApplyDatatype = this.getFApplyDatatype();
        final Object other$fApplyDatatype = other.getFApplyDatatype();
        if (this$fApplyDatatype == null ? other$fApplyDatatype != null : !this$fApplyDatatype.equals(other$fApplyDatatype))
            return false;
        final Object this$fApplyDatarange = this.getFApplyDatarange();
        final Object other$fApplyDatarange = other.getFApplyDatarange();
        if (this$fApplyDatarange == null ? other$fApplyDatarange != null : !this$fApplyDatarange.equals(other$fApplyDatarange))
            return false;
        final Object this$fApplyResolution = this.getFApplyResolution();
        final Object other$fApplyResolution = other.getFApplyResolution();
        if (this$fApplyResolution == null ? other$fApplyResolution != null : !this$fApplyResolution.equals(other$fApplyResolution))
            return false;
        final Object this$fApplyTimephase = this.getFApplyTimephase();
        final Object other$fApplyTimephase = other.getFApplyTimephase();
        if (this$fApplyTimephase == null ? other$fApplyTimephase != null : !this$fApplyTimephase.equals(other$fApplyTimephase))
            return false;
        final Object this$fApplyPurpose = this.getFApplyPurpose();
        final Object other$fApplyPurpose = other.getFApplyPurpose();
        if (this$fApplyPurpose == null ? other$fApplyPurpose != null : !this$fApplyPurpose.equals(other$fApplyPurpose))
            return false;
        final Object this$fApplyDesc = this.getFApplyDesc();
        final Object other$fApplyDesc = other.getFApplyDesc();
        if (this$fApplyDesc == null ? other$fApplyDesc != null : !this$fApplyDesc.equals(other$fApplyDesc))
            return false;
        final Object this$fApplyUserid = this.getFApplyUserid();
        final Object other$fApplyUserid = other.getFApplyUserid();
        if (this$fApplyUserid == null ? other$fApplyUserid != null : !this$fApplyUserid.equals(other$fApplyUserid))
            return false;
        final Object this$fApplyUsername = this.getFApplyUsername();
        final Object other$fApplyUsername = other.getFApplyUsername();
        if (this$fApplyUsername == null ? other$fApplyUsername != null : !this$fApplyUsername.equals(other$fApplyUsername))
            return false;
        final Object this$fApplyUserunit = this.getFApplyUserunit();
        final Object other$fApplyUserunit = other.getFApplyUserunit();
        if (this$fApplyUserunit == null ? other$fApplyUserunit != null : !this$fApplyUserunit.equals(other$fApplyUserunit))
            return false;
        final Object this$fApproveUserid = this.getFApproveUserid();
        final Object other$fApproveUserid = other.getFApproveUserid();
        if (this$fApproveUserid == null ? other$fApproveUserid != null : !this$fApproveUserid.equals(other$fApproveUserid))
            return false;
        final Object this$fApproveUsername = this.getFApproveUsername();
        final Object other$fApproveUsername = other.getFApproveUsername();
        if (this$fApproveUsername == null ? other$fApproveUsername != null : !this$fApproveUsername.equals(other$fApproveUsername))
            return false;
        final Object this$fApproveReply = this.getFApproveReply();
        final Object other$fApproveReply = other.getFApproveReply();
        if (this$fApproveReply == null ? other$fApproveReply != null : !this$fApproveReply.equals(other$fApproveReply))
            return false;
        // Date.equals compares millisecond time values, so two Date objects for the same instant
        // match whatever their identity, while times differing by one millisecond do not.
        final Object this$fCreatetime = this.getFCreatetime();
        final Object other$fCreatetime = other.getFCreatetime();
        if (this$fCreatetime == null ? other$fCreatetime != null : !this$fCreatetime.equals(other$fCreatetime))
            return false;
        final Object this$fApplytime = this.getFApplytime();
        final Object other$fApplytime = other.getFApplytime();
        if (this$fApplytime == null ? other$fApplytime != null : !this$fApplytime.equals(other$fApplytime))
            return false;
        final Object this$fApprovaltime = this.getFApprovaltime();
        final Object other$fApprovaltime = other.getFApprovaltime();
        if (this$fApprovaltime == null ? other$fApprovaltime != null : !this$fApprovaltime.equals(other$fApprovaltime))
            return false;
        final Object this$fStatus = this.getFStatus();
        final Object other$fStatus = other.getFStatus();
        // The status is compared as exact text, so equal records must carry the identical status
        // string.
        if (this$fStatus == null ? other$fStatus != null : !this$fStatus.equals(other$fStatus))
            return false;
        // Reached only after all twenty fields matched.
        return true;
    }

    /**
     * Returns true for any ImgRequirement, subclasses included; together with the check in equals,
     * a subclass overriding this to require its own type keeps comparisons with plain records
     * one-sided in neither direction.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ImgRequirement;
    }

    /**
     * Combines the same twenty fields that equals compares, so equal records always give equal
     * hashes; each step multiplies the running result by 59 and adds the field's hash, with 43
     * standing in for a null field.
     */
    public int hashCode() {
        final int PRIME = 59;
        // Worked start: from 1, a null deletion flag gives 1*59+43 = 102, while a flag of 0 gives
        // 1*59+0 = 59 because Integer.hashCode(0) is 0; a null fId next turns 102 into 102*59+43 =
        // 6061.
        int result = 1;
        final Object $fIsdeleted = this.getFIsdeleted();
        // int arithmetic wraps on overflow after a handful of steps, which only scrambles the
        // value further; the order of the terms matters, so moving one changes every hash but
        // keeps it consistent with equals.
        result = result * PRIME + ($fIsdeleted == null ? 43 : $fIsdeleted.hashCode());
        final Object $fId = this.getFId();
        result = result * PRIME + ($fId == null ? 43 : $fId.hashCode());
        final Object $fName = this.getFName();
        result = result * PRIME + ($fName == null ? 43 : $fName.hashCode());
        final Object $fDesc = this.getFDesc();
        result = result * PRIME + ($fDesc == null ? 43 : $fDesc.hashCode());
        final Object $fApplyDatatype = this.getFApplyDatatype();
        result = result * PRIME + ($fApplyDatatype == null ? 43 : $fApplyDatatype.hashCode());
        final Object $fApplyDatarange = this.getFApplyDatarange();
        result = result * PRIME + ($fApplyDatarange == null ? 43 : $fApplyDatarange.hashCode());
        final Object $fApplyResolution = this.getFApplyResolution();
        result = result * PRIME + ($fApplyResolution == null ? 43 : $fApplyResolution.hashCode());
        final Object $fApplyTimephase = this.getFApplyTimephase();
        result = result * PRIME + ($fApplyTimephase == null ? 43 : $fApplyTimephase.hashCode());
        final Object $fApplyPurpose = this.getFApplyPurpose();
        result = result * PRIME + ($fApplyPurpose == null ? 43 : $fApplyPurpose.hashCode());
        final Object $fApplyDesc = this.getFApplyDesc();
        result = result * PRIME + ($fApplyDesc == null ? 43 : $fApplyDesc.hashCode());
        final Object $fApplyUserid = this.getFApplyUserid();
        result = result * PRIME + ($fApplyUserid == null ? 43 : $fApplyUserid.hashCode());
        final Object $fApplyUsername = this.getFApplyUsername();
        result = result * PRIME + ($fApplyUsername == null ? 43 : $fApplyUsername.hashCode());
        final Object $fApplyUserunit = this.getFApplyUserunit();
        result = result * PRIME + ($fApplyUserunit == null ? 43 : $fApplyUserunit.hashCode());
        final Object $fApproveUserid = this.getFApproveUserid();
        result = result * PRIME + ($fApproveUserid == null ? 43 : $fApproveUserid.hashCode());
        final Object $fApproveUsername = this.getFApproveUsername();
        result = result * PRIME + ($fApproveUsername == null ? 43 : $fApproveUsername.hashCode());
        final Object $fApproveReply = this.getFApproveReply();
        result = result * PRIME + ($fApproveReply == null ? 43 : $fApproveReply.hashCode());
        final Object $fCreatetime = this.getFCreatetime();
        // Date hashes come from the millisecond time, so records whose timestamps are equal Date
        // values hash alike, matching Date.equals above.
        result = result * PRIME + ($fCreatetime == null ? 43 : $fCreatetime.hashCode());
        final Object $fApplytime = this.getFApplytime();
        result = result * PRIME + ($fApplytime == null ? 43 : $fApplytime.hashCode());
        final Object $fApprovaltime = this.getFApprovaltime();
        result = result * PRIME + ($fApprovaltime == null ? 43 : $fApprovaltime.hashCode());
        final Object $fStatus = this.getFStatus();
        // The status is the last term; a new field added to equals needs a matching term here, or
        // equal records could still hash the same but unequal ones would collide more often.
        result = result * PRIME + ($fStatus == null ? 43 : $fStatus.hashCode());
        return result;
    }

    /**
     * Lists every field by name in declaration order, unlike equals and hashCode, which begin with
     * the deletion flag; string concatenation prints null fields as the text null.
     */
    public String toString() {
        // Dates appear through Date.toString, which formats them in the default time zone of the
        // running JVM, so the same record can print different clock times on differently
        // configured machines.
        return "ImgRequirement(fId=" + this.getFId() + ", fName=" + this.getFName() + ", fDesc=" + this.getFDesc() + ", fApplyDatatype=" + this.getFApplyDatatype() + ", fApplyDatarange=" + this.getFApplyDatarange() + ", fApplyResolution=" + this.getFApplyResolution() + ", fApplyTimephase=" + this.getFApplyTimephase() + ", fApplyPurpose=" + this.getFApplyPurpose() + ", fApplyDesc=" + this.getFApplyDesc() + ", fApplyUserid=" + this.getFApplyUserid() + ", fApplyUsername=" + this.getFApplyUsername() + ", fApplyUserunit=" + this.getFApplyUserunit() + ", fApproveUserid=" + this.getFApproveUserid() + ", fApproveUsername=" + this.getFApproveUsername() + ", fApproveReply=" + this.getFApproveReply() + ", fCreatetime=" + this.getFCreatetime() + ", fApplytime=" + this.getFApplytime() + ", fApprovaltime=" + this.getFApprovaltime() + ", fStatus=" + this.getFStatus() + ", fIsdeleted=" + this.getFIsdeleted() + ")";
    }
}
