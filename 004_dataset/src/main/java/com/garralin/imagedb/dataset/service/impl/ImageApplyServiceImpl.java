/*
 * Manages a user's image applications, each a record whose data field holds image ids as a
 * comma-wrapped list such as ",id1,id2,". Create, list, delete and per-image removal all act only
 * on records whose creator matches the user from UserInfoService, and every assertion failure
 * throws with the message shown. getImageList joins the id lists of several applications, then
 * innerGetImageList removes duplicates, queries the images through ImageQueryService, adds up
 * their sizes and cuts out the requested page in memory.
 */
package com.garralin.imagedb.dataset.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.config.user.LoginUserInfoWithDep;
import com.garralin.imagedb.config.user.UserInfoService;
import com.garralin.imagedb.dataset.dao.ImgApplyGroupDao;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.apply.ImageApplyCreateDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageApplyVO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageResult;
import com.garralin.imagedb.dataset.entity.ImgApplyGroup;
import com.garralin.imagedb.dataset.service.ImageApplyService;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ImageApplyServiceImpl implements ImageApplyService {
    @Resource
    private ImgApplyGroupDao imgApplyGroupDao;

    @Resource
    private ImageQueryService imageQueryService;

    @Resource
    private UserInfoService userInfoService;

    /**
     * 新增影像中申请，通过一个对象接收前端参数
     * 对象必须包含属性：
     * data   --影像中包含的所有影像id,格式:",id1,id2,"
     * name   --影像中申请名称
     * desc   --影像中申请描述
     */
    @Override
    public String createImageApply(ImageApplyCreateDTO createDTO) {
        // The current user is read first because its id becomes the owner that the later ownership
        // checks compare against.
        LoginUserInfoWithDep user = userInfoService.getUserInfo();

        ImgApplyGroup iag = new ImgApplyGroup();
        iag.setFId(IdUtil.getSnowflakeNextIdStr());
        iag.setFName(createDTO.getName());
        iag.setFDesc(createDTO.getDesc());
        // Wraps the id list in commas at both ends, so "1,2" is stored as ",1,2,"; delImage
        // depends on this, because it matches each id as ",id,".
        if (!StringUtils.startsWith(createDTO.getData(), ",")) {//不是以逗号开始
            createDTO.setData("," + createDTO.getData());
        }
        if (!StringUtils.endsWith(createDTO.getData(), ",")) {//不是以逗号结束
            createDTO.setData(createDTO.getData() + ",");
        }
        iag.setFData(createDTO.getData());
        iag.setFCreatetime(new Date());
        iag.setFCreateuser(user.getUserId());
        imgApplyGroupDao.insert(iag);
        // The id is a snowflake string produced here, not by the database, so it can be returned
        // straight after the insert.
        return iag.getFId();
    }

    @Override
    public PageList<ImageApplyVO> getImageApplyList(Integer pageIndex, Integer rows) {
        // PageHelper counts pages from 1, so pageIndex is taken as 0-based and moved up by one;
        // the page limit applies to the next MyBatis query run on this thread.
        PageHelper.startPage(pageIndex + 1, rows);
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        List<ImgApplyGroup> list = imgApplyGroupDao.selectByUser(user.getUserId());
        // PageInfo takes the total row count from the paged result list, so it must be built from
        // the unconverted list and not from the VO list.
        PageInfo pageInfo = new PageInfo(list);
        List<ImageApplyVO> imangeApplyVo = ListUtil.convertAll(list, t -> {
            ImageApplyVO vo = new ImageApplyVO();
            vo.setId(t.getFId());
            vo.setName(t.getFName());
            vo.setDesc(t.getFDesc());
            vo.setApply_time(t.getFCreatetime());
            return vo;
        });

        return new PageList(imangeApplyVo, pageInfo.getTotal());
    }

    /**
     * 删除影像申请
     *
     * @param ids --影像中申请id列表，使用,隔开
     */
    @Override
    public void delImageApply(String ids) {
        Assert.hasLength(ids, "请选择影像申请");
        String[] idArr = ids.split(",");
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        ImgApplyGroup ig;
        // Each id is looked up, checked for ownership and deleted before the next id is handled.
        for (int i = 0, k = idArr.length; i < k; i++) {
            ig = imgApplyGroupDao.selectByPrimaryKey(idArr[i]);
            Assert.notNull(ig, "未查询到标识为" + idArr[i] + "的影像申请");
            Assert.isTrue(ig.getFCreateuser().equals(user.getUserId()), "标识为" + idArr[i] + "的影像申请不属于当前用户");
            imgApplyGroupDao.deleteByPrimaryKey(idArr[i]);
        }
    }

    /**
     * 根据影像申请id获取影像列表
     *
     * @param applyId --影像中申请id列表，使用,隔开
     */
    @Override
    public ImgPageList<ImageResult> getImageList(String applyId, Integer pageIndex, Integer rows, Integer size) {
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        // Blank parts from stray commas, for example in "A,,B", are skipped inside the loop.
        String[] applyIdArr = applyId.trim().split(",");
        //获取影像id列表
        StringBuilder sb = new StringBuilder();

        ImgApplyGroup ig = null;
        String img = "";
        for (int i = 0, k = applyIdArr.length; i < k; i++) {
            if (!applyIdArr[i].trim().isEmpty()) {
                ig = imgApplyGroupDao.selectByPrimaryKey(applyIdArr[i]);
                Assert.notNull(ig, "未查询到标识为" + applyIdArr[i] + "的影像申请");
                Assert.isTrue(ig.getFCreateuser().equals(user.getUserId()), "标识为" + applyIdArr[i] + "的影像申请不属于当前用户");
                // Strips the outer commas so the lists of several applications join cleanly:
                // ",1,2," and ",2,3," give "1,2,2,3,", and innerGetImageList later reduces that to
                // 1, 2, 3.
                img = org.springframework.util.StringUtils.trimLeadingCharacter(ig.getFData(), ',');
                img = org.springframework.util.StringUtils.trimTrailingCharacter(img, ',');
                sb.append(img).append(",");
            }
        }

        return innerGetImageList(sb.toString(), pageIndex, rows, size, true);
    }


    /**
     * 获取去重后的列表
     *
     * @param imgArr
     */
    private List<String> deleteDuplicate(String[] imgArr) {
        // LinkedHashSet keeps the order in which ids first appear; strings are stored untrimmed,
        // so " 1" and "1" stay separate entries.
        Set<String> set = new LinkedHashSet<>();

        for (String str : imgArr) {
            // Skips the empty string that split gives when the input starts with a comma.
            if (!str.trim().isEmpty())
                set.add(str);
        }

        return new ArrayList<>(set);
    }

    private ImgPageList<ImageResult> innerGetImageList(String ids, Integer pageIndex, Integer rows, Integer size, boolean dd) {
        String[] imgArr = ids.split(",");

        //去重
        List<String> imgList = deleteDuplicate(imgArr);
        // All ids are queried at once, and size is passed through unchanged; paging happens only
        // afterwards.
        ImageQueryResult result = imageQueryService.queryByDataIds(imgList, size);
        // Adds up the F_DATASIZE attribute of every returned image, not only those on the current
        // page; the empty check avoids calling get() on an empty Optional.
        Double sum = result.getData().size() == 0 ? 0d : result.getData().stream().map(n -> Double.valueOf(n.getAttributes().get("F_DATASIZE").toString())).reduce(Double::sum).get();
        // Cuts the page out of the full result with hutool's ListUtil.page, passing pageIndex
        // unchanged; the total comes from the query result and the size sum is truncated to int.
        return new ImgPageList<ImageResult>(cn.hutool.core.collection.ListUtil.page(pageIndex, rows, result.getData()),result.getTotal(),sum.intValue());
    }

    private PageList<ImageResult> innerGetImageList2(String ids, Integer pageIndex, Integer rows, Integer size, boolean dd) {
        String img = org.springframework.util.StringUtils.trimLeadingCharacter(ids, ',');
        img = org.springframework.util.StringUtils.trimTrailingCharacter(img, ',');
        String[] imgArr = img.split(",");
        // Splitting an empty string gives one empty element, so the count is forced to 0 in that
        // case.
        Long imgNumber = (long) imgArr.length;
        if (img.isEmpty())
            imgNumber = 0L;
        // Pages before the query: for the five ids "1,2,3,4,5", pageIndex 1 with rows 2 gives
        // range 2 to 4, that is ids 3 and 4; pageIndex 2 gives only id 5; pageIndex 3 fails 5 > 6
        // and returns an empty list with total 5.
        if (imgArr.length > pageIndex * rows && !img.isEmpty())
            imgArr = Arrays.copyOfRange(imgArr, pageIndex * rows, (pageIndex + 1) * rows > imgArr.length ? imgArr.length : (pageIndex + 1) * rows);
        else
            imgArr = null;

        if (imgArr != null && imgArr.length > 0) {
            List<String> imgList = Arrays.stream(imgArr).collect(Collectors.toList());
            return new PageList<>(imageQueryService.queryByDataIds(imgList, size).getData(), imgNumber);
        }
        return new PageList<ImageResult>(new ArrayList<>(), imgNumber);
    }

    @Override
    public void delImage(String applyId, String ids) {
        Assert.hasLength(ids, "请选择影像");
        String[] idArr = ids.split(",");
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        ImgApplyGroup ig = imgApplyGroupDao.selectByPrimaryKey(applyId);
        Assert.notNull(ig, "未查询到标识为" + applyId + "的影像申请");
        Assert.isTrue(ig.getFCreateuser().equals(user.getUserId()), "标识为" + applyId + "的影像申请不属于当前用户");
        // Removal works on the stored ",id," form: taking "b" out of ",a,b,c," leaves ",a,c,"; ids
        // that are not present leave the string unchanged.
        String imgIds = ig.getFData();
        for (int i = 0, k = idArr.length; i < k; i++) {
            imgIds = imgIds.replace("," + idArr[i] + ",", ",");
        }
        ig.setFData(imgIds);
        imgApplyGroupDao.updateByPrimaryKey(ig);
    }


}
