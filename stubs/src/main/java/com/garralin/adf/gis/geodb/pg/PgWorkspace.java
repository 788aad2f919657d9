package com.garralin.adf.gis.geodb.pg;

import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.JtsGeometry;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import org.locationtech.jts.io.WKBReader;
import org.springframework.util.LinkedCaseInsensitiveMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's geodatabase workspace, on plain JDBC over PostgreSQL + PostGIS
 * (schema public). Names are stored in lower case and resolved case-insensitively. Feature types of
 * the feature classes created here are kept in gwmd_feature_class, mosaic datasets in gwmd_mosaic
 * (each with its catalog feature class gwmd_name_cat).
 */
public class PgWorkspace implements IFeatureWorkspace {
    static final String OID = "objectid";
    static final String FC_REGISTRY = "gwmd_feature_class";
    static final String MOSAIC_REGISTRY = "gwmd_mosaic";
    static final int DEFAULT_SRID = 4490;

    private final Connection connection;
    private final boolean ownsConnection;

    public PgWorkspace(String jdbcUrl, String user, String password) {
        try {
            connection = DriverManager.getConnection(jdbcUrl, user, password);
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot connect to " + jdbcUrl + ": " + e.getMessage(), e);
        }
        ownsConnection = true;
    }

    /**
     * Over a connection that the caller owns (close() leaves it open).
     */
    public PgWorkspace(Connection connection) {
        this.connection = connection;
        this.ownsConnection = false;
    }

    @Override
    public IFeatureClass openFeatureClass(String name) {
        ITable table = openTable(name);
        return table instanceof IFeatureClass ? (IFeatureClass) table : null;
    }

    @Override
    public ITable openTable(String name) {
        String table = resolveTable(name);
        if (table == null) return null;
        Map<String, Object> geo = first("select f_geometry_column, srid, type from geometry_columns where f_table_schema = 'public' and f_table_name = ?"
                + " order by (f_geometry_column = 'shape') desc", table);
        if (geo == null) return new PgTable(this, table);
        return new PgFeatureClass(this, table, (String) geo.get("f_geometry_column"), ((Number) geo.get("srid")).intValue(), (String) geo.get("type"));
    }

    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        if (name == null || !tableExists(MOSAIC_REGISTRY)) return null;
        Map<String, Object> row = first("select name, srid from " + MOSAIC_REGISTRY + " where lower(name) = lower(?)", bare(name));
        return row == null ? null : new PgMosaicDataset(this, (String) row.get("name"), row.get("srid") == null ? 0 : ((Number) row.get("srid")).intValue());
    }

    @Override
    public IGeoDataset openGeoDataset(String name) {
        ITable table = openTable(name);
        return table != null ? table : openMosaicDataset(name);
    }

    /**
     * Creates table name (lower case) with objectid serial primary key, the fields other than OID
     * and Shape, and a geometry(Geometry, srid) column; the SRID comes from a Shape field of fields,
     * else 4490. The feature type is recorded in gwmd_feature_class.
     */
    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType featureType, String shapeFieldName, String configKeyword) {
        String table = bare(name).toLowerCase(Locale.ROOT);
        IField shapeField = null;
        List<String> columns = new ArrayList<>();
        columns.add(OID + " serial primary key");
        for (int i = 0; fields != null && i < fields.getFieldCount(); i++) {
            IField f = fields.getField(i);
            if (f.getFieldType() == FieldType.Shape) {
                if (shapeField == null) shapeField = f;
            } else if (f.getFieldType() != FieldType.OID && !OID.equalsIgnoreCase(f.getName())) {
                columns.add(columnDef(f));
            }
        }
        String shape = shapeField != null ? shapeField.getName() : shapeFieldName == null || shapeFieldName.isBlank() ? "shape" : shapeFieldName;
        int srid = shapeField != null && shapeField.getSrid() > 0 ? shapeField.getSrid() : DEFAULT_SRID;
        columns.add(q(shape.toLowerCase(Locale.ROOT)) + " geometry(Geometry," + srid + ")");
        if ((featureType == null || featureType == FeatureType.Unknown) && shapeField != null && shapeField.getGeometryType() != null) {
            featureType = FeatureType.valueOf(shapeField.getGeometryType().name());
        }
        update("create table " + qn(table) + " (" + String.join(", ", columns) + ")");
        update("create table if not exists " + FC_REGISTRY + " (name varchar primary key, feature_type int)");
        update("insert into " + FC_REGISTRY + " (name, feature_type) values (?, ?) on conflict (name) do update set feature_type = excluded.feature_type",
                table, (featureType == null ? FeatureType.Unknown : featureType).getValue());
        return openFeatureClass(table);
    }

    /**
     * Creates mosaic dataset name: its row in gwmd_mosaic and its catalog feature class gwmd_name_cat
     * (objectid, shape, name, urihash, category default 1, cell_size and the attribute fields).
     */
    public IMosaicDataset createMosaicDataset(String name, int srid, IFields attributeFields) {
        String mosaic = bare(name);
        if (openMosaicDataset(mosaic) != null) throw new IllegalStateException("mosaic dataset " + mosaic + " exists");
        int sr = srid > 0 ? srid : DEFAULT_SRID;
        Fields fields = new Fields();
        fields.addField(new Field("shape", "shape", GeometryType.Polygon, sr));
        fields.addField(new Field("name", "name", FieldType.String, 255));
        fields.addField(new Field("urihash", "urihash", FieldType.String, 2000));
        fields.addField(new Field("category", "category", FieldType.Int, 32, 0, true, 1));
        fields.addField(new Field("cell_size", "cell_size", FieldType.Double));
        for (int i = 0; attributeFields != null && i < attributeFields.getFieldCount(); i++) {
            IField f = attributeFields.getField(i);
            if (f.getFieldType() != FieldType.Shape && f.getFieldType() != FieldType.OID && fields.findFieldIndex(f.getName()) < 0) fields.addField(f);
        }
        update("create table if not exists " + MOSAIC_REGISTRY + " (name varchar primary key, srid int, extent varchar, storage_type varchar,"
                + " storage_user varchar, storage_password varchar, invalid_value float8, min_cell_size float8, max_cell_size float8)");
        createFeatureClass(PgMosaicDataset.catalogName(mosaic), fields, FeatureType.Polygon, "shape", null);
        update("insert into " + MOSAIC_REGISTRY + " (name, srid) values (?, ?)", mosaic, sr);
        return openMosaicDataset(mosaic);
    }

    @Override
    public Boolean datasetExist(String name) {
        return resolveTable(name) != null || openMosaicDataset(name) != null;
    }

    @Override
    public int excuteSql(String sql) {
        try (Statement st = connection.createStatement()) {
            return st.execute(sql) ? 0 : Math.max(st.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    @Override
    public Map<String, Object> queryOne(String sql) {
        return first(sql);
    }

    @Override
    public List<Map<String, Object>> queryList(String sql) {
        return query(sql);
    }

    @Override
    public Object queryScalar(String sql) {
        return scalar(sql);
    }

    @Override
    public void close() {
        if (!ownsConnection) return;
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot close the connection: " + e.getMessage(), e);
        }
    }

    // ---- JDBC helpers ----

    /**
     * Rows as case-insensitive maps keyed by column label; geometry columns come back as
     * IGeometry. Without params the SQL runs as a plain statement.
     */
    List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Statement st = params.length == 0 ? connection.createStatement() : connection.prepareStatement(sql)) {
            ResultSet rs;
            if (st instanceof PreparedStatement) {
                bind((PreparedStatement) st, params);
                rs = ((PreparedStatement) st).executeQuery();
            } else {
                rs = st.executeQuery(sql);
            }
            try (rs) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedCaseInsensitiveMap<>(md.getColumnCount());
                    for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), value(rs, md, i));
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
        return rows;
    }

    Map<String, Object> first(String sql, Object... params) {
        List<Map<String, Object>> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    Object scalar(String sql, Object... params) {
        Map<String, Object> row = first(sql, params);
        return row == null || row.isEmpty() ? null : row.values().iterator().next();
    }

    int update(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    boolean tableExists(String table) {
        return scalar("select to_regclass(?)", "public." + q(table)) != null;
    }

    /**
     * The stored name of table name in schema public (case-insensitive), or null.
     */
    String resolveTable(String name) {
        if (name == null || name.isBlank()) return null;
        return (String) scalar("select table_name from information_schema.tables where table_schema = 'public' and lower(table_name) = lower(?)"
                + " order by (table_name = lower(table_name)) desc limit 1", bare(name));
    }

    private static Object value(ResultSet rs, ResultSetMetaData md, int i) throws SQLException {
        Object v = rs.getObject(i);
        String type = md.getColumnTypeName(i);
        if (v == null || !("geometry".equalsIgnoreCase(type) || "geography".equalsIgnoreCase(type))) return v;
        try {
            return new JtsGeometry(new WKBReader().read(WKBReader.hexToBytes(rs.getString(i))));
        } catch (Exception e) {
            return v;
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Untyped) ps.setObject(i + 1, ((Untyped) v).text, Types.OTHER);
            else if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time))
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) v).getTime()));
            else if (v instanceof LocalDateTime) ps.setTimestamp(i + 1, Timestamp.valueOf((LocalDateTime) v));
            else if (v instanceof LocalDate) ps.setDate(i + 1, java.sql.Date.valueOf((LocalDate) v));
            else if (v instanceof IGeometry) ps.setString(i + 1, ((IGeometry) v).toWkt());
            else ps.setObject(i + 1, v);
        }
    }

    private static IllegalStateException failure(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
    }

    /**
     * A text value that the server converts to the column's type.
     */
    static final class Untyped {
        final String text;

        Untyped(String text) {
            this.text = text;
        }
    }

    // ---- names and types ----

    static String q(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    static String qn(String table) {
        return "public." + q(table);
    }

    /**
     * The name without a leading "public.".
     */
    static String bare(String name) {
        String n = name.trim();
        return n.regionMatches(true, 0, "public.", 0, 7) ? n.substring(7) : n;
    }

    static String columnDef(IField f) {
        String def = q(f.getName().toLowerCase(Locale.ROOT)) + " " + sqlType(f);
        Object dv = f.getDefaultValue();
        if (dv != null) {
            def += " default " + (dv instanceof Number || dv instanceof Boolean ? dv.toString() : "'" + dv.toString().replace("'", "''") + "'");
            if (!f.isNullable()) def += " not null";
        }
        return def;
    }

    static String sqlType(IField f) {
        FieldType type = f.getFieldType() == null ? FieldType.Unknown : f.getFieldType();
        switch (type) {
            case OID:
            case Int:
                return "integer";
            case Short:
                return "smallint";
            case Long:
                return "bigint";
            case Float:
                return "real";
            case Double:
                return "double precision";
            case Decimal:
                return "numeric";
            case Text:
                return "text";
            case DateTime:
                return "timestamp";
            case Shape:
                return "geometry(Geometry," + (f.getSrid() > 0 ? f.getSrid() : DEFAULT_SRID) + ")";
            default:
                return "varchar(" + (f.getLength() > 0 ? f.getLength() : 255) + ")";
        }
    }

    static FieldType fieldType(String column, String udtName) {
        if (OID.equalsIgnoreCase(column)) return FieldType.OID;
        switch (udtName) {
            case "int2":
                return FieldType.Short;
            case "int4":
                return FieldType.Int;
            case "int8":
                return FieldType.Long;
            case "float4":
                return FieldType.Float;
            case "float8":
                return FieldType.Double;
            case "numeric":
                return FieldType.Decimal;
            case "varchar":
            case "bpchar":
                return FieldType.String;
            case "text":
                return FieldType.Text;
            case "timestamp":
            case "timestamptz":
            case "date":
                return FieldType.DateTime;
            case "geometry":
                return FieldType.Shape;
            default:
                return FieldType.Unknown;
        }
    }
}
