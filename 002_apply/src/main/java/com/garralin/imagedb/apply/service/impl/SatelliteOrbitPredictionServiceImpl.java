/*
 * Predicts when satellites described by two-line element sets pass over a district's geometry, and
 * how much of that geometry their swath covers. Orekit propagates each TLE, and every sample is
 * turned from the TEME frame into ITRF and then into latitude, longitude and altitude on a WGS84
 * ellipsoid. For one satellite, the data flows from the injected services (satellite record and
 * district geometry) to a search box around the district envelope. A coarse 10 s scan then a 2 s
 * scan keep only the samples inside that box. Each kept sample's swath rectangle is tested against
 * the district, the hits are grouped into passes, and each pass becomes a coverage polygon, an
 * intersection WKT, a percentage and a track line. initOrekit runs at startup to register Orekit
 * data, and the multi-satellite method runs the single-satellite core on a thread pool.
 */
package com.garralin.imagedb.apply.service.impl;

import com.garralin.adf.dms.datasource.service.DistrictService;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.imagedb.apply.dto.orbit.SatellitePassPrediction;
import com.garralin.imagedb.apply.dto.orbit.SatellitePosition;
import com.garralin.imagedb.apply.entity.ImgSatellite;
import com.garralin.imagedb.apply.service.ImgSatelliteService;
import com.garralin.imagedb.apply.service.SatelliteOrbitPredictionService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.hipparchus.geometry.euclidean.threed.Vector3D;
import org.orekit.bodies.BodyShape;
import org.orekit.bodies.GeodeticPoint;
import org.orekit.bodies.OneAxisEllipsoid;
import org.orekit.data.DataContext;
import org.orekit.data.DirectoryCrawler;
import org.orekit.errors.OrekitException;
import org.orekit.frames.Frame;
import org.orekit.frames.FramesFactory;
import org.orekit.frames.Transform;
import org.orekit.propagation.SpacecraftState;
import org.orekit.propagation.analytical.tle.TLE;
import org.orekit.propagation.analytical.tle.TLEPropagator;
import org.orekit.time.AbsoluteDate;
import org.orekit.time.TimeScalesFactory;
import org.orekit.utils.IERSConventions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state in fields; each computation keeps its data in local variables, which
 * lets the multi-satellite method call the core prediction from several threads on this one
 * instance.
 */
@Service
public class SatelliteOrbitPredictionServiceImpl implements SatelliteOrbitPredictionService {
    
    private static final Logger log = LoggerFactory.getLogger(SatelliteOrbitPredictionServiceImpl.class);
    
    // 时区转换相关常量和方法
    private static final ZoneId BEIJING_ZONE = ZoneId.of("Asia/Shanghai");
    private static final ZoneOffset BEIJING_OFFSET = ZoneOffset.ofHours(8);

    /**
     * Injected by Spring; supplies satellite records (TLE lines, swath width, orbit altitude),
     * either by single id or by a list of ids.
     */
    @Resource
    private ImgSatelliteService imgSatelliteService;
    /**
     * Supplies the district geometry for a region id; the prediction entry points throw
     * IllegalArgumentException when it returns null.
     */
    @Resource
    private DistrictService districtService;

    /**
     * 北京时间转换为UTC时间
     */
    @Override
    public Date beijingToUtc(Date beijingTime) {
        // Null passes through as null instead of throwing, so callers can hand on optional bounds
        // unchanged.
        if (beijingTime == null) {
            return null;
        }
        
        // 将Date转换为Instant，再转换为ZonedDateTime
        Instant instant = beijingTime.toInstant();
        ZonedDateTime beijingZoned = instant.atZone(BEIJING_ZONE);
        
        // 转换为UTC
        Instant utcInstant = beijingZoned.toInstant();
        return Date.from(utcInstant);
    }
    
    /**
     * UTC时间转换为北京时间
     */
    @Override
    public Date utcToBeijing(Date utcTime) {
        // Same null pass-through rule as beijingToUtc(Date).
        if (utcTime == null) {
            return null;
        }
        
        // 将Date转换为Instant，再转换为ZonedDateTime
        Instant instant = utcTime.toInstant();
        ZonedDateTime utcZoned = instant.atZone(ZoneOffset.UTC);
        
        // 转换为北京时间
        ZonedDateTime beijingZoned = utcZoned.toInstant().atZone(BEIJING_ZONE);
        return Date.from(beijingZoned.toInstant());
    }
    
    /**
     * 将北京时间的LocalDateTime转换为Date对象
     */
    public Date beijingToUtc(LocalDateTime beijingDateTime) {
        // A LocalDateTime has no zone, so it is read as a wall-clock time in Asia/Shanghai, which
        // is UTC+8 with no daylight saving; a wall-clock 08:00 becomes the instant 00:00 UTC.
        if (beijingDateTime == null) {
            return null;
        }
        
        ZonedDateTime beijingZoned = beijingDateTime.atZone(BEIJING_ZONE);
        return Date.from(beijingZoned.toInstant());
    }
    
    /**
     * UTC时间转换为北京时间的LocalDateTime对象
     */
    public LocalDateTime utcToBeijingLocalDateTime(Date utcTime) {
        if (utcTime == null) {
            return null;
        }
        
        // The reverse of the LocalDateTime overload: the instant is viewed in Asia/Shanghai and
        // its wall-clock part is returned, so 00:00 UTC gives 08:00.
        Instant instant = utcTime.toInstant();
        ZonedDateTime beijingZoned = instant.atZone(BEIJING_ZONE);
        return beijingZoned.toLocalDateTime();
    }

    /**
     * Runs once after injection and before the bean serves calls; it adds a directory to Orekit's
     * default data context so that the UTC time scale and ITRF frame lookups used during
     * propagation can find their data files.
     */
    @PostConstruct
    public void initOrekit() {
        try {
            // 获取数据目录的URL
            URL dataUrl = getClass().getClassLoader().getResource("orekit/data");
            if (dataUrl == null) {
                log.warn("未找到Orekit数据资源，将使用内置简化数据");
                // Returning here leaves no provider registered by this class.
                return;
            }
            
            File orekitData;
            String protocol = dataUrl.getProtocol();
            
            if ("file".equals(protocol)) {
                // 本地文件系统
                orekitData = new File(dataUrl.toURI());
            } else if ("jar".equals(protocol)) {
                // JAR包中
                orekitData = extractOrekitDataToTemp();
            } else {
                log.warn("不支持的Orekit数据资源协议: {}", protocol);
                return;
            }
            
            // Extraction returns null on failure, so this guard skips registration instead of
            // passing null to the crawler.
            if (orekitData != null && orekitData.exists()) {
                // 初始化Orekit数据提供者
                DataContext.getDefault().getDataProvidersManager()
                    .addProvider(new DirectoryCrawler(orekitData));
                log.info("Orekit数据初始化成功: {}", orekitData.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure is only logged and not rethrown, so bean creation goes on.
            log.error("Orekit数据初始化失败，将使用内置简化数据", e);
        }
    }
    
    /**
     * 从JAR包中提取Orekit数据到临时目录
     */
    private File extractOrekitDataToTemp() {
        // Declared outside the try so that the catch block can delete a partly filled directory.
        File tempDir = null;
        try {
            // 创建临时目录
            tempDir = new File(System.getProperty("java.io.tmpdir"), "orekit-data-" + System.currentTimeMillis());
            tempDir.mkdirs();
            
            // 获取orekit/data目录下的所有资源
            URL resourceUrl = getClass().getClassLoader().getResource("orekit/data");
            if (resourceUrl == null) return null;
            
            // This connection's stream is only opened and closed around the copy; the file
            // contents themselves are read through JarFile inside the callback.
            URLConnection connection = resourceUrl.openConnection();
            
            // 复制所有orekit/data下的资源
            try (InputStream is = connection.getInputStream()) {
                // 创建目标目录
                Path destPath = tempDir.toPath().resolve("data");
                Files.createDirectories(destPath);
                
                // 递归复制资源
                copyResourcesRecursively(url -> {
                    try {
                        URL resource = getClass().getClassLoader().getResource(url);
                        if (resource != null && "jar".equals(resource.getProtocol())) {
                            String jarEntryName = resource.getPath();
                            // For a jar URL the path has the form
                            // file:/opt/app.jar!/orekit/data/x, so skipping the five characters of
                            // "file:" and cutting at "!/" leaves /opt/app.jar.
                            String jarPath = jarEntryName.substring(5, jarEntryName.indexOf("!/"));
                            try (JarFile jar = new JarFile(jarPath)) {
                                JarEntry entry = jar.getJarEntry(url);
                                if (entry != null) {
                                    try (InputStream entryStream = jar.getInputStream(entry)) {
                                        // Removing the orekit/data/ prefix gives the relative
                                        // target, so orekit/data/a/b.txt is written to
                                        // data/a/b.txt; parent directories are created first
                                        // because Files.copy does not create them.
                                        Path targetFile = destPath.resolve(url.substring("orekit/data/".length()));
                                        Files.createDirectories(targetFile.getParent());
                                        // Files.copy without options throws if the target already
                                        // exists; like any error in this callback it is caught
                                        // below, so one file that fails does not stop the others.
                                        Files.copy(entryStream, targetFile);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // 忽略单个文件复制错误
                    }
                    return null;
                }, "orekit/data");
            }
            
            // Returned even when some files failed to copy, because per-file errors never reach
            // this method.
            return tempDir;
        } catch (Exception e) {
            log.error("提取Orekit数据到临时目录失败", e);
            // 清理临时目录
            if (tempDir != null && tempDir.exists()) {
                // Cleanup runs only on errors outside the per-file callback, such as failing to
                // create the data directory.
                deleteDirectory(tempDir);
            }
            return null;
        }
    }
    
    /**
     * 递归复制资源
     */
    private void copyResourcesRecursively(Function<String, Void> copyAction, String basePath) throws IOException {
        // 获取资源的URL
        URL resourceUrl = getClass().getClassLoader().getResource(basePath);
        // With no resource there is nothing to enumerate, and no files are copied.
        if (resourceUrl == null) return;
        
        String jarPath = resourceUrl.getPath();
        // Only jar URLs contain the "!/" separator; for any other URL this method does nothing.
        if (jarPath.contains("!/")) {
            // JAR包中的资源
            String jarFilePath = jarPath.substring(5, jarPath.indexOf("!/"));
            try (JarFile jarFile = new JarFile(jarFilePath)) {
                // 获取basePath下的所有条目
                String prefix = basePath.endsWith("/") ? basePath : basePath + "/";
                // The whole jar is scanned once as a flat list of entries rather than walked as a
                // tree; nested files match by prefix alone, directory entries are skipped, and the
                // callback reopens the jar for each file it copies.
                jarFile.stream()
                    .filter(entry -> entry.getName().startsWith(prefix) && !entry.isDirectory())
                    .forEach(entry -> copyAction.apply(entry.getName()));
            }
        }
    }
    
    /**
     * 删除目录
     */
    private void deleteDirectory(File directory) {
        // listFiles returns null for a non-directory or on an I/O error, and in that case only the
        // given path itself is deleted.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Children are removed first because File.delete fails on a non-empty
                    // directory; the boolean results are ignored, so anything that cannot be
                    // deleted is left in place without notice.
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }
    
    /**
     * Both bounds go through beijingToUtc(Date), and the UTC method is told to pass sample
     * timestamps back through utcToBeijing.
     */
    @Override
    public List<SatellitePosition> calculateSatelliteOrbit(String tleLine1, String tleLine2, Date beijingStartTime, Date beijingEndTime) {
        // 将北京时间转换为UTC时间
        Date utcStartTime = beijingToUtc(beijingStartTime);
        Date utcEndTime = beijingToUtc(beijingEndTime);
        return calculateSatelliteOrbitUtc(tleLine1, tleLine2, utcStartTime, utcEndTime, true);
    }
    
    @Override
    public List<SatellitePosition> calculateSatelliteOrbitUtc(String tleLine1, String tleLine2, Date utcStartTime, Date utcEndTime, boolean isReturnBeijingTime) {
        List<SatellitePosition> positions = new ArrayList<>();
        
        try {
            // 解析TLE数据
            TLE tle = new TLE(tleLine1, tleLine2);
            // selectExtrapolator picks SGP4 or SDP4 from the TLE's mean motion; the states it
            // produces are expressed in the propagator's own frame, which is read below.
            TLEPropagator propagator = TLEPropagator.selectExtrapolator(tle);
            
            // 使用UTC时间
            AbsoluteDate startDate = new AbsoluteDate(utcStartTime, TimeScalesFactory.getUTC());
            AbsoluteDate endDate = new AbsoluteDate(utcEndTime, TimeScalesFactory.getUTC());
            
            // 计算时间步长（这里设置为10秒）
            double timeStep = 10.0;
            
            // 生成ECEF坐标系
            Frame ecefFrame = FramesFactory.getITRF(IERSConventions.IERS_2010, true);
            // The TEME-to-ITRF transform depends on the date, so it is recomputed for every sample
            // inside the loop.
            Frame teme = propagator.getFrame();
            
            // 创建地球模型
            // 使用WGS84椭球参数
            double ae = 6378137.0; // 地球赤道半径(米)
            // These are WGS84 values; the ellipsoid is attached to ITRF, so positions must be in
            // that frame before earth.transform is called.
            double f = 1.0 / 298.257223563; // 扁率
            OneAxisEllipsoid earth = new OneAxisEllipsoid(ae, f, ecefFrame);
            
            // 计算轨道位置
            for (AbsoluteDate date = startDate; date.compareTo(endDate) <= 0; date = date.shiftedBy(timeStep)) {
                // Samples are taken every 10 s from the start, and the end is included when it
                // falls on a step: a 60 s range gives 7 samples at 0, 10, …, 60 s, and a start
                // after the end gives an empty list.
                SpacecraftState state = propagator.propagate(date);
                Vector3D position = state.getPVCoordinates().getPosition();
                
                // 转换为ECEF坐标系
                Transform transform = teme.getTransformTo(ecefFrame, date);
                Vector3D positionECEF = transform.transformPosition(position);
                
                // 转换为地理坐标系（经纬度）
                GeodeticPoint geodeticPoint = earth.transform(positionECEF, ecefFrame, date);
                
                // 创建轨道位置对象
                SatellitePosition pos = new SatellitePosition();
                Date timestamp = date.toDate(TimeScalesFactory.getUTC());
                // This flag chooses between storing the UTC Date as it is and running it through
                // utcToBeijing.
                if (isReturnBeijingTime) {
                    pos.setTimestamp(utcToBeijing(timestamp));
                } else {
                    pos.setTimestamp(timestamp);
                }
                // GeodeticPoint angles are in radians; they are stored in degrees to match the WKT
                // coordinates built elsewhere.
                pos.setLongitude(Math.toDegrees(geodeticPoint.getLongitude()));
                pos.setLatitude(Math.toDegrees(geodeticPoint.getLatitude()));
                // The altitude above the ellipsoid comes in metres and is stored in kilometres.
                pos.setAltitude(geodeticPoint.getAltitude() / 1000.0); // 转换为公里
                
                // 计算速度（ECEF坐标系中，单位：km/s）
                Vector3D velocity = state.getPVCoordinates().getVelocity();
                // transformVector applies the frame rotation to the TEME velocity; the speed is
                // the length of the result in m/s, divided by 1000.
                Vector3D velocityECEF = transform.transformVector(velocity);
                double speed = velocityECEF.getNorm() / 1000.0; // 转换为公里每秒
                pos.setVelocity(speed);
                
                positions.add(pos);
            }
            
        } catch (OrekitException e) {
            // Only OrekitException is wrapped in a RuntimeException; exceptions of any other type
            // pass through unchanged.
            e.printStackTrace();
            throw new RuntimeException("Error calculating satellite orbit: " + e.getMessage(), e);
        }
        
        return positions;
    }
    
    /**
     * 分析哪些轨道点在目标区域内，并返回过境预测结果（带侧摆角）
     */
    private List<SatellitePassPrediction> analyzePassesForRegion(List<SatellitePosition> orbitPositions, 
                                                                IGeometry regionGeometry, 
                                                               ImgSatellite satellite,
                                                               double rollAngle) {
        // Receives samples that already lie in the search box; each sample is tested with its own
        // swath rectangle, the hits are split into passes by time gaps, and each pass with at
        // least two samples becomes one prediction.
        log.info("开始分析过境区域: satelliteId={}, 轨道点数量={}, 侧摆角={}", satellite.getId(), orbitPositions.size(), rollAngle);
        
        List<SatellitePassPrediction> predictions = new ArrayList<>();
        
        // 获取卫星覆盖宽度参数，单位：km
        double clothWidth = satellite.getCloth_width() != null ? satellite.getCloth_width() : 50.0; // 默认50km
        // A missing width falls back to 50 km and a missing altitude to 640 km, the same defaults
        // the core method uses for its search box.
        log.info("卫星覆盖宽度: {}km", clothWidth);

        // 获取卫星轨道高度参数，单位：km
        double orbitAltitude = satellite.getOrbit_altitude() != null ? satellite.getOrbit_altitude() : 640.0; // 默认640km
        
        // 筛选出在区域内的轨道点（基于覆盖带面积）
        List<SatellitePosition> inRegionPositions = orbitPositions.stream()
                .filter(pos -> isCoverageBandIntersectsRegion(pos.getLongitude(), pos.getLatitude(), regionGeometry, clothWidth, orbitAltitude, rollAngle))
                .collect(Collectors.toList());
        
        log.info("卫星覆盖带与区域相交的轨道点数量: {}", inRegionPositions.size());
        
        // 如果找到相交的轨道点，输出前几个点的详细信息
        if (!inRegionPositions.isEmpty() && inRegionPositions.size() <= 10) {
            // Sample details are logged only when there are at most ten matching points, and then
            // only the first five.
            for (int i = 0; i < Math.min(inRegionPositions.size(), 5); i++) {
                SatellitePosition pos = inRegionPositions.get(i);
                log.info("覆盖点 {}: 时间={}, 经度={}, 纬度={}", i, pos.getTimestamp(), pos.getLongitude(), pos.getLatitude());
            }
        }
        
        if (!inRegionPositions.isEmpty()) {
            // 识别连续的过境时间段
            List<List<SatellitePosition>> continuousPasses = identifyContinuousPasses(inRegionPositions);
            // Passes come back in time order because identifyContinuousPasses sorts the hits
            // first.
            log.info("识别到连续过境时段数量: {}", continuousPasses.size());
            
            // 将连续的时间段合并为过境预测
            for (List<SatellitePosition> pass : continuousPasses) {
                // identifyContinuousPasses already drops runs of one sample, so this check repeats
                // the same rule.
                if (pass.size() > 1) { // 至少需要两个点构成一个过境
                    log.info("过境时段: 点数={}, 开始时间={}, 结束时间={}", 
                            pass.size(), pass.get(0).getTimestamp(), pass.get(pass.size()-1).getTimestamp());
                    
                    SatellitePassPrediction prediction = new SatellitePassPrediction();
                    prediction.setSatelliteId(satellite.getId());
                    prediction.setSatelliteName(satellite.getName());
                    // Start and end are the first and last in-swath samples of the run; they are
                    // still UTC here, and the core method converts them afterwards.
                    prediction.setStartTime(pass.get(0).getTimestamp());
                    prediction.setEndTime(pass.get(pass.size() - 1).getTimestamp());
                    
                    // 计算覆盖区域多边形（带侧摆角）
                    String coverageWkt = calculatePassCoveragePolygonWithRoll(pass, clothWidth, orbitAltitude, rollAngle);
                    // Every pass here has at least two samples, so the polygon builder returns WKT
                    // and not null; only the part of the district that this polygon overlaps is
                    // stored as the coverage geometry.
                    IGeometry coverareaGeometry = GeometryFunc.createGeometry(coverageWkt);
                    IGeometry intersectionGeometry = regionGeometry.intersection(coverareaGeometry);
                    prediction.setCoverageGeometry(intersectionGeometry.toWkt());
                    
                    // 记录侧摆角
                    prediction.setRollAngle(rollAngle);
                    
                    // 计算覆盖率
                    prediction.setCoverage(calculateCoveragePercentage(pass, regionGeometry, coverageWkt));
                    
                    // 设置轨道路径数据
                    prediction.setPathGeometry(generatePathGeometry(pass));
                    
                    // 设置最大和最小仰角（示例值）
                    prediction.setMaxElevation(90.0);
                    // The elevation values are fixed constants, not computed from the pass.
                    prediction.setMinElevation(5.0);
                    
                    // One prediction is added per qualifying pass, so a satellite that crosses the
                    // district twice in the range yields two entries.
                    predictions.add(prediction);
                }
            }
        } else {
            log.info("没有轨道点的覆盖带与目标区域相交");
        }
        
        log.info("过境分析完成，预测结果数量: {}", predictions.size());
        return predictions;
    }
    
    /**
     * 判断卫星覆盖带是否与区域相交
     */
    private boolean isCoverageBandIntersectsRegion(double longitude, double latitude, IGeometry regionGeometry, double clothWidth, double orbitAltitude, double rollAngle) {
        // The swath at one sample is approximated by a latitude/longitude rectangle, using 111 km
        // per degree of latitude and 111·cos(lat) km per degree of longitude. With a 50 km swath
        // at latitude 60°, latOffset = 25/111 ≈ 0.225° and lonOffset ≈ 0.225/0.5 = 0.450°.
        IEnvelope extent = regionGeometry.getEnvelope();
        
        // 计算卫星往下看的覆盖带范围
        double halfWidthKm = clothWidth / 2;
        double latOffset = halfWidthKm / 111.0; // km转度（纬度方向）
        // As latitude nears ±90° the cosine nears zero, so the longitude half-width grows very
        // large.
        double lonOffset = latOffset / Math.cos(Math.toRadians(latitude)); // 经度方向考虑纬度变化
        
        // 当前轨道点的矩形范围
        double leftLon = longitude - lonOffset;
        double rightLon = longitude + lonOffset;
        double topLat = latitude + latOffset;
        double bottomLat = latitude - latOffset;
        
        // 考虑侧摆角的影响
        if (Math.abs(rollAngle) > 0.01) {
            // 将侧摆角转换为弧度
            double rollRad = Math.toRadians(rollAngle);
            
            // 基于轨道高度计算地面偏移（km），并转换为经度偏移（考虑纬度变化）
            double rollOffsetLon = orbitAltitude * Math.tan(rollRad) / (111.0 * Math.cos(Math.toRadians(latitude)));
            
            // 正角度向东偏移，负角度向西偏移
            leftLon += rollOffsetLon;
            // Both edges move by the same amount, so the rectangle keeps its width; 640 km
            // altitude and a 10° roll give 640·tan 10° ≈ 112.9 km, which is about 1.02° of
            // longitude at the equator.
            rightLon += rollOffsetLon;
        }
        
        // This cheap test against the district's bounding box rejects rectangles that miss it
        // before the costlier polygon intersection is run.
        if (rightLon < extent.getXMin() || leftLon > extent.getXMax() || 
            topLat < extent.getYMin() || bottomLat > extent.getYMax()) {
            return false;
        }
        // 创建轨道点的覆盖带矩形 WKT
        String bandWkt = String.format("POLYGON ((%.6f %.6f, %.6f %.6f, %.6f %.6f, %.6f %.6f, %.6f %.6f))",
                leftLon, bottomLat,
                rightLon, bottomLat,
                rightLon, topLat,
                leftLon, topLat,
                leftLon, bottomLat);
        // Longitudes and latitudes are written as x and y, in the same order the district envelope
        // is compared against above.
        IGeometry bandGeometry = GeometryFunc.createGeometry(bandWkt);
        // 检查覆盖带是否与目标区域相交
        return regionGeometry.intersects(bandGeometry);
    }
    
    /**
     * 识别连续的过境时间段
     */
    private List<List<SatellitePosition>> identifyContinuousPasses(List<SatellitePosition> inRegionPositions) {
        // Sorts the given list in place by timestamp, then cuts it wherever two consecutive
        // samples are more than 10 minutes (600000 ms) apart.
        List<List<SatellitePosition>> continuousPasses = new ArrayList<>();
        List<SatellitePosition> currentPass = new ArrayList<>();
        
        if (inRegionPositions.isEmpty()) {
            return continuousPasses;
        }
        
        // 按时间排序
        inRegionPositions.sort((pos1, pos2) -> pos1.getTimestamp().compareTo(pos2.getTimestamp()));
        
        // 识别连续时间段（时间间隔小于等于10分钟）
        for (int i = 0; i < inRegionPositions.size(); i++) {
            currentPass.add(inRegionPositions.get(i));
            
            // The last-index check comes first, so get(i + 1) is never read past the end. For
            // example, samples at 0, 2 and 4 s plus one more 20 minutes later give one pass of
            // three samples; the lone last sample forms a run of one and is dropped.
            if (i == inRegionPositions.size() - 1 ||
                    (inRegionPositions.get(i + 1).getTimestamp().getTime() - inRegionPositions.get(i).getTimestamp().getTime()) > 10 * 60 * 1000) {
                // 时间间隔大于10分钟或是最后一个元素
                if (currentPass.size() > 1) {
                    continuousPasses.add(new ArrayList<>(currentPass));
                }
                // The run is copied into a new list before clear, so the pass already stored is
                // not emptied.
                currentPass.clear();
            }
        }
        
        return continuousPasses;
    }
    
    /**
     * 计算过境时间段与区域的覆盖率
     */
    private String calculateCoveragePercentage(List<SatellitePosition> pass, IGeometry regionGeometry, String coverageWkt) {
        // Returns the share of the district's area inside the pass polygon, with two decimals and
        // a percent sign; empty input, null WKT, an empty intersection and a district of zero area
        // all give "0%".
        if (pass.isEmpty()) return "0%";

        if (coverageWkt == null) return "0%";

        // 计算覆盖范围与区域的交集
        IGeometry coverageGeometry = GeometryFunc.createGeometry(coverageWkt);
        IGeometry intersection = coverageGeometry.intersection(regionGeometry);

        if (intersection == null || intersection.isEmpty()) {
            return "0%";
        }
        // Areas are in the geometry's coordinate units and only their ratio is used; a district
        // area of 4.0 and an intersection of 1.5 give "37.50%".
        double regionArea = regionGeometry.getArea();
        double intersectionArea = intersection.getArea();

        if (regionArea <= 0) {
            return "0%";
        }

        double coverage = (intersectionArea / regionArea) * 100;
        return String.format("%.2f%%", coverage);
    }
    
    /**
     * 生成轨道路径的WKT几何表示
     */
    private String generatePathGeometry(List<SatellitePosition> positions) {
        // Returns null for no points; otherwise it returns a LINESTRING of "lon lat" pairs at six
        // decimals in list order, so two samples give LINESTRING (116.000000 39.000000,117.000000
        // 40.000000).
        if (positions.isEmpty()) return null;
        
        StringBuilder pathWkt = new StringBuilder();
        pathWkt.append("LINESTRING (");
        
        for (int i = 0; i < positions.size(); i++) {
            SatellitePosition pos = positions.get(i);
            pathWkt.append(String.format("%.6f", pos.getLongitude()))
                   .append(" ")
                   .append(String.format("%.6f", pos.getLatitude()));
            if (i < positions.size() - 1) {
                pathWkt.append(",");
            }
        }
        
        pathWkt.append(")");
        return pathWkt.toString();
    }
    
    /**
     * Delegates with a roll of 0.0, which the swath test and the polygon builder treat as no
     * offset, because both ignore angles of 0.01° or less.
     */
    @Override
    public List<SatellitePassPrediction> predictSatellitePassesEfficient(String satelliteId, Long regionId, Date beijingStartTime, Date beijingEndTime) {
        return predictSatellitePassesEfficient(satelliteId, regionId, beijingStartTime, beijingEndTime, 0.0);
    }
    
    @Override
    public List<SatellitePassPrediction> predictSatellitePassesEfficient(String satelliteId, Long regionId, Date beijingStartTime, Date beijingEndTime, double rollAngle) {
        Date utcStartTime = beijingToUtc(beijingStartTime);
        Date utcEndTime = beijingToUtc(beijingEndTime);
        
        // Both lookups happen before any propagation, and a missing satellite or district is
        // reported as IllegalArgumentException.
        ImgSatellite satellite = imgSatelliteService.getById(satelliteId);
        if (satellite == null) {
            throw new IllegalArgumentException("未找到目标卫星: " + satelliteId);
        }
        
        IGeometry regionGeometry = districtService.getDistrictItemGeometry(regionId);
        if (regionGeometry == null) {
            throw new IllegalArgumentException("未找到目标行政区划单元: " + regionId);
        }
        
        // The UTC bounds are used for propagation, while the original bounds are passed on only
        // for logging.
        return predictSatellitePassesEfficient(satellite, regionGeometry, utcStartTime, utcEndTime, beijingStartTime, beijingEndTime, rollAngle);
    }
    
    /**
     * 高效的卫星过境预测核心逻辑
     */
    public List<SatellitePassPrediction> predictSatellitePassesEfficient(ImgSatellite satellite, IGeometry regionGeometry, Date utcStartTime, Date utcEndTime, Date beijingStartTime, Date beijingEndTime, double rollAngle) {
        // The steps run in a required order: check the TLE lines, build the search box, sample the
        // orbit inside it, analyse the swath hits, then convert the pass times with utcToBeijing.
        log.info("开始高效预测卫星过境: satelliteId={}, satelliteName={}, beijingStartTime={}, beijingEndTime={}", 
                satellite.getId(), satellite.getName(), beijingStartTime, beijingEndTime);
        
        // Without both TLE lines nothing can be propagated, so the method fails before any work is
        // done.
        if (satellite.getLine1() == null || satellite.getLine2() == null) {
            log.error("卫星TLE数据缺失: satelliteId={}", satellite.getId());
            throw new IllegalArgumentException("TLE data missing: " + satellite.getId());
        }
        
        // 获取卫星覆盖宽度参数，单位：km
        double clothWidth = satellite.getCloth_width() != null ? satellite.getCloth_width() : 50.0; // 默认50km
        // 计算矩形边界框：基于覆盖带半宽度和目标区域的包络
        double halfWidthKm = clothWidth / 2;
        
        // 获取目标区域的边界框
        IEnvelope extent = regionGeometry.getEnvelope();
        double regionMinLon = extent.getXMin();
        double regionMaxLon = extent.getXMax();
        double regionMinLat = extent.getYMin();
        double regionMaxLat = extent.getYMax();
        
        // 考虑覆盖带半宽度，扩展搜索区域（转换为经纬度）
        double latOffset = halfWidthKm / 111.0; // km转度（纬度方向）
        // A single cosine, taken at the middle of the district's latitude span, is used to widen
        // the whole box, whereas the swath test later uses each sample's own latitude.
        double centerLat = (regionMinLat + regionMaxLat) / 2;
        double lonOffset = latOffset / Math.cos(Math.toRadians(centerLat)); // 经度方向考虑纬度变化
        // The roll offset keeps the sign of the roll and uses the orbit altitude (640 km if
        // missing); with 640 km, a 10° roll and a centre latitude of 30°, it is about 112.9 /
        // (111·0.866) ≈ 1.17°.
        double rollOffsetLon = (satellite.getOrbit_altitude() != null ? satellite.getOrbit_altitude() : 640.0) * Math.tan(Math.toRadians(rollAngle)) / (111.0 * Math.cos(Math.toRadians(centerLat)));
        
        // The search box is the region envelope widened by half the swath, and by the roll offset
        // on the side opposite the roll direction. For example, a 50 km
        // swath gives 25 / 111 ≈ 0.225° of latitude, and at a centre latitude of 30° that is 0.225
        // / cos 30° ≈ 0.260° of longitude.
        double searchMinLon = regionMinLon - lonOffset - Math.max(rollOffsetLon, 0.0);
        double searchMaxLon = regionMaxLon + lonOffset - Math.min(rollOffsetLon, 0.0);
        double searchMinLat = regionMinLat - latOffset;
        double searchMaxLat = regionMaxLat + latOffset;
        
        log.info("搜索范围: 经度[{}, {}], 纬度[{}, {}]", searchMinLon, searchMaxLon, searchMinLat, searchMaxLat);
        
        // 计算卫星轨道位置（使用UTC时间，仅在矩形范围内）
        List<SatellitePosition> orbitPositions = calculateSatelliteOrbitInRange(satellite.getLine1(), satellite.getLine2(), utcStartTime, utcEndTime, searchMinLon, searchMaxLon, searchMinLat, searchMaxLat);
        
        // Only samples that fall inside the box are returned, which keeps the swath test below to
        // a small set.
        log.info("轨道计算完成，有效位置点数量: {}", orbitPositions.size());
        
        // 分析轨道点是否在行政区域内
        List<SatellitePassPrediction> predictions = analyzePassesForRegion(orbitPositions, regionGeometry, satellite, rollAngle);
        
        // 将预测结果时间转换为北京时间
        for (SatellitePassPrediction prediction : predictions) {
            // Pass times leave analyzePassesForRegion as the UTC Dates stored by
            // calculateSatelliteOrbitInRange and are run through utcToBeijing here.
            prediction.setStartTime(utcToBeijing(prediction.getStartTime()));
            prediction.setEndTime(utcToBeijing(prediction.getEndTime()));
        }
        
        log.info("过境预测完成，预测结果数量: {}", predictions.size());
        return predictions;
    }
    
    /**
     * 计算指定经纬度范围内的卫星轨道位置
     * 仅计算矩形范围内的卫星位置，减少计算量
     */
    @Override
    public List<SatellitePosition> calculateSatelliteOrbitInRange(String tleLine1, String tleLine2, Date startTime, Date endTime, double minLon, double maxLon, double minLat, double maxLat) {
        // Works in two phases over the same propagator: a 10 s scan finds the windows in which the
        // ground point is inside the box, then each window, widened by 30 s, is sampled every 2 s
        // and only the in-box samples are kept.
        List<SatellitePosition> positions = new ArrayList<>();
        
        try {
            // 解析TLE数据
            TLE tle = new TLE(tleLine1, tleLine2);
            TLEPropagator propagator = TLEPropagator.selectExtrapolator(tle);
            
            // 使用UTC时间
            AbsoluteDate startDate = new AbsoluteDate(startTime, TimeScalesFactory.getUTC());
            AbsoluteDate endDate = new AbsoluteDate(endTime, TimeScalesFactory.getUTC());
            
            // 生成坐标系
            Frame ecefFrame = FramesFactory.getITRF(IERSConventions.IERS_2010, true);
            Frame teme = propagator.getFrame();
            
            // 创建地球模型 - WGS84椭球参数
            double ae = 6378137.0; // 地球赤道半径(米)
            double f = 1.0 / 298.257223563; // 扁率
            OneAxisEllipsoid earth = new OneAxisEllipsoid(ae, f, ecefFrame);
            
            // 初步筛选：使用大时间步长快速定位卫星经过区域的时间段
            double roughTimeStep = 10.0; // 10秒步长进行初步筛选
            // Each rough window runs from the first in-box 10 s sample to the first later sample
            // found outside the box.
            List<PassWindow> roughPassWindows = new ArrayList<>();
            
            AbsoluteDate currentDate = startDate;
            boolean wasInRange = false;
            AbsoluteDate inRangeStartTime = null;
            
            while (currentDate.compareTo(endDate) <= 0) {
                GeodeticPoint geodeticPoint = calculateGeodeticPoint(
                    propagator, teme, ecefFrame, earth, currentDate);
                
                // A failed propagation skips that sample but leaves wasInRange unchanged, so one
                // bad step does not split a window.
                if (geodeticPoint == null) {
                    currentDate = currentDate.shiftedBy(roughTimeStep);
                    continue;
                }
                
                double lon = Math.toDegrees(geodeticPoint.getLongitude());
                double lat = Math.toDegrees(geodeticPoint.getLatitude());
                
                // 检查是否在矩形范围内
                boolean inRange = lon >= minLon && lon <= maxLon && lat >= minLat && lat <= maxLat;
                
                if (inRange && !wasInRange) {
                    // 进入区域
                    inRangeStartTime = currentDate;
                } else if (!inRange && wasInRange) {
                    // 离开区域
                    roughPassWindows.add(new PassWindow(inRangeStartTime, currentDate));
                    inRangeStartTime = null;
                }
                
                wasInRange = inRange;
                currentDate = currentDate.shiftedBy(roughTimeStep);
            }
            
            // 处理最后一个状态
            if (wasInRange) {
                // A window that is still open when the scan ends is closed at endDate.
                roughPassWindows.add(new PassWindow(inRangeStartTime, endDate));
            }
            
            // 如果没有找到过境时间段，直接返回空列表
            if (roughPassWindows.isEmpty()) {
                return positions;
            }
            
            // 精细计算：对找到的时间段进行2秒步长的精细计算
            double fineTimeStep = 2.0; // 2秒步长精细计算
            // For example, rough samples inside from 100 to 160 s and outside at 170 s give the
            // window [100, 170]; the extension makes it [70, 200], which is then sampled every 2
            // s.
            double windowExtension = 30.0; // 前后各扩展30秒以确保包含完整过境
            
            for (PassWindow window : roughPassWindows) {
                // 扩展时间窗口
                AbsoluteDate windowStart = window.start.shiftedBy(-windowExtension);
                AbsoluteDate windowEnd = window.end.shiftedBy(windowExtension);
                
                // 确保不超出原始时间范围
                if (windowStart.compareTo(startDate) < 0) {
                    // Clamping keeps the fine scan within the requested range at both ends.
                    windowStart = startDate;
                }
                if (windowEnd.compareTo(endDate) > 0) {
                    windowEnd = endDate;
                }
                
                // 精细计算这个时间窗口
                AbsoluteDate windowCurrentDate = windowStart;
                boolean foundInRange = false;
                
                while (windowCurrentDate.compareTo(windowEnd) <= 0) {
                    SatellitePositionResult result = calculatePositionAndVelocity(
                        propagator, teme, ecefFrame, earth, windowCurrentDate);
                    
                    // A null result (failed propagation) is skipped and neither adds a sample nor
                    // ends the window.
                    if (result != null) {
                        double lon = Math.toDegrees(result.geodeticPoint.getLongitude());
                        double lat = Math.toDegrees(result.geodeticPoint.getLatitude());
                        
                        // 严格检查是否在矩形范围内
                        boolean inRange = lon >= minLon && lon <= maxLon && lat >= minLat && lat <= maxLat;
                        
                        // The fine scan applies the same box test as the rough scan; only samples
                        // that pass it are stored, with UTC timestamps.
                        if (inRange) {
                            SatellitePosition position = new SatellitePosition();
                            position.setTimestamp(windowCurrentDate.toDate(TimeScalesFactory.getUTC()));
                            position.setLongitude(lon);
                            position.setLatitude(lat);
                            position.setAltitude(result.geodeticPoint.getAltitude() / 1000.0); // 转换为公里
                            position.setVelocity(result.velocityECEF / 1000.0); // 转换为公里/秒
                            
                            if (!foundInRange) {
                                foundInRange = true;
                            }
                            positions.add(position);
                        } else if (foundInRange) {
                            // 如果之前在范围内，现在离开了，可以提前结束这个窗口
                            break;
                        }
                    }
                    
                    // Once a window has produced an in-box sample, the first sample outside the
                    // box ends the scan through the break above, so the trailing part of the 30 s
                    // extension is usually not sampled.
                    windowCurrentDate = windowCurrentDate.shiftedBy(fineTimeStep);
                }
            }
            
        } catch (OrekitException e) {
            e.printStackTrace();
            // As in calculateSatelliteOrbitUtc, only OrekitException is wrapped; failures inside
            // the two helpers never reach this point because they return null.
            throw new RuntimeException("Error calculating satellite orbit in range: " + e.getMessage(), e);
        }
        
        return positions;
    }
    
    /**
     * 计算卫星位置和速度的辅助结果类
     */
    private static class SatellitePositionResult {
        /**
         * Holds latitude and longitude in radians and altitude in metres, for one sample.
         */
        GeodeticPoint geodeticPoint;
        /**
         * Holds the length of the velocity vector after the TEME-to-ITRF rotation, in m/s; callers
         * divide it by 1000.
         */
        double velocityECEF;
        
        SatellitePositionResult(GeodeticPoint geodeticPoint, double velocityECEF) {
            this.geodeticPoint = geodeticPoint;
            this.velocityECEF = velocityECEF;
        }
    }
    
    /**
     * 计算指定时间的地理坐标点
     */
    private GeodeticPoint calculateGeodeticPoint(TLEPropagator propagator, Frame teme, Frame ecefFrame, 
                                               BodyShape earth, AbsoluteDate date) {
        // Any exception, OrekitException included, becomes null, so the rough scan can step over a
        // date that fails to propagate.
        try {
            SpacecraftState state = propagator.propagate(date);
            Vector3D position = state.getPVCoordinates().getPosition();
            
            // 转换到ECEF坐标系
            Transform transform = teme.getTransformTo(ecefFrame, date);
            Vector3D positionECEF = transform.transformPosition(position);
            
            // 转换为地理坐标
            return earth.transform(positionECEF, ecefFrame, date);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 计算指定时间的卫星位置和速度
     */
    private SatellitePositionResult calculatePositionAndVelocity(TLEPropagator propagator, Frame teme, 
                                                               Frame ecefFrame, BodyShape earth, AbsoluteDate date) {
        // Does the same as calculateGeodeticPoint and also rotates the velocity with the same
        // transform; a failure returns null instead of throwing.
        try {
            SpacecraftState state = propagator.propagate(date);
            Vector3D position = state.getPVCoordinates().getPosition();
            Vector3D velocity = state.getPVCoordinates().getVelocity();
            
            // 转换到ECEF坐标系
            Transform transform = teme.getTransformTo(ecefFrame, date);
            Vector3D positionECEF = transform.transformPosition(position);
            Vector3D velocityECEF = transform.transformVector(velocity);
            
            // 转换为地理坐标
            GeodeticPoint geodeticPoint = earth.transform(positionECEF, ecefFrame, date);
            
            return new SatellitePositionResult(geodeticPoint, velocityECEF.getNorm());
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 内部类：表示一个可能的过境时间窗口
     */
    private static class PassWindow {
        /**
         * The date of the rough sample at which the ground point entered the box.
         */
        AbsoluteDate start;
        /**
         * The date of the first rough sample outside the box after entry, or endDate if the scan
         * ended inside.
         */
        AbsoluteDate end;
        
        PassWindow(AbsoluteDate start, AbsoluteDate end) {
            this.start = start;
            this.end = end;
        }
    }
    
    /**
     * 计算过境轨道的覆盖范围（考虑侧摆角）
     * @param passPositions 过境轨道点列表
     * @param clothWidthKm 覆盖宽度(km)
     * @param orbitAltitudeKm 轨道高度(km)
     * @param rollAngleDeg 侧摆角(度)
     * @return WKT格式的覆盖多边形
     */
    public String calculatePassCoveragePolygonWithRoll(List<SatellitePosition> passPositions, 
                                                      double clothWidthKm, 
                                                      double orbitAltitudeKm, 
                                                      double rollAngleDeg) {
        // Null or empty input gives null WKT; analyzePassesForRegion only calls this with passes
        // of at least two samples.
        if (passPositions == null || passPositions.isEmpty()) {
            return null;
        }
        
        // A width of zero or less falls back to 50 km, the same default used when the width is
        // missing.
        if (clothWidthKm <= 0) {
            clothWidthKm = 50.0;
        }
        
        // 计算卫星覆盖宽度的一半
        double halfWidthKm = clothWidthKm / 2;
        double latOffset = halfWidthKm / 111.0; // km转度（纬度方向）
        
        List<String> leftPoints = new ArrayList<>(); // 左边界点
        List<String> rightPoints = new ArrayList<>(); // 右边界点
        
        for (int i = 0; i < passPositions.size(); i++) {
            SatellitePosition pos = passPositions.get(i);
            double longitude = pos.getLongitude();
            double latitude = pos.getLatitude();
            
            // 计算经度偏移量（考虑纬度变化）
            double lonOffset = latOffset / Math.cos(Math.toRadians(latitude));
            
            // 计算当前轨道点的左右边界
            double leftLon = longitude - lonOffset;
            // This is the same flat-earth conversion as in the swath test, evaluated at each
            // sample's own latitude.
            double rightLon = longitude + lonOffset;
            
            // 如果侧摆角不为0，计算偏移后的中心线
            double centerOffsetLon = 0.0;
            
            // Angles within ±0.01° leave the edges where they are, matching the threshold in
            // isCoverageBandIntersectsRegion.
            if (Math.abs(rollAngleDeg) > 0.01) {
                // 将侧摆角转换为弧度
                double rollAngleRad = Math.toRadians(rollAngleDeg);
                
                // 基于轨道高度计算地面偏移（km）
                // 使用简化的平面几何模型
                double groundOffsetKm = orbitAltitudeKm * Math.tan(rollAngleRad);
                
                // 将地面偏移转换为经度偏移（考虑纬度变化）
                centerOffsetLon = groundOffsetKm / (111.0 * Math.cos(Math.toRadians(latitude)));
                
                // 根据侧摆角方向调整左右边界
                // 右偏（正角度）：覆盖带向右（东）偏移
                // 左偏（负角度）：覆盖带向左（西）偏移
                leftLon += centerOffsetLon;
                // Moving both edges by the same offset shifts the strip sideways without changing
                // its width in degrees.
                rightLon += centerOffsetLon;
            }
            
            // Both edge points keep the sample's latitude, so the strip is widened only along
            // longitude.
            leftPoints.add(String.format("%.6f %.6f", leftLon, latitude));
            rightPoints.add(String.format("%.6f %.6f", rightLon, latitude));
        }
        
        // 构建覆盖范围多边形：从起始点沿左边线前进，再沿右边线返回
        StringBuilder polygonWkt = new StringBuilder();
        // The ring order is left edge forward, right edge backward, then the first left point
        // again to close it; three samples give L0, L1, L2, R2, R1, R0, L0.
        polygonWkt.append("POLYGON ((");
        
        // 添加左边界点（从前到后）
        for (String leftPoint : leftPoints) {
            polygonWkt.append(leftPoint).append(",");
        }
        
        // 添加右边界点（从后到前）
        for (int i = rightPoints.size() - 1; i >= 0; i--) {
            polygonWkt.append(rightPoints.get(i)).append(",");
        }
        
        // 添加起始点闭合多边形
        polygonWkt.append(leftPoints.get(0)).append("))");
        
        // The ring is closed by repeating its first point.
        return polygonWkt.toString();
    }
    
    /**
     * Delegates with a roll of 0.0, like the single-satellite overload.
     */
    @Override
    public List<SatellitePassPrediction> predictMultipleSatellitePassesEfficient(List<String> satelliteIds, Long regionId, Date beijingStartTime, Date beijingEndTime) {
        return predictMultipleSatellitePassesEfficient(satelliteIds, regionId, beijingStartTime, beijingEndTime, 0.0);
    }
    
    @Override
    public List<SatellitePassPrediction> predictMultipleSatellitePassesEfficient(List<String> satelliteIds, Long regionId, Date beijingStartTime, Date beijingEndTime, double rollAngle) {
        log.info("开始高效预测多个卫星过境: satelliteIds={}, regionId={}, startTime={}, endTime={}, rollAngle={}", 
                satelliteIds, regionId, beijingStartTime, beijingEndTime, rollAngle);
        
        List<SatellitePassPrediction> allPredictions = new ArrayList<>();
        
        // A null or empty id list returns an empty list before any lookup.
        if (satelliteIds == null || satelliteIds.isEmpty()) {
            log.warn("卫星ID列表为空");
            return allPredictions;
        }
        
        // 查询一次目标区域（避免重复查询）
        IGeometry regionGeometry = districtService.getDistrictItemGeometry(regionId);
        if (regionGeometry == null) {
            log.error("未找到目标行政区划单元: {}", regionId);
            throw new IllegalArgumentException("未找到目标行政区划单元: " + regionId);
        }
        
        // 一次性查询所有卫星信息（避免重复查库）
        List<ImgSatellite> satellites = imgSatelliteService.listByIds(satelliteIds);
        // One task is created for each record in this list, not for each requested id.
        log.info("查询到卫星数量: {}", satellites.size());
        
        // 时间转换（只转换一次）
        Date utcStartTime = beijingToUtc(beijingStartTime);
        Date utcEndTime = beijingToUtc(beijingEndTime);
        
        // 创建线程池
        int threadCount = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), satellites.size()));
        // The thread count is the number of available processors capped by the number of
        // satellites, with a minimum of 1; 8 cores and 3 satellites give 3 threads, and no
        // satellites give 1 thread with no tasks.
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        log.info("使用线程池大小: {}", threadCount);
        
        try {
            // 提交所有计算任务
            List<Future<List<SatellitePassPrediction>>> futures = new ArrayList<>();
            
            for (ImgSatellite satellite : satellites) {
                // Each task runs the core method with the shared times, district and roll; its
                // exceptions are logged and turned into an empty list, so one satellite cannot
                // fail the whole batch.
                Future<List<SatellitePassPrediction>> future = executor.submit(() -> {
                    log.info("开始预测卫星过境: satelliteId={}, satelliteName={}", satellite.getId(), satellite.getName());
                    try {
                        // 调用高效预测方法
                        return predictSatellitePassesEfficient(satellite, regionGeometry, utcStartTime, utcEndTime, beijingStartTime, beijingEndTime, rollAngle);
                    } catch (Exception e) {
                        log.error("预测卫星 {} 过境时出错: {}", satellite.getId(), e.getMessage());
                        return new ArrayList<SatellitePassPrediction>();
                    }
                });
                futures.add(future);
            }
            
            // 收集所有结果
            for (int i = 0; i < futures.size(); i++) {
                try {
                    // 设置超时时间为30分钟
                    List<SatellitePassPrediction> predictions = futures.get(i).get(30, TimeUnit.MINUTES);
                    allPredictions.addAll(predictions);
                    log.info("卫星 {}/{} 预测完成，结果数量: {}", i + 1, futures.size(), predictions.size());
                } catch (Exception e) {
                    log.error("获取卫星预测结果时出错: {}", e.getMessage());
                }
            }
        } finally {
            // 关闭线程池
            executor.shutdown();
            try {
                // After shutdown, running tasks get up to 5 more minutes before shutdownNow
                // interrupts them.
                if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared when it threw, so the
                // caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        
        log.info("多个卫星过境预测完成，总结果数量: {}", allPredictions.size());
        return allPredictions;
    }
}
