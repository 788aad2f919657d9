package com.garralin.adf.dms.catalog.constant;

/**
 * Stand-in for the platform's kinds of resource catalogue nodes.
 */
public enum ResCatalogNodeTypeEnum {
    FolderNode(0),
    DatasetNode(1);

    private final int value;

    ResCatalogNodeTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
