package com.garralin.webstore.input.plugin;

import com.garralin.webstore.input.dto.ImpPluginDTO;

import java.lang.reflect.InvocationTargetException;

/**
 * Stand-in for the platform's plug-in factory: instantiates the plug-in class of a schema by its
 * no-argument constructor (plug-ins fetch their services from the Spring context, so this runs
 * after the context is up).
 */
public class PluginManager {

    public static IImportPlugin createImportPlugin(ImpPluginDTO plugin) {
        if (plugin == null || plugin.getClassName() == null || plugin.getClassName().trim().isEmpty()) {
            throw new IllegalArgumentException("未指定入库插件");
        }
        return createImportPlugin(plugin.getClassName().trim());
    }

    public static IImportPlugin createImportPlugin(String className) {
        Class<?> type;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            type = Class.forName(className, true, loader != null ? loader : PluginManager.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("入库插件不存在：" + className, e);
        }
        if (!IImportPlugin.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("不是入库插件：" + className);
        }
        try {
            return (IImportPlugin) type.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            throw new IllegalStateException("入库插件创建失败：" + className + "，" + cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("入库插件创建失败：" + className + "，" + e.getMessage(), e);
        }
    }
}
