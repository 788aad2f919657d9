package com.garralin.imagedb.dataset.service;

import com.garralin.imagedb.dataset.plugin.meta.MetaPluginInfo;

import java.util.List;

/**
 * Lists the available image metadata plugins.
 */
public interface ImageMetaDataPluginService {
    List<MetaPluginInfo> list();
}
