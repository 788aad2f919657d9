/*
 * Creates metadata-reading plugins by loading a class by name and instantiating it, and supplies
 * the directory where snapshot files are unpacked.
 */
package com.garralin.imagedb.input.plugin.meta;

import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.imagedb.input.dto.meta.ImageMetaPluginDTO;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaPluginManager {
    private static final Logger log = LoggerFactory.getLogger(MetaPluginManager.class);
    /**
     * Class.forName loads the named class and newInstance calls its no-argument constructor; the
     * cast throws ClassCastException if the class is not an IImageMetaDataPlugin, and this
     * overload then configures it with a config file.
     */
    public static IImageMetaDataPlugin createImageMetaDataPlugin(MetaPluginInfo pluginInfo) throws Exception {
        Class<?> pluginClass = Class.forName(pluginInfo.getPluginClassName());
        IImageMetaDataPlugin imageMetaDataPlugin = (IImageMetaDataPlugin) pluginClass.newInstance();
        imageMetaDataPlugin.setConfigFile(pluginInfo.getConfigFile());
        return imageMetaDataPlugin;
    }

    /**
     * Same reflective creation, but the plugin is configured with the DTO's field mapping instead
     * of a config file.
     */
    public static IImageMetaDataPlugin createImageMetaDataPlugin(ImageMetaPluginDTO metaPlugin) throws Exception {
        Class<?> pluginClass = Class.forName(metaPlugin.getPluginClassname());
        IImageMetaDataPlugin imageMetaDataPlugin = (IImageMetaDataPlugin) pluginClass.newInstance();
        imageMetaDataPlugin.setMatchFields(metaPlugin.getFieldMapping());
        return imageMetaDataPlugin;
    }

    /**
     * Reads the path from property project.image-snapshot-unZip, defaulting to the relative path
     * "snapshot", and creates any missing directories; a failure is only logged, so the path is
     * returned even when the directory does not exist.
     */
    public static Path getSnapshotUnZipDir(){
        Path snapshotPath = Paths.get(EnvironmentConfig.getProperty("project.image-snapshot-unZip", "snapshot"));
        try {
            File file = snapshotPath.toFile();
            if(!file.exists()){
                file.mkdirs();
            }
        }catch (Exception e){
            log.error("快视图解压目录创建失败", e);
        }
        return snapshotPath;
    }
}
