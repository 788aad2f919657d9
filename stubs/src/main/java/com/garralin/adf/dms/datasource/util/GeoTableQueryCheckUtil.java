package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;

import java.util.regex.Pattern;

/**
 * Stand-in for the platform's guard of single-table queries: a condition or field expression that
 * ends the statement or reaches another table or statement is refused.
 */
public class GeoTableQueryCheckUtil {
    private static final Pattern FORBIDDEN = Pattern.compile(
            ";|--|/\\*|\\b(select|from|join|union|insert|update|delete|drop|alter|create|truncate|grant)\\b", Pattern.CASE_INSENSITIVE);

    public static void checkTableSingleQuery(DataSourceTypeEnum dataSourceType, QueryFilterBasicDTO filter) {
        check(filter.getCondition());
        check(filter.getFields());
    }

    private static void check(String sql) {
        if (sql != null && FORBIDDEN.matcher(sql).find()) {
            throw new IllegalArgumentException("查询条件不允许访问其他表或执行其他语句：" + sql);
        }
    }
}
