/*
 * Builds the list of metadata plugins from plugin-config.xml. A file at
 * image/meta/plugin-config.xml under the working directory takes priority; otherwise the same path
 * is loaded from the classpath. Each PluginInfo element below the first root element becomes a
 * MetaPluginInfo carrying its Name, ClassName and ConfigFile attributes. Any failure, including a
 * missing root element, is rethrown as a RuntimeException, and no partial list is returned.
 */
package com.garralin.imagedb.input.service.impl;

import cn.hutool.core.io.resource.ResourceUtil;

import com.garralin.adf.dms.config.service.FileModelService;
import com.garralin.imagedb.input.plugin.meta.MetaPluginInfo;
import com.garralin.imagedb.input.service.ImageMetaDataPluginService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 插件列表获取
 *
 */
@Service
public class ImageMetaDataPluginServiceImpl implements ImageMetaDataPluginService {
    private static final Logger log = LoggerFactory.getLogger(ImageMetaDataPluginServiceImpl.class);
    @Resource
    private FileModelService fileModelService;

    /**
     * 影像，元数据插件列表
     */
    @Override
    public List<MetaPluginInfo> list() {
        List<MetaPluginInfo> list = new ArrayList<>();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Rejects any document containing a DOCTYPE declaration, so external entities are
            // never resolved while parsing.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            URL resource;
            //配置插件：优先读取外部配置 配置文件plugin-config.xml
            File pluginFile = new File("image/meta/plugin-config.xml");
            if (pluginFile.exists() && pluginFile.isFile()) {
                log.info("读取元数据插件配置文件：" + pluginFile.getAbsolutePath());
                resource = pluginFile.toURI().toURL();
            } else {
                //默认使用内置的配置文件
                resource = ResourceUtil.getResource("image/meta/plugin-config.xml");

                log.info("读取元数据插件配置文件：" + resource.getPath());
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document;
            // try-with-resources closes the stream for both the file and the classpath source once
            // parsing ends.
            try (InputStream in = resource.openStream()) {
                document = builder.parse(in);
            }
            // If there is no root element, item(0) is null and the next line throws; the catch
            // block below wraps that error.
            Element confXml = (Element) document.getElementsByTagName("root").item(0);
            // getElementsByTagName finds PluginInfo elements at any depth under root, in document
            // order.
            NodeList nodeList = confXml.getElementsByTagName("PluginInfo");
            int count = nodeList.getLength();

            for (int i = 0; i < count; i++) {
                Element metaPlugin = (Element) nodeList.item(i);
                // DOM returns an empty string for an absent attribute, so a missing Name,
                // ClassName or ConfigFile is stored as "" rather than null.
                String name = metaPlugin.getAttribute("Name");
                String className = metaPlugin.getAttribute("ClassName");
                String configFile = metaPlugin.getAttribute("ConfigFile");

                MetaPluginInfo pluginInfo = new MetaPluginInfo();
                pluginInfo.setName(name);
                pluginInfo.setPluginClassName(className);
                pluginInfo.setConfigFile(configFile);
                list.add(pluginInfo);
            }
        } catch (Exception e) {
            throw new RuntimeException("plugin-config.xml解析失败:" + e.getMessage(), e);
        }
        return list;
    }


}
