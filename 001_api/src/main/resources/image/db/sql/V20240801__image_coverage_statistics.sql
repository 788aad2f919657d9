-- 影像覆盖率统计结果（CoverageAnalyseStatisticSchedule 写入，统计接口读取）：也是业务快照数据源中的要素类，
-- shape 为覆盖边界（定时任务按配置的坐标系重建该表时保留这些字段）
CREATE TABLE IF NOT EXISTS tbimg_coverageanalyse (
    objectid serial PRIMARY KEY,
    f_item_id varchar(64),
    f_name varchar(200),
    f_group_name varchar(200),
    f_group_id varchar(64),
    f_data_count integer,
    f_data_size bigint,
    f_display_data_size varchar(50),
    f_coverage_percent double precision,
    f_year integer,
    f_time_group integer,
    f_image_type integer,
    shape geometry(Geometry, 4490)
);
CREATE INDEX IF NOT EXISTS tbimg_coverageanalyse_group_idx ON tbimg_coverageanalyse (f_image_type, f_time_group, f_year);
