/*
 * Manages image-data orders from start to finish. Applicants create, resubmit, revoke and
 * soft-delete orders, and administrators or approvers approve or reject them. Downloads are
 * checked and then streamed either from original storage or from a local cache. Approval hands the
 * order to preparingData, which copies each referenced data package into a cache directory on the
 * shared thread pool; for watermark or encrypt orders it also drives an external watermark service
 * and writes the resulting status back to the order row. The download methods rely on that cache
 * layout: checkImageDataCanDownload decides per data id, the private downloadImageData picks the
 * source, and downloadFile or zipDir write the servlet response of the current request. Two
 * in-memory structures, shared by all requests, track packages being copied and one-use download
 * permits.
 */
package com.garralin.imagedb.apply.service.impl;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.imagedb.apply.constant.ImageOrderStatusEnum;
import com.garralin.imagedb.apply.constant.WatermarkTypeEnum;
import com.garralin.imagedb.apply.dao.ImgOrderDao;
import com.garralin.imagedb.apply.dao.ImgOrderImgDao;
import com.garralin.imagedb.dataset.dto.query.FileDataDownloadCheckResultDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderApprovalDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderCreateDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderFilterDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderResubmitDTO;
import com.garralin.imagedb.apply.dto.apply.ImageOrderVO;
import com.garralin.imagedb.apply.dto.watermark.EmbedTaskCreateParams;
import com.garralin.imagedb.apply.dto.watermark.EncryptTaskCreateParams;
import com.garralin.imagedb.apply.dto.watermark.WatermarkTask;
import com.garralin.imagedb.apply.entity.ImgOrder;
import com.garralin.imagedb.apply.entity.ImgOrderImg;
import com.garralin.imagedb.apply.service.ImageOrderService;
import com.garralin.imagedb.apply.user.LoginUserInfoWithDep;
import com.garralin.imagedb.apply.user.UserInfoService;
import com.garralin.imagedb.apply.util.WatermarkUtil;
import com.garralin.imagedb.dataset.dto.ImgPageList;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageResult;
import com.garralin.imagedb.dataset.entity.ImgRecycle;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.garralin.imagedb.dataset.service.ImageRecycleService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.Charset;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring service bean. Ownership checks compare the order's applicant id with the logged-in user's
 * id. The admin or approver role lifts that check in getImageOrder, getImageList and
 * listImageOrder, and the admin role alone lifts it in myListImageOrder.
 */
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
     * Runs the background packaging tasks. For watermark orders it also runs the monitoring task
     * that waits for those tasks and then polls the watermark service. That monitor occupies one
     * pool thread for as long as packaging and watermarking last.
     */
    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutorData;

    @Resource
    private ImageRecycleService imageRecycleService;

    @Resource
    private FileStorageService fileStorageService;

    /**
     * 打包中的影像数据
     */
    private Set<String> packagingImageData = ConcurrentHashMap.newKeySet();

    /**
     * 下载许可
     */
    private ConcurrentHashMap<String, Map<String, String>> downloadPermitMap = new ConcurrentHashMap<>();

    /**
     * 影像数据文件缓存路径后缀
     */
    private final String orderCacheSuffix = "_watermark";

    /**
     * Creates a Ready order for the logged-in user plus one ImgOrderImg row per image the query
     * finds. The transaction covers the order insert and every image insert, so an exception while
     * saving images also removes the order row. Returns the human-readable order number, not the
     * generated id.
     */
    @Override
    @Transactional
    public String createImageOrder(ImageOrderCreateDTO createDTO) {
        // 获取用户信息
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        // The submitted apply_userid must equal the session user's id, so an order cannot be filed
        // on behalf of someone else.
        Assert.isTrue(user.getUserId().equals(createDTO.getApply_userid()), "参数中提交的用户信息与当前登录用户信息不符");

        ImgOrder io = new ImgOrder();

        io.setFId(IdUtil.getSnowflakeNextIdStr());
        // 获取当前最大编号
        Date newDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String newDateStr = sdf.format(newDate);

        // The order number is the date as yyyyMMdd followed by a serial. When no order exists yet
        // under today's prefix, the serial is 001.
        String number = newDateStr + "001";
        ImgOrder maxOrder = imgOrderDao.selectMaxNumber(newDateStr);
        if(maxOrder != null){
            // selectMaxNumber receives the date prefix, and the serial is whatever follows the
            // first eight characters of the number it returns.
            String serial = maxOrder.getFNumber().substring(8);
            Integer currserial = Integer.valueOf(serial) + 1;
            // Serials up to 999 are zero-padded to three digits by adding 1000 and dropping the
            // leading 1. For example, a last serial of 007 gives 8, then 1008, then 008. From 1000
            // on, the serial is appended as is, so the number grows to twelve characters.
            if(currserial > 999){
                number = newDateStr + String.valueOf(currserial) ;
            }else{
                number = newDateStr + String.valueOf(1000+currserial).substring(1);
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

        // FData is stored wrapped in commas, so a,b becomes ,a,b, and the DTO itself is modified.
        // On split, the leading comma yields an empty first piece that deleteDuplicate drops,
        // while String.split already discards the trailing one.
        if(!StringUtils.startsWith(createDTO.getData(), ",")){
            createDTO.setData("," + createDTO.getData());
        }
        if(!StringUtils.endsWith(createDTO.getData(), ",")){
            createDTO.setData(createDTO.getData() + ",");
        }
        io.setFData(createDTO.getData());

        io.setFCreatetime(new Date());
        io.setFApplytime(new Date());
        // A new order starts as Ready, with no watermark and not deleted; approveImageOrder later
        // changes the status and watermark type.
        io.setFStatus(String.valueOf(ImageOrderStatusEnum.Ready.getValue()));
        io.setWatermarkType(WatermarkTypeEnum.None.getValue());
        io.setFIsdeleted(0);

        imgOrderDao.insert(io);

        // 保存影像数据信息
        String[] imgArr = createDTO.getData().split(",");
        List<String> imgList = deleteDuplicate(imgArr);
        // Only ids the query returns get a detail row, so an unknown id stays in FData but has no
        // ImgOrderImg row. The value 64 is passed as the query's size argument.
        ImageQueryResult result = imageQueryService.queryByDataIds(imgList, 64);
        for (int i = 0; i < result.getData().size(); i++) {
            saveOrderImg(io, result.getData().get(i));
        }
        return io.getFNumber();
    }

    /**
     * Copies one query result into an ImgOrderImg row, linked to the order by the order's id.
     * Parsing errors in size, cloud and time are printed and not rethrown, so a bad attribute
     * leaves a default instead of aborting the whole order.
     */
    private void saveOrderImg(ImgOrder order, ImageResult img){
        ImgOrderImg io = new ImgOrderImg();

        io.setFId(IdUtil.getSnowflakeNextIdStr());
        io.setFOrderid(order.getFId());

        io.setFDataid(img.getDataId());
        // Concatenating with an empty string stores the text null when F_DATANAME is absent,
        // rather than throwing.
        io.setFDataname(img.getAttributes().get("F_DATANAME") + "");

        double dataSize = 0;
        try {
            // A non-numeric F_DATASIZE leaves the size at 0. An absent key, however, makes
            // toString throw, and that exception is not caught here.
            dataSize = Double.parseDouble(img.getAttributes().get("F_DATASIZE").toString());
        }
        catch (NumberFormatException e){
            e.printStackTrace();
        }
        io.setFDataSize(dataSize);

        Integer cloud = null;
        try {
            if(img.getAttributes().containsKey("f_cloud") && img.getAttributes().get("f_cloud") != null){
                // Cloud is parsed as a double and truncated, so 12.7 is stored as 12. A missing or
                // non-numeric value stays null.
                cloud = (int)Double.parseDouble(img.getAttributes().get("f_cloud").toString());
            }
        }
        catch (NumberFormatException e){
            e.printStackTrace();
        }
        io.setFCloud(cloud);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date productTime = null;
        try {
            // Both keys expect the pattern yyyy-MM-dd HH:mm:ss. When both are present, f_time is
            // parsed second and wins. If f_product_time fails to parse, the exception skips the
            // f_time attempt.
            if(img.getAttributes().containsKey("f_product_time")){
                productTime = sdf.parse(img.getAttributes().get("f_product_time") + "");
            }
            if(img.getAttributes().containsKey("f_time")){
                productTime = sdf.parse(img.getAttributes().get("f_time") + "");
            }
        }
        catch (ParseException e){
            e.printStackTrace();
        }
        io.setFProductTime(productTime);

        // Image type defaults to 11. An f_classification attribute switches it to 21, and its
        // value replaces any f_satellite value in FSatellite.
        io.setImageType(11);
        if(img.getAttributes().containsKey("f_satellite")){
            io.setFSatellite(img.getAttributes().get("f_satellite") + "");
        }
        if(img.getAttributes().containsKey("f_classification")){
            io.setFSatellite(img.getAttributes().get("f_classification") + "");
            io.setImageType(21);
        }
        if(img.getAttributes().containsKey("f_sensor")){
            io.setFSensor(img.getAttributes().get("f_sensor") + "");
        }

        imgOrderImgDao.insert(io);
    }

    /**
     * Returns the full order view. Users who are neither admins nor approvers may read only their
     * own orders, and a missing id fails the assertion with the id in the message.
     */
    @Override
    public ImageOrderVO getImageOrder(String orderId) {
        // 获取用户信息
        LoginUserInfoWithDep user = userInfoService.getUserInfo();

        ImgOrder one = imgOrderDao.selectByPrimaryKey(orderId);
        Assert.notNull(one, "未查询到标识为" + orderId + "的影像订单");
        if(!userInfoService.isAdminOrApprove(user)){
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

        // FDataSize is treated as kilobytes. While it exceeds 1024 it is divided by 1024, rounding
        // half-up to two decimals, and the unit steps up. For example, 3145728 becomes 3072.00 and
        // then 3.00, shown as 3.00 GB. Exactly 1024 stays 1024 KB because the comparison is
        // strict.
        BigDecimal bigDecimal = new BigDecimal(one.getFDataSize() + "");
        String[] unit = {"KB", "MB", "GB", "TB"};
        int index = 0;
        while(true){
            if(bigDecimal.compareTo(new BigDecimal(1024)) > 0){
                index += 1;
                bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
            }
            else{
                break;
            }
        }
        vo.setData_size_convert(bigDecimal + " " + unit[index]);

        vo.setStatus(one.getFStatus());
        vo.setWatermark_type(one.getWatermarkType());
        vo.setWatermark_massage(one.getWatermarkMassage());
        vo.setEncryptStartTime(one.getEncryptStartTime());
        vo.setEncryptEndTime(one.getEncryptEndTime());
        vo.setExtraction_mode(one.getFExtractionMode());


        return vo;
    }

    /**
     * Pages the images of a stored order after the same ownership check as getImageOrder, using
     * the order's FData string as the id list.
     */
    @Override
    public ImgPageList<ImageResult> getImageList(String orderId, Integer pageIndex, Integer rows, Integer size) {
        ImgOrder ig = imgOrderDao.selectByPrimaryKey(orderId);
        LoginUserInfoWithDep user = userInfoService.getUserInfo();

        Assert.notNull(ig, "未查询到标识为" + orderId + "的影像订单");
        if(!userInfoService.isAdminOrApprove(user)) {
            Assert.isTrue(ig.getFApplyUserid().equals(user.getUserId()), "标识为" + orderId + "的影像申请订单不属于当前用户");
        }

        return innerGetImageList(ig.getFData(), pageIndex, rows, size, false);
    }

    /**
     * Same paging for an ad hoc comma-separated id list, with no order or ownership check. The two
     * assertions reject both null and empty input.
     */
    @Override
    public PageList<ImageResult> getImageListFromIDs(String ids, Integer pageIndex, Integer rows, Integer size) {
        Assert.notNull(ids, "影像id参数不可为空");
        Assert.hasLength(ids, "影像id参数不可为空");

        return innerGetImageList(ids, pageIndex, rows, size, true);
    }

    /**
     * 列表中删除重复ID
     * @param imgArr
     * @return
     */
    private List<String> deleteDuplicate(String[] imgArr){
        // A LinkedHashSet keeps the first occurrence of each id in input order, so a,b,a yields
        // [a, b]. Blank pieces are skipped, but kept ids are not trimmed, so ' a' and 'a' remain
        // distinct entries.
        Set<String> set = new LinkedHashSet<>();
        for (String str: imgArr) {
            if(!str.trim().isEmpty()){
                set.add(str);
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Queries all ids at once and pages in memory. The total and the size sum describe the full
     * result, while only the requested slice is returned.
     */
    private ImgPageList<ImageResult> innerGetImageList(String ids, Integer pageIndex, Integer rows, Integer size, boolean dd){
        String[] imgArr = ids.split(",");
        List<String> imgList = deleteDuplicate(imgArr);

        ImageQueryResult result = imageQueryService.queryByDataIds(imgList, size);

        // The sum is taken before the loop below rewrites F_DATASIZE into a display string;
        // reversing these steps would make Double.valueOf fail on text such as 3.00 GB. An empty
        // result yields 0.0 directly, because reduce on an empty stream gives an empty Optional.
        Double sum = result.getData().size() == 0 ? 0.0 :
                result.getData().stream().map(
                    n -> Double.valueOf(n.getAttributes().get("F_DATASIZE").toString())).reduce(Double::sum).get();

        for (ImageResult imageResult : result.getData()) {
            BigDecimal bigDecimal = new BigDecimal(imageResult.getAttributes().get("F_DATASIZE") + "");
            String[] unit = {"KB", "MB", "GB", "TB"};
            int index = 0;
            while(true){
                if(bigDecimal.compareTo(new BigDecimal(1024)) > 0){
                    index += 1;
                    bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
                }
                else{
                    break;
                }
            }
            // Each result's attribute map is changed in place, so callers receive formatted size
            // strings in F_DATASIZE, not numbers.
            imageResult.getAttributes().put("F_DATASIZE", bigDecimal + " " + unit[index]);
        }

        // hutool's ListUtil.page cuts the page out of the full list. The sum is truncated to an
        // int, so a total of 10.9 is reported as 10.
        return new ImgPageList(ListUtil.page(pageIndex, rows, result.getData()), result.getTotal(), sum.intValue());
    }

    /**
     * Admins and approvers see every order matching the filter; other users see only their own. A
     * comma-separated status filter is expanded into statusList, so 1,3 becomes [1, 3].
     */
    @Override
    public PageList<ImageOrderVO> listImageOrder(Integer pageIndex, Integer rows, ImageOrderFilterDTO dto) {
        // 获取用户信息
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        List<ImgOrder> list = null;
        if(dto.getStatus() != null && !dto.getStatus().trim().isEmpty()){
            dto.setStatusList(Arrays.asList(dto.getStatus().split(",")));
        }
        if(userInfoService.isAdminOrApprove(user)){
            // PageHelper numbers pages from 1, so the zero-based pageIndex is shifted by one.
            // startPage applies to the next query run on this thread, which is why it sits
            // directly before the DAO call.
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgOrderDao.selectAll(dto);
        }
        else{
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgOrderDao.selectByUser(user.getUserId(), dto);
        }
        return convertPageListImageOrderVO(list);
    }

    /**
     * Same as listImageOrder, except that only the admin role sees every order; an approver who is
     * not an admin gets only their own orders.
     */
    @Override
    public PageList<ImageOrderVO> myListImageOrder(Integer pageIndex, Integer rows, ImageOrderFilterDTO dto) {
        // 获取用户信息
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        List<ImgOrder> list = null;
        if(dto.getStatus() != null && !dto.getStatus().trim().isEmpty()){
            dto.setStatusList(Arrays.asList(dto.getStatus().split(",")));
        }
        if(userInfoService.isAdmin(user)){
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgOrderDao.selectAll(dto);
        }
        else{
            PageHelper.startPage(pageIndex + 1, rows);
            list = imgOrderDao.selectByUser(user.getUserId(), dto);
        }
        return convertPageListImageOrderVO(list);
    }

    private PageList<ImageOrderVO> convertPageListImageOrderVO(List<ImgOrder> list){
        // PageInfo is built from the list the paged query returned, so it can read the total row
        // count before the rows are converted. The converted list alone would carry only the rows
        // of this page.
        PageInfo pageInfo = new PageInfo(list);
        List<ImageOrderVO> imangeOrderVo = com.garralin.adf.dms.common.util.ListUtil.convertAll(list, t -> {
            ImageOrderVO vo = new ImageOrderVO();
            vo.setId(t.getFId());
            vo.setNumber(t.getFNumber());
            vo.setData_number(t.getFDataNumber());
            vo.setData_size(t.getFDataSize());
            BigDecimal bigDecimal = new BigDecimal(t.getFDataSize() + "");
            String[] unit = {"KB", "MB", "GB", "TB"};
            int index = 0;
            while(true){
                if(bigDecimal.compareTo(new BigDecimal(1024)) > 0){
                    index += 1;
                    bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
                }
                else{
                    break;
                }
            }
            vo.setData_size_convert(bigDecimal + " " + unit[index]);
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
        return new PageList<>(imangeOrderVo, pageInfo.getTotal());
    }

    /**
     * Revokes each listed order. Every order must exist, still be Ready and belong to the caller.
     * A failed assertion throws a runtime exception, so the transaction rolls back the revocations
     * already applied to earlier ids in the same call.
     */
    @Override
    @Transactional
    public void repealImageOrder(String ids) {
        Assert.hasLength(ids, "请选择影像订单");

        String[] idArr = ids.split(",");

        // 获取当前用户信息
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
     * Returns a rejected or revoked order owned by the caller to Ready, with a fresh apply time. A
     * blank description or purpose keeps the stored text, but both DTO fields must be non-null
     * because they are trimmed. Returns the order id.
     */
    @Override
    public String resubmitImageOrder(String orderId, ImageOrderResubmitDTO createDTO) {
        // 获取当前用户信息
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);

        Assert.notNull(io, "未查询到标识为" + orderId + "的影像订单");
        Assert.isTrue(io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Reject.getValue()))
                || io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Repeal.getValue())), "重新提交前的订单状态只能是未通过|已撤销");
        Assert.isTrue(user.getUserId().equals(io.getFApplyUserid()), "订单中的用户信息与当前登录用户信息不符");

        if(!createDTO.getApply_desc().trim().isEmpty()){
            io.setFApplyDesc(createDTO.getApply_desc());
        }
        if(!createDTO.getApply_purpose().trim().isEmpty()){
            io.setFApplyPurpose(createDTO.getApply_purpose());
        }
        io.setFApplytime(new Date());
        io.setFStatus(String.valueOf(ImageOrderStatusEnum.Ready.getValue()));

        imgOrderDao.updateByPrimaryKey(io);

        return io.getFId();
    }

    /**
     * Records an approver's decision on a Ready order; the target status must be Complete or
     * Reject. A watermark type counts only when approving. Any type other than None moves the
     * order to DataPreparing instead of Complete, and Encrypt also stores the validity window. The
     * row is saved before preparingData starts, and the background tasks started there later
     * update the same row.
     */
    @Override
    public String approveImageOrder(ImageOrderApprovalDTO dto) {
        // 获取当前用户信息
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        Assert.isTrue(userInfoService.isAdminOrApprove(user), "当前用户非管理员");

        ImgOrder io = imgOrderDao.selectByPrimaryKey(dto.getOrder_id());

        Assert.notNull(io, "未查询到标识为" + dto.getOrder_id() + "的影像订单");
        Assert.isTrue(io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Ready.getValue())), "当前影像订单非待审批状态");
        Assert.isTrue(dto.getStatus().equals(String.valueOf(ImageOrderStatusEnum.Complete.getValue()))
                || dto.getStatus().equals(String.valueOf(ImageOrderStatusEnum.Reject.getValue())), "审批后的订单状态只能是未通过|已完成");

        io.setFApproveDesc(dto.getApprove_desc());
        io.setFApproveOpinion(dto.getApprove_opinion());
        io.setFApproveUserid(user.getUserId());
        io.setFApproveUsername(user.getUserName());
        io.setFApprovaltime(new Date());
        io.setFStatus(dto.getStatus());

        // Rejections, and approvals without a watermark type, keep None. preparingData treats None
        // as plain packaging when per-order caching is on, and otherwise does nothing.
        WatermarkTypeEnum watermarkType = WatermarkTypeEnum.None;
        if(StringUtil.isNotEmpty(dto.getWatermark_type()) && dto.getStatus().equals(String.valueOf(ImageOrderStatusEnum.Complete.getValue()))){
            watermarkType = WatermarkTypeEnum.getByValue(Integer.valueOf(dto.getWatermark_type()));
            if(watermarkType != WatermarkTypeEnum.None){
                io.setFStatus(ImageOrderStatusEnum.DataPreparing.getValue() + "");
            }
            if(watermarkType == WatermarkTypeEnum.Encrypt){
                io.setEncryptStartTime(dto.getEncryptStartTime());
                io.setEncryptEndTime(dto.getEncryptEndTime());
            }
        }
        io.setWatermarkType(watermarkType.getValue());
        io.setFExtractionMode(dto.getExtraction_mode());
        imgOrderDao.updateByPrimaryKey(io);

        // 处理影像数据
        preparingData(io, watermarkType);

        return io.getFId();
    }

    /**
     * Retries preparation for an order in Fail status. Orders without a watermark return at once.
     * For watermark and encrypt orders, the whole <number>_watermark cache folder is deleted
     * first, so that packageImageData copies every package again instead of treating existing
     * folders as done. The status stays Fail here; only the background work changes it.
     */
    @Override
    public String rePreparingData(String orderId) {
        // 获取当前用户信息
        LoginUserInfoWithDep user = userInfoService.getUserInfo();
        Assert.isTrue(userInfoService.isAdminOrApprove(user), "当前用户非管理员");

        ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);

        Assert.notNull(io, "未查询到标识为" + orderId + "的影像订单");
        if(!io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Fail.getValue()))){
            throw new RuntimeException("当前订单状态非失败状态");
        }

        WatermarkTypeEnum watermarkType = WatermarkTypeEnum.getByValue(io.getWatermarkType());

        switch (watermarkType){
            case None:
                return io.getFId();
            case Watermark:
            case Encrypt:
                // 删除原本的文件
                String orderNumber = io.getFNumber() + orderCacheSuffix;
                Path cachePath = getImageDataCacheDir();
                Path packagePath = Paths.get(cachePath.toString(), orderNumber);
                if(packagePath.toFile().exists()){
                    FileUtil.deleteDir(packagePath.toAbsolutePath().toString());
                }
                break;
            default:
                break;
        }
        // 处理影像数据
        preparingData(io, watermarkType);

        return io.getFId();
    }

    /**
     * Soft-deletes orders by setting FIsdeleted to 1, in any status, provided each belongs to the
     * caller. The transaction rolls back every deletion in the call if one check fails.
     */
    @Override
    @Transactional
    public void delImageOrder(String ids) {
        Assert.hasLength(ids, "请选择影像订单");

        String[] idArr = ids.split(",");

        // 获取当前用户信息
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
     * Same soft delete, addressed by order number. An unknown number throws, and only the first
     * order returned for a number is checked and marked.
     */
    @Override
    public void delImageOrderByNumber(String numbers) {
        Assert.hasLength(numbers, "请选择影像订单");

        String[] numberArr = numbers.split(",");

        // 获取当前用户信息
        LoginUserInfoWithDep user = userInfoService.getUserInfo();

        for (int i = 0; i < numberArr.length; i++) {
            List<ImgOrder> ios = imgOrderDao.selectByNumber(numberArr[i]);
            if(ios == null || ios.size() == 0){
                throw new RuntimeException("未查询到编号为" + numberArr[i] + "的影像订单");
            }
            ImgOrder io = ios.get(0);
            Assert.isTrue(io.getFApplyUserid().equals(user.getUserId()), "标识为" + numberArr[i] + "的影像订单不属于当前用户");

            io.setFIsdeleted(1);
            imgOrderDao.updateByPrimaryKey(io);
        }
    }

    /**
     * Sends the data names of the order's images, joined by commas, as a text file named after the
     * order number through DownloadUtil. No ownership or status check is made, and ids the query
     * does not return are left out.
     */
    @Override
    public void downloadImageDataNameList(String orderId) {
        ImgOrder order = imgOrderDao.selectByPrimaryKey(orderId);
        Assert.notNull(order, "未查询到标识为" + orderId + "的影像订单");

        String[] imgArr = order.getFData().split(",");

        List<String> imgList = deleteDuplicate(imgArr);
        ImageQueryResult queryResult = imageQueryService.queryByDataIds(imgList, 0);
        List<String> dataNameList = new LinkedList<>();
        for (ImageResult img: queryResult.getData()) {
            dataNameList.add(img.getAttributes().get("F_DATANAME").toString());
        }

        DownloadUtil.downloadToFile(order.getFNumber() + ".txt", String.join(",", dataNameList));
    }

    @Override
    public List<FileDataDownloadCheckResultDTO> checkImageDataCanDownload(String orderId, List<String> dataIdArray) {
        ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);
        Assert.notNull(io, "未查询到标识为" + orderId + "的影像订单");
        // The stored status must be numeric for parseInt. The enum's description appears in the
        // refusal message when the order is not Complete.
        ImageOrderStatusEnum orderStatus = ImageOrderStatusEnum.getByValue(Integer.parseInt(io.getFStatus()));
        Assert.isTrue(ImageOrderStatusEnum.Complete.equals(orderStatus), "当前影像订单状态为【" + orderStatus.getDesc() + "】，不允许下载！");

        // The Complete check runs first, so an empty or null id list still fails for an unfinished
        // order and otherwise returns an empty list.
        if(dataIdArray == null || dataIdArray.size() == 0){
            return new ArrayList<>();
        }

        String[] imgArr = io.getFData().split(",");
        List<String> imgList = deleteDuplicate(imgArr);
        List<FileDataDownloadCheckResultDTO> result = new ArrayList<>();

        // Each requested id gets its own result. An exception while checking one id is caught into
        // that id's message, so the remaining ids are still checked.
        dataIdArray.forEach(dataId -> {
            FileDataDownloadCheckResultDTO checkResult = new FileDataDownloadCheckResultDTO();
            checkResult.setDataId(dataId);
            if(!imgList.contains(dataId)){
                checkResult.setCanDownload(false);
                checkResult.setMessage(String.format("订单【%s】不包含影像数据【%s】", io.getFNumber(), dataId));
            }
            else {
                try {
                    // Watermark and encrypt orders can only be served from the cache folder
                    // <number>_watermark/<data name>. An id passes when that folder's first entry
                    // is a folder with at least one child, which matches the layout
                    // packageImageData writes.
                    boolean isWatermark = io.getWatermarkType() == WatermarkTypeEnum.Watermark.getValue() || io.getWatermarkType() == WatermarkTypeEnum.Encrypt.getValue();
                    if (isWatermark){
                        // 水印文件必须打包在本地磁盘
                        DmFileData fileData = fileDataService.getFileData(dataId);
                        Path cachePath = getImageDataCacheDir();
                        Path cacheDataDir = Paths.get(cachePath.toString(), io.getFNumber() + orderCacheSuffix, fileData.getDataName());
                        File[] files = cacheDataDir.toFile().listFiles();
                        if (files != null && files.length > 0) {
                            File[] subFiles = files[0].listFiles();
                            if ( subFiles!= null && subFiles.length > 0) {
                                checkResult.setCanDownload(true);
                            }
                            else{
                                checkResult.setCanDownload(false);
                                checkResult.setMessage("未检测到数据文件，请联系管理员！");
                            }
                        }
                        else{
                            checkResult.setCanDownload(false);
                            checkResult.setMessage("未检测到数据文件，请联系管理员！");
                        }
                    }
                    else{
                        // With per-order caching on, original storage is checked first, and a
                        // check that throws counts as not downloadable. Only then is the
                        // <number>/<data name> cache folder inspected, in the same way as for
                        // watermark orders.
                        if(imageDataCacheByOrder()){
                            boolean canDownload = true;
                            try {
                                canDownload = fileDataService.fileDataUnitDownloadCheck(dataId, null);
                            }catch (Exception e){
                                canDownload = false;
                                log.error(e.getMessage(), e);
                            }
                            if(!canDownload){
                                // 原始文件必须打包在本地磁盘
                                DmFileData fileData = fileDataService.getFileData(dataId);
                                Path cachePath = getImageDataCacheDir();
                                Path cacheDataDir = Paths.get(cachePath.toString(), io.getFNumber(), fileData.getDataName());
                                File[] files = cacheDataDir.toFile().listFiles();
                                if (files != null && files.length > 0) {
                                    File[] subFiles = files[0].listFiles();
                                    if (subFiles != null && subFiles.length > 0) {
                                        canDownload = true;
                                    }
                                    else{
                                        canDownload = false;
                                        checkResult.setMessage("未检测到数据文件，请联系管理员！");
                                    }
                                }
                                else{
                                    canDownload = false;
                                    checkResult.setMessage("未检测到数据文件，请联系管理员！");
                                }
                            }
                            checkResult.setCanDownload(canDownload);
                        }
                        else {
                            // Without per-order caching, the answer comes from the
                            // original-storage check alone; an exception there is caught by the
                            // outer catch.
                            Boolean canDownload = fileDataService.fileDataUnitDownloadCheck(dataId, null);
                            checkResult.setCanDownload(canDownload);
                        }
                    }
                }
                catch (Exception e){
                    checkResult.setCanDownload(false);
                    checkResult.setMessage(e.getMessage());
                }
            }
            result.add(checkResult);
        });

        return result;
    }

    /**
     * Checks a single id and streams it into the current response, or throws with the check
     * message. The cache folder name passed on is the order number when per-order caching is on
     * and empty when it is off. For watermark or encrypt orders it is the number plus _watermark,
     * regardless of that setting.
     */
    @Override
    public void downloadImageData(String orderId, String dataId) {
        List<String> dataIdArray = new ArrayList<>();
        dataIdArray.add(dataId);
        List<FileDataDownloadCheckResultDTO> checkResults = checkImageDataCanDownload(orderId, dataIdArray);
        Path cachePath = getImageDataCacheDir();
        FileDataDownloadCheckResultDTO checkResult = checkResults.get(0);
        if(Boolean.TRUE.equals(checkResult.getCanDownload())){
            ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);

            boolean imageDataCacheByOrder = imageDataCacheByOrder();
            String orderNumber = imageDataCacheByOrder ? io.getFNumber() : "";
            if(io.getWatermarkType() == WatermarkTypeEnum.Watermark.getValue() || io.getWatermarkType() == WatermarkTypeEnum.Encrypt.getValue()) {
                orderNumber = io.getFNumber() + orderCacheSuffix;
            }
            downloadImageData(dataId, orderNumber, cachePath);
        }
        else{
            throw new RuntimeException(String.format("订单【%s】下载影像数据【%s】失败！%s", orderId, dataId, checkResult.getMessage()));
        }
    }

    /**
     * Issues a one-use token for each downloadable id. The token is a random UUID without hyphens,
     * 32 hex characters, mapped to the id and to the same cache folder name that downloadImageData
     * would use. Ids that fail the check get no permit, so the list holds permits only for passing
     * ids, in request order. Permits live only in the in-memory map and have no expiry in this
     * code.
     */
    @Override
    public List<String> createDownloadPermit(String orderId, List<String> dataIdArray) {
        List<String> permitList = new LinkedList<>();
        List<FileDataDownloadCheckResultDTO> checkResults = checkImageDataCanDownload(orderId, dataIdArray);

        for (FileDataDownloadCheckResultDTO checkResult: checkResults) {
            if(Boolean.TRUE.equals(checkResult.getCanDownload())){
                String permit = UUID.randomUUID().toString().replace("-", "");
                ImgOrder io = imgOrderDao.selectByPrimaryKey(orderId);

                boolean imageDataCacheByOrder = imageDataCacheByOrder();
                String orderNumber = imageDataCacheByOrder ? io.getFNumber() : "";
                if(io.getWatermarkType() == WatermarkTypeEnum.Watermark.getValue() || io.getWatermarkType() == WatermarkTypeEnum.Encrypt.getValue()) {
                    orderNumber = io.getFNumber() + orderCacheSuffix;
                }
                Map<String, String> dataIdOrderMap = new HashMap<>(0);
                dataIdOrderMap.put(checkResult.getDataId(), orderNumber);
                downloadPermitMap.put(permit, dataIdOrderMap);
                permitList.add(permit);
            }
        }

        return permitList;
    }

    @Override
    public void downloadImageDataByPermit(String permit) {
        // Serves the single id stored under the permit and then removes the permit. Unknown
        // permits throw.
        if(downloadPermitMap.containsKey(permit)){
            Path cachePath = getImageDataCacheDir();
            Map<String, String> dataIdOrderMap = downloadPermitMap.get(permit);
            Iterator<String> iterator = dataIdOrderMap.keySet().iterator();
            if(iterator.hasNext()){
                String dataId = iterator.next();
                downloadImageData(dataId, dataIdOrderMap.get(dataId), cachePath);
                ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
                // A HEAD request receives only headers from downloadFile and leaves the permit in
                // place, so a client can probe and then GET once. If the download throws, the
                // removal is never reached and the permit stays valid.
                if("HEAD".equalsIgnoreCase(servletRequestAttributes.getRequest().getMethod())){
                    log.error("HEAD类型的请求不消耗许可");
                    return;
                }
                downloadPermitMap.remove(permit);
                log.error(String.format("许可[%s]已使用完毕，对应数据%s，请求类型%s！", permit, dataId, servletRequestAttributes.getRequest().getMethod()));
            }
        }
        else {
            throw new RuntimeException("无效的许可！");
        }
    }

    /**
     * Resolves where one data package is served from and writes it to the response. A package
     * found in the recycle bin is replaced by a zip containing only an empty folder named after
     * the package. Otherwise the package is served from original storage when allowed, and from
     * the local cache in all other cases.
     */
    private void downloadImageData(String dataId, String orderNumber, Path cachePath){
        ImgRecycle imgRecycle = imageRecycleService.queryByDataId(dataId);

        DmFileData fileData = fileDataService.getFileData(dataId);
        if (fileData == null) {
            throw new RuntimeException("未查询到标识为" + dataId + "的影像数据包");
        }
        if(imgRecycle != null){
            // 回收站数据，只下载空目录的压缩包
            String zipName = fileData.getDataName();
            // The empty folder and the zip are created in a fresh UUID directory under the output
            // path. The finally block removes that directory whether or not writing to the
            // response succeeded.
            String tempDir = Paths.get(OutputPathConfig.getOutputPath().toString(), UUID.randomUUID().toString()).toString();
            String srcDir = Paths.get(tempDir, zipName).toString();
            File emptyDir = new File(srcDir);
            emptyDir.mkdirs();

            List<File> srcFiles = new ArrayList<>();
            srcFiles.add(emptyDir);

            String zipFilePath = Paths.get(tempDir, zipName +".zip").toString();
            File zipFile = new File(zipFilePath);
            ZipAndRarUtil.onlyZipSrcFileList(srcFiles, zipFile, srcDir);

            try {
                downloadFile(zipFilePath);
            } finally {
                FileUtil.deleteDir(tempDir);
            }
        } else {
            // A folder name ending in _watermark means the files must come from the watermarked
            // cache, so the original files are never tried for such orders.
            boolean downloadFromCache = orderNumber.endsWith(orderCacheSuffix);
            if(!downloadFromCache){
                boolean canDownloadFromOriginal = false;
                try {
                    canDownloadFromOriginal = fileDataService.fileDataUnitDownloadCheck(dataId, null);
                }
                catch (Exception e){
                    log.error(e.getMessage(), e);
                }
                if(canDownloadFromOriginal){
                    // 原始数据
                    fileDataService.downloadFileDataUnit(dataId, null);
                    return;
                }
            }

            // 本地数据
            Path cacheDataDir = Paths.get(cachePath.toString(), dataId + "");
            // Without a folder name the cache path is <cache>/<data id>. With one it is
            // <cache>/<folder>/<data name>, the layout that packageImageData creates.
            if (StringUtil.isNotEmpty(orderNumber)) {
                cacheDataDir = Paths.get(cachePath.toString(), orderNumber, fileData.getDataName());
            }

            String downloadPath = "";

            if (cacheDataDir.toFile().exists()) {
                File[] files = cacheDataDir.toFile().listFiles();
                // With no folder name, the first entry found in <cache>/<data id> is what gets
                // served.
                if (StringUtil.isEmptyOrWhiteSpace(orderNumber) && files != null && files.length > 0) {
                    downloadPath = files[0].getAbsolutePath();
                }
                if (StringUtil.isNotEmpty(orderNumber) && files != null && files.length > 0) {

                    // Inside <folder>/<data name>, the subfolder named after the data id is
                    // chosen, falling back to the first entry if none matches. A single child is
                    // served directly, and several children mean the subfolder itself is served.
                    // An empty subfolder leaves downloadPath empty and ends in the exception
                    // below.
                    int index = 0;
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().equals(dataId + "")) {
                            index = i;
                            break;
                        }
                    }

                    File[] subFiles = files[index].listFiles();
                    if (subFiles != null && subFiles.length == 1) {
                        downloadPath = subFiles[0].getAbsolutePath();
                    }
                    if (subFiles != null && subFiles.length > 1) {
                        downloadPath = files[index].getAbsolutePath();
                    }
                }
            }

            if (StringUtil.isNotEmpty(downloadPath)) {
                // The chosen path is wrapped in a DirectoryFileStorage only to inspect it. A
                // folder holding exactly one plain file is sent as that file, any other folder is
                // zipped on the fly as <data name>.zip, and a plain file is sent as is.
                IFileStorage fileStorage = new DirectoryFileStorage(downloadPath, "", "");
                IFileset fileset = fileStorage.getFile(downloadPath);
                if (fileset.getIsDirectory()) {
                    List<IFileset> subFiles = fileset.listFiles();
                    if (subFiles != null && subFiles.size() == 1 && !subFiles.get(0).getIsDirectory()) {
                        downloadFile(subFiles.get(0).getFullPath());
                    } else {
                        zipDir(fileset, fileData.getDataName() + ".zip");
                    }
                } else {
                    downloadFile(downloadPath);
                }
            } else {
                throw new RuntimeException("未检测到数据文件，请联系管理员！");
            }
        }
    }

    /**
     * 从原始数据到本地磁盘打包
     * @param dataId
     * @param orderNumber
     * @param cachePath
     * @return
     */
    private boolean packageImageData(String dataId, String orderNumber, Path cachePath){
        // Copies one package from its storage node into the cache and reports whether the package
        // is available there. packagingImageData holds dataId+orderNumber keys for copies in
        // progress. A request for a key already in progress returns true at once without waiting,
        // so true means done or underway, not necessarily finished.
        if(packagingImageData.contains(dataId + orderNumber)){
            return true;
        }

        Path packagePath = Paths.get(cachePath.toString(), dataId + "");
        // For an order, the target is <cache>/<order>/<data name>/<data id>, and the order folder
        // is created first. Without an order it is <cache>/<data id>. A package unknown to
        // fileDataService yields false.
        if (StringUtil.isNotEmpty(orderNumber)) {
            packagePath = Paths.get(cachePath.toString(), orderNumber);
            if(!packagePath.toFile().exists()){
                packagePath.toFile().mkdirs();
            }
            DmFileData fileData =  fileDataService.getFileData(dataId);
            if (fileData == null) {
                return false;
            }
            packagePath = Paths.get(cachePath.toString(), orderNumber, fileData.getDataName(), dataId + "");
        }
        File dataIdDir = packagePath.toFile();

        // An existing target folder counts as already packaged and its content is not checked,
        // which is why rePreparingData deletes the folder before retrying.
        if (dataIdDir.exists()) {
            return true;
        }

        // add on the concurrent set is atomic, so when two threads both pass the earlier contains
        // check, only one proceeds to copy and the other returns true.
        if(!packagingImageData.add(dataId + orderNumber)){
            return true;
        }

        try {
            // A package whose original cannot be downloaded is reported as failed before any
            // target folder is created.
            if(!fileDataService.fileDataUnitDownloadCheck(dataId, null)){
                return false;
            }
            dataIdDir.mkdirs();
            DmFileData fileData = fileDataService.getFileData(dataId);
            if(fileData == null){
                throw new RuntimeException("未查询到标识为" + dataId + "的影像数据包");
            }

            IFileStorage fileStorage = fileStorageService.openFileStorage(fileData.getServerId());
            if (fileStorage == null) {
                throw new RuntimeException("未找到对应存储节点！");
            }
            IFileStorage targetFileStorage = new DirectoryFileStorage(packagePath.toString(), null, null);

            copyFileData(fileData, fileStorage, targetFileStorage);

            return true;
        }
        catch (Exception e){
            // On any failure the partly copied folder is removed, so a later call does not mistake
            // it for a finished package.
            log.error(dataId + "打包失败!" + e.getMessage(), e);
            if(dataIdDir.exists()){
                FileUtil.deleteDir(dataIdDir.getAbsolutePath());
            }
            return false;
        }
        finally {
            // The in-progress key is released on every exit path. A target folder that ended up
            // empty is deleted for the same reason as in the catch block.
            packagingImageData.remove(dataId + orderNumber);
            if(dataIdDir.exists()) {
                String[] files = dataIdDir.list();
                if(files == null || files.length == 0){
                    FileUtil.deleteDir(dataIdDir.getAbsolutePath());
                }
            }
        }
    }

    protected void copyFileData(DmFileData fileData, IFileStorage fileStorage, IFileStorage targetFileStorage){
        // Replays the package's catalog, a JSON array of FileDataUnit entries, against the source
        // storage. Each location is resolved under the storage URL, made relative to the package
        // main path, and recreated under the target storage. For example, location main/a/b.tif
        // with main path main/ becomes a/b.tif. Catalog entries missing from storage are only
        // logged, so a partial copy still counts as success for packageImageData.
        String url = fileStorage.getStorageUrl();
        List<FileDataUnit> fileList = JSONArray.parseArray(fileData.getCatalogFiles(), FileDataUnit.class);

        for (FileDataUnit fileDataUnit : fileList) {
            String filePath = fileStorage.combinePaths(url, new String[] {fileDataUnit.getFileLocation()});
            if (fileStorage.fileExist(filePath)) {
                IFileset srcFileset = fileStorage.getFile(filePath);

                // 相对数据主路径的文件位置
                String fileLocation = fileDataUnit.getFileLocation();

                if(fileLocation.startsWith(fileData.getMainPath())){
                    fileLocation = fileLocation.substring(fileData.getMainPath().length());
                }

                String targetPath = targetFileStorage.combinePaths(targetFileStorage.getStorageUrl(), new String[]{fileLocation});
                if (srcFileset.getIsDirectory()) {
                    //创建目录
                    targetFileStorage.createDirectory(targetPath ,"");
                    // Folders are always created, but their contents are copied only when the
                    // catalog marks the entry FolderWithChildren.
                    if (fileDataUnit.getCatalogFileType() == CatalogFileTypeEnum.FolderWithChildren) {
                        copyDirectory(srcFileset, targetPath, targetFileStorage);
                    }
                } else {
                    //执行复制
                    targetFileStorage.upload(srcFileset.openFileStream(), targetPath, true);
                }
            } else {
                //文件不存在时只记录日志
                log.error(String.format("文件[%s]不存在。", filePath));
            }
        }
    }

    protected void copyDirectory(IFileset srcFileset, String targetPath, IFileStorage targetFileStorage) {
        // Depth-first copy of a source folder's tree into targetPath. Each subfolder is created by
        // name before the method recurses into it, and each file is uploaded under its own name.
        List<IFileset> files = srcFileset.listFiles();
        for (IFileset file : files) {
            if (file.getIsDirectory()) {
                //创建目录
                targetFileStorage.createDirectory(targetPath, file.getName());
                String subTargetPath = targetFileStorage.combinePaths(targetPath, new String[]{file.getName()});
                //使用递归
                copyDirectory(file, subTargetPath, targetFileStorage);
            } else {
                //执行复制
                targetFileStorage.upload(file.openFileStream(), targetFileStorage.combinePaths(targetPath, new String[]{file.getName()}), true);
            }
        }
    }

    /**
     * 数据准备
     * @param io
     * @param watermarkType
     */
    private void preparingData(ImgOrder io, WatermarkTypeEnum watermarkType){
        // Starts background work after an approval or a retry and returns without waiting. With
        // per-order caching on and the order Complete, which in this class happens only for
        // approvals without a watermark type, each id is copied into <cache>/<number> in its own
        // pool task, and the order status is not touched afterwards.
        boolean imageDataCacheByOrder = imageDataCacheByOrder();
        // 影像原始数据打包
        if(imageDataCacheByOrder
                && io.getFStatus().equals(String.valueOf(ImageOrderStatusEnum.Complete.getValue()))
                && StringUtil.isNotEmpty(io.getFData())){
            String orderNumber = io.getFNumber();
            Path cachePath = getImageDataCacheDir();

            // If the cache directory still does not exist after getImageDataCacheDir tried to
            // create it, nothing is scheduled and the order keeps its current status.
            if(cachePath.toFile().exists()){
                String[] imgArr = io.getFData().split(",");
                List<String> imgList = deleteDuplicate(imgArr);
                for (String dataId : imgList) {
                    threadPoolTaskExecutorData.execute(() -> {
                        packageImageData(dataId, orderNumber, cachePath);
                    });
                }
            }
            return;
        }

        // Watermark and encrypt orders are copied into <cache>/<number>_watermark. count tracks
        // finished packaging tasks and successCount the successful ones. A task that throws an
        // Exception still increments count, so the monitor below can proceed.
        if(watermarkType != WatermarkTypeEnum.None){
            // 影像加水印或加密了
            String orderNumber = io.getFNumber() + orderCacheSuffix;
            final WatermarkTypeEnum watermarkTypeFinal = watermarkType;
            Path cachePath = getImageDataCacheDir();
            AtomicInteger count = new AtomicInteger();
            AtomicInteger successCount = new AtomicInteger();
            if(cachePath.toFile().exists()){
                String[] imgArr = io.getFData().split(",");
                List<String> imgList = deleteDuplicate(imgArr);
                for (String dataId : imgList) {
                    threadPoolTaskExecutorData.execute(() -> {
                        try {
                            boolean packageSuccess = packageImageData(dataId, orderNumber, cachePath);
                            if(packageSuccess){
                                successCount.getAndIncrement();
                            }
                        }catch (Exception e){
                            log.error("打包失败", e);
                        }
                        count.getAndIncrement();
                    });
                }
                // This monitor task polls once a second until every packaging task has finished.
                // If there are fewer successes than ids, the order is marked Fail with a message
                // such as 5 packages, 3 succeeded. Otherwise a watermark or encrypt task is
                // created with the external service.
                threadPoolTaskExecutorData.execute(() -> {
                    while (count.get() < imgList.size()){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            log.error("等待打包的线程异常", e);
                        }
                    }
                    if(successCount.get() < imgList.size()){
                        io.setFStatus(String.valueOf(ImageOrderStatusEnum.Fail.getValue()));
                        io.setWatermarkMassage(String.format("数据打包失败！共%d份数据，打包成功%d份数据", count.get(), successCount.get()));
                        imgOrderDao.updateByPrimaryKey(io);
                    }
                    else{
                        String taskId = "";
                        String msg = "";
                        // The service URL, agent id and path prefix come from configuration and
                        // default to empty strings.
                        String watermarkUrl = EnvironmentConfig.getProperty("project.watermark-url", "");
                        String agentId = EnvironmentConfig.getProperty("project.watermark-agentId", "");
                        String pathReplaceStr = EnvironmentConfig.getProperty("project.watermark-path-replace", "");

                        // 调用接口处理水印
                        String inPath = Paths.get(cachePath.toString(), orderNumber).toAbsolutePath().toString();
                        inPath = inPath.replace(cachePath.toAbsolutePath().toString(), pathReplaceStr);
                        inPath = inPath.replace("\\", "/");
                        switch (watermarkTypeFinal){
                            case Watermark:
                                try {
                                    EmbedTaskCreateParams watermarkParams = new EmbedTaskCreateParams();
                                    watermarkParams.setUserInfor(io.getFApplyUsername());
                                    watermarkParams.setCode(io.getFNumber());
                                    watermarkParams.setDistributor(io.getFApplyUsername());
                                    watermarkParams.setDistributionOperator(io.getFApproveUsername());
                                    watermarkParams.setInPath(inPath);
                                    watermarkParams.setAgentId(agentId);

                                    taskId = WatermarkUtil.addEmbedTask(watermarkUrl, watermarkParams);
                                }
                                catch (Exception e){
                                    msg = "创建水印任务异常：" + e.getMessage();
                                    log.error(msg, e);
                                }
                                break;
                            case Encrypt:
                                try{
                                    EncryptTaskCreateParams encryptParams = new EncryptTaskCreateParams();
                                    encryptParams.setUserInfor(io.getFApplyUsername());
                                    encryptParams.setCode(io.getFNumber());

                                    // Encrypt tasks always receive the start time. An end time is
                                    // sent only when one is set, together with a flag that clears
                                    // the no-deadline option.
                                    encryptParams.setBeginTime(io.getEncryptStartTime());
                                    if(StringUtil.isNotEmpty(io.getEncryptEndTime())){
                                        encryptParams.setEndTime(io.getEncryptEndTime());
                                        encryptParams.setIsEndTimeNoDeadline(false);
                                    }

                                    encryptParams.setInPath(inPath);
                                    encryptParams.setAgentId(agentId);

                                    taskId = WatermarkUtil.addEncryptTask(watermarkUrl, encryptParams);
                                }
                                catch (Exception e){
                                    msg = "创建加密任务异常：" + e.getMessage();
                                    log.error(msg, e);
                                }
                                break;
                            default:
                                break;
                        }
                        // An empty task id means task creation failed, and the message caught
                        // above is saved as the reason.
                        if(StringUtil.isEmptyOrWhiteSpace(taskId)){
                            io.setFStatus(String.valueOf(ImageOrderStatusEnum.Fail.getValue()));
                            io.setWatermarkMassage(msg);
                            imgOrderDao.updateByPrimaryKey(io);
                        }
                        else{
                            // The task is polled once a second until the service reports success
                            // or fail, compared case-insensitively; any other status keeps
                            // polling. Success sets Complete and stores the task id in the message
                            // field. Fail, or an exception while polling, sets Fail with the task
                            // id and the reason.
                            boolean finished = false;
                            while (!finished){
                                try {
                                    Thread.sleep(1000);

                                    WatermarkTask task = WatermarkUtil.getWatermarkTask(watermarkUrl, taskId);
                                    if("success".equalsIgnoreCase(task.getStatus())){
                                        io.setFStatus(String.valueOf(ImageOrderStatusEnum.Complete.getValue()));
                                        io.setWatermarkMassage(taskId);
                                        imgOrderDao.updateByPrimaryKey(io);
                                        finished = true;
                                    }
                                    else if("fail".equalsIgnoreCase(task.getStatus())){
                                        io.setFStatus(String.valueOf(ImageOrderStatusEnum.Fail.getValue()));
                                        io.setWatermarkMassage(taskId + ";水印任务失败：" + task.getDataResult());
                                        imgOrderDao.updateByPrimaryKey(io);
                                        finished = true;
                                    }
                                }
                                catch (Exception e){
                                    io.setFStatus(String.valueOf(ImageOrderStatusEnum.Fail.getValue()));
                                    io.setWatermarkMassage(taskId + ";获取水印任务详情异常：" + e.getMessage());
                                    imgOrderDao.updateByPrimaryKey(io);
                                    finished = true;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取影像数据缓存目录
     * @return Path
     */
    private Path getImageDataCacheDir(){
        // The cache root comes from project.image-data-cache-path, defaulting to imageDataCache,
        // which as a relative path resolves against the process working directory. The folder is
        // created on demand on each call, and a creation error is only logged, so callers check
        // existence themselves.
        Path cachePath = Paths.get(EnvironmentConfig.getProperty("project.image-data-cache-path", "imageDataCache"));
        try {
            File file = cachePath.toFile();
            if(!file.exists()){
                file.mkdirs();
            }
        }catch (Exception e){
            log.error("影像数据下载缓存目录创建失败", e);
        }
        return cachePath;
    }

    /**
     * 是否按订单缓存影像数据
     * @return
     */
    private boolean imageDataCacheByOrder(){
        // Per-order caching is off unless project.image-data-cache-by-order parses as true,
        // ignoring case.
        return Boolean.parseBoolean(EnvironmentConfig.getProperty("project.image-data-cache-by-order", "false"));
    }

    /**
     * 下载
     * @param filePath
     */
    public void downloadFile(String filePath) {
        // Streams a local file into the response of the current request, which it reads through
        // RequestContextHolder, so it must run on a request thread. A missing file fails
        // Assert.state with the path in the message.
        File file = new File(filePath);
        Assert.state(file.exists(), "路径有误 : " + filePath);

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = servletRequestAttributes.getRequest();
        HttpServletResponse response = servletRequestAttributes.getResponse();

        OutputStream out = null;
        BufferedInputStream buff = null;
        InputStream is = null;
        String fileName = file.getName();
        try {
            long contentLength = file.length();
            is = new FileInputStream(file);

            // resetBuffer discards any buffered body content but keeps headers and status.
            response.resetBuffer();
            //解决中文乱码
            String userAgent = StringUtils.defaultString(request.getHeader("User-Agent"));
            String[] IE_BROWSERS = {"MSIE", "Trident", "Edge"};
            // User agents containing MSIE, Trident or Edge get the file name URL-encoded as UTF-8.
            // Other clients get the UTF-8 bytes re-read as ISO-8859-1, so the header carries the
            // raw UTF-8 bytes of names such as Chinese file names.
            if (Arrays.stream(IE_BROWSERS).anyMatch(userAgent::contains)) {
                fileName = URLEncoder.encode(fileName, "UTF-8");
            }
            else{
                fileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1" );
            }
            response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"", fileName));
            response.setHeader("Access-Control-Expose-Headers", "Content-disposition");
            response.setHeader("Accept-Ranges", "none");
            // Content-Length is the file size read before streaming, and Accept-Ranges none tells
            // clients that partial requests are not offered.
            response.setHeader("Content-Length", String.valueOf(contentLength));
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");

            // A HEAD request ends after the headers, so the client learns name and size without
            // the body; downloadImageDataByPermit relies on this to leave the permit unused.
            if ("HEAD".equalsIgnoreCase(request.getMethod())) {
                return;
            }

            out = response.getOutputStream();
            buff = new BufferedInputStream(is);
            byte[] b = new byte[2048];
            long l = 0;
            // Copies in 2048-byte chunks until the number of bytes written reaches the announced
            // length.
            while (l < contentLength) {
                int j = buff.read(b, 0, 2048);
                l += j;
                out.write(b, 0, j);
            }
        } catch (Exception e) {
            // Any I/O failure is rethrown unchecked. In either case the finally block closes the
            // streams through ObjectCloseUtil.
            throw new RuntimeException(e);
        } finally {
            ObjectCloseUtil.close(out, is, buff);
        }
    }

    /**
     * Zips a storage folder directly into the response. A failure while opening the response or
     * compressing is wrapped with a message and rethrown.
     */
    private void zipDir(IFileset dirFileset, String zipFileName) {
        byte[] buf = new byte[1024];
        InputStream in = null;
        ZipOutputStream out = null;
        try {
            out = getOutputStream(zipFileName);
            compress(dirFileset, out, null);
        } catch (Exception e) {
            throw new RuntimeException("文件压缩失败：" + e.getMessage(), e);
        } finally {
            ObjectCloseUtil.close(in, out);
        }
    }

    /**
     * Sets the same download headers as downloadFile, except Content-Length, because the zip size
     * is unknown until compression ends. Entry names are encoded in GBK through the
     * ZipOutputStream charset constructor.
     */
    private ZipOutputStream getOutputStream(String zipFileName) {
        ZipOutputStream out = null;
        try {
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            HttpServletRequest request = servletRequestAttributes.getRequest();
            HttpServletResponse response = servletRequestAttributes.getResponse();
            response.resetBuffer();

            //解决中文乱码
            String userAgent = StringUtils.defaultString(request.getHeader("User-Agent"));
            String[] IE_BROWSERS = {"MSIE", "Trident", "Edge"};
            if (Arrays.stream(IE_BROWSERS).anyMatch(userAgent::contains)) {
                zipFileName = URLEncoder.encode(zipFileName, "UTF-8");
            }
            else{
                zipFileName = new String(zipFileName.getBytes("UTF-8"), "ISO-8859-1" );
            }
            response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"", zipFileName));
            response.setHeader("Access-Control-Expose-Headers", "Content-disposition");
            response.setHeader("Accept-Ranges", "none");
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");

            out = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()), Charset.forName("GBK"));
        } catch (Exception e) {
            throw new RuntimeException("文件读取失败：" + e.getMessage(), e);
        }
        return out;
    }

    /**
     * Recursively writes a storage folder into the zip. At the top level name is null, so children
     * are entered under their own names and the zip holds the folder's contents rather than the
     * folder. For example, a folder pkg with a.tif and sub/b.xml yields entries a.tif and
     * sub/b.xml.
     */
    private static void compress(IFileset sourceFile, ZipOutputStream zos, String name) throws Exception {
        byte[] buf = new byte[2048];
        if (!sourceFile.getIsDirectory()) {
            // 压缩单个文件
            zos.putNextEntry(new ZipEntry(name));
            InputStream in = sourceFile.openFileStream();
            try {
                int len;
                // Each file is copied with 2048-byte reads, and its entry is closed before its
                // stream, so the next putNextEntry starts a fresh entry.
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
            } finally {
                in.close();
            }
        } else {
            List<IFileset> listFiles = sourceFile.listFiles();
            // An empty folder becomes a single entry ending in a slash, which is how the zip
            // format marks a directory. This keeps empty folders in the archive.
            if (listFiles == null || listFiles.size() == 0) {
                // 空文件夹的处理
                final String entryName  = name == null ? sourceFile.getName() + "/" : name + "/";
                zos.putNextEntry(new ZipEntry(entryName));
                zos.closeEntry();
            } else {
                for (IFileset file : listFiles) {
                    final String entryName = name == null ? file.getName() : name + "/" + file.getName();
                    compress(file, zos, entryName);
                }
            }
        }
    }
}
