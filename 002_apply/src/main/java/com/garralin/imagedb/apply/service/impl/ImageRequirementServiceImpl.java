/*
 * Manages image requirement records: creating one for the logged-in user, listing them page by
 * page along with a second status-filtered total, deleting records the caller owns, and marking a
 * record approved. Every method first asks UserInfoService for the current user. That user drives
 * the ownership checks and decides whether a list covers all records or only the user's own.
 * Storage goes through ImgRequirementDao. PageHelper.startPage must be called right before each
 * DAO select, because it applies only to the next query on the thread.
 */
package com.garralin.imagedb.apply.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.apply.constant.ImageRequirementStatusEnum;
import com.garralin.imagedb.apply.dao.ImgRequirementDao;
import com.garralin.imagedb.apply.dto.RequirementPageList;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementApprovalDTO;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementCreateDTO;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementFilterDTO;
import com.garralin.imagedb.apply.dto.requirement.ImageRequirementVO;
import com.garralin.imagedb.apply.entity.ImgRequirement;
import com.garralin.imagedb.apply.service.ImageRequirementService;
import com.garralin.imagedb.apply.user.LoginUserInfoWithDep;
import com.garralin.imagedb.apply.user.UserInfoService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * @Description: 影像申请类
 **/
@Service
public class ImageRequirementServiceImpl implements ImageRequirementService {

    /**
     * Storage for requirement records: insert, primary-key select, update and delete, plus the
     * filtered selectAll and per-user selectByUser queries used for listing.
     */
    @Resource
    private ImgRequirementDao imgRequirementDao;

    /**
     * Gives the current user from the request token and the role checks that pick between the
     * all-records queries and the per-user queries.
     */
    @Resource
    private UserInfoService userInfoService;

    @Override
    public String createImageRequirement(ImageRequirementCreateDTO createDTO) {

        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        // The applicant id in the request must equal the logged-in user's id. A caller without a
        // token resolves to id "-1" and passes only if the DTO also carries "-1".
        Assert.isTrue(user.getUserId().equals(createDTO.getApply_userid()), "参数中提交的用户信息与当前登录用户信息不符");

        ImgRequirement ir = new ImgRequirement();
        // The key is a Hutool snowflake id string made here rather than by the database. It is
        // returned to the caller after the insert.
        ir.setFId(IdUtil.getSnowflakeNextIdStr());
        ir.setFApplyDatatype(createDTO.getApply_datatype());
        ir.setFApplyDatarange(createDTO.getApply_datarange());
        ir.setFApplyResolution(createDTO.getApply_resolution());
        ir.setFApplyTimephase(createDTO.getApply_timephase());
        ir.setFApplyPurpose(createDTO.getApply_purpose());
        ir.setFApplyDesc(createDTO.getApply_desc());
        ir.setFApplyUserid(createDTO.getApply_userid());
        ir.setFApplyUsername(createDTO.getApply_username());
        ir.setFApplyUserunit(createDTO.getApply_userunit());
        // The create time and the apply time are both set to now. The approval fields stay empty
        // until approveImageRequirement fills them.
        ir.setFCreatetime(new Date());
        ir.setFApplytime(new Date());
        // New records start at the Ready status value, stored in its string form.
        ir.setFStatus(String.valueOf(ImageRequirementStatusEnum.Ready.getValue()));
        ir.setFIsdeleted(0);

        imgRequirementDao.insert(ir);

        return ir.getFId();
    }

    @Override
    public PageList<ImageRequirementVO> listImageRequirement(ImageRequirementFilterDTO dto){
        // Callers with an admin or approver role see all records. Everyone else sees only records
        // queried by their own user id.
        LoginUserInfoWithDep user = userInfoService.getUserInfo();

        Integer pageIndex = dto.getPageIndex();
        Integer rows = dto.getRows();
        List<ImgRequirement> list = null;
        List<ImgRequirement> stalist = null;
        if(userInfoService.isAdminOrApprove(user)){
            // The DTO page index counts from 0 and PageHelper counts from 1. So pageIndex 0 with
            // rows 10 fetches records 1 to 10.
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgRequirementDao.selectAll(dto);
            // The second query uses one page of up to 100000 rows, so PageInfo can report a total
            // for the status-rewritten filter.
            PageHelper.startPage(1, 100000);
            // Status is rewritten for the second query only. A blank value becomes "1", "0"
            // becomes "-1", and anything else is kept. The DTO is changed in place, so the caller
            // sees the new status afterwards.
            if(dto.getStatus() == null || dto.getStatus().trim().isEmpty()){
                dto.setStatus("1");
            }else {
                if(dto.getStatus().equals("0")) {
                    dto.setStatus("-1");
                }
            }
            stalist = imgRequirementDao.selectAll(dto);
        }else{
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgRequirementDao.selectByUser(user.getUserId(), dto);
            PageHelper.startPage(1, 100000);
            if(dto.getStatus() == null || dto.getStatus().trim().isEmpty()){
                dto.setStatus("1");
            }else {
                if(dto.getStatus().equals("0")) {
                    dto.setStatus("-1");
                }
            }
            stalist = imgRequirementDao.selectByUser(user.getUserId(), dto);
        }
        // The first total counts the page query's matches; the second counts matches for the
        // rewritten status.
        return convertPageListImageRequirementVO(list, stalist);
    }

    @Override
    public PageList<ImageRequirementVO> myListImageRequirement(ImageRequirementFilterDTO dto){
        LoginUserInfoWithDep user = userInfoService.getUserInfo();

        Integer pageIndex = dto.getPageIndex();
        Integer rows = dto.getRows();
        List<ImgRequirement> list = null;
        List<ImgRequirement> stalist = null;
        // Same flow as listImageRequirement, but only the admin role widens the list to all
        // records. Approver-only users see just their own.
        if(userInfoService.isAdmin(user)){
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgRequirementDao.selectAll(dto);
            PageHelper.startPage(1, 100000);
            if(dto.getStatus() == null || dto.getStatus().trim().isEmpty()){
                dto.setStatus("1");
            }else {
                if(dto.getStatus().equals("0")) {
                    dto.setStatus("-1");
                }
            }
            stalist = imgRequirementDao.selectAll(dto);
        }else{
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgRequirementDao.selectByUser(user.getUserId(), dto);
            PageHelper.startPage(1, 100000);
            if(dto.getStatus() == null || dto.getStatus().trim().isEmpty()){
                dto.setStatus("1");
            }else {
                if(dto.getStatus().equals("0")) {
                    dto.setStatus("-1");
                }
            }
            stalist = imgRequirementDao.selectByUser(user.getUserId(), dto);
        }
        return convertPageListImageRequirementVO(list, stalist);
    }

    private PageList<ImageRequirementVO> convertPageListImageRequirementVO(List<ImgRequirement> list, List<ImgRequirement> stalist){

        // PageInfo reads each total from the page list PageHelper returned for that query.
        PageInfo pageInfo = new PageInfo(list);
        PageInfo staPageInfo = new PageInfo(stalist);

        // Copies each entity field onto the view object. The entity key becomes the view's id.
        List<ImageRequirementVO> imangeRequirementVo = ListUtil.convertAll(list, t->{
            ImageRequirementVO vo = new ImageRequirementVO();
            vo.setId(t.getFId());
            vo.setApply_datatype(t.getFApplyDatatype());
            vo.setApply_datarange(t.getFApplyDatarange());
            vo.setApply_resolution(t.getFApplyResolution());
            vo.setApply_timephase(t.getFApplyTimephase());
            vo.setApply_purpose(t.getFApplyPurpose());
            vo.setApply_desc(t.getFApplyDesc());
            vo.setApply_userid(t.getFApplyUserid());
            vo.setApply_username(t.getFApplyUsername());
            vo.setApply_userunit(t.getFApplyUserunit());
            vo.setApprove_username(t.getFApproveUsername());
            vo.setApprove_reply(t.getFApproveReply());
            vo.setApply_time(t.getFApplytime());
            vo.setApprove_time(t.getFApprovaltime());
            vo.setStatus(t.getFStatus());
            return vo;
        });


        // The list holds only the current page, while both totals cover every match.
        return new RequirementPageList<>(imangeRequirementVo, pageInfo.getTotal(), staPageInfo.getTotal());
    }

    @Override
    public void repealImageRequirement(String ids) {
        // ids is a comma-separated list of keys. A null or empty string fails the assertion before
        // any lookup.
        Assert.hasLength(ids, "请选择影像需求");
        String[] idArr = ids.split(",");

        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        // The first pass checks that every id exists and belongs to the caller. So for "a,b,c", a
        // bad "c" throws before any record is deleted.
        for(int i=0;i<idArr.length;i++){
            ImgRequirement ir = imgRequirementDao.selectByPrimaryKey(idArr[i]);
            Assert.notNull(ir, "未查询到标识为" + idArr[i] + "的影像需求");
            Assert.isTrue(ir.getFApplyUserid().equals(user.getUserId()), "标识为" + idArr[i] + "的影像需求不属于当前用户");
        }
        for(int i=0;i<idArr.length;i++){
            imgRequirementDao.deleteByPrimaryKey(idArr[i]);
        }

    }

    @Override
    public String approveImageRequirement(ImageRequirementApprovalDTO dto) {

        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        ImgRequirement ir = imgRequirementDao.selectByPrimaryKey(dto.getId());
        Assert.notNull(ir, "未查询到标识为" + dto.getId() + "的影像需求");

        // The approver id, approver name and time come from the current user and the clock. Any
        // earlier reply and time are overwritten.
        ir.setFApproveUserid(user.getUserId());
        ir.setFApproveUsername(user.getUserName());
        ir.setFApproveReply(dto.getApprove_reply());
        ir.setFApprovaltime(new Date());
        ir.setFStatus(String.valueOf(ImageRequirementStatusEnum.Complete.getValue()));
        // Writes the whole loaded record back, now carrying the Complete status.
        imgRequirementDao.updateByPrimaryKey(ir);

        return ir.getFId();
    }
}
