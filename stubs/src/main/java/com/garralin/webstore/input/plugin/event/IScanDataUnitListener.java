package com.garralin.webstore.input.plugin.event;

import java.util.EventObject;

/**
 * Stand-in for the platform's scan callback: called synchronously once per scanned unit with an
 * {@link ImportScanUnitEventArgs}.
 */
@FunctionalInterface
public interface IScanDataUnitListener {
    void onDataUnitScaned(EventObject eventObject);
}
