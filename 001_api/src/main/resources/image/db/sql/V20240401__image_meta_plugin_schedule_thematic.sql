-- 元数据插件配置、自动归档入库定时任务、专题成果入库记录
CREATE TABLE tbimg_meta_plugin (
    id varchar(32) PRIMARY KEY,
    pid varchar(32),
    name varchar(200) NOT NULL,
    "desc" varchar(500),
    type integer,
    assembly varchar(500),
    classname varchar(500),
    detail text
);

CREATE TABLE tbimg_schedule_task (
    id varchar(32) PRIMARY KEY,
    name varchar(200),
    "user" varchar(100),
    param text,
    start_time timestamp,
    end_time timestamp,
    create_time timestamp,
    "interval" integer,
    enable integer,
    last_perform_time timestamp,
    perform_times integer,
    imp_task_id bigint
);
CREATE INDEX tbimg_schedule_task_imp_task_idx ON tbimg_schedule_task (imp_task_id);

CREATE TABLE tbimg_thematic (
    id varchar(32) PRIMARY KEY,
    task_id varchar(64),
    shp_name varchar(500),
    ds_key varchar(64),
    dataset_id varchar(300),
    dataset_name varchar(200),
    import_count integer,
    scene_type varchar(100),
    sample_scheme varchar(100),
    schema_name varchar(200),
    import_time timestamp
);
CREATE INDEX tbimg_thematic_task_idx ON tbimg_thematic (task_id);
CREATE INDEX tbimg_thematic_dataset_idx ON tbimg_thematic (dataset_id);
