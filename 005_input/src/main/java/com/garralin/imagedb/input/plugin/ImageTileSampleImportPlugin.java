/*
 * Imports sample tiles described by an XML metadata file. getMetaData parses the main file into a
 * flat map holding new-tile and optional old-tile attributes. It also captures a footprint polygon
 * and source projection, and swaps raster and label paths for JPEG previews through
 * convertPath2JPG. writeMetaData inserts the row into the target feature class and, only if that
 * works, a merged copy into tb_sample_data, reprojecting the footprint separately for each. The
 * instance fields currentDataGeometry and srcSpatialReferenceSystem carry state from getMetaData
 * to writeMetaData, so the two must run in that order for the same data.
 */
package com.garralin.imagedb.input.plugin;

import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.util.XmlUtil;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.imagedb.dataset.util.FileReadUtil;
import com.garralin.webstore.input.plugin.model.ExecuteResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 功能描述：样本瓦片入库
 */
public class ImageTileSampleImportPlugin extends ImageDatasetImportPluginBase {
    /**
     * Null until prepareImport opens tb_sample_data on a successful base preparation; it then
     * receives the second insert in writeMetaData and the row delete in deleteMetaData.
     */
    protected IFeatureClass businessFeatureClass; //样本总集表
    /**
     * Built from the GeometryInfo Projection text, and reset to null only when a GeometryInfo node
     * is present; writeMetaData uses it as the source system for both reprojections.
     */
    private ISpatialReferenceSystem srcSpatialReferenceSystem = null;

    @Override
    public ExecuteResult prepareImport() {
        // The sample table is opened only after the base preparation succeeds; a failed base
        // result is returned untouched.
        ExecuteResult result = super.prepareImport();
        if (result.getSuccess()) {
            businessFeatureClass = businessSnapshotWorkspace.openFeatureClass("tb_sample_data");
            // A missing table turns an otherwise successful preparation into a failure, so no
            // import runs without it.
            if(businessFeatureClass == null){
                result.setSuccess(false);
                result.setErrorMessage("打开业务样本数据集失败！");
                return  result;
            }
        }

        return result;
    }

    @Override
    protected Map<String, Object> getMetaData(DmFileData fileData) {
        // The file unit flagged as main is read as the XML metadata, and its location is resolved
        // through scanFileStorage.
        FileDataUnit dataUnit = ListUtil.find(fileData.getFiles(), FileDataUnit::isMainFile);
        String metaFile = dataUnit.getFileLocation();
        IFileset metaFileset = this.scanFileStorage.getFile(metaFile);
        if (metaFileset == null) {
            throw new RuntimeException(metaFile + "主数据文件不存在");
        }
        Map<String, Object> metaData = new HashMap<>();
        try (InputStream metadataFileStream = metaFileset.openFileStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Rejecting DOCTYPE declarations makes the parse fail on any document that carries
            // one, so no external entities are expanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(metadataFileStream);
            Element root = document.getDocumentElement();

            //tileinfo type=new或无type为新的切片 type=old为旧的切片
            NodeList tileInfoNodes = XmlUtil.findNodeList(root, "TileInfos/TileInfo");
            Element newTileInfoElement = null;
            Element oldTileInfoElement = null;
            if (tileInfoNodes.getLength() > 0) {
                // When several TileInfo elements exist, the last one of each kind wins, and one
                // without a type attribute counts as new; for [old, untyped, new] the third
                // becomes new and the first old.
                for (int i = 0; i < tileInfoNodes.getLength(); i++) {
                    Element tileInfoElement = (Element) tileInfoNodes.item(i);
                    Attr attr = tileInfoElement.getAttributeNode("type");
                    if (attr == null || "new".equals(attr.getValue())) {
                        newTileInfoElement = tileInfoElement;
                    }
                    if (attr!=null && "old".equals(attr.getValue())) {
                        oldTileInfoElement = tileInfoElement;
                    }
                }
            }
            // The old block is optional, but the new one is required.
            if (newTileInfoElement == null)
                throw new RuntimeException("没有瓦片信息");

            //读取有效范围和投影
            Node geometryInfoNode = XmlUtil.findfirstNode(newTileInfoElement, "GeometryInfo");
            if (geometryInfoNode != null) {
                NodeList geoPointNodes = XmlUtil.findNodeList(geometryInfoNode, "ValidRange/GeoPoint");
                // Fewer than four GeoPoints skip the footprint here, and the null check below then
                // decides.
                if (geoPointNodes.getLength() >= 4) {
                    List<String> geoCoords = new ArrayList<>();
                    for (int i = 0; i < geoPointNodes.getLength(); i++) {
                        Element geoPointElement = (Element) geoPointNodes.item(i);
                        geoCoords.add(geoPointElement.getAttribute("X") + " " + geoPointElement.getAttribute("Y"));
                    }
                    // Repeating the first point closes the ring; points A, B, C, D give
                    // POLYGON((xA yA,xB yB,xC yC,xD yD,xA yA)).
                    geoCoords.add(geoCoords.get(0));
                    currentDataGeometry = GeometryFunc.createGeometry(String.format("POLYGON((%s))", String.join(",", geoCoords)));
                }
                String projection = XmlUtil.findfirstNodeStringValue(geometryInfoNode, "Projection");
                srcSpatialReferenceSystem = null;
                // A missing or empty Projection leaves the source system null, and it is passed as
                // is to projectToCopy in writeMetaData.
                if(StringUtil.isNotEmpty(projection)){
                    srcSpatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(projection);
                }
            }
            if (currentDataGeometry == null) {
                throw new RuntimeException("元数据几何图形采集失败");
            }

            //获取新瓦片信息
            metaData.put("TileSize", XmlUtil.findfirstNodeStringValue(newTileInfoElement, "TileBaseInfo/TileSize"));
            metaData.put("BandNum", XmlUtil.findfirstNodeStringValue(newTileInfoElement, "TileBaseInfo/BandNum"));
            metaData.put("BandBits", XmlUtil.findfirstNodeStringValue(newTileInfoElement, "TileBaseInfo/BandBits"));
            metaData.put("ImageName", XmlUtil.findfirstNodeStringValue(newTileInfoElement, "ImgBaseInfo/ImageName"));
            metaData.put("SatelliteName", XmlUtil.findfirstNodeStringValue(newTileInfoElement, "ImgBaseInfo/SatelliteName"));
            metaData.put("SensorType", XmlUtil.findfirstNodeStringValue(newTileInfoElement, "ImgBaseInfo/SensorType"));
            metaData.put("ImageTime", XmlUtil.findfirstNodeStringValue(newTileInfoElement, "ImgBaseInfo/ImageTime"));
            metaData.put("PixelSize", XmlUtil.findfirstNodeStringValue(newTileInfoElement, "ImgBaseInfo/PixelSize"));
            Node imageSourceNode = XmlUtil.findfirstNode(newTileInfoElement, "ImgBaseInfo/ImageSource");
            if (imageSourceNode != null) {
                // ImageSource is taken from its Value attribute, not from element text, and the
                // key is absent when the element is missing.
                metaData.put("ImageSource", ((Element) imageSourceNode).getAttribute("Value"));
            }
            String x2path = XmlUtil.findfirstNodeStringValue(newTileInfoElement, "TileBaseInfo/Path");
            if(StringUtil.isNotEmpty(x2path)){
                // A relative path is resolved against the metadata file's directory, then replaced
                // by a JPEG preview if the file exists; otherwise the path is kept.
                x2path = FileReadUtil.convertToAbsolutePath(metaFileset.getParentFile().getFullPath(), x2path);
                x2path = convertPath2JPG(x2path);
            }
            // The key is always put, even when the path is empty.
            metaData.put("x2path", x2path);
            //获取旧瓦片信息
            if (oldTileInfoElement != null) {
                metaData.put("OldTileSize", XmlUtil.findfirstNodeStringValue(oldTileInfoElement, "TileBaseInfo/TileSize"));
                metaData.put("OldBandNum", XmlUtil.findfirstNodeStringValue(oldTileInfoElement, "TileBaseInfo/BandNum"));
                metaData.put("OldBandBits", XmlUtil.findfirstNodeStringValue(oldTileInfoElement, "TileBaseInfo/BandBits"));
                metaData.put("OldImageName", XmlUtil.findfirstNodeStringValue(oldTileInfoElement, "ImgBaseInfo/ImageName"));
                metaData.put("OldSatelliteName", XmlUtil.findfirstNodeStringValue(oldTileInfoElement, "ImgBaseInfo/SatelliteName"));
                metaData.put("OldSensorType", XmlUtil.findfirstNodeStringValue(oldTileInfoElement, "ImgBaseInfo/SensorType"));
                metaData.put("OldImageTime", XmlUtil.findfirstNodeStringValue(oldTileInfoElement, "ImgBaseInfo/ImageTime"));
                metaData.put("OldPixelSize", XmlUtil.findfirstNodeStringValue(oldTileInfoElement, "ImgBaseInfo/PixelSize"));
                Node oldImageSourceNode = XmlUtil.findfirstNode(oldTileInfoElement, "ImgBaseInfo/ImageSource");
                if (oldImageSourceNode != null) {
                    metaData.put("OldImageSource", ((Element) oldImageSourceNode).getAttribute("Value"));
                }

                String x1path = XmlUtil.findfirstNodeStringValue(oldTileInfoElement, "TileBaseInfo/Path");
                if(StringUtil.isNotEmpty(x1path)){
                    x1path = FileReadUtil.convertToAbsolutePath(metaFileset.getParentFile().getFullPath(), x1path);
                    x1path = convertPath2JPG(x1path);
                }
                metaData.put("x1path", x1path);
            }
            // The label path is read from the document root, not from a TileInfo, so it does not
            // depend on which tile block was chosen.
            String ypath = XmlUtil.findfirstNodeStringValue(root, "LabelInfo/Path");
            if(StringUtil.isNotEmpty(ypath)){
                ypath = FileReadUtil.convertToAbsolutePath(metaFileset.getParentFile().getFullPath(), ypath);
                ypath = convertPath2JPG(ypath);
            }
            metaData.put("ypath", ypath);

            // The root is two levels above the metadata file: for /r/meta/a.xml it is /r, so the
            // y1 and y2 lookups check /r/y1/a.tif and /r/y2/a.tif.
            String rootPath = metaFileset.getParentFile().getParentFile().getFullPath();

            // The y1path and y2path keys are added only when the matching tif exists.
            File y1File = Paths.get(rootPath, "y1", FileUtil.getFileNameWithoutExtension(metaFileset.getName()) + ".tif").toFile();
            if (y1File.exists()) {
                String y1path = y1File.getAbsolutePath();
                y1path = convertPath2JPG(y1path);
                metaData.put("y1path", y1path);
            }
            File y2File = Paths.get(rootPath, "y2", FileUtil.getFileNameWithoutExtension(metaFileset.getName()) + ".tif").toFile();
            if (y2File.exists()) {
                String y2path = y2File.getAbsolutePath();
                y2path = convertPath2JPG(y2path);
                metaData.put("y2path", y2path);
            }
            // Scene type and scheme come from the target parameters, so every file in one run gets
            // the same values.
            metaData.put("SceneType", this.targetParams.sampleSceneType);
            metaData.put("SampleScheme", this.targetParams.sampleScheme);

            return metaData;
        } catch (Exception e) {
            // Any failure, including the RuntimeExceptions thrown above, is rewrapped with the
            // main path in front of the original message.
            throw new RuntimeException(fileData.getMainPath() + "元数据文件解析失败:" + e.getMessage(), e);
        }
    }

    @Override
    protected String getSnapshotFile(DmFileData fileData) {
        // Returning null means no snapshot file is supplied for tiles.
        return null;
    }
    //不生成缩略图
    @Override
    protected void addThumb(String dataId) {
    }

    @Override
    protected Boolean processRepeatedData(Map<String, Object> metaRow) {
        return super.processRepeatedData(metaRow);
    }

    //删除元数据 同时删除样本总集中的记录
    @Override
    protected void deleteMetaData(String dataId) {
        // The base deletion runs first; a failed delete on the sample table is only logged, so the
        // base deletion still stands.
        super.deleteMetaData(dataId);
        try {
            // Single quotes are doubled so the id stays inside the SQL string literal; a'b becomes
            // 'a''b'.
            String safeDataId = dataId == null ? null : dataId.replace("'", "''");
            String sql = String.format("delete from %s where %s = '%s'", "tb_sample_data", "F_DATAID", safeDataId);
            businessSnapshotWorkspace.excuteSql(sql);

        } catch (Exception ex) {
            log.error("样本总集删除失败", ex);
        }
    }
    @Override
    protected boolean writeMetaData(String dataId, Map<String, Object> metaRow, DmFileData fileData, RefObject<String> errorMsg) {
        this.currentDataId = dataId;
        this.currentFileData = fileData;
        boolean success = true;
        errorMsg.set("");
        try {
            IFeatureClass targetFc = (IFeatureClass) this.targetGeoDataset;
            IGeometry extentGeometry = this.currentDataGeometry;
            // The footprint is projected from the parsed source system into the target class's
            // system, and a null geometry is passed on without projection.
            if(this.currentDataGeometry!= null){
                extentGeometry=this.currentDataGeometry.projectToCopy(this.srcSpatialReferenceSystem,targetFc.getSpatialReferenceSystem());
            }
            this.insertFeature(targetFc, metaRow, extentGeometry);
        } catch (Exception e) {
            log.error("元数据插入失败", e);
            errorMsg.set(e.getMessage());
            success = false;
        }
        //插入样本总集
        if(success){
            try{
                Map<String, Object> businessValues = this.getBusinessValues(metaRow);
                // The footprint is reprojected again, this time into the business dataset's
                // system, which can differ from the target's.
                IGeometry businessGeometry=this.currentDataGeometry.projectToCopy(this.srcSpatialReferenceSystem,this.businessSnapshotDataset.getSpatialReferenceSystem());
                this.insertFeature(this.businessFeatureClass,businessValues,businessGeometry);
            }
            catch (Exception e){
                log.error(e.getMessage(),e);
                errorMsg.set(errorMsg.get()+"元数据入库失败！"+e.getMessage());
                // The failure is also written to the import log, not only to errorMsg.
                this.onImportDataLog("元数据入库失败！"+e.getMessage());
                return false;
            }
        }
        return success;
    }

    @Override
    protected Map<String, Object> getBusinessValues(Map<String, Object> meta) {
        // Values from the base class take precedence, and meta entries only fill missing keys;
        // base {A:1} with meta {A:2,B:3} gives {A:1,B:3}.
        Map<String, Object> values = super.getBusinessValues(meta);
        //补充业务值中缺少的元数据字段
        for (Map.Entry<String, Object> entry : meta.entrySet()) {
            if (!values.containsKey(entry.getKey()))
                values.put(entry.getKey(), entry.getValue());
        }
        return values;
    }

    /**
     * Returns the JPEG path on success and the input path otherwise; a path that does not exist
     * comes back unchanged with nothing logged.
     */
    private String convertPath2JPG(String path) {

        File yFile = new File(path);
        if (yFile.exists()) {
            // 同目录下生成同名jpg文件
            String yJPGPath = Paths.get(yFile.getParent(), FileUtil.getFileNameWithoutExtension(yFile.getName()) + ".jpg").toFile().getAbsolutePath();
            // CSV label files are rendered as a rectangle mask instead of going through GDAL, with
            // no retries.
            if(path.toLowerCase(Locale.ROOT).endsWith(".csv")){
                return convertCsv2JPG(path, yJPGPath);
            }
            // Up to three attempts are made; an exception, a missing output or a zero-length
            // output moves on to the next try.
            final int maxRetries = 3;
            for (int retry = 0; retry < maxRetries; retry++) {
                try {
                    Dataset dataset = gdal.Open(path, gdalconstConstants.GA_ReadOnly);
                    if (dataset == null) {
                        throw new RuntimeException(path + "栅格读取失败！");
                    }
                    // -scale stretches pixel values into the Byte range; rasters with three or
                    // more bands are cut to bands 1 to 3 as RGB, and others are translated without
                    // band selection.
                    Vector vector = gdal.ParseCommandLine("-of JPEG -ot Byte -scale");
                    if(dataset.GetRasterCount()>=3){
                        //只取前三个波段转成rgb预览
                        vector =gdal.ParseCommandLine("-of JPEG -ot Byte -b 1 -b 2 -b 3 -scale");
                    }
                    TranslateOptions options = new TranslateOptions(vector);
                    Dataset thumbDataset;
                    try {
                        thumbDataset = gdal.Translate(yJPGPath, dataset, options);
                    } catch (RuntimeException ex) {
                        // The source dataset is released before rethrowing so its native handle is
                        // closed; the outer catch then logs the error and retries.
                        dataset.delete();
                        throw ex;
                    }
                    // GDAL datasets are native resources, so both are released explicitly instead
                    // of being left to garbage collection.
                    dataset.delete();
                    if (thumbDataset != null)
                        thumbDataset.delete();
                    //删除辅助文件
                    File tempFileAux = new File(yJPGPath + ".aux.xml");
                    tempFileAux.delete();
                    // 检查生成的JPG文件大小
                    File jpgFile = new File(yJPGPath);
                    if (jpgFile.exists() && jpgFile.length() > 0) {
                        return yJPGPath;
                    }
                    log.warn("第{}次转换JPG结果为0KB，将重试: {}", retry + 1, yJPGPath);
                } catch (Exception e) {
                    log.error("单波段影像转jpg图片失败（第{}次）: {}", retry + 1, path, e);
                }
            }
            // After all three attempts fail, the failure goes to the import log and the original
            // path is returned.
            this.onImportDataLog("tif路径转换jpg失败: " + path);
        }
        return path;
    }
    /**
     * Draws a mask the size of a referenced raster: black background with white filled rectangles.
     * It returns the JPEG path, or the csv path when there are no rectangles or drawing fails.
     */
    private String convertCsv2JPG(String csvPath, String yJPGPath) {
        List<int[]> rectangles = new ArrayList<>();
        String tifPath = "";
        // 读取CSV文件，每行为影像路径及矩形minX、minY、maxX、maxY
        try{
            // Each row holds a raster path, then minX, minY, maxX and maxY. A parse error stops
            // reading but keeps the rectangles already collected, and tifPath holds the first
            // column of the last row reached.
            List<List<String>> dataList = ExcelUtil.readExcelDataList(csvPath);
            if(dataList!= null && dataList.size()>0){
                for (List<String> data : dataList) {
                    tifPath = data.get(0);
                    String minX = data.get(1);
                    String minY = data.get(2);
                    String maxX = data.get(3);
                    String maxY = data.get(4);
                    rectangles.add(new int[]{Integer.parseInt(minX), Integer.parseInt(minY), Integer.parseInt(maxX), Integer.parseInt(maxY)});
                }
            }
        }
        catch (Exception e){
            log.error("从csv读取矩形坐标失败！",e);
        }
        // With no usable rectangle, the csv path is returned unchanged.
        if(rectangles.size()==0){
            return  csvPath;
        }

        // A leading ./ (with either slash) is stripped, and the rest is resolved against the csv's
        // grandparent; /r/label/a.csv with ./img/a.tif gives /r/img/a.tif.
        if(tifPath.replace("\\","/").startsWith("./")){
            tifPath = tifPath.substring(2);
        }
        tifPath  = Paths.get(csvPath).getParent().getParent().resolve(tifPath).toAbsolutePath().toString();
        try {
            Dataset dataset = gdal.Open(tifPath, gdalconstConstants.GA_ReadOnly);
            if (dataset == null) {
                throw new RuntimeException(tifPath + "栅格读取失败！");
            }
            // Only the raster's dimensions are needed, so the dataset is released right after
            // reading them.
            int width = dataset.getRasterXSize();
            int height = dataset.getRasterYSize();
            dataset.delete();

            // 创建一个新的灰度影像
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

            // 将所有像素设置为黑色
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, 0); // 黑色
                }
            }

            // 绘制矩形
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(new Color(255, 255, 255)); // 白色
            g2d.setStroke(new BasicStroke(3)); // 设置描边宽度为3
            for (int[] rectangle : rectangles) {
                g2d.setColor(Color.WHITE); // 设置白色
                // Corners become origin plus size: (10,20,50,60) fills a 40x40 block starting at
                // (10,20).
                g2d.fillRect(rectangle[0], rectangle[1], rectangle[2]-rectangle[0], rectangle[3]-rectangle[1]); // x, y, width, height
            }
            g2d.dispose();

            File yJPGFile = new File(yJPGPath);
            // The mask is written as JPEG at the path derived beside the csv, replacing any
            // existing file.
            ImageIO.write(image, "JPEG", yJPGFile);
            log.info("图像已保存: {}", yJPGPath);
            return yJPGPath;
        } catch (Exception e) {
            log.error("csv二值化",e);
            return csvPath;
        }
    }
}
