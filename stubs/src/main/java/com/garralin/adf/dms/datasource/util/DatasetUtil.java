package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;

/**
 * Stand-in for the platform's dataset id codec: "dsKey:type:schema.name".
 */
public class DatasetUtil {
    private static final String SEPARATOR = ":";

    public static String getDatasetId(String dsKey, DatasetTypeEnum type, String name) {
        String qualified = name.contains(".") ? name : "public." + name;
        return dsKey + SEPARATOR + type.getValue() + SEPARATOR + qualified;
    }

    public static DatasetNameInfo getDatasetNameInfo(String datasetId) {
        String[] parts = datasetId.split(SEPARATOR, 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("数据集标识格式错误：" + datasetId);
        }
        DatasetNameInfo info = new DatasetNameInfo();
        info.setDsKey(parts[0]);
        info.setType(Integer.valueOf(parts[1]));
        info.setName(parts[2]);
        info.setShortName(parts[2].substring(parts[2].indexOf('.') + 1));
        return info;
    }
}
