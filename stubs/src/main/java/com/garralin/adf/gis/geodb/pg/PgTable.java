package com.garralin.adf.gis.geodb.pg;

import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.garralin.adf.gis.geodb.pg.PgWorkspace.OID;
import static com.garralin.adf.gis.geodb.pg.PgWorkspace.q;

/**
 * Stand-in for the platform's attribute table: a PostgreSQL table in schema public. Filters are
 * compiled to SELECT subFields|* FROM table WHERE whereClause [AND ST_relation(shape, geometry)]
 * postfixClause, the caller's SQL passed through verbatim.
 */
public class PgTable implements ITable {
    final PgWorkspace workspace;
    final String name;
    private IFields fields;

    PgTable(PgWorkspace workspace, String name) {
        this.workspace = workspace;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GeoDatasetType getType() {
        return GeoDatasetType.Table;
    }

    public String getFullName() {
        return "public." + name;
    }

    @Override
    public IFields getFields() {
        if (fields == null) {
            Fields list = new Fields();
            for (Map<String, Object> c : workspace.query("select column_name, udt_name, character_maximum_length, numeric_precision, numeric_scale, is_nullable"
                    + " from information_schema.columns where table_schema = 'public' and table_name = ? order by ordinal_position", name)) {
                String column = (String) c.get("column_name");
                FieldType type = PgWorkspace.fieldType(column, (String) c.get("udt_name"));
                IField field = type == FieldType.Shape ? shapeField(column) : new Field(column, column, type,
                        intOf(c.get(type == FieldType.String ? "character_maximum_length" : "numeric_precision")),
                        intOf(c.get("numeric_scale")), "YES".equals(c.get("is_nullable")), null);
                list.addField(field);
            }
            fields = list;
        }
        return fields;
    }

    @Override
    public String getOidFieldName() {
        return OID;
    }

    @Override
    public IFeatureWorkspace getWorkspace() {
        return workspace;
    }

    @Override
    public void addField(IField field) {
        workspace.update("alter table " + qn() + " add column if not exists " + PgWorkspace.columnDef(field));
        fields = null;
    }

    /**
     * Changes the column's type (converted with a cast) and renames it when the new name differs.
     */
    @Override
    public void alterField(String oldName, IField newField) {
        IField old = getFields().findField(oldName);
        if (old == null) throw new IllegalStateException("no field " + oldName + " in " + name);
        String type = PgWorkspace.sqlType(newField);
        workspace.update("alter table " + qn() + " alter column " + q(old.getName()) + " type " + type + " using " + q(old.getName()) + "::" + type);
        if (newField.getName() != null && !newField.getName().equalsIgnoreCase(old.getName())) {
            workspace.update("alter table " + qn() + " rename column " + q(old.getName()) + " to " + q(newField.getName().toLowerCase(Locale.ROOT)));
        }
        fields = null;
    }

    @Override
    public IRow createRow() {
        return new PgRow(this);
    }

    @Override
    public ICursor insertRow() {
        return new PgCursor(this, null);
    }

    @Override
    public ICursor searchRow(IQueryFilter filter) {
        return new PgCursor(this, select(filter));
    }

    // ---- used by the cursors and the feature class ----

    String shapeColumn() {
        return null;
    }

    int srid() {
        return 0;
    }

    IField shapeField(String column) {
        return new Field(column, column, FieldType.Shape);
    }

    String qn() {
        return PgWorkspace.qn(name);
    }

    String where(IQueryFilter filter) {
        String where = filter == null || filter.getWhereClause() == null || filter.getWhereClause().isBlank() ? null : filter.getWhereClause();
        IGeometry geometry = filter instanceof SpatialQueryFilter ? ((SpatialQueryFilter) filter).getGeometry() : null;
        if (geometry != null && shapeColumn() != null) {
            SpatialRelationType rel = ((SpatialQueryFilter) filter).getSpatialRel();
            String spatial = "ST_" + (rel == null ? SpatialRelationType.Intersects : rel).name() + "(" + q(shapeColumn())
                    + ", ST_GeomFromText(?, " + srid() + "))";
            where = where == null ? spatial : "(" + where + ") and " + spatial;
        }
        return where == null ? "" : " where " + where;
    }

    /**
     * The parameter of where(filter): the filter geometry's WKT, or none.
     */
    Object[] whereParams(IQueryFilter filter) {
        IGeometry geometry = filter instanceof SpatialQueryFilter ? ((SpatialQueryFilter) filter).getGeometry() : null;
        return geometry != null && shapeColumn() != null ? new Object[]{geometry.toWkt()} : new Object[0];
    }

    List<PgRow> select(IQueryFilter filter) {
        QueryFilter qf = filter instanceof QueryFilter ? (QueryFilter) filter : null;
        String subFields = qf == null || qf.getSubFields() == null || qf.getSubFields().isBlank() ? "*" : qf.getSubFields();
        String postfix = qf == null || qf.getPostfixClause() == null || qf.getPostfixClause().isBlank() ? "" : " " + qf.getPostfixClause();
        List<PgRow> rows = new ArrayList<>();
        for (Map<String, Object> values : workspace.query("select " + subFields + " from " + qn() + where(filter) + postfix, whereParams(filter))) {
            rows.add(new PgRow(this, values));
        }
        return rows;
    }

    /**
     * Inserts the row's values (all but objectid) and its geometry; sets the new objectid on it.
     */
    void insert(PgRow row) {
        IFields fs = getFields();
        List<String> columns = new ArrayList<>(), marks = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            IField f = fs.findField(e.getKey());
            if (f == null || f.getFieldType() == FieldType.OID || f.getFieldType() == FieldType.Shape) continue;
            columns.add(q(f.getName()));
            marks.add("?");
            params.add(toDb(f, e.getValue()));
        }
        if (shapeColumn() != null && row.getGeometry() != null) {
            columns.add(q(shapeColumn()));
            marks.add("ST_GeomFromText(?, " + srid() + ")");
            params.add(row.getGeometry().toWkt());
        }
        String sql = "insert into " + qn() + (columns.isEmpty() ? " default values" : " (" + String.join(", ", columns) + ") values (" + String.join(", ", marks) + ")");
        if (fs.findFieldIndex(OID) >= 0) {
            Map<String, Object> key = workspace.first(sql + " returning " + OID, params.toArray());
            row.values().put(OID, key.get(OID) instanceof Number ? ((Number) key.get(OID)).intValue() : key.get(OID));
        } else {
            workspace.update(sql, params.toArray());
        }
        row.saved();
    }

    /**
     * Writes the changed values and geometry of the row back, by objectid.
     */
    void update(PgRow row) {
        Object oid = row.getObjectId();
        if (oid == null) throw new IllegalStateException("the row of " + name + " has no objectid to update by");
        IFields fs = getFields();
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String column : row.changed()) {
            IField f = fs.findField(column);
            if (f == null || f.getFieldType() == FieldType.OID || f.getFieldType() == FieldType.Shape) continue;
            sets.add(q(f.getName()) + " = ?");
            params.add(toDb(f, row.values().get(column)));
        }
        if (shapeColumn() != null && row.geometryChanged()) {
            sets.add(q(shapeColumn()) + " = ST_GeomFromText(?, " + srid() + ")");
            params.add(row.getGeometry() == null ? null : row.getGeometry().toWkt());
        }
        if (sets.isEmpty()) return;
        params.add(oid);
        workspace.update("update " + qn() + " set " + String.join(", ", sets) + " where " + OID + " = ?", params.toArray());
        row.saved();
    }

    /**
     * The value for a column of the field's type: text for text columns, numbers and dates as they
     * are, other text left to the server to convert (blank text is null).
     */
    private static Object toDb(IField f, Object v) {
        if (v == null) return null;
        FieldType type = f.getFieldType();
        if (type == FieldType.String || type == FieldType.Text) {
            return v instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) : v.toString();
        }
        if (v instanceof String) return ((String) v).isBlank() ? null : new PgWorkspace.Untyped(((String) v).trim());
        if (v instanceof Boolean && type != FieldType.Unknown) return (Boolean) v ? 1 : 0;
        if (v instanceof Number || v instanceof java.util.Date || v instanceof Boolean || v instanceof java.time.temporal.Temporal) return v;
        return new PgWorkspace.Untyped(v.toString());
    }

    private static int intOf(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }
}
