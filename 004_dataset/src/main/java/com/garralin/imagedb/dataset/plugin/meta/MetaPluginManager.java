/*
 * Creates metadata plugins by reflection and supplies the snapshot unzip directory they share.
 * createImageMetaDataPlugin loads the configured class name and builds it with its no-argument
 * constructor. It casts the result to IImageMetaDataPlugin and hands it its config file before
 * returning it.
 */
package com.garralin.imagedb.dataset.plugin.meta;

import com.garralin.adf.dms.common.web.EnvironmentConfig;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaPluginManager {
    private static final Logger log = LoggerFactory.getLogger(MetaPluginManager.class);

    public static IImageMetaDataPlugin createImageMetaDataPlugin(MetaPluginInfo pluginInfo, boolean isGeoMosaicImageDataset) throws Exception
    {
        Class<?> aClass = Class.forName(pluginInfo.getPluginClassName());
        IImageMetaDataPlugin imageMetaDataPlugin = (IImageMetaDataPlugin)aClass.newInstance();
        imageMetaDataPlugin.setConfigFile(pluginInfo.getConfigFile(), isGeoMosaicImageDataset);
        return imageMetaDataPlugin;
    }

    // 获取快视图临时解压目录，不存在时创建
    public static Path getSnapshotUnZipDir()
    {
        // The directory comes from project.image-snapshot-unZip, else the relative path snapshot.
        // If creating it fails, the error is only logged and the path is still returned.
        Path snapshotPath = Paths.get(EnvironmentConfig.getProperty("project.image-snapshot-unZip", "snapshot"));
        try {
            File file = snapshotPath.toFile();
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            log.error("快视图解压目录创建失败", e);
        }
        return snapshotPath;
    }
}
