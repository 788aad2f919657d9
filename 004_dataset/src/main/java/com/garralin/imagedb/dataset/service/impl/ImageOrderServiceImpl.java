/*
 * Manages the image order lifecycle: creating numbered orders with one detail row per resolvable
 * image, showing and listing them with owner-or-admin checks, and changing status through repeal,
 * resubmit, approval and soft delete. Approval can start background work on
 * `threadPoolTaskExecutorData`. That work packages image data into a cache directory and, for the
 * watermark and encrypt types, submits a task to an external watermark service and polls it until
 * the order becomes Complete or Fail. Downloads go through `checkImageDataCanDownload` first. The
 * file then comes from original storage or from the cache layout that packaging wrote. The
 * `packagingImageData` set is shared by concurrent packaging jobs so one item is not packaged
 * twice at once. The in-memory `downloadPermitMap` links `createDownloadPermit` to a single later
 * `downloadImageDataByPermit` call.
 */
package com.garralin.imagedb.dataset.service.impl;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.imagedb.config.user.LoginUserInfoWithDep;
import com.garralin.imagedb.config.user.UserInfoService;
import com.garralin.imagedb.dataset.constant.ImageOrderStatusEnum;
import com.garralin.imagedb.dataset.constant.WatermarkTypeEnum;
import com.garralin.imagedb.dataset.dao.ImgOrderDao;
import com.garralin.imagedb.dataset.dao.ImgOrderImgDao;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.apply.DownloadCheckResultDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderApprovalDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderCreateDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderFilterDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderResubmitDTO;
import com.garralin.imagedb.dataset.dto.apply.ImageOrderVO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageResult;
import com.garralin.imagedb.dataset.dto.watermark.EmbedTaskCreateParams;
import com.garralin.imagedb.dataset.dto.watermark.EncryptTaskCreateParams;
import com.garralin.imagedb.dataset.dto.watermark.WatermarkTask;
import com.garralin.imagedb.dataset.entity.ImgOrder;
import com.garralin.imagedb.dataset.entity.ImgOrderImg;
import com.garralin.imagedb.dataset.entity.ImgRecycle;
import com.garralin.imagedb.dataset.service.ImageOrderService;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.garralin.imagedb.dataset.service.ImageRecycleService;
import com.garralin.imagedb.dataset.util.WatermarkUtil;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class ImageOrderServiceImpl implements ImageOrderService {
    private static final Logger log = LoggerFactory.getLogger(ImageOrderServiceImpl.class);

    @Resource
    private ImgOrderDao imgOrderDao;
    @Resource
    private ImgOrderImgDao imgOrderImgDao;
    @Resource
    private ImageQueryService imageQueryService;

    @Resource
    private UserInfoService userInfoService;
    @Resource
    private FileDataService fileDataService;
    /**
     * Pool that runs the per-image packaging jobs and the watcher job that waits for them. Both
     * are submitted by `preparingData`.
     */
    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutorData;
    @Resource
    private ImageRecycleService imageRecycleService;

    /**
     * 正在打包的影像数据集合
     */
    private Set<String> packagingImageData = ConcurrentHashMap.newKeySet();
    /**
     * 用于数据下载的许可证，储存一次性有效的数据下载信息，key=permit, value=Map(key=dataId,value=orderNumberStr)
     */
    private Map<String, Map<String,String>> downloadPermitMap = new ConcurrentHashMap<>();
    /**
     * 水印数据缓存文件的后缀
     */
    private final String orderCacheSuffix = "_watermark";

    @Override
    @Transactional
    public String createImageOrder(ImageOrderCreateDTO createDTO) {
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        Assert.isTrue(user.getUserId().equals(createDTO.getApply_userid()), "参数中提交的用户信息与当前登录用户信息不符");
        ImgOrder io = new ImgOrder();
        io.setFId(IdUtil.getSnowflakeNextIdStr());
        Date newDate = new Date();
        // Numbers have the form yyyyMMdd followed by a serial. The date prefix is always 8
        // characters, which the substring below relies on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String newDateStr = sdf.format(newDate);
        // With no order yet for today, the first serial is "001".
        String number = newDateStr + "001";
        ImgOrder maxOrder = imgOrderDao.selectMaxNumber(newDateStr);
        if (maxOrder != null) {
            // Everything after the 8-character date prefix is the last serial. Example: a max
            // number ending in "007" gives 7 + 1 = 8, then 1000 + 8 = 1008, and dropping the first
            // digit gives "008".
            String serial = maxOrder.getFNumber().substring(8);
            Integer currserial = Integer.valueOf(serial) + 1;
            // Once the serial passes 999 it is appended unpadded, so serial 1000 gives a
            // 12-character number. The substring(8) parse above still reads it back on the next
            // call.
            if (currserial > 999) {
                number = newDateStr + String.valueOf(currserial);
            } else {
                number = newDateStr + String.valueOf(1000 + (currserial)).substring(1);
            }
        }
        io.setFNumber(number);
        io.setFApplyDesc(createDTO.getApply_desc());
        io.setFApplyPurpose(createDTO.getApply_purpose());
        io.setFApplyUserid(createDTO.getApply_userid());
        io.setFApplyUsername(createDTO.getApply_username());
        io.setFApplyUserunit(createDTO.getApply_userunit());
        io.setFDataNumber(createDTO.getData_number());
        io.setFDataSize(createDTO.getData_size());
        //数据以逗号隔开，首尾都要有逗号
        if (!StringUtils.startsWith(createDTO.getData(), ",")) {
            createDTO.setData("," + createDTO.getData());
        }
        if (!StringUtils.endsWith(createDTO.getData(), ",")) {
            createDTO.setData(createDTO.getData() + ",");
        }
        io.setFData(createDTO.getData());
        io.setFCreatetime(new Date());
        io.setFApplytime(new Date());
        // Status and watermark type are stored as the enum's value; status is kept as its string
        // form, and every later status comparison uses the same String.valueOf pattern.
        io.setFStatus(String.valueOf(ImageOrderStatusEnum.Ready.getValue()));
        io.setWatermarkType(WatermarkTypeEnum.None.getValue());
        io.setFIsdeleted(0);//0未删除,1已删除
        //保存到数据库
        imgOrderDao.insert(io);

        //影像详细信息查询
        String[] imgArr = createDTO.getData().split(",");
        // Order of first appearance is kept, so detail rows follow the order the user selected the
        // images in.
        List<String> imgList = deleteDuplicate(imgArr);//去重处理完全相同的id
        ImageQueryResult result = imageQueryService.queryByDataIds(imgList, 64);
        //保存明细数据
        for (int i = 0; i < result.getData().size(); i++) {
            saveOrderImg(io, result.getData().get(i));
        }
        return io.getFNumber();
    }

    /**
     * Copies the attributes of one query result into a detail row for the given order. The row is
     * linked through the order's generated id, not its number.
     */
    private void saveOrderImg(ImgOrder inio, ImageResult img) {
        ImgOrderImg io = new ImgOrderImg();
        io.setFId(IdUtil.getSnowflakeNextIdStr());
        io.setFOrderid(inio.getFId());
        io.setFDataid(img.getDataId());
        // String.valueOf turns a missing name attribute into the text "null" instead of failing.
        io.setFDataname(String.valueOf(img.getAttributes().get("F_DATANAME")));
        double dataSize = 0;
        try {
            // A size that is not numeric is logged and stored as 0, so one bad attribute does not
            // block the order.
            dataSize = Double.parseDouble(img.getAttributes().get("F_DATASIZE").toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        io.setFDataSize(dataSize);
        Integer cloud = 0;
        try {
            if(img.getAttributes().containsKey("f_cloud")){
                // The cloud value is parsed as a double and truncated, e.g. "12.7" is stored as
                // 12. A missing key leaves 0.
                cloud = (int) Double.parseDouble(img.getAttributes().get("f_cloud").toString());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        io.setFCloud(cloud);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date productTime = null;
        try {
            // When both time keys are present, f_time is parsed second and wins. If f_time fails
            // to parse, the value already parsed from f_product_time is kept, because the
            // assignment never happens.
            if(img.getAttributes().containsKey("f_product_time")){
                productTime = sdf.parse(String.valueOf(img.getAttributes().get("f_product_time")));
            }
            if(img.getAttributes().containsKey("f_time")){
                productTime = sdf.parse(String.valueOf(img.getAttributes().get("f_time")));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        io.setFProductTime(productTime);
        io.setImageType(11);//默认影像类型
        if(img.getAttributes().containsKey("f_satellite")){
            io.setFSatellite(String.valueOf(img.getAttributes().get("f_satellite")));
        }
        //如果包含分类字段则为时空信息场景
        if(img.getAttributes().containsKey("f_classification")){
            io.setFSatellite(String.valueOf(img.getAttributes().get("f_classification")));
            io.setImageType(21);
        }
        if(img.getAttributes().containsKey("f_sensor")){
            io.setFSensor(String.valueOf(img.getAttributes().get("f_sensor")));
        }
        imgOrderImgDao.insert(io);
    }

    /**
     * Loads one order as a view object. Non-admin users may only read orders they applied for.
     * Spring's Assert throws IllegalArgumentException with the given message when either check
     * fails.
     */
    @Override
    public ImageOrderVO getImageOrder(String orderId) {
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        ImgOrder one = imgOrderDao.selectByPrimaryKey(orderId);
        Assert.notNull(one, "未查询到标识为" + orderId + "的影像订单");
        if (!userInfoService.isAdmin(user)) {
            Assert.isTrue(one.getFApplyUserid().equals(user.getUserId()), "标识为" + orderId + "的影像申请订单不属于当前用户");
        }
        ImageOrderVO vo = new ImageOrderVO();
        vo.setId(one.getFId());
        vo.setNumber(one.getFNumber());
        vo.setApply_desc(one.getFApplyDesc());
        vo.setApply_purpose(one.getFApplyPurpose());
        vo.setApply_time(one.getFApplytime());
        vo.setApply_userid(one.getFApplyUserid());
        vo.setApply_username(one.getFApplyUsername());
        vo.setApply_userunit(one.getFApplyUserunit());
        vo.setApprove_desc(one.getFApproveDesc());
        vo.setApprove_username(one.getFApproveUsername());
        vo.setApprove_opinion(one.getFApproveOpinion());
        vo.setApprove_time(one.getFApprovaltime());
        vo.setData_number(one.getFDataNumber());
        vo.setData_size(one.getFDataSize());
        vo.setStatus(one.getFStatus());
        vo.setWatermark_type(one.getWatermarkType());
        vo.setWatermark_massage(one.getWatermarkMassage());
        vo.setEncryptStartTime(one.getEncryptStartTime());
        vo.setEncryptEndTime(one.getEncryptEndTime());
        vo.setExtraction_mode(one.getFExtractionMode());
        return vo;
    }

    /**
     * Applies the same existence and ownership checks as `getImageOrder`, then pages over the
     * image ids stored on the order.
     */
    @Override
    public ImgPageList<ImageResult> getImageList(String orderId, Integer pageIndex, Integer rows, Integer size) {
        ImgOrder ig = imgOrderDao.selectByPrimaryKey(orderId);
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        Assert.notNull(ig, "未查询到标识为" + orderId + "的影像订单");
        if (!userInfoService.isAdmin(user)) {
            Assert.isTrue(ig.getFApplyUserid().equals(user.getUserId()), "标识为" + orderId + "的影像申请订单不属于当前用户");
        }
        return innerGetImageList(ig.getFData(), pageIndex, rows, size, false);
    }

    /**
     * Pages over a caller-supplied comma-separated id string. No order or ownership is involved,
     * so only the empty check applies.
     */
    @Override
    public PageList<ImageResult> getImageListFromIDs(String ids, Integer pageIndex, Integer rows, Integer size) {
        Assert.notNull(ids, "影像id参数不可为空");
        Assert.hasLength(ids, "影像id参数不可为空");
        return innerGetImageList(ids, pageIndex, rows, size, true);
    }

    /**
     * Removes blank entries and exact duplicates while keeping first-seen order. Example: the
     * split of ",a,b,a," gives ["", "a", "b", "a"], which becomes [a, b]. Entries are not trimmed,
     * so " a" and "a" both survive.
     */
    private List<String> deleteDuplicate(String[] imgArr) {
        Set<String> set = new LinkedHashSet<>();
        for (String str : imgArr) {
            // 提前过滤掉空str
            if (!str.trim().isEmpty()) {
                set.add(str);
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Queries every id in a single call, then pages the full result in memory with hutool's
     * ListUtil.page. The size sum covers all results, not just the returned page. The total comes
     * from the query result.
     */
    private ImgPageList<ImageResult> innerGetImageList(String ids, Integer pageIndex, Integer rows, Integer size, boolean dd) {
        String[] imgArr = ids.split(",");
        List<String> imgList = deleteDuplicate(imgArr);
        ImageQueryResult result = imageQueryService.queryByDataIds(imgList, size);
        // The empty check is needed because reduce on an empty stream gives an empty Optional, and
        // get() on it would throw. Example: sizes 1.5 and 2.7 sum to 4.2, which intValue reports
        // as 4.
        Double sum = (result.getData().size() == 0) ? 0 : result.getData().stream().map(n -> Double.valueOf(n.getAttributes().get("F_DATASIZE").toString())).reduce(Double::sum).get();
        return new ImgPageList<>(ListUtil.page(pageIndex, rows, result.getData()), result.getTotal(), sum.intValue());
    }

    /**
     * Lists orders one page at a time. Admins see all orders matching the filter and other users
     * only their own. The optional status filter is a comma-separated string that is split into
     * the list the DAO reads.
     */
    @Override
    public PageList<ImageOrderVO> listImageOrder(Integer pageIndex, Integer rows, ImageOrderFilterDTO dto) {
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        List<ImgOrder> list = null;
        if (dto.getStatus() != null && !dto.getStatus().trim().isEmpty()) {
            dto.setStatusList(Arrays.asList(dto.getStatus().split(",")));
        }
        if (userInfoService.isAdmin(user)) {
            // PageHelper pages are 1-based, so the 0-based pageIndex is shifted by one. startPage
            // applies only to the next query on the current thread, which is why it sits directly
            // before each DAO call.
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgOrderDao.selectAll(dto);
        } else {
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgOrderDao.selectByUser(user.getUserId(), dto);
        }
        // PageInfo reads the total row count from the Page list that PageHelper returned, so the
        // total reflects the whole filtered set.
        PageInfo pageInfo = new PageInfo(list);
        //返回相应的数据
        List<ImageOrderVO> imangeOrderVo = com.garralin.adf.dms.common.util.ListUtil.convertAll(list, t -> {
            ImageOrderVO vo = new ImageOrderVO();
            vo.setId(t.getFId());
            vo.setNumber(t.getFNumber());
            vo.setData_number(t.getFDataNumber());
            vo.setData_size(t.getFDataSize());
            vo.setStatus(t.getFStatus());
            vo.setWatermark_type(t.getWatermarkType());
            vo.setApply_time(t.getFApplytime());
            vo.setApply_userid(t.getFApplyUserid());
            vo.setApply_username(t.getFApplyUsername());
            vo.setApply_userunit(t.getFApplyUserunit());
            vo.setApprove_time(t.getFApprovaltime());
            vo.setExtraction_mode(t.getFExtractionMode());
            return vo;
        });
        return new PageList(imangeOrderVo, pageInfo.getTotal());
    }

    /**
     * Moves each listed order from Ready to Repeal. Each order must exist, be Ready and belong to
     * the current user. The method has no transactional annotation, so orders processed before a
     * failing id stay updated.
     */
    @Override
    public void repealImageOrder(String ids) {
        Assert.hasLength(ids, "请选择影像订单");
        String[] idArr = ids.split(",");
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        for (int i = 0; i < idArr.length; i++) {
            ImgOrder io = imgOrderDao.selectByPrimaryKey(idArr[i]);
            Assert.notNull(io, "未查询到标识为" + idArr[i] + "的影像订单");
            Assert.isTrue(io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Ready.getValue())),
                    String.format("撤销前的订单[%s]状态只能是待审批", idArr[i]));
            Assert.isTrue(io.getFApplyUserid().equals(user.getUserId()), "标识为" + idArr[i] + "的影像订单不属于当前用户");
            io.setFStatus(String.valueOf(ImageOrderStatusEnum.Repeal.getValue()));
            imgOrderDao.updateByPrimaryKey(io);
        }
    }

    /**
     * Puts a rejected or repealed order back to Ready with a fresh apply time. Blank description
     * or purpose keeps the stored text. Only the applicant can resubmit. Returns the order's row
     * id.
     */
    @Override
    public String resubmitImageOrder(String orderId, ImageOrderResubmitDTO createDTO) {
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);
        Assert.notNull(io, "未查询到标识为" + orderId + "的影像订单");
        Assert.isTrue(io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Reject.getValue())) ||
                io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Repeal.getValue())), "重新提交前的订单状态只能是未通过|已撤销");
        Assert.isTrue(user.getUserId().equals(io.getFApplyUserid()), "订单中的用户信息与当前登录用户信息不符");
        if (!createDTO.getApply_desc().trim().isEmpty()) {
            io.setFApplyDesc(createDTO.getApply_desc());
        }
        if (!createDTO.getApply_purpose().trim().isEmpty()) {
            io.setFApplyPurpose(createDTO.getApply_purpose());
        }
        io.setFApplytime(new Date());
        io.setFStatus(String.valueOf(ImageOrderStatusEnum.Ready.getValue()));
        imgOrderDao.updateByPrimaryKey(io);
        return io.getFId();
    }

    /**
     * Lets an admin decide on a Ready order, moving it to Complete or Reject and recording the
     * approver. The chosen watermark type only counts when approving to Complete. The row is saved
     * before `preparingData` is called, so background jobs start from the stored status.
     */
    @Override
    public String approveImageOrder(ImageOrderApprovalDTO dto) {
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        Assert.isTrue(userInfoService.isAdmin(user), "当前用户非管理员");
        ImgOrder io = imgOrderDao.selectByPrimaryKey(dto.getOrder_id());
        Assert.notNull(io, "未查询到标识为" + dto.getOrder_id() + "的影像订单");
        Assert.isTrue(io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Ready.getValue())), "当前影像订单非待审批状态");
        Assert.isTrue(dto.getStatus().equals(String.valueOf(ImageOrderStatusEnum.Complete.getValue())) ||
                dto.getStatus().equals(String.valueOf(ImageOrderStatusEnum.Reject.getValue())), "审批后的订单状态只能是未通过|已完成");
        io.setFApproveDesc(dto.getApprove_desc());
        io.setFApproveOpinion(dto.getApprove_opinion());
        io.setFApproveUserid(user.getUserId());
        io.setFApproveUsername(user.getUserName());
        io.setFApprovaltime(new Date());
        io.setFStatus(dto.getStatus());

        WatermarkTypeEnum watermarkType = WatermarkTypeEnum.None;
        //审批通过且指定了水印类型时，记录水印类型
        if(StringUtil.isNotEmpty(dto.getWatermark_type()) &&
                dto.getStatus().equals(String.valueOf(ImageOrderStatusEnum.Complete.getValue()))){
            // A watermark type that is not numeric makes Integer.valueOf throw
            // NumberFormatException, which aborts the approval before anything is saved.
            watermarkType = WatermarkTypeEnum.getByValue(Integer.valueOf(dto.getWatermark_type()));
            // With watermark or encryption, the order stays in DataPreparing rather than Complete.
            // `checkImageDataCanDownload` refuses it until the background job sets Complete.
            if(watermarkType != WatermarkTypeEnum.None){
                //需要水印或者加密的，先进入数据准备阶段
                io.setFStatus(ImageOrderStatusEnum.DataPreparing.getValue() + "");
            }
            //如果增加加密则保存加密的时间
            if(watermarkType == WatermarkTypeEnum.Encrypt) {
                io.setEncryptStartTime(dto.getEncryptStartTime());
                io.setEncryptEndTime(dto.getEncryptEndTime());
            }
        }
        // Rejected orders and approvals without a type end up with type None here.
        io.setWatermarkType(watermarkType.getValue());
        io.setFExtractionMode(dto.getExtraction_mode());

        //更新状态
        imgOrderDao.updateByPrimaryKey(io);

        //创建任务开始进行打包和加水印或者加密
        preparingData(io, watermarkType);
        return io.getFId();
    }

    /**
     * Lets an admin retry data preparation for an order in Fail status. Orders without a watermark
     * return at once. For watermark and encrypt orders the watermark cache folder is removed
     * first, so `packageImageData` finds no existing folder and packages everything again. The
     * status stays Fail until the background job writes Complete or Fail.
     */
    @Override
    public String rePreparingData(String orderId) {
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        Assert.isTrue(userInfoService.isAdmin(user), "当前用户非管理员");
        ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);
        Assert.notNull(io, "未查询到标识为" + orderId + "的影像订单");
        if(!io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Fail.getValue()))){
            throw new RuntimeException("当前订单状态非失败状态");
        }

        WatermarkTypeEnum watermarkType = WatermarkTypeEnum.getByValue(io.getWatermarkType());
        switch (watermarkType){
            case None:
                //数据下载，不需要再次准备
                return io.getFId();
            case Watermark:
            case Encrypt:
                //删除缓存的已经打水印的数据
                String orderNumber = io.getFNumber() + orderCacheSuffix;
                Path cachePath = getImageDataCacheDir();
                Path packagePath = Paths.get(cachePath.toString(), orderNumber);
                if(packagePath.toFile().exists()){
                    FileUtil.deleteDir(packagePath.toAbsolutePath().toString());
                }
                break;
        }

        //重新准备数据
        preparingData(io, watermarkType);
        return io.getFId();
    }

    /**
     * Soft-deletes each listed order by setting the deleted flag to 1. Any status is allowed, but
     * only the applicant may delete. As in repeal, orders before a failing id stay updated.
     */
    @Override
    public void delImageOrder(String ids) {
        Assert.hasLength(ids, "请选择影像订单");
        String[] idArr = ids.split(",");
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        for (int i = 0; i < idArr.length; i++) {
            ImgOrder io = imgOrderDao.selectByPrimaryKey(idArr[i]);
            Assert.notNull(io, "未查询到标识为" + idArr[i] + "的影像订单");
            Assert.isTrue(io.getFApplyUserid().equals(user.getUserId()), "标识为" + idArr[i] + "的影像订单不属于当前用户");

            io.setFIsdeleted(1);
            imgOrderDao.updateByPrimaryKey(io);
        }
    }

    /**
     * 下载数据明细
     *
     * @param orderId
     */
    @Override
    public void downloadImageDataNameList(String orderId) {
        // No ownership check is made here. Ids that the query service cannot resolve are left out
        // of the text file.
        ImgOrder order = imgOrderDao.selectByPrimaryKey(orderId);
        Assert.notNull(order, "未查询到标识为" + orderId + "的影像订单");

        String[] imgArr = order.getFData().split(",");
        List<String> imgList = deleteDuplicate(imgArr);
        // The images are looked up again from the order's stored id list rather than from the
        // detail rows.
        ImageQueryResult queryResult = imageQueryService.queryByDataIds(imgList, 0);

        List<String> dataNameList = new LinkedList<>();
        for (ImageResult img : queryResult.getData()) {
            dataNameList.add(img.getAttributes().get("F_DATANAME").toString());
        }

        //生成txt文件供下载
        DownloadUtil.downloadToFile(order.getFNumber() +".txt", String.join(",", dataNameList));
    }

    /**
     * Returns one result per requested data id, in request order. The order itself must be in
     * Complete status, otherwise the assert throws before any id is checked. Each id is tested
     * against the order's id list and then against the storage used by the order's watermark type
     * and the cache mode. Any exception inside an id's check becomes a false result carrying the
     * exception message.
     */
    @Override
    public List<DownloadCheckResultDTO> checkImageDataCanDownload(String orderId, List<String> dataIdArray) {
        ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);
        Assert.notNull(io, "未查询到标识为" + orderId + "的影像订单");

        //检测订单状态，如果不是已完成则不允许下载
        ImageOrderStatusEnum orderStatus = ImageOrderStatusEnum.getByValue(Integer.parseInt(io.getFStatus()));
        Assert.isTrue(ImageOrderStatusEnum.Complete.equals(orderStatus), "当前影像订单状态为【" + orderStatus.getDesc() + "】，不允许下载！");
        if (dataIdArray == null || dataIdArray.size() == 0) {
            return new ArrayList<>();
        }
        //逐个检测影像数据能否下载
        String[] imgArr = io.getFData().split(",");
        List<String> imgList = deleteDuplicate(imgArr);
        List<DownloadCheckResultDTO> result = new ArrayList<>();
        dataIdArray.forEach(dataId -> {
            DownloadCheckResultDTO checkResult = new DownloadCheckResultDTO();
            checkResult.setDataId(dataId);
            // Ids outside the order are reported rather than thrown, so the other ids in the same
            // request are still checked.
            if (!imgList.contains(dataId)) {
                checkResult.setCanDownload(false);
                checkResult.setMessage(String.format("订单【%s】不包含影像数据【%s】", io.getFNumber(), dataId));
            } else {
                try {
                    //判断当前订单下是水印类型，则只检测缓存数据中的数据文件是否存在
                    boolean isWatermark = io.getWatermarkType() == WatermarkTypeEnum.Watermark.getValue() || io.getWatermarkType() == WatermarkTypeEnum.Encrypt.getValue();
                    if(isWatermark){
                        DmFileData fileData = fileDataService.getFileData(dataId);

                        Path cachePath = getImageDataCacheDir();
                        // Watermark data exists only in `<cache>/<number>_watermark/<dataName>`.
                        // Under that folder, `packageImageData` writes a `<dataId>` folder that
                        // holds the packaged file.
                        Path cacheDataDir = Paths.get(cachePath.toString(), io.getFNumber() + orderCacheSuffix, fileData.getDataName());
                        //详细检测是否缓存的水印数据里面有没有真实数据
                        File[] files = cacheDataDir.toFile().listFiles();
                        if(files != null && files.length > 0) {
                            // Only the first listed subfolder is inspected. Data counts as present
                            // when that folder holds at least one entry.
                            File[] subFiles = files[0].listFiles();
                            if (subFiles != null && subFiles.length > 0) {
                                checkResult.setCanDownload(true);//可下载
                            } else {
                                checkResult.setCanDownload(false);//不可下载
                                checkResult.setMessage("未检测到数据文件，请联系管理员！");
                            }
                        }else{
                            checkResult.setCanDownload(false);//不可下载
                            checkResult.setMessage("未检测到数据文件，请联系管理员！");
                        }
                    }else {
                        //不是水印类型，则判断缓存数据是执行“订单数据独立存储”还是“通用数据存储”
                        if (imageDataCacheByOrder()) {
                            //执行“影像订单独立”数据存储模式
                            //1、直接检测原始存储的数据能否下载
                            boolean canDownload = true;
                            try {
                                // A failing storage check is logged and treated as not
                                // downloadable, so the cache fallback below still runs.
                                canDownload = fileDataService.fileDataUnitDownloadCheck(dataId, null);
                            }catch (Exception e){
                                canDownload = false;
                                log.error(e.getMessage(),e);
                            }

                            //2、如果原始地址不可读取，才到缓存中去读取
                            if(!canDownload) {
                                //  若不存在，则检测缓存的影像数据是否存在
                                DmFileData fileData = fileDataService.getFileData(dataId);

                                Path cachePath = getImageDataCacheDir();
                                Path cacheDataDir = Paths.get(cachePath.toString(), io.getFNumber(), fileData.getDataName());

                                //详细检测是否缓存的数据里面有没有真实数据
                                File[] files = cacheDataDir.toFile().listFiles();
                                if (files != null && files.length > 0) {
                                    File[] subFiles = files[0].listFiles();
                                    if (subFiles != null && subFiles.length > 0) {
                                        canDownload = true;//可下载
                                    } else {
                                        canDownload = false;//不可下载
                                        checkResult.setMessage("未检测到数据文件，请联系管理员！");
                                    }
                                } else {
                                    canDownload = false;//不可下载
                                    checkResult.setMessage("未检测到数据文件，请联系管理员！");
                                }
                            }
                            checkResult.setCanDownload(canDownload);
                        } else {
                            //执行“通用数据存储”模式，直接检测原始存储的数据能否下载
                            Boolean canDownload = fileDataService.fileDataUnitDownloadCheck(dataId, null);
                            checkResult.setCanDownload(canDownload);
                        }
                    }
                } catch (Exception e) {
                    checkResult.setCanDownload(false);
                    checkResult.setMessage(e.getMessage());
                }
            }
            result.add(checkResult);
        });
        return result;
    }

    /**
     * Runs the availability check for a single id and throws with its message when the id is not
     * downloadable. Otherwise it picks the cache folder name: the order number in per-order mode,
     * an empty string in shared mode, or `<number>_watermark` for watermark and encrypt orders
     * regardless of mode. The private overload then sends the file.
     */
    @Override
    public void downloadImageData(String orderId, String dataId) {
        List<String> dataIdArray = new ArrayList<>();
        dataIdArray.add(dataId);
        List<DownloadCheckResultDTO> checkResults = checkImageDataCanDownload(orderId, dataIdArray);
        // Resolving the cache path here also creates the directory if it is missing, before the
        // check result is known.
        Path cachePath = getImageDataCacheDir();
        DownloadCheckResultDTO checkResult = checkResults.get(0);
        if(Boolean.TRUE.equals(checkResult.getCanDownload())){
            //符合下载条件
            ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);
            boolean imageDataCacheByOrder = imageDataCacheByOrder();
            String orderNumber = imageDataCacheByOrder ? io.getFNumber() : "";
            if(io.getWatermarkType() == WatermarkTypeEnum.Watermark.getValue() || io.getWatermarkType() == WatermarkTypeEnum.Encrypt.getValue()){
                orderNumber = io.getFNumber() + orderCacheSuffix;
            }
            downloadImageData(dataId, orderNumber, cachePath);
        }else {
            throw new RuntimeException(String.format("订单【%s】下载影像数据【%s】失败！%s", orderId, dataId, checkResult.getMessage()));
        }
    }

    @Override
    public List<String> createDownloadPermit(String orderId, List<String> dataIdArray) {
        List<String> permitList = new LinkedList<>();
        List<DownloadCheckResultDTO> checkResults = checkImageDataCanDownload(orderId, dataIdArray);
        for(DownloadCheckResultDTO checkResult: checkResults){
            if(Boolean.TRUE.equals(checkResult.getCanDownload())){
                String permit = UUID.randomUUID().toString().replace("-", "");
                // The order is re-read for each passing id, so the folder name reflects the
                // order's state at that moment.
                ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);
                boolean imageDataCacheByOrder = imageDataCacheByOrder();
                String orderNumber = imageDataCacheByOrder ? io.getFNumber() : "";
                if(io.getWatermarkType() == WatermarkTypeEnum.Watermark.getValue() || io.getWatermarkType() == WatermarkTypeEnum.Encrypt.getValue()){
                    orderNumber = io.getFNumber() + orderCacheSuffix;
                }
                Map<String,String> dataIdOrderMap = new HashMap<>(0);
                dataIdOrderMap.put(checkResult.getDataId(), orderNumber);
                downloadPermitMap.put(permit, dataIdOrderMap);
                permitList.add(permit);
            }
        }
        return permitList;
    }

    @Override
    public void downloadImageDataByPermit(String permit) {
        if(downloadPermitMap.containsKey(permit)){
            Path cachePath = getImageDataCacheDir();
            Map<String,String> dataIdOrderMap = downloadPermitMap.get(permit);
            Iterator iterator = dataIdOrderMap.keySet().iterator();
            if(iterator.hasNext()){
                //由于许可证只在创建时生成一份，所以只会有一条数据，下载后即删除
                String dataId = iterator.next().toString();
                downloadImageData(dataId, dataIdOrderMap.get(dataId), cachePath);
                //下载后，删除当前许可
                downloadPermitMap.remove(permit);
            }
        }else {
            throw new RuntimeException("无效的许可！");
        }
    }

    /**
     * Sends one data package to the client. Recycled images get an empty zip, unwatermarked data
     * is taken from original storage when possible, and otherwise the cache is read. An empty
     * orderNumber means the shared `<cache>/<dataId>` layout. Otherwise the folder is
     * `<cache>/<orderNumber>/<dataName>/<dataId>`. Throws when no file can be located.
     */
    private void downloadImageData(String dataId, String orderNumber, Path cachePath) {
        ImgRecycle imgRecycle = imageRecycleService.queryByDataId(dataId);
        DmFileData fileData = fileDataService.getFileData(dataId);
        if (fileData == null) {
            throw new RuntimeException("未查询到标识为" + dataId + "的影像数据包");
        }
        // A recycled image still downloads, as a zip of an empty folder named after the data. The
        // zip is built in a fresh UUID-named temporary folder under the output path, so parallel
        // requests do not collide.
        if(imgRecycle != null){
            //已删除的影像，提供空文件夹供下载
            String zipName = fileData.getDataName();
            String tempDir = Paths.get(OutputPathConfig.getOutputPath().toString(), UUID.randomUUID().toString()).toString();
            String srcDir = Paths.get(tempDir, zipName).toString();
            File emptyDir = new File(srcDir);
            emptyDir.mkdirs();
            List<File> srcFiles = new ArrayList<>();
            srcFiles.add(emptyDir);
            String zipFilePath = Paths.get(tempDir, zipName + ".zip").toString();
            File zipFile = new File(zipFilePath);
            ZipAndRarUtil.onlyZipSrcFileList(srcFiles, zipFile, srcDir);
            DownloadUtil.downloadFile(zipFilePath);
            return;
        }

        //非水印、加密数据，先尝试从原始存储地址下载
        //水印、加密，均不可直接从原始地址下载
        boolean downloadFromCache = orderNumber.endsWith(orderCacheSuffix);
        if(!downloadFromCache) {
            boolean canDownloadFromOriginal = false;
            try{
                // A failing storage check is logged and treated as unavailable, so the cache is
                // tried next.
                canDownloadFromOriginal = fileDataService.fileDataUnitDownloadCheck(dataId, null);
            }catch (Exception e){
                log.error(e.getMessage(),e);
            }
            if(canDownloadFromOriginal){
                //直接从原始存储下载
                fileDataService.downloadFileDataUnit(dataId, null);
                return;
            }
        }

        //从缓存中获取数据
        Path cacheDataDir = Paths.get(cachePath.toString(), dataId + "");
        if(StringUtil.isNotEmpty(orderNumber)){
            cacheDataDir = Paths.get(cachePath.toString(), orderNumber,  fileData.getDataName());
        }
        //下载地址
        String downloadPath = "";
        if (cacheDataDir.toFile().exists()) {
            //目标路径下的文件夹【订单模式：cachePath/orderNumber/dataName/dataId】【影像模式：cachePath/dataId】
            File[] files = cacheDataDir.toFile().listFiles();
            // In shared mode the first entry inside `<cache>/<dataId>` is sent.
            if(StringUtil.isEmptyOrWhiteSpace(orderNumber) && files != null && files.length > 0){
                downloadPath = files[0].getAbsolutePath();
            }
            if(StringUtil.isNotEmpty(orderNumber) && files != null && files.length > 0){
                //选择数据目录【dataId】
                int index = 0;
                for(int i=0;i<files.length;i++){
                    if(files[i].getName().equals(dataId+"")){
                        index = i;
                        break;
                    }
                }
                File[] subFiles = files[index].listFiles();
                if(subFiles != null && subFiles.length > 0) {
                   // The first file inside the data-id folder is sent. `packageImageData` writes a
                   // single packaged file there.
                   downloadPath = subFiles[0].getAbsolutePath();
                }
            }
        }
        if(StringUtil.isNotEmpty(downloadPath)) {
            DownloadUtil.downloadFile(downloadPath);
            return;
        }

        throw new RuntimeException("未检测到数据文件，请联系管理员！");
    }

    /**
     * 打包数据
     * @param dataId 数据标识
     * @param orderId 订单标识，如果为空则代表影像文件缓存模式
     * @param cachePath 缓存数据目录
     * @return 是否打包成功（正在打包或已存在时也返回true）
     */
    private boolean packageImageData(String dataId, String orderId, Path cachePath) {
        //使用HashSet方式来判断当前dataId是否正在打包，如果是的话立即返回true
        if(packagingImageData.contains(dataId + orderId)){
            return true;
        }

        Path packagePath = Paths.get(cachePath.toString(), dataId + "");
        // With an order folder, the target is `<cache>/<order>/<dataName>/<dataId>`; without one,
        // it stays `<cache>/<dataId>`. The data name is needed for the nested layout, so a missing
        // file record returns false.
        if(StringUtil.isNotEmpty(orderId)){
            packagePath = Paths.get(cachePath.toString(), orderId);
            //如果订单缓存数据不存在，则创建一个
            if(!packagePath.toFile().exists()){
                packagePath.toFile().mkdirs();
            }

            DmFileData fileData = fileDataService.getFileData(dataId);
            if (fileData == null) {
                return false;
            }

            packagePath = Paths.get(cachePath.toString(), orderId, fileData.getDataName(), dataId + "");
        }

        File dataIdDir = packagePath.toFile();
        // An existing target folder counts as already packaged. This is why `rePreparingData`
        // deletes the watermark folder before packaging again.
        if (dataIdDir.exists()) {
            return true;
        }

        //数据打包前，先加入到HashSet中，用以标记此dataId为正在打包，打包完成后从HashSet中移除
        if(!packagingImageData.add(dataId + orderId)){
            return true;
        }
        try {
            boolean canDownload = fileDataService.fileDataUnitDownloadCheck(dataId, null);
            // The marker is still removed by the finally block when returning here, and no folder
            // has been created yet.
            if(!canDownload){
                return false;
            }

            //创建下载地址目录
            dataIdDir.mkdirs();

            //打包文件【返回文件即该文件夹下的文件】
            String targetFilePath = fileDataService.packageFileDataUnit(dataId, null, packagePath.toString());
            File targetFile = new File(targetFilePath);
            //如果当前文件不在指定文件夹下（可能指定的输出文件夹会不生效），则将文件复制过去
            if(!FileUtil.getDirectoryName(targetFile.getAbsolutePath()).equals(dataIdDir.getAbsolutePath())){
                FileUtil.copyFile(targetFile.getAbsolutePath(), Paths.get(dataIdDir.getAbsolutePath(), FileUtil.getFileName(targetFile.getAbsolutePath())).toString());
            }
            return true;
        } catch (Exception e) {
            log.error(dataId + "打包失败!" + e.getMessage(), e);
            if(dataIdDir.exists()) {
                // A failed package has its partial folder deleted. Otherwise a later call would
                // see the folder and wrongly treat the data as packaged.
                FileUtil.deleteDir(dataIdDir.getAbsolutePath());
            }
        } finally {
            //不管成功还是失败都要从HashSet中移除当前dataId
            packagingImageData.remove(dataId + orderId);
            //加上一个兜底移除空文件夹的操作
            if(dataIdDir.exists()){
                // Cleanup for any path that left an empty folder behind, so an empty folder never
                // counts as packaged data.
                String[] files = dataIdDir.list();
                if(files == null || files.length == 0){
                    FileUtil.deleteDir(dataIdDir.getAbsolutePath());
                }
            }
        }
        return false;
    }

    /**
     * 审批通过后，准备数据；
     * 如果执行“订单数据独立存储”模式且订单已完成，则打包数据，缓存数据目录为：cachePath/orderNumber/dataName/dataId
     * 如果需要水印或加密，则先打包数据，缓存数据目录为：cachePath/orderNumber_watermark/dataName/dataId，
     * 打包完成后发起水印或加密任务，并轮询任务状态直至结束
     *
     * @param io
     * @param watermarkType
     */
    private void preparingData(ImgOrder io, WatermarkTypeEnum watermarkType) {
        //缓存模式：是否按订单独立存储
        boolean imageDataCacheByOrder = imageDataCacheByOrder();
        //“订单数据独立存储”模式下，已完成的订单直接打包数据到订单缓存目录
        if(imageDataCacheByOrder && io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Complete.getValue()))
                && StringUtil.isNotEmpty(io.getFData())){
            String orderNumber = io.getFNumber();
            Path cachePath = getImageDataCacheDir();
            // Packaging is only queued when the cache directory exists. `getImageDataCacheDir`
            // tries to create it, so this fails only when that creation failed.
            if (cachePath.toFile().exists()) {
                String[] imgArr = io.getFData().split(",");
                List<String> imgList = deleteDuplicate(imgArr);
                for (String dataId : imgList) {
                    threadPoolTaskExecutorData.execute(() -> packageImageData(dataId, orderNumber, cachePath));
                }
            }
            return;
        }

        if (watermarkType != WatermarkTypeEnum.None) {
            String orderNumber = io.getFNumber() + orderCacheSuffix;
            // Copied into a separate local because `watermarkType` is a parameter that lambdas may
            // only capture when it is effectively final.
            WatermarkTypeEnum watermarkTypeFinal = watermarkType;
            //发起打水印申请，数据先打包，打包完再发起申请
            Path cachePath = getImageDataCacheDir();
            // `count` counts finished packaging jobs, success or not, and `successCount` counts
            // the ones that returned true. Both are atomic because the pool threads update them
            // concurrently.
            AtomicInteger count = new AtomicInteger();
            AtomicInteger successCount = new AtomicInteger();
            if (cachePath.toFile().exists()) {
                String[] imgArr = io.getFData().split(",");
                List<String> imgList = deleteDuplicate(imgArr);
                for (String dataId : imgList) {
                    threadPoolTaskExecutorData.execute(() -> {
                        try {
                            boolean packageSuccess = packageImageData(dataId, orderNumber, cachePath);
                            if (packageSuccess) {
                                successCount.getAndIncrement();
                            }
                        } catch (Exception e) {
                            log.error("打包失败", e);
                        }
                        // Incremented after the catch, so every job counts as finished even when
                        // packaging throws. Without this the watcher loop below would never end.
                        count.getAndIncrement();
                    });
                }

                // The watcher runs on the same pool as the packaging jobs. It polls once a second
                // until every job has reported, then fails the order if any package failed.
                // Example: 5 images with 4 successes gives the message "5 total, 4 succeeded" and
                // status Fail.
                threadPoolTaskExecutorData.execute(() -> {
                    while (count.get() < imgList.size()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            log.error("等待打包的线程异常", e);
                        }
                    }
                    if (successCount.get() < imgList.size()) {
                        //更新状态
                        io.setFStatus(String.valueOf(ImageOrderStatusEnum.Fail.getValue()));
                        io.setWatermarkMassage(String.format("数据打包失败！共%d份数据，打包成功%d份数据", count.get(), successCount.get()));
                        imgOrderDao.updateByPrimaryKey(io);
                        return;
                    }

                    String taskId = "";
                    String msg = "";
                    // All three watermark settings default to an empty string when the property is
                    // missing.
                    String watermarkUrl = EnvironmentConfig.getProperty("project.watermark-url", "");
                    String agentId = EnvironmentConfig.getProperty("project.watermark-agentId", "");
                    String pathReplaceStr = EnvironmentConfig.getProperty("project.watermark-path-replace", "");
                    //水印服务读取数据的目录
                    String inPath = Paths.get(cachePath.toString(), orderNumber).toAbsolutePath().toString();
                    inPath = inPath.replace(cachePath.toAbsolutePath().toString(), pathReplaceStr);
                    inPath = inPath.replace("\\", "/");

                    // Only Watermark and Encrypt reach this switch, because the branch was entered
                    // only for a non-None type.
                    switch (watermarkTypeFinal) {
                        case Watermark:
                            try {
                                EmbedTaskCreateParams watermarkParams = new EmbedTaskCreateParams();
                                watermarkParams.setUserInfor(io.getFApplyUsername());
                                watermarkParams.setCode(io.getFNumber());
                                watermarkParams.setDistributor(io.getFApplyUsername());
                                watermarkParams.setDistributionOperator(io.getFApproveUsername());
                                watermarkParams.setInPath(inPath);
                                watermarkParams.setAgentId(agentId);
                                //添加水印任务
                                taskId = WatermarkUtil.addEmbedTask(watermarkUrl, watermarkParams);
                            } catch (Exception e) {
                                msg = "创建水印任务异常：" + e.getMessage();
                            }
                            break;
                        case Encrypt:
                            try {
                                EncryptTaskCreateParams encryptParams = new EncryptTaskCreateParams();
                                encryptParams.setUserInfor(io.getFApplyUsername());
                                encryptParams.setCode(io.getFNumber());
                                encryptParams.setBeginTime(io.getEncryptStartTime());
                                // With no end time given, the end date and no-deadline flag are
                                // left unset, so whatever default the parameters object has is
                                // sent.
                                if(StringUtil.isNotEmpty(io.getEncryptEndTime())) {
                                    encryptParams.setEndTime(io.getEncryptEndTime());
                                    encryptParams.setIsEndTimeNoDeadline(false);
                                }
                                encryptParams.setInPath(inPath);
                                encryptParams.setAgentId(agentId);
                                taskId = WatermarkUtil.addEncryptTask(watermarkUrl, encryptParams);
                            } catch (Exception e) {
                                msg = "创建加密任务异常：" + e.getMessage();
                            }
                            break;
                    }

                    // A blank task id means task creation failed. The message then holds the
                    // exception text recorded in the switch above.
                    if (StringUtil.isEmptyOrWhiteSpace(taskId)) {
                        //更新状态
                        io.setFStatus(String.valueOf(ImageOrderStatusEnum.Fail.getValue()));
                        io.setWatermarkMassage(msg);
                        imgOrderDao.updateByPrimaryKey(io);
                    } else {
                        //当前订单已建立水印任务，则每秒查询任务执行情况，直至任务结束
                        boolean finished = false;
                        // Polls the task once a second. "success" completes the order and stores
                        // the task id as the message, while "fail" marks the order failed with the
                        // service's result. Any other status keeps the loop running. An exception
                        // while polling also ends it with a Fail status.
                        while (!finished) {
                            try {
                                Thread.sleep(1000);
                                WatermarkTask task = WatermarkUtil.getWatermarkTask(watermarkUrl, taskId);
                                if ("success".equalsIgnoreCase(task.getStatus())) {
                                    //更新状态
                                    io.setFStatus(String.valueOf(ImageOrderStatusEnum.Complete.getValue()));
                                    io.setWatermarkMassage(taskId);
                                    imgOrderDao.updateByPrimaryKey(io);
                                    finished = true;
                                } else if ("fail".equalsIgnoreCase(task.getStatus())) {
                                    //更新状态
                                    io.setFStatus(String.valueOf(ImageOrderStatusEnum.Fail.getValue()));
                                    io.setWatermarkMassage(taskId + ";水印任务失败：" + task.getDataResult());
                                    imgOrderDao.updateByPrimaryKey(io);
                                    finished = true;
                                }
                            } catch (Exception e) {
                                //更新状态
                                io.setFStatus(String.valueOf(ImageOrderStatusEnum.Fail.getValue()));
                                io.setWatermarkMassage(taskId + ";获取水印任务详情异常：" + e.getMessage());
                                imgOrderDao.updateByPrimaryKey(io);
                                finished = true;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取影像数据缓存目录
     * @return 目录对象
     */
    private Path getImageDataCacheDir(){
        // Reads the cache root from configuration. The default "imageDataCache" is a relative
        // path, so it resolves against the process's working directory. The folder is created on
        // demand; a creation failure is only logged, and the path is returned either way.
        Path cachePath = Paths.get(EnvironmentConfig.getProperty("project.image-data-cache-path", "imageDataCache"));
        try {
            File file = cachePath.toFile();
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            log.error("影像数据下载缓存目录创建失败", e);
        }
        return cachePath;
    }

    /**
     * 影像数据缓存方式：“订单数据独立存储”、“通用数据存储”
     * @return 默认false，设置为false是“通用数据存储”，即一个数据缓存一份
     */
    private boolean imageDataCacheByOrder(){
       // Boolean.parseBoolean returns true only for "true", ignoring case. Any other value, or a
       // missing property, selects shared cache mode, where each image is cached once under its
       // data id.
       return Boolean.parseBoolean(EnvironmentConfig.getProperty("project.image-data-cache-by-order", "false"));
    }
}
