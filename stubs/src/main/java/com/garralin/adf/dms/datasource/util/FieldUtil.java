package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;

/**
 * Stand-in for the platform's field helpers.
 */
public class FieldUtil {

    /**
     * Display name of a field type, as written in Excel field templates.
     */
    public static String getFieldTypeStr(FieldType fieldType) {
        return fieldType == null ? FieldType.Unknown.getDesc() : fieldType.getDesc();
    }

    /**
     * The object-id field.
     */
    public static IField buildObjectIdField(String name, String alias) {
        return new Field(name, alias, FieldType.OID);
    }

    /**
     * The geometry field of a feature class.
     */
    public static IField buildShapeField(String name, String alias, GeometryType geometryType, int srid) {
        return new Field(name, alias, geometryType, srid);
    }

    /**
     * The field description of field (name, alias, type value, length, nullable, default).
     */
    public static FieldDTO convertField(IField field) {
        FieldDTO dto = new FieldDTO();
        dto.setName(field.getName());
        dto.setAliasName(field.getAliasName());
        dto.setFieldType(field.getFieldType() == null ? null : field.getFieldType().getValue());
        dto.setLength(field.getLength());
        dto.setNullable(field.isNullable());
        dto.setDefaultValue(field.getDefaultValue() == null ? null : String.valueOf(field.getDefaultValue()));
        return dto;
    }
}
