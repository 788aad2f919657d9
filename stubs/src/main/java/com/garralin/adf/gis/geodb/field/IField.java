package com.garralin.adf.gis.geodb.field;

import com.garralin.adf.gis.basic.geometry.GeometryType;

/**
 * Stand-in for the platform's field definition.
 */
public interface IField {
    String getName();

    String getAliasName();

    FieldType getFieldType();

    void setFieldType(FieldType fieldType);

    int getLength();

    void setLength(int length);

    int getPrecision();

    boolean isNullable();

    Object getDefaultValue();

    /**
     * For a Shape field: its geometry type and SRID.
     */
    GeometryType getGeometryType();

    int getSrid();

    IField clone();
}
