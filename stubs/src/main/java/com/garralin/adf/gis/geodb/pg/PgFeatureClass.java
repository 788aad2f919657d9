/*
 * Extends PgTable with a shape column, SRID and geometry type name. The extent, counts, deletes
 * and spatial index all go through workspace SQL, and cursors wrap the rows from select(filter).
 * The feature type is worked out once and cached: a numeric code from the registry table when that
 * table exists, else the column's geometry type.
 */
package com.garralin.adf.gis.geodb.pg;

import com.garralin.adf.gis.basic.geometry.Envelope;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.Locale;
import java.util.Map;

import static com.garralin.adf.gis.geodb.pg.PgWorkspace.FC_REGISTRY;
import static com.garralin.adf.gis.geodb.pg.PgWorkspace.q;

/**
 * Stand-in for the platform's feature class: a PostgreSQL table with a PostGIS geometry column
 * (SRID and type from geometry_columns; feature type from gwmd_feature_class, else guessed from the
 * column's geometry type).
 */
public class PgFeatureClass extends PgTable implements IFeatureClass {
    private final String shapeColumn;
    private final int srid;
    private final String geometryType;
    private FeatureType featureType;

    PgFeatureClass(PgWorkspace workspace, String name, String shapeColumn, int srid, String geometryType) {
        super(workspace, name);
        this.shapeColumn = shapeColumn;
        this.srid = srid;
        this.geometryType = geometryType;
    }

    @Override
    public GeoDatasetType getType() {
        return GeoDatasetType.FeatureClass;
    }

    @Override
    public String getShapeFieldName() {
        return shapeColumn;
    }

    @Override
    public FeatureType getFeatureType() {
        if (featureType == null) {
            Object code = workspace.tableExists(FC_REGISTRY) ? workspace.scalar("select feature_type from " + FC_REGISTRY + " where name = ?", name) : null;
            if (code instanceof Number) {
                featureType = FeatureType.getByValue(((Number) code).intValue());
            } else {
                // Stripping MULTI lets MULTIPOLYGON give Polygon and MULTILINESTRING give
                // Polyline; a null or GEOMETRY type gives Unknown.
                String type = geometryType == null ? "" : geometryType.toUpperCase(Locale.ROOT).replace("MULTI", "");
                featureType = type.startsWith("POINT") ? FeatureType.Point : type.startsWith("LINESTRING") ? FeatureType.Polyline
                        : type.startsWith("POLYGON") ? FeatureType.Polygon : FeatureType.Unknown;
            }
        }
        return featureType;
    }

    @Override
    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return SpatialReferenceSystemFunc.createSpatialReference(srid);
    }

    /**
     * The extent of the rows' geometries, or null when there is none.
     */
    @Override
    public IEnvelope getExtent() {
        Map<String, Object> r = workspace.first("select ST_XMin(e) xmin, ST_YMin(e) ymin, ST_XMax(e) xmax, ST_YMax(e) ymax from (select ST_Extent("
                + q(shapeColumn) + ") e from " + qn() + ") s");
        if (r == null || r.get("xmin") == null) return null;
        return new Envelope(((Number) r.get("xmin")).doubleValue(), ((Number) r.get("ymin")).doubleValue(),
                ((Number) r.get("xmax")).doubleValue(), ((Number) r.get("ymax")).doubleValue());
    }

    /**
     * Nothing to do: the extent is computed on demand.
     */
    @Override
    public void updateExtent() {
    }

    @Override
    public void createSpatialIndex() {
        Object found = workspace.scalar("select 1 from pg_indexes where schemaname = 'public' and tablename = ? and indexdef ilike '%using gist%'", name);
        if (found == null) workspace.update("create index " + q(name + "_" + shapeColumn + "_gist") + " on " + qn() + " using gist (" + q(shapeColumn) + ")");
    }

    @Override
    public void delete() {
        workspace.update("drop table if exists " + qn());
        if (workspace.tableExists(FC_REGISTRY)) workspace.update("delete from " + FC_REGISTRY + " where name = ?", name);
    }

    @Override
    public long featureCount(IQueryFilter filter) {
        return ((Number) workspace.scalar("select count(*) from " + qn() + where(filter), whereParams(filter))).longValue();
    }

    @Override
    public long deleteFeature(IQueryFilter filter) {
        return workspace.update("delete from " + qn() + where(filter), whereParams(filter));
    }

    @Override
    public IFeatureCursor searchFeature(IQueryFilter filter) {
        return new PgCursor(this, select(filter));
    }

    @Override
    public IFeatureCursor updateFeature(IQueryFilter filter) {
        return new PgCursor(this, select(filter));
    }

    @Override
    public IFeatureCursor insertFeature() {
        return new PgCursor(this, null);
    }

    @Override
    public IFeature createFeature() {
        return new PgRow(this);
    }

    @Override
    String shapeColumn() {
        return shapeColumn;
    }

    @Override
    int srid() {
        return srid;
    }

    @Override
    IField shapeField(String column) {
        if (!column.equals(shapeColumn)) return super.shapeField(column);
        return new Field(column, column, GeometryType.valueOf(getFeatureType().name()), srid);
    }
}
