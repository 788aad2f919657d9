/*
 * Declares one operation that lists information about metadata plugins.
 */
package com.garralin.imagedb.input.service;

import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;

import java.util.List;

public interface ImageMetaDataPluginService {
    List<MetaPluginInfo> list();
}
