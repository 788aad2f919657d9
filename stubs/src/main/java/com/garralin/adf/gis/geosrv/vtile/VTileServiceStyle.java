package com.garralin.adf.gis.geosrv.vtile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the map server's default vector-tile style: one layer of the service and, for the
 * levels "1-30", one style item of the geometry type ("point-mark", "line" or "polygon").
 */
public class VTileServiceStyle {

    public static JSONObject getRenderStyle(String serviceName, String geomType) {
        JSONObject layer = new JSONObject();
        layer.put("id", serviceName);
        layer.put("source", serviceName);
        layer.put("type", geomType);
        layer.put("filter", "");

        JSONObject symbol = new JSONObject();
        symbol.put("type", geomType);
        symbol.put("stroke", "#3388ff");
        symbol.put("strokeWidth", 1);
        symbol.put("fill", "#3388ff");
        symbol.put("fillOpacity", 0.3);
        JSONObject item = new JSONObject();
        item.put("id", serviceName + "-1-30");
        item.put("parentId", "1-30");
        item.put("style", new JSONArray(java.util.List.of(symbol)));

        JSONObject styles = new JSONObject();
        styles.put("1-30", new JSONArray(java.util.List.of(item)));
        JSONObject style = new JSONObject();
        style.put("layers", new JSONArray(java.util.List.of(layer)));
        style.put("styles", styles);
        return style;
    }
}
