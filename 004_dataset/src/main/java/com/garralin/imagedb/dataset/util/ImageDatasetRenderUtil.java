/*
 * Builds vector-tile render style JSON for a data service. createStyleJson fetches the default
 * style for the geometry type and, for polygons, turns off fill and may rekey zoom levels. The two
 * public string builders then replace the first layer's filter, one keeping features with fflag=0
 * and the other with category=1.
 */
package com.garralin.imagedb.dataset.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geosrv.vtile.VTileServiceStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageDatasetRenderUtil {
    private static final Logger log = LoggerFactory.getLogger(ImageDatasetRenderUtil.class);

    /**
     * 获取数据集矢量切片渲染JSON
     */
    public static String getImageDatasetVTileRender(String dataServiceName, Integer featureType, ISpatialReferenceSystem sp) {
        //1.默认样式
        JSONObject styleJson = createStyleJson(dataServiceName, featureType, sp);

        //2.修改fflag筛选条件
        JSONObject layerJson = styleJson.getJSONArray("layers").getJSONObject(0);
        // Only layers[0] gets the new filter; any other layers keep their default filter.
        layerJson.remove("filter");
        layerJson.put("filter", "fflag=0");

        return styleJson.toJSONString();
    }

    /**
     * 获取快照切片渲染JSON
     */
    public static String getSnapshotVTileRender(String dataServiceName, Integer featureType, ISpatialReferenceSystem sp) {
        //1.默认样式
        JSONObject styleJson = createStyleJson(dataServiceName, featureType, sp);

        //2.修改category筛选条件
        JSONObject layerJson = styleJson.getJSONArray("layers").getJSONObject(0);
        // Same first-layer replacement as the dataset render, with category=1 as the condition.
        layerJson.remove("filter");
        layerJson.put("filter", "category=1");

        return styleJson.toJSONString();
    }

    /**
     * 获取默认符号渲染JSON
     */
    public static JSONObject createStyleJson(String dataServiceName, Integer featureType, ISpatialReferenceSystem sp) {
        //1.默认样式
        String type = "";
        // Values 0, 1 and 2 select the point, line and polygon style names; any other value throws
        // before a style is fetched.
        switch (featureType) {
            case 0:
                type = "point-mark";
                break;
            case 1:
                type = "line";
                break;
            case 2:
                type = "polygon";
                break;
            default:
                throw new RuntimeException("不支持的几何类型：" + featureType);
        }
        JSONObject styleJson = VTileServiceStyle.getRenderStyle(dataServiceName, type);
        if (featureType.intValue() == FeatureType.Polygon.getValue()) {
            //强制面要素透明
            JSONObject styleLevelMap = styleJson.getJSONObject("styles");
            // Each zoom-level entry must hold an array whose first element has a style array; only
            // the first style item in it is made transparent and unfilled.
            for (String key : styleLevelMap.keySet()) {
                JSONArray styles = styleLevelMap.getJSONArray(key)
                                                .getJSONObject(0)
                                                .getJSONArray("style");
                JSONObject item = styles.getJSONObject(0);
                item.put("fillOpacity", 0);
                item.put("fill", false);
            }

            // For projected reference systems, the entry keyed 1-30 must exist; it is moved to key
            // 0-30, with each item's parentId set to 0-30 and the 1-30 substring in its id
            // replaced by 0-30.
            if (sp != null && sp.getType() == SpatialReferenceSystemType.Projected) {
                JSONArray items = styleLevelMap.getJSONArray("1-30");
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    item.put("parentId", "0-30");
                    String id = item.getString("id").replace("1-30", "0-30");
                    item.put("id", id);
                }
                styleLevelMap.put("0-30", items);
                styleLevelMap.remove("1-30");
            }
        }
        return styleJson;
    }
}
