package com.garralin.adf.gis.geodb.field;

/**
 * Stand-in for the platform's field list; names are matched case-insensitively.
 */
public interface IFields {
    void addField(IField field);

    int getFieldCount();

    /**
     * The field at index, or null for an index out of range (such as -1).
     */
    IField getField(int index);

    int findFieldIndex(String name);

    IField findField(String name);
}
