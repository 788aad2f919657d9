/*
 * Manages the current user's image applications, where each application record keeps its image
 * data ids as one comma-wrapped string. The current user always comes from UserInfoService.
 * Deletion, image listing and image removal check that the record's creator is that user, and the
 * application list is filtered by user in the query. When creation asks for matching,
 * getNeedMatchDataList first pairs the given satellite records by name prefix in the business
 * snapshot dataset, and getMatchDataIdList then searches original-image records by the unpaired
 * prefixes. Image listing merges the ids of several applications, drops blanks and repeats,
 * queries them, rewrites sizes into readable units and pages the result in memory.
 */
package com.garralin.imagedb.apply.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.apply.dao.ImgApplyGroupDao;
import com.garralin.imagedb.apply.dto.apply.ImageApplyCreateDTO;
import com.garralin.imagedb.apply.dto.apply.ImageApplyVO;
import com.garralin.imagedb.apply.entity.ImgApplyGroup;
import com.garralin.imagedb.apply.service.ImageApplyService;
import com.garralin.imagedb.apply.user.LoginUserInfoWithDep;
import com.garralin.imagedb.apply.user.UserInfoService;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.match.ImageMatchDataDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageResult;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.garralin.imagedb.dataset.util.ImageDataMatchUtil;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class ImageApplyServiceImpl implements ImageApplyService {

  private static final Logger log = LoggerFactory.getLogger(ImageApplyServiceImpl.class);

  @Resource
  private ImgApplyGroupDao imgApplyGroupDao;

  @Resource
  private ImageQueryService imageQueryService;

  @Resource
  private UserInfoService userInfoService;

  @Resource
  private DataSourceService dataSourceService;

  @Resource
  private ImageDatasetService imageDatasetService;

  /**
   * Inserts one new record and returns its snowflake id. The stored data is wrapped in commas, so
   * "a,b" is saved as ",a,b,", which lets delImage remove an id by replacing ",id," with ",".
   */
  @Override
  public String createImageApply(ImageApplyCreateDTO createDTO) {
    //获取当前用户信息
    LoginUserInfoWithDep user = userInfoService.getUserInfo();
    ImgApplyGroup iag = new ImgApplyGroup();
    iag.setFId(IdUtil.getSnowflakeNextIdStr());
    iag.setFName(createDTO.getName());
    iag.setFDesc(createDTO.getDesc());
    iag.setImageType(createDTO.getImageType());

    String dataIds = createDTO.getData();
    // Matching runs only when needMatch is TRUE; null or false stores the given string as it is.
    if (Boolean.TRUE.equals(createDTO.getNeedMatch())) {
      //从数据集中获取待匹配影像数据
      List<String> dataIdList = ListUtil.convertAll(createDTO.getData().split(","), String::trim);
      // getNeedMatchDataList appends ids to dataIdList while it runs, so an id can appear twice in
      // the joined string; repeats are dropped later when innerGetImageList reads the list.
      List<ImageMatchDataDTO> needMatchDataList = getNeedMatchDataList(dataIdList);
      //从数据集中获取已匹配的影像数据
      if (needMatchDataList.size() > 0) {
        // getMatchDataIdList also returns the ids of entries that found no partner, so every
        // pending id is kept in the application.
        dataIdList.addAll(getMatchDataIdList(needMatchDataList));
      }
      dataIds = String.join(",", dataIdList);
    }

    if (!StringUtils.startsWith(dataIds, ",")) {
      dataIds = "," + dataIds;
    }
    if (!StringUtils.endsWith(dataIds, ",")) {
      dataIds = dataIds + ",";
    }
    iag.setFData(dataIds);
    iag.setFCreatetime(new Date());
    iag.setFCreateuser(user.getUserId());
    imgApplyGroupDao.insert(iag);
    return iag.getFId();
  }

  /**
   * pageIndex is zero-based here while PageHelper pages start at 1, so pageIndex 0 asks for page
   * 1. PageHelper applies to the next MyBatis query on this thread, so any mapped query added
   * between startPage and selectByUser would take the paging instead.
   */
  @Override
  public PageList<ImageApplyVO> getImageApplyList(Integer pageIndex, Integer rows) {
    PageHelper.startPage(pageIndex + 1, rows);
    //获取当前用户信息
    LoginUserInfoWithDep user = userInfoService.getUserInfo();
    List<ImgApplyGroup> list = imgApplyGroupDao.selectByUser(user.getUserId());
    // PageInfo is built from the raw page list to read the total count, because the converted VO
    // list no longer carries the page metadata.
    PageInfo pageInfo = new PageInfo(list);
    List<ImageApplyVO> imangeApplyVo = ListUtil.convertAll(list, t -> {
      ImageApplyVO vo = new ImageApplyVO();
      vo.setId(t.getFId());
      vo.setName(t.getFName());
      vo.setDesc(t.getFDesc());
      vo.setApply_time(t.getFCreatetime());
      vo.setImageType(t.getImageType());
      return vo;
    });
    return new PageList<>(imangeApplyVo, pageInfo.getTotal());
  }


  /**
   * @desp:删除影像申请
   */
  @Override
  @Transactional
  public void delImageApply(String ids) {
    //校验参数
    Assert.hasLength(ids, "请选择影像申请");
    String[] idArr = ids.split(",");
    //获取当前用户信息
    LoginUserInfoWithDep user = userInfoService.getUserInfo();
    for (int i = 0; i < idArr.length; i++) {
      // A missing id or a record owned by someone else makes Assert throw
      // IllegalArgumentException.
      ImgApplyGroup ig = imgApplyGroupDao.selectByPrimaryKey(idArr[i]);
      Assert.notNull(ig, "未查询到标识为" + idArr[i] + "的影像申请");
      // Each id is checked and deleted in turn. A failing id throws, and the transaction rolls back
      // the ids deleted before it.
      Assert.isTrue(ig.getFCreateuser().equals(user.getUserId()),
          "标识为" + idArr[i] + "的影像申请不属于当前用户");
      imgApplyGroupDao.deleteByPrimaryKey(idArr[i]);

    }

  }

  /**
   * Takes several comma-separated application ids, checks each, and concatenates their stored ids.
   * For example, ",a,b," and ",b,c," give "a,b,b,c,", which innerGetImageList reduces to [a, b,
   * c].
   */
  @Override
  public ImgPageList<ImageResult> getImageList(String applyId, Integer pageIndex,
      Integer rows, Integer size) {
    //获取当前用户信息
    LoginUserInfoWithDep user = userInfoService.getUserInfo();

    //同时查询多个申请
    String[] applyIdArr = applyId.trim().split(",");
    StringBuilder sb = new StringBuilder();
    ImgApplyGroup ig = null;
    String img = "";
    for (int i = 0; i < applyIdArr.length; i++) {
      if (applyIdArr[i].trim().isEmpty()) {
        continue;
      }
      ig = imgApplyGroupDao.selectByPrimaryKey(applyIdArr[i]);
      Assert.notNull(ig, "未查询到标识为" + applyIdArr[i] + "的影像申请");
      Assert.isTrue(ig.getFCreateuser().equals(user.getUserId()),
          "标识为" + applyIdArr[i] + "的影像申请不属于当前用户");
      // Edge commas are stripped so that joining records does not produce empty entries between
      // them.
      img = org.springframework.util.StringUtils.trimLeadingCharacter(ig.getFData(), ',');
      img = org.springframework.util.StringUtils.trimTrailingCharacter(img, ',');
      sb.append(img).append(",");
    }
    return innerGetImageList(sb.toString(), pageIndex, rows, size, true);
  }

  /**
   * @desp:去掉数组中的重复元素，并保持数组中元素的原排序
   */
  private List<String> deleteDuplicate(String[] imgArr) {
    Set<String> set = new LinkedHashSet<>();
    for (String str : imgArr) {
      if (str.trim().isEmpty()) {
        continue;
      }
      set.add(str);
    }
    return new ArrayList<>(set);
  }

  /**
   * Queries all ids in one call, sums the raw sizes, formats each size, and only then cuts the
   * requested page from the full result.
   */
  private ImgPageList<ImageResult> innerGetImageList(String ids, Integer pageIndex, Integer rows,
      Integer size, boolean dd) {

    String[] imgArr = ids.split(",");
    //切分后，去除空元素和重复元素
    List<String> imgList = deleteDuplicate(imgArr);

    ImageQueryResult result = imageQueryService.queryByDataIds(imgList, size);
    // The sum must be taken before the loop below, because the loop replaces each numeric
    // F_DATASIZE with a text value that Double.valueOf could not parse. An empty result gives 0,
    // since reduce on no elements returns an empty Optional. The sum is later passed on truncated
    // by intValue.
    Double sum = result.getData().size() == 0 ? 0D : result.getData().stream()
            .map(n -> Double.valueOf(n.getAttributes().get("F_DATASIZE").toString()))
            .reduce(Double::sum).get();
    //对返回影像的F_DATASIZE字段，进行单位统一
    for (ImageResult imageResult : result.getData()) {

      BigDecimal bigDecimal = new BigDecimal(imageResult.getAttributes().get("F_DATASIZE") + "");
      String[] unit = {"KB", "MB", "GB", "TB"};
      int index = 0;
      // The raw value is labelled KB and divided by 1024 while it stays above 1024, keeping two
      // decimals. For example, 1536 becomes "1.50 MB", while exactly 1024 stays "1024 KB" because
      // the comparison is strict.
      while (bigDecimal.compareTo(new BigDecimal(1024)) > 0) {
        bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
        ++index;
      }
      imageResult.getAttributes().put("F_DATASIZE", bigDecimal + " " + unit[index]);
    }


    // The total comes from the query result, not from the size of the page.
    return new ImgPageList<ImageResult>(
        cn.hutool.core.collection.ListUtil.page(pageIndex, rows, result.getData()),
        result.getTotal(), sum.intValue());
  }

  /**
   * Pages the ids before querying, so only one page of records is fetched. For example, with 25
   * ids, pageIndex 2 and rows 10, the copy covers indexes 20 to 25 and returns five records. A
   * page past the end gives an empty list that still carries the full count.
   */
  private PageList<ImageResult> innerGetImageList2(String ids, Integer pageIndex, Integer rows,
      Integer size, boolean dd) {

    //去除首尾的逗号，避免多切分出空元素
    String img = org.springframework.util.StringUtils.trimLeadingCharacter(ids, ',');
    img = org.springframework.util.StringUtils.trimTrailingCharacter(img, ',');
    String[] imgArr = img.split(",");
    Long imgNumber = (long) imgArr.length;
    // Splitting an empty string yields one empty element, so the count is reset to 0.
    if (img.isEmpty()) {
      imgNumber = 0L;
    }
    if (imgArr.length > pageIndex * rows && !img.isEmpty()) {
      imgArr = Arrays.copyOfRange(imgArr, pageIndex * rows,
          ((pageIndex + 1) * rows > imgArr.length ? imgArr.length : (pageIndex + 1) * rows));
    } else {
      imgArr = null;
    }
    if (imgArr != null && imgArr.length > 0) {
      List<String> imgList = Arrays.stream(imgArr).collect(Collectors.toList());
      return new PageList<>(imageQueryService.queryByDataIds(imgList, size).getData(), imgNumber);
    } else {
      return new PageList<>(new ArrayList<>(), imgNumber);
    }
  }

  /**
   * Removes ids from one owned application by string replacement. For example, removing b from
   * ",a,b,c," leaves ",a,c,". Ids that are not present leave the string unchanged.
   */
  @Override
  public void delImage(String applyId, String ids) {
    //校验参数
    Assert.hasLength(ids, "请选择影像");
    String[] idArr = ids.split(",");
    //获取当前用户信息
    LoginUserInfoWithDep user = userInfoService.getUserInfo();
    ImgApplyGroup ig = imgApplyGroupDao.selectByPrimaryKey(applyId);
    Assert.notNull(ig, "未查询到标识为" + applyId + "的影像申请");
    Assert.isTrue(ig.getFCreateuser().equals(user.getUserId()),
        "标识为" + applyId + "的影像申请不属于当前用户");
    String imgIds = ig.getFData();
    for (int i = 0; i < idArr.length; i++) {
      imgIds = imgIds.replace("," + idArr[i] + ",", ",");
    }
    ig.setFData(imgIds);
    imgApplyGroupDao.updateByPrimaryKey(ig);
  }

  // 从数据集中获取待匹配影像数据
  private List<ImageMatchDataDTO> getNeedMatchDataList(List<String> dataIdList) {
    List<String> filters = ListUtil.convertAll(dataIdList,
            f -> String.format("%s = '%s'", "F_DATAID", f.replace("'", "''")));
    QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
    queryFilterDTO.setReturnCount(false);
    queryFilterDTO.setReturnGeometry(false);
    List<String> satelliteFilters = new ArrayList<>();
    for (String satellite : ImageDataMatchUtil.ZY_SATELLITE) {
      satelliteFilters.add(String.format("lower(%s) = '%s'", "f_satellite", satellite.toLowerCase(Locale.ROOT)));
    }
    for (String satellite : ImageDataMatchUtil.GF7_SATELLITE) {
      satelliteFilters.add(String.format("lower(%s) = '%s'", "f_satellite", satellite.toLowerCase(Locale.ROOT)));
    }
    String condition = String.format("(%s) and (%s)", String.join(" or ", satelliteFilters), String.join(" or ", filters));
    queryFilterDTO.setCondition(condition);
    // Reading continues while a full page of 10000 arrives. If exactly 10000 records exist, one
    // more request returns nothing and ends the loop through the empty-result branch.
    int rows = 10000;
    queryFilterDTO.setRows(rows);
    int count = rows;
    int pageIndex = 0;
    List<ImageMatchDataDTO> needMatchDataList = new ArrayList<>();
    while (count == rows) {
      queryFilterDTO.setPageIndex(pageIndex);
      pageIndex++;
      DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
      if(dataQueryResult == null || dataQueryResult.getData() == null || dataQueryResult.getData().size() <= 0) {
        count = 0;
        continue;
      }
      count = dataQueryResult.getData().size();
      for (FeatureResult item : dataQueryResult.getData()) {
        String dataId = item.getAttributes().get("F_DATAID").toString();
        Object satelliteObj = item.getAttributes().get("f_satellite");
        String satellite = satelliteObj == null ? "" : satelliteObj.toString();
        // The satellite check is repeated in Java ignoring case. Records outside both lists skip
        // pairing and are appended directly at the end of the loop.
        if(Arrays.stream(ImageDataMatchUtil.GF7_SATELLITE).anyMatch(f -> f.equalsIgnoreCase(satellite)) ||
                Arrays.stream(ImageDataMatchUtil.ZY_SATELLITE).anyMatch(f -> f.equalsIgnoreCase(satellite))) {
          ImageMatchDataDTO needMatchData = new ImageMatchDataDTO();
          needMatchData.setDataId(dataId);
          Object dataNameObj = item.getAttributes().get("F_DATANAME");
          String dataName = dataNameObj == null ? "" : dataNameObj.toString();
          log.info(String.format("原始影像[%s]匹配开始...", dataName));
          String dataNamePrefix = ImageDataMatchUtil.getDataNamePrefix(dataName, satellite);
          // 判断待匹配列表中是否包含前缀匹配数据，如果包含，则进入匹配区，如果不包含，则进入待匹配区
          ImageMatchDataDTO matchData = ListUtil.find(needMatchDataList, f ->
                  f.getDataName().toLowerCase(Locale.ROOT).startsWith(dataNamePrefix));
          if(matchData == null) {
            needMatchData.setDataName(dataName);
            needMatchData.setSatellite(satellite);
            needMatchData.setMatchDataNamePrefix(dataNamePrefix);
            needMatchDataList.add(needMatchData);
            log.info(String.format("原始影像[%s]进入待匹配区", dataName));
            // New pending records are not appended here; getMatchDataIdList adds them whether or
            // not it finds a partner.
            continue;
          } else {
            log.info(String.format("原始影像[%s]匹配[%s]", dataName, matchData.getDataName()));
            // 从待匹配列表中移除
            needMatchDataList.remove(matchData);
          }
        }
        dataIdList.add(dataId);
      }
    }
    return needMatchDataList;
  }

  // 从数据集中查询已匹配的影像数据
  private List<String> getMatchDataIdList(List<ImageMatchDataDTO> needMatchDataList) {
    List<String> dataIdList = new ArrayList<>();
    List<String> conditionList = new ArrayList<>();
    for (ImageMatchDataDTO item : needMatchDataList) {
      String condition = String.format("lower(%s) like '%s%%'", "F_DATANAME", item.getMatchDataNamePrefix());
      conditionList.add(condition);
    }
    String condition = String.join(" or ", conditionList);
    condition = String.format("f_image_type = %d and (%s)", ImageDatasetTypeEnum.OriginalImageDataset.getValue(), condition);
    log.info(String.format("匹配数据查询条件：%s", condition));
    int rows = 10000;
    QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
    queryFilterDTO.setCondition(condition);
    queryFilterDTO.setRows(rows);
    int count = rows;
    int pageIndex = 0;
    while (count == rows) {
      queryFilterDTO.setPageIndex(pageIndex);
      pageIndex++;
      DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
      if(dataQueryResult == null || dataQueryResult.getData() == null || dataQueryResult.getData().size() <= 0) {
        count = 0;
        continue;
      }
      count = dataQueryResult.getData().size();
      for (FeatureResult item : dataQueryResult.getData()) {
        String dataId = item.getAttributes().get("F_DATAID").toString();
        Object satelliteObj = item.getAttributes().get("f_satellite");
        String satellite = satelliteObj == null ? "" : satelliteObj.toString();
        Object dataNameObj = item.getAttributes().get("F_DATANAME");
        String dataName = dataNameObj == null ? "" : dataNameObj.toString();
        String dataNamePrefix = ImageDataMatchUtil.getDataNamePrefix(dataName, satellite);
        // 判断待匹配列表中是否包含前缀匹配数据
        ImageMatchDataDTO matchData = ListUtil.find(needMatchDataList, f ->
                !f.getDataId().equals(dataId) && f.getDataName().toLowerCase(Locale.ROOT).startsWith(dataNamePrefix));
        if(matchData != null) {
          dataIdList.add(matchData.getDataId());
          dataIdList.add(dataId);
          log.info(String.format("原始影像[%s]匹配[%s]", dataName, matchData.getDataName()));
          // 从待匹配列表中移除
          needMatchDataList.remove(matchData);
        }
      }
    }
    // 剩余待匹配数据进入列表
    for (ImageMatchDataDTO item : needMatchDataList) {
      log.warn(String.format("原始影像[%s]未匹配到", item.getDataName()));
      dataIdList.add(item.getDataId());
    }
    return dataIdList;
  }


}
