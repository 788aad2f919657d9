/*
 * Reads and writes this mosaic's row of the registry table by name, and opens the catalog feature
 * class on first use, then reuses it. addRaster builds a catalog row from the raster's info and
 * inserts it, turning any runtime failure into -1. The extent and the cell size range are
 * recomputed from the catalog rows in SQL.
 */
package com.garralin.adf.gis.geodb.pg;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.info.RasterInfo;
import com.garralin.adf.gis.raster.info.RasterStorageInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;
import java.util.Map;

import static com.garralin.adf.gis.geodb.pg.PgWorkspace.MOSAIC_REGISTRY;

/**
 * Stand-in for the platform's mosaic dataset: a row of gwmd_mosaic (srid, extent WKT, storage
 * info, invalid value, cell size range) and the catalog feature class gwmd_name_cat, one row per
 * raster. Created by PgWorkspace.createMosaicDataset.
 */
public class PgMosaicDataset implements IMosaicDataset {
    private static final Logger log = LoggerFactory.getLogger(PgMosaicDataset.class);

    private final PgWorkspace workspace;
    private final String name;
    private final int srid;
    private PgFeatureClass catalog;

    PgMosaicDataset(PgWorkspace workspace, String name, int srid) {
        this.workspace = workspace;
        this.name = name;
        this.srid = srid;
    }

    static String catalogName(String mosaic) {
        return "gwmd_" + mosaic.toLowerCase(Locale.ROOT) + "_cat";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GeoDatasetType getType() {
        return GeoDatasetType.MosaicDataset;
    }

    @Override
    public IFeatureClass getCatalog() {
        if (catalog == null) catalog = (PgFeatureClass) workspace.openFeatureClass(catalogName(name));
        return catalog;
    }

    @Override
    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return SpatialReferenceSystemFunc.createSpatialReference(srid);
    }

    /**
     * The SRS, extent, storage info (null without a storage type), invalid value (null or one value)
     * and smallest cell size (as resolution) of the mosaic.
     */
    @Override
    public RasterInfo getRasterInfo() {
        RasterInfo info = new RasterInfo();
        info.setSpatialReferenceSystem(getSpatialReferenceSystem());
        Map<String, Object> r = workspace.first("select * from " + MOSAIC_REGISTRY + " where name = ?", name);
        if (r == null) return info;
        if (r.get("storage_type") != null) {
            RasterStorageInfo storage = new RasterStorageInfo();
            storage.setType((String) r.get("storage_type"));
            storage.setUserName((String) r.get("storage_user"));
            storage.setPassword((String) r.get("storage_password"));
            info.setStorageInfo(storage);
        }
        if (r.get("invalid_value") != null) info.setInvalidValue(new Double[]{((Number) r.get("invalid_value")).doubleValue()});
        if (r.get("min_cell_size") != null) {
            info.setXResolution(((Number) r.get("min_cell_size")).doubleValue());
            info.setYResolution(info.getXResolution());
        }
        IGeometry extent = GeometryFunc.createGeometry((String) r.get("extent"));
        if (extent != null) info.setExtent(extent.getEnvelope());
        return info;
    }

    /**
     * Inserts a catalog row: footprint (or the raster's extent), urihash = raster path ("" without a
     * raster), name = its file name, category 1, cell_size = the raster's x resolution, and the
     * attributes that name catalog columns. Returns the objectid, -1 on failure.
     */
    @Override
    public int addRaster(IRasterDataset raster, IGeometry footprint, Map<String, Object> attributes, Boolean overwrite) {
        try {
            RasterInfo info = raster == null ? null : raster.getRasterInfo();
            String path = info == null || info.getRasterPath() == null ? "" : info.getRasterPath();
            IGeometry shape = footprint;
            if (shape == null && info != null && info.getExtent() != null) {
                shape = GeometryFunc.createGeometry(info.getExtent().toWkt());
                if (shape != null) shape = shape.projectToCopy(info.getSpatialReferenceSystem(), getSpatialReferenceSystem());
            }
            PgFeatureClass cat = (PgFeatureClass) getCatalog();
            if (Boolean.TRUE.equals(overwrite)) workspace.update("delete from " + cat.qn() + " where urihash = ?", path);
            PgRow row = new PgRow(cat);
            // Backslashes are turned into slashes before searching. C:\data\a.tif gives a last
            // slash at 7 and the name a.tif, while an empty path gives -1 and an empty name.
            row.setValue("name", path.substring(path.replace('\\', '/').lastIndexOf('/') + 1));
            row.setValue("urihash", path);
            row.setValue("category", 1);
            if (info != null && info.getXResolution() > 0) row.setValue("cell_size", info.getXResolution());
            row.setGeometry(shape);
            if (attributes != null) {
                attributes.forEach((key, value) -> {
                    if (key != null && cat.getFields().findFieldIndex(key) >= 0) row.setValue(key, value);
                });
            }
            cat.insert(row);
            return (Integer) row.getObjectId();
        } catch (RuntimeException e) {
            log.error("镶嵌数据集{}添加栅格失败", name, e);
            return -1;
        }
    }

    @Override
    public void updateExtent() {
        PgFeatureClass cat = (PgFeatureClass) getCatalog();
        workspace.update("update " + MOSAIC_REGISTRY + " set extent = (select ST_AsText(ST_Extent(" + PgWorkspace.q(cat.getShapeFieldName())
                + ")::geometry) from " + cat.qn() + ") where name = ?", name);
    }

    @Override
    public void changeExtent(IEnvelope extent) {
        workspace.update("update " + MOSAIC_REGISTRY + " set extent = ? where name = ?", extent == null ? null : extent.toWkt(), name);
    }

    @Override
    public void calculateCellSizeRanges() {
        String cat = ((PgFeatureClass) getCatalog()).qn();
        workspace.update("update " + MOSAIC_REGISTRY + " set min_cell_size = (select min(cell_size) from " + cat + "), max_cell_size = (select max(cell_size) from "
                + cat + ") where name = ?", name);
    }
}
