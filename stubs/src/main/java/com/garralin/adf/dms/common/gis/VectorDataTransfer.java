package com.garralin.adf.dms.common.gis;

import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Stand-in for the platform's feature copy between two feature classes (a shapefile and a
 * geodatabase table, say): source fields go to target fields of the same name (case-insensitive)
 * or as the field map says, default values on top, geometries projected when the two spatial
 * references differ. Counts total, succeeded and failed features.
 */
public class VectorDataTransfer {
    private boolean isErrorContinue = true;
    private Map<String, String> fieldMap;
    private Map<String, Object> defaultValues;
    private Consumer<String> errorCallback;
    private BooleanSupplier cancelCallback;

    public void setIsErrorContinue(boolean isErrorContinue) {
        this.isErrorContinue = isErrorContinue;
    }

    /**
     * Source field name to target field name; fields not named here still match by name.
     */
    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public void setDefaultValues(Map<String, Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setErrorCallback(Consumer<String> errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setCancelCallback(BooleanSupplier cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    /**
     * Copies the features the filter selects (null: all).
     */
    public TransferResult copyFeature(IFeatureClass srcFc, IFeatureClass targetFc, IQueryFilter filter) {
        TransferResult result = new TransferResult();
        IFeatureCursor searchCursor = null;
        IFeatureCursor insertCursor = null;
        try {
            List<String[]> pairs = fieldPairs(srcFc, targetFc, fieldMap);
            ISpatialReferenceSystem from = srcFc.getSpatialReferenceSystem();
            ISpatialReferenceSystem to = targetFc.getSpatialReferenceSystem();
            boolean project = from != null && to != null && from.getSrid() != null && to.getSrid() != null
                    && from.getSrid() > 0 && to.getSrid() > 0 && !Objects.equals(from.getSrid(), to.getSrid());
            searchCursor = srcFc.searchFeature(filter);
            insertCursor = targetFc.insertFeature();
            IFeature source;
            while ((source = searchCursor.nextFeature()) != null) {
                if (cancelCallback != null && cancelCallback.getAsBoolean()) {
                    result.setSuccess(false);
                    result.setErrorMessage("入库任务已终止");
                    break;
                }
                result.setTotalCount(result.getTotalCount() + 1);
                String error = null;
                try {
                    IFeature target = targetFc.createFeature();
                    copyValues(source, target, pairs, targetFc.getFields(), defaultValues);
                    IGeometry geometry = source.getGeometry();
                    if (geometry != null && project) {
                        geometry = geometry.projectToCopy(from, to);
                    }
                    target.setGeometry(geometry);
                    if (!insertCursor.insertFeature(target)) {
                        error = "写入失败";
                    }
                } catch (Exception e) {
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                if (error == null) {
                    result.setSuccessCount(result.getSuccessCount() + 1);
                    continue;
                }
                result.setFailCount(result.getFailCount() + 1);
                if (result.getErrorMessage() == null) {
                    result.setErrorMessage(error);
                }
                if (errorCallback != null) {
                    errorCallback.accept(String.format("第%d条数据入库失败：%s", result.getTotalCount(), error));
                }
                if (!isErrorContinue) {
                    break;
                }
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            if (errorCallback != null) {
                errorCallback.accept(result.getErrorMessage());
            }
        } finally {
            if (searchCursor != null) {
                searchCursor.release();
            }
            if (insertCursor != null) {
                insertCursor.release();
            }
        }
        if (result.getFailCount() > 0) {
            result.setSuccess(false);
            result.setErrorMessage(String.format("%d条数据入库失败：%s", result.getFailCount(), result.getErrorMessage()));
        }
        return result;
    }

    /**
     * Pairs of [target field, source field]: by the field map, else by the same name (not the
     * object id or the shape).
     */
    public static List<String[]> fieldPairs(ITable src, ITable target, Map<String, String> fieldMap) {
        List<String[]> pairs = new ArrayList<>();
        IFields targetFields = target.getFields();
        IFields srcFields = src.getFields();
        String shape = target instanceof IFeatureClass ? ((IFeatureClass) target).getShapeFieldName() : null;
        for (int i = 0; i < targetFields.getFieldCount(); i++) {
            IField field = targetFields.getField(i);
            if (field == null || field.getFieldType() == FieldType.OID || field.getFieldType() == FieldType.Shape
                    || field.getName().equalsIgnoreCase(target.getOidFieldName()) || field.getName().equalsIgnoreCase(shape)) {
                continue;
            }
            IField srcField = srcFields.findField(field.getName());
            if (fieldMap != null) {
                for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                    if (field.getName().equalsIgnoreCase(entry.getValue()) && srcFields.findField(entry.getKey()) != null) {
                        srcField = srcFields.findField(entry.getKey());
                    }
                }
            }
            if (srcField != null && srcField.getFieldType() != FieldType.Shape && srcField.getFieldType() != FieldType.OID) {
                pairs.add(new String[]{field.getName(), srcField.getName()});
            }
        }
        return pairs;
    }

    public static void copyValues(IRow source, IRow target, List<String[]> pairs, IFields targetFields, Map<String, Object> defaultValues) {
        for (String[] pair : pairs) {
            target.setValue(pair[0], source.getValue(pair[1]));
        }
        if (defaultValues != null) {
            for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
                if (targetFields.findFieldIndex(entry.getKey()) >= 0) {
                    target.setValue(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
