/*
 * Base class for metadata reader plugins. Subclasses implement readMetaDataAbstract, and
 * readMetaData wraps it to fill unread image fields from defaults. Mappings come either from a
 * whitespace-separated config file or from a DTO list; both paths end in setMatchFields, which
 * rebuilds matchTable and defaultValue. XML reading flattens leaf elements into the shared
 * metaData map, which script defaults and snapshot georeferencing read later. A snapshot is either
 * an extracted or flagged image given a world file from the four corner coordinates, or, for
 * product data, a jpg rendered from the raster with GDAL.
 */
package com.garralin.imagedb.input.plugin.meta;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.imagedb.input.dto.meta.MetaFieldMappingDTO;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.script.ScriptEngine;
import javax.xml.parsers.DocumentBuilderFactory;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @describe: 元数据读取插件基类。字段对应（matchTable）把元数据字段映射为影像字段，默认值（defaultValue）补充元数据未给出的字段，
 * 默认值写作"${表达式}"时按脚本计算（可用path、mainPath、fileName和已读出的字段）。
 */
public abstract class ImageMetaDataPluginBase implements IImageMetaDataPlugin {
    private static final Logger log = LoggerFactory.getLogger(ImageMetaDataPluginBase.class);

    /**
     * 快视图最大边长（像素）
     */
    private static final int SNAPSHOT_SIZE = 1024;

    /**
     * 读出的元数据
     */
    protected Map<String, Object> metaData = new HashMap<>();

    /**
     * 元数据字段 -> 影像字段
     */
    protected Map<String, List<String>> matchTable = new HashMap<>();

    /**
     * 影像字段 -> 默认值
     */
    protected Map<String, String> defaultValue = new HashMap<>();

    /**
     * 解压快视图等临时文件的目录
     */
    protected String tifTempDir;

    /**
     * Path last passed to setConfigFile. It is kept even when the file does not exist.
     */
    protected String configFile;

    /**
     * 配置文件：每行"元数据字段 影像字段 [默认值]"，与字段对应导入的格式相同
     */
    @Override
    public void setConfigFile(String filePath) {
        // Stored before the existence check, so a blank or missing path is remembered but leaves
        // the current mappings untouched.
        this.configFile = filePath;
        if (StringUtil.isEmptyOrWhiteSpace(filePath) || !new File(filePath).isFile()) {
            return;
        }
        List<MetaFieldMappingDTO> mappings = new ArrayList<>();
        for (String line : FileUtil.readFileLines(filePath)) {
            // Splits into at most three tokens on runs of whitespace, so a default may itself
            // contain spaces; e.g. "SatId satellite GF 2" gives source SatId, target satellite and
            // default "GF 2". Lines with fewer than two tokens, such as blank lines, are skipped.
            String[] array = line.trim().split("\\s+", 3);
            if (array.length >= 2) {
                MetaFieldMappingDTO mapping = new MetaFieldMappingDTO();
                mapping.setSourceField(array[0]);
                mapping.setTargetField(array[1]);
                mapping.setDefaultValue(array.length == 3 ? array[2] : null);
                mappings.add(mapping);
            }
        }
        // Replaces all existing mappings, just as the DTO path does.
        setMatchFields(mappings);
    }

    @Override
    public void setMatchFields(List<MetaFieldMappingDTO> metaFieldsMapping) {
        // Both maps are replaced rather than merged, so no earlier mapping survives a call; a null
        // list leaves both empty.
        matchTable = new HashMap<>();
        defaultValue = new HashMap<>();
        if (metaFieldsMapping == null) {
            return;
        }
        for (MetaFieldMappingDTO mapping : metaFieldsMapping) {
            // A row without a target is dropped entirely, even if it has a source or a default.
            if (StringUtil.isEmptyOrWhiteSpace(mapping.getTargetField())) {
                continue;
            }
            if (StringUtil.isNotEmpty(mapping.getSourceField())) {
                // One metadata field can feed several image fields; e.g. rows ImageGSD→resolution
                // and ImageGSD→gsd give ImageGSD → [resolution, gsd].
                matchTable.computeIfAbsent(mapping.getSourceField(), k -> new ArrayList<>()).add(mapping.getTargetField());
            }
            if (StringUtil.isNotEmpty(mapping.getDefaultValue())) {
                // If several rows name the same target, the last row's default wins.
                defaultValue.put(mapping.getTargetField(), mapping.getDefaultValue());
            }
        }
    }

    @Override
    public void modifyDefaultValue(String fieldName, String value) {
        // Adds or overwrites one default after configuration. A value written as ${...} is still
        // evaluated later in readMetaData.
        defaultValue.put(fieldName, value);
    }

    /**
     * 读取元数据，并补充未读出字段的默认值
     */
    @Override
    public Map<String, Object> readMetaData(DmFileData fileData, IFileStorage scanFileStorage) {
        Map<String, Object> result = readMetaDataAbstract(fileData, scanFileStorage);
        // Takes the first file flagged as main. With no file list or no main file, mainPath is "",
        // so scripts see mainPath and fileName as empty strings.
        FileDataUnit mainFile = fileData.getFiles() == null ? null : ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        String mainPath = mainFile == null ? "" : mainFile.getFileSourceLocation();
        for (Map.Entry<String, String> entry : defaultValue.entrySet()) {
            // Uses containsKey, so a field the reader returned with a null value counts as read
            // and keeps its null.
            if (!result.containsKey(entry.getKey())) {
                String value = entry.getValue();
                // Only values wrapped in ${...} are run as scripts; e.g.
                // "${fileName.substring(0,3)}" evaluates fileName.substring(0,3). Any other value
                // is stored as a literal string.
                if (value.startsWith("${") && value.endsWith("}")) {
                    // The main file path is passed as both path and mainPath. Script variables
                    // come from the metaData field, not from result. A failing script throws,
                    // which aborts the whole read.
                    value = readMetaDataFromJs(value.substring(2, value.length() - 1), mainPath, mainPath);
                }
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    protected abstract Map<String, Object> readMetaDataAbstract(DmFileData fileData, IFileStorage scanFileStorage);

    /**
     * 快视图：元数据包中解出的快视图（tifTempDir下与数据同名的jpg）或标为Snapshot的文件，按元数据四角坐标配准（成果数据由影像文件重新生成）
     */
    @Override
    public String createSnapshotFile(DmFileData fileData, IFileStorage scanFileStorage, boolean isProductImageData, Integer targetSrid) {
        String snapshot = null;
        // Source image priority: a file whose properties contain "Snapshot"; else, when tifTempDir
        // is set, a jpg named after the data; else the first jpg found anywhere under tifTempDir.
        FileDataUnit snapshotUnit = fileData.getFiles() == null ? null
                : ListUtil.find(fileData.getFiles(), f -> f.getProperties() != null && f.getProperties().contains("Snapshot"));
        if (snapshotUnit != null) {
            snapshot = snapshotUnit.getFileSourceLocation();
        } else if (tifTempDir != null) {
            String dataName = fileData.getDataName();
            // The ".tar" suffix is matched case-insensitively; e.g. "GF2_PMS1.TAR" looks for
            // "GF2_PMS1.jpg".
            if (dataName.toLowerCase().endsWith(".tar")) {
                dataName = dataName.substring(0, dataName.length() - 4);
            }
            File jpg = new File(tifTempDir, dataName + ".jpg");
            snapshot = jpg.isFile() ? jpg.getAbsolutePath() : findJpg(new File(tifTempDir));
        }
        if (snapshot == null) {
            // Without a source image, only product data with a temp directory gets a GDAL-rendered
            // snapshot; every other case returns null.
            return isProductImageData && tifTempDir != null ? createSnapshotFileByRasterFile(fileData, tifTempDir, targetSrid) : null;
        }
        return createSnapshotFileBySourceImage(fileData, snapshot, isProductImageData, targetSrid);
    }

    /**
     * 目录下（含子目录）第一个jpg图片（不含拇指图）
     */
    private String findJpg(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, which ends this
        // branch of the search.
        if (files == null) {
            return null;
        }
        // Sorting by pathname makes the choice repeatable. A subdirectory is searched fully before
        // any later sibling, so the search is depth-first.
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            // The ".jpg" match ignores case and skips names ending in "_thumb.jpg"; ".jpeg" files
            // are not matched.
            String found = file.isDirectory() ? findJpg(file) : name.endsWith(".jpg") && !name.endsWith("_thumb.jpg") ? file.getAbsolutePath() : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 读取XML元数据：每个叶子元素按元素名（及从根以下的路径）取值，按字段对应写入影像字段，未对应的保留原名
     */
    protected void readMetaDataFromXML(InputStream in, String path, String mainPath) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Documents that carry a DOCTYPE are rejected at parse time and end in the
            // RuntimeException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            Map<String, String> values = new HashMap<>();
            // The root starts with an empty path, so its name is never part of a key.
            collectLeaves(root, "", values);
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Each leaf is keyed twice, by bare name and by path below the root; e.g.
                // <Meta><Sat><Id>GF2</Id></Sat></Meta> gives "Id" and "Sat/Id", both "GF2", and a
                // mapping on either key picks it up.
                List<String> targets = matchTable.get(entry.getKey());
                if (targets == null) {
                    // Unmapped keys never overwrite existing values, while mapped targets are
                    // overwritten. HashMap order is unspecified, so when two keys map to one
                    // target the winner is not fixed.
                    metaData.putIfAbsent(entry.getKey(), entry.getValue());
                } else {
                    for (String target : targets) {
                        metaData.put(target, entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or feature error is rethrown with the file path, which stops the read.
            throw new RuntimeException("XML元数据读取失败：" + path + "，" + e.getMessage(), e);
        }
    }

    private void collectLeaves(Element element, String parentPath, Map<String, String> values) {
        NodeList children = element.getChildNodes();
        boolean hasChildElement = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                hasChildElement = true;
                String childPath = parentPath.isEmpty() ? child.getNodeName() : parentPath + "/" + child.getNodeName();
                collectLeaves((Element) child, childPath, values);
            }
        }
        // A leaf is an element with no child elements. The root is excluded through its empty
        // path, even when it has no children.
        if (!hasChildElement && !parentPath.isEmpty()) {
            String text = element.getTextContent().trim();
            // putIfAbsent keeps the first leaf in document order, so repeated elements such as
            // several <Band> record only the first. Leaves that share a bare name under different
            // parents collide, but their path keys stay distinct.
            values.putIfAbsent(element.getNodeName(), text);
            values.putIfAbsent(parentPath, text);
        }
    }

    /**
     * 按脚本计算默认值，可用变量：path（元数据文件）、mainPath（主文件）、fileName（主文件名，不含扩展名）及已读出的字段
     */
    protected String readMetaDataFromJs(String expression, String path, String mainPath) {
        try {
            // A new engine per call keeps variables from leaking between evaluations.
            ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
            for (Map.Entry<String, Object> entry : metaData.entrySet()) {
                // Only keys that are valid ASCII JavaScript identifiers become variables. Path
                // keys like "Sat/Id" and non-ASCII field names are not visible to scripts.
                if (entry.getKey().matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
                    engine.put(entry.getKey(), entry.getValue());
                }
            }
            // Set after the metadata fields, so path, mainPath and fileName override any read
            // field with the same name.
            engine.put("path", path);
            engine.put("mainPath", mainPath);
            engine.put("fileName", StringUtil.isEmpty(mainPath) ? "" : FileUtil.getFileNameWithoutExtension(mainPath));
            Object value = engine.eval(expression);
            // A null script result yields null, which readMetaData then stores as the field's
            // value.
            return value == null ? null : value.toString();
        } catch (Exception e) {
            log.error("元数据默认值计算失败：" + expression, e);
            // The error is logged with its cause and rethrown with only the message attached.
            throw new RuntimeException("元数据默认值计算失败：" + expression + "，" + e.getMessage());
        }
    }

    /**
     * 由影像文件（标为RasterFile的文件或主文件）用GDAL生成带坐标文件的jpg快视图
     */
    protected String createSnapshotFileByRasterFile(DmFileData fileData, String dir, Integer targetSrid) {
        // The raster source is the file flagged "RasterFile", falling back to the main file.
        FileDataUnit rasterUnit = ListUtil.find(fileData.getFiles(), f -> f.getProperties() != null && f.getProperties().contains("RasterFile"));
        if (rasterUnit == null) {
            rasterUnit = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        }
        if (rasterUnit == null) {
            return null;
        }
        // GDAL returns null when it cannot open the file, which yields no snapshot.
        Dataset dataset = gdal.Open(rasterUnit.getFileSourceLocation(), gdalconstConstants.GA_ReadOnly);
        if (dataset == null) {
            return null;
        }
        try {
            // The output is named after the raster file; e.g. "scene.tif" becomes "scene.jpg" in
            // dir.
            String target = Paths.get(dir, FileUtil.getFileNameWithoutExtension(rasterUnit.getFileSourceLocation()) + ".jpg").toString();
            // Width is capped at 1024 pixels, and a height of 0 makes gdal_translate keep the
            // aspect ratio; e.g. 30000×20000 becomes about 1024×683. Narrower rasters keep their
            // width.
            int xSize = Math.min(dataset.getRasterXSize(), SNAPSHOT_SIZE);
            // With three or more bands, bands 1–3 become RGB whatever the band meaning is;
            // otherwise band 1 alone gives a grey image.
            String bands = dataset.GetRasterCount() >= 3 ? "-b 1 -b 2 -b 3 " : "-b 1 ";
            TranslateOptions options = new TranslateOptions(gdal.ParseCommandLine(
                    String.format("-of JPEG %s-outsize %d 0 -ot Byte -scale -co WORLDFILE=YES", bands, xSize)));
            Dataset snapshot = gdal.Translate(target, dataset, options);
            if (snapshot == null) {
                return null;
            }
            // Closing the output dataset flushes the jpg; the file stays on disk.
            snapshot.delete();
            return target;
        } finally {
            // The source dataset is closed on every path, including the null returns.
            dataset.delete();
        }
    }

    /**
     * 成果数据由影像文件重新生成快视图；其他按元数据四角经纬度为快视图图片写坐标文件（jgw/pgw），没有四角坐标时原样返回
     */
    protected String createSnapshotFileBySourceImage(DmFileData fileData, String srcImage, boolean isProductImageData, Integer targetSrid) {
        // For product data, GDAL rendering is tried first, and the given image is used only when
        // that yields null.
        String rasterSnapshot = isProductImageData && tifTempDir != null ? createSnapshotFileByRasterFile(fileData, new File(tifTempDir).getAbsolutePath(), targetSrid) : null;
        if (rasterSnapshot != null) {
            return rasterSnapshot;
        }
        try {
            // Left and right take the min and max corner longitudes, and top and bottom the max
            // and min latitudes, giving the bounding box of a possibly rotated footprint.
            double left = Math.min(number("图像左上角经度"), number("图像左下角经度"));
            double right = Math.max(number("图像右上角经度"), number("图像右下角经度"));
            double top = Math.max(number("图像左上角纬度"), number("图像右上角纬度"));
            double bottom = Math.min(number("图像左下角纬度"), number("图像右下角纬度"));
            java.awt.image.BufferedImage image = ImageIO.read(new File(srcImage));
            // ImageIO returns null for formats it cannot read; the image is then returned without
            // a world file.
            if (image == null) {
                return srcImage;
            }
            double xSize = (right - left) / image.getWidth();
            // ySize is negative because top is above bottom, so rows run southward; e.g.
            // longitudes 116.0–117.0 over 1000 px give 0.001, and latitudes 40.0–39.5 over 500 px
            // give -0.001.
            double ySize = (bottom - top) / image.getHeight();
            String ext = FileUtil.getExtension(srcImage).toLowerCase();
            // An extension equal to .png gets pgw, .tif gets tfw, and anything else, jpg included,
            // gets jgw.
            String worldExt = ext.equals(".png") ? "pgw" : ext.equals(".tif") ? "tfw" : "jgw";
            // Six lines: x pixel size, two rotation terms of 0, y pixel size, then the centre of
            // the top-left pixel; with the numbers above that is 116.0005 and 39.9995.
            String worldFile = String.join("\n", String.valueOf(xSize), "0", "0", String.valueOf(ySize),
                    String.valueOf(left + xSize / 2), String.valueOf(top + ySize / 2)) + "\n";
            // Written beside the image with its extension swapped. An existing world file of that
            // name is overwritten.
            Files.write(Paths.get(FileUtil.changeExtension(srcImage, worldExt)), worldFile.getBytes(StandardCharsets.UTF_8));
            return srcImage;
        } catch (NumberFormatException | NullPointerException e) {
            return srcImage;
        } catch (Exception e) {
            // Other failures, such as I/O errors, are logged, and the image is returned without
            // georeferencing.
            log.error("快视图配准失败：" + srcImage, e);
            return srcImage;
        }
    }

    private double number(String field) {
        // Trims before parsing, so " 116.5 " parses. An absent or null field throws
        // NullPointerException, and non-numeric text throws NumberFormatException.
        return Double.parseDouble(metaData.get(field).toString().trim());
    }
}
