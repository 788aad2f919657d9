/*
 * Scores candidate images covering a query area as a weighted mean of three parts: closeness of
 * acquisition time to a target, low cloud, and how little of its useful coverage other images
 * share. scoreAll must be the entry point, because it derives the inputs shared across the whole
 * candidate set: earliest and latest times, the largest per-image cell count, each image's cells
 * within the query and a cell-to-images map. Each result is written into the Image's score.
 */
package com.garralin.imagedb.dataset.dto.optimize;

import com.garralin.imagedb.dataset.util.ImageOptimizeUtil;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 影像数据覆盖情况得分
 */
public class ImageCoverageScorer {
    // 权重配置
    private double WEIGHT_OVERLAP=1;
    /**
     * A weight of zero or less skips its part, which then contributes 0 while the weight still
     * enters the divisor.
     */
    private double WEIGHT_CLOUD =1;
    private double WEIGHT_TIME =1;

   // 目标时间
    private LocalDateTime targetTime=LocalDateTime.now();

    public ImageCoverageScorer() {
    }

    public ImageCoverageScorer(LocalDateTime targetTime) {
        this.targetTime = targetTime;
    }

    /**
     * Argument order is cloud, time, overlap, unlike the field order.
     */
    public ImageCoverageScorer(LocalDateTime targetTime, double cloudWeight, double timeWeight, double overlapWeight) {
        this.targetTime = targetTime;
        WEIGHT_CLOUD = cloudWeight;
        WEIGHT_TIME = timeWeight;
        WEIGHT_OVERLAP = overlapWeight;
    }

    /**
     * 对单个图像进行评分
     * @param image 图像
     * @param imageEffectiveGridsMap 候选影像数据的有效覆盖网格集合映射
     * @param gridToImagesMap 查询网格与覆盖的影像数据的映射
     * @param minTime 候选影像数据中最早采集时间
     * @param maxTime 候选影像数据中最晚采集时间
     * @param imageGridCountMax 候选影像数据中网格数量最多的数据网格数量
     */
    private void score(Image image, Map<Image, Set<Grid>> imageEffectiveGridsMap, Map<Grid, Set<Image>> gridToImagesMap
                       ,LocalDateTime minTime,LocalDateTime maxTime,int imageGridCountMax) {

        double cloudScore = 0;
        double timeScore = 0;
        double overlapScore = 0;

        if (WEIGHT_TIME > 0) {
            // 是否为最新数据（时间归一化）
            timeScore = calcTimeScore(image,minTime,maxTime);
        }

        // Cloud is read as a percentage: cloud 20 gives 0.8, cloud 0 gives 1.
        if (WEIGHT_CLOUD > 0) {
            // 云量质量（越低越好）
            cloudScore = 1.0 - (image.getCloud() / 100.0);
        }

        // 重叠质量（被覆盖越少越宝贵）
        if (WEIGHT_OVERLAP > 0) {
            overlapScore =calcOverlapScore(image,imageGridCountMax,gridToImagesMap,imageEffectiveGridsMap);
        }

        // 综合评分
        double sumWeight = WEIGHT_TIME + WEIGHT_CLOUD + WEIGHT_OVERLAP;
        // With unit weights, time 0.5, cloud 0.8 and overlap 0.2 give (0.5 + 0.8 + 0.2) / 3 = 0.5.
        double score = (timeScore * WEIGHT_TIME +
                cloudScore * WEIGHT_CLOUD +
                overlapScore * WEIGHT_OVERLAP)
                /sumWeight;
        image.setScore(score);
    }


    /**
     * images must be non-empty, since the earliest and latest times are the first and last of the
     * sorted list.
     */
    public void scoreAll(Set<Image> images, Set<Grid> queryGrids){
        Map<Grid, Set<Image>> gridToImagesMap = ImageOptimizeUtil.buildGrid2Image(images, queryGrids);
        //候选影像数据中最早采集时间和最晚采集时间
        List<LocalDateTime> times = images.stream().map(img -> img.getTime()).sorted().collect(Collectors.toList());
        LocalDateTime minTime = times.get(0);
        LocalDateTime maxTime = times.get(times.size()-1);

        //候选影像数据中网格数量最多的影像数据网格数量
        int imageGridCountMax = images.stream().mapToInt(img -> img.getGrids().size()).max().orElse(0);

        //所有影像数据与查询网格的相交后的有效覆盖网格映射集合 <影像数据,该数据对应的有效覆盖网格集合>
        Map<Image, Set<Grid>> imageEffectiveGridsMap = new HashMap<>();
        for (Image image : images) {
            Set<Grid> effective = new HashSet<>(image.getGrids()); // 影像覆盖的格网
            effective.retainAll(queryGrids); // 只保留与查询条件的格网相交的格网
            imageEffectiveGridsMap.put(image, effective);
        }

        // Scoring starts only after every shared input is built, as each score depends on the
        // whole candidate set.
        for (Image image : images) {
            score(image,imageEffectiveGridsMap,gridToImagesMap,minTime,maxTime,imageGridCountMax);
        }
    }


    //计算影像数据时间得分
    //距离目标时间最近的影像得分最高,其余影像根据与目标时间的天数差占相应采集日期区间的比例折算;
    // 采集时间超出候选影像时间范围的得分为0
    private double calcTimeScore(Image image,LocalDateTime minTime, LocalDateTime maxTime) {
        // A single shared acquisition time, or an exact hit on the target, scores 1.
        if(minTime.isEqual(maxTime)||image.getTime().isEqual(targetTime)){
            return 1;
        }
        if(image.getTime().isBefore(minTime)||image.getTime().isAfter(maxTime)){
            return 0;
        }

        long range=0;//参与折算的采集日期区间
        long duration=0;//当前影像数据的时间差

        //目标时间早于最早采集时间
        if(targetTime.isBefore(minTime)){
            // Target before every image: the score falls linearly from earliest to latest, e.g. a
            // 10-day span and an image 3 days after minTime give 0.7.
            range=ChronoUnit.DAYS.between(minTime,maxTime);
            duration=ChronoUnit.DAYS.between(minTime,image.getTime());
        }else if(targetTime.isAfter(maxTime)){
            range=ChronoUnit.DAYS.between(minTime,maxTime);
            duration=ChronoUnit.DAYS.between(image.getTime(),maxTime);
        }else{//目标时间在候选影像数据的采集日期范围之内
            if(image.getTime().isBefore(targetTime)){
                // Target inside the span: each side is scaled by its own length; min day 0, target
                // day 4 and image day 2 give range 4, duration 2, score 0.5.
                range=ChronoUnit.DAYS.between(minTime,targetTime);
                duration=ChronoUnit.DAYS.between(image.getTime(),targetTime);

            }else{
                range=ChronoUnit.DAYS.between(targetTime,maxTime);
                duration=ChronoUnit.DAYS.between(targetTime,image.getTime());
            }
        }

        // DAYS.between counts whole days, so a span under one day gives range 0 and a score of 1.
        return range==0?1:1-duration*1.0/range;
    }

    //计算影像数据的重叠得分
    // 如果当前影像数据没有与查询条件边界相交的有效覆盖网格,那么得分为0;如果当前影像数据的所有与查询条件边界相交的有效覆盖网格中没有与其他数据有重叠数据的,
    // 那么得分为1;否则根据与查询条件边界相交的有效覆盖网格数量,当前影像数据的所有网格数量以及有重叠数据的网格数量和所有候选影像数据中网格数量最
    // 多的影像数据的网格数量折算得到.折算公式为:当前影像数据与查询条件边界相交的有效覆盖网格数量的平方,除以(当前影像数据的所有网格数量
    // +有重叠数据的有效覆盖网格数量)*所有候选影像数据中网格数量最多的影像数据的网格数量
    private double calcOverlapScore(Image image,int imageGridCountMax, Map<Grid, Set<Image>> gridToImagesMap,Map<Image, Set<Grid>> imageEffectiveGridsMap) {
        // Effective cells are the image's cells that are also query cells, prepared by scoreAll.
        Set<Grid> effective = imageEffectiveGridsMap.get(image);
        int effectiveSize = effective.size();//有效网格数

        //当前影像与查询边界无交集
        if (effectiveSize == 0) return 0;

        // 统计当前影像数据与查询条件边界相交的有效覆盖网格中有重叠的数量
        int overlapSize=0;
        for (Grid grid : effective) {
            Set<Image> imagesOnGrid = gridToImagesMap.get(grid);
            //当前网格至少还被其他影像覆盖
            if (imagesOnGrid != null && imagesOnGrid.size() > 1) {
                overlapSize++;
            }
        }

        if(overlapSize==0) // 有效网格均未与其他数据重叠
            return 1;
        else{ //根据公式折算得分
            // Example: 4 effective cells, 2 of them shared, 6 cells in total and a largest image
            // of 10 cells give 16 / ((6 + 2) * 10) = 0.2.
            return Math.pow(effectiveSize,2)/((image.getGrids().size()+overlapSize)*(imageGridCountMax*1.0));
        }
    }


}
