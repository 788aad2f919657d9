package com.garralin.adf.gis.geodb.ogr;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.field.IField;
import org.springframework.util.LinkedCaseInsensitiveMap;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the platform's row and feature of a file workspace: the values of one feature of a
 * shapefile (names matched case-insensitively), held in Java; objectid is the OGR FID (null until
 * the row is inserted), shape the geometry as IGeometry.
 */
public class OgrRow implements IFeature {
    private final OgrFeatureClass featureClass;
    private final Map<String, Object> values = new LinkedCaseInsensitiveMap<>();
    private final Set<String> changed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private Long fid;
    private IGeometry geometry;
    private boolean geometryChanged;

    /**
     * A new row, to be inserted.
     */
    OgrRow(OgrFeatureClass featureClass) {
        this.featureClass = featureClass;
    }

    /**
     * A row read from the layer.
     */
    OgrRow(OgrFeatureClass featureClass, long fid) {
        this.featureClass = featureClass;
        this.fid = fid;
    }

    @Override
    public Object getValue(String fieldName) {
        if (OgrWorkspace.OID.equalsIgnoreCase(fieldName)) return getObjectId();
        return featureClass.isShape(fieldName) ? geometry : values.get(fieldName);
    }

    /**
     * Sets the value of the field at index of the feature class's getFields(); -1 is ignored.
     */
    @Override
    public void setValue(int index, Object value) {
        IField field = featureClass.getFields().getField(index);
        if (field != null) setValue(field.getName(), value);
    }

    /**
     * Sets a value (a field the shapefile does not have is ignored when written); objectid cannot
     * be set.
     */
    @Override
    public void setValue(String fieldName, Object value) {
        if (fieldName == null || OgrWorkspace.OID.equalsIgnoreCase(fieldName)) return;
        if (featureClass.isShape(fieldName)) {
            setGeometry(value == null || value instanceof IGeometry ? (IGeometry) value : GeometryFunc.createGeometry(value.toString()));
        } else {
            values.put(fieldName, value);
            changed.add(fieldName);
        }
    }

    /**
     * The FID as Integer (Long when it does not fit), or null before the row is inserted.
     */
    @Override
    public Object getObjectId() {
        if (fid == null) return null;
        return fid >= Integer.MIN_VALUE && fid <= Integer.MAX_VALUE ? (Object) fid.intValue() : fid;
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

    Long fid() {
        return fid;
    }

    Set<String> changed() {
        return changed;
    }

    boolean geometryChanged() {
        return geometryChanged;
    }

    void read(IGeometry geometry) {
        this.geometry = geometry;
    }

    void saved(long fid) {
        this.fid = fid;
        changed.clear();
        geometryChanged = false;
    }
}
