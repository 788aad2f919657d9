/*
 * Wraps one OGR layer behind the feature-class calls and keeps three lazy caches: the dbf field
 * names and OGR types (filled by readDefinition and cleared by addField), the IFields built from
 * them, and the SRID read from the .prj, where 0 or less means none. Cursors read through
 * startReading, next and stopReading, and the reader field holds the one cursor that owns the
 * layer's reading position. getExtent, featureCount, deleteFeature, addField, insert and each new
 * reading first call freeLayer, so that cursor buffers the rows it has not read yet. apply turns a
 * query filter into OGR's attribute and spatial filters and returns a JTS predicate for relations
 * OGR cannot test; the counting, deleting and cursor loops run it on each row that toRow builds.
 * closeDataSource, reached from close and delete, cuts the reader, builds the spatial index when
 * createSpatialIndex was called on an updatable layer, then sets the layer to null, after which
 * layer() throws.
 */
package com.garralin.adf.gis.geodb.ogr;

import com.garralin.adf.gis.basic.geometry.Envelope;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.JtsGeometry;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.ogr.ogrConstants;
import org.gdal.osr.SpatialReference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garralin.adf.gis.geodb.ogr.OgrWorkspace.OID;
import static com.garralin.adf.gis.geodb.ogr.OgrWorkspace.SHAPE;

/**
 * Stand-in for the platform's feature class of a file workspace: one shapefile, read and written
 * through an OGR layer. Fields: "objectid" (the OGR FID), the dbf fields (an own field named
 * objectid is hidden behind the FID) and "shape". A where clause goes to OGR's attribute filter
 * (OGR SQL, where a field name that is not plain ASCII letters must be double-quoted; "objectid"
 * means the FID when the dbf has no such field); a SpatialQueryFilter's
 * geometry goes to OGR's spatial filter, relations other than Intersects are then checked with
 * JTS. subFields and postfixClause are not used. The layer has one reading position: a cursor
 * reads it lazily, and keeps its remaining rows in memory when another reading or a write needs
 * the layer, so cursors behave as snapshots as the PostGIS ones do.
 */
public class OgrFeatureClass implements IFeatureClass {
    private static final Pattern OGR_DATE = Pattern.compile("(\\d{4})[/-](\\d{1,2})[/-](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,3}))?)?)?.*");
    private static final Pattern OID_WORD = Pattern.compile("(?i)\"objectid\"|\\bobjectid\\b");

    private final OgrWorkspace workspace;
    private final String name;
    private final File shp;
    private DataSource dataSource;
    private Layer layer;
    private final boolean updatable;
    private boolean spatialIndexWanted;
    private IFields fields;
    /** The layer's dbf fields: names and OGR types, by field index. */
    private String[] fieldNames;
    private int[] fieldTypes;
    private Integer srid;
    private OgrCursor reader;

    OgrFeatureClass(OgrWorkspace workspace, String name, File shp, DataSource dataSource, Layer layer, boolean updatable) {
        this.workspace = workspace;
        this.name = name;
        this.shp = shp;
        this.dataSource = dataSource;
        this.layer = layer;
        this.updatable = updatable;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GeoDatasetType getType() {
        return GeoDatasetType.FeatureClass;
    }

    /**
     * The full path of the .shp.
     */
    @Override
    public String getFullName() {
        return shp.getPath();
    }

    @Override
    public String getShapeFieldName() {
        return SHAPE;
    }

    @Override
    public String getOidFieldName() {
        return OID;
    }

    @Override
    public IFeatureWorkspace getWorkspace() {
        return workspace;
    }

    /**
     * objectid (OID), the dbf fields, shape (Shape, with the feature type and SRID).
     */
    @Override
    public synchronized IFields getFields() {
        if (fields == null) {
            readDefinition();
            Fields list = new Fields();
            list.addField(new Field(OID, OID, FieldType.OID));
            FeatureDefn defn = layer().GetLayerDefn();
            for (int i = 0; i < fieldNames.length; i++) {
                if (OID.equalsIgnoreCase(fieldNames[i])) continue;
                FieldDefn fd = defn.GetFieldDefn(i);
                FieldType type = fieldType(fieldTypes[i]);
                list.addField(new Field(fieldNames[i], fieldNames[i], type, fd.GetWidth(), fd.GetPrecision(), true, null));
            }
            Integer code = srid();
            list.addField(new Field(SHAPE, SHAPE, GeometryType.valueOf(getFeatureType().name()), code == null ? 0 : code));
            fields = list;
        }
        return fields;
    }

    @Override
    public synchronized FeatureType getFeatureType() {
        int type = layer().GetGeomType() & 0x7fffffff;
        switch (type % 1000) {
            case ogrConstants.wkbPoint:
            case ogrConstants.wkbMultiPoint:
                return FeatureType.Point;
            case ogrConstants.wkbLineString:
            case ogrConstants.wkbMultiLineString:
                return FeatureType.Polyline;
            case ogrConstants.wkbPolygon:
            case ogrConstants.wkbMultiPolygon:
                return FeatureType.Polygon;
            default:
                return FeatureType.Unknown;
        }
    }

    /**
     * The EPSG code of the layer's reference system (the .prj), or null when there is none or it
     * matches no EPSG code.
     */
    @Override
    public synchronized ISpatialReferenceSystem getSpatialReferenceSystem() {
        Integer code = srid();
        return code == null ? null : SpatialReferenceSystemFunc.createSpatialReference(code);
    }

    /**
     * The extent of the features, or null when there is none.
     */
    @Override
    public synchronized IEnvelope getExtent() {
        freeLayer();
        applyFilter(null, null);
        if (layer().GetFeatureCount(1) <= 0) return null;
        double[] e = layer().GetExtent(true);
        return e == null ? null : new Envelope(e[0], e[2], e[1], e[3]);
    }

    /**
     * Nothing to do: the driver keeps the extent in the .shp header.
     */
    @Override
    public void updateExtent() {
    }

    /**
     * Builds the spatial index (.qix) when the feature class is closed, after the writes.
     */
    @Override
    public synchronized void createSpatialIndex() {
        spatialIndexWanted = true;
    }

    /**
     * Closes the layer and removes the shapefile's files.
     */
    @Override
    public synchronized void delete() {
        spatialIndexWanted = false;
        closeDataSource();
        String base = OgrWorkspace.baseName(shp);
        List<String> names = new ArrayList<>();
        names.add(base + ".shp");
        for (String ext : OgrWorkspace.SIDE_FILES) names.add(base + ext);
        List<String> failed = new ArrayList<>();
        File[] files = shp.getAbsoluteFile().getParentFile().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (names.stream().anyMatch(n -> n.equalsIgnoreCase(file.getName())) && !file.delete() && file.exists()) failed.add(file.getName());
        }
        workspace.forget(this);
        if (!failed.isEmpty()) throw new IllegalStateException("cannot delete " + failed + " of " + shp);
    }

    @Override
    public synchronized long featureCount(IQueryFilter filter) {
        freeLayer();
        Predicate<IFeature> check = apply(filter);
        if (check == null) return layer().GetFeatureCount(1);
        long n = 0;
        layer().ResetReading();
        for (Feature f = layer().GetNextFeature(); f != null; f = layer().GetNextFeature()) {
            try {
                if (check.test(toRow(f))) n++;
            } finally {
                f.delete();
            }
        }
        return n;
    }

    @Override
    public synchronized long deleteFeature(IQueryFilter filter) {
        checkUpdatable();
        List<Long> fids = new ArrayList<>();
        freeLayer();
        Predicate<IFeature> check = apply(filter);
        layer().ResetReading();
        for (Feature f = layer().GetNextFeature(); f != null; f = layer().GetNextFeature()) {
            try {
                if (check == null || check.test(toRow(f))) fids.add(f.GetFID());
            } finally {
                f.delete();
            }
        }
        for (Long fid : fids) {
            layer().DeleteFeature(fid);
        }
        return fids.size();
    }

    @Override
    public IFeatureCursor searchFeature(IQueryFilter filter) {
        return new OgrCursor(this, filter);
    }

    @Override
    public IFeatureCursor updateFeature(IQueryFilter filter) {
        return new OgrCursor(this, filter);
    }

    @Override
    public IFeatureCursor insertFeature() {
        return new OgrCursor(this);
    }

    @Override
    public IFeature createFeature() {
        return new OgrRow(this);
    }

    @Override
    public IRow createRow() {
        return new OgrRow(this);
    }

    @Override
    public ICursor insertRow() {
        return new OgrCursor(this);
    }

    @Override
    public ICursor searchRow(IQueryFilter filter) {
        return new OgrCursor(this, filter);
    }

    /**
     * Adds a dbf field (String, Int, Long, Double, DateTime ... as in createFeatureClass); a field
     * that is there already is left as it is.
     */
    @Override
    public synchronized void addField(IField field) {
        if (field == null || field.getFieldType() == FieldType.Shape || field.getFieldType() == FieldType.OID) return;
        checkUpdatable();
        readDefinition();
        for (String n : fieldNames) {
            if (n.equalsIgnoreCase(OgrWorkspace.dbfFieldName(field.getName()))) return;
        }
        freeLayer();
        OgrWorkspace.createField(layer(), field);
        fields = null;
        fieldNames = null;
    }

    @Override
    public void alterField(String oldName, IField newField) {
        throw new UnsupportedOperationException("shapefile 要素类不支持修改字段：" + shp);
    }

    // ---- used by the workspace, the cursors and the rows ----

    /**
     * Builds the spatial index when asked for, then closes the data source (writing the files).
     */
    synchronized void close() {
        closeDataSource();
        workspace.forget(this);
    }

    /**
     * The layer is needed for another reading or a write: the cursor reading it keeps its
     * remaining rows in memory.
     */
    synchronized void freeLayer() {
        if (reader != null) {
            OgrCursor r = reader;
            r.detach();
            reader = null;
        }
    }

    /**
     * Starts a reading of the layer for the cursor (with its filter); returns the check of the
     * rows that OGR's filter cannot do, or null.
     */
    synchronized Predicate<IFeature> startReading(OgrCursor cursor, IQueryFilter filter) {
        freeLayer();
        Predicate<IFeature> check = apply(filter);
        layer().ResetReading();
        reader = cursor;
        return check;
    }

    synchronized void stopReading(OgrCursor cursor) {
        if (reader == cursor) reader = null;
    }

    /**
     * The next feature of the cursor's reading as a row, or null at the end.
     */
    synchronized OgrRow next(OgrCursor cursor) {
        if (reader != cursor) return null;
        Feature f = layer().GetNextFeature();
        if (f == null) return null;
        try {
            return toRow(f);
        } finally {
            f.delete();
        }
    }

    /**
     * Writes a new feature with the row's values and geometry; sets the new FID on the row.
     */
    synchronized void insert(OgrRow row) {
        checkUpdatable();
        freeLayer();
        readDefinition();
        Feature f = new Feature(layer().GetLayerDefn());
        try {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                int i = fieldIndex(e.getKey());
                if (i >= 0) setField(f, i, e.getValue());
            }
            setGeometry(f, row.getGeometry());
            layer().CreateFeature(f);
            row.saved(f.GetFID());
        } finally {
            f.delete();
        }
    }

    /**
     * Writes the changed values and geometry of the row back to its feature (by FID).
     */
    synchronized void update(OgrRow row) {
        checkUpdatable();
        Long fid = row.fid();
        if (fid == null) throw new IllegalStateException("the row of " + name + " has no objectid to update by");
        if (row.changed().isEmpty() && !row.geometryChanged()) return;
        readDefinition();
        Feature f = layer().GetFeature(fid);
        if (f == null) throw new IllegalStateException("no feature " + fid + " in " + shp);
        try {
            for (String column : row.changed()) {
                int i = fieldIndex(column);
                if (i >= 0) setField(f, i, row.values().get(column));
            }
            if (row.geometryChanged()) setGeometry(f, row.getGeometry());
            layer().SetFeature(f);
            row.saved(fid);
        } finally {
            f.delete();
        }
    }

    boolean isShape(String fieldName) {
        return SHAPE.equalsIgnoreCase(fieldName);
    }

    // ---- helpers ----

    private Layer layer() {
        if (layer == null) throw new IllegalStateException("the feature class " + name + " is closed");
        return layer;
    }

    private void checkUpdatable() {
        if (!updatable) throw new IllegalStateException(shp + " is opened read-only");
    }

    private void closeDataSource() {
        if (reader != null) {
            reader.cut();
            reader = null;
        }
        if (dataSource == null) return;
        try {
            if (spatialIndexWanted && updatable) {
                Layer result = dataSource.ExecuteSQL("CREATE SPATIAL INDEX ON \"" + layer.GetName().replace("\"", "") + "\"");
                if (result != null) dataSource.ReleaseResultSet(result);
            }
        } finally {
            layer = null;
            dataSource.delete();
            dataSource = null;
        }
    }

    private void readDefinition() {
        if (fieldNames != null) return;
        FeatureDefn defn = layer().GetLayerDefn();
        int n = defn.GetFieldCount();
        String[] names = new String[n];
        int[] types = new int[n];
        for (int i = 0; i < n; i++) {
            FieldDefn fd = defn.GetFieldDefn(i);
            names[i] = fd.GetName();
            types[i] = fd.GetFieldType();
        }
        fieldNames = names;
        fieldTypes = types;
    }

    private int fieldIndex(String fieldName) {
        if (fieldName == null || OID.equalsIgnoreCase(fieldName)) return -1;
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(fieldName)) return i;
        }
        return -1;
    }

    private Integer srid() {
        if (srid == null) {
            SpatialReference srs = layer().GetSpatialRef();
            int code = 0;
            if (srs != null) {
                try {
                    code = epsg(srs);
                    if (code <= 0) {
                        try {
                            srs.AutoIdentifyEPSG();
                        } catch (RuntimeException e) {
                            // not a reference system that GDAL can name
                        }
                        code = epsg(srs);
                    }
                } finally {
                    srs.delete();
                }
            }
            srid = code;
        }
        return srid > 0 ? srid : null;
    }

    private static int epsg(SpatialReference srs) {
        String authority = srs.GetAuthorityName(null);
        String code = srs.GetAuthorityCode(null);
        if (authority == null || !"EPSG".equalsIgnoreCase(authority) || code == null) return 0;
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sets the filter's where clause and geometry on the layer (none: clears them); returns the
     * check of the rows that OGR's filter cannot do, or null.
     */
    private Predicate<IFeature> apply(IQueryFilter filter) {
        String where = filter == null || filter.getWhereClause() == null || filter.getWhereClause().isBlank() ? null : filter.getWhereClause();
        IGeometry geometry = filter instanceof SpatialQueryFilter ? ((SpatialQueryFilter) filter).getGeometry() : null;
        SpatialRelationType rel = filter instanceof SpatialQueryFilter ? ((SpatialQueryFilter) filter).getSpatialRel() : null;
        if (rel == null) rel = SpatialRelationType.Intersects;
        applyFilter(where, geometry != null && rel != SpatialRelationType.Disjoint ? geometry : null);
        if (geometry == null || rel == SpatialRelationType.Intersects) return null;
        SpatialRelationType relation = rel;
        return row -> relates(row.getGeometry(), geometry, relation);
    }

    private void applyFilter(String where, IGeometry geometry) {
        String ogrWhere = where == null ? null : whereForOgr(where);
        try {
            layer().SetAttributeFilter(ogrWhere);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("OGR 不能解析查询条件（" + shp.getName() + "）：" + where, e);
        }
        if (geometry == null) {
            layer().SetSpatialFilter(null);
            return;
        }
        Geometry g = ogrGeometry(geometry);
        try {
            layer().SetSpatialFilter(g);
        } finally {
            g.delete();
        }
    }

    /**
     * The where clause with objectid (bare or double-quoted, outside string literals) read as the
     * FID, unless the dbf has a field of that name.
     */
    private String whereForOgr(String where) {
        readDefinition();
        for (String n : fieldNames) {
            if (OID.equalsIgnoreCase(n)) return where;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < where.length()) {
            int quote = where.indexOf('\'', i);
            String code = quote < 0 ? where.substring(i) : where.substring(i, quote);
            out.append(OID_WORD.matcher(code).replaceAll("FID"));
            if (quote < 0) break;
            int end = quote + 1;
            while (end < where.length()) {
                if (where.charAt(end) == '\'') {
                    if (end + 1 < where.length() && where.charAt(end + 1) == '\'') {
                        end += 2;
                        continue;
                    }
                    break;
                }
                end++;
            }
            end = Math.min(end + 1, where.length());
            out.append(where, quote, end);
            i = end;
        }
        return out.toString();
    }

    private static boolean relates(IGeometry shape, IGeometry other, SpatialRelationType rel) {
        if (shape == null) return rel == SpatialRelationType.Disjoint;
        if (!(shape instanceof JtsGeometry) || !(other instanceof JtsGeometry)) {
            return rel == SpatialRelationType.Disjoint ? !shape.intersects(other) : shape.intersects(other);
        }
        org.locationtech.jts.geom.Geometry a = ((JtsGeometry) shape).getJtsGeometry(), b = ((JtsGeometry) other).getJtsGeometry();
        switch (rel) {
            case Contains:
                return a.contains(b);
            case Within:
                return a.within(b);
            case Disjoint:
                return a.disjoint(b);
            case Touches:
                return a.touches(b);
            case Overlaps:
                return a.overlaps(b);
            case Crosses:
                return a.crosses(b);
            default:
                return a.intersects(b);
        }
    }

    private OgrRow toRow(Feature f) {
        readDefinition();
        OgrRow row = new OgrRow(this, f.GetFID());
        for (int i = 0; i < fieldNames.length; i++) {
            if (OID.equalsIgnoreCase(fieldNames[i])) continue;
            row.values().put(fieldNames[i], f.IsFieldSetAndNotNull(i) ? value(f, i, fieldTypes[i]) : null);
        }
        Geometry g = f.GetGeometryRef();
        row.read(g == null ? null : GeometryFunc.createGeometry(g.ExportToWkt()));
        return row;
    }

    private static Object value(Feature f, int i, int type) {
        switch (type) {
            case ogrConstants.OFTInteger:
                return (int) f.GetFieldAsInteger64(i);
            case ogrConstants.OFTInteger64:
                return f.GetFieldAsInteger64(i);
            case ogrConstants.OFTReal:
                return f.GetFieldAsDouble(i);
            case ogrConstants.OFTDate:
            case ogrConstants.OFTDateTime:
                String text = f.GetFieldAsString(i);
                java.util.Date date = parseDate(text);
                return date != null ? date : text;
            default:
                return f.GetFieldAsString(i);
        }
    }

    /**
     * An OGR date ("2024/01/02", "2024/01/02 10:20:30[.000][+08]") as a local java.util.Date.
     */
    static java.util.Date parseDate(String text) {
        Matcher m = text == null ? null : OGR_DATE.matcher(text.trim());
        if (m == null || !m.matches()) return null;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        if (m.group(7) != null) c.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        return c.getTime();
    }

    /**
     * Sets field i from a Java value: numbers for number fields (text is parsed by OGR), dates as
     * "yyyy/MM/dd HH:mm:ss", everything else as text; null empties the field.
     */
    private void setField(Feature f, int i, Object v) {
        if (v == null || (v instanceof String && ((String) v).isBlank() && fieldTypes[i] != ogrConstants.OFTString)) {
            f.SetFieldNull(i);
            return;
        }
        if (v instanceof Boolean) v = (Boolean) v ? 1 : 0;
        switch (fieldTypes[i]) {
            case ogrConstants.OFTInteger:
            case ogrConstants.OFTInteger64:
                if (v instanceof Number) {
                    f.SetFieldInteger64(i, ((Number) v).longValue());
                    return;
                }
                break;
            case ogrConstants.OFTReal:
                if (v instanceof Number) {
                    f.SetField(i, ((Number) v).doubleValue());
                    return;
                }
                break;
            case ogrConstants.OFTDate:
            case ogrConstants.OFTDateTime:
                break;
            default:
                if (v instanceof java.util.Date) {
                    f.SetField(i, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v));
                    return;
                }
        }
        f.SetField(i, text(v));
    }

    private static String text(Object v) {
        if (v instanceof java.util.Date) return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format((java.util.Date) v);
        if (v instanceof LocalDateTime) return ((LocalDateTime) v).format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
        if (v instanceof LocalDate) return ((LocalDate) v).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        return v.toString();
    }

    private static void setGeometry(Feature f, IGeometry geometry) {
        if (geometry == null) {
            f.SetGeometry(null);
            return;
        }
        Geometry g = ogrGeometry(geometry);
        try {
            f.SetGeometry(g);
        } finally {
            g.delete();
        }
    }

    private static Geometry ogrGeometry(IGeometry geometry) {
        String wkt = geometry.toWkt();
        Geometry g = wkt == null ? null : ogr.CreateGeometryFromWkt(wkt);
        if (g == null) throw new IllegalArgumentException("OGR 不能读取几何：" + wkt);
        return g;
    }

    private static FieldType fieldType(int ogrType) {
        switch (ogrType) {
            case ogrConstants.OFTInteger:
                return FieldType.Int;
            case ogrConstants.OFTInteger64:
                return FieldType.Long;
            case ogrConstants.OFTReal:
                return FieldType.Double;
            case ogrConstants.OFTDate:
            case ogrConstants.OFTDateTime:
                return FieldType.DateTime;
            default:
                return FieldType.String;
        }
    }

    @Override
    public String toString() {
        return shp.getPath();
    }
}
