-- 影像库依赖PostGIS（ST_Area、ST_Union、geometry字段）
CREATE EXTENSION IF NOT EXISTS postgis;
