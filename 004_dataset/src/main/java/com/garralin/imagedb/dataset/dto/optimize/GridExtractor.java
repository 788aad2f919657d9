/*
 * Classifies the cells of a GridManager grid against a query polygon or multipolygon. Each query
 * first takes every cell under its bounding envelope from the manager. It then splits them into
 * boundary cells, whose outline the exterior ring intersects, and interior cells, which the
 * polygon fully contains; cells that are neither are dropped. An STRtree over candidate envelopes
 * narrows the exact tests, coordinate lists are closed into a ring before becoming a polygon, and
 * Geometry inputs are dispatched by type name.
 */
package com.garralin.imagedb.dataset.dto.optimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.index.strtree.STRtree;

/**
 * 网格提取
 *
 */
public class GridExtractor {
    private final GridManager gridManager;
    private final GeometryFactory geometryFactory;

    public GridExtractor(GridManager gridManager, GeometryFactory geometryFactory) {
        this.gridManager = gridManager;
        this.geometryFactory = geometryFactory;
    }

    /**
     * Fewer than three points cannot enclose an area, so an empty result is returned; size is read
     * first, so the list must not be null.
     */
    public GridResult getGridResult(List<Coordinate> coordinates) {
        //坐标不满足三个时，返回空结果
        if (coordinates.size() < 3){
            return new GridResult();
        }
        //查询条件构建多边形Geometry
        Coordinate[] coords = createClosedRing(coordinates);
        Polygon polygon = geometryFactory.createPolygon(coords);
        return getGridResult(polygon);
    }

    public GridResult getGridResult(Polygon polygon) {
        LineString boundary = polygon.getExteriorRing();
        //查询条件多边形的边界范围
        double minX = polygon.getEnvelopeInternal().getMinX();
        double maxX = polygon.getEnvelopeInternal().getMaxX();
        double minY = polygon.getEnvelopeInternal().getMinY();
        double maxY = polygon.getEnvelopeInternal().getMaxY();
        //范围所覆盖的所有网格
        Set<Grid> candidateGrids = gridManager.getCoveredGrids(minX,minY,maxX,maxY);
        //STRtree空间索引，加快相交和包含查找
        STRtree stRtree = new STRtree();
        // Candidates cover every column and row between the envelope corners inclusive, e.g.
        // origin 0, cell size 10 and envelope 0..25 give columns 0 to 2 and rows 0 to 2, nine
        // cells.
        candidateGrids.stream().forEach(grid -> stRtree.insert(grid.getEnvelope(), grid));
        List<Grid> intersectingCells = stRtree.query(boundary.getEnvelopeInternal());

        //边界线相交网格
        Set<Grid> boundaryGrids = new HashSet<>();
        for (Grid grid : intersectingCells) {
            // Intersects also holds when the ring only touches a cell edge or corner, so such
            // neighbouring cells count as boundary cells.
            if (boundary.intersects(grid.getBorder())) {
                boundaryGrids.add(grid);
            }
        }

        //选择在边界范围内的所有网格，减去边界相交网格，剩余网格会有两种，包含和在外部
        candidateGrids.removeAll(boundaryGrids);
        //找出所有包含网格
        Set<Grid> interiorCells = new HashSet<>();
        // Boundary cells were removed above, so for one polygon a cell lands in at most one of the
        // two sets.
        for (Grid grid : candidateGrids) {
            if (polygon.contains(grid.getBorder())) {
                interiorCells.add(grid);
            }
        }

        return new GridResult(boundaryGrids,interiorCells);
    }

    /**
     * An empty multipolygon yields an empty result, and a single member goes to the polygon
     * method, which builds its own tree.
     */
    public GridResult getGridResult(MultiPolygon multiPolygon) {
        int numGeometries = multiPolygon.getNumGeometries();
        //空结果
        if (numGeometries == 0) {
            return new GridResult();
        }
        //单边情况，计算更快
        else if (numGeometries == 1) {
            return getGridResult((Polygon) multiPolygon.getGeometryN(0));
        }

        Set<Grid> allBoundaryGrids = new HashSet<>();
        Set<Grid> allInteriorGrids = new HashSet<>();

        Envelope multiEnvelope = multiPolygon.getEnvelopeInternal();
        // 批量获取所有网格
        Set<Grid> allCandidateGrids = gridManager.getCoveredGrids(
                multiEnvelope.getMinX(), multiEnvelope.getMinY(),
                multiEnvelope.getMaxX(), multiEnvelope.getMaxY());

        // One candidate set and one tree over the whole multipolygon's envelope are shared by all
        // members, so cells are generated only once.
        STRtree strTree = new STRtree();
        allCandidateGrids.forEach(grid -> strTree.insert(grid.getEnvelope(), grid));

        for (int i = 0; i < numGeometries; i++) {
            Polygon polygon = (Polygon) multiPolygon.getGeometryN(i);
            processPolygon(polygon, strTree, allBoundaryGrids, allInteriorGrids);
        }

        // 合并结果
        return new GridResult(allBoundaryGrids,allInteriorGrids);
    }

    /**
     * Adds the cells this member's exterior ring crosses to allBoundaryGrids, then adds to
     * allInteriorGrids each queried cell this member contains that is not yet a boundary cell of
     * this or an earlier member; members are handled in order, so results depend on that order.
     */
    private void processPolygon(Polygon polygon, STRtree strTree,
                                Set<Grid> allBoundaryGrids,
                                Set<Grid> allInteriorGrids) {

        LineString boundary = polygon.getExteriorRing();
        List<Grid> candidateGrids = strTree.query(boundary.getEnvelopeInternal());

        // 边界网格
        Set<Grid> boundaryGrids = new HashSet<>();
        for (Grid grid : candidateGrids) {
            if (boundary.intersects(grid.getBorder())) {
                boundaryGrids.add(grid);
            }
        }
        allBoundaryGrids.addAll(boundaryGrids);

        // 内部网格（排除已处理过的边界网格）
        for (Grid grid : candidateGrids) {
            if (!allBoundaryGrids.contains(grid) && polygon.contains(grid.getBorder())) {
                allInteriorGrids.add(grid);
            }
        }
    }

    /**
     * Dispatches on getGeometryType; any type other than Polygon or MultiPolygon, such as a point
     * or line, gives an empty result.
     */
    public GridResult getGridResult(Geometry geometry) {
        String geometryType = geometry.getGeometryType();
        if (geometryType.equals("Polygon")) {
            return getGridResult((Polygon) geometry);
        }else if (geometryType.equals("MultiPolygon")) {
            return getGridResult((MultiPolygon) geometry);
        }else{
            return new GridResult();
        }
    }

    /**
     * 创建闭合坐标环（若未闭合自动补全）
     */
    private Coordinate[] createClosedRing(List<Coordinate> coordinates) {
        if (null == coordinates || coordinates.size() < 3) {
            return new Coordinate[0];
        }
        // Closure is judged by x and y only; for (0,0),(1,0),(1,1) the first point is appended,
        // giving the four-point closed ring a JTS polygon shell needs.
        Coordinate start = coordinates.get(0);
        Coordinate end = coordinates.get(coordinates.size() - 1);
        if (start.x != end.x || start.y != end.y) {
            // 自动补全闭合点
            Coordinate[] tempCoordinates = new Coordinate[coordinates.size() + 1];
            for (int i = 0; i < coordinates.size(); i++) {
                tempCoordinates[i] = coordinates.get(i);
            }
            tempCoordinates[coordinates.size()] = coordinates.get(0);
            return tempCoordinates;
        }
        return coordinates.toArray(new Coordinate[coordinates.size()]);
    }

    //获取所有包含网格
    public Set<Grid> getInteriorGrid(List<Coordinate> coordinates){
        //坐标不满足三个时，返回空结果
        if (coordinates.size() < 3){
            return new HashSet<>();
        }
        //查询条件构建多边形Geometry
        Coordinate[] coords = createClosedRing(coordinates);
        Polygon polygon = geometryFactory.createPolygon(coords);
        return getInteriorGrid(polygon);
    }

    //获取所有包含网格
    public Set<Grid> getInteriorGrid(Polygon polygon) {
        //查询条件多边形的边界范围
        double minX = polygon.getEnvelopeInternal().getMinX();
        double maxX = polygon.getEnvelopeInternal().getMaxX();
        double minY = polygon.getEnvelopeInternal().getMinY();
        double maxY = polygon.getEnvelopeInternal().getMaxY();
        //范围所覆盖的所有网格
        Set<Grid> candidateGrids = gridManager.getCoveredGrids(minX,minY,maxX,maxY);
        //找出所有包含网格
        Set<Grid> interiorCells = new HashSet<>();
        // Unlike getGridResult, no boundary cells are removed first, so a contained cell whose
        // edge lies on the ring is included here.
        for (Grid grid : candidateGrids) {
            if (polygon.contains(grid.getBorder())) {
                interiorCells.add(grid);
            }
        }
        return interiorCells;
    }

    /**
     * A MultiPolygon goes through the full classification and keeps only its interior set; other
     * types give an empty set.
     */
    public Set<Grid> getInteriorGrid(Geometry geometry){
        String geometryType = geometry.getGeometryType();
        if (geometryType.equals("Polygon")) {
            return getInteriorGrid((Polygon) geometry);
        }else if (geometryType.equals("MultiPolygon")) {
            return getGridResult((MultiPolygon) geometry).getInterior();
        }else{
            return new HashSet<>();
        }
    }
}
