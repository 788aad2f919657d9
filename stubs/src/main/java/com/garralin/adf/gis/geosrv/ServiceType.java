package com.garralin.adf.gis.geosrv;

/**
 * Stand-in for the platform's kinds of published map services; the value goes into
 * DatasetRenderDTO.serviceType.
 */
public enum ServiceType {
    /** Vector-tile service. */
    VTileService(1),
    /** Dynamic (image) tile service. */
    DTileService(2);

    private final int value;

    ServiceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
