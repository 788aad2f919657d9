/*
 * Maps a published image map service to the geodatabase tables behind it. It derives the service's
 * admin detail URL from its REST address and fetches the service config over HTTP. It then groups
 * each config's dataset name under a geodatabase key, using the key of the registered GeoDatabase
 * data source with the same connection URL and user if one exists, or else StringUtil.MD5 of
 * "user@connParams". Data sources are listed from DataSourceService at most once per call. Any
 * exception is logged, and the map built so far is returned.
 */
package com.garralin.imagedb.apply.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description: ime发布服务处理组件
 */
@Component
public class IMEServiceHelper {

    private final static Logger log = LoggerFactory.getLogger(IMEServiceHelper.class);
    @Resource
    private DataSourceService dataSourceService;

    /**
     * 获取地理数据库中的图层信息
     *
     * @param serviceUrl ime服务的rest地址中的mapserver地址
     * @return <地理数据库KEY，图层名称>
     */
    public Map<String, Set<String>> getGeoDatabaseLayers(String serviceUrl) {
        // Stays empty, not null, when the request or parsing fails before any config is read.
        Map<String, Set<String>> dbKeyLayerMap = new HashMap<>(0);
        try {
            if (serviceUrl.endsWith("/")) {
                serviceUrl = serviceUrl.substring(0, serviceUrl.length() - 1);
            }
            String[] array = serviceUrl.split("/");
            String serviceName = array[array.length - 2];
            StringBuilder url = new StringBuilder();
            for (int i = 0; i < array.length - 2; i++) {
                url.append(array[i]).append("/");
            }
            url = new StringBuilder(String.format("%sadmin/detail?name=%s", url, serviceName));
            String resultString = HttpClientUtil.doGet(url.toString());
            JSONObject resultJson = JSONObject.parseObject(resultString);
            JSONArray configArray = resultJson.getJSONObject("result").getJSONArray("configs");
            // Loaded lazily inside the loop, so a service with no configs causes no data source
            // query.
            List<DataSourceDTO> geoDatabaseList = null;
            for (int i = 0; i < configArray.size(); i++) {
                String dbUrl = configArray.getJSONObject(i).getJSONObject("source").getString("connParams");
                String userName = configArray.getJSONObject(i).getJSONObject("source").getString("user");
                String geoDbKey = StringUtil.MD5(userName + "@" + dbUrl);
                if (geoDatabaseList == null) {
                    geoDatabaseList = dataSourceService.listDataSource(Arrays.asList(DataStoreTypeEnum.GeoDatabase), null, null);
                }
                for (DataSourceDTO geoDatabase : geoDatabaseList) {
                    if (geoDatabase.getUrl().equals(dbUrl) && geoDatabase.getUserName().equals(userName)) {
                        geoDbKey = geoDatabase.getKey();
                        break;
                    }
                }
                String tableName = configArray.getJSONObject(i).getString("dataset");
                // 切除数据库
                if (tableName.contains(".")) {
                    tableName = tableName.substring(tableName.indexOf(".") + 1);
                }
                // Configs that resolve to the same key share one set, so a dataset named twice is
                // kept once.
                if (dbKeyLayerMap.containsKey(geoDbKey)) {
                    dbKeyLayerMap.get(geoDbKey).add(tableName);
                } else {
                    Set<String> layerNames = new HashSet<>();
                    layerNames.add(tableName);
                    dbKeyLayerMap.put(geoDbKey, layerNames);
                }
            }
        } catch (Exception e) {
            // Also covers an address with fewer than two segments and missing JSON fields, which
            // fail here rather than reaching the caller.
            log.error("解析动态影像服务失败！" + e.getMessage(), e);
        }
        return dbKeyLayerMap;
    }
}
