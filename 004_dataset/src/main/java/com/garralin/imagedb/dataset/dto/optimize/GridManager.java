package com.garralin.imagedb.dataset.dto.optimize;

import java.util.HashSet;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

/**
 * 网格管理器
 * 处理网格生成、索引计算、边界几何构建等功能
 *
 */
public class GridManager {
    private final double originX;
    private final double originY;
    private final double cellSize;
    private final GeometryFactory geometryFactory;

    /**
     * 创建网格管理器
     * @param originX 原点X坐标
     * @param originY 原点Y坐标
     * @param cellSize 单元格大小
     * @param geometryFactory 几何工厂
     */
    public GridManager(double originX, double originY, double cellSize, GeometryFactory geometryFactory) {
        this.originX = originX;
        this.originY = originY;
        this.cellSize = cellSize;
        this.geometryFactory = geometryFactory;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    public double getCellSize() {
        return cellSize;
    }
    /**
     * 获取坐标点所在的网格索引
     * @param x 点的X坐标
     * @param y 点的Y坐标
     * @return 网格索引 [col, row]
     */
    public long[] getGridIndex(double x, double y) {
        // Floor, unlike a cast, keeps negative indices correct. With origin 0 and size 10, x=-1
        // gives col -1 and x=20 gives col 2, so a point on a grid line belongs to the cell that
        // starts there.
        long col = (long) Math.floor((x - originX) / cellSize);
        long row = (long) Math.floor((y - originY) / cellSize);
        return new long[]{col, row};
    }

    /**
     * 获取网格对象
     * @param col 列索引
     * @param row 行索引
     * @return 网格对象
     */
    public Grid getGrid(long col, long row) {
        // Cell (col,row) spans originX+col*cellSize to originX+(col+1)*cellSize, and the same for
        // y.
        double minX = originX + col * cellSize;
        double maxX = minX + cellSize;
        double minY = originY + row * cellSize;
        double maxY = minY + cellSize;

        Envelope envelope = new Envelope(minX, maxX, minY, maxY);
        Polygon border = buildBorder(minX, minY, maxX, maxY);

        return new Grid(col, row, envelope, border);
    }

    /**
     * 构建网格边界几何的便捷方法
     * @param minX 最小X坐标
     * @param minY 最小Y坐标
     * @param maxX 最大X坐标
     * @param maxY 最大Y坐标
     * @return 表示网格边界的多边形
     */
    private Polygon buildBorder(double minX, double minY, double maxX, double maxY) {
        Coordinate[] ring = {
                new Coordinate(minX, minY),
                new Coordinate(maxX, minY),
                new Coordinate(maxX, maxY),
                new Coordinate(minX, maxY),
                new Coordinate(minX, minY)
        };
        return geometryFactory.createPolygon(ring);
    }

    /**
     * 获取指定包络范围内的所有网格
     * @param minX 最小X坐标
     * @param minY 最小Y坐标
     * @param maxX 最大X坐标
     * @param maxY 最大Y坐标
     * @return 网格集合
     */
    public Set<Grid> getCoveredGrids(double minX, double minY, double maxX, double maxY) {
        // Both index ranges are inclusive. With size 10 and x from 5 to 20, cols 0..2 are built,
        // because maxX 20 falls in col 2. Every cell is built eagerly,
        // (maxCol-minCol+1)*(maxRow-minRow+1) in total.
        Set<Grid> grids = new HashSet<>();

        long[] minIdx = getGridIndex(minX, minY);
        long[] maxIdx = getGridIndex(maxX, maxY);

        long minCol = minIdx[0];
        long maxCol = maxIdx[0];
        long minRow = minIdx[1];
        long maxRow = maxIdx[1];

        for (long row = minRow; row <= maxRow; row++) {
            for (long col = minCol; col <= maxCol; col++) {
                grids.add(getGrid(col, row));
            }
        }

        return grids;
    }

}
