/*
 * Mutable field definition whose accessors come from Lombok's @Data. The chained constructors
 * leave nullable true and the geometry type Unknown unless set, and clone copies every property
 * into a new Field.
 */
package com.garralin.adf.gis.geodb.field;

import com.garralin.adf.gis.basic.geometry.GeometryType;
import lombok.Data;

/**
 * Stand-in for the platform's field definition. A Shape field also carries its geometry type and
 * SRID.
 */
@Data
public class Field implements IField {
    private String name;
    private String aliasName;
    private FieldType fieldType;
    private int length;
    private int precision;
    private boolean nullable = true;
    private Object defaultValue;
    private GeometryType geometryType = GeometryType.Unknown;
    private int srid;

    public Field(String name, String alias, FieldType type) {
        this.name = name;
        this.aliasName = alias;
        this.fieldType = type;
    }

    public Field(String name, String alias, FieldType type, int length) {
        this(name, alias, type);
        this.length = length;
    }

    public Field(String name, String alias, FieldType type, int length, int precision, boolean nullable, Object defaultValue) {
        this(name, alias, type, length);
        this.precision = precision;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    /**
     * A Shape field.
     */
    public Field(String name, String alias, GeometryType geometryType, int srid) {
        this(name, alias, FieldType.Shape);
        this.geometryType = geometryType;
        this.srid = srid;
    }

    @Override
    public IField clone() {
        Field copy = new Field(name, aliasName, fieldType, length, precision, nullable, defaultValue);
        copy.geometryType = geometryType;
        copy.srid = srid;
        return copy;
    }
}
