package com.garralin.adf.gis.geodb.pg;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.field.IField;
import org.springframework.util.LinkedCaseInsensitiveMap;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the platform's row and feature: the values of one row of a PgTable (names matched
 * case-insensitively), the geometry column held as IGeometry.
 */
public class PgRow implements IFeature {
    private final PgTable table;
    private final Map<String, Object> values = new LinkedCaseInsensitiveMap<>();
    private final Set<String> changed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private IGeometry geometry;
    private boolean geometryChanged;

    PgRow(PgTable table) {
        this.table = table;
    }

    PgRow(PgTable table, Map<String, Object> read) {
        this.table = table;
        read.forEach((k, v) -> {
            if (!isShape(k)) values.put(k, v);
            else geometry = v == null || v instanceof IGeometry ? (IGeometry) v : GeometryFunc.createGeometry(v.toString());
        });
    }

    @Override
    public Object getValue(String fieldName) {
        return isShape(fieldName) ? geometry : values.get(fieldName);
    }

    /**
     * Sets the value of the field at index of the table's getFields(); -1 is ignored.
     */
    @Override
    public void setValue(int index, Object value) {
        IField field = table.getFields().getField(index);
        if (field != null) setValue(field.getName(), value);
    }

    @Override
    public void setValue(String fieldName, Object value) {
        if (isShape(fieldName)) {
            setGeometry(value == null || value instanceof IGeometry ? (IGeometry) value : GeometryFunc.createGeometry(value.toString()));
        } else {
            values.put(fieldName, value);
            changed.add(fieldName);
        }
    }

    /**
     * The objectid as Integer, or null when it was not selected.
     */
    @Override
    public Object getObjectId() {
        Object oid = values.get(PgWorkspace.OID);
        return oid instanceof Number ? (Object) ((Number) oid).intValue() : oid;
    }

    @Override
    public IGeometry getGeometry() {
        return geometry;
    }

    @Override
    public void setGeometry(IGeometry geometry) {
        this.geometry = geometry;
        this.geometryChanged = true;
    }

    public Map<String, Object> values() {
        return values;
    }

    Set<String> changed() {
        return changed;
    }

    boolean geometryChanged() {
        return geometryChanged;
    }

    void saved() {
        changed.clear();
        geometryChanged = false;
    }

    private boolean isShape(String name) {
        return name != null && name.equalsIgnoreCase(table.shapeColumn());
    }
}
