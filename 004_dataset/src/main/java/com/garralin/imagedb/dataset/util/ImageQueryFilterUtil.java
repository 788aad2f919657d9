/*
 * Builds a SQL WHERE fragment for image dataset queries and lists the columns to return for each
 * dataset type. getImageQueryCondition adds one condition per supplied filter. Items of a list
 * filter are joined with or and wrapped in outer parentheses only when there are several; all
 * conditions are then joined with and. Time ranges come from ImageDateUtil.convertTimeFilters, and
 * string literals pass through escapeSql.
 */
package com.garralin.imagedb.dataset.util;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.query.ImageQueryFilterDTO;
import com.garralin.imagedb.dataset.dto.query.SatelliteFilterDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 影像集查询时附加查询条件翻译工具类
 */
public class ImageQueryFilterUtil {

    /**
     * 获取影像查询时的附加条件转sql过滤条件
     *
     * @param filterDTO 影像查询时的附加条件
     * @return sql过滤条件 筛选条件
     */
    public static String getImageQueryCondition(ImageQueryFilterDTO filterDTO){
        // The category condition always comes first and the f_image_type condition always comes
        // last.
        List<String> conditions = new ArrayList<>();
        //仅筛选 category = 1 的数据
        conditions.add("category" + " = 1");

        //时相筛选
        if(filterDTO.getProductTimeArray() != null && filterDTO.getProductTimeArray().size() > 0){
            // Two ranges give "((f_product_time between ...) or (f_product_time between ...))". A
            // single range already has its own parentheses, so it isn't wrapped again.
            List<String> timeFilters = ImageDateUtil.convertTimeFilters(filterDTO.getProductTimeArray(), "f_product_time");
            String timeFilter = String.join(" or ", timeFilters);
            if(timeFilters.size() == 1){
                conditions.add(timeFilter);
            }else{
                conditions.add("(" + timeFilter + ")");
            }
        }

        //入库时间 筛选
        if(filterDTO.getImportTimeArray() != null && filterDTO.getImportTimeArray().size() > 0){
            // Same shape as the product-time filter, applied to f_import_time.
            List<String> timeFilters = ImageDateUtil.convertTimeFilters(filterDTO.getImportTimeArray(), "f_import_time");
            String timeFilter = String.join(" or ", timeFilters);
            if(timeFilters.size() == 1){
                conditions.add(timeFilter);
            }else{
                conditions.add("(" + timeFilter + ")");
            }
        }

        //云量筛选
        if(filterDTO.getMinCloudPercent() != null && filterDTO.getMaxCloudPercent() != null){
            // Both bounds are inclusive, and rows with no cloud value also pass: min 0 and max 20
            // give "((f_cloud >= 0 and f_cloud <= 20) or f_cloud is null)". If either bound is
            // null, no cloud condition is added.
            conditions.add(String.format("((%s >= %s and %s <= %s) or %s is null)","f_cloud",filterDTO.getMinCloudPercent(),"f_cloud",filterDTO.getMaxCloudPercent(),"f_cloud"));
        }

        //卫星和传感器 筛选
        if(filterDTO.getSatelliteArray() != null && filterDTO.getSatelliteArray().size() > 0){
            List<String> satelliteFilters = new ArrayList<>();
            for (SatelliteFilterDTO satellite : filterDTO.getSatelliteArray()) {
                // A satellite with no sensors matches any sensor. Otherwise each sensor adds its
                // own item, so satellite X with sensors P and M gives two items joined by or.
                if(satellite.getSensorArray() == null || satellite.getSensorArray().size() == 0){
                    String item = String.format("(%s = '%s')","f_satellite",escapeSql(satellite.getName()));
                    satelliteFilters.add(item);
                }else {
                    for (String sensor : satellite.getSensorArray()) {
                        // The %% in the pattern becomes a literal %, which makes the sensor a
                        // prefix match: 'P%' matches any f_sensor that starts with P.
                        String item = String.format("(%s = '%s' and %s like '%s%%')","f_satellite",escapeSql(satellite.getName()),"f_sensor",escapeSql(sensor));
                        satelliteFilters.add(item);
                    }
                }
            }
            String satelliteFilter = String.join(" or ", satelliteFilters);
            if(satelliteFilters.size() == 1){
                conditions.add(satelliteFilter);
            }else{
                conditions.add("(" + satelliteFilter + ")");
            }
        }else {
            // Without a satellite filter, original and processed datasets are rejected with a
            // RuntimeException; other types continue with no satellite condition.
            if(filterDTO.getImageType() == ImageDatasetTypeEnum.OriginalImageDataset.getValue()) {
                throw new  RuntimeException("请至少选择一个传感器！");
            }else if(filterDTO.getImageType() == ImageDatasetTypeEnum.ProcessedImageDataset.getValue()) {
                throw new  RuntimeException("请至少选择一个影像分类！");
            }//其他数据集类型不判断是否需要传感器
        }

        //影像分类 筛选（仅影像集类型为21时）
        if(filterDTO.getClassifyArray() != null && filterDTO.getClassifyArray().size() > 0 && filterDTO.getImageType() == ImageDatasetTypeEnum.ProcessedImageDataset.getValue()) {
            // Classify values are matched against the f_satellite column and apply only to
            // processed datasets; for other types the array is ignored.
            List<String> classifyFilters = ListUtil.convertAll(filterDTO.getClassifyArray(),f -> String.format("%s = '%s'","f_satellite",escapeSql(f)));
            String classifyFilter = String.join(" or ", classifyFilters);
            if(filterDTO.getClassifyArray().size() == 1){
                conditions.add(classifyFilter);
            }else{
                conditions.add("(" + classifyFilter + ")");
            }
        }


        if(conditions.size() == 0){
            return "";
        }else {
            conditions.add(String.format("%s = %d", "f_image_type", filterDTO.getImageType()));
        }

        return String.join(" and ", conditions);
    }

    /**
     * 转义sql字符串字面量中的单引号
     *
     * @param value 原始值
     * @return 转义后的值，为null时返回null
     */
    private static String escapeSql(Object value){
        // Null is passed through, and String.format then writes the text null inside the quotes.
        if(value == null){
            return null;
        }
        // Doubling each single quote keeps the value inside its literal: a'b becomes a''b.
        return value.toString().replace("'", "''");
    }

    /**
     * 获取影像查询时的返回字段
     * @param imageType 影像类型
     * @return 返回字段
     */
    public static List<ReturnField> getReturnFields(ImageDatasetTypeEnum imageType){
        List<ReturnField> list = new ArrayList<>();

        // Processed datasets return name, time and size; every other type gets satellite, sensor,
        // acquisition time, cloud, size and name.
        if(imageType == ImageDatasetTypeEnum.ProcessedImageDataset){
            list.add(new ReturnField("F_DATANAME", "数据名称"));
            list.add(new ReturnField("f_time","时相"));
            list.add(new ReturnField("F_DATASIZE_CONVERT", "数据大小"));
        }else{
            list.add(new ReturnField("f_satellite", "卫星名称"));
            list.add(new ReturnField("f_sensor", "传感器"));
            list.add(new ReturnField("f_product_time", "影像采集时间"));
            list.add(new ReturnField("f_cloud","云量"));
            list.add(new ReturnField("F_DATASIZE_CONVERT", "数据大小"));
            list.add(new ReturnField("F_DATANAME", "数据名称"));
        }
        // Resolution is added last for every type.
        list.add(new ReturnField("f_resolution","分辨率"));
        return list;
    }
}
