/*
 * MyBatis type handler that stores a Map<String, String> as JSON text in a string column. Writes
 * serialize the map with fastjson's toJSONString; every read path pulls the column as a string and
 * hands it to parse. BaseTypeHandler deals with null parameters itself, so setNonNullParameter
 * only sees a map, and an empty map is written as {}. A null column reads back as null, not an
 * empty map.
 */
package com.garralin.imagedb.dataset.dao.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Map&lt;String, String&gt;字段按JSON文本存取
 */
public class StringMapTypeHandler extends BaseTypeHandler<Map<String, String>> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Map<String, String> parameter, JdbcType jdbcType) throws SQLException {
        ps.setString(i, JSON.toJSONString(parameter));
    }

    @Override
    public Map<String, String> getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return parse(rs.getString(columnName));
    }

    @Override
    public Map<String, String> getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return parse(rs.getString(columnIndex));
    }

    @Override
    public Map<String, String> getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return parse(cs.getString(columnIndex));
    }

    private Map<String, String> parse(String json) {
        // The anonymous TypeReference subclass keeps the generic type, so fastjson builds a
        // Map<String, String> rather than a plain JSON object.
        return json == null ? null : JSON.parseObject(json, new TypeReference<Map<String, String>>() {
        });
    }
}
