package com.garralin.imagedb.dataset.util;

import com.garralin.imagedb.dataset.dto.optimize.Grid;
import com.garralin.imagedb.dataset.dto.optimize.Image;
import com.garralin.imagedb.dataset.dto.optimize.ImageCoverageScorer;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.strtree.STRtree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 影像筛选工具类
 */
public class ImageOptimizeUtil {
    private static final Logger log = LoggerFactory.getLogger(ImageOptimizeUtil.class);

    /**
     * 遥感影像最小集工具中的影像优选工具.<br/>
     * This algorithm computes a subset of the input images that cover a desired target area as much as possible.<br/>
     * It runs in these steps:
     * (1) score all images with the given scorer;
     * (2) find the best image for each grid in the target area based on the score;
     * (3) remove redundant images among the best images;
     * (4) remove redundant images on the boundary of the target area
     *
     * @param queryArea 查询区域
     * @param queryGrids 查询网格
     * @param images 影像
     * @param scorer 影像评分组件（不同情况可自定义评分逻辑）
     * @return 优选的影像
     */
    public static Set<Image> optimize(Geometry queryArea, Set<Grid> queryGrids, Set<Image> images, ImageCoverageScorer scorer){
        LocalDateTime start1 =LocalDateTime.now(); //开始时间
        // Scores must be set before findBestImage compares them, so this step has to come first.
        scorer.scoreAll(images, queryGrids);
        LocalDateTime end1 =LocalDateTime.now(); //结束时间
        log.info("影像评分耗时："+ Duration.between(start1,end1).toMillis() + "毫秒");

        LocalDateTime start2 =LocalDateTime.now(); //开始时间
        Set<Image> bestImages = findBestImage(images,queryGrids);
        LocalDateTime end2 =LocalDateTime.now(); //结束时间
        log.info("影像优选耗时："+ Duration.between(start2,end2).toMillis() + "毫秒");

        LocalDateTime start3 =LocalDateTime.now(); //开始时间
        Set<Image> noRedundant = removeRedundant(bestImages);
        LocalDateTime end3 =LocalDateTime.now(); //结束时间
        log.info("影像去除冗余耗时："+ Duration.between(start3,end3).toMillis() + "毫秒");

        LocalDateTime start4 =LocalDateTime.now(); //开始时间
        Set<Image> optimized = handBoundary(queryArea, noRedundant);
        LocalDateTime end4 =LocalDateTime.now(); //结束时间
        log.info("选影像边界处理耗时："+ Duration.between(start4,end4).toMillis() + "毫秒");
        return optimized;
    }

    /**
     * 为每个待覆盖网格找评分最高的影像
     *
     * @param images 影像
     * @param queryGrids 查询网格
     * @return 优选的影像
     */
    private static Set<Image> findBestImage(Set<Image> images, Set<Grid> queryGrids) {
        // Keyed by grid. An image that wins several grids appears once in the returned set of
        // values.
        Map<Grid, Image> bestImages = new HashMap<>();
        //网格id到影像的映射
        Map<Grid, Set<Image>> grid2Image = buildGrid2Image(images);
        //无影像覆盖的网格
        int count = 0;
        for (Grid grid : queryGrids) {
            Set<Image> candidates = grid2Image.get(grid);
            if(candidates == null || candidates.isEmpty()){
                count++;
                continue;
            }
            //找最优范围影像
            Image bestImage = candidates.stream().max(Comparator.comparingDouble(Image::getScore)).get();
            if (null != bestImage) {
                bestImages.put(grid, bestImage);
            }
        }
        if(count > 0){
            log.warn("注意：查询区域内有" + count + "张网格未被任何影像覆盖");
        }

        // Grids with no covering image are only counted and logged. They never make the method
        // fail.
        return new HashSet<>(bestImages.values());
    }

    /**
     * 去除被其他影像完全覆盖的冗余影像
     *
     * @param images 影像
     * @return Set<Image> 不含冗余的影像
     */
    private static Set<Image> removeRedundant(Set<Image> images) {
        // 用于存放已经被处理过的影像，无需再次遍历
        Set<Image> toRemove = new HashSet<>();
        // 待筛选影像的副本
        Set<Image> candidateImages = new HashSet<>(images);

        // 按照评分对候选影像进行排序
        List<Image> sortedImages = images.stream()
                .sorted(Comparator.comparingDouble(Image::getScore))
                .collect(Collectors.toList());

        // Each image is tested once, lowest score first. Removing an image never makes another
        // one redundant, so a single pass over the sorted list is enough.
        for (int i = 0; i < sortedImages.size(); i++){
            if(toRemove.contains(sortedImages.get(i))){
                continue;
            }
            // Each test runs against the images still left. Two images that cover each other
            // therefore cannot both be dropped.
            Image image = sortedImages.get(i);
            if (isRedundant(image, candidateImages)) {
                candidateImages.remove(image);
                toRemove.add(image);//加入已移除影像组
            }
        }
        return candidateImages;
    }

    /**
     * 判断当前影像是否完全位于其他影像的合并范围内
     *
     * @param currentImage 当前影像
     * @param images 影像
     * @return 当前影像是否应被剔除
     */
    private static boolean isRedundant(Image currentImage, Set<Image> images) {
        // A fresh STRtree is built on every call, so removeRedundant costs one index build plus
        // one union per test.
        Geometry currentGeometry = currentImage.getGeometry();
        // 建造空间索引
        STRtree strTree = new STRtree();
        for (Image image : images) {
            if (!image.equals(currentImage)) {
                strTree.insert(image.getGeometry().getEnvelopeInternal(), image);
            }
        }

        // 查询与当前影像相交的影像集合
        List<Image> intersectingImages = strTree.query(currentGeometry.getEnvelopeInternal());
        if(intersectingImages.isEmpty()) return false;

        Geometry otherImagesUnion = null;
        for (Image image : intersectingImages) {
            if (otherImagesUnion == null) {
                otherImagesUnion = image.getGeometry();
            } else {
                otherImagesUnion = otherImagesUnion.union(image.getGeometry());
            }
        }
        if (otherImagesUnion == null) {
            return false;
        }

        // true only when the whole footprint lies inside the combined footprints of the other
        // images.
        return currentGeometry.within(otherImagesUnion);
    }

    /**
     * 选影像边界处理
     *
     * @param queryArea 查询区域
     * @param images 影像
     * @return 优选的影像
     */
    private static Set<Image> handBoundary(Geometry queryArea, Set<Image> images) {
        // 用于存放已经被处理过的影像，无需再次遍历
        Set<Image> toRemove = new HashSet<>();
        // 待筛选影像的副本
        Set<Image> candidateImages = new HashSet<>(images);

        // This loop iterates the original set while removing from the copy, so no concurrent
        // modification occurs. Results depend on iteration order because later tests see earlier
        // removals.
        for (Image image : images) {
            // 跳过内部影像
            if(queryArea.contains(image.getGeometry()) || toRemove.contains(image)) continue;

            if (isBoundaryRedundant(image, candidateImages, queryArea)) {
                toRemove.add(image);
                candidateImages.remove(image);
            }
        }
        return candidateImages;
    }

    /**
     * 判断是否是边界冗余影像
     *
     * @param boundaryImage 边界影像
     * @param candidateImages 影像
     * @param queryArea 查询区域
     * @return 边界影像是否应被剔除
     */
    private static boolean isBoundaryRedundant(Image boundaryImage, Set<Image> candidateImages, Geometry queryArea) {
        Geometry boundaryGeom = boundaryImage.getGeometry();
        // 建造空间索引
        STRtree strTree = new STRtree();
        for (Image image : candidateImages) {
            if (!image.equals(boundaryImage)) {
                strTree.insert(image.getGeometry().getEnvelopeInternal(), image);
            }
        }

        // 查询与当前影像相交的影像集合
        List<Image> intersectingImages = strTree.query(boundaryGeom.getEnvelopeInternal());
        if(intersectingImages.isEmpty()) return false;

        Geometry otherImagesUnion = null;
        for (Image image : intersectingImages) {
            if (otherImagesUnion == null) {
                otherImagesUnion = image.getGeometry();
            } else {
                otherImagesUnion = otherImagesUnion.union(image.getGeometry());
            }
        }
        if (otherImagesUnion == null) {
            return false;
        }

        // 边界影像未被其他影像覆盖的部分
        Geometry difference = boundaryGeom.difference(otherImagesUnion);

        // 未覆盖部分为空，或未覆盖部分与查询区域不相交，则为冗余影像
        if(difference.isEmpty()){
            return true;
        }else{
            // An uncovered part lying wholly outside the query area adds nothing. Such an image is
            // dropped even if the rest of its footprint is only partly covered.
            return !queryArea.intersects(difference);
        }
    }

    /**
     * 为每个影像构建区格id到影像的映射
     *
     * @param images 影像集合
     * @return 网格id到影像的映射
     */
    private static Map<Grid, Set<Image>> buildGrid2Image(Set<Image> images) {
        // 创建一个字典用于存储grid到影像集合的映射
        Map<Grid, Set<Image>> gridToImagesMap = new HashMap<>();

        // 遍历所有影像
        for (Image image : images) {
            // 遍历每张图影像的区格 id集合
            for (Grid grid : image.getGrids()) {
                // 将影像添加到对应区格id的集合中
                gridToImagesMap.computeIfAbsent(grid, k -> new HashSet<>()).add(image);
            }
        }

        return gridToImagesMap;
    }

    /**
     * 为queryGrids中的每个网格构建到影像的映射
     *
     * @param images 影像集合
     * @param queryGrids 查询网格
     * @return 网格id到影像的映射
     */
    public static Map<Grid, Set<Image>> buildGrid2Image(Set<Image> images, Set<Grid> queryGrids) {
        // 创建一个字典用于存储区格id到影像集合的映射
        Map<Grid, Set<Image>> gridToImagesMap = new HashMap<>();

        // 遍历所有影像
        for (Image image : images) {
            // 遍历每张影像的区格 id集合
            for (Grid grid : image.getGrids()) {
                // Unlike the private overload, grids outside queryGrids are left out of the map.
                if (queryGrids.contains(grid)){
                    // 将影像添加到对应区格的集合中
                    gridToImagesMap.computeIfAbsent(grid, k -> new HashSet<>()).add(image);
                }
            }
        }
        return gridToImagesMap;
    }
}
