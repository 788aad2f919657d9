/*
 * Attribute-table contract: the field schema and its changes, plus row creation and the insert and
 * search cursors.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

/**
 * Stand-in for the platform's attribute table.
 */
public interface ITable extends IGeoDataset {
    IFields getFields();

    String getOidFieldName();

    IFeatureWorkspace getWorkspace();

    void addField(IField field);

    void alterField(String oldName, IField newField);

    IRow createRow();

    ICursor insertRow();

    ICursor searchRow(IQueryFilter filter);
}
