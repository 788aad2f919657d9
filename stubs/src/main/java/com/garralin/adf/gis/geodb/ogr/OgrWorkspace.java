package com.garralin.adf.gis.geodb.ogr;

import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.ogr.ogrConstants;
import org.gdal.osr.SpatialReference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Stand-in for the platform's file geodatabase workspace (the local "file layer" workspace), on
 * OGR's ESRI Shapefile driver: the workspace is a folder and each name.shp in it is the feature
 * class name (matched case-insensitively). The object id is the OGR FID, exposed as "objectid";
 * the geometry is exposed as "shape". Text is written as UTF-8 (a .cpg file) and read through the
 * driver's .cpg / code page handling. Each feature class opened is kept open (one OGR data source
 * per .shp) until close(). Mosaic datasets and SQL are not supported.
 */
public class OgrWorkspace implements IFeatureWorkspace {
    static final String OID = "objectid";
    static final String SHAPE = "shape";
    static final int DEFAULT_SRID = 4490;
    static final String DRIVER = "ESRI Shapefile";
    /** The files that make up a shapefile, besides .shp. */
    static final String[] SIDE_FILES = {".shx", ".dbf", ".prj", ".cpg", ".qix", ".sbn", ".sbx", ".qpj", ".shp.xml"};

    private static volatile boolean registered;

    private final File folder;
    private final Map<String, OgrFeatureClass> open = new LinkedHashMap<>();

    /**
     * The workspace on folder (created when missing).
     */
    public OgrWorkspace(String folder) {
        this.folder = new File(folder).getAbsoluteFile();
        if (!this.folder.isDirectory() && !this.folder.mkdirs() && !this.folder.isDirectory()) {
            throw new IllegalStateException("cannot create the folder " + this.folder);
        }
        registerDrivers();
    }

    public String getPath() {
        return folder.getPath();
    }

    @Override
    public synchronized IFeatureClass openFeatureClass(String name) {
        File shp = findShapefile(name);
        if (shp == null) return null;
        String key = baseName(shp).toLowerCase(Locale.ROOT);
        OgrFeatureClass fc = open.get(key);
        if (fc != null) return fc;
        Driver driver = driver();
        boolean update = true;
        DataSource ds = shp.canWrite() ? driver.Open(shp.getPath(), 1) : null;
        if (ds == null) {
            update = false;
            ds = driver.Open(shp.getPath(), 0);
        }
        if (ds == null) return null;
        Layer layer = ds.GetLayerCount() > 0 ? ds.GetLayer(0) : null;
        if (layer == null) {
            ds.delete();
            return null;
        }
        fc = new OgrFeatureClass(this, baseName(shp), shp, ds, layer, update);
        open.put(key, fc);
        return fc;
    }

    /**
     * A .shp opens as a feature class; there are no plain tables.
     */
    @Override
    public ITable openTable(String name) {
        return openFeatureClass(name);
    }

    /**
     * Always null: a folder of shapefiles has no mosaic datasets.
     */
    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        return null;
    }

    @Override
    public IGeoDataset openGeoDataset(String name) {
        return openFeatureClass(name);
    }

    /**
     * Creates name.shp (with .shx, .dbf, .prj and a .cpg saying UTF-8) for the fields other than
     * OID and Shape; the reference system is the srid of a Shape field of fields (else 4490), the
     * geometry type the feature type (else the Shape field's). Field names longer than 10
     * bytes (UTF-8) are cut to 10, between characters; a second field of the same name is left
     * out.
     */
    @Override
    public synchronized IFeatureClass createFeatureClass(String name, IFields fields, FeatureType featureType, String shapeFieldName, String configKeyword) {
        String base = bare(name);
        if (base.isEmpty()) throw new IllegalArgumentException("no feature class name");
        if (findShapefile(base) != null) throw new IllegalStateException("feature class " + base + " exists in " + folder);
        IField shapeField = null;
        for (int i = 0; fields != null && i < fields.getFieldCount(); i++) {
            IField f = fields.getField(i);
            if (f != null && f.getFieldType() == FieldType.Shape) {
                shapeField = f;
                break;
            }
        }
        int srid = shapeField != null && shapeField.getSrid() > 0 ? shapeField.getSrid() : DEFAULT_SRID;
        if ((featureType == null || featureType == FeatureType.Unknown) && shapeField != null && shapeField.getGeometryType() != null
                && shapeField.getGeometryType() != GeometryType.Unknown) {
            featureType = FeatureType.valueOf(shapeField.getGeometryType().name());
        }
        File shp = new File(folder, base + ".shp");
        SpatialReference srs = new SpatialReference();
        DataSource ds = null;
        try {
            srs.ImportFromEPSG(srid);
            ds = driver().CreateDataSource(shp.getPath());
            if (ds == null) throw new IllegalStateException("OGR cannot create " + shp);
            Vector<String> options = new Vector<>();
            options.add("ENCODING=UTF-8");
            Layer layer = ds.CreateLayer(base, srs, geometryType(featureType), options);
            if (layer == null) throw new IllegalStateException("OGR cannot create the layer " + shp);
            Set<String> names = new HashSet<>();
            for (int i = 0; fields != null && i < fields.getFieldCount(); i++) {
                IField f = fields.getField(i);
                if (f == null || f.getName() == null || f.getFieldType() == FieldType.Shape || f.getFieldType() == FieldType.OID
                        || OID.equalsIgnoreCase(f.getName()) || !names.add(dbfFieldName(f.getName()).toLowerCase(Locale.ROOT))) {
                    continue;
                }
                createField(layer, f);
            }
        } finally {
            if (ds != null) ds.delete();
            srs.delete();
        }
        return openFeatureClass(base);
    }

    @Override
    public IMosaicDataset createMosaicDataset(String name, int srid, IFields attributeFields) {
        throw new UnsupportedOperationException("镶嵌数据集不能建在文件工作空间（shapefile 文件夹）中：" + folder);
    }

    @Override
    public Boolean datasetExist(String name) {
        return findShapefile(name) != null;
    }

    @Override
    public int excuteSql(String sql) {
        throw unsupportedSql();
    }

    @Override
    public Map<String, Object> queryOne(String sql) {
        throw unsupportedSql();
    }

    @Override
    public List<Map<String, Object>> queryList(String sql) {
        throw unsupportedSql();
    }

    @Override
    public Object queryScalar(String sql) {
        throw unsupportedSql();
    }

    /**
     * Closes every feature class opened (writing the files); the workspace can be used again.
     */
    @Override
    public synchronized void close() {
        RuntimeException failure = null;
        for (OgrFeatureClass fc : new ArrayList<>(open.values())) {
            try {
                fc.close();
            } catch (RuntimeException e) {
                if (failure == null) failure = e;
            }
        }
        open.clear();
        if (failure != null) throw failure;
    }

    // ---- used by the feature classes ----

    synchronized void forget(OgrFeatureClass fc) {
        open.values().remove(fc);
    }

    static void createField(Layer layer, IField f) {
        FieldDefn defn = new FieldDefn(dbfFieldName(f.getName()), fieldType(f.getFieldType()));
        try {
            FieldType type = f.getFieldType() == null ? FieldType.Unknown : f.getFieldType();
            switch (type) {
                case Short:
                case Int:
                case Long:
                case DateTime:
                    break;
                case Float:
                case Double:
                case Decimal:
                    if (f.getPrecision() > 0 && f.getLength() > f.getPrecision() && f.getLength() <= 254) {
                        defn.SetWidth(f.getLength());
                        defn.SetPrecision(f.getPrecision());
                    }
                    break;
                default:
                    defn.SetWidth(f.getLength() > 0 && f.getLength() < 254 ? f.getLength() : 254);
            }
            layer.CreateField(defn, 1);
        } finally {
            defn.delete();
        }
    }

    static int fieldType(FieldType type) {
        switch (type == null ? FieldType.Unknown : type) {
            case OID:
            case Short:
            case Int:
                return ogrConstants.OFTInteger;
            case Long:
                return ogrConstants.OFTInteger64;
            case Float:
            case Double:
            case Decimal:
                return ogrConstants.OFTReal;
            case DateTime:
                // A dbf has dates only; the driver would turn OFTDateTime into OFTDate anyway.
                return ogrConstants.OFTDate;
            default:
                return ogrConstants.OFTString;
        }
    }

    static int geometryType(FeatureType type) {
        switch (type == null ? FeatureType.Unknown : type) {
            case Point:
                return ogrConstants.wkbPoint;
            case Polyline:
                return ogrConstants.wkbLineString;
            case Polygon:
                return ogrConstants.wkbPolygon;
            default:
                return ogrConstants.wkbUnknown;
        }
    }

    static Driver driver() {
        registerDrivers();
        Driver driver = ogr.GetDriverByName(DRIVER);
        if (driver == null) throw new IllegalStateException("GDAL has no " + DRIVER + " driver");
        return driver;
    }

    static void registerDrivers() {
        if (registered) return;
        synchronized (OgrWorkspace.class) {
            if (registered) return;
            try {
                ogr.RegisterAll();
            } catch (UnsatisfiedLinkError e) {
                throw new IllegalStateException("GDAL native library gdalalljni not loaded: build module stubs (stubs/target/native) "
                        + "and start the JVM with -Djava.library.path pointing there", e);
            }
            registered = true;
        }
    }

    /**
     * The name as a dbf keeps it: at most 10 bytes of UTF-8, cut between characters (the driver
     * would cut a Chinese name inside a character).
     */
    static String dbfFieldName(String name) {
        String n = name.trim();
        while (n.getBytes(StandardCharsets.UTF_8).length > 10) {
            n = n.substring(0, n.offsetByCodePoints(n.codePointCount(0, n.length()), -1));
        }
        return n;
    }

    /**
     * The name without a folder and without a .shp extension.
     */
    static String bare(String name) {
        if (name == null) return "";
        String n = new File(name.trim()).getName();
        return n.toLowerCase(Locale.ROOT).endsWith(".shp") ? n.substring(0, n.length() - 4) : n;
    }

    static String baseName(File shp) {
        String n = shp.getName();
        return n.substring(0, n.length() - 4);
    }

    /**
     * The .shp of name in the folder (an exact match first, else ignoring case), or null.
     */
    File findShapefile(String name) {
        String base = bare(name);
        if (base.isEmpty()) return null;
        File exact = new File(folder, base + ".shp");
        if (exact.isFile()) return exact;
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().equalsIgnoreCase(base + ".shp")) return files[i];
        }
        return null;
    }

    private UnsupportedOperationException unsupportedSql() {
        return new UnsupportedOperationException("文件工作空间（shapefile 文件夹）不支持执行 SQL：" + folder);
    }
}
