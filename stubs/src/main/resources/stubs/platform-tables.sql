-- Platform tables of the stand-in (not the project's migrations).
CREATE TABLE IF NOT EXISTS tbdm_file_model (
    id bigint PRIMARY KEY,
    name varchar(100) NOT NULL,
    description varchar(500),
    model_json text
);
-- model_json: the structure of one data package, read by DataPackage:
--   {"key": node, "members": [node, ...]}, node = {"name", "nodeType": "File" | "Folder" | "CompactPackage",
--   "pattern": file-name pattern ("*", "?", alternatives joined by "|", "{name}" = the key's name without
--   extension, "/" into sub-folders), "properties": roles of the matching files, "required": true | false}.
-- Members are looked up in the key's folder (in a Folder key itself; in a CompactPackage key after extraction).
ALTER TABLE tbdm_file_model ADD COLUMN IF NOT EXISTS model_json text;
INSERT INTO tbdm_file_model (id, name, description, model_json) VALUES
    (1, 'GF1原始影像', '高分一号原始影像压缩包(.tar.gz)：影像、元数据XML、快视图',
     '{"key":{"name":"原始影像包","nodeType":"File","pattern":"*.tar.gz","properties":[]},"members":[]}'),
    (2, 'GF7原始影像', '高分七号原始影像压缩包(.tar.gz)',
     '{"key":{"name":"原始影像包","nodeType":"File","pattern":"*.tar.gz","properties":[]},"members":[]}'),
    (3, '成果影像', '成果影像：GeoTIFF及同名元数据',
     '{"key":{"name":"影像","nodeType":"File","pattern":"*.tif|*.tiff","properties":["RasterFile"]},"members":[' ||
     '{"name":"元数据","pattern":"{name}.xml","properties":["CKMetaFile"]},' ||
     '{"name":"快视图","pattern":"{name}.jpg|{name}.png","properties":["Snapshot"]},' ||
     '{"name":"附属文件","pattern":"{name}.tfw|{name}.rpb|{name}.ovr","properties":[]}]}'),
    (4, '文本元数据影像', '文本元数据(.txt)及同名GeoTIFF、快视图',
     '{"key":{"name":"元数据","nodeType":"File","pattern":"*.txt","properties":["CKMetaFile"]},"members":[' ||
     '{"name":"影像","pattern":"{name}.tif|{name}.tiff","properties":["RasterFile"],"required":true},' ||
     '{"name":"快视图","pattern":"{name}.jpg|{name}.png","properties":["Snapshot"]}]}'),
    (5, '压缩包影像', 'zip压缩包：同名GeoTIFF、元数据(.xml/.txt)、快视图',
     '{"key":{"name":"压缩包","nodeType":"CompactPackage","pattern":"*.zip","properties":[]},"members":[' ||
     '{"name":"影像","pattern":"{name}.tif|{name}.tiff","properties":["RasterFile"],"required":true},' ||
     '{"name":"元数据","pattern":"{name}.xml|{name}.txt","properties":["CKMetaFile"]},' ||
     '{"name":"快视图","pattern":"{name}.jpg|{name}.png","properties":["Snapshot"]}]}')
ON CONFLICT (id) DO UPDATE SET model_json = EXCLUDED.model_json;

-- Registered data sources besides the system geodatabase (key "system", from spring.datasource):
-- the image library is a datum database kept in the system geodatabase.
CREATE TABLE IF NOT EXISTS tbdm_datasource (
    key varchar(64) PRIMARY KEY,
    name varchar(200),
    url varchar(1000),
    user_name varchar(100),
    password varchar(100),
    data_store_type varchar(32) NOT NULL,
    geo_database_key varchar(64)
);
INSERT INTO tbdm_datasource (key, name, data_store_type, geo_database_key) VALUES
    ('imagedb', '影像库', 'DatumDatabase', 'system')
ON CONFLICT (key) DO NOTHING;

-- Datum datasets of the datum databases.
CREATE TABLE IF NOT EXISTS tbdm_datum (
    id varchar(300) PRIMARY KEY,
    ds_key varchar(64) NOT NULL,
    name varchar(200) NOT NULL,
    alias_name varchar(200),
    description varchar(1000),
    datum_type integer NOT NULL,
    geo_dataset_id varchar(300) NOT NULL,
    create_time timestamp
);

-- Render indexes (published map services) of datasets, and the vector styles to choose from.
CREATE TABLE IF NOT EXISTS tbdm_dataset_render (
    dataset_id varchar(300) PRIMARY KEY,
    service_name varchar(200),
    service_type integer,
    url varchar(1000),
    style_id varchar(64),
    style_json text
);
CREATE TABLE IF NOT EXISTS tbdm_vector_style (
    id varchar(64) PRIMARY KEY,
    name varchar(100) NOT NULL,
    style_json text
);
INSERT INTO tbdm_vector_style (id, name, style_json) VALUES
    ('default', '默认', '{"fill":"#3388ff","fillOpacity":0.3,"stroke":"#3388ff"}'),
    ('outline', '轮廓', '{"fill":"#ffffff","fillOpacity":0,"stroke":"#ff0000"}')
ON CONFLICT (id) DO NOTHING;

-- File packages registered by imports, and thumbnails of data.
CREATE TABLE IF NOT EXISTS tbdm_file_data (
    data_id varchar(64) PRIMARY KEY,
    data_name varchar(500),
    datatype varchar(100),
    data_amount bigint,
    main_path varchar(2000),
    src_main_path varchar(2000),
    real_pkg_name varchar(500),
    server_id varchar(64),
    is_on_server integer,
    contains_root_folder bigint,
    catalog_files text,
    create_time timestamp,
    datum_dataset_id varchar(300),
    file_model_id bigint,
    register_user varchar(100)
);
ALTER TABLE tbdm_file_data ADD COLUMN IF NOT EXISTS datum_dataset_id varchar(300);
ALTER TABLE tbdm_file_data ADD COLUMN IF NOT EXISTS file_model_id bigint;
ALTER TABLE tbdm_file_data ADD COLUMN IF NOT EXISTS register_user varchar(100);
CREATE TABLE IF NOT EXISTS tbdm_thumb (
    data_id varchar(300) NOT NULL,
    size integer NOT NULL,
    dataset_id varchar(300),
    image bytea,
    PRIMARY KEY (data_id, size)
);

-- Application catalogues: nodes (folders, node_type 0, and data nodes, node_type 1) of a tree.
CREATE TABLE IF NOT EXISTS tbdm_app_catalog_node (
    node_id varchar(64) PRIMARY KEY,
    app_catalog_id varchar(64) NOT NULL,
    father_id varchar(64),
    node_name varchar(200) NOT NULL,
    node_type integer NOT NULL,
    dataset_id varchar(300),
    "order" integer
);

-- Import-task host (com.garralin.webstore.input): import schemas (a plug-in class with its target
-- parameters as JSON), tasks, the units a task's scan found and their data items. Status columns
-- hold TaskStatusEnum values: 0 Ready, 1 Processing, 2 FinishedSuccessed, 3 FinishedFailed, 4 Stopped.
CREATE TABLE IF NOT EXISTS tbdm_imp_schema (
    id bigint GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    name varchar(200) NOT NULL UNIQUE,
    plugin_class_name varchar(500) NOT NULL,
    param_values text,
    description varchar(1000)
);
ALTER TABLE tbdm_imp_schema ADD COLUMN IF NOT EXISTS group_name varchar(200);
CREATE TABLE IF NOT EXISTS tbdm_imp_task (
    id bigint GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    name varchar(500),
    schema_id bigint,
    source_params text,
    setting_params text,
    status integer NOT NULL DEFAULT 0,
    task_type varchar(50),
    create_user varchar(100),
    create_time timestamp,
    finish_time timestamp,
    prog_total bigint,
    fail_msg text,
    log text
);
CREATE INDEX IF NOT EXISTS tbdm_imp_task_status_idx ON tbdm_imp_task (status);
CREATE TABLE IF NOT EXISTS tbdm_imp_task_unit (
    id bigint GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    task_id bigint NOT NULL,
    unit_name text,
    unit_code text,
    unit_path text,
    status integer NOT NULL DEFAULT 0,
    prog_total bigint,
    prog_success bigint,
    prog_fail bigint,
    log text
);
CREATE INDEX IF NOT EXISTS tbdm_imp_task_unit_task_idx ON tbdm_imp_task_unit (task_id);
-- data_type: which import item class the row holds (datum = ImportDatum, vector = ImportVector)
-- file_data: the ImportDatum's scanned file data (JSON of DmFileData)
CREATE TABLE IF NOT EXISTS tbdm_imp_task_data (
    id bigint GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    task_id bigint NOT NULL,
    task_unit_id bigint,
    data_name text,
    data_path text,
    data_type varchar(32),
    dataset_name varchar(300),
    file_data text,
    status integer NOT NULL DEFAULT 0,
    prog_total bigint,
    prog_success bigint,
    prog_fail bigint,
    error_msg text,
    log text
);
CREATE INDEX IF NOT EXISTS tbdm_imp_task_data_task_idx ON tbdm_imp_task_data (task_id);
CREATE INDEX IF NOT EXISTS tbdm_imp_task_data_unit_idx ON tbdm_imp_task_data (task_unit_id);

-- Dataset statistics (record counts) computed after imports.
CREATE TABLE IF NOT EXISTS tbdm_dataset_statistic (
    dataset_id varchar(300) PRIMARY KEY,
    data_count bigint,
    stat_time timestamp
);

-- File models of sample deliveries: an XML description that names its images, shapefiles and tiles.
-- An image sample's package holds the XML and the shapefiles beside it or one folder down (its images
-- come from the sample's img subset at download); a tile sample's holds the XML and the tiles and
-- labels named like it in the sibling folders of its xml folder ("../" = the parent folder).
INSERT INTO tbdm_file_model (id, name, description, model_json) VALUES
    (31, '影像样本', '影像样本：XML描述文件，其中给出影像、样本标签和样本范围矢量(shp)的路径',
     '{"key":{"name":"样本描述","nodeType":"File","pattern":"*.xml","properties":["CKMetaFile"]},"members":[' ||
     '{"name":"样本标签和范围","pattern":"*.shp|*.shx|*.dbf|*.prj|*.cpg","properties":[]},' ||
     '{"name":"样本标签和范围目录","pattern":"*/*.shp|*.shx|*.dbf|*.prj|*.cpg","properties":[]}]}'),
    (41, '瓦片样本', '瓦片样本：xml目录下的XML描述文件，瓦片(x1、x2、y1、y2目录下的tif)和标注(tif或csv)在同级目录中',
     '{"key":{"name":"瓦片描述","nodeType":"File","pattern":"*.xml","properties":["CKMetaFile"]},"members":[' ||
     '{"name":"瓦片和标注","pattern":"../*/{name}.tif|{name}.tiff|{name}.csv","properties":[]}]}')
ON CONFLICT (id) DO UPDATE SET model_json = EXCLUDED.model_json;

-- Dictionaries (config.service.DictionaryService): one row per dictionary, its items linked by
-- father_id (null = level 0). Seed: the sensor classification read for original images (a satellite
-- item has 卫星 in its remark, aliases after it; its children are sensors; a group's code is its
-- name, as group paths are built from names) and the DOM classification read for products.
CREATE TABLE IF NOT EXISTS tbdm_dict (
    code varchar(100) PRIMARY KEY,
    name varchar(200) NOT NULL
);
CREATE TABLE IF NOT EXISTS tbdm_dict_value (
    id bigint PRIMARY KEY,
    dict_code varchar(100) NOT NULL,
    father_id bigint,
    code varchar(100) NOT NULL,
    name varchar(200) NOT NULL,
    remark varchar(500),
    "order" integer
);
INSERT INTO tbdm_dict (code, name) VALUES ('DIC_SensorClassification', '传感器分类'), ('DIC_DOMClassification', '正射影像分类')
    ON CONFLICT (code) DO NOTHING;
INSERT INTO tbdm_dict_value (id, dict_code, father_id, code, name, remark, "order") VALUES
    (1, 'DIC_SensorClassification', NULL, '国产卫星', '国产卫星', NULL, 1),
    (11, 'DIC_SensorClassification', 1, 'GF1', '高分一号', '卫星,高分1号', 1),
    (111, 'DIC_SensorClassification', 11, 'PMS', 'PMS', NULL, 1),
    (112, 'DIC_SensorClassification', 11, 'WFV', 'WFV', NULL, 2),
    (12, 'DIC_SensorClassification', 1, 'GF2', '高分二号', '卫星,高分2号', 2),
    (121, 'DIC_SensorClassification', 12, 'PMS', 'PMS', NULL, 1),
    (13, 'DIC_SensorClassification', 1, 'ZY3', '资源三号', '卫星,资源3号', 3),
    (131, 'DIC_SensorClassification', 13, 'NAD', 'NAD', NULL, 1),
    (2, 'DIC_SensorClassification', NULL, '国外卫星', '国外卫星', NULL, 2),
    (21, 'DIC_SensorClassification', 2, 'Landsat8', '陆地卫星8号', '卫星', 1),
    (211, 'DIC_SensorClassification', 21, 'OLI', 'OLI', NULL, 1),
    (3, 'DIC_DOMClassification', NULL, '数字正射影像', '数字正射影像', 'DOM', 1),
    (31, 'DIC_DOMClassification', 3, 'DOM_2M', '两米正射影像', '卫星,2米正射影像,2M', 1),
    (32, 'DIC_DOMClassification', 3, 'DOM_16M', '十六米正射影像', '卫星,16米正射影像,16M', 2)
    ON CONFLICT (id) DO UPDATE SET code = EXCLUDED.code, remark = EXCLUDED.remark;

-- Districts (datasource.service.DistrictService): schemes of named regions with rough outlines
-- drawn for the stand-in (EPSG:4490 lon/lat), Beijing being the default item.
CREATE TABLE IF NOT EXISTS tbdm_district (
    id bigint PRIMARY KEY,
    name varchar(200) NOT NULL,
    is_default boolean NOT NULL DEFAULT false,
    default_item_id bigint
);
CREATE TABLE IF NOT EXISTS tbdm_district_item (
    id bigint PRIMARY KEY,
    district_id bigint NOT NULL,
    parent_id bigint,
    code varchar(50),
    name varchar(200) NOT NULL,
    level integer NOT NULL DEFAULT 0,
    shape geometry(Geometry, 4490)
);
INSERT INTO tbdm_district (id, name, is_default, default_item_id) VALUES (1, '行政区划', true, 110000)
    ON CONFLICT (id) DO NOTHING;
INSERT INTO tbdm_district_item (id, district_id, parent_id, code, name, level, shape) VALUES
    (110000, 1, NULL, '110000', '北京市', 0, ST_GeomFromText('POLYGON((115.4 39.6,116.0 39.4,116.7 39.5,117.2 39.9,117.5 40.6,116.9 41.1,116.0 40.9,115.4 40.3,115.4 39.6))', 4490)),
    (120000, 1, NULL, '120000', '天津市', 0, ST_GeomFromText('POLYGON((116.7 39.5,117.2 38.6,117.7 38.6,118.05 39.2,117.75 39.6,117.5 40.2,117.2 39.9,116.7 39.5))', 4490)),
    (130000, 1, NULL, '130000', '河北省', 0, ST_GeomFromText('POLYGON((113.5 36.1,115.5 36.2,117.8 38.0,119.7 39.5,119.2 40.6,117.8 42.5,115.5 42.6,114.0 40.5,113.5 36.1))', 4490))
    ON CONFLICT (id) DO NOTHING;

-- System parameters (config.service.SysParamsService): named groups of ordered values. No group is
-- seeded: the daily-image service address (group DailyImageService) is set per installation.
CREATE TABLE IF NOT EXISTS tbdm_sys_param_group (
    code varchar(100) PRIMARY KEY,
    name varchar(200) NOT NULL
);
CREATE TABLE IF NOT EXISTS tbdm_sys_param (
    group_code varchar(100) NOT NULL,
    code varchar(100) NOT NULL,
    name varchar(200),
    value varchar(2000),
    "order" integer,
    PRIMARY KEY (group_code, code)
);

-- Satellites left out of the daily-new image timeline (dictionary DIC_NotRxtDom, read by
-- DailyImageQueryServiceImpl.queryPoint): a single item, a satellite no seeded image carries.
INSERT INTO tbdm_dict (code, name) VALUES ('DIC_NotRxtDom', '不参与日新图的卫星')
    ON CONFLICT (code) DO NOTHING;
INSERT INTO tbdm_dict_value (id, dict_code, father_id, code, name, remark, "order") VALUES
    (4, 'DIC_NotRxtDom', NULL, 'Landsat8', '陆地卫星8号', NULL, 1)
    ON CONFLICT (id) DO NOTHING;

-- Hot districts (read by ImageCoverageAnalyseServiceImpl as feature class tbdm_districthot of the
-- system database): named regions, EPSG:4490 lon/lat. None seeded.
CREATE TABLE IF NOT EXISTS tbdm_districthot (
    objectid serial PRIMARY KEY,
    f_name varchar(200),
    shape geometry(Geometry, 4490)
);
